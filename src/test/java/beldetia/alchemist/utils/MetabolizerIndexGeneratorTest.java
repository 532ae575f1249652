package beldetia.alchemist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class MetabolizerIndexGeneratorTest {

    private static final String MOL = "\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";

    private static File sdf(String[][] records) throws Exception {
        File f = File.createTempFile("metabolizer", ".sdf");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        for (String[] r : records) {
            w.write(MOL + "> <SYNTHESIS_CODE>\n" + r[0] + "\n\n> <METABOLIZER_PARENTSYNTHESISCODE>\n"
                    + r[1] + "\n\n$$$$\n");
        }
        w.close();
        return f;
    }

    @Test
    public void writesIndexAndDependencies() throws Exception {
        File in = sdf(new String[][] {{"A", "null"}, {"B", "A"}, {"C", "A"}, {"D", "B"}});
        File idx = File.createTempFile("metabolizer", ".idx");
        idx.deleteOnExit();
        AlchemistProgressMonitor monitor = new AlchemistProgressMonitor();
        assertTrue(MetabolizerIndexGenerator.rebuildIndexFile(in.getPath(), idx.getPath(), monitor));
        assertEquals("1\n3\n\nA\t2\nB\t4\n", new String(Files.readAllBytes(idx.toPath())));
        assertEquals(100, monitor.getProgressPercent());
    }

    @Test
    public void unknownParentIsRejected() throws Exception {
        File in = sdf(new String[][] {{"A", "null"}, {"B", "X"}});
        File idx = File.createTempFile("metabolizer", ".idx");
        idx.deleteOnExit();
        try {
            MetabolizerIndexGenerator.rebuildIndexFile(in.getPath(), idx.getPath(), null);
            fail("a record whose parent is unknown must be rejected");
        } catch (MolFormatException e) {
        }
    }
}
