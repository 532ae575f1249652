package beldetia.checkers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class GeometryCheckersTest {

    /** Propene-like chain C=C-C in 2D; the last atom is put onto the first if overlap is set. */
    private static Molecule chain(boolean overlap, int doubleBondFlags) {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0);
        MolAtom b = new MolAtom(6, 1.54, 0, 0);
        MolAtom c = overlap ? new MolAtom(6, 0.1, 0, 0) : new MolAtom(6, 2.31, 1.33, 0);
        m.add(a);
        m.add(b);
        m.add(c);
        m.add(new MolBond(a, b, doubleBondFlags));
        m.add(new MolBond(b, c, 1));
        m.setDim(2);
        m.valenceCheck();
        return m;
    }

    @Test
    public void findsOverlappingAtoms() {
        OverlappingAtomsChecker checker = new OverlappingAtomsChecker();
        checker.setMolecule(chain(true, 2));
        assertFalse(checker.check());
        assertArrayEquals(new int[] {0, 2}, checker.affectedAtoms());
        checker.setMolecule(chain(false, 2));
        assertTrue(checker.check());
        assertTrue(checker.checkAtom(1));
    }

    @Test
    public void findsTheCrossedDoubleBond() {
        CrossedDoubleBondChecker checker = new CrossedDoubleBondChecker();
        checker.setMolecule(chain(false, 2 | 192));
        assertFalse(checker.check());
        assertEquals("A crossed double bond detected.", checker.description());
    }
}
