package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ShowConformersTest {

    /** Butane; the last atom of the second conformer is turned by 120 degrees about C2-C3. */
    private static final String SDF = "\n  test  3D\n\n"
            + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5300    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0400   -0.7213   -1.2492 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.5700   -0.7213   -1.2493 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  1  0  0  0  0\nM  END\n$$$$\n";
    private static final double[] TURNED = {1.5301, -2.1638, -1.2492};

    private static double ends(Molecule m) {
        MolAtom a = m.getAtom(0);
        MolAtom b = m.getAtom(3);
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                + Math.pow(a.getZ() - b.getZ(), 2));
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            T t = k instanceof Container ? find((Container)k, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static JDialog conformerWindow() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "Conformers".equals(((JDialog)w).getTitle())) {
                    return (JDialog)w;
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    @Test
    public void selectConformerShowsTheConformersAndSelectPutsOneBack() throws Exception {
        // The view panes need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        File f = File.createTempFile("butane", ".sdf");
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
        // the view reads the record again once it is laid out; the molecule is taken after that
        vp.getViewHandler().getScheduler().waitForAll();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        vp.getViewHandler().getScheduler().waitForAll();
        Molecule m = vp.getDocument(0).getPrimaryMolecule();
        double[][][] coords = new double[2][4][];
        for (int i = 0; i < 4; i++) {
            MolAtom a = m.getAtom(i);
            coords[0][i] = coords[1][i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        coords[1][3] = TURNED;
        // the conformers as the conformer calculation stores them in the molecule
        ConformersDescriptor.createAndStoreConformersDescriptor(m, coords, new double[] {1.5, 2.5});

        // Edit > Clean > 3D > Select Conformer...
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.doClean3dSelConf();
            }
        });
        final JDialog win = conformerWindow();
        assertNotNull(win);
        final ViewPanel confs = find(win.getContentPane(), ViewPanel.class);
        for (long end = System.currentTimeMillis() + 20000;
                confs.getMolCount() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(2, confs.getMolCount());
        assertEquals(2.93, ends(confs.getDocument(1).getPrimaryMolecule()), 0.01);
        assertTrue(win.getWidth() > 100);

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                confs.setSelectedCellIndex(1);
                for (Component c : win.getContentPane().getComponents()) {
                    if (c instanceof JButton) {
                        ((JButton)c).doClick();
                    }
                }
            }
        });
        for (long end = System.currentTimeMillis() + 20000; win.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        vp.getViewHandler().getScheduler().waitForAll();
        assertEquals(2.93, ends(vp.getDocument(0).getPrimaryMolecule()), 0.01);
    }
}
