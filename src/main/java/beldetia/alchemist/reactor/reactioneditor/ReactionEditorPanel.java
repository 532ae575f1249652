/*
 * Provides a Swing page for editing a library of reactions. A list and a combo box share one model
 * of ListableMolecule entries, and the selected entry is spread over tabs for its scheme sketch,
 * rule texts, example molecules, properties, per-reactant standardizer settings and test output.
 * When the user changes the selection in the list or combo box, saveCurrentReactionToList first
 * writes the editors back into the slot at lastSelected as molecule properties, and then
 * refreshPanelInformations loads the newly selected entry. Files are read on worker threads
 * through readReactionFile, which pushes model changes onto the event thread and drives a progress
 * bar. Libraries are written through MolExporter, whose success, veto or failure status updates
 * the current output file and notifies PROPERTY_KEY_FILE_CHANGED listeners.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.alchemist.utils.NumberedComboBoxRenderer;
import beldetia.alchemist.utils.NumberedRenderer;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.reaction.tester.ReactionTester;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

public class ReactionEditorPanel extends AlchemistPage implements PropertyChangeListener {
    /**
     * Name reported to PROPERTY_KEY_FILE_CHANGED listeners when no file backs the library, either
     * for a new library or after a failed write.
     */
    private final static String NO_FILE = "Untitled";
    /**
     * Property name fired through notifier; the new value is the absolute path of the written
     * file, the path passed to setReactionFile, or NO_FILE.
     */
    public final static String PROPERTY_KEY_FILE_CHANGED = "ReactionEditorPanel_FileChanged";
    /**
     * Status codes returned by writeReactionFile(File, String) and interpreted by
     * handleWriteStatus: success keeps the new target, veto restores the previous one, failure
     * drops it.
     */
    private final static int PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS = 0;
    private final static int PROPERTY_VALUE_WRITE_REACTION_FILE_VETO = 1;
    private final static int PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE = -1;

    /**
     * Listeners registered through the constructors receive the PROPERTY_KEY_FILE_CHANGED events
     * fired from here.
     */
    private SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);
    private static final long serialVersionUID = 3994434556439425010L;
    /**
     * Key under which leavePage persists lastUsedDir and enterPage reads it back.
     */
    private final static String PROPERTY_KEY_LAST_USED_DIR = "ReactionEditorPanel_LastUsedDir";
    /**
     * Directory shown by the file chooser when a dialog was last approved; null until a dialog is
     * approved or enterPage restores a value.
     */
    private String lastUsedDir = null;
    /**
     * STANDALONE_MODE is used when no mode is passed; EMBEDDED_MODE adds Apply and Cancel buttons
     * and lets enablePanel and disablePanel toggle leaveAction and APPLY_ACTION.
     */
    public final static int STANDALONE_MODE = 0;
    public final static int EMBEDDED_MODE = 1;

    /**
     * Action commands sent to leaveAction. APPLY is followed directly by the written File, so a
     * file out/lib.mrv yields Applyout/lib.mrv, while CANCEL is sent on its own.
     */
    public final static String APPLY = "Apply";
    public final static String CANCEL = "Cancel";
    /**
     * Prefix for names given by ADD_REACTION_ACTION, which appends a number, as in New reaction 3.
     */
    private final static String DEFAULT_REACTION_NAME = "New reaction ";

    JPopupMenu fileMenuPopup = new JPopupMenu("File Operations");

    /**
     * Custom, non-reserved property keys found while reading files, kept sorted case-insensitively
     * and without duplicates, and handed to the properties panel after each read; clearEditor
     * empties it.
     */
    private Vector<String> properties = new Vector<String>();

    /**
     * Molecule built by the latest saveCurrentReactionToList call from the sketch and the other
     * editors.
     */
    private Molecule lastEdited;

    private MSketchPane schemaSketch = null;
    private JScrollPane scrlpReactions = null;
    private JList lstReactions = null;
    private JTabbedPane tbdpMain = null;
    private JPanel pnlSchema = null;
    private ReactorPropertyEditorPanel pnlProperties = null;
    private JPanel pnlList = null;
    private JPanel pnlCommand = null;
    private JButton buttApply = null;
    private JButton buttCancel = null;
    private JPanel pnlButtonHolder = null;
    private AlchemistFileChooser fileChooser = null;
    private JComboBox cmbReactions = null;
    private JPanel pnlCombo = null;
    private JPanel pnlComboSwitch = null;
    private JToggleButton reactionListToggle = null;
    private JLabel lblInfo = null;
    private ReactionExampleEditor exampleEditor = null;
    private JTabbedPane pnlRules = null;
    private ReactionRuleEditor ruleEditor = null;
    private JTextField nameField = null;
    /**
     * Backing vector of comboBoxModel, which the list and the combo box both display, so one index
     * names the same entry in dataModel, lstReactions and cmbReactions.
     */
    private Vector<ListableMolecule> dataModel = new Vector<ListableMolecule>();
    private DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(dataModel);
    /**
     * Read while the content panel and command panel are built, so initialize(int, Action) sets it
     * before initialize() runs.
     */
    private int mode = STANDALONE_MODE;
    /**
     * Receives APPLY or CANCEL commands from APPLY_ACTION and backs the Cancel button; only the
     * mode-taking constructors set it.
     */
    private Action leaveAction = null;
    /**
     * Format of the last file read, or of the filter chosen in the last Save As that was kept;
     * plain saves to output use it.
     */
    private String currentFormat = null;
    /**
     * Current library file. It is null for an unsaved library or after a failed write, and in that
     * case saving falls through to Save As.
     */
    private File output = null;
    /**
     * Index of the entry the editors currently hold. saveCurrentReactionToList writes back into
     * this slot and then takes over the list's selection; -1 means there is nothing to write back.
     */
    private int lastSelected = -1;
    /**
     * Progress counters written by readReactionFile: maxMolNum is the record count from the first
     * pass, and currentMolNum counts the records read in the second pass.
     */
    private int currentMolNum;
    private int maxMolNum;
    /**
     * Created by getTestPanel; the test actions write their reports here and editor refreshes
     * clear it.
     */
    private JTextPane testPane;

    /**
     * Runs the tester on the selected entry only. If that entry's molecule is not an RxnMolecule,
     * the tester receives an empty list.
     */
    private final Action TEST_CURRENT_REACTION_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 8847515115231649760L;

        public void actionPerformed(ActionEvent e) {
            if (lstReactions.getSelectedValue() != null) {
                List<RxnMolecule> reactions = new LinkedList<RxnMolecule>();
                Molecule m = ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();

                if (m instanceof RxnMolecule) {
                    RxnMolecule rxn = RxnMolecule.getReaction(m);

                    reactions.add(rxn);
                }
                testPane.setText(ReactionTester.testReactions(reactions));
            }
        }
    };

    /**
     * Runs the tester on every library entry, each passed through RxnMolecule.getReaction; an
     * empty library leaves the output untouched.
     */
    private final Action TEST_LIBRARY_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -8839426959838912987L;

        public void actionPerformed(ActionEvent e) {
            if (dataModel.size() != 0) {
                List<RxnMolecule> reactions = new LinkedList<RxnMolecule>();

                for (Iterator i = dataModel.iterator(); i.hasNext();) {
                    ListableMolecule rxn = (ListableMolecule)i.next();

                    reactions.add(RxnMolecule.getReaction(rxn.getMolecule()));
                }

                testPane.setText(ReactionTester.testReactions(reactions));
            }
        }
    };

    private JPanel testPanel = null;
    private JButton testCurrentReaction = new JButton(TEST_CURRENT_REACTION_ACTION);
    private JButton testLibrary = new JButton(TEST_LIBRARY_ACTION);
    /**
     * Fires every 100 ms between start and stop in readReactionFile, while the worker thread
     * updates the counters.
     */
    private Timer loadProgressBarRefreshTimer = new Timer(100, new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // The denominator adds one so a count of zero cannot divide by zero; with
                    // maxMolNum 9 and currentMolNum 5 the bar shows 5 / 10 * 100 = 50.
                    updateProgressBar((int)((float)currentMolNum / ((float)maxMolNum + (float)1) * 100));
                }
            });}

    });

    /**
     * Reorders the properties of every library entry to follow the property editor's key order,
     * and appends keys the editor lacks after them.
     */
    private final Action SORT_LIBRARY_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 7613441568611787319L;

        public void actionPerformed(ActionEvent e) {
            // refresh library and findout default property order
            saveCurrentReactionToList();

            // A blank molecule filled by the property editor yields the reference key order.
            Molecule mNew = new Molecule();

            getPnlProperties().setReactionProperties(mNew);
            String[] propsKeys = mNew.properties().getKeys();

            // For each entry, the keys in the reference order are copied into pcNew and set to
            // null in pc. Then the keys pc reports after that step are appended, and pcNew is
            // written back into pc. With reference order A, B and an entry holding C, B, A, the
            // result is A, B, C.
            for (Iterator i = dataModel.iterator(); i.hasNext();) {
                ListableMolecule m = ((ListableMolecule)i.next());
                MPropertyContainer pc = m.getMolecule().properties();
                MPropertyContainer pcNew = new MPropertyContainer();

                for (int j = 0; j < propsKeys.length; j++) {
                    if (pc.get(propsKeys[j]) != null) {
                        pcNew.set(propsKeys[j], pc.get(propsKeys[j]));
                        pc.set(propsKeys[j], null);
                    }
                }

                String[] cpKeys = pc.getKeys();

                for (int j = 0; j < cpKeys.length; j++) {
                    pcNew.set(cpKeys[j], pc.get(cpKeys[j]));
                    pc.set(cpKeys[j], null);
                }

                String[] finalKeys = pcNew.getKeys();

                for (int j = 0; j < finalKeys.length; j++) {
                    pc.set(finalKeys[j], pcNew.get(finalKeys[j]));
                }
            }
        }
    };

    /**
     * Apply in embedded mode: stores the edited entry and writes the library; only a successful
     * write reports APPLY plus the path to leaveAction.
     */
    private final Action APPLY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -2048415516713231576L;

        public void actionPerformed(ActionEvent e) {
            saveCurrentReactionToList();

            // With a known output the user confirms overwriting: No leaves with CANCEL, and Cancel
            // stays in the editor without writing.
            if (output != null) {
                int result = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to Overwrite?", "Save Reaction File",
                        JOptionPane.YES_NO_CANCEL_OPTION);

                if (result == JOptionPane.YES_OPTION) {
                    // The refresh is queued, so it runs after this handler returns and therefore
                    // after the write below.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshPanelInformations();
                        }
                    });

                    // A veto or failure keeps the editor open; only success calls leaveAction.
                    if (writeReactionFile(output, currentFormat) == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
                        leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, APPLY + output));
                    }
                } else if (result == JOptionPane.NO_OPTION) {
                    leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, CANCEL));
                }
            } else { // No file was loaded
                // With no output yet the user picks a target; a chooser that could not be built,
                // or a dismissed dialog, does nothing.
                if (fileChooser != null) {
                    fileChooser.clearChoosableFileFilters();
                    fileChooser.addReactionLibrarySaveFileFilters();
                    fileChooser.setDialogTitle("Save Reaction File");

                    int result = fileChooser.showSaveDialog(ReactionEditorPanel.this);

                    if (result == JFileChooser.APPROVE_OPTION) {
                        output = fileChooser.getSelectedFile();

                        String oName = output.getAbsolutePath();

                        lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();

                        // The filter's extension is appended with a dot when the chosen name does
                        // not already end with it, so lib with extension mrv becomes lib.mrv.
                        String extension = ((MolFileFilter)fileChooser.getFileFilter()).getExtension();

                        if (!oName.endsWith(extension)) {
                            oName = oName + "." + extension;

                            output = new File(oName);
                        }

                        if (output.exists()) {
                            result = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to Overwrite?", "Save Reaction File",
                                    JOptionPane.YES_NO_CANCEL_OPTION);

                            if (result == JOptionPane.YES_OPTION) {
                                // A new target is written in the chosen filter's format, not in
                                // currentFormat.
                                if (writeReactionFile(output, ((MolFileFilter)fileChooser.getFileFilter()).getFormat()) == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
                                    leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, APPLY + output));
                                }
                            } else if (result == JOptionPane.NO_OPTION) {
                                leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, CANCEL));
                            }
                        } else {
                            if (writeReactionFile(output, ((MolFileFilter)fileChooser.getFileFilter()).getFormat()) == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
                                leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, APPLY + output));
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Appends a new empty entry with the next default name and selects it.
     */
    private final Action ADD_REACTION_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -1668170655229986803L;

        public void actionPerformed(ActionEvent e) {
            // init new structure
            int number = 1;

            // A single pass raises the number each time an item matches the current candidate, so
            // items New reaction 1 and New reaction 2, in that order, give New reaction 3.
            for (int i = 0; i < cmbReactions.getItemCount(); i++) {
                if (cmbReactions.getItemAt(i).toString().equalsIgnoreCase(DEFAULT_REACTION_NAME + number)) {
                    number++;
                }
            }

            ListableMolecule newReaction = new ListableMolecule(new Molecule());

            newReaction.setName(DEFAULT_REACTION_NAME + number);

            // add new structure to list
            dataModel.addElement(newReaction);
            // set the newly added item selected
            lstReactions.setSelectedIndex(dataModel.size() - 1);
        }
    };

    /**
     * Deletes the selected entries after confirmation and selects a neighbour, or starts a new
     * empty library when nothing remains.
     */
    private final Action REMOVE_REACTION_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 5646945320193118153L;

        public void actionPerformed(ActionEvent e) {
            // remove selected items and select a neighbouring item
            int[] selectedIndeces = getLstReactions().getSelectedIndices();
            // Values are taken as well as indices because removal by value stays correct while the
            // indices shift during deletion.
            Object[] values = getLstReactions().getSelectedValues();

            if (selectedIndeces.length > 0) {
                int option = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "Delete selected "
                        + ((selectedIndeces.length > 1) ? "Reactions" : "Reaction") + " from the list?", "Reaction Editor", JOptionPane.YES_NO_OPTION);

                if (option == JOptionPane.YES_OPTION) {
                    // Cleared before the selection moves so that no save writes the editors' old
                    // contents into a slot that now holds another entry.
                    lastSelected = -1;

                    // remove all elements
                    for (int i = 0; i < values.length; i++) {
                        dataModel.remove(values[i]);
                    }

                    if (dataModel.size() != 0) {
                        // check if removing the last element or any other
                        if (selectedIndeces[0] < dataModel.size()) {
                            lstReactions.setSelectedIndex(selectedIndeces[0]);
                            cmbReactions.setSelectedIndex(selectedIndeces[0]);
                        } else {
                            lstReactions.setSelectedIndex(selectedIndeces[0] - 1);
                            cmbReactions.setSelectedIndex(selectedIndeces[0] - 1);
                        }

                        refreshPanelInformations();
                        // Only after the refresh does the new selection become the slot that later
                        // saves write into.
                        lastSelected = lstReactions.getSelectedIndex();
                    } else {
                        // The reset is queued onto the event thread and ends with a single empty
                        // reaction selected.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                clearEditor();
                                setReactionFile("", 0); // will initialize an empty new structure
                                cmbReactions.setSelectedIndex(0);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Replaces the library with a chosen file. Reading runs on a thread below normal priority, so
     * the event thread stays free to repaint the progress bar.
     */
    private final Action OPEN_REACTION_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 8511826577780552817L;

        public void actionPerformed(ActionEvent e) {
            if (fileChooser != null) {
                fileChooser.clearChoosableFileFilters();
                fileChooser.addReactionLibraryOpenFileFilters();
                fileChooser.setDialogTitle("Open Reaction File");

                int result = fileChooser.showOpenDialog(ReactionEditorPanel.this);

                if (result == JFileChooser.APPROVE_OPTION) {
                    lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();

                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            // setReactionFile reads synchronously on this worker thread; selecting
                            // the first entry is then queued for the event thread.
                            setReactionFile(fileChooser.getSelectedFile().getAbsolutePath());
                            setSelectedReaction(0);
                        }
                    });

                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    thread.start();
                }
            }
        }
    };

    private final Action SAVE_REACTION_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -5489237236610082960L;

        public void actionPerformed(ActionEvent e) {
            // refresh list to avoid some misunderstandings

            saveCurrentReactionToList();
            refreshPanelInformations();
            saveReactionFile();
        }
    };

    private final Action SAVE_REACTION_FILE_AS_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 6917466982866041344L;

        public void actionPerformed(ActionEvent e) {
            // refresh list to avoid some misunderstandings
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    saveCurrentReactionToList();
                    refreshPanelInformations();
                    saveReactionFileAs();
                }
            });
        }
    };

    /**
     * Appends the reactions from a chosen file to the current library without clearing it.
     */
    private final Action IMPORT_REACTIONS_FROM_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -9193913744578095107L;

        public void actionPerformed(ActionEvent e) {
            if (fileChooser != null) {
                fileChooser.clearChoosableFileFilters();
                fileChooser.addReactionLibraryOpenFileFilters();
                fileChooser.setDialogTitle("Import Reactions from File");

                int result = fileChooser.showOpenDialog(ReactionEditorPanel.this);

                if (result == JFileChooser.APPROVE_OPTION) {
                    lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();

                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            readReactionFile(fileChooser.getSelectedFile(), true);

                            // After reading, the selection is cleared and the same index is
                            // reselected through setSelectedReaction, which reloads the editors
                            // for it.
                            runOnEventThread(new Runnable() {
                                public void run() {
                                    int sel = lstReactions.getSelectedIndex();
                                    lstReactions.clearSelection();

                                    setSelectedReaction(sel);
                                }
                            });
                        }
                    });

                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    thread.start();
                }
            }
        }
    };

    /**
     * Saves the editor state into the list first, so the exported entry includes the latest edits.
     */
    private final Action EXPORT_REACTIONS_TO_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 6080582983290529892L;

        public void actionPerformed(ActionEvent e) {
            // refresh list to avoid some misunderstandings
            saveCurrentReactionToList();
            refreshPanelInformations();
            exportReactionToFile();
        }
    };

    /**
     * Starts a new library holding one empty reaction; confirmation is asked only when entries
     * exist.
     */
    private final Action NEW_REACTION_LIBRARY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 1946432548704198766L;

        public void actionPerformed(ActionEvent e) {
            // new empty library
            // show confirm dialog only if list is not empty
            if (dataModel.size() > 0) {
                int option = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "Are You Sure?\nAll unsaved changes will be lost!", "New Reaction File", JOptionPane.YES_NO_OPTION);

                if (option == JOptionPane.YES_OPTION) {
                    clearEditor();
                    setReactionFile("");
                }
            } else {
                clearEditor();
                setReactionFile("");
            }
        }
    };

    /**
     * Filled from exampleEditor during initialize; the toolbar buttons and enablePanel or
     * disablePanel share these action objects.
     */
    private AbstractAction ADD_EXAMPLE_ACTION = null;
    private AbstractAction APPLY_EDIT_EXAMPLE_ACTION = null;
    private AbstractAction CANCEL_EDIT_EXAMPLE_ACTION = null;
    private AbstractAction REMOVE_EXAMPLE_ACTION = null;
    private AbstractAction EDIT_EXAMPLE_ACTION = null;

    /**
     * Property editing is delegated to the properties panel; setToolBarButtonStates enables these
     * actions only on the Properties tab.
     */
    private final AbstractAction ADD_PROPERTY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -4769895469789262137L;

        public void actionPerformed(ActionEvent e) {
            getPnlProperties().addProperty();
        }
    };

    private final AbstractAction REMOVE_PROPERTY_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 7192275407628311099L;

        public void actionPerformed(ActionEvent e) {
            getPnlProperties().removeProperty();
        }
    };

    private JPanel northPanel = null;
    private JToolBar mainToolBar = null;
    private JButton addReactionToolButton = null;
    private JButton removeReactionToolButton = null;
    private JButton openFileToolButton = null;
    private JButton saveFileToolButton = null;
    private JButton saveFileAsToolButton = null;
    private JButton importReactionsToolButton = null;
    private JButton exportReactionToFileToolButton = null;
    private JButton addExampleToolButton = null;
    private JButton applyEditExampleToolButton = null;
    private JButton cancelEditExampleToolButton = null;
    private JButton editExampleToolButton = null;
    private JButton removeExampleToolButton = null;
    private JButton addPropertyToolButton = null;
    private JButton removePropertyToolButton = null;
    private JButton newLibraryToolButton = null;
    private JButton sortLibraryToolButton = null;
    private JPanel northSectionPanel = null;
    private JPanel reactionStandardizationPanel = null;
    /**
     * One standardizer panel per reactant, or a single shared panel; null when the selected entry
     * has no stored standardization.
     */
    private ConfigBuilderPanel[] configBuilderPanels = null;
    /**
     * When ticked, each reactant gets its own panel and saved settings are tagged per reactant;
     * when unticked, the first panel is shared.
     */
    private JCheckBox separatedConfigBuilders = null;
    private JTabbedPane configPane = new JTabbedPane();
    /**
     * Prefix of the per-reactant group names and tab titles, numbered from 1.
     */
    private final static String REACTANT = "reactant";
    /**
     * While true, saveCurrentReactionToList and refreshPanelInformations do nothing;
     * readReactionFile and the selection helpers set it.
     */
    private boolean loading = false;
    private JPanel contentPanel = null;

    /**
     * The constructors without a mode leave mode at STANDALONE_MODE and leaveAction null.
     */
    public ReactionEditorPanel() {
        super();
        initialize();
    }

    /**
     * The listener is registered before initialize, so it already receives the file-changed event
     * fired when the content panel creates the initial empty library.
     */
    public ReactionEditorPanel(PropertyChangeListener listener) {
        super();
        notifier.addPropertyChangeListener(listener);
        initialize();
    }

    /**
     * mode and leaveAction are stored by initialize(int, Action) before the layout is built,
     * because the command and content panels read them.
     */
    public ReactionEditorPanel(int mode, Action leaveAction) {
        super();
        initialize(mode, leaveAction);
    }

    public ReactionEditorPanel(int mode, Action leaveAction, PropertyChangeListener listener) {
        super();
        notifier.addPropertyChangeListener(listener);
        initialize(mode, leaveAction);
    }

    /**
     * Builds the example and rule editors, the whole layout and, in standalone mode, an empty
     * library.
     */
    private void initialize() {
        try {
            // A chooser that fails to construct leaves fileChooser null, and every file dialog
            // action then does nothing.
            fileChooser = new AlchemistFileChooser(true);
        } catch (Exception ex) {
        }

        // The example actions are taken from exampleEditor before the content panel is built.
        // Building it can call setEnabled, and its enablePanel and disablePanel use these actions.
        exampleEditor = new ReactionExampleEditor(this);
        ADD_EXAMPLE_ACTION = exampleEditor.getADD_MOLECULE_ACTION();
        APPLY_EDIT_EXAMPLE_ACTION = exampleEditor.getAPPLY_MOLECULE_EDIT_ACTION();
        // Apply and cancel of example editing start disabled; propertyChange enables them when an
        // Alchemist_Enable event with FALSE arrives.
        APPLY_EDIT_EXAMPLE_ACTION.setEnabled(false);
        CANCEL_EDIT_EXAMPLE_ACTION = exampleEditor.getCANCEL_MOLECULE_EDIT_ACTION();
        CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(false);
        EDIT_EXAMPLE_ACTION = exampleEditor.getEDIT_MOLECULE_ACTION();
        REMOVE_EXAMPLE_ACTION = exampleEditor.getREMOVE_MOLECULE_ACTION();
        ruleEditor = new ReactionRuleEditor();

        setLayout(new BorderLayout());
        this.setSize(new Dimension(545, 315));
        this.add(getContentPanel(), BorderLayout.CENTER);

        // Builds the reaction list panel now; it joins the layout only when the list toggle is
        // pressed.
        getPnlList();

        // The actions are created without names, so the button texts are set here.
        testCurrentReaction.setText("Test current reaction");
        testLibrary.setText("Test all reactions");
    }

    /**
     * This method initializes this
     * 
     * @param mode mode
     * @param leaveAction leaveAction
     */
    private void initialize(int mode, Action leaveAction) {
        this.mode = mode;
        this.leaveAction = leaveAction;
        initialize();
    }

    /**
     * Always reports the page as correct.
     */
    public boolean isCorrect() {
        return true;
    }

    private JScrollPane getScrlpReactions() {
        if (scrlpReactions == null) {
            scrlpReactions = new JScrollPane();
            // The width is capped at 250 pixels while the height is effectively unbounded.
            scrlpReactions.setMaximumSize(new Dimension(250, 32767));
            scrlpReactions.setPreferredSize(new Dimension(250, 130));
            scrlpReactions.setViewportView(getLstReactions());
        }

        return scrlpReactions;
    }

    private JList getLstReactions() {
        if (lstReactions == null) {
            // The list shares comboBoxModel with cmbReactions, so both show the same entries.
            lstReactions = new JList(comboBoxModel);

            // register listener
            lstReactions.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    // Deferred, and acting only when the combo box disagrees and the model is not
                    // empty. Once the combo box shows the same index, its own listener finds the
                    // two equal and does nothing. The save comes before the refresh, so the old
                    // entry is written back before the new one is loaded.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if ((cmbReactions.getSelectedIndex() != lstReactions.getSelectedIndex()) && (lstReactions.getModel().getSize() != 0)) {
                                cmbReactions.setSelectedIndex(lstReactions.getSelectedIndex());
                                saveCurrentReactionToList();
                                refreshPanelInformations();
                            }
                        }
                    });
                }
            });

            // Contiguous multi-selection lets REMOVE_REACTION_ACTION delete a block of entries.
            lstReactions.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            lstReactions.setCellRenderer(new NumberedRenderer(lstReactions.getCellRenderer()));
        }

        return lstReactions;
    }

    private JPanel getTestPanel() {
        if (testPanel == null) {
            testPanel = new JPanel(new BorderLayout());

            JPanel buttonsPanel = new JPanel();

            buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
            buttonsPanel.add(testCurrentReaction);
            buttonsPanel.add(testLibrary);
            testPane = new JTextPane();
            testPane.setEditable(false);

            JScrollPane sp = new JScrollPane(testPane);

            testPanel.add(buttonsPanel, BorderLayout.SOUTH);
            testPanel.add(sp, BorderLayout.CENTER);
        }

        return testPanel;
    }

    /**
     * Tab indices follow the addTab order in getTbdpMain: 2 is Examples and 3 is Properties.
     * Example and property buttons are active only on their own tab, and edit or remove also need
     * a selected item.
     */
    private void setToolBarButtonStates() {
        int selectedIndex = tbdpMain.getSelectedIndex();

        ADD_EXAMPLE_ACTION.setEnabled(selectedIndex == 2);
        EDIT_EXAMPLE_ACTION.setEnabled((selectedIndex == 2) && exampleEditor.isExampleSelected());
        REMOVE_EXAMPLE_ACTION.setEnabled((selectedIndex == 2) && exampleEditor.isExampleSelected());
        ADD_PROPERTY_ACTION.setEnabled(selectedIndex == 3);
        REMOVE_PROPERTY_ACTION.setEnabled((selectedIndex == 3) && getPnlProperties().isPropertySelected());
        SORT_LIBRARY_ACTION.setEnabled(selectedIndex == 3);
    }

    /**
     * This method initializes tbdpMain
     * 
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane getTbdpMain() {
        if (tbdpMain == null) {
            tbdpMain = new JTabbedPane();

            // On each tab switch only the selected tab's panel stays visible, the toolbar is
            // updated, and the standardization tab (index 4) is rebuilt for the current scheme.
            tbdpMain.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    tbdpMain.requestFocus();
                    setTabVisibility(tbdpMain.getSelectedIndex());
                    setToolBarButtonStates();

                    if (tbdpMain.getSelectedIndex() == 4) {
                        refreshStandardizationPanel();
                    }
                }
            });

            tbdpMain.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // The Scheme tab is added first because it creates schemaSketch, which the
            // standardization tab reads while it is being constructed.
            tbdpMain.addTab("Scheme", null, getPnlSchema(), null);
            tbdpMain.addTab("Rules", null, getPnlRules(), null);
            tbdpMain.addTab("Examples", null, exampleEditor.getExamplePanel(), null);
            tbdpMain.addTab("Properties", null, getPnlProperties(), null);
            tbdpMain.addTab("Reactant standardization", null, getReactionStandardizationPanel(), null);
            tbdpMain.addTab("Test", null, getTestPanel(), null);
        }

        return tbdpMain;
    }

    /**
     * The index mapping matches the addTab order in getTbdpMain.
     */
    private void setTabVisibility(int tabIndex) {
        getPnlSchema().setVisible(tabIndex == 0);
        getPnlRules().setVisible(tabIndex == 1);
        exampleEditor.getExamplePanel().setVisible(tabIndex == 2);
        getPnlProperties().setVisible(tabIndex == 3);
        getReactionStandardizationPanel().setVisible(tabIndex == 4);
        getTestPanel().setVisible(tabIndex == 5);
    }

    /**
     * This method initializes pnlSchema
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlSchema() {
        if (pnlSchema == null) {
            pnlSchema = new JPanel();
            pnlSchema.setLayout(new BorderLayout());
            schemaSketch = new MSketchPane();
            schemaSketch.setParams("implicitH=off");
            schemaSketch.setAutoScale(true);
            schemaSketch.setValenceErrorVisible(true);
            schemaSketch.setReactionErrorVisible(false);
            pnlSchema.add(schemaSketch, BorderLayout.CENTER);
            pnlSchema.add(getPnlCommand(), BorderLayout.SOUTH);
            pnlSchema.add(getNamePanel(), BorderLayout.NORTH);
        }

        return pnlSchema;
    }

    /**
     * Returns a new wrapper panel on each call around the cached name field; getPnlSchema is its
     * only caller.
     */
    private JPanel getNamePanel() {
        JPanel retval = new JPanel();

        retval.setLayout(new BoxLayout(retval, BoxLayout.X_AXIS));
        retval.add(new JLabel("Reaction name: "));
        retval.add(getNameField());

        return retval;
    }

    private JTextField getNameField() {
        if (nameField == null) {
            nameField = new JTextField();
            nameField.getDocument().addDocumentListener(new DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                    handleChange();
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChange();
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChange();
                }

                // Renames the selected entry as the user types. Surrounding spaces are trimmed, so
                // ' Ester ' gives Ester, and a blank or whitespace-only text becomes [empty name].
                private void handleChange() {
                    // set name for selected item
                    ListableMolecule newReaction = (ListableMolecule)getLstReactions().getSelectedValue();

                    if (newReaction != null) {
                        newReaction.setName((nameField.getText().trim().equalsIgnoreCase("") ? "[empty name]" : nameField.getText().trim()));
                        // repaint to show the new name
                        updateUI();
                    }
                }
            });
        }

        return nameField;
    }

    /**
     * This method initializes pnlProperties
     * 
     * @return ReactorPropertyEditorPanel
     */
    private ReactorPropertyEditorPanel getPnlProperties() {
        if (pnlProperties == null) {
            pnlProperties = new ReactorPropertyEditorPanel();
            // Routes the properties panel's selection events to propertyChange, so the
            // remove-property button follows the selection.
            pnlProperties.notifier.addPropertyChangeListener(this);
        }

        return pnlProperties;
    }

    /**
     * This method initializes pnlList
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlList() {
        if (pnlList == null) {
            pnlList = new JPanel();
            pnlList.setLayout(new BorderLayout());
            pnlList.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 5));
            pnlList.add(getScrlpReactions(), BorderLayout.CENTER);
        }

        return pnlList;
    }

    /**
     * This method initializes pnlCommand
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlCommand() {
        if (pnlCommand == null) {
            pnlCommand = new JPanel();
            pnlCommand.setLayout(new BorderLayout());
            pnlCommand.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

            pnlCommand.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0));

            // Standalone mode adds the button holder here, but the holder receives Apply and
            // Cancel only in embedded mode, where getContentPanel places it at the bottom instead.
            if (mode == STANDALONE_MODE) {
                pnlCommand.add(getPnlButtonHolder(), BorderLayout.EAST);
            }
        }

        return pnlCommand;
    }

    /**
     * This method initializes buttApply
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtApply() {
        if (buttApply == null) {
            buttApply = new JButton(APPLY_ACTION);
            buttApply.setText("Apply");
        }

        return buttApply;
    }

    /**
     * This method initializes buttCancel
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtCancel() {
        if (buttCancel == null) {
            buttCancel = new JButton(leaveAction);
            buttCancel.setText("Cancel");
        }

        return buttCancel;
    }

    /**
     * This method initializes pnlButtonHolder
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlButtonHolder() {
        if (pnlButtonHolder == null) {
            pnlButtonHolder = new JPanel();
            // The nested getPnlButtonHolder call returns the panel just assigned, which BoxLayout
            // needs as its target.
            pnlButtonHolder.setLayout(new BoxLayout(getPnlButtonHolder(), BoxLayout.X_AXIS));

            if (mode == EMBEDDED_MODE) {
                pnlButtonHolder.add(getButtApply(), null);
                pnlButtonHolder.add(getButtCancel(), null);
            }
        }

        return pnlButtonHolder;
    }

    /**
     * Checks whether the key is one of the reserved property names (case insensitive).
     * 
     * @param key property key
     * @return true if the key is reserved
     */
    public static boolean isReservedProperty(String key) {
        // The loop stops at the first case-insensitive match; an empty reserved list gives false.
        boolean result = false;

        for (int i = 0; (i < Properties.BELDETIA_RESERVED_PROPERTIES.length) && !result; i++) {
            if ((key.equalsIgnoreCase(Properties.BELDETIA_RESERVED_PROPERTIES[i]))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks whether any of the keys is not a reserved property name.
     * 
     * @param keys property keys
     * @return true if at least one key is not reserved
     */
    public static boolean hasCustomProperty(String[] keys) {
        // Stops at the first non-reserved key; an empty array gives false.
        boolean retval = false;

        for (int i = 0; i < keys.length; i++) {
            if (!isReservedProperty(keys[i])) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    /**
     * Writes the library, then applies the resulting status to output and to the listeners.
     */
    private void writeReactionFile(File previousOutput, File target, String format) {
        handleWriteStatus(previousOutput, writeReactionFile(target, format));
    }

    /**
     * FAILURE and SUCCESS fire with a null old value, so PropertyChangeSupport delivers the event
     * even when the name is unchanged; VETO fires nothing.
     */
    private void handleWriteStatus(File previousOutput, int status) {
        if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE) {
            // writing failed
            output = null;
            notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, NO_FILE);
        } else if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
            // reaction file was succesfully written
            notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, output.getAbsolutePath());
        } else if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_VETO) {
            // user vetoed saving, restore the previous output
            output = previousOutput;
        }
    }

    /**
     * Writes all reactions of the library to the given file.
     * 
     * @param output target file
     * @param format output format
     * @return success, veto or failure status
     */
    private int writeReactionFile(File output, String format) {
        // Each entry that is not a valid reaction asks for confirmation; any answer but Yes
        // stops with VETO before the file is opened, so the existing file is kept.
        for (int i = 0; i < dataModel.size(); i++) {
            if (RxnMolecule.getReaction(dataModel.get(i).getMolecule()) == null) {
                int answer = JOptionPane.showConfirmDialog(this, "WARNING: Your reaction scheme is invalid at reaction #" + (i + 1)
                        + ".\n Invalid reactions schemes can cause several problems until correction!\n Do you really want to save the library?", "Warning!", JOptionPane.YES_NO_OPTION);

                if (answer != JOptionPane.YES_OPTION) {
                    return PROPERTY_VALUE_WRITE_REACTION_FILE_VETO;
                }
            }
        }

        try {
            FileOutputStream os = new FileOutputStream(output);
            MolExporter me = new MolExporter(os, format);

            // Entries are written in list order, so the file's record order matches the list
            // numbering.
            for (int i = 0; i < dataModel.size(); i++) {
                me.write(dataModel.get(i).getMolecule());
            }

            // The exporter is closed before the stream it wraps.
            me.close();
            os.close();

            return PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS;
        } catch (Exception e) {
            AlchemistError.showError("Error when writing file", e);
            return PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE;
        }
    }

    /**
     * Writes the selected reaction to the given file.
     * 
     * @param output target file
     * @param format output format
     */
    private void exportReactionFile(File output, String format) {
        try {
            FileOutputStream os = new FileOutputStream(output);
            MolExporter me = new MolExporter(os, format);

            // Only the selected entry is written; output and currentFormat stay as they are.
            me.write(((ListableMolecule)lstReactions.getSelectedValue()).getMolecule());

            me.close();
            os.close();
        } catch (Exception e) {
            AlchemistError.showError("Error when writing file", e);
        }
    }

    /**
     * Reads reactions from the given file.
     * 
     * @param input source file
     * @param append if false, the editor is cleared before adding the reactions
     */
    private void readReactionFile(File input, boolean append) {
        // An empty file returns before the progress bar is shown, which leaves the library
        // untouched even when append is false.
        if (input.length() == 0) {
            return;
        }

        MolImporter mi = null;

        try {
            // UI changes are queued because this method normally runs on a worker thread. The
            // loading flag set here blocks saveCurrentReactionToList and refreshPanelInformations
            // until the finally block clears it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    loading = true;
                    setEnabled(false);
                    setBottomTextVisible(true);
                    showProgressBar("Loading...");
                    loadProgressBarRefreshTimer.start();
                }
            });

            // The first pass only counts records, to give the progress bar its total.
            maxMolNum = 0;
            mi = new MolImporter(input, "");

            while (mi.skipRecord()) {
                maxMolNum++;
            }

            // With no records the library is left as is; the finally block still restores the UI.
            if (maxMolNum == 0) {
                return;
            }

            // Clearing waits for the event thread, so it is finished before any entry is added.
            if (!append) {
                runOnEventThread(new Runnable() {
                    public void run() {
                        clearEditor();
                    }
                });
            }

            currentMolNum = 0;
            mi.close();
            // The file is opened again because the counting pass consumed its records.
            mi = new MolImporter(input, "");

            Molecule current = mi.read();

            while (current != null) {
                final ListableMolecule reaction = new ListableMolecule(current);

                // Each entry is added on the event thread and the worker waits for it, so the list
                // order follows the file order.
                runOnEventThread(new Runnable() {
                    public void run() {
                        dataModel.addElement(reaction);
                    }
                });

                // scan for custom properties
                for (int i = 0; i < current.getPropertyCount(); i++) {
                    // A linear search of the sorted key list stops at an equal key, or at the
                    // first larger key, where j is the insert position. With ALPHA and GAMMA
                    // stored, beta passes ALPHA, stops at GAMMA and is inserted at 1. Reserved
                    // keys are never stored.
                    boolean found = false;
                    boolean exit = false;
                    int j = 0;

                    while ((j < properties.size()) && !found && !exit) {
                        if (properties.get(j).equalsIgnoreCase(current.getPropertyKey(i))) {
                            found = true; // key is already added to the list
                        } else if (properties.get(j).compareToIgnoreCase(current.getPropertyKey(i)) > 0) {
                            exit = true; // stop the loop with j still holding the inserting address
                        } else {
                            j++;
                        }
                    }

                    if (!found && !isReservedProperty(current.getPropertyKey(i))) {
                        properties.insertElementAt(current.getPropertyKey(i), j);
                    }
                }

                current = mi.read();
                currentMolNum++;
            }

            currentMolNum = 0;

            // The format detected by the importer becomes the library's save format.
            currentFormat = mi.getFormat();
            mi.close();

            runOnEventThread(new Runnable() {
                public void run() {
                    // The properties panel receives the whole sorted key list, including keys from
                    // earlier reads when append was true.
                    getPnlProperties().setPropertyKeys(properties);
                }
            });
        } catch (IOException e) {
            // something has gone wrong

            runOnEventThread(new Runnable() {
                // On a read error the whole library is cleared, including entries added before the
                // error and, when appending, the entries that were already there.
                public void run() {
                    clearEditor();
                }
            });
            AlchemistError.showError("Error occured while opening file", e);

            // A failure to close is reported separately so the read error is not hidden.
            if (mi != null) {
                try {
                    mi.close();
                } catch (IOException e1) {
                    mi = null;
                    AlchemistError.showError("Error occured while closing file. Resource can be locked");
                }
            }
        } finally {
            // clean up anyway
            SwingUtilities.invokeLater(new Runnable() {
                // Queued even after an early return, so the timer stops, the progress bar is
                // hidden and the panel is re-enabled.
                public void run() {
                    loading = false;
                    loadProgressBarRefreshTimer.stop();
                    hideProgressBar();
                    setBottomTextVisible(false);
                    setEnabled(true);
                }
            });
        }
    }

    /**
     * Runs the task inline on the event thread and otherwise waits for it there; invokeAndWait
     * throws when called from the event thread itself, which the first branch avoids. Failures are
     * shown through AlchemistError instead of being thrown.
     */
    private static void runOnEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (Exception e) {
                AlchemistError.showError(e);
            }
        }
    }

    /**
     * Empties the sketch, both models, the collected keys, the name and the test output, and
     * returns to the Scheme tab; lastSelected is not reset here.
     */
    private void clearEditor() {
        schemaSketch.setMol(new Molecule());
        comboBoxModel.removeAllElements();
        dataModel.removeAllElements();
        properties.clear();

        getNameField().setText("");

        getTbdpMain().setSelectedIndex(0);

        testPane.setText("");
    }

    /**
     * Writes the editors back into the entry at lastSelected, then records the list's current
     * selection as the new lastSelected. Selection handlers call it after the selection moves and
     * before refreshPanelInformations, so the old entry is saved before the new one is shown. Does
     * nothing while loading.
     */
    protected void saveCurrentReactionToList() {
        if (!loading) {
            // A scheme that forms a valid reaction is stored as that reaction; otherwise the
            // sketch's molecule is kept, or a new RxnMolecule when the sketch has none.
            lastEdited = RxnMolecule.getReaction(schemaSketch.getMol());

            if (lastEdited == null) {
                lastEdited = (schemaSketch.getMol() == null) ? new RxnMolecule() : schemaSketch.getMol();
            }

            // -1 means no entry is being edited, as after removals or a new file, so nothing is
            // written and only the selection is recorded.
            if (lastSelected != -1) {
                getPnlProperties().setReactionProperties(lastEdited);

                // Adding REACTIVITY property
                lastEdited.setProperty("REACTIVITY", ((!ruleEditor.getReactivity().equalsIgnoreCase("")) ? ruleEditor.getReactivity().trim() : null));
                // Empty reactivity, exclude and selectivity texts set their property to null,
                // while tolerance and each explanation are stored trimmed even when empty. NAME is
                // taken from the combo item at lastSelected, which is the entry being saved.
                lastEdited.setProperty("EXPLAIN_REACTIVITY", ruleEditor.getReactivityExplanation().trim());

                // Adding EXCLUDE property
                lastEdited.setProperty("EXCLUDE", ((!ruleEditor.getExclude().equalsIgnoreCase("")) ? ruleEditor.getExclude().trim() : null));
                lastEdited.setProperty("EXPLAIN_EXCLUDE", ruleEditor.getExcludeExplanation().trim());

                // Adding SELECTIVITY property
                lastEdited.setProperty("SELECTIVITY", ((!ruleEditor.getSelectivity().equalsIgnoreCase("")) ? ruleEditor.getSelectivity().trim() : null));
                lastEdited.setProperty("EXPLAIN_SELECTIVITY", ruleEditor.getSelectivityExplanation().trim());

                // Adding TOLERANCE Property
                lastEdited.setProperty("TOLERANCE", ruleEditor.getTolerance().trim());
                lastEdited.setProperty("EXPLAIN_TOLERANCE", ruleEditor.getToleranceExplanation().trim());

                // Adding name Property
                lastEdited.setProperty("NAME", getCmbReactions().getItemAt(lastSelected).toString().trim());

                // Standardizer settings go into STANDARDIZATION as XML text. A single shared panel
                // writes its configuration unchanged, while separate panels are merged into one
                // configuration in which each element carries its reactant group.
                ByteArrayOutputStream config = new ByteArrayOutputStream();

                // The shared branch needs existing panels; the merging branch also needs the
                // scheme to be a valid reaction, which getGroupnameArray signals by returning
                // non-null.
                if ((!separatedConfigBuilders.isSelected()) && (configBuilderPanels != null)) {
                    StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(config);

                    try {
                        writer.writeConfiguration(configBuilderPanels[0].getConfiguration());
                        config.flush();
                    } catch (IOException e) {
                        AlchemistError.showError("Error when saving standardizer configuration", e);
                    }

                    lastEdited.setProperty("STANDARDIZATION", config.toString());
                } else if ((getGroupnameArray() != null) && (configBuilderPanels != null) && (configBuilderPanels.length > 0)) {
                    List<ConfigElement> qc = new ArrayList<ConfigElement>();

                    for (int i = 0; i < configBuilderPanels.length; i++) {
                        ConfigElement[] elements = configBuilderPanels[i].getConfiguration();

                        for (int j = 0; j < elements.length; j++) {
                            // Groups are numbered from 1, matching the reactant tab titles, so two
                            // panels yield reactant1 and reactant2.
                            elements[j].addGroup(REACTANT + String.valueOf(i + 1));
                            qc.add(elements[j]);
                        }
                    }

                    StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(config);

                    try {
                        writer.writeConfiguration(qc.toArray(new ConfigElement[0]));
                        config.flush();
                    } catch (IOException e) {
                        AlchemistError.showError("Error when merging and saving standardizer configuration", e);
                    }

                    lastEdited.setProperty("STANDARDIZATION", config.toString());
                }

                // All example molecules are serialized together as mrv text into EXAMPLE, and the
                // property is cleared when there are none.
                Molecule[] mols = exampleEditor.getMolecules();

                getPnlProperties().setExampleProperties(mols);

                // store the example molecules
                if (mols.length != 0) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    try {
                        MolExporter me = new MolExporter(os, "mrv");

                        for (int i = 0; i < mols.length; i++) {
                            me.write(mols[i]);
                        }

                        me.close();
                    } catch (Exception ex) {
                        AlchemistError.showError(ex);
                    }

                    lastEdited.setProperty("EXAMPLE", os.toString());
                } else {
                    // remove example property
                    lastEdited.setProperty("EXAMPLE", null);
                }

                // A new wrapper replaces the slot, then the combo box is synced to the list's
                // current selection.
                dataModel.setElementAt(new ListableMolecule(lastEdited), lastSelected); // update list structure
                cmbReactions.setSelectedIndex(lstReactions.getSelectedIndex());
            }

            lastSelected = lstReactions.getSelectedIndex();
        }
    }

    /**
     * Loads the selected entry into every editor, or empties the editors when nothing is selected.
     * Does nothing while loading.
     */
    private void refreshPanelInformations() {
        if (!loading) {
            if (lstReactions.getSelectedIndex() != -1) {
                Molecule selected = ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();

                schemaSketch.setMol(selected);
                ruleEditor.setExclude(selected.getProperty("EXCLUDE"));
                ruleEditor.setExcludeExplanation(selected.getProperty("EXPLAIN_EXCLUDE"));
                ruleEditor.setReactivity(selected.getProperty("REACTIVITY"));
                ruleEditor.setReactivityExplanation(selected.getProperty("EXPLAIN_REACTIVITY"));
                ruleEditor.setSelectivity(selected.getProperty("SELECTIVITY"));
                ruleEditor.setSelectivityExplanation(selected.getProperty("EXPLAIN_SELECTIVITY"));
                ruleEditor.setTolerance(selected.getProperty("TOLERANCE"));
                ruleEditor.setToleranceExplanation(selected.getProperty("EXPLAIN_TOLERANCE"));

                // Adding Standardization panel refresh
                if (selected.getProperty("STANDARDIZATION") != null) {
                    // Panels are reused when there are enough for the reactants; otherwise a new
                    // set with one panel per reactant is created. Each panel then reads the same
                    // stored XML with the group names '' and reactant<i+1>, so panel 0 of a
                    // two-reactant reaction gets '' and reactant1.
                    RxnMolecule rxn = RxnMolecule.getReaction(selected);

                    if (rxn != null) {
                        if ((configBuilderPanels == null) || (configBuilderPanels.length < rxn.getReactantCount())) {
                            configBuilderPanels = new ConfigBuilderPanel[rxn.getReactantCount()];

                            try {
                                for (int i = 0; i < configBuilderPanels.length; i++) {
                                    configBuilderPanels[i] = ConfigBuilderPanelFactory.createStandardizerPanel();
                                }
                            } catch (Exception e) {
                                AlchemistError.showError("Could not load standardization for reaction", e);
                            }
                        }

                        String tmp = selected.getProperty("STANDARDIZATION");

                        tmp = (tmp == null) ? "" : tmp;

                        for (int i = 0; i < rxn.getReactantCount(); i++) {
                            // A fresh stream is built for each panel because each reader consumes
                            // its input.
                            ByteArrayInputStream in = new ByteArrayInputStream(tmp.getBytes());
                            StandardizerConfigurationReader reader = new StandardizerConfigurationReader(new ConfigElementFactory(
                                    "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"), in);

                            configBuilderPanels[i].readConfiguration(reader, new String[] { "", REACTANT + String.valueOf(i + 1) });
                        }
                    }
                } else {
                    // Without stored settings the panels are dropped, so getConfigPane builds
                    // fresh ones.
                    configBuilderPanels = null;
                }

                exampleEditor.refreshInformations(selected);
                getPnlProperties().refreshInformations(selected, exampleEditor.getMolecules());
                // The standardization tab is rebuilt only after the panels above are set up.
                refreshStandardizationPanel();

                // update text field
                if (getLstReactions().getSelectedValue() != null) {
                    // Setting the text fires the name field's listener, which ends by writing the
                    // same name back to the selected entry.
                    getNameField().setText(getLstReactions().getSelectedValue().toString());
                }

                testPane.setText("");
            } else {
                schemaSketch.setMol(new Molecule());
                exampleEditor.clearInformations();
                getPnlProperties().clearTable();
                refreshStandardizationPanel();
            }
        }
    }

    /**
     * This method initializes cmbReactions
     * 
     * @return javax.swing.JComboBox
     */
    private JComboBox getCmbReactions() {
        if (cmbReactions == null) {
            cmbReactions = new JComboBox(comboBoxModel);
            cmbReactions.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
            cmbReactions.setPreferredSize(new Dimension(250, 20));

            // Mirrors the list's listener: deferred, acting only when the indices differ and the
            // model is not empty, and saving before refreshing.
            cmbReactions.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if ((lstReactions.getSelectedIndex() != cmbReactions.getSelectedIndex()) && (lstReactions.getModel().getSize() != 0)) {
                                lstReactions.setSelectedIndex(cmbReactions.getSelectedIndex());
                                saveCurrentReactionToList();
                                refreshPanelInformations();
                            }
                        }
                    });
                }
            });

            // Enter renames the entry at the combo's selected index to the edited text and mirrors
            // it in the name field; Escape ends editing and saves the current entry.
            cmbReactions.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                public void keyPressed(final KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        cmbReactions.setEditable(false);

                        int index = cmbReactions.getSelectedIndex();
                        ListableMolecule mol = dataModel.elementAt(index);
                        String item = (String)cmbReactions.getEditor().getItem();

                        mol.setName(item);
                        dataModel.setElementAt(mol, index);
                        getNameField().setText(item);
                        updateUI();
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        cmbReactions.setEditable(false);
                        saveCurrentReactionToList();
                        updateUI();
                    }
                }
            });

            cmbReactions.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
                // Losing focus ends in-place editing and saves the current entry, as Escape does.
                public void focusLost(final FocusEvent e) {
                    cmbReactions.setEditable(false);
                    saveCurrentReactionToList();
                    updateUI();
                }
            });

            cmbReactions.addMouseListener(new MouseAdapter() {
                public void mouseClicked(final MouseEvent e) {
                    // A left double-click makes the combo box editable, which starts in-place
                    // renaming.
                    if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() > 1)) { // doubleclick with LMB
                        cmbReactions.setEditable(true);
                    }
                }
            });

            cmbReactions.setRenderer(new NumberedComboBoxRenderer(cmbReactions.getRenderer(), cmbReactions));
        }

        return cmbReactions;
    }

    /**
     * This method initializes pnlCombo
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlCombo() {
        if (pnlCombo == null) {
            pnlCombo = new JPanel();
            pnlCombo.setLayout(new BorderLayout());
            pnlCombo.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
            pnlCombo.add(getCmbReactions(), BorderLayout.WEST);
            pnlCombo.add(getPnlComboSwitch(), BorderLayout.CENTER);
        }

        return pnlCombo;
    }

    /**
     * This method initializes pnlComboSwitch
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlComboSwitch() {
        if (pnlComboSwitch == null) {
            lblInfo = new JLabel();
            lblInfo.setText("Select a reaction");
            lblInfo.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 0));
            pnlComboSwitch = new JPanel();
            pnlComboSwitch.setLayout(new BorderLayout());
            pnlComboSwitch.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 0));
            pnlComboSwitch.add(getReactionListToggle(), BorderLayout.WEST);
            pnlComboSwitch.add(lblInfo, BorderLayout.CENTER);
        }

        return pnlComboSwitch;
    }

    /**
     * This method initializes reactionListToggle
     * 
     * @return javax.swing.JToggleButton
     */
    private JToggleButton getReactionListToggle() {
        if (reactionListToggle == null) {
            reactionListToggle = new JToggleButton();
            reactionListToggle.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
            reactionListToggle.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The list is added on this panel's west side while the toggle is on, and the
                    // combo box and hint label are disabled or hidden meanwhile, because the list
                    // shows the same selection.
                    if (reactionListToggle.isSelected()) {
                        add(getPnlList(), BorderLayout.WEST);
                        reactionListToggle.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
                    } else {
                        remove(getPnlList());
                        reactionListToggle.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
                    }

                    lblInfo.setVisible(!reactionListToggle.isSelected());
                    cmbReactions.setEnabled(!reactionListToggle.isSelected());
                    updateUI();
                }
            });
        }

        return reactionListToggle;
    }

    /**
     * This method initializes pnlRules
     * 
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane getPnlRules() {
        if (pnlRules == null) {
            pnlRules = ruleEditor.getRuleEditor();
        }

        return pnlRules;
    }

    /**
     * Restores the last used directory of the file chooser.
     * 
     * @param state state
     */
    public void enterPage(AlchemistState state) {
        // The directory is restored only when the stored value still names an existing directory.
        lastUsedDir = (String)state.getProperty(PROPERTY_KEY_LAST_USED_DIR);

        if ((lastUsedDir != null) && (fileChooser != null)) {
            if (new File(lastUsedDir).isDirectory()) {
                fileChooser.setCurrentDirectory(new File(lastUsedDir));
            }
        }
    }

    /**
     * Stores the last used directory of the file chooser.
     * 
     * @param state state
     */
    public void leavePage(AlchemistState state) {
        // A null lastUsedDir is stored as it is.
        state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, lastUsedDir);
    }

    /**
     * Loads a library from path, or for an empty path starts a new one holding a single empty
     * reaction, then fires PROPERTY_KEY_FILE_CHANGED with the path or NO_FILE. A non-empty path is
     * read synchronously on the calling thread.
     */
    public void setReactionFile(String path) {
        // Reset first, so a later save does not write the old editor contents into the new
        // library.
        lastSelected = -1;

        if (!path.equalsIgnoreCase("")) {
            output = new File(path);

            readReactionFile(output, false);
        } else {
            setEnabled(false);
            // With the new entry at index 0, the next save writes the editors into it.
            lastSelected = 0;

            ListableMolecule reaction = new ListableMolecule(new Molecule());

            reaction.setName("empty reaction");
            dataModel.add(reaction);
            loading = false;
            setEnabled(true);
            output = null;
            // The selection is queued, so the editors are filled after this call returns.
            setSelectedReaction(0);
        }

        notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, path.equals("") ? NO_FILE : path);
    }

    /**
     * @param path reaction file path, empty for a new library
     * @param i index of the reaction to select
     */
    public void setReactionFile(String path, final int i) {
        setReactionFile(path);
        // The selection and refresh are queued behind the work setReactionFile already queued;
        // loading is raised only while the index is set.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                loading = true;
                lstReactions.setSelectedIndex(i);
                loading = false;
                refreshPanelInformations();
            }
        });
    }

    /**
     * @param i index of the reaction to select
     */
    public void setSelectedReaction(final int i) {
        // Deferred to the event thread. loading is raised only around setSelectedIndex, and
        // refreshPanelInformations then loads the entry at i directly, with no write-back of the
        // previous entry here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                loading = true;
                lstReactions.setSelectedIndex(i);
                loading = false;
                refreshPanelInformations();
            }
        });
    }

    /**
     * This method initializes northPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getNorthPanel() {
        if (northPanel == null) {
            northPanel = new JPanel();
            northPanel.setLayout(new BorderLayout());
            northPanel.add(getPnlCombo(), BorderLayout.CENTER);
            northPanel.add(getMainToolBar(), BorderLayout.NORTH);
        }

        return northPanel;
    }

    /**
     * This method initializes mainToolBar
     * 
     * @return javax.swing.JToolBar
     */
    private JToolBar getMainToolBar() {
        // Buttons are grouped as file, reaction, example and property actions; each one enables
        // and disables with its action.
        if (mainToolBar == null) {
            mainToolBar = new JToolBar();
            mainToolBar.setFloatable(false);
            mainToolBar.setRollover(true);

            mainToolBar.add(getNewLibraryToolButton());
            mainToolBar.add(getOpenFileToolButton());
            mainToolBar.add(getSaveFileToolButton());
            mainToolBar.add(getSaveFileAsToolButton());
            mainToolBar.addSeparator();
            mainToolBar.add(getAddReactionToolButton());
            mainToolBar.add(getRemoveReactionToolButton());
            mainToolBar.add(getImportReactionsToolButton());
            mainToolBar.add(getExportReactionToFileToolButton());
            mainToolBar.addSeparator();
            mainToolBar.add(getAddExampleToolButton());
            mainToolBar.add(getEditExampleToolButton());
            mainToolBar.add(getRemoveExampleToolButton());
            mainToolBar.add(getApplyEditExampleToolButton());
            mainToolBar.add(getCancelEditExampleToolButton());
            mainToolBar.addSeparator();
            mainToolBar.add(getAddPropertyToolButton());
            mainToolBar.add(getRemovePropertyToolButton());
            mainToolBar.add(getSortLibraryToolButton());
        }

        return mainToolBar;
    }

    /**
     * This method initializes addReactionToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getAddReactionToolButton() {
        if (addReactionToolButton == null) {
            addReactionToolButton = new JButton(ADD_REACTION_ACTION);
            addReactionToolButton.setToolTipText("Add New Reaction to Library");
            // Icons are loaded from the classpath; the same pattern repeats for every toolbar
            // button below.
            addReactionToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addreaction.gif")));
        }

        return addReactionToolButton;
    }

    /**
     * This method initializes removeReactionToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getRemoveReactionToolButton() {
        if (removeReactionToolButton == null) {
            removeReactionToolButton = new JButton(REMOVE_REACTION_ACTION);
            removeReactionToolButton.setToolTipText("Remove Reaction from Library");
            removeReactionToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removereaction.gif")));
        }

        return removeReactionToolButton;
    }

    /**
     * This method initializes openFileToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getOpenFileToolButton() {
        if (openFileToolButton == null) {
            openFileToolButton = new JButton(OPEN_REACTION_FILE_ACTION);
            openFileToolButton.setToolTipText("Open Reaction Library");
            openFileToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/opendocument.gif")));
        }

        return openFileToolButton;
    }

    /**
     * This method initializes saveFileToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getSaveFileToolButton() {
        if (saveFileToolButton == null) {
            saveFileToolButton = new JButton(SAVE_REACTION_FILE_ACTION);
            saveFileToolButton.setToolTipText("Save Current Library");
            saveFileToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/savedocument.gif")));
        }

        return saveFileToolButton;
    }

    /**
     * This method initializes saveFileAsToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getSaveFileAsToolButton() {
        if (saveFileAsToolButton == null) {
            saveFileAsToolButton = new JButton(SAVE_REACTION_FILE_AS_ACTION);
            saveFileAsToolButton.setToolTipText("Save Library As...");
            saveFileAsToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/savedocumentas.gif")));
        }

        return saveFileAsToolButton;
    }

    /**
     * This method initializes importReactionsToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getImportReactionsToolButton() {
        if (importReactionsToolButton == null) {
            importReactionsToolButton = new JButton(IMPORT_REACTIONS_FROM_FILE_ACTION);
            importReactionsToolButton.setToolTipText("Import Reactions from File...");
            importReactionsToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/importreaction.gif")));
        }

        return importReactionsToolButton;
    }

    /**
     * This method initializes exportReactionToFileToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getExportReactionToFileToolButton() {
        if (exportReactionToFileToolButton == null) {
            exportReactionToFileToolButton = new JButton(EXPORT_REACTIONS_TO_FILE_ACTION);
            exportReactionToFileToolButton.setToolTipText("Export current reaction to File...");
            exportReactionToFileToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/exportreaction.gif")));
        }

        return exportReactionToFileToolButton;
    }

    /**
     * This method initializes addExampleToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getAddExampleToolButton() {
        if (addExampleToolButton == null) {
            addExampleToolButton = new JButton(ADD_EXAMPLE_ACTION);
            addExampleToolButton.setToolTipText("Add new Example to current Reaction");
            addExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addexample.gif")));
        }

        return addExampleToolButton;
    }

    /**
     * This method initializes applyEditExampleToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getApplyEditExampleToolButton() {
        if (applyEditExampleToolButton == null) {
            applyEditExampleToolButton = new JButton(APPLY_EDIT_EXAMPLE_ACTION);
            applyEditExampleToolButton.setToolTipText("Apply example editing");
            applyEditExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/accept.gif")));
        }

        return applyEditExampleToolButton;
    }

    /**
     * This method initializes cancelEditExampleToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getCancelEditExampleToolButton() {
        if (cancelEditExampleToolButton == null) {
            cancelEditExampleToolButton = new JButton(CANCEL_EDIT_EXAMPLE_ACTION);
            cancelEditExampleToolButton.setToolTipText("Cancel example editing");
            cancelEditExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/cancel.gif")));
        }

        return cancelEditExampleToolButton;
    }

    /**
     * This method initializes editExampleToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getEditExampleToolButton() {
        if (editExampleToolButton == null) {
            editExampleToolButton = new JButton(EDIT_EXAMPLE_ACTION);
            editExampleToolButton.setToolTipText("Edit selected Example");
            editExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/editexample.gif")));
        }

        return editExampleToolButton;
    }

    /**
     * This method initializes removeExampleToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getRemoveExampleToolButton() {
        if (removeExampleToolButton == null) {
            removeExampleToolButton = new JButton(REMOVE_EXAMPLE_ACTION);
            removeExampleToolButton.setToolTipText("Delete selected Example from current Reaction");
            removeExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removeexample.gif")));
        }

        return removeExampleToolButton;
    }

    /**
     * This method initializes newLibraryToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getNewLibraryToolButton() {
        if (newLibraryToolButton == null) {
            newLibraryToolButton = new JButton(NEW_REACTION_LIBRARY_ACTION);
            newLibraryToolButton.setToolTipText("Create a new Reaction Library");
            newLibraryToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/newdocument.gif")));
        }

        return newLibraryToolButton;
    }

    /**
     * This method initializes addPropertyToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getAddPropertyToolButton() {
        if (addPropertyToolButton == null) {
            addPropertyToolButton = new JButton(ADD_PROPERTY_ACTION);
            addPropertyToolButton.setToolTipText("Add new Property");
            addPropertyToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addproperty.gif")));
        }

        return addPropertyToolButton;
    }

    /**
     * This method initializes removePropertyToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getRemovePropertyToolButton() {
        if (removePropertyToolButton == null) {
            removePropertyToolButton = new JButton(REMOVE_PROPERTY_ACTION);
            removePropertyToolButton.setToolTipText("Remove selected Property");
            removePropertyToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removeproperty.gif")));
        }

        return removePropertyToolButton;
    }

    /**
     * This method initializes sortLibraryToolButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getSortLibraryToolButton() {
        if (sortLibraryToolButton == null) {
            sortLibraryToolButton = new JButton(SORT_LIBRARY_ACTION);
            sortLibraryToolButton.setToolTipText("Sort all reactions' properties as current's order");
            sortLibraryToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/sortlibrary.gif")));
        }

        return sortLibraryToolButton;
    }

    /**
     * Implementation of {@link PropertyChangeListener#propertyChange}
     */
    public void propertyChange(PropertyChangeEvent e) {
        // when property selection is changed - enable/disable toolbar button
        if (e.getPropertyName().equals("ReactorPropertyEditorPanel_SelectionChanged")) {
            setToolBarButtonStates();
        } else if (e.getPropertyName().equals("Alchemist_Enable") && e.getNewValue().equals(Boolean.TRUE)) {
            // An Alchemist_Enable event with TRUE re-enables the panel and disables the
            // example-edit apply and cancel actions, and FALSE does the reverse. Both refresh the
            // properties table from the selected entry and the example editor's current molecules.
            setEnabled(true);

            // Disable apply changes button if not editing
            APPLY_EDIT_EXAMPLE_ACTION.setEnabled(false);
            CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(false);

            Molecule mol = ((ListableMolecule)(lstReactions.getSelectedValue())).getMolecule();

            getPnlProperties().refreshInformations(mol, exampleEditor.getMolecules());
            tbdpMain.updateUI();
        } else if (e.getPropertyName().equals("Alchemist_Enable") && e.getNewValue().equals(Boolean.FALSE)) {
            setEnabled(false);

            // Enable apply changes button if editing
            APPLY_EDIT_EXAMPLE_ACTION.setEnabled(true);
            CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(true);

            Molecule mol = ((ListableMolecule)(lstReactions.getSelectedValue())).getMolecule();

            getPnlProperties().refreshInformations(mol, exampleEditor.getMolecules());
            tbdpMain.updateUI();
        } else if (e.getPropertyName().equals("ReactionExampleEditor_ExampleAdded") || e.getPropertyName().equals("ReactionExampleEditor_ExampleEdited")) {
            // Added or edited examples show up in the properties table at once.
            Molecule mol = ((ListableMolecule)(lstReactions.getSelectedValue())).getMolecule();

            getPnlProperties().refreshInformations(mol, exampleEditor.getMolecules());
        } else if (e.getPropertyName().equalsIgnoreCase("selectedIndex")) {
            // selectedIndex events also refresh the toolbar state.
            setToolBarButtonStates();
        }
    }

    /**
     * This method initializes northSectionPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getNorthSectionPanel() {
        if (northSectionPanel == null) {
            northSectionPanel = new JPanel();
            northSectionPanel.setLayout(new BorderLayout());
            northSectionPanel.add(getNorthPanel(), BorderLayout.CENTER);
        }

        return northSectionPanel;
    }

    /**
     * Asks for a new target and format and writes the library there. The previous target and
     * format are kept when the user declines overwriting or vetoes the write.
     */
    private void saveReactionFileAs() {
        if (fileChooser != null) {
            fileChooser.setDialogTitle("Save Reaction File As");
            fileChooser.clearChoosableFileFilters();
            fileChooser.addReactionLibrarySaveFileFilters();

            int result = fileChooser.showSaveDialog(ReactionEditorPanel.this);

            if (result == JFileChooser.APPROVE_OPTION) {
                String oldFormat = currentFormat;
                // currentFormat and output are switched before writing, so handleWriteStatus and
                // later plain saves use the new target.
                currentFormat = ((MolFileFilter)fileChooser.getFileFilter()).getFormat();

                File oldOutput = output;

                output = fileChooser.getSelectedFile();

                String oName = output.getAbsolutePath();

                lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();

                String extension = ((MolFileFilter)fileChooser.getFileFilter()).getExtension();

                if (!oName.endsWith(extension)) {
                    oName = oName + "." + extension;
                    output = new File(oName);
                }

                // Declining the overwrite restores output at once, and nothing is written.
                if (output.exists()) {
                    final int res = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to Overwrite?", "Save Reaction File", JOptionPane.YES_NO_OPTION);

                    if (res == JOptionPane.YES_OPTION) {
                        writeReactionFile(oldOutput, output, currentFormat);
                    } else {
                        output = oldOutput;
                    }
                } else {
                    writeReactionFile(oldOutput, output, currentFormat);
                }

                // A declined or vetoed save keeps the previous format with the previous target.
                if (output == oldOutput) {
                    currentFormat = oldFormat;
                }
            }
        }
    }

    /**
     * Writes only the selected entry to a chosen file; the local currentFormat and currentOutput
     * shadow the fields, which stay unchanged.
     */
    private void exportReactionToFile() {
        if (fileChooser != null) {
            fileChooser.clearChoosableFileFilters();
            fileChooser.addReactionLibrarySaveFileFilters();
            fileChooser.setDialogTitle("Export reaction to file");

            int res = fileChooser.showSaveDialog(ReactionEditorPanel.this);

            if (res == JFileChooser.APPROVE_OPTION) {
                String currentFormat = ((MolFileFilter)fileChooser.getFileFilter()).getFormat();

                File currentOutput = fileChooser.getSelectedFile();
                String oName = currentOutput.getAbsolutePath();

                String extension = ((MolFileFilter)fileChooser.getFileFilter()).getExtension();

                if (!oName.endsWith(extension)) {
                    oName = oName + "." + extension;
                    currentOutput = new File(oName);
                }

                if (currentOutput.exists()) {
                    int result = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to overwrite?", "Export Reaction to File", JOptionPane.YES_NO_OPTION);

                    if (result == JOptionPane.YES_OPTION) {
                        exportReactionFile(currentOutput, currentFormat);
                    }
                } else {
                    exportReactionFile(currentOutput, currentFormat);
                }
            }
        }
    }

    /**
     * Writes to the current output in the current format, or falls back to Save As when there is
     * none; both paths are queued until after the current event. Passing output as the previous
     * target means a veto leaves it unchanged.
     */
    private void saveReactionFile() {
        if (output != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    writeReactionFile(output, output, currentFormat);
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    saveReactionFileAs();
                }
            });
        }
    }

    /**
     * The checkbox is created before getConfigPane reads it and is ticked, so each reactant gets
     * its own panel by default.
     */
    private JPanel getReactionStandardizationPanel() {
        if (reactionStandardizationPanel == null) {
            reactionStandardizationPanel = new JPanel();
            reactionStandardizationPanel.setLayout(new BorderLayout());

            separatedConfigBuilders = new JCheckBox("Different standardization for reactants");
            separatedConfigBuilders.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    refreshStandardizationPanel();
                }
            });
            separatedConfigBuilders.setSelected(true);
            reactionStandardizationPanel.add(separatedConfigBuilders, BorderLayout.NORTH);
            reactionStandardizationPanel.add(getConfigPane(), BorderLayout.CENTER);
        }

        return reactionStandardizationPanel;
    }

    /**
     * Rebuilds the tabbed pane of standardizer configuration panels for the current reaction.
     * 
     * @return the new configuration pane
     */
    private JTabbedPane getConfigPane() {
        // Builds a new tabbed pane on each call; refreshStandardizationPanel relies on configPane
        // holding the pane currently added, so it can remove it.
        configPane = new JTabbedPane();

        RxnMolecule rxn = RxnMolecule.getReaction(schemaSketch.getMol());

        // Without a valid reaction the pane stays empty and configBuilderPanels is left as it is.
        if (rxn == null) {
            return configPane;
        }

        try {
            ConfigBuilderPanel[] tmp;

            // Shared mode keeps or creates only the first panel. Separate mode gives one panel per
            // reactant, reusing existing panels by position and creating the rest, so panels
            // beyond the reactant count are dropped.
            if (!separatedConfigBuilders.isSelected()) {
                if ((configBuilderPanels != null) && (configBuilderPanels.length > 0) && (configBuilderPanels[0] != null)) {
                    tmp = new ConfigBuilderPanel[] { configBuilderPanels[0] };
                } else {
                    tmp = new ConfigBuilderPanel[] { ConfigBuilderPanelFactory.createStandardizerPanel() };
                }
            } else {
                tmp = new ConfigBuilderPanel[rxn.getReactantCount()];

                for (int i = 0; i < tmp.length; i++) {
                    if ((configBuilderPanels == null) || (i >= configBuilderPanels.length)) {
                        tmp[i] = ConfigBuilderPanelFactory.createStandardizerPanel();
                    } else {
                        if (configBuilderPanels[i] != null) {
                            tmp[i] = configBuilderPanels[i];
                        } else {
                            tmp[i] = ConfigBuilderPanelFactory.createStandardizerPanel();
                        }
                    }
                }
            }

            configBuilderPanels = tmp;

            for (int i = 0; i < configBuilderPanels.length; i++) {
                // Tabs are titled reactant1, reactant2 and so on, matching the group names used
                // when saving.
                configPane.addTab(REACTANT + String.valueOf(i + 1), configBuilderPanels[i]);
            }
        } catch (Exception e) {
            AlchemistError.showError(e);
        }

        return configPane;
    }

    private void refreshStandardizationPanel() {
        // Swaps the old configuration pane for a rebuilt one; the repaint of the tabbed pane is
        // queued.
        reactionStandardizationPanel.remove(configPane);
        reactionStandardizationPanel.add(getConfigPane(), BorderLayout.CENTER);
        reactionStandardizationPanel.updateUI();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tbdpMain.updateUI();
            }
        });
    }

    /**
     * Returns one group array per reactant, from reactant1 to reactantN, or null when the scheme
     * is not a valid reaction; saveCurrentReactionToList checks only whether it is null.
     */
    private String[][] getGroupnameArray() {
        RxnMolecule rxn = RxnMolecule.getReaction(schemaSketch.getMol());

        if (rxn == null) {
            return (String[][])null;
        }

        String[][] retval = new String[rxn.getReactantCount()][];

        for (int i = 0; i < retval.length; i++) {
            retval[i] = new String[] { REACTANT + String.valueOf(i + 1) };
        }

        return retval;
    }

    /**
     * Disables every control and action, including the edit, remove and property actions that
     * setToolBarButtonStates otherwise manages.
     */
    private void disablePanel() { // disable all components
        this.schemaSketch.setEnabled(false);
        this.getCmbReactions().setEnabled(false);
        this.getLstReactions().setEnabled(false);
        this.getReactionListToggle().setEnabled(false);
        this.getTbdpMain().setEnabled(false);
        this.getNameField().setEnabled(false);
        this.ADD_EXAMPLE_ACTION.setEnabled(false);
        this.ADD_PROPERTY_ACTION.setEnabled(false);
        this.ADD_REACTION_ACTION.setEnabled(false);
        this.EDIT_EXAMPLE_ACTION.setEnabled(false);
        this.EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(false);
        this.IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(false);
        this.SAVE_REACTION_FILE_ACTION.setEnabled(false);
        this.SAVE_REACTION_FILE_AS_ACTION.setEnabled(false);
        this.REMOVE_EXAMPLE_ACTION.setEnabled(false);
        this.REMOVE_PROPERTY_ACTION.setEnabled(false);
        this.REMOVE_REACTION_ACTION.setEnabled(false);
        this.NEW_REACTION_LIBRARY_ACTION.setEnabled(false);
        this.OPEN_REACTION_FILE_ACTION.setEnabled(false);

        if (mode == EMBEDDED_MODE) {
            this.leaveAction.setEnabled(false);
            this.APPLY_ACTION.setEnabled(false);
        }
    }

    /**
     * Re-enables a fixed set of actions, then lets setToolBarButtonStates decide the tab- and
     * selection-dependent ones, so example edit and remove stay off unless an example is selected
     * on the Examples tab.
     */
    private void enablePanel() { // enable all components
        this.schemaSketch.setEnabled(true);
        this.getCmbReactions().setEnabled(true);
        this.getLstReactions().setEnabled(true);
        this.getReactionListToggle().setEnabled(true);
        this.getTbdpMain().setEnabled(true);
        this.getNameField().setEnabled(true);
        this.ADD_PROPERTY_ACTION.setEnabled(true);
        this.ADD_REACTION_ACTION.setEnabled(true);
        this.EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(true);
        this.IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(true);
        this.SAVE_REACTION_FILE_ACTION.setEnabled(true);
        this.SAVE_REACTION_FILE_AS_ACTION.setEnabled(true);
        this.REMOVE_REACTION_ACTION.setEnabled(true);
        this.NEW_REACTION_LIBRARY_ACTION.setEnabled(true);
        this.OPEN_REACTION_FILE_ACTION.setEnabled(true);

        this.setToolBarButtonStates();

        if (mode == EMBEDDED_MODE) {
            this.leaveAction.setEnabled(true);
            this.APPLY_ACTION.setEnabled(true);
        }
    }

    /**
     * Public entry point that empties the editor.
     */
    public void clear() {
        // just clean up
        clearEditor();
    }

    /**
     * Queues a reload of the editors from the current selection.
     */
    public void refresh() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshPanelInformations();
            }
        });
    }

    /**
     * Besides the component's own flag, switches every control and action through enablePanel or
     * disablePanel; readReactionFile uses this to lock the panel while loading.
     */
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);

        if (enable) {
            enablePanel();
        } else {
            disablePanel();
        }
    }

    /**
     * This method initializes contentPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getContentPanel() {
        // The tab pane is built before the standalone branch runs, because creating the initial
        // library reaches setToolBarButtonStates, which reads the tbdpMain field directly.
        if (contentPanel == null) {
            contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(getTbdpMain(), BorderLayout.CENTER);
            contentPanel.add(getNorthSectionPanel(), BorderLayout.NORTH);

            // Embedded mode puts Apply and Cancel below the tabs and creates no library here.
            if (mode == EMBEDDED_MODE) {
                contentPanel.add(getPnlButtonHolder(), BorderLayout.SOUTH);
            } else {
                setReactionFile("", 0);
            }
        }

        return contentPanel;
    }
}
