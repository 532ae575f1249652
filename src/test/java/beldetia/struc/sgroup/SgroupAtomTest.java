package beldetia.struc.sgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class SgroupAtomTest {

    @Test
    public void superatomTakesTheCrossingBondAndGivesItBack() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o = new MolAtom(8, 3.08, 0, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        MolBond x = new MolBond(c1, c2);
        m.add(x);
        m.add(new MolBond(c2, o));
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("CH2OH");
        m.setSgroupParent(c2, sg, true);
        m.setSgroupParent(o, sg, true);

        sg.contract(2);
        SgroupAtom sa = sg.getSuperAtom();
        assertEquals(2, m.getAtomCount());
        assertEquals("CH2OH", sa.getSymbol());
        assertSame(sa, x.getOtherAtom(c1));
        assertEquals(1, sa.getBondCount());

        sg.expand(2);
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertSame(c2, x.getOtherAtom(c1));
        assertSame(c2, m.getAtom(1));
        assertEquals(0, sa.getBondCount());
    }
}
