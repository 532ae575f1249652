/*
 * Builds a Swing panel for choosing atom label fonts and colors and bond thickness and color, and
 * writes the choice back into the editor's document as numbered style sets. Three radio modes
 * decide the scope: the current selection, the document's default set 0, or all atoms and bonds
 * after every set is cleared. The init* methods read the current set values into shared fields.
 * The controls are seeded from those fields, and applyChanges later compares the user's edits
 * against them to decide what to write. Writing works by grouping atoms or bonds by their current
 * set and then reusing a set with matching attributes or claiming a free set number for them.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/*
 *  A FormatMoleculePanel lehetové teszi , hogy egy, vagy több kiválasztott molekula atom és/vagy kötéseinek formázását megadjuk
 *  vagy alapértelmezett formázást adjunk neki, vagy törlünk minden formázást
 */
public class FormatMoleculePanel extends JPanel implements CallbackIface, ActionListener, FocusListener {

    /**
     * Localised labels and tooltips, loaded once in the static block below; every createX method
     * reads its strings from here.
     */
    private static final ResourceBundle RESOURCES;

    /**
     * Source of the editor, its document, painter and user settings; every read and write of set
     * data goes through it.
     */
    private SketchPanel sketchPanel;

    /**
     * Parent window for the error and information message boxes shown by focusLost and
     * setDefaultValues.
     */
    private JDialog dialog = null;

    /*
     * A kiválasztott atomokat és kötéseket tartalmazó molekula, melynek az atomjai és kötései segítségével adatokat lekérdezünk vagy beállítunk.
     */
    private SelectionMolecule selMol;

    /**
     * Scope radio buttons; init puts them in one ButtonGroup, so exactly one is selected, and
     * applyChanges branches on which one it is.
     */
    private JRadioButton selRB;

    private JRadioButton defRB;

    private JRadioButton allRB;

    /**
     * Enabled only in the "all" mode and only when Environment.UNTRUSTED is false.
     */
    private ActionButton loadButton;

    private ActionButton saveButton;

    /**
     * Fires the "resetToDefault" command, which loads hard-coded defaults into the controls.
     */
    private ActionButton resetToDefaultButton;

    /*
     * Szükséges láthatóvá tenni , tiltani a Bond Panel-t
     */
    private JPanel bondPanel;

    /**
     * Atom font and color controls; callback, actionPerformed and applyChanges all read or set it.
     */
    private FontAttrPanel atomFontPanel;

    /**
     * Family shared by the atoms in scope, or null when their sets disagree or nothing was read.
     */
    private String defaultFontName;

    /**
     * Shared style; left at -1 by initDefaultFonts when the sets in scope disagree.
     */
    private int defaultFontStyle;

    /**
     * Shared label size; left at 0 when sizes disagree or nothing was read.
     */
    private double defaultFontSizeVal;

    /*
     * Ez tárolja a beállított kötésvastagságot
     */
    private double bondThicknessVal;

    /**
     * Thickness captured by initDefaultBondThickness; applyChanges treats bondThicknessVal != this
     * value as a user change.
     */
    private double defaultBondTVal;

    /**
     * Edited as free text; focusLost validates it and copies it into bondThicknessVal.
     */
    private JTextField bondThicknessTF;

    private JLabel bondThicknessLabel;

    /**
     * Atom color shared by the scope, or null when it is absent or mixed.
     */
    private Color defaultColorVal;

    /*
     * Szükséges láthatóvá tenni , tiltani a Bond szín Panel-t
     */
    private JButton bondcolorButton;

    /**
     * Clears the bond color back to null through the "bondreset" command.
     */
    private JButton bondResetButton;

    /**
     * Gets a leading asterisk from setProp the first time the bond color is set by the user or by
     * callback.
     */
    private JLabel bondcolorLabel;

    /**
     * Current bond color choice; null means no explicit color, and applyChanges then resets or
     * leaves the set color.
     */
    private Color bondcolorVal;

    /**
     * Bond color read from the document, used to detect whether a null choice must reset an
     * existing color.
     */
    private Color defaultBondcolorVal;

    /**
     * Guards setProp so the asterisk is added only once; createBondsColorsPanel clears it whenever
     * a new label is built.
     */
    private boolean bondcolorSet = false;

    /**
     * Set only by the reset button and cleared by any mode change; it makes applyChanges reset
     * colors even when no color was stored before.
     */
    private boolean isResetToDefault = false;

