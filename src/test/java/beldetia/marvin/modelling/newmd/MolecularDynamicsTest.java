package beldetia.marvin.modelling.newmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.build.MinkowskiBuilder;
import beldetia.struc.Molecule;
import org.junit.Test;

public class MolecularDynamicsTest {

    @Test
    public void stepsMoveTheAtomsAndReportFiniteEnergies() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.hydrogenize(true);
        // start from an embedded and relaxed geometry
        double[][] c = new MinkowskiBuilder(null, m.findFrags(beldetia.struc.SelectionMolecule.class)[0], 500, true).startClean(null, null, null);
        for (int i = 0; i < c.length; i++) {
            m.getAtom(i).setXYZ(c[i][0], c[i][1], c[i][2]);
        }
        double x0 = m.getAtom(0).getX();
        MolecularDynamics md = new MolecularDynamics(new MDSettings(), m);
        Molecule r = null;
        for (int i = 0; i < 5; i++) {
            r = md.NextStep();
        }
        assertNotNull(r);
        assertTrue(Double.isFinite(md.getLastTotalEnergy()));
        assertEquals(5, md.getCurrentStepNo(), 0);
        assertTrue(r.getAtom(0).getX() != x0);
    }

    @Test
    public void constructorWithStepCountTakesTheSettings() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.hydrogenize(true);
        MolecularDynamics md = new MolecularDynamics(new MDSettings(), m, 3);
        assertEquals(3, md.getStepNo());
    }
}
