/**
 * Builds a jabber:iq:auth set request as one XML string, fixed when the object is created. The
 * username, password and resource elements are each added only for a non-null argument, and their
 * text is escaped. toString returns that stored string instead of the tree form Packet would
 * serialize. openTag and closeTag return login tags, which do not appear in the stored string.
 */
public class AuthPacket extends Packet {
    private String xml;

    public AuthPacket(String userName, String passwd, String resource) {
        // The iq id is always 1000 and the query always closes even when every argument is null,
        // giving an empty query element.
        StringBuffer sb = new StringBuffer("<iq id=\"1000\" type=\"set\"><query xmlns=\"jabber:iq:auth\">");
        if (userName != null) {
            sb.append("<username>");
            sb.append(escapeXml(userName));
            sb.append("</username>");
        }
        if (passwd != null) {
            sb.append("<password>");
            sb.append(escapeXml(passwd));
            sb.append("</password>");
        }
        if (resource != null) {
            sb.append("<resource>");
            sb.append(escapeXml(resource));
            sb.append("</resource>");
        }
        sb.append("</query></iq>");
        xml = sb.toString();
    }

    private static String escapeXml(String s) {
        // Replaces the five XML special characters, so "a<b" becomes "a&lt;b"; a null string
        // throws.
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

    // Return the whole XML string
    public String toString() {
        return xml;
    }

    public String openTag() {
        return "<login>";
    }

    public String closeTag() {
        return "</login>";
    }

}
