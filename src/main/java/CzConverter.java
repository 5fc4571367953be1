/**
 * Text of ICQ contacts comes through a transport that decodes Russian windows-1251 bytes as Czech
 * windows-1250. convertIncoming maps such text back to Cyrillic, convertOutgoing does the reverse.
 * encode gives the UTF-8 bytes of a string, one char per byte, for a connection that writes the
 * phone's ISO-8859-1.
 */
public class CzConverter {

    // windows-1250 characters of the bytes 0xC0 to 0xFF
    private static final String CZ =
        "\u0154\u00C1\u00C2\u0102\u00C4\u0139\u0106\u00C7\u010C\u00C9\u0118\u00CB\u011A\u00CD\u00CE\u010E"
      + "\u0110\u0143\u0147\u00D3\u00D4\u0150\u00D6\u00D7\u0158\u016E\u00DA\u0170\u00DC\u00DD\u0162\u00DF"
      + "\u0155\u00E1\u00E2\u0103\u00E4\u013A\u0107\u00E7\u010D\u00E9\u0119\u00EB\u011B\u00ED\u00EE\u010F"
      + "\u0111\u0144\u0148\u00F3\u00F4\u0151\u00F6\u00F7\u0159\u016F\u00FA\u0171\u00FC\u00FD\u0163\u02D9";

    /**
     * Each char is looked up in CZ; a hit at position pos becomes U+0410 + pos, other chars pass
     * through unchanged.
     */
    public static String convertIncoming(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int pos = CZ.indexOf(c);
            if (pos != -1) {
                // CZ lists the bytes 0xC0 to 0xFF in order, and windows-1251 puts А to я on the
                // same bytes. For example, U+010E is at position 15, so it becomes U+041F.
                c = (char) ('\u0410' + pos);
            } else if (c == '\u00A8') {
                // Byte 0xA8 reads as U+00A8 in windows-1250 and as Ё in windows-1251; 0xB8 is the
                // same for ё.
                c = '\u0401';
            } else if (c == '\u00B8') {
                c = '\u0451';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String convertOutgoing(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0410' && c <= '\u044F') {
                // А to я is 64 chars, the length of CZ, so the index stays in range.
                c = CZ.charAt(c - '\u0410');
            } else if (c == '\u0401') {
                c = '\u00A8';
            } else if (c == '\u0451') {
                c = '\u00B8';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String encode(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else if (c < 0x800) {
                // Two bytes up to U+07FF. For example, é U+00E9 gives 0xC0|0x03 = 0xC3 and
                // 0x80|0x29 = 0xA9.
                sb.append((char) (0xC0 | (c >> 6)));
                sb.append((char) (0x80 | (c & 0x3F)));
            } else {
                // Three bytes from U+0800. For example, € U+20AC gives E2 82 AC.
                sb.append((char) (0xE0 | (c >> 12)));
                sb.append((char) (0x80 | ((c >> 6) & 0x3F)));
                sb.append((char) (0x80 | (c & 0x3F)));
            }
        }
        return sb.toString();
    }
}
