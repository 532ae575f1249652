/*
 * Splits the columns of one TableModel into consecutive parts, each shown by its own
 * ResizableTable inside its own scroll pane, laid side by side in one panel. Each part's
 * SplittedTableModel maps its local column index to a main column by adding the part's start
 * column. Methods that take main-table columns map back through getPartIndex and getStartColumn.
 * Listeners keep the parts in step: row heights and vertical scroll positions are copied to every
 * other part, and later panes are moved when a table resizes. Width gained by a column in a
 * non-last part is taken from the last pane. Scroll-related queries are delegated to the last
 * table.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Support class for <i>ResizableTable</i>: split the view of
 * a table model into several parts.
 */
public class SplittedTable {

    /**
     * Reports sizes built from the scroll panes: summed widths and the largest height.
     */
    private JPanel mainPanel = new MyPanel();
    private TableModel mainTableModel;
    /** list of indices where new partial table begins, except 0th */
    private int[] splitColumns;
    /**
     * Parallel arrays of length splitColumns.length + 1. Index i holds part i's table and its
     * scroll pane.
     */
    private ResizableTable[] tables;
    private JScrollPane[] scrollPanes;

    /**
     *
     * @param mainmodel the table model to split
     * @param splitcols column indices where a new part begins, except 0th
     */
    public SplittedTable(TableModel mainmodel, int[] splitcols) {
        mainTableModel = mainmodel;
        // The copy keeps later changes to the caller's array out. Split columns must be ascending:
        // {2,5} over 8 columns gives parts [0,2), [2,5) and [5,8).
        splitColumns = new int[splitcols.length];
        System.arraycopy(splitcols, 0, splitColumns, 0, splitcols.length);
        tables = new ResizableTable[splitcols.length + 1];
        scrollPanes = new JScrollPane[splitcols.length + 1];
        for (int i = 0; i < tables.length; i++) {
            TableModel model = new SplittedTableModel(i);
            tables[i] = new ResizableTable(model);
            // MyScrollPane wraps tables[i], so the table must exist before its pane is made. The x
            // position is the sum of the current widths of the earlier panes.
            scrollPanes[i] = new MyScrollPane(i);
            scrollPanes[i].setLocation(new Point(getTableX(i), 0));

            // Final copy of the loop index, captured by the listeners below.
            final int partIndex = i;
            tables[i].addComponentListener(
                new ComponentAdapter() {

                    // When this part's table changes size, each later pane moves to the new sum of
                    // the widths before it.
                    public void componentResized(ComponentEvent ev) {
                        for (int j = partIndex + 1; j < tables.length; j++) {
                            scrollPanes[j].setLocation(new Point(getTableX(j), 0));
                        }
                    }

                }
            );

            tables[i].addPropertyChangeListener(
              new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent ev) {
                    String name = ev.getPropertyName();
                    // The new height is copied to every other part. Their own listeners fire once
                    // and then stop, because setting an equal value fires no further change.
                    if (name.equals("rowHeight")) {
                        int v = ((Integer)ev.getNewValue()).intValue();
                        for (int j = 0; j < tables.length; j++) {
                            if (j == partIndex) {
                                continue;
                            }
                            tables[j].setRowHeight(v);
                        }
                    }
                }

            });
            handleResizeByDraggingInFixedPart(i);
        }
        // Exactly two parts use WEST and CENTER; any other count, a single part included, uses
        // GridBagLayout.
        if (tables.length == 2) {
            addTablesWithBorderLayout();
        } else {
            addTablesWithGridBagLayout();
        }
    }

    private void handleResizeByDraggingInFixedPart(final int i) {
        // The last part has no pane after it to take width from, so its columns get no listener.
        if (i == tables.length - 1) {
            return;
        }
        TableColumnModel tcm = tables[i].getColumnModel();
        // Listeners are attached only to the columns present now.
        for (int j = 0; j < tcm.getColumnCount(); j++) {
            final TableColumn tc = tcm.getColumn(j);
            tc.addPropertyChangeListener(
              new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent ev) {
                    String name = ev.getPropertyName();
                    if (name.equals("width")) {

                        int newv = ((Integer)ev.getNewValue()).intValue();
                        int oldv = ((Integer)ev.getOldValue()).intValue();
                        // For a column widened from 80 to 100, dw is 20: pane i grows by 20 and
                        // the last pane shrinks by 20.
                        int dw = newv - oldv;
                        int lasti = tables.length - 1;
                        JScrollPane lastscr = scrollPanes[lasti];
                        Dimension szl = lastscr.getSize();
                        Dimension szi = scrollPanes[i].getSize();
                        szi.width += dw;
                        szl.width -= dw;
                        lastscr.setSize(szl);
                        scrollPanes[i].setSize(szi);
                        // If the last pane drops below its minimum width, the column goes back to
                        // oldv. That fires this listener again with dw = -20, which gives both
                        // panes back their sizes.
                        if (szl.width < lastscr.getMinimumSize().width) {
                            tc.setWidth(oldv);
                            return;
                        }
                        // The later panes are repainted after the width shift.
                        for (int k = i + 1; k < tables.length; k++) {
                            scrollPanes[k].repaint();
                        }

                    }
                }

            });
        }
    }

    private void addTablesWithBorderLayout() {
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(scrollPanes[0], BorderLayout.WEST);
        mainPanel.add(scrollPanes[1], BorderLayout.CENTER);
    }

    private void addTablesWithGridBagLayout() {
        GridBagLayout gbl = new GridBagLayout();
        mainPanel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        // Every pane fills its cell both ways and takes all the spare height.
        gbc.fill = gbc.BOTH;
        for (int i = 0; i < tables.length; i++) {
            // Spare width is shared by column count. Parts with 2, 3 and 3 columns get 2/8, 3/8
            // and 3/8 of it.
            gbc.weightx = tables[i].getColumnCount();
            gbl.setConstraints(mainPanel.add(scrollPanes[i]), gbc);
            gbc.gridx++;
        }
    }

    /**
     * Returns -1 when t is none of the part tables.
     */
    public int getPartIndex(JTable t) {
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] == t) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first part whose split column exceeds col. With {2,5}, col 4 gives 1, col 5
     * gives 2, and a negative col gives 0.
     */
    public int getPartIndex(int col) {
        for (int i=0; i < splitColumns.length; i++) {
            if (col < splitColumns[i]) {
                return i;
            }
        }
        return splitColumns.length;
    }

    /**
     * @param   i   index of fixed part in [0..getPartCount()-1]
     * @return  starting column in main table of the given part
     */
    public int getStartColumn(int i) {
        // Part 0 always starts at main column 0.
        return (i != 0)? splitColumns[i-1] : 0;
    }

    // ======================================================================

    public JComponent getJComponent() {
        return mainPanel;
    }

    public ResizableTable getLastTable() {
        return tables[tables.length - 1];
    }

    /**
     * Uses the panes' current widths, so results change as columns are resized.
     */
    public int getTableX(int i) {
        int x = 0;
        for (int j = 0; j < i; j++) {
            x += scrollPanes[j].getWidth();
        }
        return x;
    }

    public int getLastTableX() {
        return getTableX(tables.length - 1);
    }

    public int getPartCount() {
        return tables.length;
    }

    public ResizableTable getPart(int i) {
        return tables[i];
    }

    /**
     * Main column col maps to local column col - start. With {2,5}, col 6 is column 1 of part 2.
     */
    TableColumn getColumn(int col) {
        int i = getPartIndex(col);
        return tables[i].getColumnModel().getColumn(col - getStartColumn(i));
    }

    void fireTableChanged(TableModelEvent ev) {
        int first = ev.getFirstRow();
        int last = ev.getLastRow();
        int col = ev.getColumn();
        int type = ev.getType();
        // An event for all columns is sent to every part with the same rows and type. Any other
        // event goes only to the part holding the column, with its index made local. Each new
        // event names the part's model as its source.
        if (col == TableModelEvent.ALL_COLUMNS) {
            for (int i = 0; i < tables.length; i++) {
                AbstractTableModel m = (AbstractTableModel)tables[i].getModel();
                TableModelEvent ev2 =
                  new TableModelEvent(m, first, last, col, type);
                m.fireTableChanged(ev2);
            }
        } else {
            int i = getPartIndex(col);
            AbstractTableModel m = (AbstractTableModel)tables[i].getModel();
            int col0 = getStartColumn(i);
            TableModelEvent ev2 =
              new TableModelEvent(m, first, last, col - col0, type);
            m.fireTableChanged(ev2);
        }
    }

    public int getRowCount() {
        return mainTableModel.getRowCount();
    }

    public int getColumnCount() {
        return mainTableModel.getColumnCount();
    }

    public int getRowHeight() {
        // Part 0 is read because row heights are kept equal across parts.
        return tables[0].getRowHeight();
    }

    public void setRowHeight(int h) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].setRowHeight(h);
        }
    }

    public int getPreferredHorizontalScrollUnitIncrement() {
        return getLastTable().getPreferredHorizontalScrollUnitIncrement();
    }

    public void setAutoResizeMode(int mode) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].setAutoResizeMode(mode);
        }
    }

    public void setRowSelectionAllowed(boolean allowed) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].setRowSelectionAllowed(allowed);
        }
    }

    public void setColumnSelectionAllowed(boolean allowed) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].setColumnSelectionAllowed(allowed);
        }
    }

    public void setAutoCreateColumnsFromModel(boolean autoCreate) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].setAutoCreateColumnsFromModel(autoCreate);
        }
    }

    public void addMouseListener(MouseListener l) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].addMouseListener(l);
        }
    }

    public boolean isEditing() {
        for (int i = 0; i < tables.length; i++) {
            if (tables[i].isEditing()) {
                return true;
            }
        }
        return false;
    }

    public int getEditingRow() {
        for (int i = 0; i < tables.length; i++) {
            int row = tables[i].getEditingRow();
            // Returns the first part's editing row, or -1 if no part is editing.
            if (row >= 0) {
                return row;
            }
        }
        return -1;
    }

    public int getEditingColumn() {
        int col = 0;
        for (int i = 0; i < tables.length; i++) {
            int k = tables[i].getEditingColumn();
            if (k >= 0) {
                // Converts to a main column by adding the column counts of the earlier parts. With
                // parts of 2 and 3 columns, local column 1 in part 1 gives 3.
                return col + k;
            }
            col += tables[i].getColumnCount();
        }
        return -1;
    }

    public TableCellEditor getCellEditor() {
        for (int i = 0; i < tables.length; i++) {
            TableCellEditor tce = tables[i].getCellEditor();
            if (tce != null) {
                return tce;
            }
        }
        return null;
    }

    public void setDefaultColumnWidth(int w) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].setDefaultColumnWidth(w);
        }
    }

    public Rectangle getCellRect(int row, int col, boolean includeSpacing) {
        int i = getPartIndex(col);
        return tables[i].getCellRect(row, col - getStartColumn(i), includeSpacing);
    }

    public void setJScrollPane(JScrollPane scrollPane) {
        // Replaces the last part's pane, keeping its GridBag constraints or the CENTER slot of
        // BorderLayout. The new pane is then given the last part's scroll-bar setup and listener.
        int i = scrollPanes.length - 1;
        LayoutManager lm = mainPanel.getLayout();
        if (lm instanceof GridBagLayout) {
            GridBagLayout gbl = (GridBagLayout)lm;
            GridBagConstraints gbc = gbl.getConstraints(scrollPanes[i]);
            mainPanel.remove(scrollPanes[i]);
            scrollPanes[i] = scrollPane;
            gbl.setConstraints(mainPanel.add(scrollPane), gbc);
        } else {
            mainPanel.remove(scrollPanes[i]);
            mainPanel.add(scrollPanes[i] = scrollPane, BorderLayout.CENTER);
        }
        getLastTable().setJScrollPane(scrollPane);
        initJScrollPane(i, scrollPane);
    }

    public void setDefaultColumnWidth(int col, int w) {
        int i = getPartIndex(col);
        tables[i].setDefaultColumnWidth(col - getStartColumn(i), w);
    }

    public int getPreferredColumnWidth(int col) {
        int i = getPartIndex(col);
        return tables[i].getDefaultColumnWidth(col - getStartColumn(i));
    }

    public void setColumnFlags(int col, int f) {
        int i = getPartIndex(col);
        tables[i].setColumnFlags(col - getStartColumn(i), f);
    }

    void cancelEditing() {
        for (int i = 0; i < tables.length; i++) {
            tables[i].cancelEditing();
        }
    }

    int getTopRow() {
        return getLastTable().getTopRow();
    }

    void setTopRow(int row) {
        getLastTable().setTopRow(row);
    }

    int getBottomRow() {
        return getLastTable().getBottomRow();
    }

    void setBottomRow(int row) {
        getLastTable().setBottomRow(row);
    }

