package beldetia.jchem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

public class SearchTest {

    /** The file search job: a similarity search lists the targets close to the query. */
    @Test(timeout = 60000)
    public void similaritySearchInFileWritesTheSimilarTargets() throws Exception {
        File dir = Files.createTempDirectory("jcsearch").toFile();
        File targets = new File(dir, "targets.smi");
        Files.write(targets.toPath(), "c1ccccc1Cl\nCCO\nc1ccncc1\nCc1ccccc1\nCc1ccccc1C\n".getBytes());
        File out = new File(dir, "hits.smi");
        Search.mainWithoutExit(new String[] {"-q", "Cc1ccccc1", "-t:i:0.6", "-o", out.getPath(),
                targets.getPath()});
        List<String> hits = Files.readAllLines(out.toPath());
        assertEquals(3, hits.size());
        assertTrue(hits.contains("c1ccccc1Cl"));
        assertTrue(hits.contains("Cc1ccccc1"));
        // paths of six bonds tell o-xylene from toluene: no dissimilarity of 0
        Search.mainWithoutExit(new String[] {"-q", "Cc1ccccc1", "-t:i:0.0", "-o", out.getPath(),
                targets.getPath()});
        assertEquals(Arrays.asList("Cc1ccccc1"), Files.readAllLines(out.toPath()));
    }

    /** SMILES hits written as molfiles get 2D coordinates, with the default clean options too. */
    @Test(timeout = 60000)
    public void smilesHitsWrittenAsMolfilesAreCleaned() throws Exception {
        File dir = Files.createTempDirectory("jcsearch").toFile();
        File targets = new File(dir, "targets.smi");
        Files.write(targets.toPath(), "CCO\nCc1ccccc1\n".getBytes());
        File out = new File(dir, "hits.mol");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf));
        try {
            for (boolean forced : new boolean[] {false, true}) {
                List<String> args = new ArrayList<>(Arrays.asList("-q", "Cc1ccccc1", "-t:i:0.0",
                        "-f", "mol", "-o", out.getPath(), targets.getPath()));
                if (forced) {
                    args.add(0, "-2");
                }
                Search.mainWithoutExit(args.toArray(new String[0]));
                Molecule hit = MolImporter.importMol(new String(Files.readAllBytes(out.toPath())));
                assertEquals(7, hit.getAtomCount());
                assertTrue(hit.getAtom(0).getX() != hit.getAtom(1).getX()
                        || hit.getAtom(0).getY() != hit.getAtom(1).getY());
            }
        } finally {
            System.setErr(err);
        }
        assertEquals("", buf.toString());
    }

    /** "-t:c" counts substructure hits, "-t:i:x" sets the dissimilarity threshold; the rest of the argument is read. */
    @Test
    public void searchTypeOptionReadsCountAndThreshold() {
        SearchBase sb = new SearchBase();
        assertEquals(8, sb.handleSearchTypeOption("-t:i:0.25", new String[0], 0, 1));
        assertEquals(3, sb.searchType);
        assertEquals(0.25f, sb.dissimilarityThreshold, 1e-6);
        assertEquals(3, sb.handleSearchTypeOption("-t:c", new String[0], 0, 1));
        assertEquals(100, sb.searchType);
        assertEquals(2, sb.mso.getSearchType());
        assertTrue(sb.searchTypeSet);
    }

    /** A search option is taken by the options, not left over as a target. */
    @Test
    public void searchOptionIsNotTakenAsTarget() throws Exception {
        SearchBase sb = new SearchBase();
        sb.setParameters(new String[] {"--tautomer:y", "-g", "t.smi"});
        assertTrue(sb.mso.isTautomerSearch());
        assertTrue(sb.ignoreError);
        assertEquals("t.smi", sb.clq.notUsed());
        assertEquals(null, sb.clq.notUsed());
    }

    /** R-group decomposition keeps its license check. */
    @Test(expected = LicenseException.class, timeout = 60000)
    public void rgDecompWithoutLicenseIsRefused() throws Exception {
        File out = File.createTempFile("rgdecomp", ".txt");
        RGDecomp.main(new String[] {"-q", "c1ccccc1", "-o", out.getPath(), "Brc1c(I)cccc1Cl"});
    }
}
