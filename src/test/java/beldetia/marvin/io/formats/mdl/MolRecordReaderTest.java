package beldetia.marvin.io.formats.mdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.marvin.io.MRecord;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Molfiles written one after the other without "$$$$" are split into records, also when the
 * name line of the next Molfile is empty.
 */
public class MolRecordReaderTest {

    private static final String MOL = "\n  test\n\n"
        + "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "M  END\n";

    @Test
    public void concatenatedMolfilesWithEmptyNameLines() throws Exception {
        String s = MOL + MOL;
        MolRecordReader r = new MolRecordReader(new ByteArrayInputStream(s.getBytes("US-ASCII")), "mol");
        MRecord a = r.nextRecord();
        MRecord b = r.nextRecord();
        assertEquals(MOL, a.getString());
        assertEquals(MOL, b.getString());
        assertEquals(MOL.length(), b.getStartPosition());
        assertNull(r.nextRecord());
    }
}
