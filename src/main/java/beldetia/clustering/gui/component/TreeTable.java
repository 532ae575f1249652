package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.MWrapNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table to display the clustering hierarchy and the properties of the
 *  compounds in each cluster
 *
 */
public class TreeTable extends JTable {

    /** Default row height */
    public static final int DEFAULT_ROW_HEIGHT = 100;
    /** Default column width */
    public static final int DEFAULT_COLUMN_BASE_WIDTH = 80;
    /** Default column width for graph and cluster desplay */
    public static final int DEFAULT_COLUMN_SPECIAL_WIDTH = 120;

    private ClusterViewer clusterViewer;
    /** Mouse Motion Listener for this class */
    private MouseMotionListener mml = null;
    /** The rollover row index */
    private int activeRow = -1;

    /** The tree which renders the hierarchical structure on the TreeTable. */
    private TreeRenderer tree;
    /** The model that models the data for the TreeRenderer. */
    private TreeRendererModel treeModel;
    /** The TreeTableResizer handles column and row resize. */
    private TreeTableResizer resizer;
    /** The TreeTableSorter sorts data in the table. */
    private TreeTableSorter sorter = new TreeTableSorter();
    /** TreeTableRendererFactory to set custom-coloured and adjusted cell renderer */
    private TreeTableRendererFactory rendererFactory;
    /** TreeTableEditorFactory to set custom cell editors */
    private TreeTableEditorFactory editorFactory;

	/** The preferred column base width. */
    private int columnBaseWidth = DEFAULT_COLUMN_BASE_WIDTH;
    /** The preferred width of the column with special renderers. */
    private int columnSpecialWidth = DEFAULT_COLUMN_SPECIAL_WIDTH;

    /** The height of the table rows. */
    private int rowHeight;

    /** Color of row shading */
    public static Color shadeColor = new Color(240,240,240);

