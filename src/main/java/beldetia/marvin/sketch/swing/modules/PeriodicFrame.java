/*
 * Builds and runs a non-modal periodic-table picker for a sketch panel: each button carries a
 * one-atom molecule, and a mouse release turns the chosen molecule into a sketch mode through the
 * editor's createSM and the panel's setSketchMode. The host drives it through callback, where
 * "setSketchPanel" must come first because init builds both tabs from that panel's editor, and
 * "show" later wraps the built content pane in a dialog made on demand. The periodic tab also
 * holds inclusive and NOT atom-list toggles whose sorted atom-number lists are kept in two
 * vectors, while the advanced tab holds query, R-group, group, special-node and free-text
 * custom-property buttons. Selection state lives in the toggle buttons themselves and in
 * currentmol, which getMol filters before handing it out. Colour schemas restyle the element
 * buttons and six legend labels through the inner colorizer classes.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.AtomButton;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.SketchToggleButton;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Implements the callback, action, mouse, focus and key listener interfaces itself, so one
 * instance handles the events of every button and of the text field it builds.
 */
public class PeriodicFrame implements CallbackIface, Serializable, ActionListener, MouseListener, FocusListener, KeyListener {
// Consts
  private static final int CPK_MODE = 0;
  private static final int BLOCK_MODE = 1;
  private static final int AGGREGATION_MODE = 2;
  private static final int METAL_MODE = 3;

  private static final String TITLE = "Periodic System";
  private static final String PERIODIC_TAB = "Periodic Table";
  private static final String ADVANCED_TAB = "Advanced";
  private static final String GENERIC_TITLE = "Generic query atoms";
  private static final String QUERY_PROP_TITLE = "Atom query properties";
  private static final String SPECIAL_TITLE = "Special nodes";
  private static final String GROUPS_TITLE = "Periodic Table Groups";
  private static final String RGROUPS_TITLE = "R-groups";
  private static final String CUSTOM_TITLE = "Custom Property";
  private static final String COLOR_TITLE = "Color schema: ";
  private static final String COLOR_H_TITLE = "Color legend: ";
  /**
   * Tooltip texts indexed by group number minus one: createGroupLabels uses GROUPS[i - 1] for
   * group i and createPeriodicGroupButtons uses GROUPS[i] for button G(i+1), so both loops need
   * exactly 18 entries.
   */
  private static final String[] GROUPS = {"Group 1 (IA,IA): the alkali metals or hydrogen family/lithium family",
                                          "Group 2 (IIA,IIA): the alkaline earth metals or beryllium family",
                                          "Group 3 (IIIA,IIIB): the scandium family",
                                          "Group 4 (IVA,IVB): the titanium family",
                                          "Group 5 (VA,VB): the vanadium family",
                                          "Group 6 (VIA,VIB): the chromium family",
                                          "Group 7 (VIIA,VIIB): the manganese family",
                                          "Group 8 (VIII): the iron family",
                                          "Group 9 (VIII): the cobalt family",
                                          "Group 10 (VIII): the nickel family",
                                          "Group 11 (IB,IB): the coinage metals or copper family",
                                          "Group 12 (IIB,IIB): the zinc family",
                                          "Group 13 (IIIB,IIIA): the boron family",
                                          "Group 14 (IVB,IVA): the carbon family",
                                          "Group 15 (VB,VA): the pnictogens or nitrogen family",
                                          "Group 16 (VIB,VIA): the chalcogens or oxygen family",
                                          "Group 17 (VIIB,VIIA): the halogens or fluorine family",
                                          "Group 18 (Group 0): the noble gases or helium family/neon family"};
  /**
   * Holds the long descriptions shown in the advanced tab's description box; the hover listener
   * looks them up by the hovered button's name, so each named advanced button needs a key here.
   */
  private static final ResourceBundle RESOURCES =
    MolPanel.getResourceBundle(PeriodicFrame.class.getName());

// DataMembers
  private SketchPanel sketchPanel;
  /**
   * Set only through the "listener" callback; firePropertyEvent reports "visible" changes to it
   * and does nothing while it is null.
   */
  private PropertyChangeListener listener;

  /**
   * Created lazily by ensureDialogExists and dropped by checkOwner when the sketch panel's window
   * is no longer its owner, so every use must allow for null.
   */
  private javax.swing.JDialog dialog = null;
  /**
   * Element buttons in atom-number order, one per element; the colorizer handler casts every entry
   * to AtomButton, so only element buttons belong here.
   */
  private Vector atomButtons = new Vector(); // list of atomButtons
  private Vector advancedButtons = new Vector(); // list of advancedButtons
  private BasicActions basicActions;
  private SketchToggleButton listButton;
  private SketchToggleButton xlistButton;
  private JButton clearListButton;
  /**
   * Atom numbers chosen for the inclusive list (atomlist) and the NOT list (notlist), stored as
   * Integer objects kept ascending and free of duplicates by getListMol; the clear-list button
   * empties whichever one is in use.
   */
  private Vector atomlist = new Vector(); // current allowed atoms
  private Vector notlist = new Vector(); // current disallowed atoms
  private JTextField advancedtxt;
  /**
   * Text-field content captured on key press and compared on key release, so only keys that change
   * the text rebuild the custom atom.
   */
  private String oldAdvancedString = "";
  /**
   * Caret position to restore after setCustomProperty rewrites the text field; -1 means the caret
   * was at the end and needs no restoring.
   */
  private int cursorPos = -1;
  private SketchToggleButton aliasButton = null; // alias button
  private SketchToggleButton pseudoButton = null; // pseudo atom button
  private SketchToggleButton smartsButton = null; // SMARTS query button
  private SketchToggleButton rgroupButton = null; // rgroup button
  private SketchToggleButton valueButton = null; // value button
  private ElementInfoPanel elementInfo; // elem prop panel
  /**
   * The six legend labels in creation order; each colorizer's colorizeLabel receives a label's
   * index, so this order decides which legend entry each label shows.
   */
  private java.util.Vector elementColorLabels;
  /**
   * Created in createAdvancedInfo, which createAdvancedPanel calls, so it exists before the
   * advanced button creators attach it; it fills the description box while a button is hovered.
   */
  private MouseListener advancedInfoMouseListener = null;
  private JTextArea advancedInfo;
  private JPanel periodicPanel = null; // panel for periodic table
  private JPanel advancedPanel = null; // panel for advanced properties

  /**
   * Last molecule picked or built; getMol filters it before it goes to the host or into a new
   * sketch mode.
   */
  private Molecule currentmol = null; // currently selected Main structure datamember
  private Insets margin = new Insets(1, 1, 1, 1);

  /**
   * Root component built by init; ensureDialogExists puts it into each new dialog, so a recreated
   * dialog reuses the same buttons and selection state.
   */
  private JComponent contentPane;
  private WindowListener windowHandler;

///////////////////////////////////////////////////////////////////////////
// CallBack Iface

  public Object callback(String method, Object arg) {
    // Dispatches on the method string; "listener", "show", "hide" and any unknown name fall
    // through to the final return null.
    if (method.equals("setMol")) {
      if (arg != null) {
        Molecule mol = (Molecule)arg;
        // A molecule the editor does not allow leaves the current selection untouched.
        if (!sketchPanel.getEditor().isAllowed(mol)) {
          return null;
        }
        // For a single atom, selects the first SketchToggleButton entry whose atom has the same
        // atom number and charge and deselects the rest; if nothing matches, or the argument is
        // null or not a single atom, every button is deselected below.
        if (mol.isAtom()) {
          MolAtom atom = mol.getAtom(0);
          for (int i = 0; i < atomButtons.size(); i++) {
            if (atomButtons.elementAt(i) instanceof SketchToggleButton) {
              SketchToggleButton btn = (SketchToggleButton)atomButtons.elementAt(i);
              MolAtom a = btn.getMol().getAtom(0);
              if (atom.getAtno() == a.getAtno() && atom.getCharge() == a.getCharge()) {
                releaseAll(btn);
                btn.setSelected(true);
                return null;
              }
            }
          }
        }
      }
      releaseAll(null);
      return null;
    } else if (method.equals("setSketchPanel")) {
      // Must be the first call: init reads this panel's editor, and the later "show" and "hide"
      // calls use the panel too.
      sketchPanel = (SketchPanel)arg;
      init();
      return null;
    } else if (method.equals("getMol")) {
      return getMol();
    } else if (method.equals("releaseAll")) {
      releaseAll(null);
      return null;
    } else if (method.equals("isVisible")) {
      // Returned as a Boolean object because callback returns Object; the answer is false before
      // the dialog has been created.
      return dialog != null && dialog.isVisible() ? Boolean.TRUE : Boolean.FALSE;
    } else if (method.equals("getWindow")) {
      return dialog;
    } else
    if (method.equals("listener")) {
      listener = (PropertyChangeListener)arg;
    } else if (method.equals("show")) {
      // Creates or re-creates the dialog if needed, packs it, lets the sketch panel show it and
      // then moves focus into it.
      ensureDialogExists();
      dialog.pack();
      sketchPanel.showWindow(dialog);
      MolPanel.changeFocus(dialog);
    } else if (method.equals("hide")) {
      // checkOwner runs first so a dialog orphaned by a changed owner window is dropped rather
      // than hidden; focus then goes back to the sketch panel.
      checkOwner();
      if (dialog != null) {
        sketchPanel.hideWindow(dialog);
        MolPanel.changeFocus(sketchPanel);
      }
    }
    return null;
  }

  /**
   * The WindowHandler built here is handed to the close action and later added as the dialog's
   * window listener by ensureDialogExists; this must run before init builds the close button from
   * basicActions.
   */
  private void initActions() {
    windowHandler = new WindowHandler(this);
    basicActions = new BasicActions();
    basicActions.addWindowCloseAction(null, windowHandler);
  }

////////////////////////////////////////////////////////////////////////////////
// Creation of form

