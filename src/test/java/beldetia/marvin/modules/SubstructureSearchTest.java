package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.struc.Molecule;

import org.junit.Test;

public class SubstructureSearchTest {

    private static int countHits(SubstructureSearch s) {
        int n = 0;
        for (boolean f = s.findFirst(); f; f = s.findNext()) {
            ++n;
        }
        return n;
    }

    @Test
    public void listsEveryEmbedding() {
        // C-O in ethanol C-C-O: one embedding
        Molecule q = Mols.build(new int[] {6, 8}, new int[][] {{0, 1, 1}});
        Molecule t = Mols.build(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}});
        SubstructureSearch s = new SubstructureSearch();
        s.setMolecules(q, t);
        assertEquals(1, countHits(s));
        s.findFirst();
        assertEquals("[1, 2]", java.util.Arrays.toString(s.getResult()));
    }

    @Test
    public void ringQueryMatchesInEveryRotationAndDirection() {
        SubstructureSearch s = new SubstructureSearch();
        // Kekule forms: only the rotations that keep the double bonds in place
        s.setMolecules(Mols.benzene(), Mols.benzene());
        assertEquals(6, countHits(s));
        Molecule q = Mols.benzene();
        Molecule t = Mols.benzene();
        q.aromatize();
        t.aromatize();
        s.setMolecules(q, t);
        assertEquals(12, countHits(s));
    }

    @Test
    public void bondTypeMattersUnlessIgnored() {
        Molecule q = Mols.build(new int[] {6, 8}, new int[][] {{0, 1, 2}});
        Molecule t = Mols.build(new int[] {6, 8}, new int[][] {{0, 1, 1}});
        SubstructureSearch s = new SubstructureSearch();
        s.setMolecules(q, t);
        assertFalse(s.findFirst());
        s.setIgnoreBondType(true);
        assertEquals(1, countHits(s));
    }
}