    static {
        // A missing bundle ends the whole JVM, because every control label is read from it.
        ResourceBundle rc = null;
        try {
            rc = SketchPanel.getResourceBundle(FormatMoleculePanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("FormatMoleculePanel.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    /**
     * Turns whatever was clicked into a SelectionMolecule: a single atom or bond is wrapped, and
     * any other argument gives an empty selection, which init treats as "Default" mode.
     */
    public FormatMoleculePanel(SketchPanel sp, Object arg, JDialog pdialog) {
        this.sketchPanel = sp;
        if (arg instanceof SelectionMolecule) {
            selMol = (SelectionMolecule) arg;
        } else if (arg instanceof MolAtom) {
            selMol = new SelectionMolecule();
            selMol.add((MolAtom) arg);
        } else if (arg instanceof MolBond) {
            selMol = new SelectionMolecule();
            selMol.add((MolBond) arg);
        } else {
            selMol = new SelectionMolecule();
        }
        // The dialog must be stored before init, since init can indirectly show message boxes
        // parented on it.
        dialog = pdialog;
        init();
    }

    /**
     * Handles "loadAttrPanels", whose argument is an Object[] of six entries: family, style
     * string, size as Double, atom color, thickness as Double, bond color; each color is a String
     * or an Integer RGB, and null clears it. Other method names are ignored and null is always
     * returned.
     */
    @Override
	public Object callback(String method, Object arg) {
        if (method.equals("loadAttrPanels") && arg != null) {
            Object[] args = (Object[]) arg;

            String attr = (String) args[0];
            atomFontPanel.setSelectedFontFamily(attr);

            attr = (String) args[1];
            atomFontPanel.setSelectedStyleStr(attr);

            // The size is truncated to a whole number before use, so 12.7 becomes 12.0.
            double size = ((Double) args[2]).intValue();
            atomFontPanel.setSelectedSize(size);

            if (args[3] != null) {
                Color atomColor = null;
                if (args[3] instanceof String) {
                    // Color.getColor treats the string as the name of a system property, so a name
                    // with no such property yields null, which clears the color.
                    atomColor = Color.getColor((String) args[3]);
                } else if (args[3] instanceof Integer) {
                    int c = ((Integer) args[3]).intValue();
                    atomColor = new Color(c);
                }
                atomFontPanel.setTextColorProp(atomColor);
            } else {
                atomFontPanel.setTextColorProp(null);
            }

            // Stored directly without the positive-number check that focusLost applies to typed
            // values.
            double thickness = (Double) args[4];
            bondThicknessVal = thickness;
            bondThicknessTF.setText(String.valueOf(thickness));

            if (args[5] != null) {
                Color bondColor = null;
                if (args[5] instanceof String) {
                    bondColor = Color.getColor((String) args[5]);
                } else if (args[5] instanceof Integer) {
                    int c = ((Integer) args[5]).intValue();
                    bondColor = new Color(c);
                }
                // Uses the Prop variant so the bond color label is marked with an asterisk as
                // user-set.
                setBondColorProp(bondColor);
            } else {
                setBondColorProp(null);
            }

        }

        return null;
    }

    @Override
	public void actionPerformed(ActionEvent ev) {

        String cmd = ev.getActionCommand();

        if (cmd.equals("bondcolor")) {
            // A null return means the chooser was cancelled, so the color stays as it was.
            Color c = sketchPanel.showColorChooserDialog(bondcolorVal);
            if (c != null) {
                setBondColorProp(c);
            }
        } else if (cmd.equals("bondreset")) {
            setBondColorProp(null);
        } else if (cmd.equals("select")) {
            // Switching to the selection re-reads its set values and enables only the relevant
            // control groups: bond controls when selMol.isBond(), atom controls when
            // selMol.isAtom(), both otherwise.
            isResetToDefault = false;
            if (selMol.isBond()) {
                initDefaultBondThickness(true);
                // The bond color must be read before setBondColor, because initDefaultColor(false,
                // ...) overwrites defaultBondcolorVal.
                initDefaultColor(false, true);
                bondThicknessTF.setText(String.valueOf(bondThicknessVal));
                setBondColor(defaultBondcolorVal);
                atomFontPanel.setPanelEnabled(false);
                setBondPanelEnabled(true);
            } else if (selMol.isAtom()) {
                initDefaultFonts(true);
                initDefaultColor(true, true);
                atomFontPanel.setSelectedFontFamily(defaultFontName);
                atomFontPanel.setSelectedStyle(defaultFontStyle);
                atomFontPanel.setSelectedSize((int) defaultFontSizeVal);
                atomFontPanel.setTextColor(defaultColorVal);
                atomFontPanel.setPanelEnabled(true);
                setBondPanelEnabled(false);
            } else {
                initDefaultFonts(true);
                initDefaultColor(true, true);
                initDefaultBondThickness(true);
                initDefaultColor(false, true);
                atomFontPanel.setSelectedFontFamily(defaultFontName);
                atomFontPanel.setSelectedStyle(defaultFontStyle);
                atomFontPanel.setSelectedSize((int) defaultFontSizeVal);
                atomFontPanel.setTextColor(defaultColorVal);
                bondThicknessTF.setText(String.valueOf(bondThicknessVal));
                setBondColor(defaultBondcolorVal);
                atomFontPanel.setPanelEnabled(true);
                setBondPanelEnabled(true);
            }
            // Styles are loaded or saved only in the "all" mode, so they are disabled for the
            // selection.
            loadButton.setEnabled(false);
            saveButton.setEnabled(false);
        } else if (cmd.equals("default") || cmd.equals("all")) {
            // Both modes read document set 0 (selectedItems false) and enable every control; they
            // differ only in whether load and save are usable.
            isResetToDefault = false;
            initDefaultFonts(false);
            initDefaultColor(true, false);
            initDefaultBondThickness(false);
            initDefaultColor(false, false);
            atomFontPanel.setSelectedFontFamily(defaultFontName);
            atomFontPanel.setSelectedStyle(defaultFontStyle);
            atomFontPanel.setSelectedSize((int) defaultFontSizeVal);
            atomFontPanel.setTextColor(defaultColorVal);
            bondThicknessTF.setText(String.valueOf(bondThicknessVal));
            setBondColor(defaultBondcolorVal);
            atomFontPanel.setPanelEnabled(true);
            setBondPanelEnabled(true);
            if (cmd.equals("default")) {
                loadButton.setEnabled(false);
                saveButton.setEnabled(false);
            } else if (cmd.equals("all")) {
                loadButton.setEnabled(!Environment.UNTRUSTED);
                saveButton.setEnabled(!Environment.UNTRUSTED);
            }
        } else if (cmd.equals("load")) {
            // The module is loaded by name; a null result means it could not be loaded and nothing
            // happens.
            CallbackIface mm = (CallbackIface) MarvinModule.load("sketch.swing.LoadJournalStyleDialog", sketchPanel);
            if (mm == null) {
                return;
            }
            mm.callback("setSketchPanel", sketchPanel);
            // Passes this panel, which is a CallbackIface, to the loaded module.
            mm.callback("setFormatMoleculePanel", this);
            mm.callback("show", null);
        } else if (cmd.equals("save")) {
            CallbackIface mm = (CallbackIface) MarvinModule.load("sketch.swing.LoadSaveJSDialog", sketchPanel);
            if (mm == null) {
                return;
            }
            mm.callback("setSketchPanel", sketchPanel);
            mm.callback("setFormatMoleculePanel", this);

            // Saves into the style directory when one is returned, otherwise into the per-user dot
            // directory.
            Object styleDirValue = InstallStyles.getStyleDir();
            File dir = (styleDirValue != null) ? (File) styleDirValue : DotfileUtil.getDotDir();

            mm.callback("setFile", dir);

            // Layout of the saveAs command: 0 "saveAs", 1 family, 2 style string, 3 size as text,
            // 4 atom RGB int or "default", 5 thickness text, 6 bond RGB int or "default". Entries
            // 1 to 6 line up with the argument array that callback reads, shifted by one.
            Object[] command;
            command = new Object[7];
            command[0] = "saveAs";
            command[1] = atomFontPanel.getSelectedFontFamily();
            command[2] = atomFontPanel.getSelectedStyleStr();
            // The size is sent as a decimal string, for example 12 becomes "12.0".
            command[3] = new Double(atomFontPanel.getSelectedSize()).toString();
            if (atomFontPanel.getSelectedColor() != null) {
                command[4] = atomFontPanel.getSelectedColor().getRGB();
            } else {
                command[4] = "default";
            }

            command[5] = bondThicknessTF.getText();
            if (bondcolorVal != null) {
                command[6] = bondcolorVal.getRGB();
            } else {
                command[6] = "default";
            }

            mm.callback("setCommand", command);
        } else if (cmd.equals("resetToDefault")) {
            // Loads fixed defaults (base font, plain, size 12, thickness 0.064, no colors) into
            // the controls only; nothing is written to the document until applyChanges, and the
            // flag makes that call also reset colors.
            isResetToDefault = true;
            if (selRB.isSelected() && selMol.isAtom()) {
                atomFontPanel.setSelectedFontFamily(fontName(MolPainterCommon.DEFAULT_BASE_FONT));
                atomFontPanel.setSelectedStyle(Font.PLAIN);
                atomFontPanel.setSelectedSize(12.0);
                atomFontPanel.setTextColorProp(null);
            } else if (selRB.isSelected() && selMol.isBond()) {
                bondThicknessVal = 0.064;
                bondThicknessTF.setText(String.valueOf(bondThicknessVal));
                setBondColorProp(null);
            } else {
                atomFontPanel.setSelectedFontFamily(fontName(MolPainterCommon.DEFAULT_BASE_FONT));
                atomFontPanel.setSelectedStyle(Font.PLAIN);
                atomFontPanel.setSelectedSize(12.0);
                atomFontPanel.setTextColorProp(null);
                bondThicknessVal = 0.064;
                bondThicknessTF.setText(String.valueOf(0.064));
                setBondColorProp(null);
            }
        }
    }

    /**
     * Changes the bond color without the asterisk marker; used when the controls are refreshed
     * from stored values rather than edited.
     */
    private void setBondColor(Color c) {
        if (bondcolorButton != null) {
            bondcolorVal = c;
            bondcolorButton.setBackground(c);
        }
    }

    /**
     * Same as setBondColor, but it also marks the bond color label once as user-set.
     */
    private void setBondColorProp(Color c) {
        if (bondcolorButton != null) {
            bondcolorVal = c;
            bondcolorButton.setBackground(c);
            if (!bondcolorSet) {
                bondcolorSet = true;
                setProp(bondcolorLabel);
            }
        }
    }

    /**
     * Prefixes the label with a small asterisk through HTML and then packs the enclosing window so
     * the wider label fits. Calling it twice would add a second asterisk, which is why
     * bondcolorSet guards it.
     */
    static void setProp(JLabel l) {
        if (l != null) {
            String s = l.getText();
            l.setText("<html><small>*</small>" + s + "</html>");
            Window w = findWindow(l);
            if (w != null) {
                w.pack();
            }
        }
    }

    /**
     * Walks up the parent chain; the result is null when the component is not inside a window yet.
     */
    private static Window findWindow(Component p) {
        while (p != null && !(p instanceof Window)) {
            p = p.getParent();
        }
        return (Window) p;
    }

    @Override
	public void focusGained(FocusEvent ev) {
    }

    /**
     * Validates the thickness field when it loses focus. Text that does not parse leaves y at -1,
     * so for example "abc", "0" and "-2" all restore the last good bondThicknessVal and show an
     * error, while "0.1" is stored and echoed back as 0.1.
     */
    @Override
	public void focusLost(FocusEvent ev) {

        Object src = ev.getSource();

        if (src instanceof JTextField) {

            JTextField t = (JTextField) src;
            double y = -1;

            try {
                if (t == bondThicknessTF) {
                    y = Double.valueOf(t.getText()).doubleValue();
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            if (t == bondThicknessTF) {
                if (y > 0) {
                    if (t == bondThicknessTF) {
                        bondThicknessVal = y;
                        bondThicknessTF.setText(String.valueOf(y));
                    }
                } else {
                    if (t == bondThicknessTF) {
                        y = bondThicknessVal;
                        bondThicknessTF.setText(String.valueOf(y));
                    }
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Builds the component tree: the Selected and Default radios, the All radio with the load and
     * save buttons, and then the molecule panel with the atom, bond and reset controls.
     */
    private void init() {

        Component parent = sketchPanel;
        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }

        Container contentPane = this;

        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets.top = 2;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 1;

        ++gbc.gridy;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        JPanel mainPanel = new JPanel();

        GridBagLayout mgbl = new GridBagLayout();
        mainPanel.setLayout(mgbl);
        GridBagConstraints mgbc = SwingUtil.createTopLeftConstraints();
        mgbc.weightx = 0.0;
        mgbc.weighty = 0.0;
        mgbc.insets.top = 2;
        mgbc.insets.left = 5;
        mgbc.insets.right = 5;
        mgbc.insets.bottom = 1;

        ++mgbc.gridy;
        mgbc.anchor = GridBagConstraints.NORTHWEST;

        JPanel panel = new JPanel();

        GridBagLayout pgbl = new GridBagLayout();
        panel.setLayout(pgbl);
        GridBagConstraints pgbc = SwingUtil.createTopLeftConstraints();
        pgbc.fill = GridBagConstraints.BOTH;
        pgbc.insets.top = 8;
        pgbc.insets.bottom = 0;
        pgbc.weightx = 1;
        pgbc.weighty = 1;

        // The initial mode follows the selection: a non-empty one selects "Selected", otherwise
        // "Default" is selected and "Selected" is disabled.
        boolean isSelMol = selMol != null && !selMol.isEmpty();

        panel.add(selRB = createRadioButton("Selected", isSelMol,
                "select", "SelectedText"));
        ++pgbc.gridy;
        pgbl.setConstraints(selRB, pgbc);
        selRB.setEnabled(isSelMol);

        panel.add(defRB = createRadioButton("Default", !isSelMol,
                "default", "DefaultText"));
        ++pgbc.gridy;
        pgbl.setConstraints(defRB, pgbc);

        mainPanel.add(panel);
        mgbl.setConstraints(panel, mgbc);

        JPanel allpanel = new JPanel();

        GridBagLayout allgbl = new GridBagLayout();
        allpanel.setLayout(allgbl);
        GridBagConstraints allgbc = SwingUtil.createTopLeftConstraints();
        allgbc.fill = GridBagConstraints.BOTH;
        allgbc.insets.right = 15;

        // The radios must exist before addLoadSavePanel runs, because it reads selRB and defRB to
        // decide whether load and save start enabled.
        allpanel.add(allRB = createRadioButton("All", false, "all", "AllText"));
        allgbl.setConstraints(allRB, allgbc);

        ++allgbc.gridx;
        allgbl.setConstraints(addLoadSavePanel(allpanel), allgbc);
        mainPanel.add(allpanel);
        mgbc.insets.top = 5;
        ++mgbc.gridy;
        mgbl.setConstraints(allpanel, mgbc);

        // Grouping makes the three radios mutually exclusive, which the if-chain in applyChanges
        // relies on.
        ButtonGroup group = new ButtonGroup();
        group.add(selRB);
        group.add(defRB);
        group.add(allRB);

        mgbc.insets.top = 13;
        ++mgbc.gridy;

        // Created after the radios so its init* calls see a fully set up selMol; it also creates
        // bondPanel, which setBondPanelEnabled needs.
        JPanel moleculePanel = createMoleculePanel();
        mgbl.setConstraints(moleculePanel, mgbc);
        mainPanel.add(moleculePanel);

        contentPane.add(mainPanel);
        // The constraints are registered for the container itself rather than for mainPanel.
        gbl.setConstraints(contentPane, gbc);
    }

    private JRadioButton createRadioButton(String text, boolean selected,
            String cmd, String toolTipID) {
        JRadioButton rb = new JRadioButton(RESOURCES.getString(text), selected);
        rb.setActionCommand(cmd);
        rb.addActionListener(this);
        rb.setToolTipText(RESOURCES.getString(toolTipID));
        return rb;
    }

    /**
     * Adds the load and save buttons to the given panel and returns the inner panel so the caller
     * can set its grid constraints.
     */
    private JPanel addLoadSavePanel(JPanel mpanel) {

        JPanel panel = new JPanel();

        mpanel.add(panel);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());
        gbc.fill = GridBagConstraints.BOTH;

        gbc.insets.left = 20;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;

        MAction loadAction = new MAction("load", RESOURCES.getString("LoadStyle"));
        loadAction.addActionListener(this);
        MAction saveAction = new MAction("save", RESOURCES.getString("SaveStyle"));
        saveAction.addActionListener(this);
        // Saving is unavailable when Environment.UNTRUSTED is true, regardless of mode.
        saveAction.setEnabled(!Environment.UNTRUSTED);

        gbl.setConstraints(panel.add(loadButton = new ActionButton(loadAction)), gbc);
        loadButton.setToolTipText(RESOURCES.getString("LoadButtonText"));
        ++gbc.gridx;
        gbl.setConstraints(panel.add(saveButton = new ActionButton(saveAction)), gbc);
        saveButton.setToolTipText(RESOURCES.getString("SaveButtonText"));
        if (selRB.isSelected() || defRB.isSelected()) {
            loadButton.setEnabled(false);
            saveButton.setEnabled(false);
        } else {
            loadButton.setEnabled(!Environment.UNTRUSTED);
            saveButton.setEnabled(!Environment.UNTRUSTED);
        }

        return panel;
    }

    /**
     * Chooses which control groups start enabled from the kind of selection. A bond-only selection
     * disables the atom font panel, and an atom-only selection disables the bond panel. An empty
     * or mixed selection enables both.
     */
    private JPanel createMoleculePanel() {
        ResourceBundle rc = RESOURCES;
        JPanel mPanel = SwingUtil.createSubPanel(rc.getString("Molecule"));
        GridBagLayout molgbl = new GridBagLayout();
        mPanel.setLayout(molgbl);
        GridBagConstraints molgbc = SwingUtil.createTopLeftConstraints();
        molgbc.fill = GridBagConstraints.BOTH;
        molgbc.insets.right = 5;

        molgbc.insets.left = 5;
        molgbc.insets.bottom = 5;
        JPanel atomPanel;

        if (selMol.isBond()) {
            atomPanel = createAtomsLabelPanel(false);
            // bondPanel must be assigned before setBondPanelEnabled is called, since that method
            // changes its border.
            bondPanel = createBondsPanel(true);
        } else if (selMol.isAtom()) {
            atomPanel = createAtomsLabelPanel(true);
            bondPanel = createBondsPanel(false);
            setBondPanelEnabled(false);
        } else {
            atomPanel = createAtomsLabelPanel(true);
            bondPanel = createBondsPanel(true);
        }
        molgbc.gridy++;
        molgbl.setConstraints(atomPanel, molgbc);
        mPanel.add(atomPanel);

        molgbc.insets.top = 3;
        molgbc.gridy++;
        molgbl.setConstraints(bondPanel, molgbc);
        mPanel.add(bondPanel);

        MAction resetAction = new MAction("resetToDefault", RESOURCES.getString("ResetToDefault"));
        resetAction.addActionListener(this);
        ++molgbc.gridy;
        molgbc.fill = GridBagConstraints.NONE;
        molgbc.anchor = GridBagConstraints.EAST;
        molgbc.insets.right = 5;
        molgbl.setConstraints(mPanel.add(resetToDefaultButton = new ActionButton(resetAction)), molgbc);
        resetToDefaultButton.setToolTipText(RESOURCES.getString("ResetToDefaultButtonText"));
        return mPanel;
    }

    /**
     * Reads the shared font and color only when atoms are in scope; otherwise the panel is built
     * from whatever the default fields already hold and is then disabled.
     */
    private JPanel createAtomsLabelPanel(boolean isThereAtom) {
        ResourceBundle rc = RESOURCES;

        if (isThereAtom) {
            // An empty selection reads document set 0; a non-empty one reads the selected atoms'
            // sets.
            initDefaultFonts(!selMol.isEmpty());
            initDefaultColor(true, !selMol.isEmpty());
        }

        atomFontPanel = new FontAttrPanel(
                rc.getString("Atoms"), 2,
                defaultFontName, defaultFontStyle, (int) defaultFontSizeVal, defaultColorVal, 0, 0, null);

        atomFontPanel.setFontFamilyLabel(rc.getString("baseFontLabel"));
        atomFontPanel.setSizeLabel(rc.getString("fontScaleLabel"));
        atomFontPanel.setSizeToolTip(rc.getString("fontScaleToolTip"));

        if (!isThereAtom) {
            atomFontPanel.setPanelEnabled(false);
        }

        return atomFontPanel;
    }

    /**
     * Holds the thickness and color sub-panels side by side in one row.
     */
    private JPanel createBondsPanel(boolean isThereBond) {

        ResourceBundle rc = RESOURCES;

        JPanel panel = SwingUtil.createSubPanel(rc.getString("Bonds"));
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbl.setConstraints(panel.add(createBondsThicknessPanel(isThereBond)), gbc);

        ++gbc.gridx;
        gbl.setConstraints(panel.add(createBondsColorsPanel(isThereBond)), gbc);

        return panel;
    }

    /**
     * Reads the thickness before building the field so the field starts with the current value;
     * the field reports focus changes to focusLost.
     */
    private JPanel createBondsThicknessPanel(boolean isThereBond) {

        if (isThereBond) {
            initDefaultBondThickness(!selMol.isEmpty());
        }

        ResourceBundle rc = RESOURCES;

        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        bondThicknessLabel = new JLabel(rc.getString("Thickness"));

        gbl.setConstraints(panel.add(bondThicknessLabel), gbc);
        panel.add(bondThicknessTF = new JTextField(5));
        bondThicknessTF.setText(String.valueOf(bondThicknessVal));
        bondThicknessTF.addFocusListener(this);
        ++gbc.gridx;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbl.setConstraints(bondThicknessTF, gbc);
        return panel;
    }

    /**
     * Reads the bond color first because createColorChooser receives bondcolorVal as its initial
     * color.
     */
    private JPanel createBondsColorsPanel(boolean isThereBond) {
        if (isThereBond) {
            initDefaultColor(false, !selMol.isEmpty());
        }

        ResourceBundle rc = RESOURCES;
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        bondcolorLabel = new JLabel(rc.getString("Colors"));
        gbl.setConstraints(panel.add(bondcolorLabel), gbc);
        ++gbc.gridx;
        bondcolorButton = FontAttrPanel.createColorChooser(this, "bondcolor", bondcolorVal);
        // A freshly built label carries no asterisk, so the guard is cleared to let setProp mark
        // it again.
        bondcolorSet = false;
        gbl.setConstraints(panel.add(bondcolorButton), gbc);
        ++gbc.gridx;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        bondResetButton = createResetButton("bondreset", "colorResetToolTip");
        gbl.setConstraints(panel.add(bondResetButton), gbc);
        return panel;
    }

    /**
     * A disabled panel gets a grey titled border by hand; enabling restores the standard sub-panel
     * decoration. Each bond control is then toggled individually as well.
     */
    private void setBondPanelEnabled(boolean enabled) {
        ResourceBundle rc = RESOURCES;
        bondPanel.setEnabled(enabled);
        if (!enabled) {
            bondPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(null, rc.getString("Bonds"),
                    TitledBorder.LEADING, TitledBorder.TOP,
                    null, Color.gray),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        } else {
            SwingUtil.decorateSubPanel(bondPanel,
                    rc.getString("Bonds"));
        }

        bondThicknessLabel.setEnabled(enabled);
        bondThicknessTF.setEnabled(enabled);
        bondcolorButton.setEnabled(enabled);
        bondcolorLabel.setEnabled(enabled);
        bondResetButton.setEnabled(enabled);
    }

    /**
     * Sets the default font fields either from document set 0 (selectedItems false) or from the
     * sets of the selected atoms. A missing set font stands for the user settings font, plain,
     * with size 12 * atomSize / 0.4; for example, an atomSize of 0.5 gives 15.0. When
     * selectedItems is true but the selection is empty, the fields stay at null, -1 and 0.
     */
    private void initDefaultFonts(boolean selectedItems) {
        UserSettings settings = sketchPanel.getUserSettings();
        MDocument mdoc = sketchPanel.getEditor().getDocument();
        defaultFontName = null;
        defaultFontStyle = -1;
        defaultFontSizeVal = 0;
        if (!selectedItems || selMol.isEmpty()) {
            if (!selectedItems) {
                if (mdoc.getAtomSetFont(0) != null) {
                    defaultFontName = mdoc.getAtomSetFont(0).getFamily();
                    defaultFontStyle = mdoc.getAtomSetFont(0).getStyle();
                    defaultFontSizeVal = mdoc.getAtomSetFont(0).getSizeDouble();
                } else {
                    defaultFontName = fontName(settings.getAtomFont());
                    defaultFontStyle = Font.PLAIN;
                    defaultFontSizeVal = 12.0 * (settings.getAtomSize() / 0.4);
                }
            }

        } else {
            MolAtom[] atomArr = selMol.getAtomArray();
            int setNo;
            int i;
            boolean inSet;
            // Checks whether every selected atom shares the first atom's set; i ends one past the
            // first atom whose set differs.
            setNo = atomArr[0].getSetSeq();
            i = 1;
            inSet = true;
            while (inSet && i < atomArr.length) {
                if (atomArr[i].getSetSeq() != setNo) {
                    inSet = false;
                }
                ++i;
            }

            if (!inSet) {
                // Collects the distinct set numbers from the first differing atom onward. For sets
                // 0,0,3,5,3 this gives [3,5] with n = 2, and each of them is compared against set
                // 0's values.
                int[] setNoArr = new int[atomArr.length];
                setNoArr[0] = atomArr[i - 1].getSetSeq();
                int n = 1;
                for (int j = i; j < atomArr.length; j++) {
                    inSet = false;
                    int k = 0;
                    while (!inSet && k < n) {
                        if (atomArr[j].getSetSeq() == setNoArr[k]) {
                            inSet = true;
                        }
                        ++k;
                    }
                    if (!inSet) {
                        setNoArr[n] = atomArr[j].getSetSeq();
                        ++n;
                    }
                }
                String fn;
                int ft;
                double fs;
                if (mdoc.getAtomSetFont(setNo) != null) {
                    fn = mdoc.getAtomSetFont(setNo).getFamily();
                    ft = mdoc.getAtomSetFont(setNo).getStyle();
                    fs = mdoc.getAtomSetFont(setNo).getSizeDouble();
                } else {
                    fn = fontName(settings.getAtomFont());
                    ft = Font.PLAIN;
                    // The reference values come from the first atom's set; a missing font means
                    // the settings default.
                    fs = (int) (12 * (settings.getAtomSize() / 0.4));
                }
                boolean sameFN = true;
                boolean sameFT = true;
                boolean sameFS = true;
                // Each attribute is tested on its own, so the family can agree while the size
                // differs; the loop stops early once all three differ.
                for (int j = 0; (sameFN || sameFT || sameFS) && j < n; ++j) {
                    int k = setNoArr[j];
                    if (mdoc.getAtomSetFont(k) != null) {
                        if (!fn.equals(mdoc.getAtomSetFont(k).getFamily())) {
                            sameFN = false;
                        }
                        if (ft != mdoc.getAtomSetFont(k).getStyle()) {
                            sameFT = false;
                        }
                        if (fs != mdoc.getAtomSetFont(k).getSizeDouble()) {
                            sameFS = false;
                        }
                    } else {
                        if (!fn.equals(fontName(settings.getAtomFont()))) {
                            sameFN = false;
                        }
                        if (ft != Font.PLAIN) {
                            sameFT = false;
                        }
                        if (fs != 12.0 * (settings.getAtomSize() / 0.4)) {
                            sameFS = false;
                        }
                    }
                }
                // Only attributes that agree across every set are filled in; a disagreeing one
                // stays null, -1 or 0.
                if (sameFN) {
                    defaultFontName = fn;
                }
                if (sameFT) {
                    defaultFontStyle = ft;
                }
                if (sameFS) {
                    defaultFontSizeVal = fs;
                }
            } else {
                if (mdoc.getAtomSetFont(setNo) != null) {
                    defaultFontName = mdoc.getAtomSetFont(setNo).getFamily();
                    defaultFontStyle = mdoc.getAtomSetFont(setNo).getStyle();
                    defaultFontSizeVal = mdoc.getAtomSetFont(setNo).getSizeDouble();
                } else {
                    defaultFontName = fontName(settings.getAtomFont());
                    defaultFontStyle = Font.PLAIN;
                    defaultFontSizeVal = 12.0 * (settings.getAtomSize() / 0.4);
                }

            }
        }
    }

    /**
     * Fills either the atom default color or both bond color fields, after first clearing them, so
     * a mixed or missing color ends as null. With no selection, or selectedItems false, document
     * set 0 is read.
     */
    private void initDefaultColor(boolean isAtom, boolean selectedItems) {
        MDocument mdoc = sketchPanel.getEditor().getDocument();
        if (isAtom) {
            defaultColorVal = null;
        } else {
            defaultBondcolorVal = null;
            bondcolorVal = null;
        }
        if (!selectedItems || selMol.isEmpty()) {
            if (isAtom && mdoc.getAtomSetColor(0) != null) {
                defaultColorVal = mdoc.getAtomSetColor(0);
            } else if (isAtom && mdoc.getAtomSetColor(0) == null) {
                defaultColorVal = null;
            } else if (!isAtom && mdoc.getBondSetColor(0) != null) {
                bondcolorVal = mdoc.getBondSetColor(0);
                defaultBondcolorVal = bondcolorVal;
            } else if (!isAtom && mdoc.getBondSetColor(0) == null) {
                bondcolorVal = null;
                defaultBondcolorVal = null;
            }

        } else {
            MolAtom[] atomArr = selMol.getAtomArray();
            MolBond[] bondArr = selMol.getBondArray();
            // A selection without bonds leaves the bond colors null.
            if (!isAtom && bondArr.length == 0) {
                return;
            }

            int setNo;
            int i;
            boolean inSet;
            // Uses the same grouping scheme as initDefaultFonts, choosing atoms or bonds through
            // isAtom.
            setNo = isAtom ? atomArr[0].getSetSeq() : bondArr[0].getSetSeq();
            i = 1;
            int n = isAtom ? atomArr.length : bondArr.length;
            inSet = true;

            while (inSet && i < n) {
                if (isAtom ? atomArr[i].getSetSeq() != setNo : bondArr[i].getSetSeq() != setNo) {
                    inSet = false;
                }
                ++i;
            }

            if (inSet) {
                if (isAtom && mdoc.getAtomSetColor(setNo) != null) {
                    defaultColorVal = mdoc.getAtomSetColor(setNo);
                } else if (!isAtom && mdoc.getBondSetColor(setNo) != null) {
                    bondcolorVal = mdoc.getBondSetColor(setNo);
                    defaultBondcolorVal = bondcolorVal;
                }

            } else {
                int[] setNoArr = isAtom ? new int[atomArr.length] : new int[bondArr.length];
                setNoArr[0] = isAtom ? atomArr[i - 1].getSetSeq() : bondArr[i - 1].getSetSeq();
                int m = 1;
                for (int j = i; j < n; j++) {
                    inSet = false;
                    int k = 0;
                    while (!inSet && k < m) {
                        if (isAtom ? atomArr[j].getSetSeq() == setNoArr[k] : bondArr[j].getSetSeq() == setNoArr[k]) {
                            inSet = true;
                        }
                        ++k;
                    }
                    if (!inSet) {
                        setNoArr[m] = isAtom ? atomArr[j].getSetSeq() : bondArr[j].getSetSeq();
                        ++m;
                    }
                }

                // A color is taken only when the first set has one and every other distinct set
                // has an equal, non-null color; any missing color leaves the field null.
                if (isAtom ? mdoc.getAtomSetColor(setNo) != null : mdoc.getBondSetColor(setNo) != null) {
                    Color c = isAtom ? mdoc.getAtomSetColor(setNo) : mdoc.getBondSetColor(setNo);
                    boolean sameColor = true;
                    for (int j = 0; sameColor && j < m; ++j) {
                        int k = setNoArr[j];
                        if (isAtom ? mdoc.getAtomSetColor(k) != null : mdoc.getBondSetColor(k) != null) {
                            if (isAtom ? !c.equals(mdoc.getAtomSetColor(k)) : !c.equals(mdoc.getBondSetColor(k))) {
                                sameColor = false;
                            }
                        } else {
                            sameColor = false;
                        }
                    }
                    if (sameColor) {
                        if (isAtom) {
                            defaultColorVal = c;
                        } else {
                            bondcolorVal = c;
                            defaultBondcolorVal = c;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills bondThicknessVal and then records it as defaultBondTVal, the baseline used by
     * applyChanges. In the document a thickness of 0 means the user settings wire thickness. When
     * selected sets disagree, or when selectedItems is true but there are no bonds, the value
     * stays 0.
     */
    private void initDefaultBondThickness(boolean selectedItems) {
        UserSettings settings = sketchPanel.getUserSettings();
        MDocument mdoc = sketchPanel.getEditor().getDocument();
        bondThicknessVal = 0;
        defaultBondTVal = 0;
        if (selMol.isEmpty() || !selectedItems) {
            if (!selectedItems) {
                if (mdoc.getBondSetThickness(0) != 0) {
                    bondThicknessVal = mdoc.getBondSetThickness(0);
                } else {
                    bondThicknessVal = settings.getWireThickness();
                }
            }

        } else {
            MolBond[] bondArr = selMol.getBondArray();
            if (bondArr.length > 0) {
                int setNo;
                int i;
                boolean inSet;
                setNo = bondArr[0].getSetSeq();
                i = 1;
                inSet = true;
                while (inSet && i < bondArr.length) {
                    if (bondArr[i].getSetSeq() != setNo) {
                        inSet = false;
                    }
                    ++i;
                }

                // A single shared set yields its thickness directly.
                if (inSet) {
                    if (mdoc.getBondSetThickness(setNo) != 0) {
                        bondThicknessVal = mdoc.getBondSetThickness(setNo);
                    } else {
                        bondThicknessVal = settings.getWireThickness();
                    }
                } else {
                    int[] setNoArr = new int[bondArr.length];
                    setNoArr[0] = bondArr[i - 1].getSetSeq();
                    int n = 1;
                    for (int j = i; j < bondArr.length; j++) {
                        inSet = false;
                        int k = 0;
                        while (!inSet && k < n) {
                            if (bondArr[j].getSetSeq() == setNoArr[k]) {
                                inSet = true;
                            }
                            ++k;
                        }
                        if (!inSet) {
                            setNoArr[n] = bondArr[j].getSetSeq();
                            ++n;
                        }
                    }

                    double bt;
                    if (mdoc.getBondSetThickness(setNo) != 0) {
                        bt = mdoc.getBondSetThickness(setNo);
                    } else {
                        bt = settings.getWireThickness();
                    }
                    // The thickness is taken only if every distinct set resolves to the same value
                    // as the first bond's set.
                    boolean sameBT = true;
                    for (int j = 0; sameBT && j < n; ++j) {
                        int k = setNoArr[j];
                        if (mdoc.getBondSetThickness(k) != 0) {
                            if (bt != mdoc.getBondSetThickness(k)) {
                                sameBT = false;
                            }
                        } else {
                            if (bt != settings.getWireThickness()) {
                                sameBT = false;
                            }
                        }
                    }
                    if (sameBT) {
                        bondThicknessVal = bt;
                    }
                }
            }
        }
        defaultBondTVal = bondThicknessVal;
    }

    /**
     * Builds a button labelled "Reset" that sends the given command to actionPerformed.
     */
    private JButton createResetButton(String cmd, String toolTipID) {
        JButton b = new JButton(RESOURCES.getString("Reset"));
        b.setActionCommand(cmd);
        b.setToolTipText(RESOURCES.getString(toolTipID));
        b.addActionListener(this);
        return b;
    }

    /*
     * Az applyChanges() metódus azon felel hogy beállítsa az olyan választott állapotokat, stm: atom és kötés tulajdonságok
     */
    void applyChanges() {
        if (selRB.isSelected()) {
            // Sizes are compared as whole numbers, so 12.2 and 12.7 both count as 12 and are not
            // treated as a change.
            int idfs = new Double(defaultFontSizeVal).intValue();
            int ifs = new Double(atomFontPanel.getSelectedSize()).intValue();
            // Any explicit atom color counts as a change, even when the font is unchanged.
            if (!atomFontPanel.getSelectedFontFamily().equals(defaultFontName)
                    || atomFontPanel.getSelectedStyle() != defaultFontStyle || ifs != idfs
                    || atomFontPanel.getSelectedColor() != null) {
                if (!selMol.isEmpty()) {
                    setAtomSets();
                }
            }
            // A cleared atom color resets the set color when a color was stored before, or when
            // reset was pressed.
            if ((atomFontPanel.getSelectedColor() == null && defaultColorVal != null)
                    || (atomFontPanel.getSelectedColor() == null && defaultColorVal == null && isResetToDefault == true)) {
                resetSetColor(true);

            }
// bond
            if (bondThicknessVal != defaultBondTVal || bondcolorVal != null) {
                if (!selMol.isEmpty()) {
                    setBondSets();
                }
            }
            if ((bondcolorVal == null && defaultBondcolorVal != null)
                    || (bondcolorVal == null && defaultBondcolorVal == null && isResetToDefault == true)) {
                resetSetColor(false);
            }
        }
        if (defRB.isSelected()) {
            setDefaultValues();
        }
        if (allRB.isSelected()) {
            // Clearing first puts every atom and bond in set 0, so the values written next apply
            // to the whole molecule.
            clearAllTheSets();
            setDefaultValues();
        }
    }

    /**
     * Clears the document's sets and the painter's set palette, then moves every atom and bond of
     * the editor molecule to set 0.
     */
    private void clearAllTheSets() {
        sketchPanel.getEditor().getDocument().clearSets();
        sketchPanel.getEditor().getPainter().getCommon().clearSetPalette();
        Molecule mol = sketchPanel.getEditor().getMol();
        MolAtom[] molAtomArr = mol.getAtomArray();
        for (int i = 0; i < molAtomArr.length; i++) {
            molAtomArr[i].setSetSeq(0);
        }
        MolBond[] molBondArr = mol.getBondArray();
        for (int i = 0; i < molBondArr.length; i++) {
            molBondArr[i].setSetSeq(0);
        }
    }

    /**
     * Writes the control values into set 0 of the document. If any font field is unset, for
     * example a mixed size left at 0, the font is skipped with a notice, but colors and thickness
     * are still written.
     */
    private void setDefaultValues() {
        MolEditor med = sketchPanel.getEditor();
        if (!(atomFontPanel.getSelectedFontFamily() == null
                || atomFontPanel.getSelectedStyle() == -1 || atomFontPanel.getSelectedSize() == 0)) {
            String fn = atomFontPanel.getSelectedFontFamily();
            String dfn = fontName(sketchPanel.getUserSettings().getAtomFont());
            double dfs = 12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4;
            int idfs = new Double(dfs).intValue();
            int ifs = new Double(atomFontPanel.getSelectedSize()).intValue();

            // A font equal to the settings default (same family, plain, same whole size) is stored
            // as null so set 0 keeps following the user settings.
            if (fn.equals(dfn)
                    && atomFontPanel.getSelectedStyle() == Font.PLAIN && ifs == idfs) {
                med.getDocument().setAtomSetFont(0, null);
            } else {
                Font f = atomFontPanel.getSelectedFont();
                MFont myFont = new MFont(f.getFamily(), f.getStyle(), f.getSize2D());
                med.getDocument().setAtomSetFont(0, myFont);
            }
        } else {
            JOptionPane.showMessageDialog(dialog,
                    "All of the font fields should be set. Default font will not be created. ",
                    "Invalid value", JOptionPane.INFORMATION_MESSAGE);
        }
        if (atomFontPanel.getSelectedColor() != null) {
            med.getDocument().setAtomSetRGB(0, atomFontPanel.getSelectedColor().getRGB());
        } else {
            // No explicit color switches set 0 to color mode 2 and clears the painter's cached
            // color.
            med.getDocument().setAtomSetColorMode(0, 2);
            med.getPainter().getCommon().setAtomSetColor(0, null);
        }
        // A thickness of 0 means it is unknown, so nothing is written; a thickness equal to the
        // wire thickness is stored as 0 so it follows the settings.
        if (bondThicknessVal != 0) {
            if (bondThicknessVal == sketchPanel.getUserSettings().getWireThickness()) {
                med.getDocument().setBondSetThickness(0, 0);
            } else {
                med.getDocument().setBondSetThickness(0, bondThicknessVal);
            }
        }
        if (bondcolorVal != null) {
            med.getDocument().setBondSetRGB(0, bondcolorVal.getRGB());
        } else {
            med.getDocument().setBondSetColorMode(0, 2);
            med.getPainter().getCommon().setBondSetColor(0, null);
        }
    }

    /**
     * Moves the selected atoms into sets that carry the edited font and color.
     */
    private void setAtomSets() {
        MolEditor moledit = sketchPanel.getEditor();
        MolPainterCommon mcommon = moledit.getPainter().getCommon();
        ColorCollection mcolors = moledit.getPainter().getColors();
        MDocument mdoc = moledit.getDocument();
        MolAtom[] atomArr = selMol.getAtomArray();
        Color colorVal = atomFontPanel.getSelectedColor();
        if (atomFontPanel.getSelectedFontFamily() != null
                && atomFontPanel.getSelectedFontFamily().equals(defaultFontName)
                && atomFontPanel.getSelectedStyle() != defaultFontStyle
                && atomFontPanel.getSelectedSize() != defaultFontSizeVal
                && colorVal != null) {
            // In this branch all selected atoms go into one set: an existing set with the same
            // font and color is reused, or else a free set number is claimed and filled in both
            // the painter and the document.
            Font myFont = atomFontPanel.getSelectedFont();
            int setNo;
            if ((setNo = thereIsASetLike(myFont, colorVal)) < 0) {
                List<MolAtom> atomVect = new ArrayList<MolAtom>(atomArr.length);
                for (int j = 0; j < atomArr.length; ++j) {
                    atomVect.add(atomArr[j]);
                }
                int freeFlag;
                freeFlag = findAFreeFlag(atomVect, null);
                mcommon.setAtomSetColor(freeFlag, colorVal);
                mcommon.setAtomSetFont(freeFlag, myFont);
                mdoc.setAtomSetRGB(freeFlag, colorVal.getRGB());
                MFont mf = new MFont(myFont.getFamily(), myFont.getStyle(), myFont.getSize2D());
                mdoc.setAtomSetFont(freeFlag, mf);
                for (int i = 0; i < atomArr.length; ++i) {
                    atomArr[i].setSetSeq(freeFlag);
                }
            } else {
                for (int i = 0; i < atomArr.length; ++i) {
                    atomArr[i].setSetSeq(setNo);
                }
            }
        } else {
            // Otherwise the atoms are processed group by group, starting from the first remaining
            // atom's set. Attributes left at their default keep the group's own value, and only
            // the edited ones are replaced.
            List<MolAtom> atomVect = new ArrayList<MolAtom>(atomArr.length);
            for (int j = 0; j < atomArr.length; ++j) {
                atomVect.add(atomArr[j]);
            }
            while (!atomVect.isEmpty()) {
                int setSeq = atomVect.get(0).getSetSeq();
                Font f0;
                if (mdoc.getAtomSetFont(setSeq) == null) {
                    String dfn = fontName(sketchPanel.getUserSettings().getAtomFont());
                    double dfs = 12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4;
                    // A set without a font stands for the user settings default font.
                    f0 = GraphicsUtil.newFont(dfn, Font.PLAIN, (float) dfs);
                } else {
                    f0 = mdoc.getAtomSetFont(setSeq).getAWTFont();
                }

                // The painter resolves the set color; when there is none, the foreground color is
                // used.
                Color c0 = mcommon.getAtomSetColor(setSeq, mdoc, mcolors);
                if (c0 == null) {
                    c0 = mcolors.getForeground();
                }
                List<MolAtom> sameVect;
                // A null name, a negative style or size, or a null color acts as a wildcard in
                // getSameAtoms. For example, with only the style edited, a group in a plain 14 set
                // is matched on name and size 14 and rebuilt with the new style.
                String fn = null;
                if (!(atomFontPanel.getSelectedFontFamily() == null) && atomFontPanel.getSelectedFontFamily().equals(defaultFontName)) {
                    fn = f0.getName();
                }

                int ft = atomFontPanel.getSelectedStyle() == defaultFontStyle
                        ? f0.getStyle() : -1;

                double fs = atomFontPanel.getSelectedSize() == defaultFontSizeVal
                        ? f0.getSize() : -1;
                Color c = colorVal == null ? c0 : null;

                // getSameAtoms removes its matches from atomVect, so the loop shrinks the list;
                // the first atom always matches its own set's values.
                sameVect = getSameAtoms(fn, ft, fs, c, atomVect);
                Font myFont = GraphicsUtil.newFont(
                        fn != null ? f0.getName() : atomFontPanel.getSelectedFontFamily(),
                        ft >= 0 ? f0.getStyle() : atomFontPanel.getSelectedStyle(),
                        (float) (fs >= 0 ? f0.getSize() : atomFontPanel.getSelectedSize()));
                Color myColor = colorVal == null ? c0 : colorVal;
                // The new set is chosen and every atom in the group is reassigned.
                changeAtomSetting(myFont, myColor, sameVect);
            }
        }
    }

    /**
     * Moves the selected atoms or bonds into sets with the same font or thickness but no explicit
     * color, so they fall back to the default color. A bond reset with no selected bonds does
     * nothing.
     */
    private void resetSetColor(boolean isAtom) {
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();

        if (!selMol.isEmpty()) {
            MolAtom[] atomArr = selMol.getAtomArray();
            MolBond[] bondArr = selMol.getBondArray();
            if (!isAtom && bondArr.length <= 0) {
                return;
            }
            List<MolAtom> atomVect = new ArrayList<MolAtom>(atomArr.length);
            for (int j = 0; j < atomArr.length; ++j) {
                atomVect.add(atomArr[j]);
            }
            List<MolBond> bondVect = new ArrayList<MolBond>(bondArr.length);
            for (int j = 0; j < bondArr.length; ++j) {
                bondVect.add(bondArr[j]);
            }
            if (isAtom) {
                while (!atomVect.isEmpty()) {
                    int setSeq = atomVect.get(0).getSetSeq();
                    Font f0;
                    if (mdoc.getAtomSetFont(setSeq) == null) {
                        String dfn = fontName(sketchPanel.getUserSettings().getAtomFont());
                        double dfs = 12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4;
                        f0 = GraphicsUtil.newFont(dfn, Font.PLAIN, (float) dfs);
                    } else {
                        f0 = mdoc.getAtomSetFont(setSeq).getAWTFont();
                    }
                    String fn = f0.getName();
                    int ft = f0.getStyle();
                    // All three font attributes are fixed and the color is a wildcard, so the
                    // group is every remaining atom with this font.
                    int fs = f0.getSize();
                    List<MolAtom> sameVect = getSameAtoms(fn, ft, fs, null, atomVect);
                    changeAtomSetting(f0, null, sameVect);
                }
            } else {
                while (!bondVect.isEmpty()) {
                    int setSeq = bondVect.get(0).getSetSeq();
                    double t0 = mdoc.getBondSetThickness(setSeq);
                    if (t0 == 0) {
                        t0 = sketchPanel.getUserSettings().getWireThickness();
                    }

                    // A thickness above 0 is matched exactly, and the null color matches any
                    // color.
                    List<MolBond> sameVect = getSameBonds(t0, null, bondVect);
                    changeBondSetting(t0, null, sameVect);
                }
            }
        }
    }

    /**
     * Bond counterpart of setAtomSets. When both thickness and color were edited, every selected
     * bond joins one matching or newly claimed set. Otherwise bonds are regrouped set by set,
     * keeping each group's unedited attribute.
     */
    private void setBondSets() {
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        MolPainter molpainter = moledit.getPainter();
        MolPainterCommon mcommon = molpainter.getCommon();
        ColorCollection mcolors = molpainter.getColors();
        List<MolBond> sameVect;
        MolBond[] bondArr = selMol.getBondArray();
        if (bondThicknessVal != defaultBondTVal && bondcolorVal != null) {
            int setNo;
            if ((setNo = thereIsASetLike(bondThicknessVal, bondcolorVal)) < 0) {
                List<MolBond> bondVect = new ArrayList<MolBond>(bondArr.length);
                for (int i = 0; i < bondArr.length; ++i) {
                    bondVect.add(bondArr[i]);
                }
                int freeFlag;
                freeFlag = findAFreeFlag(null, bondVect);
                mcommon.setBondSetColor(freeFlag, bondcolorVal);
                mdoc.setBondSetRGB(freeFlag, bondcolorVal.getRGB());
                mcommon.setBondSetLineThickness(freeFlag, bondThicknessVal);
                mdoc.setBondSetThickness(freeFlag, bondThicknessVal);
                for (int i = 0; i < bondArr.length; ++i) {
                    bondArr[i].setSetSeq(freeFlag);
                }
            } else {
                for (int i = 0; i < bondArr.length; ++i) {
                    bondArr[i].setSetSeq(setNo);
                }
            }
        } else {
            List<MolBond> bondVect = new ArrayList<MolBond>(bondArr.length);
            for (int i = 0; i < bondArr.length; ++i) {
                bondVect.add(bondArr[i]);
            }
            while (!bondVect.isEmpty()) {
                int setSeq = bondVect.get(0).getSetSeq();
                double t0 = mdoc.getBondSetThickness(setSeq);
                if (t0 == 0) {
                    t0 = sketchPanel.getUserSettings().getWireThickness();
                }
                Color c0 = mdoc.getBondSetColor(setSeq);
                if (c0 == null) {
                    c0 = mcolors.getForeground();
                }

                // A thickness of 0.0 is a wildcard in getSameBonds, so an edited thickness groups
                // bonds by color only. For example, a change from 0.064 to 0.1 with no color
                // groups by c0 and gives myThickness 0.1, because t (0) differs from t0.
                double t = bondThicknessVal == defaultBondTVal ? t0 : 0.0;
                Color c = bondcolorVal == null ? c0 : null;
                sameVect = getSameBonds(t, c, bondVect);
                double myThickness = t == t0 ? t0 : bondThicknessVal;
                Color myColor = bondcolorVal == null ? c0 : bondcolorVal;
                changeBondSetting(myThickness, myColor, sameVect);
            }
        }
    }

    /**
     * Finds or creates the set for the given font and color and then empties atomVect, assigning
     * that set to each atom; the caller's list is consumed.
     */
    private void changeAtomSetting(Font myFont, Color myColor, List<MolAtom> atomVect) {
        MolEditor moledit = sketchPanel.getEditor();
        MolPainter molpainter = moledit.getPainter();
        MolPainterCommon mcommon = molpainter.getCommon();
        ColorCollection mcolors = molpainter.getColors();
        MDocument mdoc = moledit.getDocument();

        int freeFlag;
        int setNo;

        if ((setNo = thereIsASetLike(myFont, myColor)) >= 0) {
            freeFlag = setNo;
        } else {
            freeFlag = findAFreeFlag(atomVect, null);
            // A color that merely equals the foreground while no atom color is chosen is stored as
            // color mode 2 only, with no explicit RGB.
            if (atomFontPanel.getSelectedColor() == null && myColor != null
                    && myColor.equals(mcolors.getForeground())) {
                mdoc.setAtomSetColorMode(freeFlag, 2);
            } else if (myColor == null) {
                mcommon.setAtomSetColor(freeFlag, null);
                mdoc.setAtomSetColorMode(freeFlag, 2);
            } else {
                mcommon.setAtomSetColor(freeFlag, myColor);
                mdoc.setAtomSetRGB(freeFlag, myColor.getRGB());
            }
            // The font is kept in both the painter cache and the document, as an MFont in the
            // document.
            mcommon.setAtomSetFont(freeFlag, myFont);
            MFont mf = new MFont(myFont.getFamily(), myFont.getStyle(), myFont.getSize2D());
            mdoc.setAtomSetFont(freeFlag, mf);
        }
        while (!atomVect.isEmpty()) {
            atomVect.remove(0).setSetSeq(freeFlag);
        }
    }

    /**
     * Bond counterpart of changeAtomSetting; it stores the color and thickness in the painter and
     * the document, then consumes bondVect.
     */
    private void changeBondSetting(double myThickness, Color myColor, List<MolBond> bondVect) {
        MolEditor moledit = sketchPanel.getEditor();
        MolPainter molpainter = moledit.getPainter();
        MDocument mdoc = moledit.getDocument();
        MolPainterCommon mcommon = molpainter.getCommon();
        int freeFlag;
        int setNo;
        if ((setNo = thereIsASetLike(myThickness, myColor)) >= 0) {
            freeFlag = setNo;
        } else {
            freeFlag = findAFreeFlag(null, bondVect);
            if (bondcolorVal == null && myColor != null
                    && myColor.equals(molpainter.getColors().getForeground())) {
                mdoc.setBondSetColorMode(freeFlag, 2);

            } else {
                if (myColor == null) {
                    mcommon.setBondSetColor(freeFlag, null);
                    mdoc.setBondSetColorMode(freeFlag, 2);
                } else {
                    mcommon.setBondSetColor(freeFlag, myColor);
                    mdoc.setBondSetRGB(freeFlag, myColor.getRGB());
                }
            }
            mcommon.setBondSetLineThickness(freeFlag, myThickness);
            mdoc.setBondSetThickness(freeFlag, myThickness);
        }

        while (!bondVect.isEmpty()) {
            bondVect.remove(0).setSetSeq(freeFlag);
        }
    }


    /**
     * Marks the set numbers used by atoms or bonds outside the given list, since the listed items
     * are about to move and may free their own set. It then returns the lowest unmarked number
     * from 1 upward, so set 0 is never returned; for example, if the other atoms use sets 0, 1 and
     * 3, it returns 2. Pass exactly one non-null list, which chooses atoms or bonds.
     */
    private int findAFreeFlag(List<MolAtom> avect, List<MolBond> bvect) {
        boolean[] isAFlagArr;
        boolean isAtomArr = avect != null;
        int flag = 1;
        MolEditor moledit = sketchPanel.getEditor();
        Molecule mol = moledit.getMol();
        int i;

        if (isAtomArr) {
            isAFlagArr = new boolean[64];
            MolAtom[] molAtomArr = mol.getAtomArray();
            for (i = 0; i < molAtomArr.length; ++i) {
                if (!avect.contains(molAtomArr[i])) {
                    int setNo = molAtomArr[i].getSetSeq();
                    isAFlagArr[setNo] = true;
                }
            }

        } else {
            isAFlagArr = new boolean[64];
            MolBond[] molBondArr = mol.getBondArray();
            for (i = 0; i < molBondArr.length; ++i) {
                if (!bvect.contains(molBondArr[i])) {
                    int setNo = molBondArr[i].getSetSeq();
                    isAFlagArr[setNo] = true;
                }
            }
        }
        while (isAFlagArr[flag] && flag < isAFlagArr.length) {
            ++flag;
        }

        // The claimed set is first cleared to color mode 2 with no painter color; callers then
        // fill in its attributes.
        if (!isAFlagArr[flag]) {
            if (isAtomArr) {
                moledit.getDocument().setAtomSetColorMode(flag, 2);
                moledit.getPainter().getCommon().setAtomSetColor(flag, null);
            } else {
                moledit.getDocument().setBondSetColorMode(flag, 2);
                moledit.getPainter().getCommon().setBondSetColor(flag, null);
            }
            return flag;
        }
        return -1;

    }

    /**
     * Searches atom sets 0 to 63 for one with an equal font and the same color, where two null
     * colors also count as a match. Set 0 without a font stands for the user settings default. The
     * scan ends with -1 at the first other set without a font.
     */
    private int thereIsASetLike(Font myFont, Color myColor) {
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        for (int setNo = 0, l = 64; setNo < l; ++setNo) {
            Color actualColor = mdoc.getAtomSetColor(setNo);
            Font actualFont = mdoc.getAtomSetFont(setNo) == null ? null : mdoc.getAtomSetFont(setNo).getAWTFont();
            if (setNo == 0 && actualFont == null) {

                String dfn = fontName(sketchPanel.getUserSettings().getAtomFont());
                double dfs = 12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4;
                actualFont = GraphicsUtil.newFont(dfn, Font.PLAIN, (float) dfs);
            }

            if (actualFont == null) {
                return -1;
            }

            if (actualFont.equals(myFont) && myColor == null && actualColor == null) {
                return setNo;
            }
            if (actualFont.equals(myFont) && myColor != null && actualColor != null
                    && actualColor.equals(myColor)) {
                return setNo;
            }
        }
        return -1;
    }

    /**
     * Searches bond sets 0 to 63 for one whose effective thickness equals the given one and whose
     * effective color equals myColor. A missing thickness means the wire thickness, and a missing
     * color means the foreground.
     */
    private int thereIsASetLike(double thickness, Color myColor) {
        MolEditor moledit = sketchPanel.getEditor();
        ColorCollection colors = moledit.getPainter().getColors();
        MDocument mdoc = moledit.getDocument();
        for (int setNo = 0, l = 64; setNo < l; ++setNo) {
            Color actualColor = mdoc.getBondSetColor(setNo);
            if (actualColor == null) {
                actualColor = colors.getForeground();
            }

            double actualThickness = mdoc.getBondSetThickness(setNo);
            if (actualThickness == 0) {
                actualThickness = sketchPanel.getUserSettings().getWireThickness();
            }
            if (actualThickness == thickness && myColor == null && actualColor == null) {
                return setNo;
            }
            if (actualThickness == thickness && actualColor == null) {
                actualColor = colors.getForeground();
            }

            if (actualThickness == thickness && myColor != null && actualColor.equals(myColor)) {
                return setNo;
            }
        }
        return -1;
    }

    /**
     * Removes from atomVect each atom it accepts and returns them in order; only atoms reached
     * while isIt is still true are accepted. A null name, a negative type or size, or a null color
     * skips that test.
     */
    private List<MolAtom> getSameAtoms(String name, int type, double size, Color color, List<MolAtom> atomVect) {
        List<MolAtom> vect = new ArrayList<MolAtom>();
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        int i = 0;
        boolean isIt = true;
        while (i < atomVect.size()) {
            int setSeq = atomVect.get(i).getSetSeq();
            Font actualFont;
            if (mdoc.getAtomSetFont(setSeq) == null) {
                String dfn = fontName(sketchPanel.getUserSettings().getAtomFont());
                double dfs = 12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4;
                actualFont = GraphicsUtil.newFont(dfn, Font.PLAIN, (float) dfs);
            } else {
                actualFont = mdoc.getAtomSetFont(setSeq).getAWTFont();
            }
            Color actualColor = mdoc.getAtomSetColor(setSeq);
            if (actualColor == null) {
                actualColor = moledit.getPainter().getColors().getForeground();
            }
            if (name != null) {
                if (!actualFont.getName().equals(name)) {
                    isIt = false;
                }
            }
            if (type >= 0) {
                if (actualFont.getStyle() != type) {
                    isIt = false;
                }
            }
            if (size >= 0) {
                if (actualFont.getSize() != size) {
                    isIt = false;
                }
            }
            if (color != null) {
                if (!actualColor.equals(color)) {
                    isIt = false;
                }
            }

            if (isIt) {
                vect.add(atomVect.remove(i));
            } else {
                ++i;
            }
        }
        return vect;
    }

    /**
     * Removes the accepted bonds from bondVect and returns them in order; a thickness of 0 or less
     * and a null color act as wildcards.
     */
    private List<MolBond> getSameBonds(double thickness, Color color, List<MolBond> bondVect) {
        List<MolBond> vect = new ArrayList<MolBond>();
        int setFlag;
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        int i = 0;
        boolean isIt = true;
        double actualThickness;
        while (i < bondVect.size()) {
            setFlag = bondVect.get(i).getSetSeq();
            actualThickness = mdoc.getBondSetThickness(setFlag);
            if (actualThickness == 0) {
                actualThickness = sketchPanel.getUserSettings().getWireThickness();
            }
            Color actualColor = mdoc.getBondSetColor(setFlag);
            if (actualColor == null) {
                actualColor = moledit.getPainter().getColors().getForeground();
            }
            if (thickness > 0) {
                if (actualThickness != thickness) {
                    isIt = false;
                }
            }

            if (color != null) {
                if (!actualColor.equals(color)) {
                    isIt = false;
                }
            }
            if (isIt) {
                vect.add(bondVect.remove(i));
            } else {
                ++i;
            }
        }
        return vect;
    }

    /**
     * Returns the family name rather than the logical font name, so comparisons use families.
     */
    private static String fontName(Font f) {
        return f.getFamily();
    }
}
