package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.gui.MWrapNode;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel for the clustering hierarchy and properties of compounds of a
 * specific g in a MGraph
 *
 */
public class TreeTableModel extends AbstractTableModel implements TreeExpansionListener {
    /** Constant number of columns that does not depend on the properties */
    private static final int CONSTANT_COLUMNS_COUNT = 3;

    /** ID column id */
    private static final int ID_COLUMN = 0;
    /** Compound Count column id */
    private static final int COMPOUND_COUNT_COLUMN = 1;
    /** Structure column id */
    private static final int VIEWER_COLUMN = 2;
    /** Minimum column id */
    private static final int MIN_COLUMN = 3;
    /** Maximum column id */
    private static final int MAX_COLUMN = 4;
    /** Average column id */
    private static final int AVG_COLUMN = 5;
    /** Chart column id */
    private static final int DST_COLUMN = 6;

    /** Default precision */
    public static final int DEFAULT_PRECISION = 2;
    /** The desired precision for number display */
    private int precision = DEFAULT_PRECISION;
    /** Names of the columns according to the properties. */
    private String[] columnNames = null;
    /** Classes of the columns according to the properties. */
    private Class[] columnClasses = null;
    /** To get the values from the main data structure. */
    private JTree tree;

    /** A common DecimalFormat instance. */
    private static DecimalFormat dformat = new DecimalFormat();

    /**
     * Constructs a TableModel from the given tree. The properties in the
     * cluster will be displayed in columns.
     * @param treeView the JTree representing the main data structure.
     */
    public TreeTableModel(JTree treeView) {
        // column names, constant columns plus 4 columns per range property.

        // set the digit number after comma
        dformat.setMaximumFractionDigits(precision);

        // columns for the properties
        MWrapNode root = (MWrapNode)treeView.getModel().getRoot();
        // Each range property adds four columns after the three fixed ones: Min, Max, Avg and
        // Dist; with 2 properties there are 3 + 8 = 11 columns.
        int numOfRangeProperties = root.getPropertyCount();
        columnNames = new String[CONSTANT_COLUMNS_COUNT+numOfRangeProperties*4];

        columnNames[ID_COLUMN] = "ID";
        columnNames[COMPOUND_COUNT_COLUMN] = "Compounds";
        columnNames[VIEWER_COLUMN] = "Structure";

        for (int i=0; i<numOfRangeProperties; i++) {
            // Property i starts at column 3 + 4*i, for example property 1 at column 7.
            int colIdx = getColumnIndex(i);
            String propKey = root.getPropertyKey(i);
            columnNames[colIdx] = "Min("+propKey+")";
            columnNames[colIdx+1] = "Max("+propKey+")";
            columnNames[colIdx+2] = "Avg("+propKey+")";
            columnNames[colIdx+3] = "Dist("+propKey+")";
        }

        // column classes
        columnClasses = new Class[CONSTANT_COLUMNS_COUNT+numOfRangeProperties*4];
        columnClasses[ID_COLUMN] = TreeRenderer.class;
        columnClasses[COMPOUND_COUNT_COLUMN] = String.class;
        columnClasses[VIEWER_COLUMN] = MViewPane.class;

        for (int i=0; i < numOfRangeProperties; i++) {
            int colIdx = getColumnIndex(i);
            columnClasses[colIdx] = String.class;
            columnClasses[colIdx+1] = String.class;
            columnClasses[colIdx+2] = String.class;
            // Only the Dist column is a ChartPanel and so editable; Min, Max and Avg are read-only
            // text.
            columnClasses[colIdx+3] = ChartPanel.class;
        }
        tree = treeView;
        // The table is refreshed on every expand or collapse because the row count follows the
        // visible tree rows.
        tree.addTreeExpansionListener(this);
    }

    public void finalize() throws Throwable{
        super.finalize(); // super class's finalize
        tree.removeTreeExpansionListener(this);
        tree = null;
    }

