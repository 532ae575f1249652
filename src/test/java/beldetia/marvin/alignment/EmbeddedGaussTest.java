package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

public class EmbeddedGaussTest {

    private static final double[][] CRD = {{0, 0, 0}, {1.5, 0, 0}, {2.0, 1.4, 0}, {2.0, -0.7, 1.2}, {3.5, 1.5, 0.3}};
    private static final int[] ATNO = {7, 6, 6, 8, 17};

    /** The conformer CRD turned by 50 degrees about z and moved. */
    private static double[][] moved() {
        double a = Math.toRadians(50);
        double[][] c = new double[CRD.length][];
        for (int i = 0; i < CRD.length; i++) {
            c[i] = new double[] {Math.cos(a) * CRD[i][0] - Math.sin(a) * CRD[i][1] + 3,
                    Math.sin(a) * CRD[i][0] + Math.cos(a) * CRD[i][1] - 1, CRD[i][2] + 2};
        }
        return c;
    }

    private static Molecule mol(double[][] c) {
        Molecule m = new Molecule();
        MolAtom[] at = new MolAtom[c.length];
        for (int i = 0; i < c.length; i++) {
            at[i] = new MolAtom(ATNO[i], c[i][0], c[i][1], c[i][2]);
            m.add(at[i]);
        }
        for (int i = 1; i < c.length; i++) {
            m.add(new MolBond(at[i == 3 ? 1 : i - 1], at[i]));
        }
        m.setDim(3);
        return m;
    }

    private static double rmsd(double[][] x, double[][] y) {
        double s = 0;
        for (int i = 0; i < x.length; i++) {
            for (int k = 0; k < 3; k++) {
                s += (x[i][k] - y[i][k]) * (x[i][k] - y[i][k]);
            }
        }
        return Math.sqrt(s / x.length);
    }

    /** The job behind the license check: two copies of one conformer are overlaid atom on atom. */
    @Test(timeout = 60000)
    public void identicalConformersAlignToZeroRmsd() throws Exception {
        Gauss g = new Gauss();
        g.addMol(mol(CRD), true);
        g.addMol(mol(moved()), true);
        g.setDistanceRangeSetByAtomicNumbers(1, true);
        EmbeddedGauss eg = new EmbeddedGauss(g, true);
        eg.start();
        StatusOpt best = eg.getBest();
        assertEquals(0, rmsd(best.getStatusMol(0).getAlignedCrd(), best.getStatusMol(1).getAlignedCrd()), 0.01);
    }

    /** With no rotatable dihedral the quaternion fit alone puts the first molecule on the second. */
    @Test(timeout = 60000)
    public void quaternionFitSchemeSuperposesPairedAtoms() throws Exception {
        FlexibleAlignmentOnMols<InternalLikeConstraint, AlignmentMolecule> f = new FlexibleAlignmentOnMols<>();
        f.setAlignmentScheme(FlexibleAlignmentBase.DIHEDRALS_WITH_QUATFIT);
        f.addMol(mol(CRD), true);
        f.addMol(mol(moved()), true);
        for (int i = 0; i < CRD.length; i++) {
            f.addConstraint(0, i, 1, i, 1, 0.1);
        }
        f.findFirst();
        assertTrue(f.getStatusOpt().isMatch());
        assertEquals(0, rmsd(f.getMolecule(0).getCrd(), moved()), 1e-6);
    }

    /** Atoms at the same distances score higher than atoms at stretched distances. */
    @Test
    public void distanceRangesScoreSameGeometryHigher() {
        double[][] stretched = new double[CRD.length][3];
        for (int i = 0; i < CRD.length; i++) {
            for (int k = 0; k < 3; k++) {
                stretched[i][k] = 1.6 * CRD[i][k];
            }
        }
        Score3D s = new Score3D(0.3);
        s.setQuery(mol(CRD), 1);
        assertTrue(s.getScore(mol(moved()), 1) > s.getScore(mol(stretched), 1));
    }

    /** Alignment keeps its license check: without a license it is refused. */
    @Test
    public void alignmentWithoutLicenseIsRefused() {
        try {
            new Alignment();
            fail("Alignment ran without a license");
        } catch (LicenseException e) {
            // expected
        }
    }
}
