/*
 * Shows a dialog for export options and holds the user's choices: the end-of-line string, the
 * delimiter, the quotation mark and whether structures are written. The constructor stores the
 * format, builds the components in jbInit and packs the dialog. The caller shows it, then reads
 * okPressed() and the getters once it is hidden. eol, delimiter and quotation are set only in
 * okButton_actionPerformed, so they stay null if the dialog is closed any other way. The
 * delimiter, quotation and structure controls are filled only when the format is 4; for any other
 * format they are disabled and left empty.
 */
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
  
  JPanel contentPanel = new JPanel();
  JPanel eolPanel = new JPanel();
  JButton okButton = new JButton();
  JPanel jtfPanel = new JPanel();
  JPanel systemEolPanel = new JPanel();
  JPanel defaultEolPanel = new JPanel();
  JPanel jtfSettingsPanel = new JPanel();
  JLabel eolLabel = new JLabel();
  JRadioButton defaultEolRadioButton = new JRadioButton();
  JRadioButton unixEolRadioButton = new JRadioButton();
  JRadioButton windowsEolRadioButton = new JRadioButton();
  JRadioButton macEolRadioButton = new JRadioButton();
  ButtonGroup eolButtonGroup = new ButtonGroup();
  JComboBox delimiterComboBox = new JComboBox();
  JComboBox quotationComboBox = new JComboBox();
  JLabel jtfOptionsLabel = new JLabel();
  JLabel delimiterLabel = new JLabel();
  JLabel quotationLabel = new JLabel();
  /**
   * Export format from the constructor; jbInit checks it against 4 to decide whether the delimiter
   * and quotation combo boxes get items or are disabled.
   */
  int format;
  /**
   * eol, delimiter and quotation are null until OK is pressed, and are then derived from the
   * selected controls.
   */
  String eol;
  String delimiter;
  String quotation;
  /**
   * Becomes true only through the OK button; closing the window any other way leaves it false.
   */
  boolean okPressed = false;
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  GridBagLayout gridBagLayout6 = new GridBagLayout();
  JCheckBox structureCheckBox = new JCheckBox();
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
    // Must be set before jbInit runs, because jbInit reads format when it fills the combo boxes.
    this.format = format;
    // If building the layout throws, the exception is printed and the dialog still exists, though
    // it may be only partly built.
    try {
      jbInit();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  void jbInit() throws Exception {
    contentPanel.setLayout(gridBagLayout1);
    // When the window opens, focus moves to the OK button.
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        this_windowOpened(e);
      }
    });
    eolPanel.setBorder(BorderFactory.createEtchedBorder());
    eolPanel.setLayout(gridBagLayout3);
    okButton.setText("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okButton_actionPerformed(e);
      }
    });
    jtfPanel.setBorder(BorderFactory.createEtchedBorder());
    jtfPanel.setLayout(gridBagLayout2);
    systemEolPanel.setBorder(BorderFactory.createEtchedBorder());
    systemEolPanel.setLayout(gridBagLayout5);
    defaultEolPanel.setBorder(BorderFactory.createEtchedBorder());
    defaultEolPanel.setLayout(gridBagLayout4);
    jtfSettingsPanel.setBorder(BorderFactory.createEtchedBorder());
    jtfSettingsPanel.setLayout(gridBagLayout6);
    eolLabel.setToolTipText("");
    eolLabel.setText("End Of Line character:");
    defaultEolRadioButton.setToolTipText("");
    // Selecting the default button here, together with the button group, means one end-of-line
    // choice is always selected, so eol is always assigned on OK.
    defaultEolRadioButton.setSelected(true);
    defaultEolRadioButton.setText("Default for this OS");
    unixEolRadioButton.setToolTipText("");
    unixEolRadioButton.setText("Unix:  \\n");
    windowsEolRadioButton.setToolTipText("");
    windowsEolRadioButton.setText("Windows:  \\r\\n");
    macEolRadioButton.setToolTipText("");
    macEolRadioButton.setText("Macintosh:  \\r");
    jtfOptionsLabel.setToolTipText("");
    jtfOptionsLabel.setText("JTF options");
    delimiterLabel.setToolTipText("");
    delimiterLabel.setText("Delimiter character");
    quotationLabel.setToolTipText("");
    quotationLabel.setText("Quotation mark");
    delimiterComboBox.setMinimumSize(new Dimension(60, 22));
    quotationComboBox.setMinimumSize(new Dimension(60, 22));
    structureCheckBox.setToolTipText("");
    structureCheckBox.setSelected(true);
    structureCheckBox.setText("Export structure information");
    structureCheckBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        structureCheckBox_itemStateChanged(e);
      }
    });
    contentPanel.setMaximumSize(new Dimension(87500, 33700));
    contentPanel.setMinimumSize(new Dimension(550, 500));
    contentPanel.setPreferredSize(new Dimension(550, 500));
    getContentPane().setLayout(gridBagLayout7);
    eolButtonGroup.add(defaultEolRadioButton);
    eolButtonGroup.add(unixEolRadioButton);
    eolButtonGroup.add(windowsEolRadioButton);
    eolButtonGroup.add(macEolRadioButton);
    // The content panel stacks three rows: the end-of-line panel, the JTF settings panel and the
    // OK button, anchored to the lower right.
    this.getContentPane().add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    contentPanel.add(eolPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    eolPanel.add(eolLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 98, 7));
    eolPanel.add(defaultEolPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 240, 0));
    defaultEolPanel.add(defaultEolRadioButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 10), 0, 0));
    eolPanel.add(systemEolPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 7, 10), 241, 0));
    systemEolPanel.add(unixEolRadioButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 10), 0, 0));
    systemEolPanel.add(windowsEolRadioButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 10), 0, 0));
    systemEolPanel.add(macEolRadioButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 10), 0, 0));
    contentPanel.add(jtfPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    jtfPanel.add(jtfOptionsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 12, 5, 0), 0, 0));
    jtfPanel.add(jtfSettingsPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 10, 12), 251, -3));
    jtfSettingsPanel.add(delimiterLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 9, 0));
    jtfSettingsPanel.add(quotationLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 15, 0));
    jtfSettingsPanel.add(delimiterComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(8, 10, 0, 10), 15, 0));
    jtfSettingsPanel.add(quotationComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 0, 10), 15, 0));
    jtfSettingsPanel.add(structureCheckBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    contentPanel.add(okButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 30, 10));
    // The order of these items must match the switch in okButton_actionPerformed: the displayed
    // "{tab}" at index 3 maps to "\t" and "{space}" at index 4 maps to " ". Index 3 is the
    // default, so the delimiter is a tab unless the user changes it.
    if (format == 4) {
      delimiterComboBox.addItem(";");
      delimiterComboBox.addItem(":");
      delimiterComboBox.addItem(",");
      delimiterComboBox.addItem("{tab}");
      delimiterComboBox.addItem("{space}");
      delimiterComboBox.setSelectedIndex(3);
      // The quotation items are returned as they are by getQuotation, with no mapping.
      quotationComboBox.addItem("\"");
      quotationComboBox.addItem("'");
    } else {
      // Here the combo boxes stay empty, so on OK getSelectedIndex gives -1, no case matches and
      // delimiter stays null; getSelectedItem gives null for quotation.
      delimiterComboBox.setEnabled(false);
      quotationComboBox.setEnabled(false);
      jtfOptionsLabel.setEnabled(false);
      delimiterLabel.setEnabled(false);
      quotationLabel.setEnabled(false);
      structureCheckBox.setEnabled(false);
    }
  }
  
  void okButton_actionPerformed(ActionEvent e) {
    okPressed = true;
    // The four buttons share one group, so exactly one of these checks is true and the last three
    // never overwrite each other.
    if (defaultEolRadioButton.isSelected()) eol = System.getProperty("line.separator");
    if (unixEolRadioButton.isSelected()) eol = "\n";
    if (windowsEolRadioButton.isSelected()) eol = "\r\n";
    if (macEolRadioButton.isSelected()) eol = "\r";
    
    // Maps the combo index to the real character; for example index 4, shown as "{space}", gives "
    // ". An index of -1 from an empty box matches no case.
    switch (delimiterComboBox.getSelectedIndex()) {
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
    // Null when the quotation combo box has no items, that is, when the format is not 4.
    quotation = (String)quotationComboBox.getSelectedItem();
    // Hiding the dialog lets a modal show call in the caller return, so the caller can then read
    // okPressed and the getters.
    hide();
  }
  
//	Returns if the dialog was closed with OK or not
  boolean okPressed() {
    return okPressed;
  }
  
  void this_windowOpened(WindowEvent e) {
    okButton.requestFocus();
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
    // Reads the checkbox directly rather than a value stored on OK, so it answers even after a
    // cancel. The box starts selected and is only disabled for formats other than 4, so in that
    // case this returns true.
    return structureCheckBox.isSelected();
  }
  
  void structureCheckBox_itemStateChanged(ItemEvent e) {
    // Only deselection asks for confirmation. Any answer but Yes, including closing the prompt,
    // selects the box again. That fires a SELECTED event, which this check ignores, so the prompt
    // does not repeat.
    if (e.getStateChange() == ItemEvent.DESELECTED) {
      int answer = JOptionPane.showConfirmDialog(this,
      "Omitting structure makes file incompatible for JTF import.\nAre you sure you want to export without" +
              " strucures?","",JOptionPane.YES_NO_OPTION);
      if (answer != JOptionPane.YES_OPTION) structureCheckBox.setSelected(true);
    }
  }
}
