package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class MoleculeProjectorTest {

    private static Molecule carbons(double[][] xyz) {
        Molecule m = new Molecule();
        for (double[] p : xyz) {
            MolAtom a = new MolAtom(6, p[0], p[1], p[2]);
            m.add(a);
        }
        // a chain, closed to a ring from three atoms on
        int bonds = xyz.length > 2 ? xyz.length : xyz.length - 1;
        for (int i = 0; i < bonds; i++) {
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % xyz.length)));
        }
        m.setDim(3);
        return m;
    }

    /** The projected area is the area of the union of the van der Waals circles (C: 1.7 A). */
    @Test
    public void areaOfOverlappingCircles() {
        MoleculeProjector cc = new MoleculeProjector(carbons(new double[][] {{0, 0, 0}, {1.5, 0, 0}}));
        assertEquals(14.01, cc.getArea(), 0.01);
        double[][] ring = new double[6][];
        for (int i = 0; i < 6; i++) {
            ring[i] = new double[] {1.39 * Math.cos(i * Math.PI / 3), 1.39 * Math.sin(i * Math.PI / 3), 0};
        }
        MoleculeProjector benzene = new MoleculeProjector(carbons(ring));
        assertEquals(27.87, benzene.getArea(), 0.01);
        assertEquals(27.87, benzene.getMaximalArea(), 0.01);
    }

    /**
     * Ethanol with its hydrogens (H: 1.2 A, O: 1.52 A): the enclosing circle holds every atom's
     * whole circle, so the search for it ends.
     */
    @Test(timeout = 20000)
    public void enclosingCircleOfEthanol() {
        double[][] xyz = {{6, -0.8883, 0.1670, -0.0273}, {6, 0.4658, -0.5116, -0.0368},
            {8, 1.4311, 0.3229, 0.5867}, {1, -0.8487, 1.1175, -0.5695}, {1, -1.6471, -0.4704, -0.4896},
            {1, -1.1964, 0.3732, 1.0012}, {1, 0.7920, -0.7224, -1.0597}, {1, 0.4057, -1.4662, 0.4982},
            {1, 1.5102, 1.1175, 0.0424}};
        int[][] bonds = {{0, 1}, {1, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 6}, {1, 7}, {2, 8}};
        Molecule m = new Molecule();
        for (double[] p : xyz) {
            m.add(new MolAtom((int) p[0], p[1], p[2], p[3]));
        }
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1])));
        }
        m.setDim(3);
        MoleculeProjector mp = new MoleculeProjector(m);
        assertEquals(20.74, mp.getArea(), 0.01);
        assertEquals(2.971, mp.getRadius(), 0.001);
    }
}
