package beldetia.jchem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import beldetia.license.LicenseException;

public class SearchTest {

    /** The file search job: a similarity search lists the targets close to the query. */
    @Test(timeout = 60000)
    public void similaritySearchInFileWritesTheSimilarTargets() throws Exception {
        File dir = Files.createTempDirectory("jcsearch").toFile();
        File targets = new File(dir, "targets.smi");
        Files.write(targets.toPath(), "c1ccccc1Cl\nCCO\nc1ccncc1\nCc1ccccc1\n".getBytes());
        File out = new File(dir, "hits.smi");
        Search.mainWithoutExit(new String[] {"-q", "Cc1ccccc1", "-t:i:0.6", "-o", out.getPath(),
                targets.getPath()});
        List<String> hits = Files.readAllLines(out.toPath());
        assertEquals(2, hits.size());
        assertTrue(hits.contains("c1ccccc1Cl"));
        assertTrue(hits.contains("Cc1ccccc1"));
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
