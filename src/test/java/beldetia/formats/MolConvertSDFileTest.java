package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The converter's job: an SDfile with charges, an isotope and data fields read through
 * MolImporter, written by MolExporter (V2000 and V3000) and read back unchanged.
 */
public class MolConvertSDFileTest {

    private static final String SDF =
        "ethanolate\n  test\n\n"
        + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375    0.7145    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n"
        + "  2  3  1  0  0  0  0\n"
        + "M  CHG  1   3  -1\n"
        + "M  ISO  1   1  13\n"
        + "M  END\n"
        + "> <ID>\n42\n\n"
        + "> <NOTE>\nfirst line\nsecond line\n\n"
        + "$$$$\n"
        + "ammonium\n  test\n\n"
        + "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
        + "M  CHG  1   1   1\n"
        + "M  END\n"
        + "> <ID>\n43\n\n"
        + "$$$$\n";

    private static List<Molecule> read(String s) throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes("US-ASCII")));
        List<Molecule> l = new ArrayList<Molecule>();
        Molecule m;
        while ((m = mi.read()) != null) {
            l.add(m);
        }
        mi.close();
        return l;
    }

    private static String write(List<Molecule> mols, String fmt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(out, fmt);
        for (Molecule m : mols) {
            me.write(m);
        }
        me.close();
        return out.toString("US-ASCII");
    }

    private static void checkMolecules(List<Molecule> l) {
        assertEquals(2, l.size());
        Molecule m = l.get(0);
        assertEquals("ethanolate", m.getName());
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        // 2D V2000 coordinates are scaled to C-C bonds of 1.54 on reading
        assertEquals(1.54, m.getAtom(1).getX() - m.getAtom(0).getX(), 1e-3);
        assertEquals(13, m.getAtom(0).getMassno());
        assertEquals(0, m.getAtom(1).getMassno());
        assertEquals(-1, m.getAtom(2).getCharge());
        assertEquals("42", m.getProperty("ID"));
        assertEquals("first line\nsecond line", m.getProperty("NOTE"));
        Molecule n = l.get(1);
        assertEquals(7, n.getAtom(0).getAtno());
        assertEquals(1, n.getAtom(0).getCharge());
        assertEquals("43", n.getProperty("ID"));
        assertNull(n.getProperty("NOTE"));
    }

    @Test
    public void sdfileRoundTripsThroughV2000AndV3000() throws Exception {
        List<Molecule> l = read(SDF);
        checkMolecules(l);

        String v2 = write(l, "sdf");
        assertTrue(v2.indexOf(" V2000") > 0);
        checkMolecules(read(v2));

        String v3 = write(l, "sdf:V3");
        assertTrue(v3.indexOf(" V3000") > 0);
        assertTrue(v3.indexOf("M  V30 3 O ") > 0);
        checkMolecules(read(v3));

        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(v3.getBytes("US-ASCII")));
        assertEquals("sdf", mis.getFormat());
    }

    @Test
    public void gzipInBase64RoundTrip() throws Exception {
        String s = write(read(SDF), "base64:gzip:sdf");
        assertTrue(s.startsWith("H4sI"));
        checkMolecules(read(s));
    }

    @Test(expected = MolFormatException.class)
    public void badRecordStopsReading() throws Exception {
        read("bad\n\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  7  1  0  0  0  0\nM  END\n$$$$\n");
    }
}
