/*
 * Edits two database options, whether structure fields are compressed on import and the commit
 * interval, in a single Advanced tab with Ok and Cancel buttons. setData copies a DatabaseOptions
 * into the widgets before the dialog is shown. After the dialog closes, getData builds a new
 * DatabaseOptions from the widgets, or returns null unless Ok closed it. Ok closes the dialog only
 * when the interval is not 0, and records RET_OK in returnStatus, which getData checks.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Dialog to manipulate database options: structure field compression
 * and commit interval.
 */
public class OptionsDialog extends JDialog { 
  public static final int RET_CANCEL = 0;
  public static final int RET_OK = 1;
  /**
   * Stays RET_CANCEL unless Ok succeeds, so closing the window or pressing Cancel both make
   * getData return null.
   */
  private int returnStatus = RET_CANCEL;
  /**
   * Used only by getData, to load the current options before the widget values are applied.
   */
  private ConnectionHandler conh;
  
  private static final String ILLEGAL_COMMIT_INTERVAL = "Error: commit interval must be 1 or greater";

  private JPanel         westPanel;
  private JPanel         southPanel;
  private JButton        okButton;
  private JTabbedPane tabbedPane;
  private JButton        cancelButton;
  private JPanel      eastPanel;
  private JPanel advancedPanel;
  private JCheckBox compressCheckBox;
  private WholeNumberField commitIntervalTextBox;
    

  public OptionsDialog( Frame parent, boolean modal, ConnectionHandler conh ) {
    super( parent, modal );
    this.conh = conh;
    
    initComponents();
    
    tabbedPane.setTitleAt(0, "Advanced");
    pack();
  }
  
  
  private void initComponents() {
    southPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    tabbedPane = new JTabbedPane();
    advancedPanel = new JPanel();
    eastPanel = new JPanel();
    westPanel = new JPanel();
    compressCheckBox = new JCheckBox();

    setTitle("Options");
    // Closing through the title bar goes to closeDialog, which leaves returnStatus unchanged.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent evt) {
        closeDialog();
      }
    });

    southPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
    okButton.setText( "Ok" );
    okButton.setSelected( true );
    okButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        okButtonActionPerformed();
      }
    } );
    southPanel.add( okButton );

    cancelButton.setText( "Cancel" );
    cancelButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        cancelButtonActionPerformed();
      }
    } );
    southPanel.add( cancelButton );

    getContentPane().add( southPanel, BorderLayout.SOUTH );

    advancedPanel.setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.WEST;
    // The 30-pixel top inset applies to every cell, because the same constraints object is reused
    // for all of them.
    gc.insets = new Insets(30, 10, 10, 10);
        
    JLabel compressLabel = new JLabel("Compress MOL, RXN and SDF formats during import");
    String compressTooltip = "Some file formats are stored in a compressed form in the cd_strcutre field (default).\n" +
        "Unchecking this box will disable this compression.";
    compressLabel.setToolTipText(compressTooltip);
    compressCheckBox.setToolTipText(compressTooltip);
    // gridx and gridy are still RELATIVE here, so the checkbox lands in the top-left cell. The
    // label then goes to column 1 and spans two columns.
    advancedPanel.add(compressCheckBox, gc);
    gc.gridx = 1;
    gc.gridwidth = 2;
    advancedPanel.add(compressLabel, gc);
    
    JLabel commitIntervalLabel = new JLabel("Commit interval:");
    String commitIntervalTooltip = "Commit interval";
    commitIntervalLabel.setToolTipText(commitIntervalTooltip);
    commitIntervalTextBox = new WholeNumberField(50, 6);
    commitIntervalTextBox.setToolTipText(commitIntervalTooltip);
    gc.gridx = 1;
    gc.gridwidth = 1;
    // gridy starts at RELATIVE, which is -1, so two increments place the commit interval row at
    // gridy 1, below the checkbox row.
    gc.gridy++;
    gc.gridy++;
    advancedPanel.add(commitIntervalLabel, gc);
    gc.gridx = 2;
    gc.gridwidth = 1;
    advancedPanel.add(commitIntervalTextBox, gc);
        
    // A stretchable empty box in a far cell with weight 1 takes up all spare space, which keeps
    // the real controls packed at the top left.
    gc.gridx = 99;
    gc.gridy = 99;
    gc.fill = GridBagConstraints.BOTH;
    gc.weightx = 1.0;
    gc.weighty = 1.0;
    advancedPanel.add(Box.createVerticalBox(), gc);

    tabbedPane.addTab("Advanced", null, advancedPanel, "");        
    
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    getContentPane().add(eastPanel, BorderLayout.WEST);
    getContentPane().add(westPanel, BorderLayout.EAST);   
  }

  
  private void cancelButtonActionPerformed() { 
    doClose(RET_CANCEL);
  }

  
  private void okButtonActionPerformed() { 
    // A value of 0 shows the error and leaves the dialog open with returnStatus unchanged.
    if(commitIntervalTextBox.getValue() == 0) {
      MessageDialog.showMessage(new Frame(), ILLEGAL_COMMIT_INTERVAL);
    } else {
      doClose(RET_OK);
    }
  }
 
  
  private void closeDialog() {
    setVisible(false);
    dispose();
  }

  
  /**
   * A debug method to test this dialog.
   */
  public static void main( String[] args ) {
    new OptionsDialog( new JFrame(), true, new ConnectionHandler() ).show();
  }

  
  private void doClose(int retStatus) {
    returnStatus = retStatus;
    setVisible(false);
    dispose();
  }

  
  public void setData( DatabaseOptions dbOptions ) {
    // The checkbox shows the inverse of doNotCompressStructureField, so a checked box means
    // compress.
    compressCheckBox.setSelected(!dbOptions.doNotCompressStructureField);
    commitIntervalTextBox.setValue(dbOptions.commitInterval);
  }
  

  /**
   * Returns the database options set in the dialog,
   * or <code>null</code> if the dialog was cancelled.
   */
  public DatabaseOptions getData() {
    DatabaseOptions dbOptions = null;
    if (returnStatus==RET_OK) {
      try {
        // If reading the current options over the connection fails, a default-constructed
        // DatabaseOptions is used instead. The two widget values are then written over it in
        // either case.
        dbOptions = new DatabaseOptions( conh );
      } catch ( SQLException e ) {
        dbOptions = new DatabaseOptions();
      }
      dbOptions.doNotCompressStructureField = ! compressCheckBox.isSelected();
      // Repeats the Ok check so that a 0 interval never reaches the returned options.
      if(commitIntervalTextBox.getValue() == 0) return null;
      dbOptions.commitInterval = commitIntervalTextBox.getValue();
      
    }
    return dbOptions;
  }
  
  
}
