/*
 * Checks CzConverter both ways on a short greeting and on the whole 64-letter table, and checks
 * the UTF-8 encoding it produces.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CzConverterTest {

    private static final String CZ = "\u010E\u0111\u010D\u00E2\u013A\u0148 \u00A8\u00B8 Hi!";
    private static final String RU = "\u041F\u0440\u0438\u0432\u0435\u0442 \u0401\u0451 Hi!";

    @Test
    public void convertsBothWaysAndLeavesLatinAlone() throws Exception {
        // Letters outside the table, such as the space, "Hi" and "!", pass through unchanged.
        assertEquals(RU, CzConverter.convertIncoming(CZ));
        assertEquals(CZ, CzConverter.convertOutgoing(RU));
        // the whole table: every windows-1251 letter read as windows-1250 comes back
        byte[] b = new byte[64];
        for (int i = 0; i < 64; i++) {
            b[i] = (byte) (0xC0 + i);
        }
        // Decoding the same bytes 0xC0 to 0xFF with each charset gives the paired strings that the
        // converter must map onto each other.
        String cz = new String(b, "windows-1250");
        String ru = new String(b, "windows-1251");
        assertEquals(ru, CzConverter.convertIncoming(cz));
        assertEquals(cz, CzConverter.convertOutgoing(ru));
    }

    @Test
    public void encodeGivesUtf8BytesOneCharEach() throws Exception {
        String s = "a\u00E9\u0416\u20AC";
        assertEquals(new String(s.getBytes("UTF-8"), "ISO-8859-1"), CzConverter.encode(s));
        // é (U+00E9) is two UTF-8 bytes, C3 and A9, returned as the two chars U+00C3 and U+00A9.
        assertEquals("\u00C3\u00A9", CzConverter.encode("\u00E9"));
    }
}
