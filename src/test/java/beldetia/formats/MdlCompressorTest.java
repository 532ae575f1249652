package beldetia.formats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Compression keeps the lines that the compressed form cannot carry, and decompression gives
 * back the plain atom and bond lines.
 */
public class MdlCompressorTest {
    private static final String MOL =
        "x\n\n\n"
        + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
        + "    1.5400   -0.5000    0.0000 C   0  0  1  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000    0.0000    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  2  0  0  0  0\n"
        + "M  CHG  1   2  -1\n"
        + "M  END\n";

    @Test
    public void roundTrip() throws Exception {
        String c = MdlCompressor.convert(MOL, MdlCompressor.COMPRESS);
        String[] l = c.split("\n");
        assertEquals(10, l[4].length());                      // compressed atom
        assertEquals(MOL.split("\n")[5], l[5]);               // charged atom kept
        assertEquals(5, l[6].length());                       // compressed bond
        assertEquals("M  CHG  1   2  -1", l[7]);
        String d = new String(MdlCompressor.convert(c.getBytes("ISO-8859-1"),
                MdlCompressor.DECOMPRESS), "ISO-8859-1");
        assertEquals(MOL, d);
    }
}
