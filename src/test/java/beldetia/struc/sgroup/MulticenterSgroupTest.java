package beldetia.struc.sgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MulticenterSgroupTest {

    @Test
    public void centralAtomSitsInTheMiddleAndFollowsACopy() {
        Molecule m = new Molecule();
        double[][] xy = {{0, 0}, {3, 0}, {0, 3}};
        MulticenterSgroup sg = new MulticenterSgroup(m);
        for (int i = 0; i < xy.length; i++) {
            MolAtom a = new MolAtom(6, xy[i][0], xy[i][1], 0);
            m.add(a);
            m.setSgroupParent(a, sg, true);
        }
        sg.addCentralAtom();
        MolAtom c = sg.getCentralAtom();
        assertEquals(118, c.getAtno());
        assertEquals(3, m.indexOf(c));
        assertEquals(1.0, c.getX(), 1e-9);
        assertEquals(1.0, c.getY(), 1e-9);

        Molecule copy = m.cloneMolecule();
        MulticenterSgroup sg2 = (MulticenterSgroup)copy.getSgroup(0);
        assertSame(copy.getAtom(3), sg2.getCentralAtom());
    }
}
