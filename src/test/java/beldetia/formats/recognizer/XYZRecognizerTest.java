package beldetia.formats.recognizer;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolInputStream;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Format recognition of XYZ files.
 */
public class XYZRecognizerTest {

    @Test
    public void longNumberFirstLineIsNotAnAtomCount() throws Exception {
        String s = "12345678901\n\n\n"
            + "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  END\n";
        assertEquals("mol", new MolInputStream(new ByteArrayInputStream(s.getBytes("US-ASCII"))).getFormat());
    }
}
