package beldetia.alchemist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;

import javax.swing.event.SwingPropertyChangeSupport;

import org.junit.Assume;
import org.junit.Test;

public class AlchemistMoleculeViewTest {

    private static AlchemistMoleculeView load(int rows, int cols) {
        AlchemistMoleculeView view = new AlchemistMoleculeView(rows, cols, false);
        view.importMolecules(new ByteArrayInputStream("C\nCC\nCCC\nCCCC\nCCCCC\n".getBytes()));
        return view;
    }

    private static int atoms(AlchemistMoleculeView view, int row, int col) {
        return ((Molecule) view.dataModel.getValueAt(row, col)).getAtomCount();
    }

    @Test
    public void scrollingPagesThroughTheMolecules() {
        AlchemistMoleculeView view = load(1, 2);
        assertEquals(5, view.maxMolecules);
        assertEquals(1, atoms(view, 0, 0));
        assertEquals(2, atoms(view, 0, 1));
        // The last row holds the fifth molecule and an empty cell.
        view.scrollBar.setValue(2);
        assertEquals(5, atoms(view, 0, 0));
        assertNull(view.dataModel.getValueAt(0, 1));
    }

    @Test
    public void gridSizeIsLimitedByTheMaximum() {
        AlchemistMoleculeView view = new AlchemistMoleculeView(1, 1, false);
        view.setColCount(20);
        view.setRowCount(0);
        assertEquals(10, view.getColCount());
        assertEquals(1, view.getRowCount());
    }

    /** An edited molecule keeps its edit when an earlier molecule is removed. */
    @Test
    public void editStaysWithItsMoleculeAfterARemoval() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final Molecule[][] result = new Molecule[1][];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    AlchemistMoleculeEditor editor = new AlchemistMoleculeEditor(3, 1, false, new SwingPropertyChangeSupport(this));
                    editor.importMolecules(new ByteArrayInputStream("C\nCC\nCCC\n".getBytes()));
                    editor.view.changeSelection(0, 2, false, false);
                    editor.editMolecule();
                    editor.sketch.setMol(MolImporter.importMol("CCCCO"));
                    editor.applyChanges();
                    editor.view.changeSelection(0, 0, false, false);
                    editor.removeMolecule();
                    result[0] = editor.getMolecules();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(2, result[0].length);
        assertEquals(2, result[0][0].getAtomCount());
        assertEquals(5, result[0][1].getAtomCount());
    }

    @Test
    public void clearEmptiesTheView() {
        AlchemistMoleculeView view = load(2, 2);
        view.clear();
        assertEquals(0, view.maxMolecules);
        assertNull(view.dataModel.getValueAt(0, 0));
    }
}
