package beldetia.jchem.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Advanced file export options dialog.
 * The user can decide to export structure information to JTF or not.
 * The JTF delimiter and quotation marks are also selected here.
 * The line separator character that best fits the user's operating system is
 * selected by default. Other system choices are also offered.
 *
 */
public class FileExportOptionsDialog extends JDialog {
  
  JPanel panel1 = new JPanel();
  JPanel jPanel1 = new JPanel();
  JButton jButton1 = new JButton();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel4 = new JPanel();
  JPanel jPanel5 = new JPanel();
  JLabel jLabel1 = new JLabel();
  JRadioButton jRadioButton1 = new JRadioButton();
  JRadioButton jRadioButton2 = new JRadioButton();
  JRadioButton jRadioButton3 = new JRadioButton();
  JRadioButton jRadioButton4 = new JRadioButton();
  ButtonGroup buttonGroup1 = new ButtonGroup();
  JComboBox jComboBox1 = new JComboBox();
  JComboBox jComboBox2 = new JComboBox();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  int format;
  String eol;
  String delimiter;
  String quotation;
  boolean okPressed = false;
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  GridBagLayout gridBagLayout6 = new GridBagLayout();
  JCheckBox jCheckBox1 = new JCheckBox();
  GridBagLayout gridBagLayout7 = new GridBagLayout();
  
  /**
   * Creates the dialog.
   * 
   * @param frame the parent frame of this dialog
   * @param title the title of the dialog
   * @param modal <CODE>true</CODE> if the dialog is modal
   * @param format the export file format
   */ 
  public FileExportOptionsDialog(Frame frame, String title, boolean modal, int format) {
    super(frame, title, modal);
    this.format = format;
    // Layout errors are printed rather than thrown, so the dialog is still created even if jbInit
    // fails partway.
    try {
      jbInit();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  void jbInit() throws Exception {
    panel1.setLayout(gridBagLayout1);
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        // Focus is requested after the window opens, because a component must be showing before it
        // can take focus.
        this_windowOpened(e);
      }
    });
    jPanel1.setBorder(BorderFactory.createEtchedBorder());
    jPanel1.setLayout(gridBagLayout3);
    jButton1.setText("OK");
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    jPanel2.setBorder(BorderFactory.createEtchedBorder());
    jPanel2.setLayout(gridBagLayout2);
    jPanel3.setBorder(BorderFactory.createEtchedBorder());
    jPanel3.setLayout(gridBagLayout5);
    jPanel4.setBorder(BorderFactory.createEtchedBorder());
    jPanel4.setLayout(gridBagLayout4);
    jPanel5.setBorder(BorderFactory.createEtchedBorder());
    jPanel5.setLayout(gridBagLayout6);
    jLabel1.setToolTipText("");
    jLabel1.setText("End Of Line character:");
    jRadioButton1.setToolTipText("");
    jRadioButton1.setSelected(true);
    jRadioButton1.setText("Default for this OS");
    jRadioButton2.setToolTipText("");
    jRadioButton2.setText("Unix:  \\n");
    jRadioButton3.setToolTipText("");
    jRadioButton3.setText("Windows:  \\r\\n");
    jRadioButton4.setToolTipText("");
    jRadioButton4.setText("Macintosh:  \\r");
    jLabel2.setToolTipText("");
    jLabel2.setText("JTF options");
    jLabel3.setToolTipText("");
    jLabel3.setText("Delimiter character");
    jLabel4.setToolTipText("");
    jLabel4.setText("Quotation mark");
    jComboBox1.setMinimumSize(new Dimension(60, 22));
    jComboBox2.setMinimumSize(new Dimension(60, 22));
    jCheckBox1.setToolTipText("");
    jCheckBox1.setSelected(true);
    jCheckBox1.setText("Export structure information");
    jCheckBox1.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        jCheckBox1_itemStateChanged(e);
      }
    });
    panel1.setMaximumSize(new Dimension(87500, 33700));
    panel1.setMinimumSize(new Dimension(550, 500));
    panel1.setPreferredSize(new Dimension(550, 500));
    getContentPane().setLayout(gridBagLayout7);
    buttonGroup1.add(jRadioButton1);
    buttonGroup1.add(jRadioButton2);
    buttonGroup1.add(jRadioButton3);
    buttonGroup1.add(jRadioButton4);
    this.getContentPane().add(panel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    panel1.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 98, 7));
    jPanel1.add(jPanel4, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 240, 0));
    jPanel4.add(jRadioButton1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 10), 0, 0));
    jPanel1.add(jPanel3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 7, 10), 241, 0));
    jPanel3.add(jRadioButton2, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 10), 0, 0));
    jPanel3.add(jRadioButton3, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 10), 0, 0));
    jPanel3.add(jRadioButton4, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 10), 0, 0));
    panel1.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    jPanel2.add(jLabel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 12, 5, 0), 0, 0));
    jPanel2.add(jPanel5, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 10, 12), 251, -3));
    jPanel5.add(jLabel3, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 9, 0));
    jPanel5.add(jLabel4, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 15, 0));
    jPanel5.add(jComboBox1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(8, 10, 0, 10), 15, 0));
    jPanel5.add(jComboBox2, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 0, 10), 15, 0));
    jPanel5.add(jCheckBox1, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    panel1.add(jButton1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 30, 10));
    // Index 3 makes tab the default delimiter, which is mapped to "\t" when OK is pressed.
    if (format == 4) {
      jComboBox1.addItem(";");
      jComboBox1.addItem(":");
      jComboBox1.addItem(",");
      jComboBox1.addItem("{tab}");
      jComboBox1.addItem("{space}");
      jComboBox1.setSelectedIndex(3);
      jComboBox2.addItem("\"");
      jComboBox2.addItem("'");
    } else {
      jComboBox1.setEnabled(false);
      jComboBox2.setEnabled(false);
      jLabel2.setEnabled(false);
      jLabel3.setEnabled(false);
      jLabel4.setEnabled(false);
      jCheckBox1.setEnabled(false);
    }
  }
  
  void jButton1_actionPerformed(ActionEvent e) {
    okPressed = true;
    // The four buttons share one group, so exactly one of these assignments takes effect.
    if (jRadioButton1.isSelected()) eol = System.getProperty("line.separator");
    if (jRadioButton2.isSelected()) eol = "\n";
    if (jRadioButton3.isSelected()) eol = "\r\n";
    if (jRadioButton4.isSelected()) eol = "\r";
    
    // These indices follow the item order added in jbInit for format 4; any change to that list
    // must be mirrored here. For other formats the box is empty, the index is -1 and delimiter
    // stays null.
    switch (jComboBox1.getSelectedIndex()) {
      case 0: delimiter = ";";
        break;
      case 1: delimiter = ":";
        break;
      case 2: delimiter = ",";
        break;
      case 3: delimiter = "\t";
        break;
      case 4: delimiter = " ";
        break;
    }
    // Null when the format is not 4, because the quotation box then has no items.
    quotation = (String)jComboBox2.getSelectedItem();
    // The dialog is only hidden, so the caller can still read the chosen values after it returns.
    hide();
  }
  
