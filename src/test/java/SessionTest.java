/*
 * Logs one fresh account in once and runs the tests on that session in name order, a_ to g_. Each
 * test starts from the screen and state the one before left, which is why they cannot run alone. A
 * second fresh account, driven directly as buddy, is made a friend and put online first, so it
 * sees the phone's presence and status. The run goes through status, settings, about, pause and
 * resume, then exit refused while connected, logout, and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One login for the status, settings and session jobs, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    static String me, friend;
    static Jabber buddy;
    static RosterList roster;
    static MIDlet midlet;

    @BeforeClass
    public static void login() throws Exception {
        me = Jabber.newUser("localhost", "pw");
        friend = Jabber.newUser("localhost", "pw");
        buddy = new Jabber(friend, "localhost", "pw");
        // Makes the two accounts friends before the phone logs in, and sends buddy's presence so
        // the friend shows as online on the roster.
        Jabber.befriend(new Jabber(me, "localhost", "pw"), buddy);
        buddy.send("<presence/>");
        midlet = Phone.start();
        roster = Phone.login(me, "pw", "localhost");
        // Login is only taken as done once buddy has seen the phone's presence from the JavaPhone4
        // resource.
        buddy.waitFor("from='" + me + "@localhost/JavaPhone4'");
    }

    @Test
    public void a_statusIsSentAndShown() throws Exception {
        Phone.press("Status");
        Phone.waitScreen("Choose status");
        Phone.select("DND");
        Phone.waitScreen(roster);
        buddy.waitFor("<show>dnd</show>");
        assertTrue(roster.getTitle().endsWith(")DND"));

        Phone.press("Status");
        Phone.waitScreen("Choose status");
        // Cancel on the status list is expected to keep DND.
        Phone.press("Cancel");
        Phone.waitScreen(roster);
        assertTrue(roster.getTitle().endsWith(")DND"));
    }

    @Test
    public void b_settingsSavedAndApplied() throws Exception {
        Phone.press("Settings");
        Phone.waitScreen("Settings");
        assertEquals(0, ((ChoiceGroup) Phone.item("View")).getSelectedIndex());
        assertEquals("5222", ((TextField) Phone.item("Server Port:")).getString());
        // View index 1 turns off showing offline contacts and Auto Login index 0 stores TRUE, as
        // the asserts below confirm.
        Phone.choose("View", 1);
        Phone.choose("Method:", 1);
        Phone.choose("Auto Login?", 0);
        Phone.fill("Server Port:", "5223");
        Phone.press("Save");
        Phone.waitScreen(roster);
        Hashtable saved = ChatLog.loadSettings();
        // The saved table is expected to hold nine keys.
        assertEquals(9, saved.size());
        assertEquals(Boolean.FALSE, saved.get("viewAll"));
        assertEquals(Boolean.TRUE, saved.get("AutoLogin"));
        assertEquals(new Integer(1), saved.get("Method"));
        assertEquals(new Integer(5223), saved.get("serverPort"));
        assertTrue(!roster.isShowOffline());
        // the friend is online, only offline contacts are hidden
        assertTrue(Phone.row(roster, friend) != -1);

        Phone.press("Settings");
        Phone.waitScreen("Settings");
        assertEquals(1, ((ChoiceGroup) Phone.item("Method:")).getSelectedIndex());
        // An empty port is expected to raise the "Exception" screen and leave the saved port at
        // 5223.
        Phone.fill("Server Port:", "");
        Phone.press("Save");
        Phone.waitScreen("Exception");
        assertEquals(new Integer(5223), ChatLog.loadSettings().get("serverPort"));
        // The Exception screen is not left by pressing a command, so the test puts the roster back
        // itself.
        Colibry.display.setCurrent(roster);
        Phone.waitScreen(roster);

        Phone.press("Settings");
        Phone.waitScreen("Settings");
        Phone.press("Cancel");
        Phone.waitScreen(roster);
    }

    @Test
    public void c_about() throws Exception {
        Phone.press("About");
        assertTrue(Phone.alertText("Colibry IM HT 2.2").startsWith("Design for Mobile Phone"));
        Phone.dismissToRoster();
    }

    @Test
    public void d_pauseSendsAwayAndResumeKeepsSession() throws Exception {
        // Pausing goes through the bridge, as the host would, and should send away to buddy.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        buddy.waitFor("<show>away</show>");
        assertTrue(roster.getTitle().endsWith(")Away"));
        // resumed: the same session and roster go on
        HttpXmppConnection connection = Colibry.connection;
        // Resuming runs on the event thread. The same connection and roster objects must still be
        // in use afterwards.
        Phone.onPhone(() -> {
            MIDletBridge.getMIDletAccess(midlet).startApp();
            return null;
        });
        assertSame(connection, Colibry.connection);
        assertSame(roster, Colibry.roster);
        assertTrue(Phone.row(roster, friend) != -1);
    }

    @Test
    public void e_exitRefusedWhileConnected() throws Exception {
        Phone.press("Exit");
        assertEquals("Connection must be closed by Logout!", Phone.alertText("Error"));
        Phone.dismissToRoster();
    }

    @Test
    public void f_logout() throws Exception {
        // Only text buddy receives after this point is searched, so an earlier unavailable cannot
        // pass the check.
        int seen = buddy.waitFor().length();
        Phone.press("Logout");
        Phone.waitFor(() -> buddy.waitFor().substring(seen).contains("type='unavailable'"));
        Phone.waitFor(() -> roster.getTitle().endsWith(")Offline"));
    }

    @Test
    public void g_exitAfterLogout() throws Exception {
        Phone.press("Exit");
        // The MIDlet is gone once the bridge no longer reports it as current.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
