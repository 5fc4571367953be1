/*
 * Mutable XML element tree in which each node holds a tag name, an optional attribute table,
 * optional accumulated text and an optional list of child nodes. Children, text and the attribute
 * table are created on first use. toString serializes recursively as open tag, escaped text, each
 * child in insertion order, then close tag, so text always comes before children in the output.
 * Subclasses set the tag by overriding getTagName, which openTag and closeTag call.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Packet {

    private String tagName;
    protected Vector children;
    protected StringBuffer text = null;
    protected Packet parent;
    protected Hashtable attributes;

    public Packet() {
        this("unknown", null, null);
    }

    /**
     * The tag stays unknown unless a subclass overrides getTagName.
     */
    public Packet(Packet parent, Hashtable attributes) {
        this("unknown", parent, attributes);
    }

    /**
     * parent is only stored here; addChild does not set it, so builders pass the parent in
     * themselves.
     */
    public Packet(String name, Packet parent, Hashtable attributes) {
        this.parent = parent;
        this.attributes = attributes;
        this.tagName = name;
    }

    public synchronized void addChild(Packet element) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(element);
    }

    public synchronized void appendText(String t) {
        if (text == null) {
            text = new StringBuffer();
        }
        text.append(t);
    }

    public synchronized Packet getParent() {
        return parent;
    }

    public synchronized String getText() {
        if (text != null) {
            return text.toString();
        } else {
            return "";
        }
    }

    /**
     * Needs a non-null attribute table; a node built with null attributes and never given one
     * through setAttribute throws here.
     */
    public synchronized String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public synchronized void setAttribute(String name, String value) {
        // A null name or value is dropped silently, which is how optional attributes are left out.
        if (name == null || value == null) {
            return;
        }
        if (attributes == null) {
            attributes = new Hashtable();
        }
        attributes.put(name, value);
    }

    /**
     * Returns the live vector, not a copy, or null when no child has been added.
     */
    public Vector getChildren() {
        return children;
    }

    // Returns a XML representation of this element
    public synchronized String toString() {
        String result = openTag();
        StringBuffer bb = new StringBuffer(result);

        if (text != null) {
            String txt = text.toString();
            bb.append(escapeXml(txt));
        }

        if (children != null) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Packet el = (Packet) e.nextElement();
                bb.append(el.toString());
            }
        }
        bb.append(closeTag());
        return bb.toString();
    }

    // Appends a collection of all attributes to a StringBuffer
    protected synchronized void appendAttributes(StringBuffer sb) {
        // Order follows Hashtable key enumeration, so attribute order in the output is not fixed.
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = (String) attributes.get(key);
            sb.append(' ');
            sb.append(key);
            sb.append("=\"");
            sb.append(escapeXml(value));
            sb.append('"');
        }
    }

    /**
     * Replaces the five XML special characters, e.g. "a&b" becomes "a&amp;b". A null string
     * throws.
     */
    private static String escapeXml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String openTag() {
        StringBuffer bb = new StringBuffer("<");
        bb.append(getTagName());
        // With no table the tag has no attributes, so a bare Presence opens as <presence>.
        if (attributes != null) {
            appendAttributes(bb);
        }
        bb.append('>');
        return bb.toString();
    }

    public String closeTag() {
        StringBuffer bb = new StringBuffer("</");
        bb.append(getTagName());
        bb.append('>');
        return bb.toString();
    }

    public String getTagName() {
        return tagName;
    }
}
