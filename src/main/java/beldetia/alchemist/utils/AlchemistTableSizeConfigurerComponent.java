package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lets the user pick a row and column count with two sliders, shows a preview grid, and reports
 * the choice through the listener when the apply label is clicked.
 */
public class AlchemistTableSizeConfigurerComponent extends JPanel {

    /** Serial Version UID */
    private static final long serialVersionUID = 9173737079514680200L;

    /** Default value of the initial columnnumber. */
    private static final int DEFAULT_INITIAL_COL_NUM = 1;

    /** Default value of the initial row number. */
    private static final int DEFAULT_INITAL_ROW_NUM = 1;

    /** Default value of the maximal columnnumber. */
    private static final int DEFAULT_MAX_COL_NUM = 10;

    /** Default value of the maximal row number. */
    private static final int DEFAULT_MAX_ROW_NUM = 10;

    /** The maximal row number. */
    private final int maxRows;

    /** The maximal column number. */
    private final int maxCols;

    /** The number of currently used rows. */
    private int currentRows;

    /** The number of currently used columns. */
    private int currentCols;

    /** A simple view panel of the table by painting small rectangles. */
    private JPanel viewPanel = null;

    /** The row number indicatingslider. */
    private JSlider rowSlider = null;

    /** The column number indicatingslider. */
    private JSlider colSlider = null;

    /** A simple label indicating the size numerically. */
    private JLabel sizeLabel = null;

    /** The apply label to ensure the new number of columns. */
    private JLabel applyLabel = null;

    /** The action listener which sends the click event of the apply label. */
    private ActionListener listener = null;

    /** Creates the table size configurer component with some default values. 
     * 
     * @param listener The action listener which reacts to the change events.
     */
    public AlchemistTableSizeConfigurerComponent(ActionListener listener) {
        this(listener, DEFAULT_MAX_ROW_NUM, DEFAULT_MAX_COL_NUM);
    }

    /** Creates the table size configurer component.
     * 
     * @param listener The action listener which reacts to the change events.
     * @param maxRow The maximal row number.
     * @param maxCol The maximal column number.
     */
    public AlchemistTableSizeConfigurerComponent(ActionListener listener, int maxRow, int maxCol) {
        this(listener, DEFAULT_INITAL_ROW_NUM, DEFAULT_INITIAL_COL_NUM, maxRow, maxCol);
    }

    /** Creates the table size configurer component. 
     * 
     * @param listener The action listener which reacts to the change events.
     * @param currentRow The number of currently used rows.
     * @param currentCol The number of currently used columns.
     * @param maxRow The maximal row number.
     * @param maxCol The maximal column number.
     */
    public AlchemistTableSizeConfigurerComponent(ActionListener listener, int currentRow, int currentCol,
                                                 int maxRow, int maxCol) {

        // currentRow must be within 1 to maxRow and currentCol within 1 to maxCol. Otherwise the
        // JSlider constructor rejects the value.
        this.listener = listener;
        maxRows = maxRow;
        maxCols = maxCol;

        currentRows = currentRow;
        currentCols = currentCol;

        initialize();
    }

