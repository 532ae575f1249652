package beldetia.clustering.gui.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table model showing the rows of another model in sorted order. A click on the header of a text
 * column sorts by that column, a second click reverses the order; a click on any other column
 * restores the original row order.
 */
public class TreeTableSorter extends AbstractTableModel implements TableModelListener {

    private TableModel model = null;
    private Integer[] viewToModel = null;
    private int sortColumn = -1;
    private boolean ascending = true;
    private JTableHeader header = null;

    private final MouseAdapter headerListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            int viewColumn = header.getColumnModel().getColumnIndexAtX(e.getX());
            if (viewColumn < 0) {
                return;
            }
            int column = header.getColumnModel().getColumn(viewColumn).getModelIndex();
            if (model == null || model.getColumnClass(column) != String.class) {
                sortColumn = -1;
            } else if (column == sortColumn) {
                ascending = !ascending;
            } else {
                sortColumn = column;
                ascending = true;
            }
            sort();
            fireTableDataChanged();
        }
    };

    public void setTableHeader(JTableHeader tableHeader) {
        if (header != null) {
            header.removeMouseListener(headerListener);
        }
        header = tableHeader;
        if (header != null) {
            header.addMouseListener(headerListener);
        }
    }

    public void setTableModel(TableModel tableModel) {
        if (model != null) {
            model.removeTableModelListener(this);
        }
        model = tableModel;
        sortColumn = -1;
        if (model != null) {
            model.addTableModelListener(this);
        }
        sort();
        fireTableStructureChanged();
    }

    private void sort() {
        int n = model == null ? 0 : model.getRowCount();
        viewToModel = new Integer[n];
        for (int i = 0; i < n; i++) {
            viewToModel[i] = Integer.valueOf(i);
        }
        if (sortColumn < 0) {
            return;
        }
        Arrays.sort(viewToModel, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                int c = compareValues(model.getValueAt(a.intValue(), sortColumn),
                                      model.getValueAt(b.intValue(), sortColumn));
                return ascending ? c : -c;
            }
        });
    }

    /**
     * Numbers compare by value, and come before text; empty values come last.
     */
    private static int compareValues(Object a, Object b) {
        String sa = a == null ? "" : a.toString().trim();
        String sb = b == null ? "" : b.toString().trim();
        if (sa.length() == 0 || sb.length() == 0) {
            return sa.length() == 0 ? (sb.length() == 0 ? 0 : 1) : -1;
        }
        Double da = number(sa);
        Double db = number(sb);
        if (da != null && db != null) {
            return da.compareTo(db);
        }
        if (da != null || db != null) {
            return da != null ? -1 : 1;
        }
        return sa.compareTo(sb);
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int modelRow(int row) {
        if (viewToModel == null || viewToModel.length != model.getRowCount()) {
            sort();
        }
        return viewToModel[row].intValue();
    }

    public void tableChanged(TableModelEvent e) {
        sort();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    public int getRowCount() {
        return model == null ? 0 : model.getRowCount();
    }

    public int getColumnCount() {
        return model == null ? 0 : model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(modelRow(row), column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelRow(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelRow(row), column);
    }
}
