package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

public class DreidingTest {

    /** Distorted 2-butene with hydrogens: bonds, angles, torsions, inversions and vdW pairs. */
    private static Molecule butene() throws Exception {
        Molecule m = MolImporter.importMol("C/C=C/C");
        m.hydrogenize(true);
        java.util.Random r = new java.util.Random(7);
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(1.3 * i + r.nextDouble() * 0.3, r.nextDouble() * 1.5, r.nextDouble() * 1.2);
        }
        return m;
    }

    /** Central differences through setCrd (the force field's own probe writes crd directly). */
    private static double[] numeric(Dreiding d) {
        double[] x = d.getVariables().clone();
        double[] num = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double[] y = x.clone();
            y[i] += 1e-5;
            d.setCrd(y);
            double ep = d.getEnergy();
            y = x.clone();
            y[i] -= 1e-5;
            d.setCrd(y);
            num[i] = (ep - d.getEnergy()) / 2e-5;
        }
        d.setCrd(x);
        return num;
    }

    @Test
    public void analyticGradientMatchesNumericDerivatives() throws Exception {
        Dreiding d = new Dreiding(butene(), false);
        double[] g = d.getForceFieldGradient().clone();
        double[] num = numeric(d);
        for (int i = 0; i < g.length; i++) {
            assertEquals("component " + i, num[i], g[i], 1e-3 * Math.max(1, Math.abs(num[i])));
        }
    }

    @Test
    public void modifiedQuadraticAngleGradientMatchesToo() throws Exception {
        Dreiding d = new Dreiding(butene(), false);
        d.setAngleTreatment(Dreiding.ANGLE_MQUAD);
        d.setAngleLimitForZeroDerivate(150 * Math.PI / 180);
        d.setAngleLowerInterval(20 * Math.PI / 180);
        d.setUseCorrectedInversionForm(false);
        double[] g = d.getForceFieldGradient().clone();
        double[] num = numeric(d);
        for (int i = 0; i < g.length; i++) {
            assertEquals("component " + i, num[i], g[i], 1e-3 * Math.max(1, Math.abs(num[i])));
        }
    }

    @Test
    public void bondAtEquilibriumLengthHasNoEnergy() throws Exception {
        Molecule m = MolImporter.importMol("[H][H]");
        Dreiding d = new Dreiding(m, false);
        double r0 = d.getEqulibriumBondLength(0, 1);
        assertEquals(0.65, r0, 1e-9);
        d.setCrd(new double[] {0, 0, 0, r0, 0, 0});
        assertEquals(0, d.getEnergy(), 1e-12);
        d.setCrd(new double[] {0, 0, 0, r0 + 0.1, 0, 0});
        assertEquals(0.5 * 700 * 0.01, d.getEnergy(), 1e-9);
    }

    @Test
    public void atomTypesFollowHybridization() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)N");
        Dreiding d = new Dreiding(m, false);
        // C_3, C_2, O_2 and the amide N_R
        assertTrue(d.getDreidingAtomTypeID(0) != d.getDreidingAtomTypeID(1));
        assertEquals(6, d.getDreidingAtomTypeID(3));
    }

    @Test
    public void singleBondBetweenAromaticRingsHasTheLowBarrier() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1-c1ccccc1");
        Dreiding d = new Dreiding(m, true);
        java.util.BitSet off = new java.util.BitSet();
        off.set(Dreiding.DISABLE_BOND);
        off.set(Dreiding.DISABLE_ANGLE);
        off.set(Dreiding.DISABLE_INVERSION);
        off.set(Dreiding.DISABLE_VDW);
        d.disableEnergyComponent(off);
        // atom 5 bonds atom 6; the first ring lies in the xy plane, the second in the xz plane
        double[] crd = new double[3 * m.getAtomCount()];
        for (int k = 0; k < 5; k++) {
            double t = Math.PI / 3 * (k + 1);
            crd[3 * k] = -1.4 + 1.4 * Math.cos(t);
            crd[3 * k + 1] = 1.4 * Math.sin(t);
        }
        for (int j = 0; j < 6; j++) {
            double t = Math.PI + Math.PI / 3 * j;
            crd[3 * (6 + j)] = 2.88 + 1.4 * Math.cos(t);
            crd[3 * (6 + j) + 2] = 1.4 * Math.sin(t);
        }
        d.setCrd(crd);
        assertEquals(5.0, d.getEnergy(), 1e-9);
    }
}
