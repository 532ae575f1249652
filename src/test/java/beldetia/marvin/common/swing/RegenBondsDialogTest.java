package beldetia.marvin.common.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RegenBondsDialogTest {

    /** Ethanol with its 3D coordinates and no bonds. */
    private static final String SDF = "\n  Beldetia01012600003D\n\n"
            + "  3  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5300    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0400    1.3500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  END\n$$$$\n";

    @Test
    public void regenerateBondsBuildsTheBondsOfTheCellFromItsCoordinates() throws Exception {
        // The view panes need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        File f = File.createTempFile("nobonds", ".sdf");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(SDF);
        w.close();
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane[0] = new MViewPane();
            }
        });
        pane[0].getTableSupport().startNow(new MolImporter(f.getPath()), f.getName());
        final ViewPanel vp = (ViewPanel)pane[0].getMolPanel();
        // the view reads the record again once it is laid out
        vp.getViewHandler().getScheduler().waitForAll();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        vp.getViewHandler().getScheduler().waitForAll();
        assertEquals(0, vp.getDocument(0).getPrimaryMolecule().getBondCount());

        // Edit > Bonds > Regenerate Bonds; the dialog is modal
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                vp.doRegenBonds();
            }
        });
        JDialog dialog = null;
        for (long end = System.currentTimeMillis() + 20000; dialog == null && System.currentTimeMillis() < end; ) {
            for (Window win : Window.getWindows()) {
                if (win.isShowing() && win instanceof JDialog
                        && "Regenerate Bonds".equals(((JDialog)win).getTitle())) {
                    dialog = (JDialog)win;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(dialog);
        final AbstractButton guess = PreferencesTest.button(dialog, "Guess bond orders");
        final AbstractButton ok = PreferencesTest.button(dialog, "OK");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                guess.doClick();
                ok.doClick();
            }
        });
        Molecule m = vp.getDocument(0).getPrimaryMolecule();
        for (long end = System.currentTimeMillis() + 20000; m.getBondCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        // C-C and C-O; the orders are guessed: both single
        assertEquals(2, m.getBondCount());
        assertEquals(1, m.getBond(0).getType());
        assertEquals(1, m.getBond(1).getType());
    }
}
