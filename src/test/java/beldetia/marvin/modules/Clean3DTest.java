package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class Clean3DTest {

    @Test
    public void defaultBuilderGivesEthanolItsBondLengths() {
        Molecule m = Mols.build(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}});
        m.hydrogenize(true);
        assertTrue(m.clean(3, null));
        assertEquals(3, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
            double d = a1.getLocation().distance(a2.getLocation());
            double want = a1.getAtno() == 1 || a2.getAtno() == 1 ? 1.0 : 1.45;
            assertEquals("bond " + i, want, d, 0.15);
        }
    }
}
