/*
 * Runs the template library dialog for a SketchPanel, driven through string commands passed to
 * callback. "create" must come first: it stores the sketch panel, builds the actions, the category
 * tree and the card panel, then shows the dialog. Each "setGroup" call adds a tree node and a
 * scrolled card of template buttons, and tree selection fires a "groupSelected" property change
 * carrying the old and new rows. tmplsPanel holds the card most recently set or updated; save-as,
 * the Groups menu and the size dialog all act on it. The size dialog changes columnCount and
 * re-lays that card's buttons on a grid.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Creates the Manage Template frame.
 *
 *      this frame contains the template-tabs of the SketchPanel.
 *
 * @see SketchPanel
 */
public class TemplateFrame
        implements CallbackIface, ActionListener, ItemListener, WindowListener, KeyListener, ContainerListener {

    /**
     * Action commands of the three Groups radio items; the chosen one is stored in sgroupState and
     * written to cloned template molecules as their "sgroupState" property.
     */
    private static final String STATE_EXPAND = "expand";
    private static final String STATE_CONTRACT = "contract";
    private static final String STATE_UNGROUP = "ungroup";
    /**
     * Starts as expand to match the "Expand" radio item, which is created already selected.
     */
    private String sgroupState = STATE_EXPAND;
    private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(TemplateFrame.class.getName());

    private JComponent content;
    private JMenuBar menuBar;

    private SketchPanel sketchPanel;
    /**
     * Card of template buttons last passed to setTemplateGroup or updateTemplateGroup; null until
     * the first group arrives, and every card-level action reads it.
     */
    private JPanel tmplsPanel;

    /**
     * Built by the "show" command and rebuilt when the sketch panel's window changes.
     */
    private JDialog tmplsDialog;

    /**
     * Non-null only while the size dialog is open; closeSizeDialog disposes it and resets it to
     * null.
     */
    private JDialog sizeDialog;
    private JTextField sizeDialogColumnsTxt;
    private JButton sizeDialogOkay;

    /**
     * Passed to createTemplateButton for the filler buttons added by setSize.
     */
    private boolean editable = false;

    private BasicActions basicActions;

    private MAction saveAction;
    private MAction saveAsAction;
    private MAction refreshAction;
    private MAction helpAction;

    private JTree categoryTree;
    private JPanel categoryPanel;
    private DefaultMutableTreeNode root;

    /**
     * Tree row of the selected category; "isVisibleGroup" compares group indices against it, so a
     * group index and its tree row are treated as the same number.
     */
    int selectedRow = 0;

    /**
     * Column count used by setSize; it starts at 3, is replaced by each accepted size dialog value
     * and is returned as a string by "getColumnCount".
     */
    int columnCount = 3;
    /**
     * One CellConstraints object reused for both single-cell FormLayout panels in
     * createDialogContent.
     */
    CellConstraints cc = new CellConstraints();

    /**
     * Inits the actions of the window.
     *
     */

    private void initActions() {
        // Save, refresh and help get command-key shortcuts S, R and H; all four actions send their
        // command name to actionPerformed.
        basicActions = new BasicActions();
        basicActions.addWindowCloseAction(tmplsDialog, this);

        saveAction = new MAction("save", BasicActions.RESOURCES.getString("save"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
        saveAction.addActionListener(this);

        saveAsAction = new MAction("saveAs", BasicActions.RESOURCES.getString("saveAs"));
        saveAsAction.addActionListener(this);

        refreshAction = new MAction("refresh", "Refresh", SwingUtil.getCommandKeyStroke(KeyEvent.VK_R));
        refreshAction.addActionListener(this);

        helpAction = new MAction("help", MolPanel.GRESOURCES.getString("help"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_H));
        helpAction.addActionListener(this);
    }

    @Override
    public Object callback(String method, Object arg) {
        // "create" must run initActions before the dialog exists, because the lazily built menu
        // bar uses the actions, and initComponents before "show", because the dialog content wraps
        // the tree and card panel.
        if (method.equals("create")) {
            sketchPanel = (SketchPanel) arg;

            initActions();

            initComponents();

            callback("show", null);
        } else if (method.equals("setGroup")) {
            // The argument is an Object array of Integer index, TemplateSet and JPanel card, in
            // that order.
            Object args[] = (Object[]) arg;
            int i = ((Integer) args[0]).intValue();
            TemplateSet group = (TemplateSet) args[1];
            JPanel card = (JPanel) args[2];
            setTemplateGroup(i, group, card);
        } else if (method.equals("updateGroup")) {
            // The argument is an Object array of Integer index and JPanel card.
            Object args[] = (Object[]) arg;
            int i = ((Integer) args[0]).intValue();
            JPanel card = (JPanel) args[1];
            updateTemplateGroup(i, card);
        } else if (method.equals("update")) {
            // firePropertyChange sends nothing when the old and new values are equal, so a
            // different old row is made up to force listeners to react. For example, selectedRow 0
            // uses old row 1, and selectedRow 3 uses old row 2.
            int row = selectedRow == 0 ? 1 : selectedRow - 1;
            categoryTree.firePropertyChange("groupSelected", row, selectedRow);
        } else if (method.equals("isVisibleGroup")) {
            int i = ((Integer) arg).intValue();
            return (selectedRow == i) ? Boolean.TRUE : Boolean.FALSE;
        } else if (method.equals("getPropertyComponent")) {
            return categoryTree;
        } else if (method.equals("getWindow")) {
            return tmplsDialog;
        } else if (method.equals("show")) {
            // The dialog is rebuilt when none exists or the sketch panel now sits in another
            // window. The old dialog's listener is removed so its events stop reaching this
            // object, while the cached content and menu bar move into the new dialog.
            if (tmplsDialog == null ||
                    tmplsDialog.getOwner() != SwingUtilities.getWindowAncestor(sketchPanel)) {
                if (tmplsDialog != null) {
                    tmplsDialog.removeWindowListener(this);
                }
                tmplsDialog = createDialog();
            }
            sketchPanel.showWindow(tmplsDialog);
        } else if (method.equals("hide")) {
            // "hide" goes through the same path as a user close by making a WindowEvent whose
            // source is the template dialog.
            windowClosing(new WindowEvent(tmplsDialog, 0));
        } else if (method.equals("getColumnCount")) {
            return String.valueOf(columnCount);
        }
        return null;
    }

    /**
     * Built once, so a rebuilt dialog reuses the same menu bar and the same radio item states.
     */
    private JMenuBar getMenuBar() {
        if (menuBar == null) {
            menuBar = createMenuBar();
        }
        return menuBar;
    }

    private JMenuBar createMenuBar() {
        JMenuBar menubar = new JMenuBar();
        JMenu menu;
        menubar.add(menu = BasicActions.createFileMenu());
        saveAction.addTo(menu);
        saveAsAction.addTo(menu);
        refreshAction.addTo(menu);

        // The chosen radio item's action command becomes sgroupState, which is then applied again
        // to the selected buttons of the current card.
        ActionListener sgroupActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sgroupState = e.getActionCommand();
                setSgroupStatePropertyInTemplates();
            }
        };
        // The ButtonGroup keeps at most one of Expand, Ungroup and Contract selected, so
        // sgroupState always matches the checked item.
        ButtonGroup group = new ButtonGroup();
        menubar.add(menu = new JMenu("Groups"));
        JRadioButtonMenuItem expand;
        menu.add(expand = new JRadioButtonMenuItem("Expand", true));
        expand.setActionCommand(STATE_EXPAND);
        expand.addActionListener(sgroupActionListener);
        group.add(expand);
        JRadioButtonMenuItem ungroup;
        menu.add(ungroup = new JRadioButtonMenuItem("Ungroup"));
        ungroup.setActionCommand(STATE_UNGROUP);
        ungroup.addActionListener(sgroupActionListener);
        group.add(ungroup);
        JRadioButtonMenuItem contract;
        menu.add(contract = new JRadioButtonMenuItem("Contract"));
        contract.setActionCommand(STATE_CONTRACT);
        contract.addActionListener(sgroupActionListener);
        group.add(contract);

        menubar.add(menu = MolPanel.createMenuG("help", true));
        // The help action is inserted at index 0 of the help menu.
        helpAction.addTo(menu, 0, null);
        return menubar;
    }

    private JDialog createDialog() {
        JDialog dialog;
        // The owner type follows the sketch panel's parent window, which the "show" command later
        // compares with getWindowAncestor to decide whether to rebuild.
        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame());
        }
        dialog.addWindowListener(this);

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(getContent(), BorderLayout.CENTER);

        dialog.setJMenuBar(getMenuBar());

        dialog.setTitle("Template Library");

        dialog.pack();

        dialog.setLocationRelativeTo(sketchPanel);

        return dialog;
    }

    /**
     * Built once, so the tree and card panel belong to a single split pane that each new dialog
     * reuses.
     */
    private JComponent getContent() {
        if (content == null) {
            content = createDialogContent();
        }
        return content;
    }

    /**
     * Inits all the components for this View.
     *
     */

    private void initComponents() {
        // A repeated "create" keeps the existing tree and cards instead of building them again.
        if (categoryPanel != null) {
            return;
        }

        createCategoryTree();

        categoryPanel = new JPanel();
        // Cards are registered under the names "card" plus the group index.
        categoryPanel.setLayout(new CardLayout(1, 1));
        categoryPanel.setPreferredSize(new Dimension(300, 300));

    }

    private JComponent createDialogContent() {
        // The second argument turns on continuous layout, so both sides redraw while the divider
        // is dragged.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        split.setBorder(null);

        JScrollPane scroll1 = new JScrollPane(categoryTree);
        scroll1.setPreferredSize(new Dimension(170, 300));
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new FormLayout("pref:grow", "fill:default:grow"));
        leftPanel.add(scroll1, cc.xywh(1, 1, 1, 1));

        split.setLeftComponent(leftPanel);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new FormLayout("pref:grow", "fill:default:grow"));
        rightPanel.add(categoryPanel, cc.xywh(1, 1, 1, 1));

        split.setRightComponent(rightPanel);
        return split;
    }

    private void createCategoryTree() {
        categoryTree = new JTree();
        root = new DefaultMutableTreeNode("Template categories");
        categoryTree.setModel(new DefaultTreeModel(root));
        categoryTree.setRootVisible(false);
        categoryTree.setShowsRootHandles(true);

        categoryTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The old value is selectedRow before it is updated, so listeners get both the
                // previous and the new row.
                int row = categoryTree.getRowForPath(categoryTree.getSelectionPath());
                categoryTree.firePropertyChange("groupSelected", selectedRow, row);
                selectedRow = row;
            }
        });

    }

    /**
     * Sets the current Template group.
     *
     * @param i is the group index
     * @param group is the template group: predefined, polymer, etc...
     * @param card is the group of template-buttons
     */

    public void setTemplateGroup(int i, TemplateSet group, JPanel card) {
        // DefaultMutableTreeNode.add does not notify the tree model, so a new model is set to make
        // the JTree show the added node. The new card is added but not shown here.
        tmplsPanel = card;
        root.add(new DefaultMutableTreeNode(group.getName()));
        categoryTree.setModel(new DefaultTreeModel(root));
        JScrollPane scroll = new JScrollPane(card);
        categoryPanel.add(scroll, "card" + i);
    }

    /**
     * Updates the card panel with the template group.
     *
     * @param i is the group index
     * @param card is the group of template-buttons
     */

    public void updateTemplateGroup(int i, JPanel card) {
        // Item listeners are attached to the card's buttons before it is wrapped, added under its
        // "card" name and brought to the front with CardLayout.show.
        tmplsPanel = card;
        setTemplateButtonProperties();

        JScrollPane scroll = new JScrollPane(card);
        categoryPanel.add(scroll, "card" + i);
        CardLayout cl = (CardLayout) (categoryPanel.getLayout());
        cl.show(categoryPanel, "card" + i);
    }

    /**
     * Handles the menubar actions.
     *
     */

    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        String cmd = ev.getActionCommand();

        // Events with no action command are ignored.
        if (cmd == null) {
            return;
        } else if (cmd.equals("save")) {
            try {
                // Save errors are reported in a message dialog showing the exception message.
                sketchPanel.saveMyTemplates();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(sketchPanel, e.getMessage(),
                        "Error saving My Templates", JOptionPane.ERROR_MESSAGE);
            }
        } else if (cmd.equals("saveAs")) {
            // Exports the molecules of tmplsPanel, the card last set or updated.
            Molecule mols[] = sketchPanel.getTemplateMolecules(tmplsPanel);
            sketchPanel.showMultiMoleculeSaveDialog(mols);
        } else if (cmd.equals("refresh")) {
            sketchPanel.getTemplateHandler().reloadMyTemplates();
        } else if (cmd.equals("help")) {
            showHelp();
        }

        //==============================SIZE_DIALOG=================================
        else if (cmd.equals("option.size")) {
            showSetSizeDialog();
        } else if (cmd.equals("sizeDialog.cancel")) {
            closeSizeDialog();
        } else if (src == sizeDialogOkay) {
            if (isColumnsAcceptable()) {
                columnCount = Integer.parseInt(sizeDialogColumnsTxt.getText());
                setSize();
            } else {
                sizeDialogOkay.setEnabled(false);
            }
        } else if (src == sizeDialogColumnsTxt) {
            if (isColumnsAcceptable()) {
                columnCount = Integer.parseInt(sizeDialogColumnsTxt.getText());
                setSize();
            }
        }
    }

    /**
     * Handles the Template Button State (Expanded, ungroup, reduced)
     */

    public void itemStateChanged(ItemEvent ev) {
        Object src = ev.getSource();
        // Only TemplateButton events are handled, and focus returns to the sketch panel
        // afterwards.
        if (src instanceof TemplateButton) {
            setSgroupState((TemplateButton) src);
            sketchPanel.requestFocus();
        }
    }

    /**
     * Not used but must implement windowOpened from WindowListener.
     *
     * @param e is the WindowEvent
     */

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Hides the template window or closes the size dialog when it is closing.
     *
     * @param ev is the WindowEvent
     */

    public synchronized void windowClosing(WindowEvent ev) {
        Object src = ev.getSource();
        // Closing the template dialog hides it through the sketch panel and closes any open size
        // dialog with it.
        if (src == tmplsDialog) {
            sketchPanel.hideWindow(tmplsDialog);
            closeSizeDialog();
        } else if (src == sizeDialog) {
            closeSizeDialog();
        }
    }

    /**
     * Shows help.
     *
     */

    protected void showHelp() {
        // The hourglass is ended in the finally block, so the cursor comes back even when a
        // SecurityException is thrown.
        sketchPanel.beginHourglass();

        JApplet applet = sketchPanel.getApplet();
        CallbackIface m = null;
        try {
            URL u = null;
            String s = RESOURCES.getString("helpFile");
            // Without an applet, the help file is read as a resource from the class path root and
            // shown in the loaded Help module. Inside an applet, it is resolved against the code
            // base and opened in a new browser window through "_blank".
            if (applet == null) {
                u = getClass().getResource("/" + s);
                m = (CallbackIface) MarvinModule.load("common.swing.Help", sketchPanel);
                m.callback("setMolPanel", sketchPanel);
                m.callback("showURL", u);
            } else {
                URL base = applet.getCodeBase();
                try {
                    u = new URL(base, s);
                    applet.getAppletContext().showDocument(u, "_blank");
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (SecurityException sex) {
            // Security failures go to the sketch panel's error display as a firewall error.
            sketchPanel.getErrorDisplay().firewallError(sex, null);
        } finally {
            sketchPanel.endHourglass();
        }
    }

    private void closeSizeDialog() {
        // Does nothing when no size dialog is open. Resetting the field to null stops the identity
        // checks in windowClosing and windowClosed from matching the disposed dialog.
        if (sizeDialog != null) {
            sizeDialog.setVisible(false);
            sizeDialog.dispose();
            sizeDialog = null;
        }
    }

    public void windowClosed(WindowEvent e) {
        // Closes from any window other than the current size dialog tell the sketch panel that the
        // template window's status changed.
        if (e.getSource() != sizeDialog) {
            sketchPanel.templateWindowStatusChanged();
        }
    }

    /**
     * Not used but must implement windowIconified from WindowListener.
     *
     * @param e is the WindowEvent
     */

    public void windowIconified(WindowEvent e) {
    }

    /**
     * Not used but must implement windowDeiconified from WindowListener.
     *
     * @param e is the WindowEvent
     */

    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * Not used but must implement windowActivated from WindowListener.
     *
     * @param e is the WindowEvent
     */

    public void windowActivated(WindowEvent e) {
    }

    /**
     * Not used but must implement windowDeactivated from WindowListener.
     *
     * @param e is the WindowEvent
     */

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Shows the setSizeDialog.
     *
     */

    private void showSetSizeDialog() {
        // The modal size dialog is owned by the template dialog and stays reachable through
        // sizeDialog for the other handlers.
        JDialog dialog = new JDialog(tmplsDialog);
        sizeDialog = dialog;

        dialog.setModal(true);

        Container contentPane = dialog.getContentPane();

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        contentPane.setLayout(gbl);

        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());

        gbc.gridx = 0;
        gbc.gridy = 0;
        // Horizontal padding equals the width of "aa" in the sketch panel's font.
        gbc.ipadx = fm.stringWidth("aa");
        JLabel label = new JLabel("Columns:");
        gbc.gridx = 0;
        gbl.setConstraints(contentPane.add(label), gbc);

        // The field starts with the column count read from the current layout, not with
        // columnCount.
        int cols = countColumns();
        sizeDialogColumnsTxt = new JTextField(String.valueOf(cols));
        sizeDialogColumnsTxt.setName("sizeDialog.columnsTxt");
        sizeDialogColumnsTxt.addActionListener(this);
        // A key listener lets keyReleased check every keystroke and close the dialog on Escape.
        SketchPanel.allowKeyListener(sizeDialogColumnsTxt, this);
        sizeDialogColumnsTxt.selectAll();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbl.setConstraints(contentPane.add(sizeDialogColumnsTxt), gbc);

        // The second grid row spans both columns and holds the OK and Cancel buttons.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        JPanel panel = new JPanel();
        gbl.setConstraints(contentPane.add(panel), gbc);

        panel.add(sizeDialogOkay = new JButton("OK"));
        sizeDialogOkay.setActionCommand("sizeDialog.okay");
        sizeDialogOkay.setMnemonic('O');
        sizeDialogOkay.addActionListener(this);
        JButton cancelButton;
        panel.add(cancelButton = new JButton("Cancel"));
        cancelButton.setActionCommand("sizeDialog.cancel");
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(this);

        dialog.addWindowListener(this);

        dialog.pack();
        dialog.setLocationRelativeTo(tmplsDialog);
        sketchPanel.showWindow(dialog);
    }

    /**
     * Sets all TemplateButton expand state property in the Manage
     * Template dialog.
     */

    private void setSgroupStatePropertyInTemplates() {
        // Every child of tmplsPanel is cast to TemplateButton, and only the selected buttons get
        // the new state.
        for (int i = 0; i < tmplsPanel.getComponentCount(); i++) {
            TemplateButton button = (TemplateButton) tmplsPanel.getComponent(i);
            if (button.isSelected()) {
                setSgroupState(button);
            }
        }
    }

    /**
     * Sets one TemplateButton expand state property.
     *
     * @param button the current tempate button.
     */

    private void setSgroupState(TemplateButton button) {
        // Only molecule sketch modes are changed. Each branch clones the mode before editing, so
        // the button's own template molecule stays untouched. Expand removes ligands, ungroup
        // dissolves the S-groups, and contract collapses them, removes ligands and moves the
        // molecule to its calculated center. Molecules with no S-groups keep their mode, but it is
        // still made current on the button and the sketch panel.
        SketchMode mode = button.getSketchMode();
        if (mode != null && (mode instanceof MoleculeSM)) {
            if (button.getMol().getSgroupCount() > 0) {
                if (sgroupState.equals(STATE_EXPAND)) {
                    mode = (SketchMode) mode.clone();
                    Molecule mol = mode.getMol();
                    mol.setProperty("sgroupState", sgroupState);
                    removeSgroupLigands(mol);
                } else if (sgroupState.equals(STATE_UNGROUP)) {
                    mode = (SketchMode) mode.clone();
                    Molecule mol = mode.getMol();
                    mol.setProperty("sgroupState", sgroupState);
                    mol.ungroupSgroups();
                } else { // contract
                    mode = (SketchMode) mode.clone();
                    Molecule mol = mode.getMol();
                    mol.setProperty("sgroupState", sgroupState);
                    mol.contractSgroups();
                    removeSgroupLigands(mol);
                    mol.setLocation(mol.calcCenter());
                }
            }
            button.setCurrentSketchMode(mode);
            sketchPanel.setSketchMode(mode, false, false, false, false);
        }
    }

    private static void removeSgroupLigands(Molecule m) {
        // Each atom returned by getSgroupLigands is removed one at a time, and a null array
        // removes nothing.
        MolAtom[] ligands = m.getSgroupLigands();
        if (ligands != null) {
            for (int i = 0; i < ligands.length; i++) {
                m.removeNode(ligands[i]);
            }
        }
    }

    public void keyReleased(KeyEvent ev) {
        // Only the size dialog's text field is handled: Escape closes the dialog, and any other
        // key enables OK exactly when the value is valid.
        if (ev.getSource() == sizeDialogColumnsTxt) {
            if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
                closeSizeDialog();
                return;
            }
            sizeDialogOkay.setEnabled(isColumnsAcceptable());
        }
    }

    /**
     * Not used but must implement keyPressed from KeyListener.
     *
     * @param ev is the KeyEvent
     */

    public void keyPressed(KeyEvent ev) {
    }

    /**
     * Not used but must implement keyTyped from KeyListener.
     *
     * @param ev is the KeyEvent
     */

    public void keyTyped(KeyEvent ev) {
    }

    /**
     * Accepts whole numbers from 1 up to the number of buttons in tmplsPanel. With 7 buttons, "1"
     * to "7" pass, while "0", "8" and "abc" fail.
     */
    private boolean isColumnsAcceptable() {
        try {
            String s = sizeDialogColumnsTxt.getText();
            int i = Integer.parseInt(s);
            return (i > 0) && (i <= tmplsPanel.getComponentCount());
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Lays the buttons out again in row-major order with columnCount columns, marks the ends of
     * rows and repacks the dialog.
     */
    private void setSize() {
        try {
            GridBagLayout gbl = (GridBagLayout) tmplsPanel.getLayout();

            int gridx = -1;
            int gridy = -1;

            int ncells = tmplsPanel.getComponentCount();
            TemplateButton tb;
            GridBagConstraints gbc;

            int group = -1;

            // reposition existing items
            for (int i = 0; i < ncells; ) {
                tb = (TemplateButton) tmplsPanel.getComponent(i);
                // After the loop, group holds the last button's group, or -1 if the card is empty.
                // It is used for the filler buttons and for templateChanged.
                group = tb.getGroup();

                gbc = gbl.getConstraints(tb);

                // Integer division makes this true only when i is a multiple of columnCount, which
                // starts a new row. gridy starts at -1, so the first button lands on row 0. With 3
                // columns and 7 buttons, the positions are (0,0) (1,0) (2,0) (0,1) (1,1) (2,1)
                // (0,2).
                if (i / columnCount * columnCount == i) {
                    gridx = 0;
                    gridy++;
                } else {
                    gridx++;
                }

                gbc.gridx = gridx;
                gbc.gridy = gridy;

                gbl.setConstraints(tb, gbc);

                tb.invalidate();
                tb.repaint();

                i++;
            }

            // When there are fewer buttons than columns, buttons with empty molecules are added on
            // row 0 at columns ncells to columnCount - 1, so the first row is full.
            for (int i = ncells; i < columnCount; i++) {
                tb = sketchPanel.getTemplateHandler().createTemplateButton(editable, group);
                tb.setMol(new Molecule());
                gbc = new GridBagConstraints();
                gbc.gridx = i;
                gbc.gridy = 0;
                gbc.gridwidth = 1;
                gbc.gridheight = 1;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.weighty = 1.0;
                gbc.weightx = 1.0;

                tmplsPanel.add(tb);
                gbl.setConstraints(tb, gbc);
                ncells++;
            }
            // Marks each button that closes a full row with "endrow" set to "E" and clears the
            // mark on all others. With 3 columns, indices 2, 5 and 8 are marked, and the last
            // button of a partial row is not.
            for (int i = 0; i < ncells; i++) {
                tb = (TemplateButton) tmplsPanel.getComponent(i);
                Molecule mol = tb.getMol();
                mol.setProperty("endrow",
                        ((i + 1) / columnCount * columnCount == (i + 1)) ? "E" : null);
            }

            // Packing resizes the dialog to the new grid, and the template handler is told the
            // group's panel changed.
            tmplsDialog.pack();
            sketchPanel.getTemplateHandler().templateChanged(group, tmplsPanel, false);
        } catch (NumberFormatException ex) {
        }
        // The size dialog closes whether or not the layout succeeded.
        closeSizeDialog();
    }

    private int countColumns() {
        // The column count is the highest gridx plus one, so an empty card gives 1.
        GridBagLayout gbl = (GridBagLayout) tmplsPanel.getLayout();
        TemplateButton tb;
        GridBagConstraints gbc;

        int max = 0;

        for (int i = 0; i < tmplsPanel.getComponentCount(); i++) {
            tb = (TemplateButton) tmplsPanel.getComponent(i);
            gbc = gbl.getConstraints(tb);
            if (gbc.gridx > max) {
                max = gbc.gridx;
            }
        }
        return max + 1;
    }

    private void setTemplateButtonProperties(Component component) {
        if (component instanceof TemplateButton) {
            TemplateButton button = (TemplateButton) component;
            // Removing before adding stops a button that is processed again, through updateGroup
            // or componentAdded, from getting this listener twice and firing duplicate item
            // events.
            button.removeItemListener(this);
            button.addItemListener(this);
        }
    }

    private void setTemplateButtonProperties() {
        Container panel = tmplsPanel;

        for (int i = 0; i < panel.getComponentCount(); i++) {
            setTemplateButtonProperties(panel.getComponent(i));
        }
    }

    public void componentAdded(ContainerEvent ev) {
        // Children added to a container this object listens to get the item listener in the same
        // way.
        setTemplateButtonProperties(ev.getChild());
    }

    public void componentRemoved(ContainerEvent ev) {
    }
}
