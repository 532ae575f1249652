package beldetia.struc.sgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MultipleSgroupTest {

    /** O-C-O with the carbon as a repeating unit of 3, contracted. */
    private static Object[] chain() {
        Molecule m = new Molecule();
        MolAtom o1 = new MolAtom(8, 0, 0, 0);
        MolAtom c = new MolAtom(6, 1.54, 0, 0);
        MolAtom o2 = new MolAtom(8, 3.08, 0, 0);
        m.add(o1);
        m.add(c);
        m.add(o2);
        m.add(new MolBond(o1, c));
        m.add(new MolBond(c, o2));
        MultipleSgroup sg = new MultipleSgroup(m, false);
        m.setSgroupParent(c, sg, true);
        sg.setRepeatingUnitAtom(c, true);
        sg.setMultiplier(3);
        return new Object[] {m, sg, c, o2};
    }

    @Test
    public void expandBuildsChainOfCopiesAndMovesTheFarSide() {
        Object[] x = chain();
        Molecule m = (Molecule)x[0];
        MultipleSgroup sg = (MultipleSgroup)x[1];
        MolAtom c = (MolAtom)x[2];
        MolAtom o2 = (MolAtom)x[3];

        assertTrue(sg.expand(0));
        assertTrue(sg.isExpanded());
        assertEquals(5, m.getAtomCount());
        assertEquals(4, m.getBondCount());
        assertEquals(3, sg.getAtomCount());
        assertEquals(1, sg.getRepeatingUnitAtomCount());
        // the far oxygen now hangs on the last copy, two bond lengths further
        assertEquals(1, o2.getBondCount());
        assertNotSame(c, o2.getBond(0).getOtherAtom(o2));
        assertEquals(6.16, o2.getX(), 1e-9);
    }

    @Test
    public void contractThenExpandGivesBackTheSameCopies() {
        Object[] x = chain();
        Molecule m = (Molecule)x[0];
        MultipleSgroup sg = (MultipleSgroup)x[1];
        MolAtom c = (MolAtom)x[2];
        MolAtom o2 = (MolAtom)x[3];
        sg.expand(2);
        MolAtom copy = m.getAtom(3);
        MolBond far = o2.getBond(0);

        assertTrue(sg.contract(2));
        assertFalse(sg.isExpanded());
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertEquals(1, sg.getAtomCount());
        assertSame(c, o2.getBond(0).getOtherAtom(o2));

        sg.expand(2);
        assertEquals(5, m.getAtomCount());
        assertSame(copy, m.getAtom(3));
        assertSame(far, o2.getBond(0));
        assertNotSame(c, far.getOtherAtom(o2));
    }
}