  /**
   * @throws NullPointerException in case of missing resources
   * (like elements.zip, izotopes.zip)
   */
  private void createPeriodicPanel(CellConstraints cc) throws NullPointerException {
    periodicPanel = new JPanel();
    periodicPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
    // Forty columns: a stretching edge column on each side and, between them, preferred-size cells
    // at even layout positions alternating with narrow gaps, except that layout column 3 becomes a
    // label gap; element buttons at x = 2*col+2 therefore fall on preferred cells.
    ColumnSpec[] cs = new ColumnSpec[40];
    cs[0] = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1.0);
    for (int i = 0; i < 19; i++) {
      cs[2 * i + 1] = new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0.0);
      cs[2 * i + 2] = new ColumnSpec(Sizes.DLUX2);
    }
    cs[2] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
    cs[39] = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1.0);
    // Twenty-three rows: a stretching top row, then alternating narrow gaps and preferred rows so
    // element rows land at odd layout positions 2*row+1; layout rows 18 and 22 become larger gaps
    // around the list buttons, and row 23 holds the colour panel.
    RowSpec[] rs = new RowSpec[23];
    rs[0] = new RowSpec(RowSpec.BOTTOM, Sizes.DEFAULT, 1.0);
    for (int i = 0; i < 11; i++) {
      rs[2 * i + 1] = new RowSpec(Sizes.DLUX2);
      rs[2 * i + 2] = new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0.0);
    }
    rs[17] = FormFactory.RELATED_GAP_ROWSPEC;
    rs[21] = FormFactory.UNRELATED_GAP_ROWSPEC;
    rs[22] = new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0);
    periodicPanel.setLayout(new FormLayout(cs, rs));
    // Offsets rd=1 and cd=2 place element (row, col) at layout cell (2*col+2, 2*row+1); group and
    // period labels use the same offsets so they line up with the buttons.
    createAtomButtons(periodicPanel, cc, 1, 2);
    createGroupLabels(periodicPanel, cc, 1, 2);
    createListButtons(sketchPanel.getEditor(), periodicPanel, cc);
    createPeriodLabels(periodicPanel, cc, 1, 2);

    elementInfo = new ElementInfoPanel();
    JScrollPane scpane = new JScrollPane(elementInfo);
    // The element info box spans layout columns 8 to 26 and rows 1 to 5; mouseEntered fills it.
    periodicPanel.add(scpane, cc.xywh(8, 1, 19, 5));
    periodicPanel.add(createCustomizePanel(cc), cc.xywh(1, 23, 40, 1));

    // Applies the CPK schema at start, matching the radio button that is selected by default; it
    // needs periodicPanel and the legend labels built by createCustomizePanel, so it comes last.
    setIconColorSchema(String.valueOf(CPK_MODE));
  }

  /**
   * Creates one AtomButton per element from 1 to the element count, each with an AtomSM on a
   * one-atom molecule; only elements the editor allows get this class as mouse listener and stay
   * enabled.
   */
  private void createAtomButtons(JPanel periodicPanel, CellConstraints cc, int rd, int cd) throws
    NullPointerException {
    MolEditor medit = sketchPanel.getEditor();
    try {
      for (int i = 1; i <= PeriodicSystem.getElementCount(); i++) {
        int row = getRow(i);
        int col = getColumn(i);
        MolAtom a = new MolAtom(i);
        AtomSM so = new AtomSM(medit, a);
        AtomButton b = new AtomButton(PeriodicSystem.getSymbol(i),
                                                 true, i, so);
        b.setMargin(margin);
        b.setToolTipText(PeriodicSystem.getName(i));
        boolean allowed = medit.isAllowed(so.getMol());
        if (allowed) {
          b.addMouseListener(this);
        }
        b.setEnabled(allowed);

        periodicPanel.add(b, cc.xywh(2 * col + cd, 2 * row + rd, 1, 1));
        atomButtons.addElement(b);
      }
    } catch (NullPointerException e) {
      JOptionPane.showMessageDialog(sketchPanel, "Some resources are missing. \n" +
                                    "Please make sure the following files are available in the classpath: " +
                                    "beldetia/elements.zip, beldetia/izotopes.zip",
                                    "Missing resources", JOptionPane.ERROR_MESSAGE);
      throw e;
    }
  }

  /**
   * Moves elements 58 to 71 and 90 to 103 two rows below the row PeriodicSystem reports; the block
   * and state colorizers treat rows above 7 separately.
   */
  private static int getRow(int i) {
    int r = PeriodicSystem.getRow(i);
    if (i > 57 && i < 72) {
      r += 2;
    } else if (i > 89 && i < 104) {
      r += 2;
    }
    return r;
  }

  /**
   * Shifts the same two ranges right by their distance from 57 or 89, so consecutive atom numbers
   * sit in consecutive columns; for example atom 60 gets PeriodicSystem.getColumn(60) + 3 and atom
   * 92 gets its reported column + 3.
   */
  private static int getColumn(int i) {
    int c = PeriodicSystem.getColumn(i);
    if (i > 57 && i < 72) {
      c += i - 57;
    } else if (i > 89 && i < 104) {
      c += i - 89;
    }
    return c;
  }

  /**
   * Puts the labels 1 to 18 above the group columns at layout row 1, 3 or 7: groups 1 and 18 at
   * the top, groups 2 and 13 to 17 one step down and groups 3 to 12 lower still, each with its
   * group text as tooltip. Example: group 5 has row 6 and lands in cell (12, 7).
   */
  private void createGroupLabels(JPanel periodicPanel, CellConstraints cc, int rd, int cd) {
    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
    for (int i = 1; i <= 18; i++) {
      int row = 0;
      if (i == 2 || (i > 12 && i < 18)) {
        row = 2;
      } else if (i > 2 && i < 13) {
        row = 6;
      }
      JLabel l = compFactory.createLabel("" + i);
      l.setToolTipText(GROUPS[i - 1]);
      periodicPanel.add(l, cc.xy(i * 2 + cd, row + rd));
    }
  }

  /**
   * Numbers periods 1 to 7 in layout column cd, at layout row 2*i+rd, beside each element row.
   */
  private void createPeriodLabels(JPanel periodicPanel, CellConstraints cc, int rd, int cd) {
    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
    for (int i = 1; i <= 7; i++) {
      JLabel l = compFactory.createLabel("" + i);
      periodicPanel.add(l, cc.xy(cd, 2 * i + rd));
    }
  }

  /**
   * Builds the inclusive and NOT list toggles, each on a one-atom molecule whose atom list
   * getListMol later fills, plus a plain Clear list button; getMol tells the two lists apart by
   * the atom number 110 used here for the inclusive one.
   */
  private void createListButtons(MolEditor medit,
                                 JPanel panel, CellConstraints cc) {
    for (int i = 0; i < 2; i++) {
      int atno = i == 0 ? 110 : 238;
      AtomSM so = new AtomSM(medit, new MolAtom(atno));
      String d;
      SketchToggleButton b;
      if (i == 0) {
        d = "Inclusive list\n";
        b = new SketchToggleButton("Atom list", so.getMol());
        listButton = b;
      } else {
        d = "Exclusive list\n";
        b = new SketchToggleButton("NOT list", so.getMol());
        xlistButton = b;
      }
      b.setToolTipText(d);
      boolean allowed = medit.isAllowed(so.getMol());
      if (allowed) {
        b.addMouseListener(this);
      }
      b.setEnabled(allowed);
      // The two toggles take layout rows 17 and 19, and Clear list row 21, each seven columns wide
      // from column 2.
      panel.add(b, cc.xywh(2, 17 + i * 2, 7, 1));
    }
    clearListButton = new JButton("Clear list");
    clearListButton.setToolTipText("Clear Atom or NOT list");
    clearListButton.addMouseListener(this);
    panel.add(clearListButton, cc.xywh(2, 21, 7, 1));
  }

  /**
   * Colour schema radio buttons on the left and six legend labels on the right; choosing a schema
   * re-runs setIconColorSchema, which rewrites both the element buttons and the labels.
   */
  private JPanel createCustomizePanel(CellConstraints cc) {
    JPanel panel = new JPanel();
    ColumnSpec[] cspec = { FormFactory.DEFAULT_COLSPEC,
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
        FormFactory.UNRELATED_GAP_COLSPEC, new ColumnSpec("max(default;50dlu)"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC, new ColumnSpec("max(default;50dlu)"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC, new ColumnSpec("max(default;50dlu)"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
        new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0)};
    RowSpec[] rspec = { FormFactory.DEFAULT_ROWSPEC,
        FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
        FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
        FormFactory.RELATED_GAP_ROWSPEC,
        FormFactory.DEFAULT_ROWSPEC,
        new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0)};
    panel.setLayout(new FormLayout(cspec, rspec));

    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();

    JLabel title1 = compFactory.createTitle(COLOR_TITLE);
    panel.add(title1, cc.xy(1, 1));

    // One listener serves all four radio buttons; the action command carries the mode number as
    // text.
    ActionListener colorActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setIconColorSchema(e.getActionCommand());
      }
    };
    ButtonGroup colorgroup = new ButtonGroup();
    JRadioButton color1 = new JRadioButton("CPK", true);
    color1.setActionCommand(String.valueOf(CPK_MODE));
    color1.addActionListener(colorActionListener);
    colorgroup.add(color1);
    panel.add(color1, cc.xy(1, 3));

    JRadioButton color2 = new JRadioButton("Blocks");
    color2.setActionCommand(String.valueOf(BLOCK_MODE));
    color2.addActionListener(colorActionListener);
    colorgroup.add(color2);
    panel.add(color2, cc.xy(1, 5));

    JRadioButton color3 = new JRadioButton("Standard state");
    color3.setActionCommand(String.valueOf(AGGREGATION_MODE));
    color3.addActionListener(colorActionListener);
    colorgroup.add(color3);
    panel.add(color3, cc.xy(3, 3));

    JRadioButton color4 = new JRadioButton("Metals/Nonmetals");
    color4.setActionCommand(String.valueOf(METAL_MODE));
    color4.addActionListener(colorActionListener);
    colorgroup.add(color4);
    panel.add(color4, cc.xy(3, 5));

    JLabel title2 = compFactory.createTitle(COLOR_H_TITLE);
    panel.add(title2, cc.xy(5, 1));

    // Labels are placed two per column but registered in creation order, so colorizer indexes 0
    // and 1 fill the first legend column, 2 and 3 the second, 4 and 5 the third.
    JLabel label1 = new JLabel();
    panel.add(label1, cc.xy(5, 3));
    initColorLabel(label1);

    JLabel label2 = new JLabel();
    panel.add(label2, cc.xy(5, 5));
    initColorLabel(label2);

    JLabel label3 = new JLabel();
    panel.add(label3, cc.xy(7, 3));
    initColorLabel(label3);

    JLabel label4 = new JLabel();
    panel.add(label4, cc.xy(7, 5));
    initColorLabel(label4);

    JLabel label5 = new JLabel();
    panel.add(label5, cc.xy(9, 3));
    initColorLabel(label5);

    JLabel label6 = new JLabel();
    panel.add(label6, cc.xy(9, 5));
    initColorLabel(label6);

    JCheckBox largeIconsCB = new JCheckBox("Use large icons", true);
    largeIconsCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setLargeIcons( ( (JCheckBox) e.getSource()).isSelected());
      }
    });

    return panel;
  }

  /**
   * Registers a legend label for colouring; it is made opaque because a non-opaque JLabel does not
   * paint the background the colorizers set.
   */
  private void initColorLabel(JLabel label) {
    if (elementColorLabels == null) {
      elementColorLabels = new java.util.Vector();
    }
    label.setOpaque(true);
    label.setHorizontalAlignment(JLabel.CENTER);
    elementColorLabels.add(label);
  }

  /**
   * Lays out the advanced tab grid and adds the section titles and description box; init adds the
   * buttons afterwards, at the cells this grid reserves.
   */
  private void createAdvancedPanel(CellConstraints cc) {
    advancedPanel = new JPanel();
    // Thirty-three columns: a gap first, then sixteen pairs of default-size cell and narrow gap,
    // so buttons sit in the even layout columns 2 to 32.
    ColumnSpec[] cspec = new ColumnSpec[33];
    cspec[0] = FormFactory.UNRELATED_GAP_COLSPEC;
    for (int i = 0; i < 16; i++) {
      cspec[2 * i + 1] = FormFactory.DEFAULT_COLSPEC;
      cspec[2 * i + 2] = new ColumnSpec(Sizes.DLUX3);
    }
    // Thirty-one rows: the description title at layout row 2 and its box over rows 5 to 8, then
    // four sections with title rows 10, 16, 22 and 28, followed by button rows two apart (12 and
    // 14, 18 and 20, 24 and 26, then 30).
    RowSpec[] rspec = new RowSpec[31];
    rspec[0] = FormFactory.UNRELATED_GAP_ROWSPEC;
    rspec[1] = FormFactory.DEFAULT_ROWSPEC;
    rspec[2] = new RowSpec(Sizes.DLUX3);
    rspec[3] = FormFactory.DEFAULT_ROWSPEC;
    for (int j = 4; j < 9; j++) {
      rspec[j] = FormFactory.UNRELATED_GAP_ROWSPEC;
    }
    for (int i = 1; i < 4; i++) {
      rspec[i * 6 + 3] = FormFactory.DEFAULT_ROWSPEC;
      rspec[i * 6 + 4] = new RowSpec(Sizes.DLUX3);
      rspec[i * 6 + 5] = FormFactory.DEFAULT_ROWSPEC;
      rspec[i * 6 + 6] = new RowSpec(Sizes.DLUX3);
      rspec[i * 6 + 7] = FormFactory.DEFAULT_ROWSPEC;
      rspec[i * 6 + 8] = FormFactory.UNRELATED_GAP_ROWSPEC;
    }
    rspec[27] = FormFactory.DEFAULT_ROWSPEC;
    rspec[28] = new RowSpec(Sizes.DLUX3);
    rspec[29] = FormFactory.DEFAULT_ROWSPEC;
    rspec[30] = FormFactory.UNRELATED_GAP_ROWSPEC;

    advancedPanel.setLayout(new FormLayout(cspec, rspec));
    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
    JLabel title1 = compFactory.createTitle(QUERY_PROP_TITLE);
    JLabel title2 = compFactory.createTitle(RGROUPS_TITLE);
    JLabel title3 = compFactory.createTitle(CUSTOM_TITLE);
    JLabel title4 = compFactory.createTitle(SPECIAL_TITLE);
    JLabel title5 = compFactory.createTitle(GENERIC_TITLE);
    JLabel title6 = compFactory.createTitle(GROUPS_TITLE);
    // Generic atoms and query properties share the section titled at row 10, in columns 2-10 and
    // 14-32; periodic groups and special nodes share the one at row 16.
    advancedPanel.add(title5, cc.xywh(2, 10, 9, 1));
    advancedPanel.add(title1, cc.xywh(14, 10, 19, 1));
    advancedPanel.add(title6, cc.xywh(2, 16, 19, 1));

    advancedPanel.add(title4, cc.xywh(24, 16, 9, 1));
    advancedPanel.add(title2, cc.xywh(2, 22, 19, 1));

    advancedPanel.add(title3, cc.xywh(2, 28, 19, 1));
    createAdvancedInfo(cc);
  }

  private void createAdvancedInfo(CellConstraints cc) {
    JPanel advancedInfoPanel = new JPanel();
    advancedInfoPanel.setLayout(new BorderLayout());
    advancedInfoPanel.setBorder(new CompoundBorder(new LineBorder(Color.DARK_GRAY),
        new EmptyBorder(5, 5, 5, 5)));
    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
    JLabel title = compFactory.createTitle("Description");

    // Read-only, wrapping and painted in the surrounding panel's colour, so it reads as a label
    // rather than an input.
    advancedInfo = new JTextArea();
    advancedInfo.setEditable(false);
    advancedInfo.setLineWrap(true);
    Color col = advancedInfoPanel.getBackground();
    advancedInfo.setBackground(col);

    advancedPanel.add(title, cc.xywh(2, 2, 12, 1));
    advancedInfoPanel.add(advancedInfo);
    advancedPanel.add(advancedInfoPanel, cc.xywh(2, 5, 31, 4));

    // Shared by the advanced buttons: entering shows the tooltip plus the resource text stored
    // under the button's name, and leaving blanks the box. Example: hovering R5 shows "R-group 5.
    // " followed by the R5 resource string; a missing key makes the bundle throw
    // MissingResourceException.
    advancedInfoMouseListener = new java.awt.event.MouseListener() {
      public void mouseClicked(MouseEvent e) {}

      public void mousePressed(MouseEvent e) {}

      public void mouseReleased(MouseEvent e) {}

      public void mouseEntered(MouseEvent e) {
        if (e.getSource() instanceof JComponent) {
          JComponent c = (JComponent) e.getSource();
          String bname = c.getName();
          String tttext = c.getToolTipText() != null ? c.getToolTipText() : "";
          advancedInfo.setText(tttext + ". " + RESOURCES.getString(bname));
        }
      }

      public void mouseExited(MouseEvent e) {
        advancedInfo.setText(" ");
      }
    };
  }

  /**
   * Builds the generic query atom buttons from a colon-separated table read four tokens at a time:
   * label, row digit, tooltip and value.
   */
  private void createGenericAtoms(MolEditor medit,
                                  JPanel advancedPanel, CellConstraints cc) {
    StringTokenizer st = new StringTokenizer(
        "A:0:Any atom except H:112:AH:1:Any atom including H:0:Q:0:Hetero atom - Any atom except C and H:113:QH:1:Any atom except C:0:M:0:Any metal:0:MH:1:Any metal or H:0:X:0:Any halogen:0:XH:1:Any halogen or H:0",
        ":");
    String s = null;
    int col = 0;
    for (int i = 0; st.hasMoreTokens(); ) {
      String l = st.nextToken();
      // The row token is one digit, turned into a number by subtracting the code of '0'; row 0
      // starts a new column two to the right, so A/AH, Q/QH, M/MH and X/XH form columns at layout
      // positions 2, 4, 6 and 8.
      int row = st.nextToken().charAt(0) - 48;
      if (row == 0) {
        col += 2;
      }
      // Maps rows 0 and 1 to layout rows 12 and 14.
      row = 2 * row + 12;
      String ss = st.nextToken();
      String val = st.nextToken();
      int x = Integer.parseInt(val);
      // A tooltip made of a lone double quote repeats the previous entry's tooltip, which s holds.
      if (ss.equals("\"")) {
        ss = s;
      }
      MolAtom a = new MolAtom(0);
      // Value 0 makes an atom of number 117 with the label as its alias text; any other value is
      // used directly as the atom number. Example: A has value 112 and becomes atom 112, while M
      // has value 0 and becomes atom 117 with alias M.
      if (x == 0) {
        a.setAtno(117);
        a.setAliasstr(l);
      } else {
        a.setAtno(x);
      }

      AtomSM so = new AtomSM(medit, a);
      SketchToggleButton b = new SketchToggleButton(createIcon(l),
          so.getMol());
      b.setToolTipText(ss);
      b.setName(l);
      b.setMargin(margin);
      b.addMouseListener(advancedInfoMouseListener);

      advancedButtons.addElement(b);
      // Disallowed atoms stay visible but disabled and get no selection listener; the hover
      // listener is added either way.
      boolean allowed = medit.isAllowed(so.getMol());
      if (allowed) {
        b.addMouseListener(this);
      }
      b.setEnabled(allowed);
      advancedPanel.add(b, cc.xywh(col, row, 1, 1));
      s = ss;
      i++;
    }
  }

  /**
   * Builds the query-property buttons from a table in the same four-token format, with + and -
   * values mapped to the fixed codes 257 and 255 and the running entry index i deciding which
   * query property the atom gets.
   */
  private void createAtomQueryPropertyButtons(MolEditor medit,
                                              JPanel advancedPanel,
                                              CellConstraints cc) {
    StringTokenizer st = new StringTokenizer(
        ".H+:0:Total number of attached Hydrogens:+:.H-:1:\":-:.v+:0:Valence - sum of bond orders:+:.v-:1:\":-:.X+:0:Number of connections:+:.X-:1:\":-:.R+:0:Ring count:+:.R-:1:\":-:.r+:0:Smallest ring size:+:.r-:1:\":-:.rb+:0:Ring bond count:+:.rb-:1:\":-:.s+:0:Substitution count:+:.s-:1:\":-:.h+:0:Number of implicit hydrogens:+:.h-:1:\":-:.D+:0:Number of explicit connections:+:.D-:1:\":-:.u:0:Unsaturated atom:1:.a/A:1:Aromatic/Aliphatic:1",
        ":");
    String s = null;
    // Starting at 12 puts the first column at 14, so the ten row-0 entries take layout columns 14
    // to 32 and the row-1 partner of each sits below it; .a/A, a row-1 entry, lands below .u in
    // column 32.
    int col = 12;
    for (int i = 0; st.hasMoreTokens(); ) {
      String l = st.nextToken();
      int row = st.nextToken().charAt(0) - 48;
      if (row == 0) {
        col += 2;
      }
      row = 2 * row + 12;
      String ss = st.nextToken();
      String val = st.nextToken();
      int x;
      if (val.equals("+")) {
        x = 257;
      } else if (val.equals("-")) {
        x = 255;
      } else {
        x = Integer.parseInt(val);
      }
      if (ss.equals("\"")) {
        ss = s;
      }
      MolAtom a = new MolAtom(0);
      // Entries come in +/- pairs per property, so i selects: 0-1 H, 2-3 valence, 4-5 X, 6-7 R,
      // 8-9 r, 10-11 rb, 12-13 s, 14-15 h, 16-17 D, 18 u, 19 and later aromaticity; adding or
      // reordering table entries requires moving these bounds too.
      if (i < 2) {
        a.setQProp("H", x);
      } else if (i < 4) {
        a.setValenceProp(x);
      } else if (i < 6) {
        a.setQProp("X", x);
      } else if (i < 8) {
        a.setQProp("R", x);
      } else if (i < 10) {
        a.setQProp("r", x);
      } else if (i < 12) {
        a.setQProp("rb", x);
      } else if (i < 14) {
        a.setQProp("s", x);
      } else if (i < 16) {
        a.setQProp("h", x);
      } else if (i < 18) {
        a.setQProp("D", x);
      } else if (i < 19) {
        a.setQProp("u", x);
      } else {
        a.setQueryAromaticity(1);
      }

      AtomSM so = new AtomSM(medit, a);
      SketchToggleButton b = new SketchToggleButton(createIcon(l),
          so.getMol());
      b.setName(l);
      b.setToolTipText(ss);
      b.setMargin(margin);
      b.addMouseListener(advancedInfoMouseListener);

      advancedButtons.addElement(b);
      boolean allowed = medit.isAllowed(so.getMol());
      if (allowed) {
        b.addMouseListener(this);
      }
      b.setEnabled(allowed);
      advancedPanel.add(b, cc.xywh(col, row, 1, 1));
      s = ss;
      i++;
    }
  }

  /**
   * Adds 32 R-group buttons, R1 to R32, sixteen per row at layout rows 24 and 26; col = 2 + (i %
   * 16) * 2 gives columns 2 to 32, so R17 lands under R1.
   */
  private void createRGroupButtons(MolEditor medit,
                                   JPanel advancedPanel, CellConstraints cc) {
    MolAtom testa = new MolAtom(115);
    testa.setRgroup(1);
    int col = 0;
    int row = 24;
    for (int i = 0; i < 32; i++) {
      col = 2 + i % 16 * 2;
      if (i == 16) {
        row += 2;
      }
      String name = "R" + (i + 1);
      MolAtom a = new MolAtom(115);
      a.setRgroup(i + 1);
      SketchToggleButton b = new SketchToggleButton(createIcon(name),
          (new AtomSM(medit, a)).getMol());
      b.setName(name);
      b.setToolTipText("R-group " + (i + 1));
      b.setMargin(margin);
      b.addMouseListener(advancedInfoMouseListener);
      // Permission is tested once against an R1 atom, so all 32 buttons share one enabled state.
      if (medit.isAllowed(new Molecule(null, testa))) {
        b.addMouseListener(this);
      } else {
        b.setEnabled(false);
      }
      advancedPanel.add(b, cc.xy(col, row));
      advancedButtons.addElement(b);
    }
  }

  /**
   * Adds G1 to G18 as alias atoms, nine per row at layout rows 18 and 20 in columns 2 to 18, with
   * GROUPS text as tooltip; as with the R-groups, all share the permission checked for G1.
   */
  private void createPeriodicGroupButtons(MolEditor medit,
                                          JPanel advancedPanel,
                                          CellConstraints cc) {
    MolAtom testa = new MolAtom(117);
    testa.setAliasstr("G1");
    int col = 0;
    int row = 18;
    for (int i = 0; i < 18; i++) {
      col = 2 + i % 9 * 2;
      if (i == 9) {
        row += 2;
      }
      String name = "G" + (i + 1);
      MolAtom a = new MolAtom(117);
      a.setAliasstr(name);
      SketchToggleButton b = new SketchToggleButton(createIcon(name),
          (new AtomSM(medit, a)).getMol());
      b.setName(name);
      b.setToolTipText(GROUPS[i]);
      b.setMargin(margin);
      b.addMouseListener(advancedInfoMouseListener);

      if (medit.isAllowed(new Molecule(null, testa))) {
        b.addMouseListener(this);
      } else {
        b.setEnabled(false);
      }
      advancedPanel.add(b, cc.xy(col, row));
      advancedButtons.addElement(b);
    }
  }

  /**
   * Adds three special-node buttons at layout row 18, columns 24, 26 and 28: LP, the alias atom
   * Pol and *, each enabled only if the editor allows its own atom.
   */
  private void createSpecialNodes(MolEditor medit,
                                  JPanel advancedPanel, CellConstraints cc) {
    MolAtom lp = new MolAtom(111);
    SketchToggleButton lpb = new SketchToggleButton(createIcon("LP"),
        (new AtomSM(medit, lp)).
        getMol());
    lpb.setName("LP");
    lpb.setToolTipText("Lone pair");
    lpb.setMargin(margin);
    lpb.addMouseListener(advancedInfoMouseListener);
    if (medit.isAllowed(new Molecule(null, lp))) {
      lpb.addMouseListener(this);
    } else {
      lpb.setEnabled(false);
    }
    advancedPanel.add(lpb, cc.xy(24, 18));
    advancedButtons.addElement(lpb);

//Pol Node
    MolAtom a = new MolAtom(117);
    a.setAliasstr("Pol");
    SketchToggleButton b = new SketchToggleButton(createIcon("Pol"),
        (new AtomSM(medit, a)).
        getMol());
    b.setName("Pol");
    b.setToolTipText("Pseudo atom 'Pol'");
    b.setMargin(margin);
    b.addMouseListener(advancedInfoMouseListener);

    if (medit.isAllowed(new Molecule(null, a))) {
      b.addMouseListener(this);
    } else {
      b.setEnabled(false);
    }
    advancedPanel.add(b, cc.xy(26, 18));
    advancedButtons.addElement(b);

//* Atom
    MolAtom ma = new MolAtom(114);
    SketchToggleButton sb = new SketchToggleButton(createIcon("*"),
        (new AtomSM(medit, ma)).
        getMol());
    sb.setName("*");
    sb.setToolTipText("* atom: unspecified end group in polymers");
    sb.setMargin(margin);
    sb.addMouseListener(advancedInfoMouseListener);

    if (medit.isAllowed(new Molecule(null, ma))) {
      sb.addMouseListener(this);
    } else {
      sb.setEnabled(false);
    }
    advancedPanel.add(sb, cc.xy(28, 18));
    advancedButtons.addElement(sb);
  }

  private void createCustomPropertyPanel(MolEditor medit,
                                         JPanel advancedPanel,
                                         CellConstraints cc) {
    JPanel panel4 = new JPanel();
    panel4.setLayout(new FormLayout(new ColumnSpec[] {
                                    FormFactory.DEFAULT_COLSPEC, FormFactory.UNRELATED_GAP_COLSPEC,
                                    new ColumnSpec("max(default;40dlu)"),
                                    FormFactory.RELATED_GAP_COLSPEC,
                                    new ColumnSpec("max(default;40dlu)"),
                                    FormFactory.RELATED_GAP_COLSPEC,
                                    new ColumnSpec("max(default;40dlu)"),
                                    FormFactory.RELATED_GAP_COLSPEC,
                                    new ColumnSpec("max(default;40dlu)"),
                                    FormFactory.RELATED_GAP_COLSPEC,
                                    new ColumnSpec("max(default;40dlu)"),
                                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0)},
                                    new RowSpec[] {
                                    FormFactory.DEFAULT_ROWSPEC,
                                    FormFactory.UNRELATED_GAP_ROWSPEC,
                                    FormFactory.DEFAULT_ROWSPEC,
    }));

