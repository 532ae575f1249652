/*
 * Provides the Swing editor for a TransformElement: an editable, autocompleting combo of named
 * templates, save and remove buttons, an exact-matching check box and a one-cell structure view.
 * Each template is an Info holding a name, a structure string and the exact flag. Selecting a
 * template copies it into the view and the element, and typing in the combo renames the element.
 * Double-clicking the view hands the structure to an external editor, and a property listener
 * reloads it when the editor mode returns to "default". Templates persist through an
 * AlchemistProfile, and transformTemplatesLoading stops listeners from writing to the element
 * while the editor fills itself.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.AlchemistProfileSupport;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ExternalEditorSupport;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class TransformElementEditor extends AbstractConfigElementEditor implements AlchemistProfileSupport {

    /**
     * Profile key under which saveToProfile stores the list of Info templates and loadFromProfile
     * reads it back.
     */
    private static final String PROFILE_KEY_TEMPLATELIST = "alchemist.configbuilder.standardizer.editor.transform.templates";

    //COMPONENTS
    private JComboBox transformNameCombo = null;
    private JLabel transformNameLabel = null;
    private JCheckBox exactMatchCheckBox = null;
    private JButton removeTemplateButton = null;
    private JButton saveTemplateButton = null;
    private SimpleAlchemistMoleculeView moleculeView = null;
    private JLabel moleculeViewLabel = null;

    /**
     * Set to true while initialize or loadFromProfile fill the combo and view. While it is set,
     * the combo's document and item listeners skip writing the name, structure and molecule into
     * the element.
     */
    private boolean transformTemplatesLoading = false;

    //ACTIONS
    private Action CHECK_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 1819742839564472338L;

        // Runs on every click of the check box and copies its state into the element's exact flag.
        public void actionPerformed(ActionEvent e) {
            ((TransformElement) element).setExact(getExactMatchCheckBox().isSelected());
        }
    };
    private Action SAVE_TEMPLATE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 3581577743658787153L;

        public void actionPerformed(ActionEvent e) {
            // Builds an Info from the combo's current name, the structure shown in the view
            // converted to a format string, and the check box state. toString gives the name
            // whether the selected item is typed text or an Info.
            final DefaultComboBoxModel tmodel = (DefaultComboBoxModel) getTransformNameCombo().getModel();
            final String newItem = getTransformNameCombo().getSelectedItem().toString();
            final Info t = new Info(newItem, getMoleucleView().getMolecule(0, 0).toFormat("cxsmarts:+c"),
                    getExactMatchCheckBox().isSelected());

            // An empty model takes the new template directly through addElement.
            if (tmodel.getSize() > 0) {
                //save this transformation not in the list
                if (!isNameExists(newItem)) {
                    //insert new item
                    int index = 0;
                    // Walks forward while the new name sorts before the current entry, then
                    // inserts after the stop point, so a new template never lands at position 0.
                    // For entries [Zeta, Beta] and the name Gamma, index moves to 1 and Gamma goes
                    // to position 2. This comparison is case-sensitive, while the name check above
                    // ignores case.
                    while (index + 1 < tmodel.getSize() && newItem.compareTo(tmodel.getElementAt(index).toString()) < 0) {
                        index++;
                    }
                    tmodel.insertElementAt(t, index + 1);
                }
                // save this transform with a used name
                else {
                    // A name that is already listed, compared ignoring case, replaces the stored
                    // template only after the user confirms.
                    int confirm = JOptionPane.showConfirmDialog(getMainPanel().getRootPane(),
                            "Do you want to overwrite this transform template?", "Overwrite confirmation", JOptionPane.YES_NO_OPTION);
                    //overwrite selected
                    if (confirm == JOptionPane.YES_OPTION) {
                        // Each case-insensitive match is replaced in place by the new Info and
                        // then selected. The selection fires the combo's item listener, which
                        // pushes the template into the element.
                        for (int i = 0; i < tmodel.getSize(); i++) {
                            if (((Info) tmodel.getElementAt(i)).getName().equalsIgnoreCase(newItem)) {
                                tmodel.removeElementAt(i);
                                tmodel.insertElementAt(t, i);
                                tmodel.setSelectedItem(t);
                            }
                        }
                    }
                }
            } else {
                ((DefaultComboBoxModel) getTransformNameCombo().getModel()).addElement(t);
            }
        }
    };
    private Action REMOVE_TEMPLATE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -2863495397405418796L;

        public void actionPerformed(ActionEvent e) {
            final DefaultComboBoxModel tmodel = (DefaultComboBoxModel) getTransformNameCombo().getModel();
            final String newItem = getTransformNameCombo().getSelectedItem().toString();
            // Rebuilds an Info from what is shown, and only entries equal to it in name, structure
            // string and exact flag are removed. A template whose view or check box changed after
            // it was selected does not match.
            final Info t = new Info(newItem, getMoleucleView().getMolecule(0, 0).toFormat("cxsmarts:+c"),
                    getExactMatchCheckBox().isSelected());

            for (int i = 0; i < tmodel.getSize(); i++) {
                if (tmodel.getElementAt(i).equals(t)) {
                    tmodel.removeElementAt(i);
                }
            }
        }
    };
    private PropertyChangeListener editorListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            // Reacts only when the element switches its editor mode back to "default". The
            // listener removes itself, so each double-click registration serves one round of
            // external editing.
            if (evt.getSource() == element && evt.getNewValue().equals("default")) {
                element.removePropertyChangeListener("Editormode", editorListener);
                Molecule structure = new Molecule();
                try {
                    String structureStr = ((TransformElement) element).getStructure();
                    // An empty string, or any failure in the importer (used in query mode), leaves
                    // a new empty Molecule, which is then shown in the view.
                    if (!structureStr.equals("")) {
                        MolImporter mi = new MolImporter(new ByteArrayInputStream(structureStr.getBytes()));
                        mi.setQueryMode(true);
                        structure = mi.nextDoc().getPrimaryMolecule();
                        mi.close();
                    }
                } catch (Exception e) {
                }
                getMoleucleView().setMolecule(0, 0, structure);
                getMainPanel().requestFocus();
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addComponents() {
        // Icons are attached here, before the getters below build the buttons that use these
        // actions.
        SAVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
        REMOVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif"));

        CellConstraints cc = new CellConstraints();
        // Row 2 holds the title. Row 4 holds the name label, combo, save and remove buttons and
        // check box. Row 6 holds the structure view and row 8 its hint label, each spanning the
        // same nine columns.
        mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 9));
        mainPanel.add(getTransformNameLabel(), cc.xy(2, 4));
        mainPanel.add(getTransformNameCombo(), cc.xy(4, 4));
        mainPanel.add(getSaveTemplateButton(), cc.xy(6, 4));
        mainPanel.add(getRemoveTemplateButton(), cc.xy(8, 4));
        mainPanel.add(getExactMatchCheckBox(), cc.xy(10, 4));
        mainPanel.add(getMoleucleView(), cc.xyw(2, 6, 9));
        mainPanel.add(getMoleculeViewLabel(), cc.xyw(2, 8, 9));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LayoutManager getMainLayout() {
        // Only column 4, which holds the combo, and row 6, which holds the structure view, grow
        // with the panel. The 2dlu and 4dlu entries are gaps and margins.
        return new FormLayout(
                "4dlu, default, 2dlu, fill:default:grow, 2dlu, default, 2dlu, default, 2dlu, default, 4dlu",
                "4dlu, min, 2dlu, default, 2dlu, "
                + "fill:default:grow, 2dlu, default, 4dlu");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialize() {
        super.initialize();
        // Parses the element's structure string the same way as the editor listener. An empty
        // string or any parse failure leaves an empty Molecule.
        Molecule structure = new Molecule();
        try {
            String structureStr = ((TransformElement) element).getStructure();
            if (!structureStr.equals("")) {
                MolImporter mi = new MolImporter(new ByteArrayInputStream(structureStr.getBytes()));
                mi.setQueryMode(true);
                structure = mi.nextDoc().getPrimaryMolecule();
                mi.close();
            }
        } catch (Exception e) {
        }

        // The flag keeps the listeners triggered by the next three calls from writing the name,
        // structure or molecule back into the element while these values are copied out of it.
        transformTemplatesLoading = true;
        getMoleucleView().setMolecule(0, 0, structure);
        getExactMatchCheckBox().setSelected(((TransformElement) element).isExact());
        getTransformNameCombo().setSelectedItem(((TransformElement) element).getName());
        transformTemplatesLoading = false;
    }

    /*
     * GETTERS
     */
    /**
     * This method initializes transformNameCombo
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getTransformNameCombo() {
        if (transformNameCombo == null) {
            transformNameCombo = new JComboBox();
            // Editable so the user can type a new template name. loadFromProfile later replaces
            // this empty model wholesale.
            transformNameCombo.setEditable(true);
            transformNameCombo.setModel(new DefaultComboBoxModel());
            transformNameCombo.setSelectedItem("Transform");
            transformNameCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            transformNameCombo.setAlignmentY(0.5F);
            ((JTextField) transformNameCombo.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {

                // Reads the whole editor text on every edit, and a failed read leaves an empty
                // name. Nothing is written to the element while templates are loading.
                private void handleChanges(DocumentEvent e) {
                    String text = "";
                    try {
                        text = e.getDocument().getText(0, e.getDocument().getLength());
                    } catch (BadLocationException ex) {
                    }
                    if (!transformTemplatesLoading) {
                        ((TransformElement) element).setName(text);
                    }
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
            transformNameCombo.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    // Index -1 means the selection is typed text that is not in the list.
                    // Otherwise the item is an Info, and its exact flag and structure are copied
                    // to the check box, the element and the view. A structure that fails to parse
                    // shows as an empty Molecule.
                    if (transformNameCombo.getSelectedIndex() != -1) {
                        Info t = (Info) transformNameCombo.getSelectedItem();
                        getExactMatchCheckBox().setSelected(t.isExact());
                        ((TransformElement) element).setExact(t.isExact());
                        Molecule structure = new Molecule();
                        try {
                            MolImporter mi = new MolImporter(new ByteArrayInputStream(t.getMolecule().getBytes()));
                            mi.setQueryMode(true);
                            structure = mi.nextDoc().getPrimaryMolecule();
                            mi.close();
                        } catch (Exception ex) {
                        }
                        getMoleucleView().setMolecule(0, 0, structure);
                    }

                    // Outside loading, the name, the view's structure as a format string and the
                    // molecule are all written to the element, so the element follows the combo
                    // even for typed names. Swing delivers separate deselect and select events for
                    // one change, and this handler runs for both.
                    if (!transformTemplatesLoading) {
                        Object item = transformNameCombo.getSelectedItem();
                        ((TransformElement) element).setName(item == null ? "" : item.toString());
                        ((TransformElement) element).setStructure(getMoleucleView().getMolecule(0, 0).toFormat("cxsmarts:+c"));
                        ((TransformElement) element).setMolecule(getMoleucleView().getMolecule(0, 0));
                    }
                }
            });
            transformNameCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

                @Override
                public void keyTyped(KeyEvent e) {
                    super.keyTyped(e);
                    // autocomplete the typed text with the first matching template name
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            String entered = transformNameCombo.getEditor().getItem().toString();
                            DefaultComboBoxModel model = (DefaultComboBoxModel) transformNameCombo.getModel();
                            for (int i = 0; i < model.getSize(); i++) {
                                // Finds the first listed name that starts with the typed text,
                                // ignoring case; the length check keeps substring in range. Enter
                                // selects that entry, and Delete or Backspace leave the text
                                // alone. Any other key fills in the full name and selects the
                                // added part: typing "tr" against "Transform" shows "Transform"
                                // with characters 2 to 9 selected, so further typing replaces
                                // them.
                                if (entered.length() <= model.getElementAt(i).toString().length()
                                        && entered.equalsIgnoreCase(model.getElementAt(i).toString().substring(0,
                                                entered.length()))) {
                                    if (e.getKeyChar() == '\n') {
                                        transformNameCombo.setSelectedIndex(i);
                                    } else if (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                                        // do nothing
                                    } else {
                                        ((JTextField) transformNameCombo.getEditor().getEditorComponent()).setText(model.getElementAt(i).toString());
                                        ((JTextField) transformNameCombo.getEditor().getEditorComponent()).setSelectionStart(entered.length());
                                        ((JTextField) transformNameCombo.getEditor().getEditorComponent()).setSelectionEnd(model.getElementAt(i).toString().length());
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        }
        return transformNameCombo;
    }

    /**
     * This method initializes exactMatchCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getExactMatchCheckBox() {
        if (exactMatchCheckBox == null) {
            exactMatchCheckBox = new JCheckBox(CHECK_ACTION);
            exactMatchCheckBox.setText("Exact matching");
        }
        return exactMatchCheckBox;
    }

    /**
     * This method initializes moleculeView
     *
     * @return beldetia.alchemist.utils.SimpleAlchemistMoleculeView
     */
    private SimpleAlchemistMoleculeView getMoleucleView() {
        if (moleculeView == null) {
            // A one-row, one-column view holding the single structure this editor works on; every
            // access uses cell 0, 0.
            moleculeView = new SimpleAlchemistMoleculeView(1, 1) {

                private static final long serialVersionUID = 7404632231400676190L;

                @Override
                protected JTable getView() {
                    // The mouse listener is attached only when the table is first created, so
                    // repeated getView calls do not stack listeners.
                    if (view == null) {
                        super.getView();
                        view.addMouseListener(new MouseAdapter() {

                            @Override
                            public void mouseClicked(MouseEvent e) {
                                if (e.getClickCount() == 2) {
                                    // A double-click loads the structure string into the element's
                                    // molecule, ignoring format errors. It then registers the
                                    // editor listener and switches the element to external
                                    // editing. The listener is registered before the mode change
                                    // so that it catches the later switch back to "default".
                                    try {
                                        ((TransformElement) element).setMolecule(MolImporter.importMol(((TransformElement) element).getStructure()));
                                    } catch (MolFormatException ex) {
                                    }
                                    element.addPropertyChangeListener("Editormode", editorListener);
                                    ((ExternalEditorSupport) element).setEditorMode("external");
                                }
                            }
                        });
                    }
                    return view;
                }
            };
            moleculeView.setMoleculeLabelVisible(false);
            moleculeView.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            moleculeView.SetDispOpts(8393044);
        }
        return moleculeView;
    }

    /**
     * This method initializes saveTemplateButton
     *
     * @return javax.swing.JButton
     */
    private JButton getSaveTemplateButton() {
        if (saveTemplateButton == null) {
            saveTemplateButton = new JButton(SAVE_TEMPLATE_ACTION);
        }
        return saveTemplateButton;
    }

    /**
     * This method initializes removeTemplateButton
     *
     * @return javax.swing.JButton
     */
    private JButton getRemoveTemplateButton() {
        if (removeTemplateButton == null) {
            removeTemplateButton = new JButton(REMOVE_TEMPLATE_ACTION);
        }
        return removeTemplateButton;
    }

    private JLabel getTransformNameLabel() {
        if (transformNameLabel == null) {
            transformNameLabel = new JLabel("Name:");
        }
        return transformNameLabel;
    }

    private JLabel getMoleculeViewLabel() {
        if (moleculeViewLabel == null) {
            moleculeViewLabel = new JLabel("(Double-click to edit structure)");
        }
        return moleculeViewLabel;
    }

    /**
     * Compares every entry's name with the text, ignoring case. Each model entry must be an Info,
     * since each one is cast.
     */
    private boolean isNameExists(String text) {
        boolean exists = false;
        DefaultComboBoxModel tmodel = (DefaultComboBoxModel) getTransformNameCombo().getModel();
        for (int i = 0; i < tmodel.getSize(); i++) {
            if (((Info) tmodel.getElementAt(i)).getName().equalsIgnoreCase(text)) {
                exists = true;
            }
        }
        return exists;
    }

    /*
     * UTILITY CLASS
     */
    public static class Info {
        /**
         * Template record kept in the combo model and in the profile: a name, a structure string
         * and the exact-matching flag.
         */
        private String name = null;
        private String molecule = null;
        private boolean exact = false;

        public Info() {
            this(null, null, false);
        }

        public Info(String name, String molecule, boolean exact) {
            this.name = name;
            this.molecule = molecule;
            this.exact = exact;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMolecule() {
            return molecule;
        }

        public void setMolecule(String molecule) {
            this.molecule = molecule;
        }

        public boolean isExact() {
            return exact;
        }

        public void setExact(boolean exact) {
            this.exact = exact;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Info) {
                Info t = (Info) obj;
                // Equality uses the name, the exact flag and the structure string.
                // REMOVE_TEMPLATE_ACTION relies on it to find the entries to delete.
                return name.equals(t.name) && exact == t.exact && molecule.equals(t.molecule);
            }
            return super.equals(obj);
        }

        @Override
        public String toString(){
            // The combo displays this name, and the actions read the selected name through this
            // method.
            return name;
        }
    }

    /*
     * PROFILE SUPPORT
     */
    public void loadFromProfile(final AlchemistProfile profile) {
        transformTemplatesLoading = true;
        // Keeps a clone of the element and restores its exact flag after the model swap, so that
        // selection events fired while loading cannot alter the element.
        final ConfigElement tmp = element.cloneElement();
        // A missing list leaves the current model untouched. Otherwise the combo gets a new model
        // built from the stored entries, which the other methods cast to Info.
        List tmptemplates = (List) profile.get(PROFILE_KEY_TEMPLATELIST);
        if (tmptemplates != null) {
            getTransformNameCombo().setModel(new DefaultComboBoxModel(tmptemplates.toArray()));
        }
        ((TransformElement) element).setExact(((TransformElement) tmp).isExact());
        transformTemplatesLoading = false;
    }

    public void saveToProfile(final AlchemistProfile profile) {
        // Copies every combo entry, in display order, into a new list stored under the template
        // key, so the profile holds the whole list, including templates saved in this session.
        final List<Info> transformTemplates = new ArrayList<Info>(getTransformNameCombo().getItemCount());
        for (int i = 0; i < getTransformNameCombo().getItemCount(); i++) {
            transformTemplates.add((Info) getTransformNameCombo().getItemAt(i));
        }
        profile.put(PROFILE_KEY_TEMPLATELIST, transformTemplates);
    }
}
