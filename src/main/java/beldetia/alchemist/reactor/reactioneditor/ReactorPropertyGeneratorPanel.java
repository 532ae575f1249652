/*
 * Shows a checklist of property keys and sends the checked keys to a ReactorPropertyEditorPanel
 * with the value "GENERATED". Keys enter the list through setPropertyKeys, which replaces it, or
 * through addPropertyKeys, which merges new keys in. The Import button feeds addPropertyKeys with
 * keys read from a molecule file. The "All Properties" box checks or clears every entry. setPropEd
 * must be called before the Set Properties button has any effect.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.CheckBoxList;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ReactorPropertyGeneratorPanel extends JPanel {

    private static final long serialVersionUID = 8064981589949669857L;
    /**
     * The list holds only JCheckBox items, since both list-building methods add nothing else.
     * Every handler casts elements back to JCheckBox on that basis. propEd stays null until
     * setPropEd is called, and importProp stays null if the chooser cannot be created.
     */
    private JScrollPane srlpPropertyList = null;
    private CheckBoxList lstPropertyList = null;
    private JPanel pnlCommand = null;
    private JButton buttAccept = null;
    private JCheckBox chkAll = null;
    private ReactorPropertyEditorPanel propEd = null;
    private JButton buttImportProperties = null;
    private AlchemistFileChooser importProp = null;

    /**
     * This is the default constructor
     */
    public ReactorPropertyGeneratorPanel() {
        super();
        // The whole UI is built in the constructor, so lstPropertyList already exists when
        // setPropertyKeys or addPropertyKeys reads it directly.
        initialize();
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(413, 270));
        this.add(getSrlpPropertyList(), BorderLayout.CENTER);
        this.add(getPnlCommand(), BorderLayout.SOUTH);
        // A failure to create the chooser is swallowed. importProp then stays null, and the Import
        // button's handler skips its work.
        try {
            importProp = new AlchemistFileChooser();
        } catch (Exception e) {
        }
    }

    /**
     * This method initializes srlpPropertyList	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getSrlpPropertyList() {
        if (srlpPropertyList == null) {
            srlpPropertyList = new JScrollPane();
            srlpPropertyList.setViewportView(getLstPropertyList());
        }
        return srlpPropertyList;
    }

    /**
     * This method initializes lstPropertyList	
     * 	
     * @return javax.swing.JList	
     */
    private CheckBoxList getLstPropertyList() {
        if (lstPropertyList == null) {
            lstPropertyList = new CheckBoxList();
        }
        return lstPropertyList;
    }

    public void setPropertyKeys(Vector<String> propKeys) {
        // This replaces the list with fresh, unchecked boxes, so any earlier check marks are lost.
        // Keys are not de-duplicated, so a key passed twice appears twice.
        Vector<JCheckBox> data = new Vector<JCheckBox>();
        for (int i = 0; i < propKeys.size(); i++) {
            data.add(new JCheckBox(propKeys.get(i)));
        }
        lstPropertyList.setListData(data);
    }

    public void addPropertyKeys(Vector<String> propKeys) {
        // The existing checkbox objects are reused rather than recreated, which keeps their
        // checked state. New keys are appended after them.
        Vector<JCheckBox> completePropertyList = new Vector<JCheckBox>();
        for (int i = 0; i < lstPropertyList.getModel().getSize(); i++) {
            completePropertyList.add((JCheckBox) lstPropertyList.getModel().getElementAt(i));
        }

        // A key is skipped only if it equals an existing entry ignoring case. For example, with
        // "logP" listed, the keys ["LOGP", "pKa"] add only "pKa". Duplicates inside propKeys
        // itself are not checked against each other.
        for (int i = 0; i < propKeys.size(); i++) {
            boolean toAdd=true;
            for (int i2 = 0; i2 < lstPropertyList.getModel().getSize(); i2++) {
                JCheckBox chk=(JCheckBox) lstPropertyList.getModel().getElementAt(i2);
                if (chk.getText().equalsIgnoreCase(propKeys.get(i))){
                    toAdd=false;
                }
            }
            if (toAdd) 
                completePropertyList.add(new JCheckBox(propKeys.get(i)));
        }

        lstPropertyList.setListData(completePropertyList);
    }

    /**
     * This method initializes pnlCommand	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlCommand() {
        if (pnlCommand == null) {
            // The "All Properties" box sits at column 1, row 0. Set Properties is at column 1, row
            // 2 and Import at column 4, row 2, so both buttons share one row below the checkbox.
            GridBagConstraints buttImportPropertiesConstraints = new GridBagConstraints();
            buttImportPropertiesConstraints.gridx = 4;
            buttImportPropertiesConstraints.gridy = 2;
            GridBagConstraints chkAllConstraints = new GridBagConstraints();
            chkAllConstraints.gridx = 1;
            chkAllConstraints.anchor = GridBagConstraints.WEST;
            chkAllConstraints.gridy = 0;
            GridBagConstraints buttAcceptConstraints = new GridBagConstraints();
            buttAcceptConstraints.gridx = 1;
            buttAcceptConstraints.gridy = 2;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.gridy = 1;
            pnlCommand = new JPanel();
            pnlCommand.setLayout(new GridBagLayout());
            pnlCommand.add(getChkAll(), chkAllConstraints);
            pnlCommand.add(getButtAccept(), buttAcceptConstraints);
            pnlCommand.add(getButtImportProperties(), buttImportPropertiesConstraints);
        }
        return pnlCommand;
    }

    /**
     * This method initializes buttAccept	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtAccept() {
        if (buttAccept == null) {
            buttAccept = new JButton();
            buttAccept.setText("Set Properties");
            buttAccept.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Nothing happens until setPropEd has supplied an editor. Each checked key is
                    // passed with the value "GENERATED", and clicking again passes the same keys
                    // again.
                    if (propEd != null) {
                        for (int i = 0; i < lstPropertyList.getModel().getSize(); i++) {
                            JCheckBox chk=(JCheckBox) lstPropertyList.getModel().getElementAt(i);
                            if (chk.isSelected()) propEd.addProperty(chk.getText(), "GENERATED");
                        }
                    }
                }
            });
        }
        return buttAccept;
    }

    /**
     * This method initializes chkAll	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox getChkAll() {
        if (chkAll == null) {
            chkAll = new JCheckBox();
            chkAll.setText("All Properties");
            chkAll.addActionListener(new ActionListener (){

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Every box is set to the master box's state. The boxes change in place
                    // without any list model event, so repaint is needed for the JList to draw the
                    // new marks.
                    for (int i = 0; i < lstPropertyList.getModel().getSize(); i++) {
                        JCheckBox chk=(JCheckBox) lstPropertyList.getModel().getElementAt(i);
                        chk.setSelected(chkAll.isSelected());
                    }
                    lstPropertyList.repaint();
                }});
        }
        return chkAll;
    }

    public void setPropEd(ReactorPropertyEditorPanel propEd) {
        this.propEd = propEd;
    }

    /**
     * This method initializes buttImportProperties	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtImportProperties() {
        if (buttImportProperties == null) {
            buttImportProperties = new JButton();
            buttImportProperties.setText("Import Properties...");
            buttImportProperties.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The handler does nothing when the chooser could not be created. Only an
                    // approved selection leads to a file being read.
                    if (importProp != null) {
                        importProp.setDialogTitle("Import Properties from File");
                        if (importProp.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                            readPropertiesFromFile(importProp.getSelectedFile());
                        }
                    }
                }
            });
        }
        return buttImportProperties;
    }

    private void readPropertiesFromFile(File file) {
        try {
            // propKeys is kept sorted and free of case-insensitive duplicates across all molecules
            // in the file.
            Vector<String> propKeys = new Vector<String>();
            MolImporter mi = new MolImporter(file, "");
            Molecule part = mi.read();
            // Molecules are read in turn until read returns null, and property keys are gathered
            // from each one.
            while (part != null) {
                for (int i = 0; i < part.getPropertyCount(); i++) {
                    int pos = 0;
                    boolean contain = false;
                    boolean invalid = false;
                    // The scan stops at a case-insensitive match or at the first larger key. For
                    // example, in ["alpha", "gamma"] the key "Beta" passes "alpha", stops at
                    // "gamma" with pos 1, and is inserted to give ["alpha", "Beta", "gamma"].
                    while (pos < propKeys.size() && !contain && !invalid) {
                        if (propKeys.get(pos).equalsIgnoreCase(part.getPropertyKey(i))) contain = true;
                        else if (propKeys.get(pos).compareToIgnoreCase(part.getPropertyKey(i)) > 0) invalid = true;
                        else {
                            pos++;
                        }
                    }

                    // Keys that ReactionEditorPanel reports as reserved are never collected.
                    if (!contain&&!ReactionEditorPanel.isReservedProperty(part.getPropertyKey(i))) propKeys.insertElementAt(part.getPropertyKey(i), pos);

                }
                part = mi.read();
            }
            
            // The merge happens only after the whole file has been read. Any exception during
            // reading therefore drops all keys gathered so far and shows the error instead.
            addPropertyKeys(propKeys);
        } catch (Exception e) {
            AlchemistError.showError("Error when importing properties", e);
        }
    }
}
