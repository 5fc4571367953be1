/*
 * Drives messaging through the phone UI with one login on icq.localhost. The tests run in name
 * order, each relying on the state the one before leaves. Setup befriends a Jabber account and an
 * icq.localhost account and makes both available. It also copies System.out into a buffer so the
 * phone's sound and vibra lines can be checked. The tests receive and queue messages, read them
 * and save them to history, send escaped text, clear history, and check the CZ->RU conversion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One login (an icq.localhost account) for the messaging jobs, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest {

    /**
     * CzConverter maps CZ and RU onto each other in either direction.
     */
    static final String CZ = "\u010E\u0111\u010D\u00E2\u013A\u0148";
    static final String RU = "\u041F\u0440\u0438\u0432\u0435\u0442";
    static String me, friend, icq;
    static Jabber buddy, icqBuddy;
    static RosterList roster;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void login() throws Exception {
        me = Jabber.newUser("icq.localhost", "pw");
        friend = Jabber.newUser("localhost", "pw");
        icq = Jabber.newUser("icq.localhost", "pw");
        Jabber mine = new Jabber(me, "icq.localhost", "pw");
        buddy = new Jabber(friend, "localhost", "pw");
        icqBuddy = new Jabber(icq, "icq.localhost", "pw");
        Jabber.befriend(mine, buddy);
        Jabber.befriend(mine, icqBuddy);
        mine.close();
        buddy.send("<presence/>");
        icqBuddy.send("<presence/>");
        PrintStream console = System.out;
        // Every write still reaches the console, while out keeps a copy for the sound and vibra
        // checks.
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });

        Phone.start();
        // Choice 0 for ICQ CZ->RU turns conversion on before login.
        settings(0);
        roster = Phone.login(me, "pw", "icq.localhost");
    }

    /** Sound and Vibra on, ICQ CZ->RU on (0) or off (1). */
    static void settings(int cz) throws Exception {
        Phone.press("Settings");
        Phone.waitScreen("Settings");
        Phone.choose("Sound:", 1);
        Phone.choose("Using Vibra:", 0);
        Phone.choose("ICQ CZ->RU:", cz);
        Phone.press("Save");
    }

    static void message(Jabber from, String to, String body) throws Exception {
        from.send("<message to='" + to + "' type='chat'><body>" + body + "</body></message>");
    }

    static Contact contact(String jid) {
        return roster.findItem(jid);
    }

    @Test
    public void a_messageFromServerShowsAlert() throws Exception {
        // The icq.localhost server itself sends the welcome, shown as an alert titled with that
        // domain.
        assertEquals("Welcome to the ICQ transport", Phone.alertText("icq.localhost"));
        Phone.dismissToRoster();
    }

    @Test
    public void b_receiveQueuesMarksAndAlerts() throws Exception {
        // "&amp;" in the raw XML reaches the contact as "&".
        message(buddy, me + "@icq.localhost", "one &amp; only");
        message(buddy, me + "@icq.localhost", "two");
        Phone.waitFor(() -> contact(friend + "@localhost").pendingCount() == 2);
        int row = Phone.row(roster, friend);
        Phone.waitFor(() -> roster.getImage(row) == RosterList.msg);
        // The row with unread messages is selected and shows the msg icon. The title's second
        // character is '@' while unread messages wait.
        assertEquals(row, roster.getSelectedIndex());
        assertEquals('@', roster.getTitle().charAt(1));
        assertTrue(out.toString().contains("[phone] sound: tone"));
        assertTrue(out.toString().contains("[phone] vibra"));

        String stranger = Jabber.newUser("localhost", "pw");
        message(new Jabber(stranger, "localhost", "pw"), me + "@icq.localhost", "hi");
        // A message from someone not on the roster adds a new row for the sender.
        Phone.waitFor(() -> Phone.row(roster, stranger) != -1);

        Phone.press("Update");
        // Update keeps four rows: the friend's row stays where it was, and the stranger is last.
        assertEquals(4, roster.size());
        assertEquals(row, Phone.row(roster, friend));
        assertEquals(roster.size() - 1, Phone.row(roster, stranger));

        // An error message sent to the phone's resource is shown as "Undelivered: " plus the error
        // type, in an alert titled with the phone's own JID.
        buddy.send("<message to='" + me + "@icq.localhost/JavaPhone4' type='error'><body>x</body>"
                + "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
        assertEquals("Undelivered: cancel", Phone.alertText(me + "@icq.localhost"));
        Phone.dismissToRoster();
    }

    @Test
    public void c_readNextSaveCancel() throws Exception {
        Phone.select(friend);
        ChatForm chat = (ChatForm) Phone.waitScreen(friend);
        assertEquals("one & only", chat.getText());
        Phone.press("Next");
        assertEquals("two", chat.getText());
        // Save writes "sender>text" to history for the message shown and returns to the roster.
        // The title keeps '@' because the stranger's message still waits.
        Phone.press("Save");
        Phone.waitScreen(roster);
        assertEquals(friend + ">two\n", ChatLog.readHistory());
        assertEquals('@', roster.getTitle().charAt(1));

        // The stranger's message opens in the same ChatForm. After Cancel no message waits, so the
        // title shows '_'.
        Phone.select(Colibry.roster.getString(roster.size() - 1));
        Phone.waitScreen(chat);
        assertEquals("hi", chat.getText());
        Phone.press("Cancel");
        Phone.waitScreen(roster);
        assertEquals('_', roster.getTitle().charAt(1));
    }

    @Test
    public void d_sendEscapedUtf8() throws Exception {
        Phone.select(friend);
        // With no pending messages, selecting a contact opens a TextBox for writing.
        TextBox box = (TextBox) Phone.waitScreen(friend);
        box.setString("not sent");
        Phone.press("Cancel");
        Phone.waitScreen(roster);
        Phone.select(friend);
        Phone.waitScreen(box);
        // Cancel discarded the text, so Send on the reopened empty box stays on the box and sends
        // nothing.
        Phone.press("Send");
        assertEquals(box, Phone.current());
        box.setString(RU + " <b> & \u00e9");
        Phone.press("Send");
        Phone.waitScreen(roster);
        String got = buddy.waitFor(RU + " &lt;b&gt; &amp; \u00e9</body>");
        assertFalse(got.contains("not sent"));
        // The text arrives escaped, with the Cyrillic letters and é intact, and buddy received
        // exactly one body.
        assertEquals(got.indexOf("<body>"), got.lastIndexOf("<body>"));
    }

    @Test
    public void e_historyShowsClearsAndCancels() throws Exception {
        Phone.press("History");
        // The title "Histrory" is matched as the screen spells it.
        assertEquals(friend + ">two\n", ((StringItem) ((Form) Phone.waitScreen("Histrory")).get(0)).getText());
        Phone.press("Clear");
        Phone.waitScreen(roster);
        Phone.press("History");
        assertEquals("History is Empty", ((StringItem) ((Form) Phone.waitScreen("Histrory")).get(0)).getText());
        Phone.press("Cancel");
        Phone.waitScreen(roster);
    }

    @Test
    public void f_icqTextConvertedOnlyWithTheSetting() throws Exception {
        message(icqBuddy, me + "@icq.localhost", CZ);
        message(buddy, me + "@icq.localhost", CZ);
        Contact icqContact = contact(icq + "@icq.localhost");
        Contact jabberContact = contact(friend + "@localhost");
        Phone.waitFor(() -> icqContact.pendingCount() == 1 && jabberContact.pendingCount() == 1);
        // Only the contact on the icq.localhost domain gets the text converted.
        assertEquals(RU, icqContact.pollPendingItem());
        assertEquals(CZ, jabberContact.pollPendingItem());

        Phone.select(icq);
        TextBox box = (TextBox) Phone.waitScreen(icq);
        box.setString(RU);
        Phone.press("Send");
        // Text sent to the ICQ contact is converted back to CZ.
        icqBuddy.waitFor("<body>" + CZ + "</body>");

        // Choice 1 turns conversion off, so the same CZ text then arrives unchanged.
        settings(1);
        message(icqBuddy, me + "@icq.localhost", CZ);
        Phone.waitFor(() -> icqContact.pendingCount() == 1);
        assertEquals(CZ, icqContact.pollPendingItem());
    }
}
