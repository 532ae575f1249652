package beldetia.alchemist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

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

    @Test
    public void clearEmptiesTheView() {
        AlchemistMoleculeView view = load(2, 2);
        view.clear();
        assertEquals(0, view.maxMolecules);
        assertNull(view.dataModel.getValueAt(0, 0));
    }
}
