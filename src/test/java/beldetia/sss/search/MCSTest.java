package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class MCSTest {

    private static String write(String content) throws Exception {
        File f = File.createTempFile("mcs", ".smiles");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.getPath();
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            MCS.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void commonSubstructureOfTwoMolecules() throws Exception {
        MCS mcs = new MCS();
        Molecule q = MolImporter.importMol("Cc1ccccc1O");
        Molecule t = MolImporter.importMol("c1ccccc1CCN");
        q.aromatize();
        t.aromatize();
        mcs.setMinimumCommonSize(3);
        mcs.setMolecules(q, t);
        assertTrue(mcs.search());
        assertEquals(7, mcs.getResultAsMolecule().getAtomCount());
    }

    @Test
    public void ignoreOptionWithoutPlusIgnoresTheProperty() throws Exception {
        String q = write("CCO\n");
        String t = write("CC=O\n");
        String nl = System.getProperty("line.separator");
        // bond types compared: only the C-C bond is common
        assertTrue(run("-q", q, "-t", t, "-s", "2").startsWith("CC" + nl));
        // bond types ignored: all three atoms are common
        assertTrue(run("-q", q, "-t", t, "-s", "2", "-i", "b").startsWith("CCO" + nl));
        assertTrue(run("-q", q, "-t", t, "-s", "2", "-i", "b+").startsWith("CC" + nl));
    }

    @Test
    public void everyTargetOfTheFileIsSearched() throws Exception {
        String t = write("c1ccc2cc(N)ccc2c1\nOc1ccc2ccccc2c1\nCCc1ccc2ccccc2c1\n");
        String nl = System.getProperty("line.separator");
        String out = run("-q", write("Cc1ccc2ccccc2c1O\n"), "-t", t, "-s", "3");
        assertEquals(3, out.split("query: ", -1).length - 1);
        assertTrue(out.contains(nl + "Cc1ccc2ccccc2c1" + nl));
    }

    @Test
    public void queryOnTheCommandLineMatchesPlainBonds() throws Exception {
        String nl = System.getProperty("line.separator");
        assertTrue(run("-q", "CCCN", "-t", write("CCCCO\n"), "-s", "3").startsWith("CCC" + nl));
    }
}
