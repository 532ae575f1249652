/*
 * Presents a dialog that collects the settings for a new structure table and hands them back as a
 * StructureTableOptions object. initComponents builds the whole form and one radio button per
 * table type. Choosing a type rebuilds the fingerprint-length choices from the per-type arrays,
 * resets the pattern defaults from UpdateHandler and enables or clears the tautomer option. The
 * two checkboxes that need a file open a chooser and keep the parsed result in a field. OK, Cancel
 * and closing the window all end in doClose, which records returnStatus; getData then reads the
 * widgets only when that status is RET_OK.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.license.LicenseHandler;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Implementing TableTypeConstants lets the TABLE_TYPE_* constants and TABLE_TYPE_NAMES be used
 * unqualified, as tautomerDuplicateCheckDisabler and initComponents do.
 */
public class TableCreateDialog extends javax.swing.JDialog implements beldetia.jchem.db.TableTypeConstants {

    /**
     * Status codes stored by doClose and read by getData; returnStatus starts as RET_CANCEL, so a
     * dialog closed any way other than OK yields no data.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    // min number of int fingerprint for each table mode
    public static int[] FP_MIN_UNITS = new int[]{8, 2, 8, 8, 8};
    // max number of int fingerprint for each table mode
    public static int[] FP_MAX_UNITS = new int[]{64, 16, 64, 64, 64};
    // number of 4-bytes units
    public static int[] FP_UNIT_MULIPLIER = new int[]{1, 16, 1, 8, 1};

    /**
     * Static, so it is shared by every instance; the two-argument constructor does not reset it,
     * and getDBMS reports -1 while it is null.
     */
    private static ConnectionHandler conh = null;
    
    /**
     * Holds the converted standardizer configuration; it is non-null only after a Standardizer
     * could be built from it, and null means no custom standardization.
     */
    private String standardizerConfig = null;
    /**
     * Holds the structural keys read from the chosen file; it is null while the checkbox is off or
     * when reading failed.
     */
    private StrucFPConfig structuralKeyConfig = null;