// ======================================================================

    private class MyPanel extends JPanel {

        /**
         * Width is the sum of the panes' preferred widths, and height is the tallest pane's.
         */
        public Dimension getPreferredSize() {
            Dimension d = new Dimension();
            d.width = 0;
            d.height = 0;
            for (int i = 0; i < tables.length; i++) {
                Dimension di = scrollPanes[i].getPreferredSize();
                if (di.height > d.height) {
                    d.height = di.height;
                }
                d.width += di.width;
            }
            return d;
        }

        public Dimension getMinimumSize() {
            Dimension d = new Dimension();
            d.width = 0;
            d.height = 0;
            for (int i = 0; i < tables.length; i++) {
                Dimension di = scrollPanes[i].getMinimumSize();
                if (di.height > d.height) {
                    d.height = di.height;
                }
                d.width += di.width;
            }
            return d;
        }

        public Dimension getMaximumSize() {
            Dimension d = new Dimension();
            d.width = 0;
            d.height = 0;
            for (int i = 0; i < tables.length; i++) {
                Dimension di = scrollPanes[i].getMaximumSize();
                if (di.height > d.height) {
                    d.height = di.height;
                }
                d.width += di.width;
            }
            return d;
        }

        /**
         * Width and height come from the panes, not from this panel's own bounds.
         */
        public int getWidth() {
            int w = 0;
            for (int i = 0; i < tables.length; i++) {
                w += scrollPanes[i].getWidth();
            }
            return w;
        }

        public int getHeight() {
            int h = 0;
            for (int i = 0; i < tables.length; i++) {
                int hh = scrollPanes[i].getHeight();
                if (hh > h) {
                    h = hh;
                }
            }
            return h;
        }

    }

