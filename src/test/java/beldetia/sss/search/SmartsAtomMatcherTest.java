package beldetia.sss.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class SmartsAtomMatcherTest {

    private static boolean smarts(String query, String target) throws Exception {
        StructureSearch s = new StructureSearch();
        s.setQuery(MolImporter.importMol(query, "smarts"));
        s.setTarget(MolImporter.importMol(target));
        return s.isMatching();
    }

    /** Rb and Ru in an atom expression are elements, not ring counts. */
    @Test
    public void elementsStartingWithRMatch() throws Exception {
        assertTrue(smarts("[Rb+,Na+]", "[Rb+]"));
        assertTrue(smarts("[Ru+2,Rh]", "[Ru+2]"));
        assertFalse(smarts("[Ru+2,Rh]", "[Rb+]"));
    }
}
