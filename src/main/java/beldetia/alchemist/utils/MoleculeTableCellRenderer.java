package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The class is a specialized cell renderer for tables displaying beldetia
 * molecules.
 */
public class MoleculeTableCellRenderer extends JComponent implements
        TableCellRenderer {

    private static final long serialVersionUID = -6909830842650161321L;

    /** The molecule the renderer should draw. */
    private Molecule molecule;

    /** A JPanel for containing the molecule and label. */
    private JPanel panel = new JPanel();

    /** A label used to show some information above the molecule. */
    private JLabel label = new JLabel();

    /** Boolean used for unboxing. */
    private Boolean useCustomLabel;

    /** Boolean used for unboxing. */
    private Boolean isLabelVisible;

    /** Labels displayed above the molecule. */
    private Map<Integer, String> customLabels;

    /** Display options for the molecule. */
    private int dispOpts = 8393045;

    /** Key used by the renderer. */
    public static final String PROPERTY_KEY_IS_LABEL_VISIBLE =
            "MoleculeTableCellRenderer_isLabelVisible";

    /** Key used by the renderer. */
    public static final String PROPERTY_KEY_CURRENT_ROW_NUM =
            "MoleculeTableCellRenderer_CurrentRowNum";

    /** Key used by the renderer. */
    public static final String PROPERTY_KEY_MOLECULE_COUNT =
            "MoleculeTableCellRenderer_MoleculeCount";

    /** Key used by the renderer. */
    public static final String PROPERTY_KEY_USE_CUSTOM_LABEL =
            "MoleculeTableCellRenderer_IsCustomLabelVisible";

    /** Key used by the renderer. */
    public static final String PROPERTY_KEY_CUSTOM_LABELS =
            "MoleculeTableCellRenderer_CustomLabels";

    /**
     * Main constructor.
     *
     */
    public MoleculeTableCellRenderer() {
        super();
        // The panel stacks the label above this component, and the panel is what the table shows,
        // so the molecule is painted below its label.
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        label = new JLabel();
        label.setAlignmentX(0.5f);
        panel.add(label);
        panel.add(this);
    }

    /**
     * @param g
     *            A graphics object to draw to.
     */
    @Override
    public void paintComponent(final Graphics g) {
        super.paintComponent(g);
        if (molecule != null) {
            AlchemistMoleculePainter.drawMolecule(0,
                                                  0,
                                                  molecule,
                                                  g,
                                                  getSize(),
                                                  dispOpts);
        }
    }

    /**
     * @return Display options for the molecule renderer.
     */
    public int getDispOpts() {
        return dispOpts;
    }

    /**
     * @param dispOpts
     *            Display options for the molecule renderer.
     */
    public void setDispOpts(final int dispOpts) {
        this.dispOpts = dispOpts;
    }

    /**
     * 
     * {@inheritDoc}
     * @see javax.swing.table.TableCellRenderer
     *      #getTableCellRendererComponent(javax.swing.JTable, java.lang.Object,
     *      boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(final JTable table,
                                                   final Object value,
                                                   final boolean isSelected,
                                                   final boolean hasFocus,
                                                   final int row,
                                                   final int column) {
        if (isSelected) {
            panel.setBorder(BorderFactory.createLineBorder(Color.BLUE));
        } else {
            panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }

        // The same renderer instance is reused for every cell, so the molecule and label are set
        // again on each call before the panel is returned.
        molecule = (Molecule) value;

        // Custom label is shown only if the label is visible
        isLabelVisible =
                (Boolean) table
                        .getClientProperty(PROPERTY_KEY_IS_LABEL_VISIBLE);
        // Labels appear only when the table's client property is Boolean.TRUE; a missing property
        // hides them.
        if (isLabelVisible != null && isLabelVisible) {
            if (molecule != null) {
                useCustomLabel =
                        (Boolean) table
                                .getClientProperty(PROPERTY_KEY_USE_CUSTOM_LABEL);
                if (useCustomLabel != null && useCustomLabel) {
                    customLabels =
                            (Map<Integer, String>) table
                                    .getClientProperty(PROPERTY_KEY_CUSTOM_LABELS);
                    if (customLabels != null) {
                        // getting custom label of a molecule
                        String customLabel =
                                customLabels.get(row * table.getColumnCount()
                                        + column);
                        label.setText(customLabel == null ? "" : customLabel);
                    } else {
                        label.setText("");
                    }
                } else {
                    Integer currentRowNum =
                            (Integer) table
                                    .getClientProperty(PROPERTY_KEY_CURRENT_ROW_NUM);
                    Integer moleculeCount =
                            (Integer) table
                                    .getClientProperty(PROPERTY_KEY_MOLECULE_COUNT);
                    String txt = null;
                    if (currentRowNum != null) {
                        // Shows a 1-based running number offset by currentRowNum times the column
                        // count. For example, an offset of 5 rows with 3 columns puts the cell at
                        // row 0, column 2 at 18.
                        txt =
                                String.valueOf(currentRowNum * table.getColumnCount()
                                        + row
                                        * table.getColumnCount()
                                        + column + 1);
                    }
                    // Produces text like "[ 18/40 ]"; the "/count" part is left out when there is
                    // no molecule count.
                    label.setText(txt == null ? "" : "[ "
                            + txt
                            + (moleculeCount == null ? "" : "/"
                                    + String.valueOf(moleculeCount)) + " ]");
                }
            } else {
                label.setText("");
            }
        } else {
            label.setText("");
        }
        return panel;
    }

}
