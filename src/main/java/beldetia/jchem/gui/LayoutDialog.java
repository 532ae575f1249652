/*
 * Asks for table row and column counts with two spinners limited to 1 to 10, starting from the
 * values given to the constructor. Pressing OK copies the spinner values into the fields and hides
 * the dialog. getRows and getColumns then return those values, or the constructor's values if OK
 * was never pressed.
 */
package beldetia.jchem.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class LayoutDialog extends JDialog {

    /**
     * Both stay 0 with the no-argument constructor, which builds no spinners.
     */
    private int rows = 0;
    private int columns = 0;
    private JSpinner rowSpinner = null;
    private JSpinner columnSpinner = null;

    /**
     * Creates a dialog without any components.
     */
    public LayoutDialog() {
    }

    public LayoutDialog(int rows, int columns) {
        // Initial values outside 1 to 10 make SpinnerNumberModel throw. That error is printed here
        // rather than thrown, so the dialog may be left incomplete.
        try {
            this.rows = rows;
            this.columns = columns;
            init();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    private void init() throws Exception {
        setTitle("Table dimensions");
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        // Column 0 holds the labels at weight 0. Column 1 takes all extra space with weight 1.
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 0;
        gc.weighty = 0;
        cp.add(new JLabel("Rows:"), gc);
        gc.gridy++;
        cp.add(new JLabel("Columns:"), gc);
        gc.gridx = 1;
        gc.gridy = 0;
        gc.weightx = 1;
        gc.weighty = 1;
        cp.add(rowSpinner = getSpinner(rows), gc);
        gc.gridy++;
        cp.add(columnSpinner = getSpinner(columns), gc);
        gc.gridy++;
        // The OK button sits in row 2 of column 1, at its natural size, anchored bottom-right.
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.SOUTHEAST;
        cp.add(getOKButton(), gc);
        pack();
        // The fixed 200x100 size overrides the size computed by pack.
        setSize(new Dimension(200, 100));
        setResizable(false);
    }

    private JSpinner getSpinner(int value) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, 1, 10, 1));
        return spinner;
    }

    private JButton getOKButton() {
        JButton button = new JButton("OK");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed();
            }
        });
        return button;
    }

    private void okPressed() {
        // The values are Integer because the model was built from int arguments.
        rows = ((Integer)rowSpinner.getModel().getValue()).intValue();
        columns = ((Integer)columnSpinner.getModel().getValue()).intValue();
        // Hiding keeps the dialog object, so callers can read getRows and getColumns afterwards.
        hide();
    }
}
