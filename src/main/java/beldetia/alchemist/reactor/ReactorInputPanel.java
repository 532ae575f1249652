/*
 * Shows the reactions read from a file in a list and previews the selected one (or the structure
 * in its EXAMPLE property) in a molecule view below it. It also lets the user switch to a reaction
 * editor to change the library or create a new one. A content panel with a CardLayout holds three
 * cards: the normal split view, a disabled snapshot shown while a file loads, and the editor.
 * panelState records which card is showing, and each change is announced through the notifier
 * under PROPERTY_KEY_PANEL_STATE. SET_STATE_ACTION drives the editor round trip: Edit or New opens
 * the editor card, and any other command returns to the normal card and may reload a file.
 * enterPage restores the last directory and file from the AlchemistState, and leavePage writes
 * them back together with the selected reaction.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorPanel;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.alchemist.utils.NumberedRenderer;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The reactor's default input panel
 *
 */

public class ReactorInputPanel extends AlchemistPage {
    /**
     * Shared by the reaction list and by the preview's inner view, so a left double click on
     * either one acts like pressing Edit.
     */
    private final MouseAdapter doubleClickListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a primary-button click with a count of exactly 2 counts; a third click in the
            // same burst has count 3 and is ignored.
            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                // The command "Edit" matches STATE_SHOW_EDITOR_EDIT case-insensitively, so the
                // editor opens on the current file and selection. SET_STATE_ACTION is declared
                // later in field order, but it is only read when a click arrives, which is after
                // construction.
                SET_STATE_ACTION.actionPerformed(new ActionEvent(this,
                        0, "Edit"));
            }
        }
    };


    /**
     * Property key - Value Enumeration of the ListableMolecule objects of the list
     */
    public static final String PROPERTY_KEY_REACTION_LIST = "ReactorInputPanel_ReactionList";

    /**
     * Property key - Value a string representing last reaction library dir used
     */
    public static final String PROPERTY_KEY_REACTION_LAST_USED_DIR = "ReactorInputPanel_LastUsedDir";

    /**
     * Property key - Value a string representing the path to last reaction file read
     */
    public static final String PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE = "ReactorInputPanel_LastUsedReactionFile";

    /**
     * Property key - Value Molecule
     */
    public static final String PROPERTY_KEY_SELECTED_REACTION = "ReactorInputPanel_SelectedReaction";

    /**
     * Property key - Value String
     */
    public static final String PROPERTY_KEY_SELECTED_REACTION_NAME = "ReactorInputPanel_SelectedReactionName";

    /**
     * Property key - Value current state of the panel
     */
    public static final String PROPERTY_KEY_PANEL_STATE = "ReactorInputPanel_Initialized";


    /**
     * Fired when this panel is in normal state
     */
    public static String PANEL_NORMAL = "Panel_Normal";

    /**
     * Fired when this panel is in disabled state
     */
    public static String PANEL_DISABLED = "Panel_Disabled";

    /**
     * Fired when this panel is in editor state
     */
    public static String PANEL_EDITOR = "Panel_Editor";

    /**
     * Current state of the panel
     */
    private String panelState = null;


    /**
     * Read the example structure property if exists
     */
    private static final String PROPERTY_EXAMPLE = "EXAMPLE";
    /**
     * Clicking edit enters editor mode with the reactions
     */
    private static final String STATE_SHOW_EDITOR_EDIT = "Edit";
    /**
     * Clicking new enters editor mode with empty editor
     */
    private static final String STATE_SHOW_EDITOR_NEW = "New";


    private static final long serialVersionUID = -264880069432070545L;

    private JPanel pnlContent = null;
    private JPanel disabledPanel = null;
    private JScrollPane scrlpReactions = null;
    /**
     * Its model is a DefaultListModel of ListableMolecule elements, and several methods cast to
     * both types, so anything added to it must be a ListableMolecule.
     */
    protected JList lstReactions = null;
    /**
     * Users cannot type into it; its text is set only from code, and every change is published as
     * PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE.
     */
    protected JTextField txtReactionFile = null;

    private JPanel pnlFile = null;
    private JLabel lblReactionFile = null;
    private JButton buttOpenFile = null;
    /**
     * Stays null if its construction in initialize throws, and in that case the Open action does
     * nothing.
     */
    protected AlchemistFileChooser openDialog = null;
    private JPanel pnlInfo = null;
    private ClickableSimpleAlchemistMoleculeView mview = null;
    private ReactionEditorPanel editor = null;
    private JButton buttEdit = null;
    private JButton buttNew = null;

    /**
     * Snapshot taken by openReactionFile and painted by the disabled card; it is replaced on each
     * open.
     */
    private BufferedImage disabledImage = null;
    private Action OPEN_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 8190137561307637751L;

        public void actionPerformed(ActionEvent ev) {
            // The dialog is shown without a parent component; cancelling or closing it leaves the
            // list and the path unchanged.
            if (openDialog != null &&
                    openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                File file = openDialog.getSelectedFile();
                // Loading is asynchronous, so the list still holds the old reactions when this
                // returns.
                openReactionFile(file);
            }
        }
    };
    /**
     * Set the context for this panel
     */
    private final Action SET_STATE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -5052201959456212554L;

        // The button text becomes the action command, since no command key is set on the action.
        // "Edit" or "New", in any case, enters the editor; any other command leaves it, and only
        // commands starting with "Apply" also reload a file.
        public void actionPerformed(ActionEvent ev) {
            if (ev.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ||
                    ev.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_NEW)) {
                final String actionCommand = ev.getActionCommand();

                // The card switch is queued on the event thread, so it runs after this method
                // returns and after the Alchemist_Enable event below has fired.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setTopTextVisible(false);
                        // The editor is sized to the panel's current size so that it fills the
                        // card it is about to occupy.
                        getEditor().setPreferredSize(ReactorInputPanel.this.getSize());
                        getEditor().setEnabled(false);
                        panelState = PANEL_EDITOR;
                        ((CardLayout) getContentPanel().getLayout()).show(getContentPanel(), PANEL_EDITOR);
                        getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
                    }
                });
                // The editor is filled on the event thread after the card switch above, so its
                // refresh comes after the disable. "New"
                // passes an empty path and index 0; "Edit" passes the current file text and the
                // list's selected index, which is -1 when nothing is selected.
                Thread editorThread = new Thread(new Runnable() {
                    public void run() {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                getEditor().setReactionFile(actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ? txtReactionFile.getText() : "");
                                getEditor().setSelectedReaction(actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ? lstReactions.getSelectedIndex() : 0);
                                getEditor().refresh();
                            }
                        });
                    }
                });
                // The thread only posts one task to the event thread and then ends, so its
                // priority matters little beyond keeping it below normal.
                editorThread.setPriority(Thread.NORM_PRIORITY - 1);
                editorThread.start();
                // Old value true and new value false tell listeners to disable the rest of the
                // application while the editor is open; the leaving branch fires the reverse pair.
                getNotifier().firePropertyChange("Alchemist_Enable", true, false);
            } else {
                //apply the modifications of the editor
                //backs up the selected index
                final int selectedIndex = lstReactions.getSelectedIndex();

                // Leaving the editor: the card switch and the editor clear are queued, while the
                // reload below runs at once on the calling thread, before the queued task.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setTopTextVisible(true);
                        getEditor().clear();
                        panelState = PANEL_NORMAL;

                        ((CardLayout) getContentPanel().getLayout())
                                .show(getContentPanel(),
                                        PANEL_NORMAL);
                        getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
                    }
                });
                // A bare "Apply" rereads the path already in the text field. Errors are
                // suppressed, so a file that cannot be read simply leaves the list empty.
                if (ev.getActionCommand().equalsIgnoreCase("Apply")) {
                    //the selected reaction file has changed
                    readReactionFile(new File(txtReactionFile.getText()), true);
                } else if (ev.getActionCommand().startsWith("Apply")) {
                    //the a new reaction file was created and we have to reload it
                    readReactionFile(new File(ev.getActionCommand().split("Apply")[1]), true);
                    // For a command such as "Applylib.rdf", split gives "" and "lib.rdf", so index
                    // 1 is the new file's path; it is loaded first and then shown in the text
                    // field.
                    txtReactionFile.setText(ev.getActionCommand().split("Apply")[1]);
                }
                // Restores the index saved before the reload, overriding the first-entry selection
                // made by readReactionFile. Example: a saved 4 with 3 reactions now loaded gives
                // 0, and a saved -1 with any loaded list is passed through as -1.
                lstReactions.setSelectedIndex(lstReactions.getModel().getSize() > selectedIndex ? selectedIndex : 0);

                // Re-enables the rest of the application, matching the disable fired on entering
                // the editor.
                getNotifier().firePropertyChange("Alchemist_Enable", false, true);
            }
        }
    };
    private JSplitPane splitPane = null;
    private JPanel contentPanel = null;

    /**
     * All child components are built and the first PANEL_NORMAL event is fired during
     * construction.
     */
    public ReactorInputPanel() {
        initialize();
    }

    /**
     * Created lazily with SET_STATE_ACTION, which the editor uses to send its commands back. The
     * single instance is both the editor card and the target of every Edit or New session.
     */
    private ReactionEditorPanel getEditor() {
        if (editor == null) {
            editor = new ReactionEditorPanel(1, SET_STATE_ACTION);
        }
        return editor;
    }

    private void initialize() {
        this.setLayout(new BorderLayout());
        // Only an initial size; the BorderLayout parent decides the final size.
        this.setSize(new Dimension(351, 338));
        // Building the content panel also builds every card, the list, the file row and the
        // preview.
        this.add(getContentPanel(), BorderLayout.CENTER);

        // Any failure while building the chooser is swallowed, and openDialog stays null.
        try {
            openDialog = new AlchemistFileChooser();
            openDialog.addReactionOpenFileFilters();
            openDialog.setDialogTitle("Open reaction library");
        } catch (Exception e) {
            //ignore exception
        }
    }

    @Override
    public boolean isCorrect() {
        // The page counts as complete only while a reaction is selected, so an empty list never
        // passes.
        return lstReactions.getSelectedIndex() != -1;
    }

    /**
     * This method initializes pnlContent
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlContent() {
        // The reaction list fills the center of this panel and the file row sits above it.
        if (pnlContent == null) {
            GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
            gridBagConstraints31.gridx = 1;
            gridBagConstraints31.fill = GridBagConstraints.BOTH;
            gridBagConstraints31.anchor = GridBagConstraints.WEST;
            gridBagConstraints31.gridy = 1;

            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints2.gridy = 0;
            gridBagConstraints2.weightx = 1.0;
            gridBagConstraints2.weighty = 1.0;
            gridBagConstraints2.gridheight = 1;
            gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints2.gridx = 1;

            pnlContent = new JPanel();
            pnlContent.setLayout(new BorderLayout());
            pnlContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            pnlContent.add(getScrlpReactions(), BorderLayout.CENTER);

            pnlContent.add(getPnlFile(), BorderLayout.NORTH);
        }
        return pnlContent;
    }

    /**
     * This method initializes scrlpReactions
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrlpReactions() {
        if (scrlpReactions == null) {
            scrlpReactions = new JScrollPane();
            scrlpReactions.setViewportView(getLstReactions());
        }
        return scrlpReactions;
    }

    /**
     * This method initializes lstReactions
     *
     * @return javax.swing.JList
     */
    private JList getLstReactions() {
        // Single selection is required because updateReactionView and leavePage each read only one
        // selected value.
        if (lstReactions == null) {
            lstReactions = new JList();
            lstReactions.setModel(new DefaultListModel());
            lstReactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lstReactions.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            // Runs on every selection change, including the clear and the first-entry selection
            // inside readReactionFile. It redraws the preview, enables Edit when the list has any
            // entries, and publishes the whole list as an Enumeration with a null old value.
            lstReactions.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent ev) {
                    updateReactionView();
                    getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
                    getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LIST, null, ((DefaultListModel) lstReactions.getModel()).elements());
                }
            });
            lstReactions.setCellRenderer(new NumberedRenderer(lstReactions.getCellRenderer()));

            // This is the same listener that the preview view uses.
            lstReactions.addMouseListener(doubleClickListener);
        }
        return lstReactions;
    }

    /**
     * This method initializes txtReactionFile
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTxtReactionFile() {
        if (txtReactionFile == null) {
            txtReactionFile = new JTextField();
            // Insert, remove and attribute changes all publish the full text. setText on a
            // non-empty field removes before it inserts, so it publishes twice, first with an
            // empty string.
            txtReactionFile.getDocument().addDocumentListener(new DocumentListener() {
                private void handleChanges() {
                    getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE, null, txtReactionFile.getText());
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges();
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges();
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges();
                }
            });
            // The path can only come from Open, the editor's Apply commands or enterPage.
            txtReactionFile.setEnabled(false);
        }
        return txtReactionFile;
    }

    /**
     * This method initializes pnlFile
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlFile() {
        // Left to right the row holds the label, the path field, then the Open, New and Edit
        // buttons.
        if (pnlFile == null) {
            lblReactionFile = new JLabel();
            lblReactionFile.setText("Reaction File:");
            pnlFile = new JPanel();
            pnlFile.setLayout(new BoxLayout(pnlFile, BoxLayout.X_AXIS));
            pnlFile.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            pnlFile.add(lblReactionFile);
            pnlFile.add(getTxtReactionFile());
            pnlFile.add(getButtOpenFile());
            pnlFile.add(getButtNew());
            pnlFile.add(getButtEdit());
        }
        return pnlFile;
    }

    /**
     * This method initializes buttOpenFile
     *
     * @return javax.swing.JButton
     */
    private JButton getButtOpenFile() {
        if (buttOpenFile == null) {
            buttOpenFile = new JButton(OPEN_ACTION);
            buttOpenFile.setText("Open");
        }
        return buttOpenFile;
    }

    /**
     * Shares SET_STATE_ACTION with New; its text "Edit" is the action command that selects the
     * edit path.
     */
    private JButton getButtEdit() {
        if (buttEdit == null) {
            buttEdit = new JButton(SET_STATE_ACTION);
            buttEdit.setText("Edit");
            // The E key is the mnemonic, so with the usual look and feel Alt+E presses Edit.
            buttEdit.setMnemonic(KeyEvent.VK_E);
        }
        return buttEdit;
    }

    /**
     * Its text "New" is the action command that opens an empty editor.
     */
    private JButton getButtNew() {
        if (buttNew == null) {
            buttNew = new JButton(SET_STATE_ACTION);
            buttNew.setText("New");
        }
        return buttNew;
    }

    /**
     * This opens a reaction file or library of reactions
     */
    private void readReactionFile(File file, boolean supressError) {
        // The list is emptied first, so a read that fails partway leaves only the entries read
        // before the error.
        try {
            ((DefaultListModel) lstReactions.getModel()).clear();
            MolImporter molImporter = new MolImporter(file, "");
            Molecule m;
            // read returns null at the end of the file. Each record becomes one ListableMolecule
            // entry, in file order.
            for (m = molImporter.read(); m != null;) {

                ListableMolecule modifiedMolecule = new ListableMolecule(m);
                ((DefaultListModel) lstReactions.getModel()).addElement(modifiedMolecule);
                m = molImporter.read();
            }
            molImporter.close();
            // Selecting the first reaction fires the selection listener, which refreshes the
            // preview and the Edit button.
            if (lstReactions.getModel().getSize() != 0) {
                lstReactions.setSelectedIndex(0);
            }

            // Reached only after a successful read, so the chooser next opens in the folder of the
            // last file that was read.
            openDialog.setCurrentDirectory(file.getParentFile());
        } catch (IOException e) {
            // Every caller in this class passes true, so read errors are never shown from here.
            if (!supressError) {
                AlchemistError.showError("Error occured while opening file",
                        e);
            }
        }

    }

    private JPanel getPnlInfo() {
        if (pnlInfo == null) {
            pnlInfo = new JPanel();
            // The preferred height of 100 sets the preview's starting share of the split.
            pnlInfo.setPreferredSize(new Dimension(0, 100));
            pnlInfo.setLayout(new BorderLayout());
            pnlInfo.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
            // mview is created only here, and initialize builds this panel through the split pane
            // before any selection can occur.
            mview = new ClickableSimpleAlchemistMoleculeView();
            mview.setMinimumSize(new Dimension(0, 100));
            pnlInfo.add(mview, BorderLayout.CENTER);
        }
        return pnlInfo;
    }

    /**
     * Updates the view of the selected reaction
     */
    private void updateReactionView() {
        // A selected reaction with an EXAMPLE property is previewed as the structure parsed from
        // that text, not as the reaction itself. Any failure while parsing or displaying shows an
        // empty Molecule instead.
        if (lstReactions.getSelectedIndex() != -1) {
            Molecule m = ((ListableMolecule) lstReactions.getSelectedValue()).getMolecule();
            if (m.getProperty(PROPERTY_EXAMPLE) != null) {
                String structure = m.getProperty(PROPERTY_EXAMPLE);
                if (structure != null) {
                    // getBytes uses the platform default charset, so the text is re-encoded before
                    // it is parsed.
                    ByteArrayInputStream is = new ByteArrayInputStream(structure.getBytes());
                    try {
                        MolImporter importer = new MolImporter(is);
                        // Only the first record in the EXAMPLE text is shown.
                        Molecule molecule = importer.read();
                        importer.close();
                        mview.setMolecule(0, 0, molecule);
                    } catch (Exception e) {
                        mview.setMolecule(0, 0, new Molecule());
                    }
                } else {
                    try {
                        mview.setMolecule(0, 0, m);
                    } catch (Exception e) {
                        mview.setMolecule(0, 0, new Molecule());
                    }
                }
            } else {
                try {
                    mview.setMolecule(0, 0, m);
                } catch (Exception e) {
                    mview.setMolecule(0, 0, new Molecule());
                }
            }
        } else {
            // With nothing selected, an empty Molecule clears the preview.
            mview.setMolecule(0, 0, new Molecule());
        }
    }

    @Override
    public void enterPage(AlchemistState state) {
        // The editor restores its own state from the same AlchemistState before this page reads
        // its properties.
        getEditor().enterPage(state);

        String lastdir = (String) state.getProperty(PROPERTY_KEY_REACTION_LAST_USED_DIR);
        // With no stored directory, the chooser keeps its current one.
        if (lastdir != null) {
            openDialog.setCurrentDirectory(new File(lastdir));
        }
        String lastfp = (String) state.getProperty(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE);
        if (lastfp != null) {
            txtReactionFile.setText(lastfp);
            // The file is reread only when the list is empty, so returning to the page keeps the
            // reactions and the selection already shown; read errors are suppressed.
            if (((DefaultListModel) lstReactions.getModel())
                    .getSize() == 0) {
                readReactionFile(new File(lastfp), true);
            }
        }
        // Refreshes Edit here as well, because no selection event fires when the list was already
        // filled.
        getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
    }

    @Override
    public void leavePage(AlchemistState state) {
        // The editor saves its own state first, mirroring enterPage.
        getEditor().leavePage(state);

        // The directory and the file path are stored as persistent properties, while the selected
        // reaction and its name below use plain setProperty.
        state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USED_DIR,
                openDialog.getCurrentDirectory().getAbsolutePath());
        state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE,
                txtReactionFile.getText());
        ListableMolecule selected = (ListableMolecule) lstReactions.getSelectedValue();
        // With no selection nothing is written, so a selection stored earlier in the state remains
        // there.
        if (selected != null) {
            state.setProperty(PROPERTY_KEY_SELECTED_REACTION, selected.getMolecule());
            state.setProperty(PROPERTY_KEY_SELECTED_REACTION_NAME, selected.toString());
        }
    }

    /**
     * Uses the same asynchronous path as Open, so the list is not yet filled when this returns.
     */
    public void setReactionFilePath(String path) {
        openReactionFile(new File(path));
    }

    /**
     * Returns the reaction file opened with this page
     *
     * @return the reaction file opened with this page
     */
    public String getReactionFilePath() {
        // Returns whatever the path field shows, which is set even when reading that file failed.
        return getTxtReactionFile().getText();
    }

    /**
     * This method initializes splitPane
     *
     * @return javax.swing.JSplitPane
     */
    private JSplitPane getSplitPane() {
        if (splitPane == null) {
            splitPane = new JSplitPane();
            splitPane.setBorder(null);
            // The list and file row are on top and the preview is below.
            splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            splitPane.setName("splitPane");
            splitPane.setBottomComponent(getPnlInfo());
            splitPane.setTopComponent(getPnlContent());
            // A resize weight of 1.0 gives all extra height to the top part, so the preview keeps
            // its size while the panel grows.
            splitPane.setResizeWeight(1.0D);
        }
        return splitPane;
    }

    /**
     * Grabs a snapshot of the panel first so that the disabled card can paint it while the file
     * loads. The loading itself is handed to the event thread by a low-priority background
     * thread, so this returns at once.
     */
    private synchronized void openReactionFile(final File file) {
        //create a disabled image
        disabledImage = AlchemistGraphicsUtilities.createDisabledImage(this);
        // The background thread only posts to the event thread; all Swing work below runs on the
        // event thread.
        Thread th = new Thread(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getContentPanel()
                                .setCursor(Cursor
                                        .getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // Top text is hidden while loading and shown again after the list is
                        // filled.
                        setTopTextVisible(false);
                        ((CardLayout) getContentPanel().getLayout()).show(getContentPanel(), PANEL_DISABLED);
                        panelState = PANEL_DISABLED;
                        getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
                        // The read is posted as a second event-thread task, so the disabled card
                        // and the wait cursor can be painted before the blocking read begins.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                readReactionFile(file, true);
                                // The path is shown after the read even if it failed and the list
                                // is empty.
                                txtReactionFile.setText(file.getAbsolutePath());
                                // Edit is enabled only if the read produced at least one reaction.
                                getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
                                ((CardLayout) getContentPanel().getLayout()).show(getContentPanel(), PANEL_NORMAL);
                                panelState = PANEL_NORMAL;
                                getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
                                setTopTextVisible(true);
                                getContentPanel().setCursor(Cursor.getDefaultCursor());
                            }
                        });
                    }
                });
            }
        });
        // The priority is one below normal, and the thread ends as soon as it has posted its task.
        th.setPriority(Thread.NORM_PRIORITY - 1);
        th.start();
    }

    /**
     * Returns a panel with a disabled image on it
     *
     * @return the panel painting the disabled image
     */
    private JPanel getDisabledPanel() {
        if (disabledPanel == null) {
            disabledPanel = new JPanel() {
                private static final long serialVersionUID = -4094584661561155032L;

                @Override
                public void paintComponent(Graphics g) {
                    // Before the first open there is no image, so the card paints nothing. The
                    // image is drawn at its own size from the top-left corner.
                    if (disabledImage != null) {
                        g.drawImage(disabledImage, 0, 0, null);
                    }
                }
            };
        }
        return disabledPanel;
    }

    /**
     * Returns the card panel holding the normal, disabled and editor views
     *
     * @return the card panel
     */
    private JPanel getContentPanel() {
        // The card names are the panel state strings themselves, so panelState always matches the
        // name of a card.
        if (contentPanel == null) {
            contentPanel = new JPanel();
            CardLayout thiscardL = new CardLayout();
            contentPanel.setLayout(thiscardL);
            contentPanel.add(getSplitPane(), PANEL_NORMAL);
            contentPanel.add(getDisabledPanel(), PANEL_DISABLED);
            contentPanel.add(getEditor(), PANEL_EDITOR);
            thiscardL.show(contentPanel, PANEL_NORMAL);
            // The initial state is set and fired while the content panel is first built, which
            // happens in initialize.
            panelState = PANEL_NORMAL;
            getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
        }
        return contentPanel;
    }


    /**
     * Returns the array of reactions - if there are any
     *
     * @return the array of reactions - if there are any
     */
    public RxnMolecule[] getReactions() {
        // Returns one RxnMolecule per list entry, in list order; an empty list gives a zero-length
        // array.
        RxnMolecule[] reactions = new RxnMolecule[getLstReactions().getModel().getSize()];
        for (int i = 0; i < reactions.length; i++) {
            reactions[i] = RxnMolecule.getReaction(((ListableMolecule) getLstReactions().getModel().getElementAt(i)).getMolecule());
        }
        return reactions;
    }

    /**
     * Returns PANEL_NORMAL, PANEL_DISABLED or PANEL_EDITOR. Changes made in queued event-thread
     * tasks show up only after those tasks run.
     */
    public String getPanelState() {
        return panelState;
    }

    /**
     * Molecule view that forwards double clicks to the edit action
     *
     */
    private final class ClickableSimpleAlchemistMoleculeView extends
            SimpleAlchemistMoleculeView {

        private static final long serialVersionUID = -1261058181862222612L;

        private ClickableSimpleAlchemistMoleculeView() {
            super(1, 1, false);

            // The listener goes on the inherited view component rather than on this wrapper.
            this.view.addMouseListener(doubleClickListener);
        }
    }
}
