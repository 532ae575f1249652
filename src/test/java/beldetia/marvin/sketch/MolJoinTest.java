package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import org.junit.Before;
import org.junit.Test;

public class MolJoinTest {

    private Molecule mol;
    private MolAtom c1;
    private MolAtom c2;
    private CTransform3D identity;

    @Before
    public void setUp() {
        mol = new Molecule();
        c1 = new MolAtom(6, 0, 0, 0);
        c2 = new MolAtom(6, 1.54, 0, 0);
        mol.add(c1);
        mol.add(c2);
        mol.add(new MolBond(c1, c2));
        identity = new CTransform3D();
        identity.setIdentity();
    }

    private static Molecule bond(double x1, double y1, double x2, double y2) {
        Molecule frag = new Molecule();
        MolAtom a = new MolAtom(6, x1, y1, 0);
        MolAtom b = new MolAtom(8, x2, y2, 0);
        frag.add(a);
        frag.add(b);
        frag.add(new MolBond(a, b));
        return frag;
    }

    @Test
    public void fragmentAtomNearAnAtomIsMergedIntoIt() {
        Molecule frag = bond(1.6, 0.05, 2.3, 1.3);
        MolAtom near = frag.getAtom(0);
        MolAtom far = frag.getAtom(1);
        MolJoin j = new MolJoin(mol, frag, 0.3, 0.3, null, identity);

        MolAtom[] pri = j.getPrimary();
        assertEquals(2, pri.length);
        assertSame(c2, pri[0]);
        assertSame(near, pri[1]);
        assertTrue(j.isJoin(near));
        assertFalse(j.isJoin(far));

        SelectionMolecule sel = j.join(frag, 5);
        assertEquals(3, mol.getAtomCount());
        assertEquals(2, mol.getBondCount());
        assertTrue(mol.contains(far));
        assertFalse(mol.contains(near));
        assertTrue(c2.isBoundTo(far));
        assertTrue(sel.contains(c2));
        assertTrue(sel.contains(far));
    }

    @Test
    public void fragmentFarFromTheMoleculeJoinsNothing() {
        Molecule frag = bond(5, 5, 6, 6);
        MolJoin j = new MolJoin(mol, frag, 0.3, 0.3, null, identity);
        assertNull(j.getPrimary());
        j.join(frag, 5);
        assertEquals(4, mol.getAtomCount());
        assertEquals(2, mol.getBondCount());
    }

    @Test
    public void bondOnTopOfAnExistingBondIsCorruptAndNotDuplicated() {
        Molecule frag = bond(0.02, 0, 1.52, 0);
        MolBond fb = frag.getBond(0);
        MolJoin j = new MolJoin(mol, frag, 0.3, 0.3, null, identity);
        assertEquals(1, j.getCorrupt().length);
        assertSame(fb, j.getCorrupt()[0]);
        j.join(frag, 5);
        assertEquals(2, mol.getAtomCount());
        assertEquals(1, mol.getBondCount());
    }

    @Test
    public void nearestAtomAndBondAreFoundOnScreen() {
        MolAtom[] atoms = mol.getAtomArray();
        assertSame(c2, MolJoin.findNearAtom(atoms, 1.4, 0.1, 0.3, true, identity));
        assertNull(MolJoin.findNearAtom(atoms, 1.3, 0, 0.3, false, identity));
        assertNull(MolJoin.findNearAtom(atoms, 0.77, 0, 0.3, true, identity));
        assertSame(mol.getBond(0), MolJoin.findNearBond(mol.getBondArray(), 0.77, 0.1, 0.3, identity));
        assertNull(MolJoin.findNearBond(mol.getBondArray(), 0.77, 0.5, 0.3, identity));
    }

    @Test
    public void lonePairCannotBeBoundOrReplaced() {
        MolAtom lp = new MolAtom(111, 0, 0, 0);
        assertFalse(MolJoin.canBeBound(lp));
        assertTrue(MolJoin.canBeBound(c1));
        assertFalse(MolJoin.canBeReplacedBy(c1, lp));
        assertTrue(MolJoin.canBeReplacedBy(new MolAtom(7, 0, 0, 0), c1));
    }
}
