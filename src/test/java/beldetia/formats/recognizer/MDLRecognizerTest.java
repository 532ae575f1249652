package beldetia.formats.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolInputStream;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Format recognition of the MDL formats and of the simpler formats with their own recognizers.
 */
public class MDLRecognizerTest {
    private static final String CTAB =
        "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "M  END\n";

    private static String recognize(String s) throws Exception {
        return new MolInputStream(new ByteArrayInputStream(s.getBytes("US-ASCII"))).getFormat();
    }

    @Test
    public void mdlVariants() throws Exception {
        assertEquals("mol", recognize("methane\n\n\n" + CTAB));
        assertEquals("sdf", recognize("methane\n\n\n" + CTAB + "> <ID>\n1\n\n$$$$\n"));
        assertEquals("mol:V3", recognize("x\n\n\n  0  0  0     0  0            999 V3000\n"
                + "M  V30 BEGIN CTAB\nM  V30 COUNTS 0 0 0 0 0\nM  V30 END CTAB\nM  END\n"));
        assertEquals("rxn", recognize("$RXN\n\n\n\n  0  0\n"));
        assertEquals("rdf", recognize("$RDFILE 1\n$DATM    01/01/08 10:00\n"));
    }

    @Test
    public void otherFormats() throws Exception {
        assertEquals("xyz", recognize("2\nwater fragment\nO 0.0 0.0 0.0\nH 0.96 0.0 0.0\n"));
        assertEquals("pdb", recognize("HEADER    TEST\n"
                + "ATOM      1  N   ALA A   1      11.104   6.134  -6.504  1.00  0.00           N\n"));
        assertEquals("mol2", recognize("# comment\n@<TRIPOS>MOLECULE\nx\n"));
    }

    @Test
    public void countsLineRules() {
        assertTrue(MDLRecognizer.isCountsLine("  3  2  0  0  0  0  0  0  0  0999 V2000"));
        assertTrue(MDLRecognizer.isCountsLine("  3  2"));
        assertFalse(MDLRecognizer.isCountsLine("  3  x"));
        assertFalse(MDLRecognizer.isCountsLine("1 2 3 4 5 6"));
        assertFalse(MDLRecognizer.isCountsLine("  3  2  0  0  0  0  0  0  0  0999 V9999"));
        assertTrue(XYZRecognizer.isXYZAtomLine("Cl -1.5 2 3e-1"));
        assertFalse(XYZRecognizer.isXYZAtomLine("3"));
        assertTrue(CubeRecognizer.isCubeLine("  3  0.0 0.0 0.0", 4));
        assertFalse(CubeRecognizer.isCubeLine("3.5 0.0 0.0 0.0", 4));
    }
}