//	Returns if the dialog was closed with OK or not
  boolean okPressed() {
    return okPressed;
  }
  
  void this_windowOpened(WindowEvent e) {
    jButton1.requestFocus();
  }
  
  /**
   * Returns the selected End Of Line character.
   *
   * @return the selected End Of Line character
   */
  public String getEol() {
    return eol;
  }
  
  /**
   * Returns the selected delimiter character. (For JTF export)
   *
   * @return the selected delimiter character
   */
  public String getDelimiter() {
    return delimiter;
  }
  
  /**
   * Returns the selected quotation mark. (For JTF export)
   *
   * @return the selected quotation mark
   */
  public String getQuotation() {
    return quotation;
  }
  
  /**
   * Returns <CODE>true</CODE> if structure information has to be exported to JTF.
   * (The structure information will be in the file.)
   *
   * @return <CODE>true</CODE> if structure information has to be exported
   */
  public boolean isJTFStructureNeeded() {
    return jCheckBox1.isSelected();
  }
  
  void jCheckBox1_itemStateChanged(ItemEvent e) {
    // Declining the confirmation reselects the box, which fires this listener again with SELECTED,
    // so no second prompt appears.
    if (e.getStateChange() == ItemEvent.DESELECTED) {
      int answer = JOptionPane.showConfirmDialog(this,
      "Omitting structure makes file incompatible for JTF import.\nAre you sure you want to export without" +
              " strucures?","",JOptionPane.YES_NO_OPTION);
      // Only YES (0) accepts the unchecked state; NO or closing the prompt restores it.
      if (answer != JOptionPane.YES_OPTION) jCheckBox1.setSelected(true);
    }
  }
}
