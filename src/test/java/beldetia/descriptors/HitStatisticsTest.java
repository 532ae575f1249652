package beldetia.descriptors;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class HitStatisticsTest {

    private static File write(File dir, String name, String s) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(s);
        w.close();
        return f;
    }

    @Test
    public void writesScreeningStatistics() throws Exception {
        File dir = Files.createTempDirectory("hitstat").toFile();
        File cfg = write(dir, "cfp.xml", ChemicalFingerprintTest.CONFIG);
        File query = write(dir, "q.smi", "c1ccccc1CCN\n");
        File test = write(dir, "t.smi", "c1ccccc1CCNC\nc1ccc(O)cc1CCN\nCc1ccccc1CCN\n");
        File target = write(dir, "d.smi", "CCCCCC\nC1CCCCC1\nCCOCC\nCC(=O)O\nOCCO\n");
        File out = new File(dir, "out.txt");
        HitStatistics.main(new String[] {target.getPath(), test.getPath(), query.getPath(),
                                         "-k", "CF", "-c", cfg.getPath(), "-M", "Tanimoto",
                                         "-b", "-o", out.getPath()});
        String s = new String(Files.readAllBytes(out.toPath()));
        assertTrue(s, s.contains("Number of test set elements\t3"));
        assertTrue(s, s.contains("Number of targets\t5"));
        assertTrue(s, s.contains("\nCF\tTanimoto\t"));
    }

    @Test
    public void writesTargetHitsForFullPaths() throws Exception {
        File dir = Files.createTempDirectory("hitstat").toFile().getAbsoluteFile();
        File cfg = write(dir, "cfp.xml", ChemicalFingerprintTest.CONFIG);
        File query = write(dir, "q.smi", "c1ccccc1CCN\n");
        File test = write(dir, "t.smi", "c1ccccc1CCNC\nc1ccc(O)cc1CCN\n");
        File target = write(dir, "d.smi", "CCCCCC\nc1ccccc1CCNCC\nCCOCC\n");
        HitStatistics.main(new String[] {target.getPath(), test.getPath(), query.getPath(),
                                         "-k", "CF", "-c", cfg.getPath(), "-M", "Tanimoto",
                                         "-b", "-T", "-o", new File(dir, "out.txt").getPath()});
        File hits = new File(target.getPath() + "-q.smi-CF-Tanimoto.smiles");
        assertTrue(hits.getPath(), hits.exists());
        assertTrue(new String(Files.readAllBytes(hits.toPath())).contains("c1ccccc1CCNCC"));
    }
}
