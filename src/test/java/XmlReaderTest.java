/*
 * Drives XmlReader with byte streams and records each handler event as text: start tags with their
 * attributes, text, and end tags. Comparing one string then checks entity decoding, UTF-8, quote
 * styles, self-closing and attribute-less elements, text left at end of stream and stopping at the
 * root's end.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TreeMap;

import org.junit.Test;

public class XmlReaderTest implements XmlHandler {

    private final StringBuffer events = new StringBuffer();

    public void startElement(String name, Hashtable attributes) {
        // Elements without attributes appear as bare names. Any others have their attributes
        // printed through a TreeMap so their order is always sorted.
        events.append('<').append(name).append(attributes == null ? "" : " " + new TreeMap(attributes)).append('>');
    }

    public void addText(String text) {
        events.append(text);
    }

    public void endElement(String name) {
        events.append("</").append(name).append('>');
    }

    @Test
    public void readsWhatProsodySends() throws Exception {
        String xml = "<?xml version='1.0'?><stream:stream from='localhost' xml:lang='en'>"
                + "<message from='a@b/r' type='chat'><body>x &amp; &lt;y&gt; &#1046; \u00e9\u20ac\u0416</body></message>"
                + "<iq id='1000' type='result'/><show/>";
        new XmlReader(this).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("<stream:stream {from=localhost, xml:lang=en}>"
                + "<message {from=a@b/r, type=chat}><body>x & <y> \u0416 \u00e9\u20ac\u0416</body></message>"
                + "<iq {id=1000, type=result}></iq><show></show>",
                events.toString());
    }

    @Test
    public void doubleQuotesBareNamesSpacesAndEndOfStream() throws Exception {
        // The bare attribute on n is expected to give an empty attribute table. Text after the
        // last tag is delivered as the stream ends, and r gets no end event.
        String xml = "<r><m to=\"a b\" t='x'  >\"hi\", 5\" wide</m><n bare/>tail";
        new XmlReader(this).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("<r><m {t=x, to=a b}>\"hi\", 5\" wide</m><n {}></n>tail", events.toString());
    }

    @Test
    public void endOfRootStopsParsing() throws Exception {
        XmlReader reader = new XmlReader(this);
        // One reader is fed two streams. Closing the root in the second one ends parsing, so the b
        // after it gives no event.
        reader.parse(new ByteArrayInputStream("<stream:stream><a/>".getBytes()));
        reader.parse(new ByteArrayInputStream("</stream:stream><b/>".getBytes()));
        assertEquals("<stream:stream><a></a></stream:stream>", events.toString());
    }
}
