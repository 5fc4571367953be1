import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, in this JVM (one MIDlet a test class), and
 * works its screens as a user would: fields, list rows and commands.
 */
public class Phone {

    /**
     * Loading Colibry through the system class loader puts the MIDlet's classes in the test's own
     * loader, so the static fields read here, such as Colibry.display, are the ones the MIDlet
     * sets.
     */
    static Colibry start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "Colibry" });
        // Waits for both the MIDlet and its first screen, since the cast below and every later
        // step need them.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
        return (Colibry) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Colibry.display == null ? null : Colibry.display.getCurrent();
    }

    /**
     * Polls every 100 ms for up to 60 s. On timeout it fails with the screen's title, and an
     * alert's text, to show where the flow stopped. An exception from the condition is thrown at
     * once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                Displayable d = current();
                throw new AssertionError("timed out; screen: " + (d == null ? null : d.getTitle())
                        + (d instanceof Alert ? " " + ((Alert) d).getString() : ""));
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the screen is the given one or has the given title; returns it. */
    static Displayable waitScreen(Object screenOrTitle) throws Exception {
        waitFor(() -> {
            Displayable d = current();
            // A Displayable matches only by identity, a String only by title.
            return d != null && (d == screenOrTitle || screenOrTitle.equals(d.getTitle()));
        });
        return current();
    }

    static String alertText(String title) throws Exception {
        // The screen with this title must be an Alert, or the cast throws.
        return ((Alert) waitScreen(title)).getString();
    }

    /** Runs a user's action on the phone's event thread, as a key press does, and waits for it. */
    static void onPhone(Callable<Object> action) throws Exception {
        // Running on the event thread keeps the action in line with the MIDlet's own screen
        // changes. A wait over 60 s throws TimeoutException. A failure inside is rethrown
        // unwrapped, so an AssertionError from the action fails the test as itself.
        FutureTask<Object> task = new FutureTask<Object>(action);
        Colibry.display.callSerially(task);
        try {
            task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** The item with this label on the current form. */
    static Item item(String label) {
        // The current screen must be a Form. The first item with an equal label wins, and a null
        // label never matches.
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (label.equals(f.get(i).getLabel())) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Dismisses the alert on screen and waits for the roster behind it. */
    static void dismissToRoster() throws Exception {
        // press matches commands by label, so this works only when the alert lists a command
        // labelled like DISMISS_COMMAND.
        press(Alert.DISMISS_COMMAND.getLabel());
        waitScreen(Colibry.roster);
    }

    static void fill(String label, String text) throws Exception {
        onPhone(() -> {
            ((TextField) item(label)).setString(text);
            return null;
        });
    }

    /** Sets the exclusive choice of the group with this label on the current form. */
    static void choose(String label, int index) throws Exception {
        onPhone(() -> {
            ((ChoiceGroup) item(label)).setSelectedIndex(index, true);
            return null;
        });
    }

    /** Fills the login form and presses Login. */
    static void login(String user, String password, String server, String gate) throws Exception {
        waitScreen("Colibry IM HT 2.2");
        fill("User *", user);
        fill("Pass *", password);
        fill("Server", server);
        fill("Gate\n(look settings):", gate);
        press("Login");
    }

    /** Logs in through the gateway of the tests' server side and waits for the roster. */
    static RosterList login(String user, String password, String server) throws Exception {
        login(user, password, server, Jabber.GATE);
        return (RosterList) waitScreen(Colibry.roster);
    }

    static void press(String label) throws Exception {
        onPhone(() -> {
            Displayable d = current();
            // Commands and listener are read by reflection, not through public MIDP calls. The
            // first command with an equal label gets the action.
            for (Object o : (Vector<?>) call(d, "getCommands")) {
                Command c = (Command) o;
                if (c.getLabel().equals(label)) {
                    ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                    return null;
                }
            }
            throw new AssertionError("no command " + label + " on " + d.getTitle());
        });
    }

    /** Selects the row that starts with text in the current list, as the select key does. */
    static void select(String text) throws Exception {
        onPhone(() -> {
            List l = (List) current();
            // The row is selected before SELECT_COMMAND goes out, so the listener reads the chosen
            // index.
            l.setSelectedIndex(row(l, text), true);
            ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
            return null;
        });
    }

    /**
     * Prefix match: the first row starting with text wins, and -1 comes back when none does.
     */
    static int row(List l, String text) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    private static Object call(Displayable d, String name) throws Exception {
        // getDeclaredMethod finds only methods declared on Displayable itself, so it is asked on
        // that class whatever subclass d is. setAccessible lets a non-public one be invoked.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }
}
