/*
 * Checks how Contact splits a JID into name, domain, bare JID, resource and service type. Also
 * checks that its queue of pending messages is first in, first out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactTest {

    @Test
    public void jidParts() {
        // The whole JID is lower-cased. Only the first slash divides the bare JID from the
        // resource, so "Phone/1" stays one resource, "phone/1".
        Contact c = new Contact("Ann@ICQ.Host.org/Phone/1");
        assertEquals("ann", c.getName());
        assertEquals("icq.host.org", c.getDomain());
        assertEquals("ann@icq.host.org", c.getBareJid());
        assertEquals("phone/1", c.getResource());
        // The service type follows the domain's first label: icq gives 1, yahoo 2, msn 3, aim 4,
        // anything else 0.
        assertEquals(1, c.getServiceType());
        assertEquals(2, new Contact("x@yahoo.host").getServiceType());
        assertEquals(3, new Contact("x@msn.host").getServiceType());
        assertEquals(4, new Contact("x@aim.host").getServiceType());
        assertEquals(0, new Contact("x@host").getServiceType());
        assertNull(Contact.getResource("x@host"));
        assertFalse(c.isServer());
        assertTrue(Contact.isServerName("icq.host.org"));
        c.setResource("r");
        assertEquals("ann@icq.host.org/r", c.getJid());
    }

    @Test
    public void pendingMessagesAreFirstInFirstOut() {
        Contact c = new Contact("a@b", "A", null);
        assertEquals("none", c.getSubscription());
        c.addPendingItem("1");
        c.addPendingItem("2");
        assertEquals("1", c.pollPendingItem());
        assertEquals("2", c.pollPendingItem());
        assertEquals(0, c.pendingCount());
        // Polling an empty queue gives an empty string, not null.
        assertEquals("", c.pollPendingItem());
    }
}