// ======================================================================

    private class SplittedTableModel extends AbstractTableModel {

        /**
         * Index of the part this model shows.
         */
        private int id;

        public SplittedTableModel(int id) {
            this.id = id;
        }

        public int getColumnCount() {
            // For example, part 1 of {2,5} spans columns 2 to 5, giving 3 columns.
            return getEndColumnInMainTable() - getStartColumn(id);
        }

        public int getRowCount() {
            return mainTableModel.getRowCount();
        }

        public String getColumnName(int col) {
            int start = getStartColumn(id);
            return mainTableModel.getColumnName(start + col);
        }

        public Class getColumnClass(int col) {
            int start = getStartColumn(id);
            return mainTableModel.getColumnClass(start + col);
        }

        public Object getValueAt(int row, int col) {
            int start = getStartColumn(id);
            return mainTableModel.getValueAt(row, start + col);
        }

        public void setValueAt(Object o, int row, int col) {
            int start = getStartColumn(id);
            mainTableModel.setValueAt(o, row, start + col);
        }

        public boolean isCellEditable(int row, int col) {
            int start = getStartColumn(id);
            return mainTableModel.isCellEditable(row, start + col);
        }

        /**
         * Every part but the last ends at the next split column; the last ends at the main model's
         * column count.
         */
        private int getEndColumnInMainTable() {
            return (id != splitColumns.length)?
                splitColumns[id] : mainTableModel.getColumnCount();
        }

    }

