/*
 * Message stanza node. The outgoing constructor sets to and type chat and adds a body child.
 * getBody returns the text of the first body child, or an empty string when there is none.
 */
import java.util.Hashtable;

public class MessagePacket extends Packet {

    public MessagePacket(String to, String body) {
        // setAttribute drops a null value, so a null to leaves the message without a to attribute.
        setAttribute("to", to);
        setAttribute("type", "chat");
        if (body != null) {
            addBody(body);
        }
    }

    public MessagePacket(Packet parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public void addBody(String text) {
        Packet element = new Packet("body", null, null);
        element.appendText(text);
        addChild(element);
    }

    /**
     * Any exception during the scan also yields an empty string.
     */
    private String getChildText(String tag) {
        try {
            if (children == null) {
                return "";
            }
            for (int i = 0; i < children.size(); i++) {
                Packet e = (Packet) children.elementAt(i);
                if (e.getTagName().equals(tag)) {
                    return e.getText();
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized String getBody() {
        return getChildText("body");
    }

    public String getTagName() {
        return "message";
    }
}
