/*
 * Packet whose element tag is always iq.
 */
import java.util.Hashtable;

public class IqPacket extends Packet {

    public IqPacket(Packet parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public String getTagName() {
        return "iq";
    }
}
