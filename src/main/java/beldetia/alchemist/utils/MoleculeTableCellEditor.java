package beldetia.alchemist.utils;

import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class MoleculeTableCellEditor extends AbstractCellEditor implements
        TableCellEditor {

	private static final long serialVersionUID = 1L;
	//Sketch pane used to edit the structure
    private MSketchPane pane = new MSketchPane();

    /**
     * returns the molecule this editor contains.
     */
    public Object getCellEditorValue() {
        // The returned molecule is cleaned in 2D before the table receives it.
        Molecule m = pane.getMol();
        m.clean(2,null);
        return m;
    }

    /**
     * Sets the molecule in the table cell.
     *
     * @param value the molecule to edit
     * @param row int index of selected row
     * @param column int index of selected column
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	    Molecule m = (Molecule) value;
	    // The incoming cell value is a Molecule or empty; a molecule is cleaned in 2D before being
	    // placed in the pane.
	    if (m != null) {
	        m.clean(2,null);
	    }
	    pane.setMol(m);
	    // Grows the edited row to the table's full height so the sketch pane has room.
	    table.setRowHeight(row, table.getSize().height);
	    this.pane.setSize(table.getSize());
        return pane;
    }

    
    private int clickCountToStart = 2;
    
    @Override
    public boolean isCellEditable(final EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
            // Mouse events start editing only on a double click; any other event starts it at
            // once.
            return ((MouseEvent)anEvent).getClickCount() >= clickCountToStart;
        }
        return true;
    }
}
