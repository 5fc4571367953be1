/*
 * Checks ChatLog's saving and loading against the emulator's in-memory RMS, which Phone.start sets
 * up once for the whole class. History lines are appended, read back and deleted. A settings table
 * and an account are saved and then loaded back whole. The raw account record is also read
 * straight from RecordStore to see exactly what was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record stores, in the emulator's in-memory RMS. */
public class ChatLogTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void historyKeepsOrderAndClears() {
        // Deleting first keeps the test clear of records left by other tests in the same store.
        // With no record, readHistory returns the placeholder text, not an empty string.
        ChatLog.deleteHistory();
        assertEquals("History is Empty", ChatLog.readHistory());
        ChatLog.appendHistory("Ann>hi");
        ChatLog.appendHistory("Bob>\u0416");
        // one line a record; the emulator's RMS enumerates the newest record first
        assertEquals("Bob>\u0416\nAnn>hi\n", ChatLog.readHistory());
        ChatLog.deleteHistory();
        assertEquals("History is Empty", ChatLog.readHistory());
    }

    @Test
    public void settingsRoundTrip() {
        Hashtable h = new Hashtable();
        h.put("Sound", new Integer(1));
        h.put("Len", new Integer(0));
        h.put("viewAll", Boolean.FALSE);
        h.put("serverPort", new Integer(5223));
        h.put("AutoLogin", Boolean.TRUE);
        h.put("Vibra", Boolean.FALSE);
        h.put("Method", new Integer(2));
        h.put("c100", new Integer(0));
        h.put("cz", Boolean.TRUE);
        // The table mixes Integer and Boolean values. Hashtable.equals compares each value with
        // equals, so the load must rebuild every value with its own type: Integer(0) never equals
        // Boolean.FALSE.
        ChatLog.saveSettings(h);
        assertEquals(h, ChatLog.loadSettings());
    }

    @Test
    public void accountRoundTripWithAndWithoutPassword() throws Exception {
        ChatLog.saveAccount("ann", "host", "pw", "http://gate/", true);
        Hashtable h = ChatLog.loadAccount();
        assertEquals("ann", h.get("login"));
        assertEquals("host", h.get("server"));
        assertEquals("pw", h.get("pass"));
        assertEquals("http://gate/", h.get("proxy"));
        // The last argument false saves this account without its password.
        ChatLog.saveAccount("bob", "host2", "hidden", "http://gate2/", false);
        // the password is not stored at all
        RecordStore rs = RecordStore.openRecordStore("col2account", false);
        // The first id of the unfiltered enumeration gives the stored account. Reading its bytes
        // as ISO-8859-1 makes one char per byte for the substring checks.
        String stored = new String(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()), "ISO-8859-1");
        rs.closeRecordStore();
        assertTrue(stored.contains("host2") && !stored.contains("hidden"));
        h = ChatLog.loadAccount();
        // Only the login, server and proxy keys come back; there is no pass key.
        assertEquals(3, h.size());
        assertEquals("bob", h.get("login"));
        assertNull(h.get("pass"));
        assertEquals("http://gate2/", h.get("proxy"));
    }
}