//SketchModes
    MolAtom a1 = new MolAtom(115);
    // Template sketch modes for the five custom-property types; the alias, pseudo and value
    // templates start with empty text, and setCustomProperty later writes the typed value into the
    // button's molecule.
    AtomSM rgroupSM = new AtomSM(medit, a1);
    MolAtom a2 = new MolAtom(0);
    a2.setAliasstr("");
    AtomSM aliasSM = new AtomSM(medit, a2);
    MolAtom a3 = new MolAtom(117);
    a3.setAliasstr("");
    AtomSM pseudoSM = new AtomSM(medit, a3);
    MolAtom a4 = new MolAtom(6);
    a4.setQuerystr("");
    AtomSM smartsSM = new AtomSM(medit, a4);
    MolAtom a5 = new MolAtom(6);
    a5.setQuerystr("");
    AtomSM valueSM = new AtomSM(medit, a5);

    JLabel label1 = new JLabel("Type:");
    panel4.add(label1, cc.xy(1, 1));

    // Each of the five type buttons gets both this class, for selection, and the hover listener,
    // for the description; init sets their enabled state afterwards.
    rgroupButton = new SketchToggleButton(createIcon("R-group", 40),
                                                     rgroupSM.getMol());
    rgroupButton.setName("R-group");
    rgroupButton.addMouseListener(this);
    rgroupButton.addMouseListener(advancedInfoMouseListener);
    panel4.add(rgroupButton, cc.xy(3, 1));
    advancedButtons.addElement(rgroupButton);

    aliasButton = new SketchToggleButton(createIcon("Alias", 40),
                                                    aliasSM.getMol());
    aliasButton.setName("Alias");
    aliasButton.setToolTipText("Converts the Value to atom label type");
    aliasButton.addMouseListener(this);
    aliasButton.addMouseListener(advancedInfoMouseListener);
    panel4.add(aliasButton, cc.xy(5, 1));

    pseudoButton = new SketchToggleButton(createIcon("Pseudo", 40),
                                                     pseudoSM.getMol());
    pseudoButton.setName("Pseudo");
    pseudoButton.setToolTipText("Converts the Value to Pseudo atom type");
    pseudoButton.addMouseListener(this);
    pseudoButton.addMouseListener(advancedInfoMouseListener);
    panel4.add(pseudoButton, cc.xy(7, 1));

    smartsButton = new SketchToggleButton(createIcon("SMARTS", 40),
                                                     smartsSM.getMol());
    smartsButton.setName("SMARTS");
    smartsButton.setToolTipText("Converts the Value to SMARTS query");
    smartsButton.addMouseListener(this);
    smartsButton.addMouseListener(advancedInfoMouseListener);
    panel4.add(smartsButton, cc.xy(9, 1));
    advancedButtons.addElement(smartsButton);

    valueButton = new SketchToggleButton(createIcon("Value", 40),
                                                    valueSM.getMol());
    valueButton.setName("Value");
    valueButton.setToolTipText("Converts the Value to Atom Value");
    valueButton.addMouseListener(this);
    valueButton.addMouseListener(advancedInfoMouseListener);
    panel4.add(valueButton, cc.xy(11, 1));

    JLabel label2 = new JLabel("Value:");
    panel4.add(label2, cc.xy(1, 3));

    // Enter reaches actionPerformed and each key release reaches keyReleased; both rebuild the
    // custom atom from this text.
    advancedtxt = new JTextField();
    advancedtxt.addActionListener(this);
    advancedtxt.addKeyListener(this);
    panel4.add(advancedtxt, cc.xywh(3, 3, 11, 1));

    advancedPanel.add(panel4, cc.xywh(2, 30, 31, 1));
  }

  /**
   * Font and icon size shared by every generated text icon; the wider type buttons pass width 40
   * instead of iconWidth.
   */
  static Font bigFont = new Font("Tahoma", Font.PLAIN, 11);
  static int iconWidth = 22;
  static int iconHeight = 16;

  private static Icon createIcon(String text) {
    return createIcon(text, iconWidth);
  }

  /**
   * Draws text in black into a transparent image of width w and height iconHeight, centred: x = (w
   * - textWidth) / 2 + 1 and baseline y = (iconHeight - textHeight) / 2 + ascent. Example: with w
   * 22 and text 12 pixels wide, drawing starts at x 6.
   */
  private static Icon createIcon(String text, int w) {
    BufferedImage image = new BufferedImage(w, iconHeight, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics g = image.getGraphics();
    g.setColor(Color.black);
    g.setFont(bigFont);
    java.awt.geom.Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);
    g.drawString(text, (int) ((w - rect.getWidth()) / 2) + 1,
                 (int) ((iconHeight - rect.getHeight()) / 2) +
                 g.getFontMetrics().getAscent());
    return new ImageIcon(image);
  }

  /**
   * Switches element buttons between large and small icons, then revalidates so the grid takes the
   * new sizes.
   */
  private void setLargeIcons(boolean b) {
    for (int i = 0; i < atomButtons.size(); i++) {
      if (atomButtons.get(i) instanceof AtomButton) {
        ((AtomButton) atomButtons.get(i)).setLargeIcon(b);
      }
    }
    periodicPanel.revalidate();
    periodicPanel.repaint();
  }

  /**
   * Parses the mode from the radio action command, builds a fresh handler each time and recolours
   * every element button and legend label before repainting.
   */
  private void setIconColorSchema(String s) {
    int mode = Integer.parseInt(s);
    ElementColorizerHandler ech = new ElementColorizerHandler();
    ech.colorize(atomButtons, elementColorLabels, mode);
    periodicPanel.revalidate();
    periodicPanel.repaint();
  }

