/*
 * Tests RosterList on its own, without a login: each test builds a roster of three offline
 * contacts with subscriptions none, to and both. It then feeds in presence packets and checks the
 * row order, the row images and the title. The title holds an (online/total) counter and the
 * status text. The phone is started once for the class, so the MIDlet runs while the lists are
 * built.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RosterListTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    /**
     * Adds "type" only when given and a show child only when show is given, so two nulls make a
     * plain available presence.
     */
    private static Presence presence(String from, String type, String show) {
        Hashtable h = new Hashtable();
        h.put("from", from);
        if (type != null) {
            h.put("type", type);
        }
        Presence p = new Presence(null, h);
        if (show != null) {
            Packet s = new Packet("show", p, null);
            s.appendText(show);
            p.addChild(s);
        }
        return p;
    }

    /**
     * The title is expected to go from (0/0) to (0/3) once the three contacts merge in.
     */
    private static RosterList roster(boolean showOffline) {
        RosterList roster = new RosterList("O_(0/0)Offline");
        roster.setShowOffline(showOffline);
        Vector items = new Vector();
        items.addElement(new Contact("none@host", "None", "none"));
        items.addElement(new Contact("to@host", "To", "to"));
        items.addElement(new Contact("both@host", "Both", "both"));
        roster.mergeRoster(items);
        roster.rebuildList();
        return roster;
    }

    /**
     * Each row is followed by a space, so an empty list gives "" and three rows end in a space.
     */
    private static String rows(RosterList roster) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < roster.size(); i++) {
            sb.append(roster.getString(i)).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void onlineFirstThenOfflineSubscribedThenTheRest() {
        RosterList roster = roster(true);
        assertEquals("To Both None ", rows(roster));
        assertEquals("O_(0/3)Offline", roster.getTitle());

        roster.handlePresence(presence("both@host/res", null, "away"));
        assertEquals("Both To None ", rows(roster));
        assertEquals(RosterList.away, roster.getImage(0));
        roster.handlePresence(presence("none@host/res", null, null));
        // None has just come online and is expected to go above Both, which came online earlier,
        // giving (2/3).
        assertEquals("None Both To ", rows(roster));
        assertEquals("O_(2/3)Offline", roster.getTitle());

        roster.handlePresence(presence("both@host/res", "unavailable", null));
        // An unavailable presence only swaps Both's image to offline and keeps its row.
        assertEquals("None Both To ", rows(roster));
        assertEquals(RosterList.offline, roster.getImage(1));
        // A presence from the bare host, with no user part, is expected to turn the title's
        // leading O into *. The counter reads 1/3 because only None is still online.
        roster.handlePresence(presence("host", null, null));
        assertEquals("*_(1/3)Offline", roster.getTitle());
    }

    @Test
    public void onlineViewHidesOfflineContacts() {
        RosterList roster = roster(false);
        assertEquals("", rows(roster));
        roster.handlePresence(presence("to@host/r", null, "dnd"));
        // The test rebuilds the list itself before reading the rows.
        roster.rebuildList();
        assertEquals("To ", rows(roster));
        roster.updateTitle("Away");
        assertEquals("O_(1/3)Away", roster.getTitle());
    }
}
