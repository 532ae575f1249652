package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class Opt3DTest {

    @Test
    public void optimizationBringsEthanolToTheDreidingBondLengths() {
        Molecule m = Mols.build(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}});
        m.hydrogenize(true);
        m.clean(2, null);
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(1.3 * a.getX(), 1.3 * a.getY(), 0.1 * (i % 3));
        }
        m.setDim(3);
        myMolecule mm = new myMolecule(m.findFrags()[0], null, null);
        mm.fillDreidingDescriptors();
        Opt3D.MMOptimization f = new Opt3D.MMOptimization(mm, null);
        double before = f.MM.getEnergy();
        double after = new Optimization(f, null).GradOpt(48, 1e-10);
        assertTrue(after < before / 627.51);
        Molecule t = f.MM.getTopologyMol(true);
        for (int i = 0; i < t.getBondCount(); i++) {
            MolBond b = t.getBond(i);
            int a1 = t.indexOf(b.getAtom1()), a2 = t.indexOf(b.getAtom2());
            assertEquals(f.MM.getEquilibriumBondLength(a1, a2),
                         b.getAtom1().getLocation().distance(b.getAtom2().getLocation()), 0.02);
        }
    }
}