////////////////////////////////////////////////////////////////////////////////
// Initialize components of the form
  public void init() {
    MolEditor medit = sketchPanel.getEditor();
    CellConstraints cc = new CellConstraints();
    // If createPeriodicPanel fails on missing resources it has already told the user, and init
    // returns before building the tabs, content pane or close button.
    try {
      createPeriodicPanel(cc);
    } catch (NullPointerException e) {
      return;
    }
    // createAdvancedPanel must run before the button creators below, because it makes
    // advancedPanel and the hover listener they attach.
    createAdvancedPanel(cc);
    JTabbedPane tab = new JTabbedPane();
    tab.addTab(PERIODIC_TAB, periodicPanel);
    tab.addTab(ADVANCED_TAB, advancedPanel);

    JPanel dialogPane = new JPanel();
    dialogPane.setLayout(new BorderLayout());
    dialogPane.add(tab, BorderLayout.CENTER);
    dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));

    contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(dialogPane, BorderLayout.CENTER);

    createGenericAtoms(medit, advancedPanel, cc);
    createAtomQueryPropertyButtons(medit, advancedPanel, cc);
    createRGroupButtons(medit, advancedPanel, cc);
    createPeriodicGroupButtons(medit, advancedPanel, cc);
    createCustomPropertyPanel(medit, advancedPanel, cc);
    createSpecialNodes(medit, advancedPanel, cc);
    // Tests each custom type with a sample atom, since the type buttons were built with empty
    // strings: index 0 R-group, 1 alias, 2 pseudo atom, 3 SMARTS query, 4 extra-label value; the
    // results enable or disable the five type buttons.
    boolean[] allowed = new boolean[5];
    MolAtom testa;

    testa = new MolAtom(115);
    testa.setRgroup(1);
    allowed[0] = medit.isAllowed(new Molecule(null, testa));

    testa = new MolAtom(0);
    testa.setAliasstr("X");
    allowed[1] = medit.isAllowed(new Molecule(null, testa));

    testa = new MolAtom(117);
    testa.setAliasstr("X");
    allowed[2] = medit.isAllowed(new Molecule(null, testa));

    testa = new MolAtom(6);
    testa.setQuerystr("[]");
    allowed[3] = medit.isAllowed(new Molecule(null, testa));

    testa = new MolAtom(0);
    testa.setExtraLabel("X");
    allowed[4] = medit.isAllowed(new Molecule(null, testa));
    rgroupButton.setEnabled(allowed[0]);
    aliasButton.setEnabled(allowed[1]);
    pseudoButton.setEnabled(allowed[2]);
    smartsButton.setEnabled(allowed[3]);
    valueButton.setEnabled(allowed[4]);

    // initActions must precede the close button, which is built from the window close action in
    // basicActions; setMnemonic(0) leaves it without a mnemonic.
    initActions();
    JButton closebtn = new ActionButton(basicActions.getWindowCloseAction());
    closebtn.setMnemonic(0);

    JPanel buttonBar = new JPanel();
    buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
    // Button bar with a stretching filler column, a gap, then the close button in a column at
    // least 80 pixels wide.
    buttonBar.setLayout(new FormLayout(new ColumnSpec[] {
                                       new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1.0),
                                       FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                       new ColumnSpec("max(pref;80px)")},
                                       RowSpec.decodeSpecs("fill:pref")));
    buttonBar.add(closebtn, cc.xy(3, 1));
    dialogPane.add(buttonBar, BorderLayout.SOUTH);
  }

