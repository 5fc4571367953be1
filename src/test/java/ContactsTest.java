/*
 * Drives the phone's contact menu against a live Jabber server, with one login shared by tests
 * that run in name order. Each test relies on the roster the one before leaves. Setup registers
 * four accounts, befriends two of them with the phone's user and gives those two vCards, and makes
 * two accounts available. The phone then logs in and waits for the plain contact's row. The tests
 * add, edit, delete, show info, answer subscription requests, re-authorize and update, while the
 * Jabber helper checks what the server received. The last test builds gateway JIDs straight from a
 * ContactForm.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One login for the contact jobs, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    /**
     * me is the phone's own user, friend has a full vCard, plain has only a full name, and other
     * is not on the roster at the start.
     */
    static String me, friend, plain, other;
    static Jabber buddy, plainBuddy, otherBuddy;
    static RosterList roster;

    @BeforeClass
    public static void login() throws Exception {
        me = Jabber.newUser("localhost", "pw");
        friend = Jabber.newUser("localhost", "pw");
        plain = Jabber.newUser("localhost", "pw");
        other = Jabber.newUser("localhost", "pw");
        Jabber mine = new Jabber(me, "localhost", "pw");
        buddy = new Jabber(friend, "localhost", "pw");
        plainBuddy = new Jabber(plain, "localhost", "pw");
        otherBuddy = new Jabber(other, "localhost", "pw");
        // Befriending needs a connection as the phone's own user. That connection is closed before
        // the phone logs in as the same account.
        Jabber.befriend(mine, buddy);
        Jabber.befriend(mine, plainBuddy);
        mine.close();
        // The Info test expects these vCard fields back, in this order.
        buddy.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><FN>Ann Example</FN><NICKNAME>annie</NICKNAME>"
                + "<BDAY>1990-01-02</BDAY><ADR><LOCALITY>Oslo</LOCALITY><CTRY>Norway</CTRY></ADR><DESC>hi</DESC></vCard></iq>");
        buddy.waitFor("id='v1'");
        plainBuddy.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><FN>Plain Person</FN></vCard></iq>");
        plainBuddy.waitFor("id='v1'");
        // otherBuddy and buddy stay connected and available, so later subscription requests reach
        // them.
        otherBuddy.send("<presence/>");
        buddy.send("<presence/>");

        Phone.start();
        roster = Phone.login(me, "pw", "localhost");
        // The roster counts as loaded only once the plain contact has a row.
        Phone.waitFor(() -> Phone.row(roster, plain) != -1);
    }

    @Test
    public void a_addJabberAndIcqContacts() throws Exception {
        Phone.press("Add contact");
        Phone.waitScreen("Choose contact type");
        Phone.select("Jabber");
        Phone.waitScreen("Jabber contact");
        Phone.fill("User *", other);
        Phone.fill("Server", "localhost");
        Phone.fill("Nick", "Otto");
        Phone.press("Add");
        // the form closes after Add
        Phone.waitScreen("Choose contact type");
        otherBuddy.waitFor("type='subscribe'");
        // The new contact has no subscription yet, shows under its nick, and brings the roster to
        // four rows.
        Phone.waitFor(() -> roster.findItem(other + "@localhost").getSubscription().equals("none")
                && Phone.row(roster, "Otto") != -1 && roster.size() == 4);

        javax.microedition.lcdui.List types = (javax.microedition.lcdui.List) Phone.current();
        types.setSelectedIndex(1, true);
        Phone.press("Add");
        Phone.waitScreen("ICQ contact");
        Phone.fill("ICQ# *", "12345");
        Phone.press("Add");
        Phone.waitScreen("Choose contact type");
        Phone.waitFor(() -> roster.size() == 5);
        assertEquals("12345@icq.localhost", roster.findItem("12345@icq.localhost").getBareJid());
        Phone.press("Cancel");
        Phone.waitScreen(roster);
    }

    @Test
    public void b_editContactName() throws Exception {
        roster.setSelectedIndex(Phone.row(roster, plain), true);
        Phone.press("Edit contact");
        Phone.waitScreen("Jabber contact");
        // Edit fills the form from the selected contact: user and server come from its JID, and
        // the nick from its roster name, which for the plain contact equals its user name.
        assertEquals(plain, ((TextField) Phone.item("User *")).getString());
        assertEquals("localhost", ((TextField) Phone.item("Server")).getString());
        assertEquals(plain, ((TextField) Phone.item("Nick")).getString());
        Phone.fill("Nick", "Plainly");
        // The edit form saves through Add and returns to the roster. The row then shows the new
        // nick.
        Phone.press("Add");
        Phone.waitScreen(roster);
        Phone.waitFor(() -> Phone.row(roster, "Plainly") != -1);
    }

    @Test
    public void c_deleteContact() throws Exception {
        roster.setSelectedIndex(Phone.row(roster, "12345"), true);
        Phone.press("Delete contact");
        Phone.waitFor(() -> Phone.row(roster, "12345") == -1 && roster.size() == 4);
    }

    @Test
    public void d_infoShowsVCardAndTakesNick() throws Exception {
        roster.setSelectedIndex(Phone.row(roster, friend), true);
        Phone.press("Info");
        // Each vCard field is shown as a "Label: value" line after the JID.
        assertEquals("JID: " + friend + "@localhost\nNick: annie\nName: Ann Example\nBDay: 1990-01-02\n"
                + "City: Oslo\nCountry: Norway\nDesc: hi\n", Phone.alertText("Info"));
        Phone.dismissToRoster();
        // After Info, the contact's row shows the vCard nickname in place of the user name.
        Phone.waitFor(() -> Phone.row(roster, "annie") != -1);

        roster.setSelectedIndex(Phone.row(roster, "Plainly"), true);
        Phone.press("Info");
        // With no NICKNAME, the Nick line is empty, and only the fields that are present follow.
        assertEquals("JID: " + plain + "@localhost\nNick: \nName: Plain Person\n", Phone.alertText("Info"));
        Phone.dismissToRoster();

        roster.setSelectedIndex(Phone.row(roster, "Otto"), true);
        Phone.press("Info");
        // When the server answers the vCard request with an error of type cancel, that type is
        // shown in an Error alert.
        assertEquals("cancel", Phone.alertText("Error"));
        Phone.dismissToRoster();
    }

    @Test
    public void e_subscriptionRequestsAndUnsubscribe() throws Exception {
        String asker = Jabber.newUser("localhost", "pw");
        Jabber askerBuddy = new Jabber(asker, "localhost", "pw");
        // The asker first becomes available, then asks to subscribe to the phone's user, which
        // opens the request screen.
        askerBuddy.send("<presence/><presence to='" + me + "@localhost' type='subscribe'/>");
        Phone.waitScreen("Subscription request");
        Phone.press("Yes");
        Phone.waitScreen(roster);
        // Yes both approves the request and asks back, so the asker receives subscribed and also
        // subscribe.
        askerBuddy.waitFor("type='subscribed'", "type='subscribe'");

        otherBuddy.send("<presence to='" + me + "@localhost' type='subscribe'/>");
        Phone.waitScreen("Subscription request");
        Phone.press("Cancel");
        Phone.waitScreen(roster);
        // Cancel sends no approval, so nothing otherBuddy has received carries type='subscribed'.
        assertTrue(otherBuddy.waitFor("<presence").indexOf("type='subscribed'") < 0);

        buddy.send("<presence to='" + me + "@localhost' type='unsubscribe'/>");
        // the server has cancelled the subscription itself and drops the answer: see that it came
        Phone.waitFor(() -> Jabber.serverGot("unsubscribed", friend + "@localhost") == 1);
    }

    @Test
    public void f_reAuthorizeAsksAgain() throws Exception {
        roster.setSelectedIndex(Phone.row(roster, "Plainly"), true);
        // Taking the count before the press makes the check see exactly one new subscribe request.
        int asked = Jabber.serverGot("subscribe", plain + "@localhost");
        Phone.press("ReAutorize");
        // already subscribed: the server answers for the contact
        Phone.waitFor(() -> Jabber.serverGot("subscribe", plain + "@localhost") == asked + 1);
    }

    @Test
    public void g_updateRebuildsList() throws Exception {
        int rows = roster.size();
        Phone.press("Update");
        // Update rebuilds the list before press returns, so the row count can be checked right
        // away, with the renamed row still present.
        assertEquals(rows, roster.size());
        assertTrue(Phone.row(roster, "Plainly") != -1);
    }

    @Test
    public void h_gatewayContactTakesServerDomain() {
        // These are the expected results: jabber.example.org gives icq.example.org, jabber.ru is
        // kept whole as msn.jabber.ru, and localhost gets aim. in front.
        assertEquals("1@icq.example.org", jid(1, "jabber.example.org", "1"));
        assertEquals("1@msn.jabber.ru", jid(3, "jabber.ru", "1"));
        assertEquals("1@aim.localhost", jid(4, "localhost", "1"));
    }

    static String jid(int type, String server, String user) {
        ContactForm form = new ContactForm(type, server);
        // The form is made current before it is filled; item 0 is the user field.
        Colibry.display.setCurrent(form);
        ((TextField) form.get(0)).setString(user);
        return form.buildContact().getJid();
    }
}
