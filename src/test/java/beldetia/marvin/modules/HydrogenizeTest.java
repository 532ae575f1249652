package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class HydrogenizeTest {

    @Test
    public void addsAndRemovesTheHydrogensOfEthanol() {
        Molecule m = Mols.build(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}});
        m.hydrogenize(true);
        assertEquals(9, m.getAtomCount());
        assertEquals(4, m.getAtom(0).getBondCount());
        assertEquals(0, m.getAtom(2).getImplicitHcount());
        m.hydrogenize(false);
        assertEquals(3, m.getAtomCount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
    }

    @Test
    public void removalKeepsIsotopicHydrogen() {
        Molecule m = Mols.build(new int[] {6, 1}, new int[][] {{0, 1, 1}});
        MolAtom d = m.getAtom(1);
        d.setMassno(2);
        m.hydrogenize(false);
        assertEquals(2, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
    }
}