////////////////////////////////////////////////////////////////////////////////
// Eventhandlers

  public void focusGained(FocusEvent e) {

  }

  /**
   * Leaving the text field re-applies its content to the selected type without changing selection
   * or clearing other panels.
   */
  public final void focusLost(FocusEvent e) {
    if (e.getSource() == advancedtxt) {
      setCustomProperty(null, false); // forced changes by complete the exisiting command
    }
  }

  /**
   * Deselects every toggle button on both tabs except b; passing null deselects all of them.
   */
  public final void releaseAll(Component b) {
    releaseAll(periodicPanel, b);
    releaseAll(advancedPanel, b);
  }

  /**
   * Walks children last to first and recurses only into JPanels, so toggles inside nested panels
   * such as the custom-property panel are reached while other containers are skipped.
   */
  private static void releaseAll(Container cont, Component b) {
    for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
      Component c = cont.getComponent(i);
      if (c != b && c instanceof SketchToggleButton) {
        ( (SketchToggleButton) c).setSelected(false);
      } else if (c instanceof JPanel) {
        releaseAll( (JPanel) c, b);
      }
    }
  }

//////////////////////////////////////////////////////////////////////////////
// Actual atom selection happens here

  public void mouseExited(MouseEvent e) {}

  public void mouseClicked(MouseEvent e) {}

  public void mousePressed(MouseEvent e) {}

  /**
   * Central selection handler: custom-type buttons switch to text entry, ordinary clicks select a
   * single button, and list mode adds or removes elements in the active list; every path reaching
   * the end hands getMol's result, or an empty molecule when that is null, to a new sketch mode.
   */
  public final void mouseReleased(MouseEvent e) {
    Object target = e.getSource();
    // List mode is on while either list toggle is selected; in that mode a JButton source ends
    // handling here, and only the clear-list button acts.
    boolean listmode = listButton.isSelected() || xlistButton.isSelected();
    if (listmode && target instanceof JButton) {
      JButton jb = (JButton) target;
      // Clears the list of whichever list toggle is selected, inclusive first, empties the atoms
      // of its molecule, deselects the element buttons and hands an empty molecule to the editor
      // as the new sketch mode.
      if (jb.equals(clearListButton)) {
        Molecule m;
        if (listButton.isSelected()) {
          atomlist.removeAllElements();
          m = listButton.getMol();
        } else {
          notlist.removeAllElements();
          m = xlistButton.getMol();
        }
        int n = m.getAtomCount();
        for (int i = 0; i < n; i++) {
          m.getAtom(i).clear();
        }
        currentmol = new Molecule();
  // clear all other atoms
        for (int j = 0; j < atomButtons.size(); j++) {
          if (atomButtons.elementAt(j) instanceof SketchToggleButton) {
            SketchToggleButton bb = (SketchToggleButton) atomButtons.
                elementAt(j);
            bb.setSelected(false);
          }
        }

        // issue a message to reflect changes in the mol pane
        SketchMode so = sketchPanel.getEditor().createSM(
            currentmol,
            false, sketchPanel);
        sketchPanel.setSketchMode(so, false, false, true, true);

      }
      return;
    }

    if (target instanceof SketchToggleButton) {
      SketchToggleButton b = (SketchToggleButton) target;
      Molecule m = b.getMol();
      // A selected custom-type button switches to text entry: the typed value is applied with that
      // type and focus moves to the text field; deselecting one falls through to the ordinary
      // branch below.
      if ( (b == rgroupButton || b == smartsButton ||
            b == aliasButton || b == pseudoButton || b == valueButton) &&
          b.isSelected()) {
        setCustomProperty(b, true);
        advancedtxt.requestFocus();
        return;

      } else
      if (!listmode || b == listButton ||
          b == xlistButton) {
        // Outside list mode, or when a list toggle itself is clicked, this button becomes the only
        // selected toggle.
        releaseAll(b);

        // if list button was pressed -> renew periodic panel atom buttons
        if (b == listButton || b == xlistButton) {
          // Selecting a list toggle re-selects the element buttons whose atom numbers are in its
          // stored list, so the table shows its members. Example: an inclusive list of 6 and 8
          // reselects buttons 6 and 8 right after releaseAll cleared them.
          MolAtom a = m.getAtom(0);
          int[] l = a.getList();
          if (l != null) {
            for (int i = 0; i < l.length; i++) {
              for (int j = 0; j < atomButtons.size(); j++) {
                if (atomButtons.elementAt(j) instanceof SketchToggleButton) {
                  SketchToggleButton bb = (SketchToggleButton) atomButtons.
                      elementAt(j);
                  Molecule mm = bb.getMol();
                  if (mm != null && mm.isAtom() &&
                      mm.getAtom(0).getAtno() == l[i]) {
                    if (b.isSelected()) {
                      bb.setSelected(true);
                    }
                  }
                }
              }
            }
          }
        } // if clicked listButton

      } else { // if list mode
        // In list mode, element buttons are not released: each click toggles that element in the
        // active list and m becomes the list molecule; any other button releases everything else,
        // list toggles included.
        if (atomButtons.contains(b)) {
          m = getListMol(m, b.isSelected());
        } else { // others visible
          releaseAll(b);
        }
      }
      // Stores the raw choice, then reads it back through getMol so an empty list gives an empty
      // molecule and a one-element inclusive list gives a plain atom.
      currentmol = m;
      m = getMol();
      if (m != null) {
        SketchMode so = sketchPanel.getEditor().createSM(
            m,
            false, sketchPanel);
        sketchPanel.setSketchMode(so, false, false, true, true);
      } else {
        m = new Molecule();
        SketchMode so = sketchPanel.getEditor().createSM(
            m,
            false, sketchPanel);
        sketchPanel.setSketchMode(so, false, false, true, true);

      }
    }
  }

  /**
   * Adds the clicked element to the active list when selected, or removes it, keeping the list
   * ascending without duplicates, then writes it into the list molecule's atom and returns that
   * molecule. Example: with [6, 8], selecting 7 stops at 8 and inserts at index 1, giving [6, 7,
   * 8]; selecting 9 ends the loop with lastatno 8 and appends.
   */
  private Molecule getListMol(Molecule m, boolean selected) {
    boolean inclusive = listButton.isSelected();
    Molecule mm = inclusive ? listButton.getMol() : xlistButton.getMol();
    Vector v = inclusive ? atomlist : notlist;
    int atno = m.getAtom(0).getAtno();
    Integer iatno = new Integer(atno);
    if (selected) {
      int lastatno = -1;
      for (int i = 0; i < v.size(); i++) {
        lastatno = ( (Integer) v.elementAt(i)).intValue();
        if (atno == lastatno) {
          break;
        }
        if (atno < lastatno) {
          v.insertElementAt(iatno, i);
          break;
        }
      }
      // Appends when the loop found no larger element, including on an empty list where lastatno
      // stays -1; an equal value or one already inserted fails this test, so nothing is added
      // twice.
      if (atno > lastatno) {
        v.addElement(iatno);
      }
    } else {
      // removeElement compares with equals, so a new Integer of the same value matches the stored
      // one.
      v.removeElement(iatno);
    }

    int[] list = new int[v.size()];
    for (int i = 0; i < list.length; i++) {
      list[i] = ( (Integer) v.elementAt(i)).intValue();
    }
    // The list molecule belongs to the list toggle, so its atom list changes in place; that stored
    // list is what mouseReleased reads back when the toggle is selected again.
    mm.getAtom(0).setList(list);
    return mm;
  }

  /**
   * Parses text as SMARTS through an import module; String.getBytes uses the platform default
   * charset, and parse errors propagate to the caller.
   */
  private Molecule readMol(String smarts) throws java.io.IOException {
    Molecule mol = new Molecule();
    beldetia.formats.MolInputStream mis
        = new beldetia.formats.MolInputStream(new ByteArrayInputStream(smarts.
        getBytes()), "smarts");
    MolImportModule mii
        = MFileFormat.SMARTS.createImportModule();
    mii.initMolImport(mis);
    mii.readMol(mol);
    return mol;
  }

  /**
   * Rebuilds the custom atom from the trimmed field text for type button b, or for the selected
   * type when b is null; verysmart also deselects all buttons here and in the sketch panel and
   * selects a guessed type, and the result reaches the editor only if the type button is selected
   * and a molecule was built.
   */
  private void setCustomProperty(SketchToggleButton b, boolean verysmart) {
    String s = advancedtxt.getText().trim();
    if (verysmart) {
      releaseAll(b);
      sketchPanel.releaseAll(null);
    }
    if (b == null) {
      b = getSelectedButton();
    }

    // With no type chosen, the type is guessed: text starting with [ or parsing as SMARTS picks
    // SMARTS; empty text or R-group syntax such as R12 picks R-group, overriding the SMARTS guess;
    // anything else becomes a pseudo atom.
    if (b == null) {
      if (s.startsWith("[") || smartsButtonSelected(s) != null) {
        b = smartsButton;
      }
      if (s.equals("") || isCorrectRGroup(s.toUpperCase())) {
        b = rgroupButton;
      }
      if (b == null) {
        b = pseudoButton;
      }
      if (verysmart) {
        b.setSelected(true);
      }
    }

    // Alias, pseudo and value edit the atom of the button's own template molecule in place and mol
    // stays that molecule; SMARTS and R-group replace mol with a freshly built one, which may be
    // null.
    Molecule mol = b.getMol();
    MolAtom a = mol.getAtom(0);
    if (b == smartsButton) {
      mol = smartsButtonSelected(s);
    } else if (b == rgroupButton) {
      mol = rgroupButtonSelected(b, s);

    } else if (b == valueButton) {
      // The value type resets the atom number to 0 and stores the text as its extra label.
      a.setAtno(0);
      a.setExtraLabel(s);
    } else if (s.equals("")) {
      a.setAliasstr("NONAME");
    } else {
      a.setAliasstr(s);
    }

    // Writes back the trimmed text; since this can move the caret, keyReleased restores it
    // afterwards.
    advancedtxt.setText(s);

    if (b.isSelected() && mol != null) {

      currentmol = mol;
      // issue a message to reflect changes in the mol pane
      SketchMode so = sketchPanel.getEditor().createSM(
          mol,
          false, sketchPanel);
      sketchPanel.setSketchMode(so, false, false, true, true);

    }
  }

  /**
   * Accepts R alone or any number of leading Rs followed by an integer from 0 to 32767; the caller
   * passes upper-cased text. Examples: R, R12 and RR3 pass, while R40000 and R1A fail.
   */
  private boolean isCorrectRGroup(String s) {
    if (s.equals("R")) {
      return true;
    } else if (s.startsWith("R")) {
      return isCorrectRGroup(s.substring(1));
    } else {
      try {
        int n = Integer.parseInt(s);
        if (n < 0 || n > 32767) {
          return false;
        }
      } catch (NumberFormatException ex) {
        return false;
      }
      return true;
    }
  }

  /**
   * Parses the text as SMARTS; if that fails and the text lacks a leading bracket, it is retried
   * wrapped in brackets, e.g. abc becomes [abc], and a successful retry returns at once, skipping
   * the layout step below. Any other failure returns null.
   */
  private Molecule smartsButtonSelected(String s) {
    Molecule m = null;
    try {
      m = readMol(s);
    } catch (Exception ex) {
      if (m == null && !s.startsWith("[")) {
        String tryThisS = "[" + s + "]";
        try {
          m = readMol(tryThisS);
          return m;
        } catch (Exception exc) {
          return null;
        }
      } else {
        return null;
      }
    }

    // A parsed result with more than one node is laid out with clean in the editor's dimension,
    // valence-checked and moved by setLocation to its computed centre; errors go to the sketch
    // panel's error display and the molecule is still returned.
    if (m != null && m.getNodeCount() > 1) {
      int dim = sketchPanel.getEditor().getMolDim();
      try {
        m.clean(dim, null);
        m.valenceCheck();
        DPoint3 center = m.calcCenter();
        m.setLocation(center);
      }
      catch (SecurityException sex) {
        sketchPanel.getErrorDisplay().firewallError(sex, null);
      }
      catch (Throwable ex) {
        sketchPanel.getErrorDisplay().error("Error in module Clean" + dim + "D",
                       ex);
      }
    }
    return m;
  }

  /**
   * Builds a one-atom R-group molecule from text such as R7, r7 or 7, with atom number 115 as the
   * R-group buttons use; empty text or a lone R gives an empty molecule, and a non-number or an id
   * outside 0 to 32767 deselects the button and returns null, so nothing is sent to the editor.
   */
  private Molecule rgroupButtonSelected(SketchToggleButton b, String s) {
    Molecule mol = null;
    String ss = s.toUpperCase();
    // The R test uses the upper-cased copy but the digits are cut from the original text, so r7
    // also yields 7.
    if (ss.startsWith("R")) {
      ss = s.substring(1);
    }
    if (s.equals("") || ss.equals("")) {
      return new Molecule();
    }
    try {
      int rgid = Integer.parseInt(ss);
      if (rgid >= 0 && rgid <= 32767) {
        MolAtom ra = new MolAtom(115);
        ra.setRgroup(rgid);
        mol = new Molecule(null, ra);
        s = "R" + rgid;
      } else {
        b.setSelected(false);
      }
    } catch (NumberFormatException ex) {
      b.setSelected(false);
    }
    return mol;
  }

  /**
   * Enter in the text field applies it with the selected type, or guesses and selects one when
   * none is selected.
   */
  public void actionPerformed(ActionEvent ev) {
    Object t = ev.getSource();
    if (t instanceof Component && t == advancedtxt) {
      setCustomProperty(getSelectedButton(), true);
    }
  }

  /**
   * Returns the first selected type button in the fixed order SMARTS, R-group, alias, pseudo,
   * value, or null; the null checks cover calls made before init has built them.
   */
  private SketchToggleButton getSelectedButton() {
    SketchToggleButton b = null;
    if (smartsButton != null && smartsButton.isSelected()) {
      b = smartsButton;
    } else if (rgroupButton != null && rgroupButton.isSelected()) {
      b = rgroupButton;
    } else if (aliasButton != null && aliasButton.isSelected()) {
      b = aliasButton;
    } else if (pseudoButton != null && pseudoButton.isSelected()) {
      b = pseudoButton;
    } else if (valueButton != null && valueButton.isSelected()) {
      b = valueButton;
    }
    return b;
  }

  /**
   * Shows the hovered button's first atom in the element info panel, whose update ignores atom
   * numbers above the element count.
   */
  public final void mouseEntered(MouseEvent e) {
    Object t = e.getSource();
    if (t instanceof SketchToggleButton) {
      SketchToggleButton b = (SketchToggleButton) t;
      elementInfo.update(b.getMol().getAtom(0).getAtno());
    }
  }

  /**
   * Returns currentmol unless it is a list atom (atom number 110 or 238, as set by
   * createListButtons): an empty or missing list yields null, and an inclusive list with one
   * member yields a plain atom of that number. Example: an inclusive list [8] returns a new
   * one-atom molecule of atom 8, while a NOT list [8] is returned unchanged.
   */
  public final Molecule getMol() {
    Molecule m = currentmol;
    if (m != null && m.isAtom()) {
      MolAtom a = m.getAtom(0);
      int atno = a.getAtno();
      if (atno == 110 || atno == 238) {
        int[] l = a.getList(); // get current list for atom or not
        if (l == null || l.length == 0) {
          m = null;
        } else if (l.length == 1 && a.getAtno() == 110) {
          m = new Molecule(null, new MolAtom(l[0]));
        }
      }
    }
    return m;
  }

  /**
   * Captures the text before the key takes effect, so keyReleased can tell whether it changed.
   */
  public void keyPressed(KeyEvent ev) {
    oldAdvancedString = advancedtxt.getText();
  }

  /**
   * Escape toggles the sketch panel's more-visible state under the panel's lock. A text change
   * rebuilds the custom atom with the selected or guessed type; a caret not at the end is saved
   * and restored around the rebuild, which rewrites the text. Example: typing 5 after R1 in R12
   * gives R152 with the caret at 3, and it is put back at 3.
   */
  public void keyReleased(KeyEvent ev) {
    if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
      synchronized (sketchPanel.getMolPanelLock()) {
      sketchPanel.setMoreVisible(!sketchPanel.isMoreVisible());
      }
    }
    if (ev.getSource() == advancedtxt &&
        !oldAdvancedString.equals(advancedtxt.getText().trim())) {
      if (advancedtxt.getCaretPosition() != advancedtxt.getText().length()) {
        cursorPos = advancedtxt.getCaretPosition();
      }
      setCustomProperty(getSelectedButton(), true);
      oldAdvancedString = advancedtxt.getText();
      if (cursorPos != -1) {
        advancedtxt.setCaretPosition(cursorPos);
        cursorPos = -1;
      }
    }
  }

  public void keyTyped(KeyEvent ev) {
  }

