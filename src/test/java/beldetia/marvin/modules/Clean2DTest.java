package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class Clean2DTest {

    private static double dist(MolAtom a, MolAtom b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    @Test
    public void substitutedNaphthaleneGetsEvenBondsAndNoClashes() {
        // 2-methylnaphthalene without coordinates
        Molecule m = Mols.build(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, new int[][] {
            {0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 9, 2}, {9, 0, 1},
            {4, 5, 1}, {5, 6, 2}, {6, 7, 1}, {7, 8, 2}, {8, 9, 1}, {2, 10, 1}});
        assertTrue(m.clean(2, null));
        assertEquals(2, m.getDim());
        double first = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            double d = dist(b.getAtom1(), b.getAtom2());
            if (i == 0) {
                first = d;
            }
            assertEquals("bond " + i, first, d, 0.05 * first);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                assertTrue("atoms " + i + ", " + j, dist(m.getAtom(i), m.getAtom(j)) > 0.5 * first);
            }
        }
    }
}