    /** Initializes the view. */
    private void initialize() {

        setLayout(new GridBagLayout());

        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.BOTH;
        c1.weightx = 1.0;
        c1.weighty = 1.0;
        c1.gridx = 0;
        c1.gridy = 0;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.VERTICAL;
        c2.gridx = 1;
        c2.gridy = 0;

        GridBagConstraints c3 = new GridBagConstraints();
        c3.fill = GridBagConstraints.HORIZONTAL;
        c3.gridx = 0;
        c3.gridy = 1;

        GridBagConstraints c4 = new GridBagConstraints();
        c4.fill = GridBagConstraints.BOTH;
        c4.gridx = 1;
        c4.gridy = 1;

        GridBagConstraints c5 = new GridBagConstraints();
        c5.gridx = 0;
        c5.gridy = 2;
        c5.gridwidth = 2;

        add(getViewPanel(), c1);
        add(getRowSlider(), c2);
        add(getColSlider(), c3);
        add(getSizeLabel(), c4);
        add(getApplyLabel(), c5);

        setPreferredSize(new Dimension(150, 150));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * This method initializes viewPanel	
     *
     * @return javax.swing.JPanel	
     */
    private JPanel getViewPanel() {
        if (viewPanel == null) {
            viewPanel = new JPanel() {

                private static final long serialVersionUID = 7850325790926997064L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    Graphics2D g2 = (Graphics2D) g.create();

                    // The sliders start at 1, so the divisors are never zero after a refresh. For
                    // a 110 px wide panel and 5 columns, each column is (110 - 10) / 5 = 20 px,
                    // and each cell is drawn 18 px wide to leave a 2 px gap inside a 5 px margin.
                    int colWidth = (viewPanel.getWidth() - 10) / currentCols;
                    int rowHeight = (viewPanel.getHeight() - 10) / currentRows;

                    for (int col = 0; col < currentCols; col++) {
                        for (int row = 0; row < currentRows; row++) {

                            g2.setColor(Color.WHITE);
                            g2.fillRect(col * colWidth + 5, row * rowHeight + 5, colWidth - 2, rowHeight - 2);
                            g2.setColor(Color.DARK_GRAY);
                            g2.drawRect(col * colWidth + 5, row * rowHeight + 5, colWidth - 2, rowHeight - 2);
                        }
                    }

                    g2.dispose();
                }
            };
        }
        return viewPanel;
    }

    /**
     * This method initializes rowSlider	
     *
     * @return javax.swing.JSlider	
     */
    private JSlider getRowSlider() {
        if (rowSlider == null) {
            // Inverted so that 1 sits at the top and dragging down adds rows, matching the grid
            // below.
            rowSlider = new JSlider(JSlider.VERTICAL, 1, maxRows, currentRows);
            rowSlider.setMajorTickSpacing(5);
            rowSlider.setMinorTickSpacing(1);
            // Not focusable, so the sliders change only with the mouse.
            rowSlider.setFocusable(false);
            rowSlider.setInverted(true);

            rowSlider.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    refreshSize();
                }

            });
        }
        return rowSlider;
    }

    /**
     * This method initializes colSlider	
     *
     * @return javax.swing.JSlider	
     */
    private JSlider getColSlider() {
        if (colSlider == null) {
            colSlider = new JSlider(JSlider.HORIZONTAL, 1, maxCols, currentCols);
            colSlider.setMajorTickSpacing(5);
            colSlider.setMinorTickSpacing(1);
            colSlider.setFocusable(false);

            colSlider.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    refreshSize();
                }
            });
        }
        return colSlider;
    }

    /**
     * This method initializes sizeLabel	
     *
     * @return javax.swing.JLabel	
     */
    private JLabel getSizeLabel() {
        if (sizeLabel == null) {
            sizeLabel = new JLabel(currentRows + "x" + currentCols);
        }
        return sizeLabel;
    }

    /** @return The apply label. */
    private JLabel getApplyLabel() {
        if (applyLabel == null) {
            applyLabel = new JLabel("<Click here to Apply>");
            applyLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Fired with id 0 and command "apply"; listeners read the new size through the
                    // getters.
                    listener.actionPerformed(
                            new ActionEvent(AlchemistTableSizeConfigurerComponent.this,
                                            0, "apply"));
                }
            });
        }
        return applyLabel;
    }

    /** Refreshes the size label and the view panel. */
    private void refreshSize() {

        // Both values are read on every change, so either slider brings the label and the preview
        // up to date.
        currentCols = getColSlider().getValue();
        currentRows = getRowSlider().getValue();
        getSizeLabel().setText(currentRows + "x" + currentCols);
        getViewPanel().repaint();
    }

    /** Sets the current column count. 
     * 
     * @param cc The new column count.
     * */
    public void setCurrentColCount(int cc) {
        // The slider's change listener calls refreshSize, so the label and preview follow.
        getColSlider().setValue(cc);
    }

    /** Sets the current row count. */
    public void setCurrentRowCount(int rc) {
        getRowSlider().setValue(rc);
    }

    /** @return The current column count */
    public int getCurrentColCount() {
        return getColSlider().getValue();
    }

    /** @return The current row count */
    public int getCurrentRowCount() {
        return getRowSlider().getValue();
    }
}
