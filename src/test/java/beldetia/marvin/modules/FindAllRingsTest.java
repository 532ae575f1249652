package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;

import java.util.Arrays;

import org.junit.Test;

public class FindAllRingsTest {

    private static int[] sizes(int[][] rings) {
        int[] s = new int[rings.length];
        for (int i = 0; i < rings.length; i++) {
            s[i] = rings[i].length;
        }
        Arrays.sort(s);
        return s;
    }

    @Test
    public void fusedSystemHasBothRingsAndTheEnvelope() {
        FindAllRings far = new FindAllRings(Mols.naphthalene());
        far.startRingSearch(0, false, 0);
        assertEquals("[6, 6, 10]", Arrays.toString(sizes(far.getRings())));
    }

    @Test
    public void ringSizeLimitDropsTheEnvelope() {
        FindAllRings far = new FindAllRings(Mols.naphthalene());
        far.startRingSearch(6, false, 0);
        assertEquals("[6, 6]", Arrays.toString(sizes(far.getRings())));
    }

    @Test
    public void spiroSystemHasTwoRingsSharingOneAtom() {
        // spiro[4.5]decane: atom 0 is in the 5 ring (0-4) and the 6 ring (0, 5-9)
        Molecule m = Mols.build(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, new int[][] {
            {0, 1, 1}, {1, 2, 1}, {2, 3, 1}, {3, 4, 1}, {4, 0, 1},
            {0, 5, 1}, {5, 6, 1}, {6, 7, 1}, {7, 8, 1}, {8, 9, 1}, {9, 0, 1}});
        FindAllRings far = new FindAllRings(m);
        far.startRingSearch(0, false, 0);
        int[][] r = far.getRings();
        assertEquals("[5, 6]", Arrays.toString(sizes(r)));
        assertTrue(contains(r[0], 0) && contains(r[1], 0));
    }

    @Test
    public void ringsAreInBondOrder() {
        Molecule m = Mols.naphthalene();
        FindAllRings far = new FindAllRings(m);
        far.startRingSearch(0, false, 0);
        int[][] btab = m.getBtab();
        int[][] r = far.getRings();
        for (int i = 0; i < r.length; i++) {
            for (int j = 0; j < r[i].length; j++) {
                assertTrue(btab[r[i][j]][r[i][(j + 1) % r[i].length]] >= 0);
            }
        }
    }

    @Test
    public void ringNumberLimitStopsTheSearch() {
        FindAllRings far = new FindAllRings(Mols.naphthalene());
        far.startRingSearch(0, false, 1);
        assertEquals(1, far.getRings().length);
    }

    private static boolean contains(int[] a, int x) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == x) {
                return true;
            }
        }
        return false;
    }
}
