package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollBar;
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

    /**
     * Opens butane in a viewer with n stored conformers (every second one turned, energies 1.5,
     * 2.5, ...), then Edit > Clean > 3D > Select Conformer...; returns the viewer.
     */
    private static ViewPanel selectConformer(int n) throws Exception {
        return select(withConformers(n));
    }

    private static ViewPanel withConformers(int n) throws Exception {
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
        double[][][] coords = new double[n][4][];
        double[] energies = new double[n];
        for (int k = 0; k < n; k++) {
            for (int i = 0; i < 4; i++) {
                MolAtom a = m.getAtom(i);
                coords[k][i] = k % 2 == 1 && i == 3 ? TURNED : new double[] {a.getX(), a.getY(), a.getZ()};
            }
            energies[k] = 1.5 + k;
        }
        // the conformers as the conformer calculation stores them in the molecule
        ConformersDescriptor.createAndStoreConformersDescriptor(m, coords, energies);
        return vp;
    }

    private static ViewPanel select(final ViewPanel vp) throws Exception {
        // Edit > Clean > 3D > Select Conformer...
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.doClean3dSelConf();
            }
        });
        return vp;
    }

    /** The view panel of the conformer window once it holds n conformers. */
    private static ViewPanel conformers(JDialog win, int n) throws InterruptedException {
        assertNotNull(win);
        ViewPanel confs = find(win.getContentPane(), ViewPanel.class);
        for (long end = System.currentTimeMillis() + 20000;
                confs.getMolCount() < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(n, confs.getMolCount());
        return confs;
    }

    @Test(timeout = 120000)
    public void selectConformerShowsTheConformersAndSelectPutsOneBack() throws Exception {
        final ViewPanel vp = selectConformer(2);
        final JDialog win = conformerWindow();
        final ViewPanel confs = conformers(win, 2);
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

    /**
     * An animated window, as the molecular dynamics display builds it, with a select button:
     * select puts the frame shown back into the viewer.
     */
    @Test(timeout = 120000)
    public void selectInAnAnimatedWindowPutsTheFrameBack() throws Exception {
        final ViewPanel vp = withConformers(1);
        Molecule turned = vp.getDocument(0).getPrimaryMolecule().cloneMolecule();
        turned.getAtom(3).setXYZ(TURNED[0], TURNED[1], TURNED[2]);
        final Molecule[] frames = {turned, turned.cloneMolecule()};
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                CallbackIface view = (CallbackIface)MarvinModule.load("view.swing.MolsView", vp);
                view.callback("setM", frames);
                view.callback("setCols", new Integer(1));
                ViewPanel anim = (ViewPanel)view.callback("createViewPanel", null);
                MolsFrame win = new MolsFrame();
                win.callback("setParent", vp);
                win.callback("setSelectButton", "Select");
                win.callback("setViewPanel", anim);
                win.callback("build", null);
                anim.setSelectedCellIndex(0);
                for (Component c : win.getContentPane().getComponents()) {
                    if (c instanceof JButton) {
                        ((JButton)c).doClick();
                    }
                }
            }
        });
        vp.getViewHandler().getScheduler().waitForAll();
        assertEquals(2.93, ends(vp.getDocument(0).getPrimaryMolecule()), 0.01);
    }

    /** The window shows four conformers at a time; scrolling down shows the last ones. */
    @Test(timeout = 120000)
    public void scrollingShowsTheLastConformers() throws Exception {
        selectConformer(6);
        final JDialog win = conformerWindow();
        final ViewPanel confs = conformers(win, 6);
        assertEquals(-1, confs.getVisibleCellIndex(5));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JScrollBar bar = find(win.getContentPane(), JScrollBar.class);
                bar.setValue(bar.getMaximum());
            }
        });
        for (long end = System.currentTimeMillis() + 20000;
                confs.getVisibleCellIndex(5) < 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertTrue(confs.getVisibleCellIndex(5) >= 0);
        assertTrue(confs.getVisibleCellIndex(4) >= 0);
        win.dispose();
    }

    /** The stored conformers of a structure without bonds hold empty lines; the MRV reads back. */
    @Test
    public void conformersOfAStructureWithoutBondsReadBackFromMrv() throws Exception {
        Molecule m = MolImporter.importMol("[Na+].[Cl-]");
        m.getAtom(1).setXYZ(3, 0, 0);
        double[][] c = {{0, 0, 0}, {3, 0, 0}};
        ConformersDescriptor.createAndStoreConformersDescriptor(m, new double[][][] {c, c}, new double[] {1, 2});
        Molecule back = MolImporter.importMol(m.toFormat("mrv"));
        assertEquals(2, ConformersDescriptor.getConformers(back, false).length);
    }

    private static void invalidateAll(Container c) {
        c.invalidate();
        for (Component k : c.getComponents()) {
            if (k instanceof Container) {
                invalidateAll((Container)k);
            }
        }
    }

    /**
     * A single conformer: the window reads it while the windows are laid out again and again (as
     * they are when shown or resized), and the event thread stays live.
     */
    @Test(timeout = 120000)
    public void aSingleConformerIsShownWhileTheWindowIsLaidOut() throws Exception {
        final boolean[] stop = new boolean[1];
        Thread layout = new Thread() {
            public void run() {
                while (!stop[0]) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            for (Window w : Window.getWindows()) {
                                invalidateAll(w);
                                w.validate();
                            }
                        }
                    });
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        };
        ViewPanel vp = withConformers(1);
        layout.setDaemon(true);
        layout.start();
        select(vp);
        final JDialog win = conformerWindow();
        Thread.sleep(2000);
        stop[0] = true;
        final CountDownLatch live = new CountDownLatch(1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                live.countDown();
            }
        });
        assertTrue("the event thread is blocked", live.await(20, TimeUnit.SECONDS));
        conformers(win, 1);
        win.dispose();
    }
}
