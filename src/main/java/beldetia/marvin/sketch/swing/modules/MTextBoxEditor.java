/*
 * Edits the rich text of a sketch text box through a tool bar of font family, size, bold, italic,
 * color and sub/superscript controls. init builds the actions and the tool bar once; beginEditing
 * and endEditing add and remove that tool bar on the sketch panel's main panel, and setMObject
 * binds the text box being edited. Every action lands in actionPerformed, which changes the text
 * box's current text attributes, repaints the canvas and then calls update so the controls mirror
 * the attributes at the caret. Most methods read textBox, so setMObject has to run before actions
 * fire.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontFamilySizeComponents;
import beldetia.marvin.sketch.swing.MObjectEditor;
import beldetia.marvin.sketch.swing.MultiBorderLayout;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TextEditor;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.ActionToggleButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class MTextBoxEditor extends MObjectEditor implements ActionListener, TextEditor {

    /**
     * Loaded once per class; if the bundle is missing the static block prints a message and exits
     * the JVM, so later code can rely on it being non-null.
     */
    private static final ResourceBundle RESOURCES;

    /**
     * Values for the color toggle group, matched by position to the labels read from the
     * "colorMenuLabels" resource; the first entry is null.
     */
    private static final Color[] COLOR_VALUES = {
        null, Color.black, Color.gray, Color.white, Color.red, Color.green, Color.blue, Color.yellow,
    };

    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(MTextBoxEditor.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("MTextBoxEditor.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    private SketchPanel sketchPanel;
    /**
     * Set by setMObject; while it is null, update does nothing and isBoldFont and isItalicFont
     * return false.
     */
    private MTextBox textBox;
    private MAction defaultFontAction;
    private MAction regularFontAction;
    private ToggleButtonAction boldFontAction;
    private ToggleButtonAction italicFontAction;
    private FontFamilySizeComponents fontFamilySizeComps;
    private ToggleButtonActionGroup colorActions;
    private ToggleButtonAction subscriptAction;
    private ToggleButtonAction superscriptAction;
    private JToolBar toolBar;

    /**
     * Where the tool bar is placed in the main panel's layout; endEditing overwrites it with the
     * tool bar's current constraint, so beginEditing puts it back where it last was.
     */
    private Object toolBarPosition = BorderLayout.SOUTH;

    @Override
    public void init(SketchPanel skpan) {

        sketchPanel = skpan;

        ResourceBundle rc = RESOURCES;

        // Each action registers this editor as listener, so its command string (the first
        // constructor argument) is what actionPerformed dispatches on.
        defaultFontAction = new MAction("defaultFont", rc.getString("fontDefaultMenuLabel"));
        defaultFontAction.addActionListener(this);

        regularFontAction = new MAction("regularFont", rc.getString("fontRegularMenuLabel"));
        regularFontAction.addActionListener(this);

        boldFontAction = new ToggleButtonAction("boldFont", rc.getString("fontBoldMenuLabel"));
        boldFontAction.addActionListener(this);
        boldFontAction.putValue(Action.SMALL_ICON,
                createImageIcon("/beldetia/icons/marvin/font/bold16.png", null));

        italicFontAction = new ToggleButtonAction("italicFont", rc.getString("fontItalicMenuLabel"), null);
        italicFontAction.putValue(Action.SMALL_ICON,
                createImageIcon("/beldetia/icons/marvin/font/italic16.png", null));
        italicFontAction.addActionListener(this);

        subscriptAction = new ToggleButtonAction("subscript", rc.getString("subscriptMenuLabel"));
        subscriptAction.addActionListener(this);
        subscriptAction.putValue(Action.SMALL_ICON,
                createImageIcon("/beldetia/icons/marvin/font/subscript16.png", null));

        superscriptAction = new ToggleButtonAction("superscript", rc.getString("superscriptMenuLabel"));
        superscriptAction.addActionListener(this);
        superscriptAction.putValue(Action.SMALL_ICON,
                createImageIcon("/beldetia/icons/marvin/font/superscript16.png", null));

        MAction endsubscriptAction = new MAction("endsubscript", rc.getString("endsubscriptMenuLabel"));
        endsubscriptAction.addActionListener(this);

        MAction subsubscriptAction = new MAction("subsubscript", rc.getString("subscriptMenuLabel"));
        subsubscriptAction.addActionListener(this);

        MAction subsuperscriptAction = new MAction("subsuperscript", rc.getString("superscriptMenuLabel"));
        subsuperscriptAction.addActionListener(this);

        MAction colorChooseAction = new MAction("chooseColor", rc.getString("colorChooseMenuLabel"));
        colorChooseAction.addActionListener(this);
        colorChooseAction.putValue(Action.SMALL_ICON,
                new ImageIcon(getClass().getResource("/beldetia/icons/marvin/color16.png")));

        // One shared "color" command covers all colors; actionPerformed reads the chosen value
        // from the group rather than from the event.
        colorActions = new ToggleButtonActionGroup("color", COLOR_VALUES,
                MStringTokenizer.getStringArrayRC("colorMenuLabels", rc));
        colorActions.addActionListener(this);

        // The tool bar uses a GridBagLayout with one row: each added component gets the next gridx
        // and is anchored west with 5 pixels of right inset.
        GridBagLayout gbl = new GridBagLayout();

        toolBar = new JToolBar();
        toolBar.setOrientation(JToolBar.HORIZONTAL);
        toolBar.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.right = 5;

        // The family and size controls fire "fontFamily", "fontSize" and
        // "fontFamilySizePopupClosed" commands to this editor and are placed first, in the order
        // getJComponents returns them.
        fontFamilySizeComps = new FontFamilySizeComponents(null, null, null, 0.0);
        fontFamilySizeComps.addActionListener(this);
        JComponent[] comps = fontFamilySizeComps.getJComponents();

        for (int i = 0; i < comps.length; i++) {
            gbl.setConstraints(toolBar.add(comps[i]), gbc);
            ++gbc.gridx;
        }

        AbstractButton b;

        toolBar.add(b = createStyleButton(boldFontAction));
        gbl.setConstraints(b, gbc);
        ++gbc.gridx;

        toolBar.add(b = createStyleButton(italicFontAction));
        gbl.setConstraints(b, gbc);
        ++gbc.gridx;

        toolBar.add(b = createIconButton(colorChooseAction));
        gbl.setConstraints(b, gbc);
        ++gbc.gridx;

        toolBar.add(b = createStyleButton(subscriptAction));
        gbl.setConstraints(b, gbc);
        ++gbc.gridx;

        // Only the last button gets horizontal weight, so it absorbs any spare width and the
        // earlier controls stay packed at the left.
        gbc.weightx = 1.0;
        toolBar.add(b = createStyleButton(superscriptAction));
        gbl.setConstraints(b, gbc);
        ++gbc.gridx;
    }

    private ActionToggleButton createStyleButton(ToggleButtonAction act) {
        ActionToggleButton b = new ActionToggleButton(act);
        initButton(b, act);
        return b;
    }

    private JButton createIconButton(MAction act) {
        ActionButton b = new ActionButton(act);
        initButton(b, act);
        return b;
    }

    /**
     * Initializes a tool bar button.
     */
    private void initButton(AbstractButton b, Action act) {

        b.setIcon((Icon)act.getValue(Action.SMALL_ICON));
        b.setText("");
        b.setToolTipText((String)act.getValue(Action.NAME));
        b.setMnemonic(0);

        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                sketchPanel.requestKeyboardFocus();
            }
        });
    }

    @Override
    public void beginEditing() {
        // Adds the tool bar at the remembered position and returns focus to the sketch panel after
        // the current event has been handled.
        sketchPanel.mainPanel.add(toolBar, toolBarPosition);
        restoreKeyboardFocus();
    }

    @Override
    public void endEditing() {
        // The cast assumes the main panel uses MultiBorderLayout; a null constraint keeps the
        // previously remembered position.
        MultiBorderLayout bl = (MultiBorderLayout)sketchPanel.mainPanel.getLayout();
        Object o = bl.getConstraints(toolBar);
        if (o != null) {
            toolBarPosition = o;
        }
        sketchPanel.mainPanel.remove(toolBar);
        // After removal, the tool bar may still sit in another container; if its parent chain is
        // JPanel, JLayeredPane, one more container and then a JDialog, that dialog is hidden.
        Component p = toolBar.getParent();
        if (p != null && p instanceof JPanel) {
            p = p.getParent();
            if (p != null && p instanceof JLayeredPane) {
                p = p.getParent();
                if (p != null) {
                    p = p.getParent();
                    if (p != null && p instanceof JDialog) {
                        p.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    @Override
    public void setMObject(MObject t) {
        textBox = (MTextBox)t;
        update();
    }

    /**
     * Updates the panel to reflect the properties
     * of the selected <tt>MTextBox</tt> object.
     */
    @Override
    public void update() {

        MTextBox t = textBox;

        if (t != null) {

            // 24 is 8 | 0x10, the two bits tested below for font family and size, which are also
            // the flags setFontFamily and setFontSize pass to setCurrentFont.
            int attrSet = 24;
            MTextAttributes attr = t.getCurrentTextAttributes(attrSet);

            // With no attributes, flags stay 0, but the checks below treat a null attr as family
            // and size both known.
            int flags = (attr != null)?attr.getSet():0;

            MTextDocument tdoc = t.getTextDocument();
            MFont mft = tdoc.getAttrFont(attr);

            defaultFontAction.setEnabled(!t.isCurrentFontDefault());
            regularFontAction.setEnabled(!t.isCurrentFontRegular());

            boldFontAction.setSelected(mft.isBold());
            italicFontAction.setSelected(mft.isItalic());

            // When a bit is missing from the attribute's set, the combo gets a null family or a
            // size of 0.0 instead of the resolved font's value.
            boolean fntfam = (attr == null || ((flags & 8) != 0));
            boolean fntsiz = (attr == null || ((flags & 0x10) != 0));

            fontFamilySizeComps.setSelectedFontFamily(fntfam?mft.getFamily():null);
            fontFamilySizeComps.setSelectedSize(fntsiz?mft.getSizeDouble():0.0);

            // The color selection changes only when attributes exist; with flag 2 clear no color
            // is selected, and a color the group rejects with IllegalArgumentException makes the
            // value null.
            if (attr != null) {

                if ((flags & 2) == 0) {
                    colorActions.setSelectedIndex(-1);
                } else {
                    try {
                        colorActions.setValue(attr.getForeground());
                    } catch(IllegalArgumentException ex) {
                        colorActions.setValue(null);
                    }
                }
            }

            updateSubScript();
        }
    }

    /**
     * Sets the script toggles from the caret's sub level: a negative level means subscript and a
     * positive one superscript. At level 0 both are enabled. Inside a script, the opposite toggle
     * is enabled only when getCurrentScriptCount for the negated level returns 0; for example, at
     * level 2 subscript depends on the count for level -2.
     */
    private void updateSubScript() {

        superscriptAction.setSelected(isSuperscript());
        subscriptAction.setSelected(isSubscript());

        int subl = textBox.getCurrentSubLevel();

        if (subl == 0) {

            superscriptAction.setEnabled(true);
            subscriptAction.setEnabled(true);

        } else if (subl > 0) {

            superscriptAction.setEnabled(true);
            subscriptAction.setEnabled(textBox.getCurrentScriptCount(-subl) == 0);

        } else if (subl < 0) {

            subscriptAction.setEnabled(true);
            superscriptAction.setEnabled(textBox.getCurrentScriptCount(-subl) == 0);
        }
    }

    public boolean isBoldFont() {
        if (textBox == null) {
            return false;
        }
        int attrSet = 24;
        MTextAttributes attr = textBox.getCurrentTextAttributes(attrSet);
        MFont mft = textBox.getTextDocument().getAttrFont(attr);
        return mft.isBold();
    }

    public boolean isItalicFont() {
        if (textBox == null) {
            return false;
        }
        int attrSet = 24;
        MTextAttributes attr = textBox.getCurrentTextAttributes(attrSet);
        MFont mft = textBox.getTextDocument().getAttrFont(attr);
        return mft.isItalic();
    }

    public void setBoldFont(boolean b) {
        // Style bit 1 is set or cleared while bit 2 is left alone; for example, turning bold off
        // on style 3 gives (3 & ~1) | 0 = 2. Flag 32 is passed to setCurrentFont.
        int oldFont = b ? 1 : 0;
        int newFont = b ? 0 : 1;
        setFontStyle(oldFont, newFont, 32);
    }

    public void setItalicFont(boolean b) {
        // Same as setBoldFont with style bit 2 and flag 64.
        int oldFont = b ? 2 : 0;
        int newFont = b ? 0 : 2;
        setFontStyle(oldFont, newFont, 64);
    }

    public boolean isSubscript() {
        return textBox.getCurrentSubLevel() < 0;
    }

    /**
     * Checking the toggle opens a new subscript level and unchecking closes the current one; focus
     * returns to the sketch panel afterwards.
     */
    public void setSubscript(boolean b) {
        if (b) {
            beginSubscript(true);
        } else {
            endSubscript();
        }
        restoreKeyboardFocus();
    }

    public boolean isSuperscript() {
        return textBox.getCurrentSubLevel() > 0;
    }

    public void setSuperscript(boolean b) {
        if (b) {
            beginSubscript(false);
        } else {
            endSubscript();
        }
        restoreKeyboardFocus();
    }

    /**
     * Reads the base font of the caret attributes with set 0 and falls back to the document
     * default font when there is none; getFontSize resolves the font the same way.
     */
    public String getFontFamily() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null)?attr.getBaseFont():null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        return mft.getFamily();
    }

    public void setFontFamily(String family) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null)?attr.getBaseFont():null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        // Keeps the current style and size and swaps only the family, passing flag 8.
        mft = text.reuseFont(family, mft.getStyle(), mft.getSizeDouble());
        textBox.setCurrentFont(mft, 8);
    }

    public double getFontSize() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null)?attr.getBaseFont():null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        return mft.getSizeDouble();
    }

    public void setFontSize(double v) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null)?attr.getBaseFont():null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        // Keeps the current family and style and swaps only the size, passing flag 16.
        mft = text.reuseFont(mft.getFamily(), mft.getStyle(), v);
        textBox.setCurrentFont(mft, 16);
    }

    public Color getForegroundColor() {
        // Without a text box, the canvas painter's foreground color is returned.
        return (textBox != null)?textBox.getCurrentForeground():sketchPanel.getCanvas().getPainter().getColors().getForeground();
    }

    public void setForegroundColor(Color c) {
        // A null color is ignored, so a null result from the color chooser leaves the text color
        // as it was.
        if (textBox != null && c != null) {
            textBox.setCurrentForeground(c);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {

        // Read before dispatch; only the subsubscript and subsuperscript branches use it.
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        String cmd = ev.getActionCommand();

        if (cmd.equals("subscript")) {

            setSubscript(subscriptAction.isSelected());

        } else if (cmd.equals("superscript")) {

            setSuperscript(superscriptAction.isSelected());

        } else if (cmd.equals("endsubscript")) {

            subscriptAction.setSelected(false);
            superscriptAction.setSelected(false);
            endSubscript();

        } else if (cmd.equals("subsubscript") || cmd.equals("subsuperscript")) {

            // Nests one level deeper from the current level's magnitude. For example, level -1
            // with scale 0.7 gives level -2, scale 0.49 and dy -0.5 for subsubscript, or level 2
            // with dy 1.0 for subsuperscript. Foreground, base font and dx are copied.
            int subl = Math.abs(attr.getSubLevel());
            double scale = attr.getScale();
            double dy;

            if (cmd.equals("subsubscript")) {
                subl = -subl - 1;
                dy = -0.5;
            } else {
                subl = subl + 1;
                dy = 1.0;
            }

            attr = new MTextAttributes(641,
                    subl,
                    attr.getForeground(),
                    attr.getBaseFont(),
                    0.7 * scale,
                    attr.getDx(),
                    dy);

            textBox.setCurrentTextAttributes(attr);

        } else if (cmd.equals("chooseColor")) {

            Color c = sketchPanel.showColorChooserDialog(getForegroundColor());
            setForegroundColor(c);

        } else if (cmd.equals("color")) {

            textBox.setCurrentForeground((Color)colorActions.getValue());

        } else if (cmd.equals("defaultFont")) {

            // Clears the size combo and sets a null font with flag 4.
            fontFamilySizeComps.setSelectedSize(0.0);
            textBox.setCurrentFont(null, 4);

        } else if (cmd.equals("regularFont")) {

            boldFontAction.setSelected(false);
            italicFontAction.setSelected(false);
            // Clears style bits 1 and 2 together and passes 96, which is 32 | 64, the flags of the
            // bold and italic setters combined.
            setFontStyle(0, 3, 96);

        } else if (cmd.equals("boldFont")) {

            setBoldFont(boldFontAction.isSelected());

        } else if (cmd.equals("italicFont")) {

            setItalicFont(italicFontAction.isSelected());

        } else if (cmd.equals("fontFamily")) {

            // Family and size commands are honored only when they come from the combo component
            // itself; other sources are ignored.
            if (ev.getSource() == fontFamilySizeComps) {
                setFontFamily(fontFamilySizeComps.getSelectedFontFamily());
            }

        } else if (cmd.equals("fontSize")) {

            if (ev.getSource() == fontFamilySizeComps) {
                setFontSize(fontFamilySizeComps.getSelectedSize());
            }

        } else if (cmd.equals("fontFamilySizePopupClosed")) {
            restoreKeyboardFocus();
        }

        // Runs for every command, including unknown ones, so the canvas and the controls always
        // reflect the latest attributes.
        sketchPanel.getCanvas().repaint();

        update();
    }

    /**
     * Builds attributes for one more script level and applies them at the caret. The level and
     * scale start from the nearest main-line section when the caret is already scripted, otherwise
     * from the caret attributes. For example, at a plain caret with scale 1.0, subscript gives
     * level -1, scale 0.7 and dy -0.4, and superscript gives level 1 and dy 0.6.
     */
    private void beginSubscript(boolean subscript) {

        final MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);

        final MFont defaultFont = text.getDefaultFont();

        MTextAttributes prevAttr = null;

        /* Every index is started from the attributes of the
         * nearest section on the main line.
         */
        if (attr == null || attr.getSubLevel() != 0) {
            int prevIndex = textBox.getPreviousNormalTextSectionIndex();
            if (prevIndex >= 0) {
                prevAttr = text.getSection(prevIndex).getAttributes();
            }
        }

        MFont mft = null;
        int prevSubl = 0;
        double scale = 0.7;

        // A main-line section found earlier wins: its base font and level are used and its scale
        // is multiplied by 0.7.
        if (prevAttr != null) {
            mft = prevAttr.getBaseFont();
            prevSubl = prevAttr.getSubLevel();
            scale = 0.7 * prevAttr.getScale();
        } else if (attr != null) {
            mft = attr.getBaseFont();
            scale = attr.getScale();
            if (attr.getSubLevel() == 0) {
                scale *= 0.7;
            }
        }

        // With no font from either source, the document default font is used.
        if (mft == null) {
            mft = defaultFont;
        }

        int subl;
        double dy;

        if (subscript) {
            subl = -Math.abs(prevSubl) - 1;
            dy = -0.4;
        } else {
            subl = Math.abs(prevSubl) + 1;
            dy = 0.6;
        }

        // Foreground and dx come from the caret attributes when present; otherwise the foreground
        // is null and dx is 0.0.
        if (attr != null) {
            attr = new MTextAttributes(
                    641,
                    subl,
                    attr.getForeground(),
                    mft,
                    scale,
                    attr.getDx(),
                    dy);
        } else {
            attr = new MTextAttributes(
                    641,
                    subl,
                    null,
                    mft,
                    scale,
                    0.0,
                    dy);
        }
        textBox.setCurrentTextAttributes(attr);
    }

    /**
     * Returns to the nearest main-line section's attributes when one exists, copying its font,
     * color, level and scale. Otherwise it moves one level toward 0 from the caret's level, for
     * example -2 to -1 or 3 to 2, with scale 1.0. The vertical offset is always reset to 0.0.
     */
    private void endSubscript() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        int prevIndex = textBox.getPreviousNormalTextSectionIndex();
        MTextAttributes prevAttr = (prevIndex >= 0)?
                text.getSection(prevIndex).getAttributes():null;

        MFont mft = null;
        Color fg = null;
        int subl = 0;
        double scale = 1.0;

        if (prevAttr != null) {
            mft = prevAttr.getBaseFont();
            fg = prevAttr.getForeground();
            subl = prevAttr.getSubLevel();
            scale = prevAttr.getScale();
        } else if (attr != null) {
            mft = attr.getBaseFont();
            int asubl = attr.getSubLevel();
            subl = (asubl > 0)?(asubl - 1):
                    ((asubl < 0)?(asubl + 1):0);
            scale = 1.0;
            fg = attr.getForeground();
        }

        if (attr != null) {
            attr = new MTextAttributes(
                    641,
                    subl,
                    fg,
                    mft,
                    scale,
                    attr.getDx(),
                    0.0);
        } else {
            attr = new MTextAttributes(
                    641,
                    subl,
                    null,
                    mft,
                    scale,
                    0.0,
                    0.0);
        }
        textBox.setCurrentTextAttributes(attr);
    }

    /**
     * Clears the unset bits and then ORs in the set bits of the current style, then gets the
     * matching font from the document. A result equal to the default font is passed as null so it
     * is stored as default.
     */
    private void setFontStyle(int set, int unset, int setflags) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont defaultFont = text.getDefaultFont();
        MFont mft = (attr != null)?attr.getBaseFont():null;
        if (mft == null) {
            mft = defaultFont;
        }
        int style = (mft.getStyle() & ~unset) | set;
        mft = text.reuseFont(mft.getFamily(), style, mft.getSizeDouble());
        if (mft.equals(defaultFont)) {
            mft = null;
        }
        textBox.setCurrentFont(mft, setflags);
    }

    /**
     * getResource returns null for a missing path, and the ImageIcon constructor then fails, so
     * every icon path must exist on the classpath.
     */
    private Icon createImageIcon(String path, String description) {
        return new ImageIcon(getClass().getResource(path), description);
    }

    private void restoreKeyboardFocus() {
        // Deferred with invokeLater so the focus request runs after the current event and any
        // popup closing have been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                sketchPanel.requestKeyboardFocus();
            }
        });
    }
}