/////////////////////////////////////////////////////////////////////////////////
// Listener methods

  private void firePropertyEvent() {
    // Sends a "visible" change whose old value is the opposite of the current visibility; nothing
    // is sent while no listener or dialog exists.
    if (listener != null && dialog != null) {
      listener.propertyChange(new PropertyChangeEvent(this, "visible",
          !dialog.isVisible(),
          dialog.isVisible()));
    }
  }

  /**
   * Closing the window clears the sketch panel's more-visible flag.
   */
  private void handleWindowClosing(WindowEvent e) {
    sketchPanel.setMoreVisible(false);
  }

  /**
   * Drops the dialog when the sketch panel now sits in a different window than the dialog's owner,
   * so the next show builds a dialog under the right parent.
   */
  private void checkOwner() {
    if (dialog != null) {
      if (SwingUtilities.getWindowAncestor(sketchPanel) != dialog.getOwner()) {
        dialog = null;
      }
    }
  }

  /**
   * Builds the dialog under the sketch panel's parent dialog or frame, non-modal, around
   * contentPane, with window, hierarchy and key listeners, centred on the sketch panel, and points
   * the close action at it.
   */
  private void ensureDialogExists() {
    checkOwner();
    if (dialog == null) {
      if (sketchPanel.isParentWindowDialog()) {
        dialog = new JDialog(sketchPanel.getParentDialog());
      } else {
        dialog = new JDialog(sketchPanel.getParentFrame());
      }
      dialog.setTitle(PeriodicFrame.TITLE);
      dialog.setModal(false);
      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.getContentPane().add(contentPane, BorderLayout.CENTER);
      dialog.addWindowListener(windowHandler);
      dialog.addHierarchyListener(new HierarchyHandler(this));
      dialog.pack();
      dialog.setLocationRelativeTo(sketchPanel);
      MolPanel.allowKeyListener(dialog, this);
      ((WindowCloseAction) basicActions.getWindowCloseAction()).setWindow(
          dialog);
    }
  }

  // notifies the listener when the dialog's showing state changes
  private final class HierarchyHandler implements HierarchyListener {
    private final PeriodicFrame frame;

    public HierarchyHandler(PeriodicFrame frame) {
      this.frame = frame;
    }

    /**
     * Any change of the dialog's showing state, either way, triggers firePropertyEvent.
     */
    public void hierarchyChanged(HierarchyEvent e) {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
        frame.firePropertyEvent();
      }
    }
  }

