package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.modules.LoadSave;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ViewRecordsTest {

    private static final String SMILES = "c1ccccc1O phenol\nCCO ethanol\nC1CCNCC1 piperidine\nCC(=O)O acid\n";

    private static File write(String suffix, String s) throws IOException {
        File f = File.createTempFile("records", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(s);
        w.close();
        return f;
    }

    /** A view pane that has read the file as the View program does, in the given view type. */
    private static ViewPanel open(File f, final int viewType) throws Exception {
        // The view panes need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane[0] = new MViewPane();
                pane[0].getTableSupport().getTableOptions().setViewHandlerType(viewType);
            }
        });
        pane[0].getTableSupport().startNow(new MolImporter(f.getPath()), f.getName());
        return (ViewPanel)pane[0].getMolPanel();
    }

    @Test
    public void spreadsheetRowsOfSmilesGetCoordinates() throws Exception {
        ViewPanel vp = open(write(".smi", SMILES), 2);
        assertEquals(4, vp.getMolCount());
        Molecule m = vp.getDocument(0).getPrimaryMolecule();
        MolAtom a = m.getAtom(0);
        MolAtom b = m.getAtom(1);
        assertNotEquals(0, Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()), 0.1);
    }

    @Test
    public void spreadsheetRowWithoutAFieldShowsNoValueOfTheRowBefore() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.setProperty("NOTE", "first");
        String sdf = m.toFormat("sdf") + MolImporter.importMol("CCN").toFormat("sdf");
        final ViewPanel vp = open(write(".sdf", sdf), 2);
        final Object[] value = new Object[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the second record, the last one loaded, has no NOTE field
                value[0] = valueIn(vp, "NOTE", 1);
            }
        });
        assertNull(value[0]);
    }

    /** The value in a row of the named column of the tables in c; "none" without that column. */
    private static Object valueIn(Container c, String column, int row) {
        for (Component d : c.getComponents()) {
            Object v = "none";
            if (d instanceof javax.swing.JTable) {
                javax.swing.table.TableModel tm = ((javax.swing.JTable)d).getModel();
                for (int i = 0; i < tm.getColumnCount(); i++) {
                    if (column.equals(tm.getColumnName(i))) {
                        v = tm.getValueAt(row, i);
                    }
                }
            } else if (d instanceof Container) {
                v = valueIn((Container)d, column, row);
            }
            if (!"none".equals(v)) {
                return v;
            }
        }
        return "none";
    }

    @Test
    public void saveAllWritesEveryRecord() throws Exception {
        MolImporter mi = new MolImporter(write(".smi", SMILES).getPath());
        StringBuilder sdf = new StringBuilder();
        for (Molecule m; (m = mi.read()) != null;) {
            sdf.append(m.toFormat("sdf"));
        }
        mi.close();
        final ViewPanel vp = open(write(".sdf", sdf.toString()), 1);
        final File out = File.createTempFile("saved", ".sdf");
        out.deleteOnExit();
        // File > Save As... asks for the file; here it is given. A failing save shows an error
        // dialog, so the test does not wait for the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                vp.saveMolfile(out, null, "saveAll", null, null, true);
            }
        });
        // The records are written in the background by the view's scheduler.
        int n = 0;
        for (long end = System.currentTimeMillis() + 20000; n < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            String s = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            n = s.split("\\$\\$\\$\\$", -1).length - 1;
        }
        assertEquals(4, n);
    }

    @Test
    public void editSourceShowsTheRecordWithItsMenus() throws Exception {
        final ViewPanel vp = open(write(".smi", "CCO ethanol\n"), 1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.doSource();
            }
        });
        JDialog source = null;
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && ((JDialog)w).getTitle().startsWith("Edit Source")) {
                source = (JDialog)w;
            }
        }
        assertNotNull(source);
        assertEquals(3, source.getJMenuBar().getMenuCount());
        source.dispose();
    }

    @Test
    public void editSourceImportsTheTextInTheFormatWrittenAfterIt() throws Exception {
        final ViewPanel vp = open(write(".smi", "CCO ethanol\n"), 1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.doSource();
            }
        });
        JDialog source = null;
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && ((JDialog)w).getTitle().startsWith("Edit Source")) {
                source = (JDialog)w;
            }
        }
        assertNotNull(source);
        final JTextArea text = findTextArea(source);
        // the File menu fills itself when it is selected
        final JMenu file = source.getJMenuBar().getMenu(0);
        final JMenuItem[] item = new JMenuItem[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                file.setSelected(true);
                file.setSelected(false);
                for (int i = 0; i < file.getItemCount(); i++) {
                    if (file.getItem(i) != null && "Import".equals(file.getItem(i).getText())) {
                        item[0] = file.getItem(i);
                    }
                }
            }
        });
        assertNotNull(item[0]);
        final JMenuItem importItem = item[0];
        // File > Import; a read error shows a dialog, so the test does not wait for it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                text.setText("CCCC{smiles}");
                importItem.doClick();
            }
        });
        int n = 0;
        for (long end = System.currentTimeMillis() + 10000; n != 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            n = vp.getDocument(0).getPrimaryMolecule().getAtomCount();
        }
        source.dispose();
        assertEquals(4, n);
    }

    private static JTextArea findTextArea(Container c) {
        for (Component d : c.getComponents()) {
            JTextArea t = d instanceof JTextArea ? (JTextArea)d
                    : d instanceof Container ? findTextArea((Container)d) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Reads a file in the background until it holds the given number of SDfile records. */
    private static int records(File f, int n) throws Exception {
        int k = 0;
        for (long end = System.currentTimeMillis() + 20000; k < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            k = s.split("\\$\\$\\$\\$", -1).length - 1;
        }
        return k;
    }

    private static JFileChooser findChooser(Component c) {
        if (c instanceof JFileChooser) {
            return (JFileChooser)c;
        }
        if (c instanceof Container) {
            for (Component d : ((Container)c).getComponents()) {
                JFileChooser fc = findChooser(d);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }

    @Test
    public void editStructureOpensTheSketcherAtCopyLevel() throws Exception {
        final ViewPanel vp = open(write(".smi", "CCO ethanol\n"), 1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the View program's editing level
                vp.setEditable(1);
                vp.getViewActions().getEditStructure().actionPerformed(new ActionEvent(vp, 0, "editStructure"));
            }
        });
        assertTrue(vp.isSketchOpened(0));
        vp.destroySketcher();
    }

    @Test
    public void saveSelectedKeepsTheOpenTable() throws Exception {
        File in = write(".smi", SMILES);
        final ViewPanel vp = open(in, 1);
        final int[] fileEvents = new int[1];
        vp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // the View program opens the panel's file on this event
                if ("file".equals(ev.getActionCommand())) {
                    fileEvents[0]++;
                }
            }
        });
        vp.setFile(in);
        final File out = File.createTempFile("selected", ".sdf");
        out.deleteOnExit();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.setSelectedCellIndex(1);
            }
        });
        // File > Save Selected As... asks for the file in a modal chooser, given here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                vp.getViewActions().getSaveSelected().actionPerformed(new ActionEvent(vp, 0, "saveSelected"));
            }
        });
        JFileChooser fc = null;
        for (long end = System.currentTimeMillis() + 20000; fc == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && fc == null) {
                    fc = findChooser(w);
                }
            }
        }
        final JFileChooser chooser = fc;
        assertNotNull(chooser);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(out);
                chooser.approveSelection();
            }
        });
        assertEquals(1, records(out, 1));
        // waits for the rest of the save on the event thread
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(0, fileEvents[0]);
        assertEquals(in, vp.getFile());
        assertEquals(4, vp.getMolCount());
    }

    @Test
    public void saveAllThatCannotWriteShowsAnError() throws Exception {
        ViewPanel vp = open(write(".smi", SMILES), 1);
        LoadSave ls = new LoadSave();
        ls.callback("setMolPanel", vp);
        // a path under a plain file cannot be written
        File out = new File(write(".txt", ""), "out.sdf");
        ls.callback("setCommand", new Object[] {out, "sdf", "saveAll"});
        JDialog error = null;
        for (long end = System.currentTimeMillis() + 20000; error == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "Error".equals(((JDialog)w).getTitle())) {
                    error = (JDialog)w;
                }
            }
        }
        assertNotNull(error);
        error.dispose();
    }

    @Test
    public void aReactionCellHoldsItsArrow() throws Exception {
        ViewPanel vp = open(write(".smi", "CC(=O)O.OCC>>CC(=O)OCC.O ester\n"), 1);
        MDocument doc = vp.getDocument(0);
        RxnMolecule rxn = (RxnMolecule)doc.getMainMoleculeGraph();
        // the painter draws the arrow as an object of the document
        assertTrue(doc.contains(rxn.getReactionArrow(false)));
        // the sketcher gets a copy whose document holds the copy's own arrow
        Molecule copy = (Molecule)vp.callback("getMol", Integer.valueOf(0));
        assertSame(copy.getDocument().getObject(1), ((RxnMolecule)copy).getReactionArrow(false));
    }
}
