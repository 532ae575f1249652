package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A molecule built in code: formula, mass and implicit hydrogens from the valence rules, and the
 * atom data kept through a copy of the molecule.
 */
public class MoleculeBuildTest {

    private static MolAtom atom(Molecule m, int z) {
        MolAtom a = new MolAtom(z);
        m.add(a);
        return a;
    }

    private static MolBond bond(Molecule m, MolAtom a1, MolAtom a2, int type) {
        MolBond b = new MolBond(a1, a2, type);
        m.add(b);
        return b;
    }

    /** Ethanol CH3-CH2-OH from its heavy atoms. */
    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6);
        MolAtom c2 = atom(m, 6);
        MolAtom o = atom(m, 8);
        bond(m, c1, c2, 1);
        bond(m, c2, o, 1);
        return m;
    }

    @Test
    public void ethanolFormulaMassAndHydrogens() {
        Molecule m = ethanol();
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(2, m.getAtom(1).getImplicitHcount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
        assertEquals(6, m.getImplicitHcount());
        assertEquals("C2H6O", m.getFormula());
        // 2 x 12.0107 + 6 x 1.00794 + 15.9994, to the 4 decimals of the least precise mass
        assertEquals(46.0684, m.getMass(), 1e-9);
    }

    @Test
    public void bondOrdersChargesAndAromaticBondsChangeTheHydrogens() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6);
        MolAtom o = atom(m, 8);
        bond(m, c1, o, 2);
        assertEquals(2, c1.getImplicitHcount()); // formaldehyde
        assertEquals(0, o.getImplicitHcount());

        MolAtom n = atom(m, 7);
        n.setCharge(1);
        assertEquals(4, n.getImplicitHcount()); // ammonium
        MolAtom ox = atom(m, 8);
        ox.setCharge(-1);
        assertEquals(1, ox.getImplicitHcount()); // hydroxide

        Molecule benzene = new Molecule();
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            ring[i] = atom(benzene, 6);
        }
        for (int i = 0; i < 6; i++) {
            bond(benzene, ring[i], ring[(i + 1) % 6], MolBond.AROMATIC);
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(1, ring[i].getImplicitHcount());
        }
        assertEquals("C6H6", benzene.getFormula());
    }

    @Test
    public void overboundCarbonHasValenceErrorAndNoHydrogen() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6);
        for (int i = 0; i < 5; i++) {
            bond(m, c, atom(m, 9), 1);
        }
        assertEquals(0, c.getImplicitHcount());
        assertTrue(c.hasValenceError());
        m.removeNode(m.getAtom(1));
        assertFalse(c.hasValenceError());
    }

    @Test
    public void isotopeMassUsesTheIsotopeTable() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6);
        c.setMassno(13);
        // 13.0033548378 + 4 x 1.00794, to 5 decimals
        assertEquals(17.03511, m.getMass(), 1e-9);
        assertEquals(12, PeriodicSystem.getMostFrequentNaturalIsotope(6));
        assertEquals(1, MolAtom.numOf("D"));
    }

    @Test
    public void chargedIsotopeAndRadicalAtomsSurviveACopy() {
        Molecule m = ethanol();
        MolAtom c1 = m.getAtom(0);
        MolAtom c2 = m.getAtom(1);
        MolAtom o = m.getAtom(2);
        o.setCharge(-1);
        c1.setMassno(13);
        c2.setRadical(1);
        assertEquals(1, c2.getImplicitHcount());
        assertEquals(0, o.getImplicitHcount());

        Molecule copy = m.cloneMolecule();
        assertEquals(3, copy.getAtomCount());
        assertEquals(2, copy.getBondCount());
        MolAtom o2 = copy.getAtom(2);
        MolAtom c12 = copy.getAtom(0);
        MolAtom c22 = copy.getAtom(1);
        assertNotSame(o, o2);
        assertEquals(-1, o2.getCharge());
        assertEquals(13, c12.getMassno());
        assertEquals(1, c22.getRadical());
        assertEquals(3, c12.getImplicitHcount());
        assertEquals(1, c22.getImplicitHcount());
        assertEquals(0, o2.getImplicitHcount());
        assertEquals(m.getFormula(), copy.getFormula());
        // the copy's bonds join the copy's atoms
        assertTrue(copy.getBond(0).getAtom1() == c12 || copy.getBond(0).getAtom2() == c12);

        // changing the copy leaves the original alone
        o2.setCharge(0);
        assertEquals(-1, o.getCharge());
        assertEquals(1, o2.getImplicitHcount());
    }
}
