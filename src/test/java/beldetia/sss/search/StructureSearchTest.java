package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class StructureSearchTest {

    private static boolean matches(Molecule q, String target) throws Exception {
        StructureSearch s = new StructureSearch();
        s.setQuery(q);
        s.setTarget(MolImporter.importMol(target));
        return s.isMatching();
    }

    private static boolean matches(String query, String target) throws Exception {
        return matches(MolImporter.importMol(query), target);
    }

    private static boolean smarts(String query, String target) throws Exception {
        return matches(MolImporter.importMol(query, "smarts"), target);
    }

    @Test
    public void substructureSearch() throws Exception {
        assertTrue(matches("c1ccccc1", "Cc1ccccc1"));
        assertFalse(matches("C1CCCCC1", "c1ccccc1"));
        StructureSearch s = new StructureSearch();
        s.setQuery(MolImporter.importMol("CCN"));
        s.setTarget(MolImporter.importMol("NCCCl"));
        // the hit is given in the original atom order of the query, even if the search reorders it
        assertArrayEquals(new int[] {2, 1, 0}, s.findFirst());
        assertEquals(1, s.findAll().length);
    }

    @Test
    public void chargeAndIsotopeOfTheQueryOnlyAreChecked() throws Exception {
        assertTrue(matches("N", "[NH4+]"));
        assertFalse(matches("[O-]C=O", "CC(=O)O"));
        assertTrue(matches("C", "[13CH4]"));
        assertFalse(matches("[13CH4]", "C"));
    }

    @Test
    public void stereoCentersOfTheQuery() throws Exception {
        // the search order of a query with stereo centers is kept, so its parities stay valid
        assertTrue(matches("N[C@@H](C)C(=O)O", "N[C@@H](C)C(=O)O"));
        assertFalse(matches("N[C@@H](C)C(=O)O", "N[C@H](C)C(=O)O"));
        assertTrue(matches("NC(C)C(=O)O", "N[C@H](C)C(=O)O"));
    }

    /** Under exact query atom matching an atom list matches only the same list. */
    @Test
    public void exactQueryAtomMatchingOfAtomLists() throws Exception {
        StructureSearch s = new StructureSearch();
        s.setExactQueryAtomMatching(true);
        s.setQuery(MolImporter.importMol("[N,O]C", "smarts"));
        s.setTarget(MolImporter.importMol("[N,O]C", "smarts"));
        assertTrue(s.isMatching());
        s.setTarget(MolImporter.importMol("[S,Cl]C", "smarts"));
        assertFalse(s.isMatching());
    }

    @Test
    public void preMatchRestrictsTheHits() throws Exception {
        StructureSearch s = new StructureSearch();
        s.setQuery(MolImporter.importMol("CO"));
        s.setTarget(MolImporter.importMol("OCCO"));
        s.addMatch(0, 2);
        assertArrayEquals(new int[] {2, 3}, s.findFirst());
        s.clearMatch();
        assertEquals(2, s.findAll().length);
    }

    @Test
    public void smartsAtomExpressions() throws Exception {
        assertTrue(smarts("[#6][OX2H]", "CCO"));
        assertFalse(smarts("[#6][OX2H]", "COC"));
        assertFalse(smarts("[C;R]", "CCO"));
        assertTrue(smarts("[C;R]", "C1CC1"));
        assertTrue(smarts("[N+,O-]", "C[N+](C)(C)C"));
        assertTrue(smarts("[!#6;!#1]", "CCCl"));
        assertFalse(smarts("[CH3]", "C1CC1"));
        assertTrue(smarts("[$(C=O)]O", "CC(=O)O"));
        assertFalse(smarts("[$(C=O)]O", "CCO"));
    }

    /** [#n] is the element in any form; a bare R or r is any ring membership. */
    @Test
    public void smartsElementNumberAndRingMembership() throws Exception {
        assertTrue(smarts("[#6]", "c1ccccc1"));
        assertTrue(smarts("[#7]", "c1ccncc1"));
        assertTrue(smarts("[#6]1[#6][#6][#6][#6][#6]1", "c1ccccc1"));
        assertFalse(smarts("C", "c1ccccc1"));
        assertTrue(smarts("[C;R;H1]", "C1CCC2CCCCC2C1"));
        assertFalse(smarts("[C;R1;H1]", "C1CCC2CCCCC2C1"));
        assertTrue(smarts("[C;r;H1]", "CC1CCCCC1"));
        assertFalse(smarts("[C;r;H1]", "CC(C)C"));
    }

    /** A CH stereo centre written as SMARTS reads back as a query with its stereo. */
    @Test
    public void smartsOutputKeepsTheStereoCentre() throws Exception {
        String q = MolImporter.importMol("C[C@@H](O)CC").toFormat("smarts").trim();
        assertEquals("C-[C@@H](-O)-C-C", q);
        assertTrue(smarts(q, "C[C@@H](O)CC"));
        assertFalse(smarts(q, "C[C@H](O)CC"));
        // the bracket H of a SMARTS stereo centre counts in its neighbour order
        assertTrue(smarts("[C@@H](-C)(-O)-C-C", "[C@@H](C)(O)CC"));
        assertFalse(smarts("[C@@H](-C)(-O)-C-C", "[C@H](C)(O)CC"));
    }

    /** A user comparator can read the searcher while it is given the query. */
    @Test
    public void userComparatorHasItsSearcherWhenGivenTheQuery() throws Exception {
        final Molecule[] seen = new Molecule[1];
        StructureSearch s = new StructureSearch();
        s.getSearchOptions().addUserComparator(new MolComparator() {
            @Override
            public void setQuery(Molecule q) {
                super.setQuery(q);
                seen[0] = searcher.sub.molecule;
            }
        });
        s.setQuery(MolImporter.importMol("CO"));
        s.setTarget(MolImporter.importMol("OCCO"));
        assertTrue(s.isMatching());
        assertEquals(2, seen[0].getAtomCount());
    }

    @Test
    public void bondTypes() {
        assertTrue(Search.areMatchingBondTypes(5, 2));
        assertFalse(Search.areMatchingBondTypes(5, 2, true));
        assertFalse(Search.areMatchingBondTypes(6, 2));
        assertTrue(Search.areMatchingBondTypes(0, 3));
    }
}
