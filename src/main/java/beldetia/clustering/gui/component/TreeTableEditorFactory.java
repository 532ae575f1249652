package beldetia.clustering.gui.component;

import beldetia.marvin.beans.MViewPane;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A container class that holds
 * <ol>
 *  <li> A TreeCellEditor for the repeatand the hierarchical column which
 *        is adjusted to the TreeRenderer used
 *  <li> A CellEditor for the structure viewer column
 *  <li> A CellEditor for the rangeproperty displayer column
 * </ol>
 * This class provides the actual editor for corresponding table column
 * according to the type of the column
 */
public class TreeTableEditorFactory {

    /** The TreeTable that has the renderers */
    TreeTable treeTable = null;

    /**
	 * Constructs a TreeTableEditorFactory displaying a hierarchical structure
	 * in the table.
	 *
	 * @param treeTable_ the TreeTable to manipulate
	 */
    public TreeTableEditorFactory(final TreeTable treeTable_){
        // The editors are registered on the table at once, so it must be usable during
        // construction.
        treeTable = treeTable_;
        setEditors();
    }

    public void onRemove() {
        // remove editors
        treeTable.setDefaultEditor(TreeRenderer.class,null);
        treeTable.setDefaultEditor(MViewPane.class,null);
        treeTable.setDefaultEditor(String.class,null);
        // These nulls make the table fall back to its class-based default editors for these types.
        treeTable.setDefaultEditor(ChartPanel.class,null);
    }

    /**
     * A tree column must be updated to a specific TreeRenderer if it's changed
     * @param tree TreeRenderer to display the hierarchical structure
     */
    public void setTreeEditor(TreeRenderer tree){
        // Every call replaces the editor, so it always points at the current TreeRenderer after
        // setGraph.
        treeTable.setDefaultEditor(TreeRenderer.class,new TreeEditor(tree));
    }

    /**
	 *Returns the Default editor for this cell if none returns null.
	 *
	 *@param type Class type of the column elements.
	 *@return a valid cell editor
	 */
	public TableCellEditor getEditor(final Class type) {
		// Only ChartPanel types get a new editor; TreeRenderer and every other type get null.
		TableCellEditor editor = null;
		if(type.equals(TreeRenderer.class)) {
			return editor;
		} else if(type.equals(ChartPanel.class)) {
			return new ChartPanelEditor();
		}
        return editor;
    }

    /**
     * sets the editors at the construction time
     */
    private void setEditors() {
        // sets everything
        treeTable.setDefaultEditor(MViewPane.class, new MViewPaneEditor());
        // Null makes String cells use JTable's ancestor default editor, though isCellEditable
        // keeps String columns read-only.
        treeTable.setDefaultEditor(String.class, null);
        treeTable.setDefaultEditor(ChartPanel.class, new ChartPanelEditor());
    }

    /**
     * A CellEditor to edit the set tree of the cluster hierarchy, panning is
     * enabled even though the ancestor table row is chosen
     */
    public class TreeEditor extends AbstractCellEditor
      implements TableCellEditor {
        protected TreeRenderer renderer;

        public TreeEditor(final TreeRenderer treeRenderer) {
          renderer = treeRenderer;
        }

        /**
         * Returns the renderer component which is a 'tree'
         * @param value the value to be set
         * @param row the row which is being edited
         * @return the renderer component
         */
        public Component getTableCellEditorComponent(final JTable table, final Object value,
          final boolean isSelected, final int row, final int col) {
            // While the table shows the row-resize cursor no editor is returned, so a drag resizes
            // the row instead of starting an edit.
            if (table.getCursor() == Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR)) {
                return null;
            } else {
                table.repaint();
                // store the row so as renderer be able to calculate
                // translation coordinates of the mouse click
                renderer.setEditedRow(row);
                return renderer;
            }
        }

        /**
         * Tell the editor that we do not need to know the state of the cell.
         * @return null
         */
        public Object getCellEditorValue() {
          // The tree is only browsed, never edited, so there is no value to write back.
          return null;
        }
    }

    /**
     * A CellEditor to edit the ChartPanel object
     */
    public class ChartPanelEditor extends AbstractCellEditor
      implements TableCellEditor {

        public ChartPanelEditor() {
            // nothing to construct
        }

        /**
         * Returns the editor component which is the ChartPanel value
         * @param table the Table
         * @param value the value to be set
         * @param row the row which is being edited
         * @param col the column which is being edited
         * @return the editor component
         */
        public Component getTableCellEditorComponent(final JTable table, final Object value,
          final boolean isSelected, final int row, final int col) {
            if (table.getCursor() == Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR)) {
              return null;
            } else {
              // The cell value itself is the editor, so the interactive chart gets the clicks; the
              // cast fails if the value is not a ChartPanel.
              return (ChartPanel) value;
            }
        }

        /**
         * Tell the editor that we do not need to know the state of the cell.
         * @return null
         */
        public Object getCellEditorValue() {
            return null;
        }
    }

    /**
     * A CellEditor to edit MViewPane objects
     */
    public class MViewPaneEditor extends AbstractCellEditor
      implements TableCellEditor {

        public MViewPaneEditor() {
            // nothing to construct
        }

        /**
         * Returns the editor component which is the MViewPane value
         * @param table the Table
         * @param value the value to be set
         * @param row the row which is being edited
         * @param col the column which is being edited
         * @return the editor component
         */
        public Component getTableCellEditorComponent(final JTable table, final Object value,
          final boolean isSelected, final int row, final int col) {
            if (table.getCursor() == Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR)) {
                return null;
            } else {
                // The cell value is used as the editor, so the structure pane gets mouse input
                // directly.
                return (MViewPane) value;
            }
        }

        /**
         * Tell the editor that we do not need to know the state of the cell.
         * @return null
         */
        public Object getCellEditorValue() {
            return null;
        }
    }
}
