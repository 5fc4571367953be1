/*
 * Packet whose tag is presence; the no-argument form has no parent or attributes.
 */
import java.util.Hashtable;

public class Presence extends Packet {

    public Presence(Packet parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public Presence() {
        this(null, null);
    }

    public String getTagName() {
        return "presence";
    }
}
