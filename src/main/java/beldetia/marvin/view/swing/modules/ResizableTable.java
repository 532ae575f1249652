package beldetia.marvin.view.swing.modules;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A part of the spreadsheet: a table whose columns have default widths (also
 * for columns created later), and which can be scrolled to a row or column
 * in its scroll pane.
 */
public class ResizableTable extends JTable {
    private static final long serialVersionUID = 1L;

    /** Column flag: the column keeps its width when the table is resized. */
    private static final int FIXED_WIDTH = 1;

    private int defaultColumnWidth = 75;
    private final Map<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> columnFlags = new HashMap<Integer, Integer>();
    private JScrollPane scrollPane;

    public ResizableTable(TableModel model) {
        super(model);
    }

    /**
     * Sets the width of the columns without an own width.
     * @param w the width
     */
    public void setDefaultColumnWidth(int w) {
        defaultColumnWidth = w;
        initColumns();
    }

    /**
     * Sets the width of a column.
     * @param col the column (model index)
     * @param w the width
     */
    public void setDefaultColumnWidth(int col, int w) {
        columnWidths.put(Integer.valueOf(col), Integer.valueOf(w));
        initColumns();
    }

    /**
     * The width set for a column.
     * @param col the column (model index)
     * @return the width
     */
    public int getDefaultColumnWidth(int col) {
        Integer w = columnWidths.get(Integer.valueOf(col));
        return w != null ? w.intValue() : defaultColumnWidth;
    }

    /**
     * Sets the flags of a column: 1 keeps its width fixed.
     * @param col the column (model index)
     * @param f the flags
     */
    public void setColumnFlags(int col, int f) {
        columnFlags.put(Integer.valueOf(col), Integer.valueOf(f));
        initColumns();
    }

    @Override
    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        initColumns();
    }

    private void initColumns() {
        if (columnWidths == null) {
            return; // called from the constructor of JTable
        }
        TableColumnModel tcm = getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            int col = tc.getModelIndex();
            int w = getDefaultColumnWidth(col);
            Integer f = columnFlags.get(Integer.valueOf(col));
            if (f != null && (f.intValue() & FIXED_WIDTH) != 0) {
                tc.setMinWidth(w);
                tc.setMaxWidth(w);
            }
            tc.setPreferredWidth(w);
        }
    }

    /**
     * Stops editing without keeping the value.
     */
    public void cancelEditing() {
        TableCellEditor ed = getCellEditor();
        if (ed != null) {
            ed.cancelCellEditing();
        }
    }

    /**
     * Sets the scroll pane showing this table.
     * @param sp the scroll pane
     */
    public void setJScrollPane(JScrollPane sp) {
        scrollPane = sp;
    }

    private JViewport getViewport() {
        if (scrollPane != null) {
            return scrollPane.getViewport();
        }
        return getParent() instanceof JViewport ? (JViewport)getParent() : null;
    }

    private Rectangle getVisible() {
        JViewport vp = getViewport();
        return vp != null ? vp.getViewRect() : getVisibleRect();
    }

    /** The first row shown. */
    public int getTopRow() {
        int r = rowAtPoint(getVisible().getLocation());
        return Math.max(0, r);
    }

    /** Scrolls so that a row is the first shown. */
    public void setTopRow(int row) {
        scrollTo(0, row * getRowHeight());
    }

    /** The last row shown. */
    public int getBottomRow() {
        Rectangle r = getVisible();
        int row = rowAtPoint(new java.awt.Point(r.x, r.y + r.height - 1));
        return row >= 0 ? row : getRowCount() - 1;
    }

    /** Scrolls so that a row is the last shown. */
    public void setBottomRow(int row) {
        Rectangle r = getVisible();
        scrollTo(r.x, Math.max(0, (row + 1) * getRowHeight() - r.height));
    }

    /** The first column shown. */
    public int getLeftColumn() {
        int c = columnAtPoint(getVisible().getLocation());
        return Math.max(0, c);
    }

    /** Scrolls so that a column is the first shown. */
    public void setLeftColumn(int col) {
        if (col < 0 || col >= getColumnCount()) {
            return;
        }
        Rectangle r = getVisible();
        scrollTo(getCellRect(0, col, true).x, r.y);
    }

    private void scrollTo(int x, int y) {
        JViewport vp = getViewport();
        if (vp != null) {
            vp.setViewPosition(new java.awt.Point(x, y));
        } else {
            Rectangle r = getVisible();
            scrollRectToVisible(new Rectangle(x, y, r.width, r.height));
        }
    }

    /**
     * The horizontal scrolling unit: the width of the first column.
     * @return the unit in pixels
     */
    public int getPreferredHorizontalScrollUnitIncrement() {
        return getColumnCount() > 0 ? getColumnModel().getColumn(0).getWidth() : defaultColumnWidth;
    }
}
