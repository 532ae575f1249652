package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class BondClassifierTest {

    /** Methylcyclopropane with an ethyl arm: atoms 0-2 form the ring, 3 and 4, 5 hang on it. */
    private static Molecule molecule() {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[6];
        for (int i = 0; i < a.length; i++) {
            a[i] = new MolAtom(6);
            m.add(a[i]);
        }
        int[][] bonds = {{0, 1}, {1, 2}, {2, 0}, {0, 3}, {1, 4}, {4, 5}};
        for (int i = 0; i < bonds.length; i++) {
            m.add(new MolBond(a[bonds[i][0]], a[bonds[i][1]]));
        }
        return m;
    }

    @Test
    public void ringBondsAreTheNonBridges() {
        BondClassifier bc = new BondClassifier();
        bc.classify(molecule());
        assertTrue(bc.isRingBond(0, 1));
        assertTrue(bc.isRingBond(0, 2));
        assertFalse(bc.isRingBond(0, 3));
        assertFalse(bc.isRingBond(4, 5));
        assertFalse(bc.isRingBond(3, 5));
        assertTrue(bc.isRingAtom(2));
        assertFalse(bc.isRingAtom(4));
    }

    @Test
    public void shortestPathAcrossTheRing() {
        ShortestPath sp = new ShortestPath();
        sp.calculate(molecule());
        assertEquals(4, sp.minDist(3, 5));
        int[] path = new int[5];
        assertEquals(5, sp.getPath(3, 5, path));
        assertArrayEquals(new int[] {3, 0, 1, 4, 5}, path);
        assertEquals(1, sp.minDist(2, 1));
    }

    /** A bond table after a molecule of another size is used whole. */
    @Test
    public void shortestPathTakesTheSizeOfTheNextTable() {
        ShortestPath sp = new ShortestPath();
        sp.calculate(molecule());
        sp.calculate(new int[][] {{-1, 0, -1}, {0, -1, 1}, {-1, 1, -1}});
        assertEquals(2, sp.minDist(0, 2));
    }
}
