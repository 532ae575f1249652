package beldetia.marvin.sketch.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.Sketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import cb.aloe.swing.tools.DockPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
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
    public void closingTheExitQuestionAsksAgainOnTheNextExit() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.getEditor().getMol().getAtom(0).setAtno(7);
                panel.getEditor().historize();
            }
        });
        assertTrue(exitCanceledAfterClosingTheQuestion());
        assertTrue(exitCanceledAfterClosingTheQuestion());
    }

    /** Asks to exit, and closes the question with its window's close button. */
    private boolean exitCanceledAfterClosingTheQuestion() throws Exception {
        FutureTask<Boolean> ask = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() {
                return panel.isExitCanceled();
            }
        });
        SwingUtilities.invokeLater(ask);
        for (long end = System.currentTimeMillis() + 20000; !ask.isDone() && System.currentTimeMillis() < end; ) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
            }
            Thread.sleep(200);
        }
        return ask.get(1, TimeUnit.SECONDS);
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

    /** An mrv file of a reaction drawn in 2D. */
    private static File reactionFile() throws Exception {
        Molecule rxn = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O", "smiles");
        rxn.clean(2, null);
        File f = File.createTempFile("ester", ".mrv");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(rxn.toFormat("mrv"));
        w.close();
        return f;
    }

    /** Waits until the panel shows the file that it opens in the background. */
    private void awaitOpened(File f) throws Exception {
        for (long end = System.currentTimeMillis() + 20000;
                !(f.equals(panel.getFile()) && panel.getMol() instanceof RxnMolecule)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(f, panel.getFile());
    }

    @Test
    public void anOpenedReactionHoldsItsArrow() throws Exception {
        File f = reactionFile();
        panel.setMol(f, null);
        awaitOpened(f);
        RxnMolecule rxn = (RxnMolecule)panel.getMol();
        MDocument doc = panel.getEditor().getDocument();
        // the painter draws the arrow as an object of the document
        assertTrue(doc.contains(rxn.getReactionArrow(false)));
    }

    @Test
    public void aFileDroppedOnTheDockPaneOpens() throws Exception {
        final File f = reactionFile();
        DockPane dock = find(panel, DockPane.class);
        DropTarget target = dock.getDropTarget();
        final Transferable files = new StringSelection("") {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }
            public boolean isDataFlavorSupported(DataFlavor fl) {
                return DataFlavor.javaFileListFlavor.equals(fl);
            }
            public Object getTransferData(DataFlavor fl) {
                return Collections.singletonList(f);
            }
        };
        // a drop as the window system delivers it
        final DropTargetDropEvent ev = new DropTargetDropEvent(target.getDropTargetContext(), new Point(1, 1),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return files;
            }
            public boolean isDataFlavorSupported(DataFlavor fl) {
                return files.isDataFlavorSupported(fl);
            }
        };
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                target.drop(ev);
            }
        });
        awaitOpened(f);
        assertEquals(14, panel.getMol().getAtomCount());
    }

    private static <T> T find(Component c, Class<T> cl) {
        if (cl.isInstance(c)) {
            return cl.cast(c);
        }
        if (c instanceof Container) {
            for (Component d : ((Container)c).getComponents()) {
                T t = find(d, cl);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void theWindowsFileNewOffersClearDeskAndNewWindow() throws Exception {
        Sketch.main(new String[0]);
        Sketch w = null;
        for (long end = System.currentTimeMillis() + 20000; w == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            for (Frame fr : Frame.getFrames()) {
                if (fr instanceof Sketch && fr.isShowing()) {
                    w = (Sketch)fr;
                }
            }
        }
        assertNotNull(w);
        JMenu file = w.getJMenuBar().getMenu(0);
        JMenu newMenu = (JMenu)file.getItem(0);
        assertEquals(2, newMenu.getItemCount());
        JMenuItem clearDesk = newMenu.getItem(0);
        assertEquals("new", clearDesk.getActionCommand());
        w.dispose();
    }
}