// ======================================================================

    private class MyScrollPane extends JScrollPane {

        private int index;

        MyScrollPane(int i) {
            super(tables[i]);
            index = i;
            initJScrollPane(i, this);
        }

        public Dimension getPreferredSize() {
            // Non-last panes ask for exactly their table's preferred size plus insets. The last
            // pane keeps JScrollPane's default sizing.
            if (index != tables.length-1) {
                Dimension size = tables[index].getPreferredSize();
                Insets insets = getInsets();
                size.width += insets.left + insets.right;
                size.height += insets.top + insets.bottom;
                return size;
            }
            return super.getPreferredSize();
        }

        public JScrollBar createVerticalScrollBar() {
            JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL) {

                public int getUnitIncrement(int dir) {
                    // One unit is one row of the shared row height.
                    return getRowHeight();
                }

                public int getBlockIncrement(int dir) {
                    int h = getSize().height;
                    int rh = SplittedTable.this.getRowHeight();
                    // Counts a partly shown row as visible when three quarters of it show. With
                    // h=100 and rh=16, (100+4)/16 is 6, so the step is 96. With h=108, (108+4)/16
                    // is 7.
                    int visibleRows = (h + rh/4)/rh;
                    return visibleRows * rh;
                }

            };
            return bar;
        }

    }

    /**
     * Only the last pane may show a vertical bar. When there are several parts, every pane always
     * has a horizontal bar.
     */
    private void initJScrollPane(final int i, JScrollPane p) {
        boolean last = (i == tables.length - 1);
        p.setVerticalScrollBarPolicy(last?
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED :
            JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        p.setHorizontalScrollBarPolicy(tables.length == 1?
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED :
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        if (!last) {
            // Non-last panes get a bar that paints nothing but still takes the place of a
            // horizontal bar.
            JScrollBar dummy = new JScrollBar(JScrollBar.HORIZONTAL) {
                public void paint(Graphics g) {
                    // Do not paint anything.
                }
            };
            p.setHorizontalScrollBar(dummy);
        }
        JScrollBar vbar = p.getVerticalScrollBar();
        // Copies this pane's vertical scroll value to every other pane. Those panes fire back only
        // once, since setting an unchanged value sends no further event.
        vbar.addAdjustmentListener(
          new AdjustmentListener() {

            public void adjustmentValueChanged(AdjustmentEvent ev) {
                int v = ev.getValue();
                for (int j = 0; j < tables.length; j++) {
                    if (j == i) {
                        continue;
                    }
                    JScrollBar b = scrollPanes[j].getVerticalScrollBar();
                    b.setValue(v);
                }
            }

          });
    }

    /**
     * Makes a fresh pane for the last part with the usual scroll-bar setup.
     */
    JScrollPane createLastScrollPane() {
        return new MyScrollPane(tables.length - 1);
    }

}
