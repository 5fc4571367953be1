/*
 * Checks what startApp does with an account already saved. It pre-fills the login form, and with
 * auto login on it logs in straight to the roster.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SavedAccountTest {

    /**
     * Reads, changes and writes back the whole settings table, so the other saved keys stay as
     * they were.
     */
    static void settings(boolean autoLogin) {
        Hashtable h = ChatLog.loadSettings();
        h.put("AutoLogin", Boolean.valueOf(autoLogin));
        ChatLog.saveSettings(h);
    }

    @Test
    public void startFillsFormFromAccountAndAutoLoginLogsIn() throws Exception {
        Colibry midlet = Phone.start();
        // what Login and Settings Save stored in an earlier run
        Phone.press("Settings");
        Phone.waitScreen("Settings");
        Phone.press("Save");
        Phone.waitScreen("Colibry IM HT 2.2");
        settings(true);
        ChatLog.saveAccount("someone", "localhost", "secret", Jabber.GATE, false);
        // the host starts the MIDlet again
        Phone.onPhone(() -> {
            midlet.startApp();
            return null;
        });
        Form form = (Form) Phone.waitScreen("Colibry IM HT 2.2");
        // Waits until the form holds its five items before reading them.
        Phone.waitFor(() -> form.size() == 5);
        assertEquals("someone", ((TextField) form.get(0)).getString());
        // The account was saved with the last flag false, and the password field is expected to
        // stay empty although "secret" was stored.
        assertEquals("", ((TextField) form.get(1)).getString());
        assertEquals("localhost", ((TextField) form.get(2)).getString());
        assertEquals(Jabber.GATE, ((TextField) form.get(3)).getString());

        String me = Jabber.newUser("localhost", "pw");
        ChatLog.saveAccount(me, "localhost", "pw", Jabber.GATE, true);
        Phone.onPhone(() -> {
            midlet.startApp();
            return null;
        });
        Phone.waitScreen(Colibry.roster);
        // Expects the account's own user name as the first roster row.
        Phone.waitFor(() -> Phone.row(Colibry.roster, me) == 0);
    }
}
