package beldetia.marvin.sketch.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class SketchFileActionsTest {

    private SketchPanel panel;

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

    @Before
    public void createSketcher() throws Exception {
        // The sketcher's menus need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MSketchPane pane = new MSketchPane();
                pane.setMol(ethanol());
                panel = (SketchPanel)pane.getMolPanel();
            }
        });
    }

    /**
     * Performs a menu action of the sketcher, as its menu item does, and fails if it throws or
     * does not return (e.g. waits in a dialog).
     */
    private void perform(String id) throws Exception {
        final Action a = panel.getGUIModule().getActions().getAction(id);
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    a.actionPerformed(new ActionEvent(panel, 0, null));
                } catch (Throwable t) {
                    error[0] = t;
                }
                done.countDown();
            }
        });
        assertTrue(id + " did not return", done.await(20, TimeUnit.SECONDS));
        if (error[0] != null) {
            throw new AssertionError(id, error[0]);
        }
    }

    @Test
    public void fileSaveWritesTheSketchAndFileNewClearsIt() throws Exception {
        File f = File.createTempFile("sketch", ".mol");
        f.deleteOnExit();
        panel.setFile(f);
        perform("save");
        MolImporter mi = new MolImporter(f.getPath());
        assertEquals(3, mi.read().getAtomCount());
        mi.close();
        assertEquals(f, panel.getFile());
        perform("new");
        assertTrue(panel.getMol().isEmpty());
    }

    @Test
    public void copyNeedsASelectionAndDropsIt() throws Exception {
        Action copy = panel.getGUIModule().getActions().getAction("copy");
        assertFalse(copy.isEnabled());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.doSelectAll();
            }
        });
        assertTrue(copy.isEnabled());
        Action delete = panel.getGUIModule().getActions().getAction("delete");
        assertTrue(delete.isEnabled());
        perform("copy");
        // copying drops the selection, so there is nothing left to delete
        assertFalse(delete.isEnabled());
    }
}
