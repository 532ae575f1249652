package beldetia.marvin.modelling.newmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.build.MinkowskiBuilder;
import beldetia.struc.Molecule;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import javax.swing.JCheckBox;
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

    private static JCheckBox checkBox(Container c, String command) {
        for (Component k : c.getComponents()) {
            JCheckBox b = k instanceof JCheckBox && command.equals(((JCheckBox) k).getActionCommand()) ? (JCheckBox) k
                    : k instanceof Container ? checkBox((Container) k, command) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void settingsPanelShowsTheResistanceSetting() throws Exception {
        // The settings window needs a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        MDSettings s = new MDSettings();
        s.setResistance(true);
        MDSettingsPanel p = new MDSettingsPanel(s);
        try {
            JCheckBox box = null;
            for (Frame f : Frame.getFrames()) {
                if (f.isDisplayable() && "MD settings".equals(f.getTitle())) {
                    box = checkBox(f, "resistance");
                }
            }
            assertTrue(box.isSelected());
        } finally {
            p.exit();
        }
    }
}