//////////////////////////////////////////////////////////////////////////////
//ElementColor

  class MetalColorizer extends ElementColorizer {

    MetalColorizer() {}

    /**
     * Tests run in a fixed order and the first match decides, so an element for which several
     * PeriodicSystem tests hold gets the colour of the earliest one; everything else counts as
     * nonmetal, and the text stays opaque black.
     */
    public void colorize(AtomButton ab, int row) {
      int atno = ab.getAtNo();

      if (PeriodicSystem.isAlkaliMetal(atno)) {
        ab.setBackgroundColor(white);
      } else if (PeriodicSystem.isAlkalineEarthMetal(atno)) {
        ab.setBackgroundColor(blue);
      } else if (PeriodicSystem.isMetalloid(atno)) {
        ab.setBackgroundColor(red);
      } else if (PeriodicSystem.isTransitionMetal(atno)) {
        ab.setBackgroundColor(orange);
      } else if (PeriodicSystem.isMetal(atno)) {
        ab.setBackgroundColor(green);
      } else {
        ab.setBackgroundColor(yellow);
      }
      ab.setForegroundColor(black);
      ab.updateIcon();
    }

    /**
     * Legend indexes 0 to 5 use the same colours as colorize; any further label is emptied.
     */
    protected void colorizeLabel(JLabel label, int i) {
      setBorder(label);
      switch(i) {
        case 0:
          label.setText("Alkali metal");
          label.setBackground(white);
          break;
        case 1:
          label.setText("Alkaline earth metal");
          label.setBackground(blue);
          break;
        case 2:
          label.setText("Metalloid");
          label.setBackground(red);
          break;
        case 3:
          label.setText("Transition metal");
          label.setBackground(orange);
          break;
        case 4:
          label.setText("Other metal");
          label.setBackground(green);
          break;
        case 5:
          label.setText("Nonmetal");
          label.setBackground(yellow);
          break;
        default:
          emptyLabel(label);
      }
    }
  }

  class AggregationColorizer extends ElementColorizer {
// states of matter
    public static final int GAS = 0;
    public static final int LIQUID = 1;
    public static final int SOLID = 2;

    AggregationColorizer() {}

    /**
     * Picks the state colour by atom number: 1, 7, 8, 9, 17 and column 18 get the gas colour, 35
     * and 80 the liquid colour, and all others the solid colour.
     */
    public void colorize(AtomButton ab, int row) {
      int atno = ab.getAtNo();
      Color color;
      if (atno == 1 || atno == 7 || atno == 8 || atno == 9 || atno == 17) {
        color = yellow;
      } else if (getColumn(atno) == 18) {
        color = yellow;
      } else if (atno == 35 || atno == 80) {
        color = red;
      } else {
        color = green;
      }
      // Alpha grows with the row as row*10+35 for rows up to 7 (row 1 gives 45, row 7 gives 105)
      // and is 45 for rows above 7.
      ab.setBackgroundColor(new Color(color.getRed(), color.getGreen(),
                                      color.getBlue(),
                                      row <= 7 ? row * 10 + 35 : 45));
      ab.setForegroundColor(black);
      ab.updateIcon();
    }

    protected void colorizeLabel(JLabel label, int i) {
      setBorder(label);
      switch(i) {
        case GAS:
          label.setText("Gas");
          label.setBackground(yellow);
          break;
        case LIQUID:
          label.setText("Liquid");
          label.setBackground(red);
          break;
        case SOLID:
          label.setText("Solid");
          label.setBackground(green);
          break;
        default:
          emptyLabel(label);
      }
    }
  }

  class BlockColorizer extends ElementColorizer {

    BlockColorizer() {}

    /**
     * Rows above 7 get the f-block colour; otherwise columns below 3 are s block, below 13 d block
     * and the rest p block, using the shifted getColumn. Example: a row-4 element in column 8
     * becomes yellow with alpha 75.
     */
    public void colorize(AtomButton ab, int row) {
      Color color;

      int c = getColumn(ab.getAtNo());
      if (row > 7) {
        color = red;
      } else if (c < 3) {
        color = blue;
      } else if (c < 13) {
        color = yellow;
      } else {
        color = green;
      }
      ab.setBackgroundColor(new Color(color.getRed(), color.getGreen(),
                                      color.getBlue(),
                                      row <= 7 ? row * 10 + 35: 45));
      ab.setForegroundColor(black);
      ab.updateIcon();
    }

    protected void colorizeLabel(JLabel label, int i) {
      setBorder(label);
      switch(i) {
        case 0:
          label.setText("s Block");
          label.setBackground(blue);
          break;
        case 1:
          label.setText("p Block");
          label.setBackground(green);
          break;
        case 2:
          label.setText("d Block");
          label.setBackground(yellow);
          break;
        case 3:
          label.setText("f Block");
          label.setBackground(red);
          break;
        default:
          emptyLabel(label);
      }
    }
  }

  class CPKColorizer extends ElementColorizer {

    CPKColorizer() {}

    /**
     * Uses the element's colour from ColorCollection for the text and a fully transparent
     * background; the inherited colorizeLabel empties every legend label.
     */
    public void colorize(AtomButton ab, int row) {
      ab.setForegroundColor(
          ColorCollection.getColor(ab.getAtNo(), false));
      ab.setBackgroundColor(new Color(255, 255, 255, 0));
      ab.updateIcon();
    }
  }

  /**
   * Base colorizer holding the shared palette of six translucent fills with alpha 45 and opaque
   * black; its colorize does nothing and it empties every legend label, so it also serves as the
   * fallback for unknown modes.
   */
  class ElementColorizer {
    int alpha = 45;
    Color blue = new Color(0, 159, 200, alpha);
    Color orange = new Color(255, 126, 0, alpha);
    Color yellow = new Color(255, 190, 0, alpha);
    Color green = new Color(0, 164, 59, alpha);
    Color red = new Color(190, 0, 0, alpha);
    Color white = new Color(255, 255, 255, alpha);
    Color black = new Color(0, 0, 0, 255);

    public void colorize(AtomButton ab, int row) {}

    /**
     * Passes each label its index so subclasses can fill fixed legend slots.
     */
    public void colorizeLabels(java.util.Vector labels) {
      for (int i = 0; i < labels.size(); i++) {
        JLabel label = (JLabel) labels.get(i);
        colorizeLabel(label, i);
      }
    }

    protected void colorizeLabel(JLabel label, int i) {
      emptyLabel(label);
    }

    protected void emptyLabel(JLabel label) {
      label.setBackground(UIManager.getColor("Label.background"));
      label.setBorder(null);
      label.setText(null);
    }

    protected void setBorder(JLabel label) {
      label.setBorder(LineBorder.createGrayLineBorder());
    }
  }

  class ElementColorizerHandler {
    public ElementColorizerHandler() {}

    /**
     * Chooses the colorizer for the mode, recolours every element button with its shifted row from
     * getRow, then refreshes the legend labels.
     */
    public void colorize(java.util.Vector abs,
                         java.util.Vector labels, int mode) {
      ElementColorizer colorizer = null;
      switch(mode) {
        case CPK_MODE:
          colorizer = new CPKColorizer();
          break;
        case BLOCK_MODE:
          colorizer = new BlockColorizer();
          break;
        case AGGREGATION_MODE:
          colorizer = new AggregationColorizer();
          break;
        case METAL_MODE:
          colorizer = new MetalColorizer();
          break;
        default:
          colorizer = new ElementColorizer();
      }
      for (int i = 0; i < abs.size(); i++) {
        AtomButton ab = (AtomButton) abs.get(i);
        colorizer.colorize(ab, getRow(ab.
                                      getAtNo()));
      }
      colorizer.colorizeLabels(labels);
    }
  }

