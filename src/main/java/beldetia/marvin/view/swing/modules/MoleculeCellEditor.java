package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * The editor of a molecule cell of the spreadsheet: a molecule canvas of the
 * cell, so the molecule can be rotated, zoomed and opened as in the grid view.
 */
class MoleculeCellEditor extends ViewCanvas implements TableCellEditor {
    private static final long serialVersionUID = 1L;

    private final ViewPanel viewPanel;
    private final SplittedTable splittedTable;
    private final EventListenerList editorListeners = new EventListenerList();
    private Object value;

    MoleculeCellEditor(ViewPanel v, SplittedTable t) {
        super(v);
        viewPanel = v;
        splittedTable = t;
    }

    public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected,
                                                 int row, int col) {
        value = val;
        int part = splittedTable.getPartIndex(table);
        int mcol = table.getColumnModel().getColumn(col).getModelIndex();
        int i = row * splittedTable.getColumnCount() + splittedTable.getStartColumn(part) + mcol;
        ViewHandler h = viewPanel.getViewHandler();
        int icell = h.molCellIndexFromCellIndex(i);
        setCenter(h.getMolCenter(icell));
        setDocument(val instanceof MDocument ? (MDocument)val : null, h.getMolPainter(icell), icell);
        getWindowAction().setEnabled(viewPanel.isDetachable());
        return this;
    }

    public Object getCellEditorValue() {
        return value;
    }

    public boolean isCellEditable(EventObject ev) {
        return true;
    }

    public boolean shouldSelectCell(EventObject ev) {
        return true;
    }

    public boolean stopCellEditing() {
        CellEditorListener[] ls = editorListeners.getListeners(CellEditorListener.class);
        ChangeEvent ev = new ChangeEvent(this);
        for (int i = 0; i < ls.length; i++) {
            ls[i].editingStopped(ev);
        }
        return true;
    }

    public void cancelCellEditing() {
        CellEditorListener[] ls = editorListeners.getListeners(CellEditorListener.class);
        ChangeEvent ev = new ChangeEvent(this);
        for (int i = 0; i < ls.length; i++) {
            ls[i].editingCanceled(ev);
        }
    }

    public void addCellEditorListener(CellEditorListener l) {
        editorListeners.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        editorListeners.remove(CellEditorListener.class, l);
    }
}