    /** Creates new form TableCreateDialog */
    public TableCreateDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Create a Table");
        // pack runs after initComponents so the fixed-size dialog takes the preferred sizes of the
        // finished form.
        pack();
        setResizable(false);
    }

    public TableCreateDialog(java.awt.Frame parent, boolean modal, ConnectionHandler connHandler) {
        super(parent, modal);
        // The handler must be set before initComponents, because initComponents calls getDBMS to
        // decide whether the Markush button is enabled.
        conh = connHandler;
        initComponents();
        setTitle("Create a Table");
        pack();
        setResizable(false);
    }

    /**
     * Returns -1 without a connection handler, which never equals the Access constant, so every
     * table type stays selectable.
     */
    private int getDBMS() {
        if (conh != null) 
            return beldetia.jchem.db.DatabaseOptions.getDBMSType(conh);
        return -1;
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Shared by every enabled table-type button; it finds the selected button and reapplies the
     * per-type fingerprint choices and the tautomer rule for its type.
     */
    private java.awt.event.ActionListener tableModeListener = new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            for (int x = 0; x < tableModeButtons.length; x++) {
                if (tableModeButtons[x].isSelected()) {
                    int type = tableModeButtons[x].tableType;
                    setFingerprintsForTableMode(type);
                    tautomerDuplicateCheckDisabler(type);
                    break;
                }
            }
        }
    };
    
    /**
     * Query-structure and Markush-library tables get the tautomer checkbox disabled and cleared;
     * other types only re-enable it, so a tick cleared earlier stays cleared.
     */
    void tautomerDuplicateCheckDisabler(int tableType) {
        if ((tableType == TABLE_TYPE_QUERY_STRUCTURES) || (tableType == TABLE_TYPE_MARKUSH_LIBRARIES)) {
            tautomerDuplicateCheckCheckBox.setEnabled(false);
            tautomerDuplicateCheckCheckBox.setSelected(false);
        }
        else
            tautomerDuplicateCheckCheckBox.setEnabled(true);
    }
        
    // conversion from int fp length to index in the string fp/unit combo box
    public static int intCountToIndex(int mode, int intCount) {
        // Maps a fingerprint length in ints to its combo position, e.g. mode 1 (min 2, multiplier
        // 16) with 64 ints gives 64/16 - 2 = 2; integer division sends counts that are not
        // multiples to the lower entry.
        final int minUnits = FP_MIN_UNITS[mode];
        final int multiplier = FP_UNIT_MULIPLIER[mode];
        return ((intCount / multiplier) - minUnits);
    }

    // conversion from index in the string fp/unit combo box to int fp length 
    public static int indexToIntCount(int mode, int index) {
        // Inverse of intCountToIndex, e.g. mode 1 index 2 gives (2 + 2) * 16 = 64 and mode 0 index
        // 0 gives 8.
        final int minUnits = FP_MIN_UNITS[mode];
        final int multiplier = FP_UNIT_MULIPLIER[mode];
        return ((index + minUnits) * multiplier);
    }

    
    /**
     * Fills the length combo with every multiple of the unit from min to max, e.g. mode 1 lists
     * 32, 48, up to 256 (15 entries) and mode 0 lists 8 to 64; each default must fall inside these
     * ranges or setSelectedIndex throws IllegalArgumentException.
     */
    private void setFingerprintsForTableMode(int mode) {
        // Clearing first keeps entries from a previously selected type from piling up in the list.
        numberOfIntsComboBox.removeAllItems();  // clear combo box
        final int minUnits = FP_MIN_UNITS[mode];
        final int maxUnits = FP_MAX_UNITS[mode];
        final int multiplier = FP_UNIT_MULIPLIER[mode];
        // set the new values
        for (int i = minUnits; i <= maxUnits; i++) {
            numberOfIntsComboBox.addItem(new Integer(i * multiplier).toString());
        }
        // set default values
        numberOfIntsComboBox.setSelectedIndex(intCountToIndex(mode, 
                UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[mode]));
        // The edges and ones combos list "1" to "19", so a default value v sits at index v - 1.
        numberOfEdgesComboBox.setSelectedIndex(
                UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[mode] - 1);
        numberOfOnesComboBox.setSelectedIndex(
                UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[mode] - 1);

    }
    
    private void initComponents() {
        // Closing the window counts as Cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });

        // The empty panels added to the east, west and north at the end, together with these gaps,
        // give the form its margins.
        getContentPane().setLayout(new java.awt.BorderLayout(20, 20));

        buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 5));

        okButton = new javax.swing.JButton();
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed();
            }
        });

        buttonPanel.add(okButton);

        cancelButton = new javax.swing.JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        optionsPanel = new javax.swing.JPanel();
        optionsPanel.setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        
        tableNameLabel = new javax.swing.JLabel();
        tableNameLabel.setText("Name of new table: ");
        // The label spans the indent column and the label column, so the text field starts in the
        // same column as the combo boxes below.
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.EAST;
        optionsPanel.add(tableNameLabel, gc);

        tableNameTextField = new JTextField();
        tableNameTextField.setPreferredSize(new java.awt.Dimension(200, 20));
        tableNameTextField.setToolTipText("Name of table to be created");
        tableNameTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tableNameTextFieldActionPerformed();
            }
        });
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(tableNameTextField, gc);
        
        
        JSeparator sep = new JSeparator();
        sep.setMinimumSize(new java.awt.Dimension(1, 1));
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new java.awt.Insets(10, 0, 5, 0);
        optionsPanel.add(sep, gc);

        expertFeaturesLabel = new javax.swing.JLabel();
        expertFeaturesLabel.setText("Expert features");
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(expertFeaturesLabel, gc);
        // indent
        gc = new GridBagConstraints();
        // This 40-pixel strut fills column 0 so that later rows placed at gridx 1 appear indented.
        optionsPanel.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gc);
        
        fingerprintLengthLabel = new javax.swing.JLabel();
        fingerprintLengthLabel.setText("Fingerprint length: ");
        gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(fingerprintLengthLabel, gc);

        numberOfIntsComboBox = new JComboBox();
        numberOfIntsComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfIntsComboBox.setName("Length of fingerprint in INTEGER units"); // NOI18N
        numberOfIntsComboBox.setToolTipText("Length of fingerprints in INTEGER size units");
        gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(numberOfIntsComboBox, gc);

        intSizeLabel = new javax.swing.JLabel();
        intSizeLabel.setText(" X 4 bytes");
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(intSizeLabel, gc);

        
        bitsPerPatternLabel = new javax.swing.JLabel();
        bitsPerPatternLabel.setText("Bits to be set for patterns: ");
        gc = new GridBagConstraints();
        // gridx 1 skips the indent column so this row lines up under the fingerprint length label.
        gc.gridx = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.EAST;
        optionsPanel.add(bitsPerPatternLabel, gc);
        
        numberOfOnesComboBox = new JComboBox();
        numberOfOnesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfOnesComboBox.setToolTipText("Number of bits set to 1 in the fingerprint of patterns");
        // Offers 1 to 19; getData parses the chosen text back into an int.
        for (int i = 1; i < 20; i++) numberOfOnesComboBox.addItem(new Integer(i).toString());
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(numberOfOnesComboBox, gc);
        
        patternLengthLabel = new javax.swing.JLabel();
        patternLengthLabel.setText("Maximum pattern length: ");
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(patternLengthLabel, gc);

        numberOfEdgesComboBox = new JComboBox();
        numberOfEdgesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfEdgesComboBox.setToolTipText("Size of the longest patterns used for the creation of fingerprints");
        for (int i = 1; i < 20; i++) numberOfEdgesComboBox.addItem(new Integer(i).toString());
        gc = new GridBagConstraints();
        // Default constraints put the combo in the next free cell after the label, and bondsLabel
        // then ends the row.
        optionsPanel.add(numberOfEdgesComboBox, gc);

        bondsLabel = new javax.swing.JLabel();
        bondsLabel.setText(" bonds");
        gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(bondsLabel, gc);
        
        standardizeCheckBox = new JCheckBox("Custom standardization", false);
        // The handler catches every exception and prints it, so a failure while choosing or
        // reading the configuration does not reach the event thread.
        standardizeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    standardizeCheckBoxActionPerformed();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(standardizeCheckBox, gc);

        // Starts checked, so tables assume the absolute stereo flag unless the user clears it.
        absoluteStereoCheckBox = new JCheckBox("Assume absolute stereo flag", true);
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(absoluteStereoCheckBox, gc);
        
        structuralKeysCheckBox = new JCheckBox("Structural keys", false);
        // Like the standardizer box, exceptions from the handler are printed rather than passed
        // on.
        structuralKeysCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    structuralFingerprintCheckBoxActionPerformed();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(structuralKeysCheckBox, gc);
        
        tautomerDuplicateCheckCheckBox = new JCheckBox("Duplicate search uses tautomers", false);
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(tautomerDuplicateCheckCheckBox, gc);

        sep = new JSeparator();
        sep.setMinimumSize(new java.awt.Dimension(1, 1));
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new java.awt.Insets(10, 0, 5, 0);
        optionsPanel.add(sep, gc);

        tableTypeLabel = new javax.swing.JLabel();
        tableTypeLabel.setText("Table type:");
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.WEST;
        optionsPanel.add(tableTypeLabel, gc);
        // indent
        gc = new GridBagConstraints();
        optionsPanel.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gc);
                      
        // table type options
        int tableTypeCount = UpdateHandler.TABLE_TYPE_NAMES.length;
        // The array index doubles as the table type stored by getData and used to index the FP_*
        // arrays, so those arrays need an entry for every type name.
        tableModeButtons = new TableModeRadioButton[tableTypeCount];
        ButtonGroup tableModeButtonGroup = new ButtonGroup();
        for (int x = 0; x < tableTypeCount; x++) {
            tableModeButtons[x] = 
                new TableModeRadioButton(UpdateHandler.TABLE_TYPE_NAMES[x], x);
            // disable Markush option if MS Access is used by the user
            if ( (getDBMS() == beldetia.jchem.db.DatabaseOptions.ACCESS) &&
                 (TABLE_TYPE_NAMES[x].equals("Markush libraries"))) {
                // On Access the Markush button is disabled, gets no listener and is left out of
                // the button group.
                tableModeButtons[x].setToolTipText("This table type is not allowed for MS Access");
                tableModeButtons[x].setEnabled(false);
            } else {    // any kind of table
                tableModeButtons[x].setToolTipText(UpdateHandler.TABLE_TYPE_EXPLANATIONS[x]);
                tableModeButtons[x].addActionListener(tableModeListener);   // for regeneration of fp options
                tableModeButtonGroup.add(tableModeButtons[x]);
            }
        }
        // setSelected fires no ActionEvent, so the fingerprint choices for the first type are
        // built by a direct call.
        tableModeButtons[0].setSelected(true);
        setFingerprintsForTableMode(0);
        for (int x = 0; x < tableTypeCount; x++) {
            gc = new GridBagConstraints();
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gc.anchor = GridBagConstraints.WEST;
            // The first button sits next to the indent strut; the others need gridx 1 to skip
            // column 0.
            if (x>0) gc.gridx = 1;  // indent
            optionsPanel.add(tableModeButtons[x], gc);
        }

        getContentPane().add(optionsPanel, java.awt.BorderLayout.CENTER);

        eastPanel = new java.awt.Panel();
        eastPanel.setLayout(new java.awt.FlowLayout());
        getContentPane().add(eastPanel, java.awt.BorderLayout.EAST);

        westPanel = new java.awt.Panel();
        westPanel.setLayout(new java.awt.FlowLayout());
        getContentPane().add(westPanel, java.awt.BorderLayout.WEST);

        northPanel = new java.awt.Panel();
        northPanel.setLayout(new java.awt.FlowLayout());
        getContentPane().add(northPanel, java.awt.BorderLayout.NORTH);
    }
        
    
    /**
     * Runs on each toggle: checking opens a chooser limited to XML files, and unchecking drops any
     * loaded configuration.
     */
    private void standardizeCheckBoxActionPerformed() {
        if (standardizeCheckBox.isSelected()) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            StructureFileFilter filter = new StructureFileFilter(new String[] { "xml" }, 
                    "Standardizer configuration files");
            fc.addChoosableFileFilter(filter);
            try {
                fc.setAcceptAllFileFilterUsed(false);
            } catch (Exception e) {}
            fc.showOpenDialog(null);
            File configFile = fc.getSelectedFile();  // custom standardizer configuration
            // Cleared before reading so a cancelled chooser or a bad file leaves no earlier
            // configuration behind.
            standardizerConfig = null;
            if (configFile != null) {
                try {
                    standardizerConfig = beldetia.util.ConfigTools.convertStructures(configFile);
                    try {
                        // The Standardizer is built only to test the configuration; any exception
                        // marks the file invalid.
                        new Standardizer(standardizerConfig);
                    } catch (Exception e) {
                        MessageDialog.showMessage(this, 
                                "Invalid standardizer configuration file.");
                        standardizerConfig = null;
                    }
                } catch (IOException e) {
                    MessageDialog.showMessage(this, 
                            "Error while reading custom standardizer configuration from file: " +
                            e.getMessage());
                    standardizerConfig = null;
                }
            }
            // Unticks the box whenever no usable configuration came out of the steps above,
            // including a cancelled chooser.
            if (standardizerConfig == null) standardizeCheckBox.setSelected(false);
        }
        else {
            standardizerConfig = null;
        }
    }
    
    /**
     * Checking the box opens a chooser for structure files, reads the keys, reports how many keys
     * and extra fingerprint ints they need, and keeps the config; unchecking drops it.
     */
    private void structuralFingerprintCheckBoxActionPerformed() {
        if (structuralKeysCheckBox.isSelected()) {
            //Create a file chooser
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            File file = null;
            fc.setName("FileChooser");
            //Add a custom file filter
            StructureFileFilter filter = null;
            StructureFileFilter def = null;
            filter = new StructureFileFilter(new String[] { "sd", "sdf", "jtf", "smi", "mol", "rd", "rdf", "rxn", "mrv" }, "All structure files");
            fc.addChoosableFileFilter(filter);
            def = filter;

            filter = new StructureFileFilter(new String[] { "sd", "sdf" }, "MDL SDfiles");
            fc.addChoosableFileFilter(filter);

            filter = new StructureFileFilter(new String[] { "sma", "smarts" }, "Daylight SMARTS files");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) def = filter;

            filter = new StructureFileFilter("smi", "Daylight SMILES files");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) def = filter;

            filter = new StructureFileFilter("mol", "MDL Molfiles");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) def = filter;

            filter = new StructureFileFilter(new String[] { "rd", "rdf" }, "MDL RDfiles");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) def = filter;

            filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) def = filter;
            
            filter = new StructureFileFilter("mrv", "Marvin document");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) def = filter;

            fc.setFileFilter(def);
            fc.addChoosableFileFilter(filter);
            try {
                fc.setAcceptAllFileFilterUsed(false);
            } catch (Exception e) {}

            fc.showOpenDialog(null);
            File structureFile = fc.getSelectedFile();  // structures
            if (structureFile != null) {
                try {
                    String filename = structureFile.getName();
                    // Takes the text after the last dot, e.g. "keys.smarts" gives "smarts"; a name
                    // without a dot yields the whole name.
                    String extension = filename.substring(filename.lastIndexOf(".") + 1);
                    StrucFPConfig sc = new StrucFPConfig();
                    // Any extension starting with "sma" (sma or smarts) makes readMolecules treat
                    // the file as SMARTS queries.
                    boolean structuralKeySmartsMode = extension.startsWith("sma");
                    sc.readMolecules(new FileInputStream(structureFile),
                            structuralKeySmartsMode);
                    int count = sc.getNumberOfKeys();
                    int integers = sc.getNumberOfIntegersNeeded();
                    MessageDialog.showMessage(this, "Structures : " + count + "\nNumber of extra fingerpint " +
                        "columns to be used : " + integers);
                    structuralKeyConfig = sc;
                } catch (IOException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(this, 
                            "Error while reading custom structural key structures from file.");
                    structuralKeyConfig = null;
                }
            }
            // Unticks the box when the chooser was cancelled or reading failed, so a ticked box
            // always has keys behind it.
            if (structuralKeyConfig == null)  structuralKeysCheckBox.setSelected(false);
        }
        else {
            structuralKeyConfig = null;
        }
    }
    

    
    /**
     * Pressing Enter in the name field has no effect.
     */
    private void tableNameTextFieldActionPerformed() {}

    /**
     * OK, Cancel and window closing all go through doClose, so returnStatus is set on every exit.
     */
    private void okButtonActionPerformed() {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed() {
        doClose(RET_CANCEL);
    }

    private void closeDialog() {
        doClose(RET_CANCEL);
    }

    /**
     * The status is stored before hiding, because a modal caller resumes once setVisible(false)
     * runs and may call getData right away.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Pairs each table-type label with the index that getData stores as the table type.
     */
    private class TableModeRadioButton extends javax.swing.JRadioButton {

        TableModeRadioButton(String text, int tableType) {
            super(text);
            this.tableType = tableType;
        }

        /**
         * Assigned by the constructor; the listener and getData read it directly.
         */
        public int tableType = 0;
    }
    
    // Variables declaration - do not modify
    private javax.swing.JButton okButton;
    private javax.swing.JButton cancelButton;
    private JComboBox numberOfEdgesComboBox;
    private JComboBox numberOfIntsComboBox;
    private JComboBox numberOfOnesComboBox;
    private JCheckBox standardizeCheckBox;
    private JCheckBox absoluteStereoCheckBox;
    private JCheckBox structuralKeysCheckBox;
    private JCheckBox tautomerDuplicateCheckCheckBox;
    private javax.swing.JPanel buttonPanel;
    private java.awt.Panel westPanel;
    private java.awt.Panel eastPanel;
    private java.awt.Panel northPanel;
    private javax.swing.JLabel patternLengthLabel;
    private javax.swing.JLabel tableNameLabel;
    private javax.swing.JLabel intSizeLabel;
    private javax.swing.JLabel bitsPerPatternLabel;
    private javax.swing.JLabel expertFeaturesLabel;
    private javax.swing.JLabel bondsLabel;
    private javax.swing.JLabel fingerprintLengthLabel;
    private javax.swing.JLabel tableTypeLabel;
    private javax.swing.JPanel optionsPanel;
    // others
    private javax.swing.JTextField tableNameTextField;
    private TableModeRadioButton[] tableModeButtons;
    /**
     * Stays RET_CANCEL unless the OK button is pressed.
     */
    private int returnStatus = RET_CANCEL;
    
    private static boolean markushLicensePresent = false;
    static {
        if (LicenseHandler.getInstance().isLicensed("Markush Search"))
            markushLicensePresent = true;
    }
    
    /**
     * Shows the dialog without a connection handler, so getDBMS returns -1 and the Markush button
     * stays enabled.
     */
    public static void main(String args[]) {
        new TableCreateDialog(new java.awt.Frame(), false).show();
    }

    /**
     * @return Table options defined in the table generation dialog.
     * Returns "null" if the dialog was not closed with OK.
     */
    public StructureTableOptions getData() {
        // Returns null unless the dialog was closed with OK.
        StructureTableOptions data = null;
        if (returnStatus==RET_OK) {
            data = new StructureTableOptions();
            data.name = tableNameTextField.getText();
            // Takes the table type from the first selected button.
            for (int x=0; x<tableModeButtons.length; x++) {
                if (tableModeButtons[x].isSelected()) {
                    data.tableType = tableModeButtons[x].tableType;
                    break;
                }
            } 
            // Converts the combo position back to ints using the chosen type, e.g. type 1 at index
            // 2 gives 64.
            data.fp_numberOfInts =
                    indexToIntCount(data.tableType, numberOfIntsComboBox.getSelectedIndex());
            // The selected texts are "1" to "19" as added in initComponents, so parseInt always
            // gets a number.
            data.fp_numberOfOnes = 
                    Integer.parseInt((String)numberOfOnesComboBox.getSelectedItem());
            data.fp_numberOfEdges =
                    Integer.parseInt((String)numberOfEdgesComboBox.getSelectedItem());
            // These hold null when the matching checkbox was not used or its file was rejected.
            data.standardizerConfig = this.standardizerConfig;
            data.absoluteStereo = absoluteStereoCheckBox.isSelected();
            data.structuralKeyConfig = this.structuralKeyConfig;
            data.tautomerDuplicateChecking = tautomerDuplicateCheckCheckBox.isSelected();
        }
        return data;
    }
    
}
