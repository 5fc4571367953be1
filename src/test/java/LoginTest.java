/*
 * Logs in with the default method and follows the roster order as presence changes. Available
 * contacts move to the top. A contact that goes unavailable moves back down with the offline icon.
 * The stranger is added to the roster without any subscription and stays last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LoginTest {

    @Test
    public void loginByMethod0ListsRosterAndMovesContactsOnPresence() throws Exception {
        String me = Jabber.newUser("localhost", "pw");
        String friend = Jabber.newUser("localhost", "pw");
        String stranger = Jabber.newUser("localhost", "pw");
        Jabber mine = new Jabber(me, "localhost", "pw");
        Jabber buddy = new Jabber(friend, "localhost", "pw");
        Jabber.befriend(mine, buddy);
        // The stranger is added by a roster set alone, with a name but no subscription, so no
        // presence of theirs ever arrives.
        mine.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + stranger
                + "@localhost' name='Stranger'/></query></iq>");
        mine.waitFor("id='r1'");
        mine.close();

        Phone.start();
        List roster = Phone.login(me, "pw", "localhost");
        // own presence comes back too: me online, the friend offline subscribed, the stranger last
        Phone.waitFor(() -> roster.size() == 3 && roster.getTitle().endsWith("(1/3)Online"));
        assertEquals(me, roster.getString(0));
        assertEquals(friend, roster.getString(1));
        assertEquals("Stranger", roster.getString(2));
        assertTrue(roster.getImage(1) == RosterList.offline);

        // A dnd presence moves the friend to the top row with the dnd icon and raises the online
        // count to 2 of 3.
        buddy.send("<presence><show>dnd</show></presence>");
        Phone.waitFor(() -> friend.equals(roster.getString(0)));
        assertTrue(roster.getImage(0) == RosterList.dnd);
        assertTrue(roster.getTitle().contains("(2/3)"));

        buddy.send("<presence type='unavailable'/>");
        // Going unavailable returns the friend to the second row, below the phone's own user.
        Phone.waitFor(() -> friend.equals(roster.getString(1)) && roster.getImage(1) == RosterList.offline);
    }
}
