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
}
