import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class PacketFactoryTest {

    private final PacketFactory factory = new PacketFactory();

    private static Hashtable attrs(String... kv) {
        Hashtable h = new Hashtable();
        for (int i = 0; i < kv.length; i += 2) {
            h.put(kv[i], kv[i + 1]);
        }
        return h;
    }

    private static Packet child(Packet parent, String name, String... kv) {
        Packet p = new Packet(name, parent, attrs(kv));
        parent.addChild(p);
        return p;
    }

    @Test
    public void parseRosterItemsTakesItemsOfTheQuery() throws Exception {
        IqPacket iq = new IqPacket(null, attrs("type", "result"));
        Packet query = child(iq, "query", "xmlns", "jabber:iq:roster");
        child(query, "item", "jid", "Ann@Host", "name", "Ann", "subscription", "both");
        child(query, "item", "jid", "bob@host");
        Vector items = factory.parseRosterItems(iq);
        assertEquals(2, items.size());
        Contact ann = (Contact) items.elementAt(0);
        Contact bob = (Contact) items.elementAt(1);
        assertEquals("ann@host", ann.getJid());
        assertEquals("Ann", ann.getName());
        assertEquals("both", ann.getSubscription());
        assertEquals("none", bob.getSubscription());
        assertNull(bob.getName());

        IqPacket empty = new IqPacket(null, attrs("type", "result"));
        child(empty, "query", "xmlns", "jabber:iq:roster");
        assertNull(factory.parseRosterItems(empty));
    }
}
