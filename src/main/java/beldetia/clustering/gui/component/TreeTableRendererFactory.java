/*
 * Installs cell renderers on a TreeTable and takes them off again. The constructor registers
 * default renderers for MViewPane, String and ChartPanel cells, and setTreeRenderer adds the tree
 * column renderer later. setCompoundCountRenderer replaces the renderer of column 1 with either
 * the shared String renderer or a bar panel scaled to the largest top-level cluster. onRemove
 * clears the defaults and drops the table reference, so no other method may be called after it.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;
import beldetia.marvin.beans.MViewPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class TreeTableRendererFactory {

    /**
     * Table whose renderers are configured; set by the constructor and set to null by onRemove.
     */
    TreeTable treeTable = null;

    public TreeTableRendererFactory(TreeTable table) {
        treeTable = table;
        setRenderers();
    }

    public void onRemove() {
        // Passing null to JTable.setDefaultRenderer removes the mapping for that class, so these
        // cells fall back to the table's superclass lookup.
        treeTable.setDefaultRenderer(TreeRenderer.class, null);
        treeTable.setDefaultRenderer(MViewPane.class, null);
        treeTable.setDefaultRenderer(String.class, null);
        treeTable.setDefaultRenderer(ChartPanel.class, null);
        treeTable = null;
    }

    public void setTreeRenderer(TreeRenderer tree) {
        treeTable.setDefaultRenderer(TreeRenderer.class, tree);
    }


    /**
     * The bar panel scales each count against the largest leaf count among top-level clusters,
     * e.g. counts 3, 7 and 5 give max 7, so a 7 fills the whole bar; with no clusters max stays 0.
     */
    public void setCompoundCountRenderer(MGraph g, boolean stringOnly) {
        if (stringOnly) {
            // Reuses the String renderer instance registered by setRenderers rather than making a
            // new one.
            treeTable.getColumnModel().getColumn(1).setCellRenderer(treeTable.getDefaultRenderer(String.class));
        } else {
            int max = 0;
            for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
                int c = g.getTopLevelCluster(i).getLeafNodeCount();
                if (c > max) {
                    max = c;
                }
            }

            JCompoundPanel cp = new JCompoundPanel();
            cp.setMaxValue(max);
            treeTable.getColumnModel().getColumn(1).setCellRenderer(cp);
        }
    }

    /**
     * Setup renderers
     */
    private void setRenderers() {
        // TreeRenderer is not registered here; it arrives through setTreeRenderer.
        treeTable.setDefaultRenderer(MViewPane.class, new MViewPaneRenderer());
        treeTable.setDefaultRenderer(String.class, new StringRenderer());
        treeTable.setDefaultRenderer(ChartPanel.class, ChartPanel.getMChartPanelCellRenderer());
    }

    /**
     * Returns a new instance for String and MViewPane; TreeRenderer, ChartPanel and every other
     * class yield null.
     */
    public TableCellRenderer getRenderer(Class type) {
        TableCellRenderer renderer = null;
        if (type.equals(String.class)) {
            return new StringRenderer();
        } else if (type.equals(TreeRenderer.class)) {
        } else if (type.equals(MViewPane.class)) {
            return new MViewPaneRenderer();
        } else if (type.equals(ChartPanel.class)) {
        }
        return renderer;
    }

    /**
     * Draws the cell value itself, so every value in such a column must be an MViewPane; it gives
     * the pane a right and bottom line in the grid colour.
     */
    public class MViewPaneRenderer extends MViewPane implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            ((MViewPane) value).setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 1, table.getGridColor()));
            return (MViewPane) value;
        }

    }

    /*
     * Centered string renderer with a grid coloured cell border.
     */
    class StringRenderer extends DefaultTableCellRenderer {
        public StringRenderer() {
            super();
            super.setHorizontalAlignment(SwingConstants.CENTER);
            // noFocusBorder is the border DefaultTableCellRenderer draws on cells without focus;
            // reading treeTable here means instances can only be built while the factory still
            // holds a table.
            super.noFocusBorder = javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 1, treeTable.getGridColor());
        }
    }


    //**************************************************************************
    // Renders the compound count as a bar relative to the maximum count
    //**************************************************************************

    class JCompoundPanel extends JPanel implements TableCellRenderer {

        /**
         * Count that fills the whole bar; 0 leaves the bar unscaled.
         */
        int max;

        {
            // Instance initializer runs on construction and reads the outer treeTable, so it must
            // not be null then.
            setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 1, treeTable.getGridColor()));
        }

        /**
         * Count of the row being painted; one panel is reused for every row, so this is
         * overwritten on each render call.
         */
        int c;

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // A count of exactly 1 shows only the number, with no bar.
            if (c != 1) {
                // Insets are 3 px for narrow or short cells, otherwise 10 px sideways and a
                // vertically centred 20 px bar, e.g. height 30 gives y 5 and bar height 20.
                int x = (getWidth() < 40) ? 3 : 10;
                int y = (getHeight() < 20) ? 3 : ((getHeight() - 20) / 2);
                int w = (getWidth() - 2 * x);
                g.drawRect(x - 1, y - 1, w + 1, getHeight() - 2 * y + 1);

                g.setColor(Color.white);
                g.fillRect(x, y, w, getHeight() - 2 * y);

                g.setColor(ClusterViewer.MARK_COLOR);
                if (max != 0) {
                    // Bar width is proportional to c/max, e.g. w 100, c 7, max 14 gives 50.
                    w = (int) (w * ((float) c / max));
                }
                g.fillRect(x, y, w, getHeight() - 2 * y);
                g.setColor(Color.black);
            }
            // Centres the count horizontally and roughly vertically over the bar.
            int l = (getWidth() - g.getFontMetrics().stringWidth("" + c)) / 2;
            int h = (getHeight() + g.getFontMetrics().getHeight() / 2) / 2;
            g.drawString("" + c, l, h);
        }

        /*
    * Set marked compound count to specific value
        */
        private void setValue(int c) {
            this.c = c;
        }

        /*
    * Set max compound count to integer value "max"
        */
        public void setMaxValue(int max) {
            this.max = max;
        }


        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            // The value must be a String holding an integer; otherwise the cast or parseInt
            // throws.
            setValue(Integer.parseInt((String) value));
            return this;
        }
    }

}