    /**
     * Constructs a TreeTable with zero rows and no graph (default action for
     * JTable). For use it needs to have a model associated to it through
     * setGraph(g) or setModel().
     */
    public TreeTable() {
        // setting properties
        this.rowHeight = DEFAULT_ROW_HEIGHT;

        createMouseMotionListener();
        addMouseMotionListener(mml);

        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        // The resizer is created before the factories and the row height are set, and is released
        // through unregister in onRemove.
        resizer = new TreeTableResizer(this);

        // see resizer.autoResizeColumns();
        setAutoResizeMode(AUTO_RESIZE_OFF);
        rendererFactory = new TreeTableRendererFactory(this);
        editorFactory = new TreeTableEditorFactory(this);
        // no grid lines added, they are hand drawn see TreeTableRendererFactory.java

        setShowHorizontalLines(false);
        setShowVerticalLines(false);
        // With zero spacing and no grid lines, cells touch, and the grid is drawn by the renderers
        // instead.
        setIntercellSpacing(new Dimension(0,0));

        // JTable's own row height is set from the field so the tree's row heights follow it
        // through getTableCellRendererComponent.
        setRowHeight(rowHeight);

        // row selection listener
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    int minIndex = lsm.getMinSelectionIndex();
                    int maxIndex = lsm.getMaxSelectionIndex();
                    for (int i = minIndex; i <= maxIndex; i++) {
                        if (lsm.isSelectedIndex(i)) {
                            // Selects wrapping node from rendered tree by the row index
                            MWrapNode wn = (MWrapNode)TreeTable.this.tree.getPathForRow(i+1).getLastPathComponent();
                        }
                    }
                }
            }
        });
    }

    /**
     * Constructs a TreeTable that will be filled from the g MGraph
     */
    public TreeTable(MGraph graph) {
        this();
        setGraph(graph);
    }

    /**
     * Sets ClusterViewer for this TreeTable, needed for calling functions on it
     */
    public void setClusterViewer(ClusterViewer clusterViewer){
        this.clusterViewer = clusterViewer;
    }

    public void clear() {
        if (treeModel != null) {
            treeModel.onRemove();
            treeModel = null;
        }
        // clear tree
        if (tree != null) {
            tree.onRemove();
            tree = null;
        }
    }

    /**
     * Sets the MGraph to rend this TreeTable.
     * @param graph graph to be rendered
     */
    public void setGraph(MGraph graph) {

        // The earlier model and tree are released before new ones are built, so listeners on the
        // old tree do not survive.
        clear();

        // set up data
        treeModel = new TreeRendererModel(graph);
        tree = new TreeRenderer(treeModel, this);

        // set up the table
        // set sorter
        sorter.setTableHeader(getTableHeader());
        // The TreeTableModel reads its columns from the tree's root, so the tree must exist and
        // its root must be non-null; an empty graph fails here.
        sorter.setTableModel(new TreeTableModel(tree));
        setModel(sorter);

        // The tree keeps no selection of its own; selection is held by the table's row selection
        // model.
        tree.setSelectionModel(null);

        // set renderers
        rendererFactory.setTreeRenderer(tree);

        // editor for cluster head
        editorFactory.setTreeEditor(tree);

        // change column widths: 80/120
        for (int i = 0; i < getColumnCount(); i++) {
            // Plain text columns get the base width of 80 and renderer columns get 120; column 0
            // is widened again in tableChanged.
            if(getModel().getColumnClass(i) == String.class)
                getColumnModel().getColumn(i).setPreferredWidth(columnBaseWidth);
            else
                getColumnModel().getColumn(i).setPreferredWidth(columnSpecialWidth);
        }
        rendererFactory.setCompoundCountRenderer(graph, false);
    }

    /**
     * Overrides tableChanged to set column count size to the tree size setting
     * (not by default)
     */
    public void tableChanged(TableModelEvent e) {
        if (tree != null && columnModel.getColumnCount() > 0) {
            // Worked example: a tree preferred width of 60 gives 100, which is raised to the 120
            // minimum; a width of 200 gives 240.
            int width = tree.getPreferredSize().width + 40; // shfting
            width = (width < DEFAULT_COLUMN_SPECIAL_WIDTH ?
                DEFAULT_COLUMN_SPECIAL_WIDTH : width);
            columnModel.getColumn(0).setPreferredWidth(width);
        }
        // This can run from JTable's constructor before tree is created, so the null check above
        // is needed.
        super.tableChanged(e);
    }

    /**
     * Creates a mouse motion listener to trace rollover and click events on rows
     */
    private void createMouseMotionListener() {

        mml = new MouseMotionListener() {

            public void mouseDragged(MouseEvent e) {
            }

            public void mouseMoved(MouseEvent e) {
                if(clusterViewer==null) return;

                // rowAtPoint gives -1 outside the rows, and then getPathForRow(0) is the root,
                // whose wrapped node is passed on.
                int r = rowAtPoint(e.getPoint());
                if(r!=activeRow) {
                    activeRow = r;

                    MWrapNode wn = (MWrapNode) tree.getPathForRow(activeRow+1).getLastPathComponent();
                    // The node is looked up only when the hovered row changes, so moving within
                    // one row causes no further calls.
                    clusterViewer.setActiveNode(wn.getNode());
                }
            }
        };
    }

    /**
     * Ensures that the cell containing the node is visible
     * @param node the node to set visible
     */
    public void scrollRectToVisible(MWrapNode node) {
        // This row comes from the tree and still counts the root, so it is one more than the table
        // row.
        int row = tree.getRowForPath(new TreePath(node));
        scrollRectToVisible(getCellRect(row, 0, true));
    }

    /**
     * {@inheritDoc}
     */
    public int getEditingRow() {
        // Editing in the tree, text and count columns is reported as row -1 to callers of
        // getEditingRow.
        return (getColumnClass(editingColumn) == TreeRenderer.class ||
                getColumnClass(editingColumn) == String.class) ? -1 : editingRow;
    }

    /**
     * Releases the renderers, editors, tree and listeners of this table
     */
    public void onRemove() {
        // removes listeners from underlying components that are not VM root objects

        // clear rederer
        rendererFactory.onRemove();
        rendererFactory = null;

        // clear editor
        editorFactory.onRemove();
        editorFactory = null;

        // clear tree
        if (tree != null) {
            ((TreeRendererModel)tree.getModel()).onRemove();
            // The model is cleared before tree.onRemove, which replaces it with null and would
            // lose the cast target.
            tree.onRemove();
            tree = null;
        }

        // clear resizer
        resizer.unregister();
        resizer = null;

        sorter = null;
        clusterViewer = null;

        // remove header objects
        removeAll();

        mml = null;
    }

	/**
	 * Sorts the tree by clusterProperty
	 * @param propertyKey Name of the cluster property in the MCluster to sort by
	 */
    public synchronized void sortByProperty(String propertyKey) {
        // Sorting before setGraph, or after clear or onRemove, does nothing.
        if(tree==null) return;
        ((TreeRendererModel) tree.getModel()).sortByProperty(propertyKey);
        tree.updateUI();
    }

    /**
     * Sorts clusters by cluster size, leaf nodes remain unmoved.
     */
    public synchronized void sortBySize() {
        if (tree == null) return;
        ((TreeRendererModel) tree.getModel()).sortBySize();
        tree.updateUI();
    }

    /**
     * Creates a JTableHeader that overrides JTable.createDefaultTableHeader()
     * which shows the name of the column when hover with the mouse over
     * @return a new JTablrHeader
     */
    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            public String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();
                int index = columnModel.getColumnIndexAtX(p.x);
                // -1 means the pointer is past the last column, and then the tooltip is empty
                // rather than failing.
                if (index == -1) return "";
                return columnModel.getColumn(index).getHeaderValue().toString();
            }
        };
    }

    /**
     * Overwrites JTable shading rows
     */
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        if(isRowSelected(rowIndex)) {
            c.setBackground(ClusterViewer.MARK_COLOR_SHADE);
        } else {
            // Selected rows take the mark colour; the others alternate, with even rows shaded and
            // odd rows white.
            if(rowIndex%2==0) {
                c.setBackground(shadeColor );
            } else {
                c.setBackground(Color.white);
            }
        }
        return c;
    }
}
