package beldetia.marvin.modelling.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

/** 3D coordinates as MolConverter -3 makes them: Molecule.clean(3, null) through Clean3D. */
public class Clean3DBuildTest {

    private static Molecule clean3D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, null);
        assertEquals(smiles, 3, m.getDim());
        return m;
    }

    private static double[] xyz(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    /** Every bond has a length in the given range, so no atoms are left on top of each other. */
    private static void assertBondLengths(String smiles, Molecule m, double min, double max) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            double[] p = xyz(b.getAtom1()), q = xyz(b.getAtom2());
            double d = Math.sqrt((p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1])
                    + (p[2] - q[2]) * (p[2] - q[2]));
            assertTrue(smiles + " bond " + i + ": " + d, d > min && d < max);
        }
    }

    private static double dihedral(Molecule m, int i, int j, int k, int l) {
        double[] a = xyz(m.getAtom(i)), b = xyz(m.getAtom(j)), c = xyz(m.getAtom(k)), d = xyz(m.getAtom(l));
        double[] b1 = sub(b, a), b2 = sub(c, b), b3 = sub(d, c);
        double[] n1 = cross(b1, b2), n2 = cross(b2, b3);
        double len = Math.sqrt(dot(b2, b2));
        return Math.toDegrees(Math.atan2(len * dot(b1, n2), dot(n1, n2)));
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * The fragments of a chain are fused on the permutation of their common atoms: alkane chains
     * come out staggered, every C-C-C-C dihedral anti.
     */
    @Test(timeout = 60000)
    public void alkaneChainsAreBuiltStaggered() throws Exception {
        for (String smiles : new String[] {"CCCCC", "CCCCCCC"}) {
            Molecule m = clean3D(smiles);
            assertBondLengths(smiles, m, 1.45, 1.65);
            for (int i = 0; i + 3 < m.getAtomCount(); i++) {
                double t = Math.abs(dihedral(m, i, i + 1, i + 2, i + 3));
                assertTrue(smiles + " dihedral " + i + ": " + t, t > 170);
            }
        }
    }

    /**
     * The van der Waals term of the optimizer follows every atom pair, so the fragments of a
     * conjugated diene optimize to convergence in a few seconds.
     */
    @Test(timeout = 60000)
    public void conjugatedDieneGetsCoordinatesQuickly() throws Exception {
        Molecule m = clean3D("C=CC=C");
        assertBondLengths("C=CC=C", m, 1.25, 1.55);
        assertTrue(Math.abs(dihedral(m, 0, 1, 2, 3)) > 150);
    }

    /** A conjugated single bond outside rings is built from its planar fragment: amides come out flat. */
    @Test(timeout = 60000)
    public void amideBondsArePlanar() throws Exception {
        for (String smiles : new String[] {"CC(=O)N(C)C", "CC(=O)Nc1ccccc1"}) {
            Molecule m = clean3D(smiles);
            double t = Math.abs(dihedral(m, 2, 1, 3, 4));
            assertTrue(smiles + " O=C-N-C dihedral: " + t, t < 20 || t > 160);
        }
    }
}
