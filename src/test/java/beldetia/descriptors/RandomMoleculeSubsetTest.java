package beldetia.descriptors;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class RandomMoleculeSubsetTest {

    private static int lines(File f) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath())).trim();
        return s.length() == 0 ? 0 : s.split("\n").length;
    }

    @Test
    public void splitsInputIntoSelectedAndRest() throws Exception {
        File dir = Files.createTempDirectory("rms").toFile();
        File in = new File(dir, "in.smi");
        FileWriter w = new FileWriter(in);
        w.write("C\nCC\nCCC\nCCCC\nCCCCC\nCO\nCCO\nCCCO\nCN\nCCN\n");
        w.close();
        File sel = new File(dir, "sel.smi");
        File rest = new File(dir, "rest.smi");
        RandomMoleculeSubset.main(new String[] {in.getPath(), sel.getPath(), rest.getPath(), "-n", "4"});
        assertEquals(4, lines(sel));
        assertEquals(6, lines(rest));
    }
}