////////////////////////////////////////////////////////////////////////////
// Static inner classes

  private static class WindowHandler extends WindowAdapter {
    private PeriodicFrame frame;

    private WindowHandler(PeriodicFrame frame) {
      this.frame = frame;
    }

    /**
     * Forwards window closing to handleWindowClosing.
     */
    public void windowClosing(WindowEvent e) {
      frame.handleWindowClosing(e);
    }
  }

  /**
   * Panel of five title/value rows for the hovered element, shown inside a scroll pane on the
   * periodic tab.
   */
  static class ElementInfoPanel extends JPanel {
    private JLabel symbol = new JLabel();
    private JLabel name = new JLabel();
    private JLabel mass = new JLabel();
    private JLabel electroneg = new JLabel();
    private JLabel ox = new JLabel();

    public ElementInfoPanel() {
      ColumnSpec[] cs = {
          FormFactory.RELATED_GAP_COLSPEC,
          FormFactory.DEFAULT_COLSPEC,
          FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
          FormFactory.DEFAULT_COLSPEC,
      };
      // Eleven rows: narrow gaps at odd layout positions, the five title/value pairs at even rows
      // 2 to 10, and a line gap last.
      RowSpec[] rs = new RowSpec[11];
      for (int i = 0; i < 5; i++) {
        rs[2 * i] = FormFactory.NARROW_LINE_GAP_ROWSPEC;
        rs[2 * i + 1] = FormFactory.DEFAULT_ROWSPEC;
      }
      rs[10] = FormFactory.LINE_GAP_ROWSPEC;

      CellConstraints cc = new CellConstraints();
      DefaultComponentFactory compFactory = DefaultComponentFactory.
          getInstance();

      setLayout(new FormLayout(cs, rs));
      add(compFactory.createTitle("Name:"), cc.xy(2, 2));
      add(symbol, cc.xy(4, 2));

      add(compFactory.createTitle("Atomic number:"), cc.xy(2, 4));
      add(name, cc.xy(4, 4));

      add(compFactory.createTitle("Mass:"), cc.xy(2, 6));
      add(mass, cc.xy(4, 6));

      add(compFactory.createTitle("Electronegativity:"), cc.xy(2, 8));
      add(electroneg, cc.xy(4, 8));

      add(compFactory.createTitle("Ox. state(s):"), cc.xy(2, 10));
      add(ox, cc.xy(4, 10));
    }

    /**
     * Field symbol shows the name with the symbol in brackets and field name shows the atomic
     * number, under the Name and Atomic number titles; electronegativity is stored in tenths, so a
     * stored 25 shows as 2.5, and oxidation states are joined with commas, e.g. -2,2. Numbers
     * above the element count leave the old text.
     */
    public void update(int atomNo) {
      if (atomNo > PeriodicSystem.getElementCount()) {
        return;
      }
      symbol.setText(PeriodicSystem.getName(atomNo) + " (" +
                     PeriodicSystem.getSymbol(atomNo) + ")");
      name.setText("" + atomNo);
      mass.setText("" + PeriodicSystem.getMass(atomNo));
      electroneg.setText("" + MolAtom.electronegOf(atomNo) / 10.0);
      String os = "";
      int oxstates = MolAtom.numoxstatesOf(atomNo);
      if (oxstates != 0) {
        for (int j = 0; j < oxstates; j++) {
          int o = MolAtom.oxstateOf(atomNo, j);
          if (j > 0) {
            os += ',';
          }
          os += String.valueOf(o);
        }
      }
      ox.setText(os);
    }
  }
}
