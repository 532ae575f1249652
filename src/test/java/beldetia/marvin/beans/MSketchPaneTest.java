package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.DeleteAction;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class MSketchPaneTest {

    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o = new MolAtom(8, 2.31, 1.33, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2));
        m.add(new MolBond(c2, o));
        return m;
    }

    @Test
    public void editsAMoleculeAndDeletesTheSelection() throws Exception {
        // The sketcher's menus need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        final MSketchPane[] pane = new MSketchPane[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane[0] = new MSketchPane();
                pane[0].setMol(ethanol());
            }
        });
        final MSketchPane p = pane[0];
        assertEquals(3, p.getMol().getAtomCount());
        assertTrue(p.getMol("mol").contains("M  END"));
        assertFalse(p.isLoadedMolModified());

        final SketchPanel panel = (SketchPanel)p.getMolPanel();
        final DeleteAction delete = new DeleteAction(panel);
        assertFalse(delete.isEnabled());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.doSelectAll();
            }
        });
        assertTrue(delete.isEnabled());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                delete.actionPerformed(new ActionEvent(this, 0, "delete"));
            }
        });
        assertEquals(0, p.getMol().getAtomCount());
        assertTrue(p.isLoadedMolModified());
    }
}
