package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class DearomataTest {

    private static int count(Molecule m, int type) {
        int c = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() == type) {
                ++c;
            }
        }
        return c;
    }

    /** Every atom of the molecule has exactly one double bond. */
    private static void assertKekule(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            int d = 0;
            for (int j = 0; j < m.getAtom(i).getBondCount(); j++) {
                if (m.getAtom(i).getBond(j).getType() == 2) {
                    ++d;
                }
            }
            assertEquals("double bonds of atom " + i, 1, d);
        }
    }

    @Test
    public void benzeneAromatizesAndDearomatizes() {
        Molecule m = Mols.benzene();
        m.aromatize();
        assertEquals(6, count(m, MolBond.AROMATIC));
        assertTrue(m.dearomatize());
        assertEquals(3, count(m, 2));
        assertEquals(3, count(m, 1));
        assertKekule(m);
        assertEquals(1, m.getAtom(0).getImplicitHcount());
    }

    @Test
    public void naphthaleneDearomatizes() {
        Molecule m = Mols.naphthalene();
        m.aromatize();
        assertEquals(11, count(m, MolBond.AROMATIC));
        assertTrue(new Dearomata().dearomatize(m));
        assertEquals(5, count(m, 2));
        assertKekule(m);
    }

    @Test
    public void pyridineNitrogenGetsADoubleBond() {
        Molecule m = Mols.ring(new int[] {7, 6, 6, 6, 6, 6}, false);
        for (int i = 0; i < m.getBondCount(); i++) {
            m.getBond(i).setType(MolBond.AROMATIC);
        }
        m.valenceCheck();
        assertTrue(new Dearomata().dearomatize(m));
        assertKekule(m);
        assertEquals(0, m.getAtom(0).getImplicitHcount());
    }

    @Test
    public void oddAromaticRingWithoutKekuleFormIsLeftAromatic() {
        Molecule m = Mols.ring(new int[] {6, 6, 6, 6, 6}, false);
        for (int i = 0; i < m.getBondCount(); i++) {
            m.getBond(i).setType(MolBond.AROMATIC);
        }
        m.valenceCheck();
        assertFalse(new Dearomata().dearomatize(m));
        assertEquals(5, count(m, MolBond.AROMATIC));
    }
}
