/*
 * Checks that an outgoing chat message escapes the five XML special characters in its body while
 * getBody gives back the raw text. Also checks that a received message finds its body among other
 * children.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class MessagePacketTest {

    @Test
    public void chatMessageEscapesItsBody() {
        MessagePacket m = new MessagePacket("bob@host", "a<b> & 'c' \"d\"");
        String xml = m.toString();
        assertEquals("<body>a&lt;b&gt; &amp; &apos;c&apos; &quot;d&quot;</body></message>",
                xml.substring(xml.indexOf("<body>")));
        // The order of the to and type attributes is not fixed, so either order is accepted.
        assertEquals(xml.startsWith("<message to=\"bob@host\"") ? "<message to=\"bob@host\" type=\"chat\">"
                : "<message type=\"chat\" to=\"bob@host\">", xml.substring(0, xml.indexOf("<body>")));
        assertEquals("a<b> & 'c' \"d\"", m.getBody());
    }

    @Test
    public void bodyOfReceivedMessage() {
        MessagePacket m = new MessagePacket(null, new Hashtable());
        // A message with no body child gives an empty string.
        assertEquals("", m.getBody());
        Packet subject = new Packet("subject", m, null);
        subject.appendText("s");
        m.addChild(subject);
        m.addBody("text");
        // The subject child is passed over; only the body's text is returned.
        assertEquals("text", m.getBody());
    }
}
