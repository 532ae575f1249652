package beldetia.sss.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class SearchPreMatchTest {

    /** MolSearch hands on an empty pre-match as null arrays of length 0 on every search. */
    @Test
    public void emptyPreMatchOfNullArraysKeepsTheEarlierPairs() throws Exception {
        StructureSearch s = new StructureSearch();
        s.setQuery(MolImporter.importMol("CO"));
        s.setTarget(MolImporter.importMol("OCCO"));
        s.addMatch(new int[] {1}, new int[] {3}, 1);
        s.addMatch(null, null, 0);
        assertTrue(s.isMatching());
        s.clearMatch();
        s.addMatch(new int[] {1}, new int[] {1}, 1);
        s.addMatch(null, null, 0);
        assertFalse(s.isMatching());
    }
}
