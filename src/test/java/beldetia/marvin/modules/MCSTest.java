package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;

import org.junit.Test;

public class MCSTest {

    @Test
    public void naphthaleneAndMethylnaphthaleneShareTheRingSystem() {
        Molecule q = Mols.naphthalene();
        Molecule t = Mols.build(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, new int[][] {
            {0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 9, 2}, {9, 0, 1},
            {4, 5, 1}, {5, 6, 2}, {6, 7, 1}, {7, 8, 2}, {8, 9, 1}, {2, 10, 1}});
        q.aromatize();
        t.aromatize();
        MCS mcs = new MCS();
        mcs.setMolecules(q, t);
        assertTrue(mcs.search());
        assertEquals(10, mcs.getResultSize());
    }

    @Test
    public void commonStructureSearchFindsTheWholeRingAsSubstructure() {
        Molecule q = Mols.benzene();
        Molecule t = Mols.naphthalene();
        q.aromatize();
        t.aromatize();
        CommonStructureSearch css = new CommonStructureSearch();
        css.setQuery(q);
        css.setTarget(t);
        assertTrue(css.search());
        assertEquals(6, css.getResultSize());
    }
}
