package beldetia.sss.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class ReactionSearchTest {

    @Test
    public void reactantsProductsAndMapsMatch() throws Exception {
        ReactionSearch r = new ReactionSearch();
        r.setQuery(MolImporter.importMol("[C:1][O:2]>>[C:1]=[O:2]", "smarts"));
        r.setTarget(MolImporter.importMol("[CH3:1][CH2:2][OH:3]>>[CH3:1][CH:2]=[O:3]"));
        assertTrue(r.isMatching());
        // the carbon is mapped to another atom of the product
        r.setTarget(MolImporter.importMol("[CH3:1][CH2:2][OH:3]>>[CH3:2][CH:1]=[O:3]"));
        assertFalse(r.isMatching());
        // no C=O in the products
        r.setTarget(MolImporter.importMol("[CH3:1][CH2:2][OH:3]>>[CH3:1][CH2:2][O:3]C"));
        assertFalse(r.isMatching());
    }
}
