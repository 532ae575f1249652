/*
 * Asks for two integers, a row count and a column count, in a small dialog whose text fields start
 * with the values given to the constructor. Pressing OK parses both fields into the rows and
 * columns fields and then hides the dialog. Callers read the result through getRows and
 * getColumns, which return the starting values until a parse succeeds.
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
import javax.swing.JTextField;

/**
 * Dialog to select the number of rows and columns of a table
 *
 */
public class LayoutDialog13 extends JDialog {
  private int                              rows              = 0;
  private int                              columns           = 0;

  private JTextField                       rowSpinner        = null;
  private JTextField                       columnSpinner     = null;


  public LayoutDialog13(int r, int c) {
    try {
      rows = r;
      columns = c;
      // Any exception thrown while building the components is only printed, so the constructor
      // still returns a dialog that may be only partly built.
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

    gc.fill = GridBagConstraints.HORIZONTAL;

    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    cp.add(new JLabel("Rows:"), gc);
    gc.gridy++;
    cp.add(new JLabel("Columns:"), gc);
    gc.gridx = 1;
    gc.gridy = 0;
    gc.weightx = 1.0;
    gc.weighty = 1.0;
    cp.add(rowSpinner = getSpinner(rows), gc);
    gc.gridy++;
    cp.add(columnSpinner = getSpinner(columns), gc);
    gc.gridy++;
    // NONE together with SOUTHEAST keeps the OK button at its preferred size in the lower right of
    // the third row, instead of stretching it to the column width.
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.SOUTHEAST;
    cp.add(getOKButton(), gc);

    pack();
    // Replaces the size computed by pack with a fixed 200 by 100 pixels.
    setSize(new Dimension(200, 100));
    setResizable(false);
  }

  private JTextField getSpinner(int value) {
    JTextField spinner = new JTextField("" + value, 6);
    return spinner;
  }


  private JButton getOKButton() {
    JButton button = new JButton("OK");

    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        LayoutDialog13.this.okPressed();
      }
    });
    return button;
  }

  private void okPressed() {
    String rowString = rowSpinner.getText().trim();
    String columnString = columnSpinner.getText().trim();
    
    try{
      // On a parse failure the message is shown, the method returns and the dialog stays open. If
      // rows parses but columns fails, rows already holds the new value.
      rows = new Integer(rowString).intValue(); 
    } catch (NumberFormatException e) {
      MessageDialog.showMessage(this, "Wrong number format for rows : " + rowString);
      return;
    } 
    try{
      columns = new Integer(columnString).intValue(); 
    } catch (NumberFormatException e) {
      MessageDialog.showMessage(this, "Wrong number format for columns : " + columnString);
      return;
    } 
    this.hide();
  }
}
