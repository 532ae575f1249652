package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class HMOTest {

    private static HMO calc(String smiles, boolean hetero) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        int n = m.getAtomCount();
        int[] s = new int[n];
        for (int i = 0; i < n; i++) {
            s[i] = i;
        }
        HMO hmo = new HMO(m);
        hmo.setHMOCalcType(hetero);
        hmo.setHMOVariables(n, m, s, n, new int[n], new int[n], new int[n]);
        hmo.calcHMO(m);
        return hmo;
    }

    /** Benzene: orbitals 2, 1, 1, -1, -1, -2 (beta units), pi energy 8 beta. */
    @Test
    public void benzene() throws Exception {
        HMO hmo = calc("C1=CC=CC=C1", false);
        assertEquals(8.0, hmo.getPiEnergy(), 1e-9);
        double[] x = hmo.getRealEigenValue();
        assertEquals(2.0, x[0], 1e-9);
        assertEquals(-2.0, x[5], 1e-9);
        assertEquals(3, hmo.getHOMOLevel());
    }

    /** Allyl cation: the positive charge sits on the two ends, half each. */
    @Test
    public void allylCation() throws Exception {
        HMO hmo = calc("C=C[CH2+]", false);
        double[] q = hmo.getTotalCharge();
        assertEquals(0.5, q[0], 1e-9);
        assertEquals(0.0, q[1], 1e-9);
        assertEquals(0.5, q[2], 1e-9);
    }
}