    /** event fired when node is expanded */
    public void treeExpanded(TreeExpansionEvent event) {
        fireTableDataChanged();
    }
    /** event fired when node is collapsed */
    public void treeCollapsed(TreeExpansionEvent event) {
        fireTableDataChanged();
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {
        // constant number + 4 columns per range property
        return columnNames.length;

    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() {
        // Tree row 0 is the root, which has no table row, so an expanded root with 5 visible
        // children gives 5 rows.
        return tree.getRowCount()-1;
    }

    /**
     * Formats a given number to adjust it to the desired precision.
     * @param value the value to format.
     * @return the formatted value.
     */
    public static String format(Object value) {
        if(value == null) return "";

        try {
          // dformat is static and shared, so precision set on one model changes the output of
          // every model.
          return dformat.format(value);
        } catch (Exception e) {
           // value was not a number, but a String
           return value.toString();
        }
    }

    /**
     * Gets the precision.
     * @return the precision.
     */
    public int getPrecision() {

        return precision;
    }

    /**
     * Sets the precision.
     * @param newPrecision the precision to be set.
     */
    public void setPrecision(int newPrecision) {
        precision = newPrecision;
        // A precision of 2 turns 3.14159 into "3.14"; trailing zeros are dropped, so 2.5 stays
        // "2.5".
        dformat.setMaximumFractionDigits(precision);
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAt(int row, int col) {
        // add 1 to row because of the common rootnode, so that
        // rows start from the second element
        row++;

        MWrapNode tmpwrapnod = (MWrapNode) tree.getPathForRow(row).getLastPathComponent();
        MBaseNode tmpnod = tmpwrapnod.getNode();
        Molecule tmpmol = tmpnod.getMolecule();
        // cluster head row returns one null value - for now not a leaf
        if (tmpmol == null) {
            // A node without a molecule shows null in every column.
            return null;
        }

        // index of the property
        int propIdx = col > VIEWER_COLUMN ? getPropertyIndex(col) : -1;

        // find out which attribute of he node will be shown
        switch(getColumnIdentifier(col)) {
            case ID_COLUMN:
                String tmp = tmpnod.hasChildren() ?
                    String.valueOf(tmpnod.getID()) : tmpnod.getProperty("ID");
                return tmp == null ? "" : tmp;
            case COMPOUND_COUNT_COLUMN:
                return String.valueOf(tmpnod.getLeafNodeCount());
            case VIEWER_COLUMN:
                return tmpwrapnod.getViewPane();
            case MIN_COLUMN:
                try {
                    // Leaves have no children, so Min and Max are empty for them, while Avg falls
                    // back to the leaf's own value.
                    return tmpwrapnod.getChildCount() != 0 ?
                      format(tmpwrapnod.getPropertyMin(propIdx)) : "";
                } catch (IllegalArgumentException e) {
                    return "";
                }
            case MAX_COLUMN:
                try {
                    return tmpwrapnod.getChildCount() != 0 ?
                      format(tmpwrapnod.getPropertyMax(propIdx)) : "";
                } catch (IllegalArgumentException e) {
                    return "";
                }
            case AVG_COLUMN:
                try {
                    return tmpwrapnod.getChildCount() != 0 ?
                      format(tmpwrapnod.getPropertyAverage(propIdx))
                      : format(tmpwrapnod.getProperty(propIdx));
                } catch (IllegalArgumentException e) {
                    return "";
                }
            case DST_COLUMN:
                return new ChartPanel(tmpwrapnod, propIdx);
            default:
                return null;
        }
    }

    /**
     * Returns the index of the given property.
     * @param columnIndex the index of the column in the column array.
     * @return the assigned index of the property.
     */
    private int getPropertyIndex(int columnIndex) {
        // Worked example: columns 7 to 10 all give property 1, as (7-3)/4 = 1 and (10-3)/4 = 1.
        return (columnIndex - CONSTANT_COLUMNS_COUNT) / 4;
    }

    /**
     * Returns the index of the column for the propertyIdx indexed property
     * @param propertyIndex the index of the property.
     * @return the assigned index of the column in the table.
     */
    private int getColumnIndex(int propertyIndex) {
        return propertyIndex * 4 + CONSTANT_COLUMNS_COUNT;
    }

    /**
     * Returns the columIdentifier of the column
     * @param columnIndex the index of the column
     * @return the internal ID of the column.
     */
    private int getColumnIdentifier(int columnIndex) {
        switch (columnIndex) {
            case ID_COLUMN:
                return ID_COLUMN;
            case COMPOUND_COUNT_COLUMN:
                return COMPOUND_COUNT_COLUMN;
            case VIEWER_COLUMN:
                return VIEWER_COLUMN;
            default:
                // The remainder picks the column within a property's group of four; for column 9,
                // (9-3)%4 = 2 gives AVG_COLUMN.
                int c = (columnIndex - CONSTANT_COLUMNS_COUNT) % 4;
                switch (c) {
                    case 0:
                        return MIN_COLUMN;
                    case 1:
                        return MAX_COLUMN;
                    case 2:
                        return AVG_COLUMN;
                    default:
                        return DST_COLUMN;
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Class getColumnClass(int columnIndex) {
        return columnClasses[columnIndex];
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(int row, int column){
        // every column that is not a String column is editable
        return getColumnClass(column) != String.class;
    }

    /**
     * Sets the underlying tree to null.
     */
    public void destroyModel() {
        // After this, getRowCount and getValueAt throw NullPointerException until a new tree is
        // set.
        tree = null;
    }
}
