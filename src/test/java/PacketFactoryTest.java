/*
 * Tests PacketFactory on packet trees built by hand, so no XML parser is needed. It covers roster
 * items parsed from a query, roster add and remove stanzas, a vCard turned into a table, errors
 * joined into one string, and the presence stanza for each mode. The attrs and child helpers build
 * attribute tables and attach child packets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class PacketFactoryTest {

    private final PacketFactory factory = new PacketFactory();

    /**
     * Arguments are read as alternating key and value pairs.
     */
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
        // Items come in document order with lower-cased JIDs. A missing name takes the user part
        // of the JID, and a missing subscription becomes "none".
        Vector items = factory.parseRosterItems(iq);
        assertEquals(2, items.size());
        Contact ann = (Contact) items.elementAt(0);
        Contact bob = (Contact) items.elementAt(1);
        assertEquals("ann@host", ann.getJid());
        assertEquals("Ann", ann.getName());
        assertEquals("both", ann.getSubscription());
        assertEquals("none", bob.getSubscription());
        assertEquals("bob", bob.getName());

        IqPacket empty = new IqPacket(null, attrs("type", "result"));
        child(empty, "query", "xmlns", "jabber:iq:roster");
        // A query without items gives null, not an empty Vector.
        assertNull(factory.parseRosterItems(empty));
    }

    @Test
    public void rosterAddAndRemoveStanzas() {
        // The resource is dropped and the JID lower-cased. The name U+0416 appears as its UTF-8
        // bytes D0 96, one char each.
        String add = factory.createRosterAdd(new Contact("Ann@Host/res", "\u0416")).toString();
        assertTrue(add.contains("<query xmlns=\"jabber:iq:roster\"><item ") && add.endsWith("></item></query></iq>"));
        assertTrue(add.contains(" jid=\"ann@host\"") && add.contains(" name=\"\u00D0\u0096\"") && add.contains(" type=\"set\""));
        String remove = factory.createRosterRemove("bob@host").toString();
        assertTrue(remove.contains(" jid=\"bob@host\"") && remove.contains(" subscription=\"remove\"")
                && remove.contains(" type=\"set\"") && remove.endsWith("</item></query></iq>"));
    }

    @Test
    public void parseVCardWithAdrAndWithoutNickname() throws Exception {
        IqPacket iq = new IqPacket(null, attrs("from", "ann@host"));
        // Element names are built in lower case.
        Packet vcard = child(iq, "vcard");
        child(vcard, "fn").appendText("Ann");
        Packet adr = child(vcard, "adr");
        child(adr, "street").appendText("Main 1");
        child(adr, "locality").appendText("Oslo");
        child(adr, "ctry").appendText("Norway");
        child(vcard, "desc").appendText("hi");
        Hashtable card = factory.parseVCard(iq);
        // The JID comes from the iq's from attribute, and Nick is absent when there is no
        // nickname. "other" joins Name, City, Country and Desc lines; the street is not included.
        assertEquals("ann@host", card.get("JID"));
        assertNull(card.get("Nick"));
        assertEquals("Name: Ann\nCity: Oslo\nCountry: Norway\nDesc: hi\n", card.get("other"));
        child(vcard, "nickname").appendText("annie");
        assertEquals("annie", factory.parseVCard(iq).get("Nick"));
    }

    @Test
    public void extractErrorJoinsTypeCodeAndText() {
        IqPacket iq = new IqPacket(null, attrs("type", "error"));
        child(iq, "query");
        Packet error = child(iq, "error", "type", "cancel");
        child(error, "item-not-found");
        assertEquals("cancel", factory.extractError(iq));
        error.setAttribute("code", "404");
        error.appendText("Not Found");
        // The error type, code and text are joined with no separators. An iq without an error
        // child gives an empty string.
        assertEquals("cancel404Not Found", factory.extractError(iq));
        assertEquals("", factory.extractError(new IqPacket(null, null)));
    }

    @Test
    public void presenceForEachMode() {
        // Every mode has priority 99. Modes 1 to 3 map to away, xa and dnd. Mode 4 marks the
        // presence invisible with an empty show.
        assertEquals("<presence><priority>99</priority></presence>", factory.createPresence(0).toString());
        assertEquals("<presence><show>away</show><priority>99</priority></presence>", factory.createPresence(1).toString());
        assertEquals("<presence><show>xa</show><priority>99</priority></presence>", factory.createPresence(2).toString());
        assertEquals("<presence><show>dnd</show><priority>99</priority></presence>", factory.createPresence(3).toString());
        assertEquals("<presence type=\"invisible\"><show></show><priority>99</priority></presence>",
                factory.createPresence(4).toString());
        // The unavailable presence has no children.
        assertEquals("<presence type=\"unavailable\"></presence>", factory.createUnavailablePresence().toString());
    }
}
