package beldetia.checkers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ValenceCheckerTest {

    @Test
    public void findsThePentavalentCarbon() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        m.add(c);
        for (int i = 0; i < 5; i++) {
            MolAtom f = new MolAtom(9);
            m.add(f);
            m.add(new MolBond(c, f));
        }
        m.valenceCheck();
        ValenceChecker checker = new ValenceChecker();
        checker.setMolecule(m);
        assertFalse(checker.check());
        assertArrayEquals(new int[] {0}, checker.affectedAtoms());
        assertEquals("An atom has valence error.", checker.description());
    }
}
