package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;

/**
 * A simple table holding molecules.
 */
public class SimpleAlchemistMoleculeView extends
        AbstractAlchemistMoleculeView {

    private static final long serialVersionUID = 6429374294058734448L;

    private boolean useCustomLabel = false;

    private final Map<Integer, String> customLabels =
            new HashMap<Integer, String>();

    /**
     * Sets whether the renderer shows the custom labels instead of the
     * molecule numbers.
     * 
     * @param useCustomLabel
     *            -
     */
    public void setUseCustomLabel(final boolean useCustomLabel) {
        this.useCustomLabel = useCustomLabel;
        view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_USE_CUSTOM_LABEL,
                               useCustomLabel);
    }

    /**
     * @return - if custom labels are shown.
     */
    public boolean isUseCustomLabel() {
        return useCustomLabel;
    }

    /**
     * Empty table cstr.
     * 
     * @param row
     *            -
     * @param col
     *            -
     */
    public SimpleAlchemistMoleculeView(final int row, final int col) {
        super(row, col);
        initialize();
    }

    /**
     * Cstr to create an empty table.
     * 
     * @param row
     *            - number of rows
     * @param col
     *            - number of cols
     * @param z
     *            -
     */
    public SimpleAlchemistMoleculeView(final int row,
                                       final int col,
                                       final boolean z) {
        super(row, col, z);
        initialize();
    }

    /**
     * Cstr to create an empty table with custom labels.
     * 
     * @param row
     *            - number of rows
     * @param col
     *            - number of cols
     * @param z
     *            -
     * @param useCustomLabel
     *            -
     */
    public SimpleAlchemistMoleculeView(final int row,
                                       final int col,
                                       final boolean z,
                                       final boolean useCustomLabel) {
        // The z argument is passed to the superclass; useCustomLabel is kept in this view.
        super(row, col, z);
        this.useCustomLabel = useCustomLabel;
        initialize();
    }

    /**
     * 
     * @param row
     *            -
     * @param col
     *            -
     * @param m
     *            -
     */
    public void setMolecule(final int row,
                            final int col,
                            final Molecule m) {

        // Coordinates outside the grid are silently ignored.
        if (row < 0 || col < 0 || row > rowNum - 1 || col > colNum - 1) {
            return;
        }
        dataModel.setValueAt(m, row, col);
    }

    /**
     * Returns a molecule from a table. If there is no molecule, it returns null.
     * 
     * @param row
     *            -
     * @param col
     *            -
     * @return -
     */
    public Molecule getMolecule(final int row, final int col) {

        if (row < 0 || col < 0 || row > rowNum - 1 || col > colNum - 1) {
            return null;
        }

        // Returns null both for coordinates outside the grid and for cells holding something other
        // than a Molecule.
        return 
                ((dataModel.getValueAt(row, col) instanceof Molecule) ? ((Molecule) dataModel.getValueAt(
                                                                                                         row,
                                                                                                         col))
                        : null);
    }

    /**
     * Sets up the table and the client properties used by the renderer.
     */
    @SuppressWarnings("unchecked")
    private void initialize() {
        // The client properties set here drive MoleculeTableCellRenderer. The label-visibility
        // flag is not set here, so labels stay hidden until it is set to true.
        view.setCellSelectionEnabled(false);
        view.setBorder(BorderFactory.createLineBorder(Color.WHITE));
        view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_USE_CUSTOM_LABEL,
                               useCustomLabel);
        view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_CURRENT_ROW_NUM,
                               new Integer(0));
        view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_CUSTOM_LABELS,
                               customLabels);
    }

    /**
     * Sets the background of the table.
     */
    public void setMoleculeBackground(final Color b) {

        view.setBackground(b);
    }

    /**
     * Sets a custom label for a molecule.
     * 
     * @param row
     *            -
     * @param col
     *            -
     * @param label
     *            -
     */
    public void setMoleculeLabel(final int row,
                                 final int col,
                                 final String label) {

        if (row < 0 || col < 0 || row > rowNum - 1 || col > colNum - 1) {
            return;
        }

        // The row-major key row * colNum + col must match the key the renderer looks up with the
        // table's column count.
        customLabels.put(row * colNum + col, label);
    }

}
