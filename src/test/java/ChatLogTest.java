import static org.junit.Assert.assertEquals;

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
        ChatLog.deleteHistory();
        assertEquals("History is Empty", ChatLog.readHistory());
        ChatLog.appendHistory("Ann>hi");
        ChatLog.appendHistory("Bob>\u0416");
        // one line a record; the emulator's RMS enumerates the newest record first
        assertEquals("Bob>\u0416\nAnn>hi\n", ChatLog.readHistory());
        ChatLog.deleteHistory();
        assertEquals("History is Empty", ChatLog.readHistory());
    }
}
