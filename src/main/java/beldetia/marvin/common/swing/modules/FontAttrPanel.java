/*
 * Builds a Swing panel for picking font family, size, style, text colour and, optionally,
 * horizontal and vertical alignment, and records which of these the user actually changed. The
 * constructor lays out a font sub-panel, a colour sub-panel, an optional alignment sub-panel and a
 * message sub-panel in one GridBagLayout, with the opts bit flags deciding which controls appear.
 * Family and size are delegated to FontFamilySizeComponents; style, colour and alignment events
 * come back through actionPerformed. That method sets a per-attribute changed flag on the first
 * real change and marks the matching label through FontFamilySizeComponents.setProp. Callers read
 * the selected values and the changed flags through the getters afterwards.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * <BR>Displays/selects the font attributes: font
 * name, bold, italic etc.; also displays color chooser
 * panel.
 */
public class FontAttrPanel extends JPanel implements ActionListener {
    /**
     * Option bits, combined with bitwise OR into the constructor's opts; F_NO_STYLE leaves the
     * style controls out of the layout, F_COLOR adds the colour controls and F_ALIGNMENT adds the
     * alignment row.
     */
    static public final int F_NO_STYLE = 1;
    static public final int F_COLOR = 1 << 1;
    /** Draw the Font panel in one line. */
    static public final int F_FONT_LINE = 1 << 2;
    static public final int F_ALIGNMENT = 1 << 3;
    
    /**
     * Loaded once for every instance and for the static button factories; the static block below
     * guarantees it is non-null, because a missing bundle ends the process.
     */
    private static final ResourceBundle RESOURCES;
    private static final String[] FONT_STYLES;
    private static final String[] HALIGNMENTS;
    private static final String[] VALIGNMENTS;
    
    static {
        // System.exit stops the JVM, so rc can't reach the getString calls below as null.
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(FontAttrPanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("FontAttrPanel.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
        // The index doubles as the style value: 0 plain, 1 bold, 2 italic and 3 bold-italic match
        // java.awt.Font PLAIN, BOLD, ITALIC and BOLD|ITALIC, which is why getSelectedFont can pass
        // the combo index straight through.
        FONT_STYLES = new String[4];
        FONT_STYLES[0] = rc.getString("fontStyle.Plain");
        FONT_STYLES[1] = rc.getString("fontStyle.Bold");
        FONT_STYLES[2] = rc.getString("fontStyle.Italic");
        FONT_STYLES[3] = rc.getString("fontStyle.BoldItalic");
        
        // Slots are filled out of order, but the positions are what matter: getSelectedHalign
        // returns 0 for left, 1 for centre and 2 for right, and the vertical array uses 0 top, 1
        // centre, 2 bottom.
        HALIGNMENTS = new String[3];
        HALIGNMENTS[0] = rc.getString("alignment.left");
        HALIGNMENTS[2] = rc.getString("alignment.right");
        HALIGNMENTS[1] = rc.getString("alignment.center");
        VALIGNMENTS = new String[3];
        VALIGNMENTS[0] = rc.getString("alignment.top");
        VALIGNMENTS[2] = rc.getString("alignment.bottom");
        VALIGNMENTS[1] = rc.getString("alignment.center");
    }
    
    private String panelTitle;
    
    private FontFamilySizeComponents fontFamilySizeComps;
    
    // Style of the font
    private JLabel fontStyleLabel;
    /**
     * Last index accepted for the style combo; an event whose index equals it is ignored, so
     * re-selecting the same entry is not counted as a change.
     */
    private int lastStyleVal;
    private JComboBox fontStyleCombo;
    private String defaultFontType;
    /**
     * Becomes true on the first real user change and is never cleared afterwards;
     * isFontStyleChanged reports it.
     */
    private boolean fontStyleSet = false;
    
    //colorbutton, text label, reset button
    private JLabel textColorLabel;
    private JButton textColorButton;
    /**
     * Current text colour; may be null, and the reset button sets it to null.
     */
    private Color textColorVal;
    private boolean textColorSet = false;
    private JButton resetColorButton;
    private JLabel alignLabel;
    private JComboBox halignCombo;
    private boolean halignSet = false;
    private int lastHalignVal;
    private JComboBox valignCombo;
    private boolean valignSet = false;
    private int lastValignVal;
    
    
    /**
     * The message component parameter allows displaying
     * extra controls in the panel.
     *
     * @param title The panel title
     * @param opts The panel options
     * @param fontFamily The font family name to display
     * @param style The font style to display
     * @param size The font size to display
     * @param color The text color to display, maybe null if
     * F_COLOR not specified
     * @param messageComponent Extra component displayed vertically
     * at the panel right part
     */
    public FontAttrPanel(String title, int opts,
            String fontFamily, int style, double size,
            Color color, int halign, int valign,
            Component messageComponent) {
        
        // Kept so setPanelEnabled can redraw the titled border with the same title.
        panelTitle = title;
        if (title != null) {
            SwingUtil.decorateSubPanel(this, title);
        }
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        
        // The font panel spans two columns and two rows, so the panels placed after it must start
        // to its right.
        JPanel fpanel = createFontPanel(opts, fontFamily, size, style);
        GridBagConstraints gbc=SwingUtil.createTopLeftConstraints();
        gbc.gridwidth=2;
        gbc.gridheight=2;
        gbl.setConstraints(add(fpanel), gbc);
        
        // createColorPanel edits gbc in place: with F_COLOR it shrinks the span to one cell, adds
        // a left inset and moves gridx two columns right. Without F_COLOR gbc is left as is, so
        // the empty colour panel takes the font panel's constraints.
        JPanel cpanel = createColorPanel(opts, color, gbc);
        gbl.setConstraints(add(cpanel), gbc);
        
        // The remaining panels sit in column 2, one row further down, and take all spare space
        // through the weights and BOTH fill.
        gbc.fill=gbc.BOTH;
        gbc.gridwidth=1;
        gbc.gridheight=1;
        gbc.weightx=1;
        gbc.weighty=1;
        gbc.gridy++;
        gbc.gridx=2;
        
        // gridy advances only when the alignment row exists, so the message panel always lands in
        // the next free row.
        if ((opts & F_ALIGNMENT) != 0) {
            JPanel apanel=createAlignPanel(opts, halign, valign);
            gbl.setConstraints(add(apanel), gbc);
            gbc.gridy++;
        }
        
        // Added even when messageComponent is null; in that case it is just an empty panel.
        JPanel msgpanel = createMessagePanel(messageComponent);
        gbl.setConstraints(add(msgpanel), gbc);
    }
    
    
    /**
     * Lays the family and size components out in one row, then puts the style label and combo
     * either at the end of that row (F_FONT_LINE) or on a new row below.
     */
    private JPanel createFontPanel(int opts,
            String fontFamily, double size, int style) {
        ResourceBundle rc = RESOURCES;
        
        // Font family and size
        JPanel fpanel = new JPanel();
        GridBagLayout fgbl = new GridBagLayout();
        GridBagConstraints fgbc=SwingUtil.createTopLeftConstraints();
        fpanel.setLayout(fgbl);
        fgbc.insets.right=10;
        
        fontFamilySizeComps = new FontFamilySizeComponents(
                rc.getString("fontLabel"), fontFamily,
                rc.getString("fontSizeLabel"), size);
        JComponent[] comps=fontFamilySizeComps.getJComponents();
        
        // Each component returned by FontFamilySizeComponents gets the next column of the same
        // row.
        for(int i = 0; i < comps.length; i++) {
            fgbl.setConstraints(fpanel.add(comps[i]),fgbc);
            fgbc.gridx++;
        }
        
        // Style
        fontStyleCombo = new JComboBox(FONT_STYLES);
        // lastStyleVal is set and the index selected before the listener is added, so the initial
        // selection records no change; JComboBox rejects an index outside 0..3 with
        // IllegalArgumentException.
        lastStyleVal=style;
        fontStyleCombo.setSelectedIndex(style);
        fontStyleCombo.setActionCommand("fontStyle");
        fontStyleCombo.addActionListener(this);
        // The combo is created and listened to even with F_NO_STYLE, so getSelectedStyle and
        // setSelectedStyle still work; only its layout is skipped, and fontStyleLabel then stays
        // null.
        if ((opts & F_NO_STYLE) == 0) {
            fontStyleLabel = new JLabel(rc.getString("fontStyleLabel"));
            if ((opts & F_FONT_LINE) != 0){
                fgbc.gridx++;
            } else {
                // On its own row the label stretches and is right-aligned, so its text sits just
                // left of the combo.
                fgbc.gridx=0;
                fgbc.gridy++;
                fgbc.insets.top=5;
                fgbc.fill=fgbc.HORIZONTAL;
                fgbc.weightx=1;
                fontStyleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            fgbl.setConstraints(fpanel.add(fontStyleLabel), fgbc);
            fgbc.gridx++;
            
            // Reset so the combo keeps its preferred size instead of inheriting the label's
            // stretch.
            fgbc.fill=GridBagConstraints.NONE;
            fgbc.weightx=0;
            fgbl.setConstraints(fpanel.add(fontStyleCombo), fgbc);
        }
        
        return fpanel;
    }
    /**
     * The colour button is always created, so setTextColor and getSelectedColor work without
     * F_COLOR. The reset button is created only with F_COLOR and stays null otherwise, which
     * setPanelEnabled checks for.
     */
    private JPanel createColorPanel(int opts, Color color,
            GridBagConstraints gbc) {
        ResourceBundle rc = RESOURCES;
        
        JPanel cpanel = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();
        GridBagConstraints cgbc=SwingUtil.createTopLeftConstraints();
        cgbc.insets.right=10;
        cpanel.setLayout(cgbl);
        textColorLabel = new JLabel(rc.getString("colorLabel"));
        textColorVal = color;
        textColorButton =
                createColorChooser(this, "textColor", textColorVal);
        textColorSet = false;
        if ((opts & F_COLOR) != 0){
            gbc.gridwidth=1;
            gbc.gridheight=1;
            
            // Label, button and reset button take consecutive columns starting one right of the
            // initial cell; the reset button's weights absorb the spare space.
            cgbc.gridx++;
            cgbc.insets.top=0;
            
            gbc.insets.left = 10;
            gbc.gridx += 2;
            cgbl.setConstraints(cpanel.add(textColorLabel),cgbc);
            cgbc.gridx++;
            cgbl.setConstraints(cpanel.add(textColorButton),cgbc);
            cgbc.gridx++;
            cgbc.weightx=1;
            cgbc.weighty=1;
            resetColorButton=createResetColorButton(this, "resetTextColor");
            cgbl.setConstraints(cpanel.add(resetColorButton),cgbc);
        }
        return cpanel;
    }
    
    /**
     * Both change flags are cleared here; as with the style combo, the value is recorded and
     * selected before the listener is added, and indexes must be in 0..2.
     */
    private JPanel createAlignPanel(int opts, int halign, int valign) {
        ResourceBundle rc = RESOURCES;
        
        // Horizontal and vertical alignment
        JPanel fpanel = new JPanel();
        GridBagLayout fgbl = new GridBagLayout();
        GridBagConstraints fgbc=SwingUtil.createTopLeftConstraints();
        fpanel.setLayout(fgbl);
        halignSet=false;
        valignSet=false;
        fgbc.insets.right=10;
        fgbc.insets.top=5;
        halignCombo = new JComboBox(HALIGNMENTS);
        lastHalignVal=halign;
        halignCombo.setSelectedIndex(halign);
        halignCombo.setActionCommand("halign");
        halignCombo.addActionListener(this);
        valignCombo = new JComboBox(VALIGNMENTS);
        lastValignVal=valign;
        valignCombo.setSelectedIndex(valign);
        valignCombo.setActionCommand("valign");
        valignCombo.addActionListener(this);
        alignLabel = new JLabel(rc.getString("alignLabel"));
        fgbl.setConstraints(fpanel.add(alignLabel), fgbc);
        fgbc.gridx++;
        fgbc.fill=GridBagConstraints.NONE;
        fgbc.weightx=0;
        fgbl.setConstraints(fpanel.add(halignCombo), fgbc);
        fgbc.gridx++;
        fgbl.setConstraints(fpanel.add(valignCombo), fgbc);
        
        return fpanel;
    }
    
    /**
     * Places the caller's component at the bottom-right of its cell and copies this panel's
     * colours onto it so it matches the background.
     */
    private static JPanel createMessagePanel(Component comp) {
        JPanel p=new JPanel();
        GridBagLayout gbl=new GridBagLayout();
        p.setLayout(gbl);
        
        if (comp!=null) {
            GridBagConstraints gbc=new GridBagConstraints();
            gbc.gridx=0;
            gbc.gridy=0;
            gbc.weightx=1;
            gbc.weighty=1;
            gbc.anchor=GridBagConstraints.SOUTHEAST;
            comp.setBackground(p.getBackground());
            comp.setForeground(p.getForeground());
            gbl.setConstraints(p.add(comp),gbc);
        }
        
        return p;
    }

    /**
     * Dispatches on the action command set on each combo and button. For a combo, only the first
     * selection that differs from the recorded value counts: style starts at 0, picking 1 sets
     * lastStyleVal to 1 and the flag, and later picks change neither.
     */
    public void actionPerformed(ActionEvent ev) {
        ev.getSource();
        String cmd=ev.getActionCommand();
        if(cmd.equals("fontStyle")){
            if(fontStyleSet == false &&
                    lastStyleVal != fontStyleCombo.getSelectedIndex()){
                lastStyleVal = fontStyleCombo.getSelectedIndex();
                fontStyleSet = true;
                FontFamilySizeComponents.setProp(fontStyleLabel);
            }
        } else if (cmd.equals("textColor")) {
            // The dialog opens on the current colour, or white when none is set; Cancel returns
            // null and leaves the colour as it was.
            Color c=JColorChooser.showDialog(this,
                    MolPanel.getColorChooserTitle(),
                    textColorVal != null ? textColorVal : Color.WHITE);
            if (c != null) {
                setTextColorProp(c);
            }
        } else if (cmd.equals("resetTextColor")) {
            // Reset stores null through the same path as a chosen colour, so it also counts as a
            // colour change.
            setTextColorProp(null);
        } else if (cmd.equals("halign")) {
            // The horizontal and vertical branches both mark the same alignLabel, since one label
            // covers both combos.
            if(halignSet == false &&
                    lastHalignVal != halignCombo.getSelectedIndex()) {
                lastHalignVal = halignCombo.getSelectedIndex();
                halignSet = true;
                FontFamilySizeComponents.setProp(alignLabel);
            }
        } else if (cmd.equals("valign")) {
            if(valignSet == false &&
                    lastValignVal != valignCombo.getSelectedIndex()) {
                lastValignVal = valignCombo.getSelectedIndex();
                valignSet = true;
                FontFamilySizeComponents.setProp(alignLabel);
            }
        }
    }       
    
    public String getSelectedFontFamily() {
        return fontFamilySizeComps.getSelectedFontFamily();
    }
    
    /** Sets the font family label on the panel. */
    public void setFontFamilyLabel(String s) {
        fontFamilySizeComps.setFontFamilyLabel(s);
    }
    /** Sets the tooltip of the font family edit field. */
    public void setFontFamilyToolTip(String s) {
        fontFamilySizeComps.setFontFamilyToolTip(s);
    }
    /** Sets the label of the font size field. */
    public void setSizeLabel(String s) {
        fontFamilySizeComps.setSizeLabel(s);
    }
    /** Sets the tooltip of the font size field. */
    public void setSizeToolTip(String s) {
        fontFamilySizeComps.setSizeToolTip(s);
    }
    
    public void setSelectedFontFamily(String name) {
        fontFamilySizeComps.setSelectedFontFamily(name);
    }
    
    public int getSelectedStyle() {
        return fontStyleCombo.getSelectedIndex();
    }

    /**
     * Updating lastStyleVal first means the action event fired by setSelectedIndex sees no
     * difference, so a programmatic change doesn't set the changed flag.
     */
    public void setSelectedStyle(int style) {
        lastStyleVal = style;
        fontStyleCombo.setSelectedIndex(style);
    }
    public String getSelectedStyleStr() {
        return (String)fontStyleCombo.getSelectedItem();
    }
    /**
     * Selects only when the string equals one of the combo items; otherwise the selection stays.
     * lastStyleVal is not updated here, so this selection is compared against the old value in
     * actionPerformed.
     */
    public void setSelectedStyleStr(String str) {
        for (int i=0; i < fontStyleCombo.getItemCount(); ++i) {
            if (fontStyleCombo.getItemAt(i).equals(str)) {
                fontStyleCombo.setSelectedItem(str);
            }
        }
    }
    
    public double getSelectedSize() {
        return fontFamilySizeComps.getSelectedSize();
    }
    
    public void setSelectedSize(double size) {
        fontFamilySizeComps.setSelectedSize(size);
    }
    
    /**
     * The style index is passed as the Font style constant, e.g. index 3 gives a bold-italic font.
     */
    public Font getSelectedFont() {
        return fontFamilySizeComps.getSelectedFont(getSelectedStyle());
    }

    public Color getSelectedColor() {
        return textColorVal;
    }
    
    /**
     * Changes only the stored value: the button background and the changed flag are left as they
     * are.
     */
    public void setSelectedColor(Color c) {
        textColorVal = c;
    }
    
    public boolean isFontFamilyChanged() {
        return fontFamilySizeComps.isFontFamilyChanged();
    }
    
    public boolean isFontStyleChanged() {
        return fontStyleSet;
    }
    
    public boolean isFontSizeChanged() {
        return fontFamilySizeComps.isFontSizeChanged();
    }
    
    public boolean isColorChanged() {
        return textColorSet;
    }
    
    public int getSelectedHalign() {
        return halignCombo.getSelectedIndex();
    }
    public boolean isHalignChanged() {
        return halignSet;
    }
    public int getSelectedValign() {
        return valignCombo.getSelectedIndex();
    }
    public boolean isValignChanged() {
        return valignSet;
    }
    
    /** Creates colorchooser button. */
    public static JButton createColorChooser(ActionListener l, String cmd,
            Color c) {
        // Static, so other panels can build the same button with their own listener and command;
        // the button's background shows the given colour.
        ResourceBundle rc = RESOURCES;
        JButton b=new JButton(rc.getString("colorChoose"));
        b.setToolTipText(rc.getString("colorChooseToolTip"));
        b.setActionCommand(cmd);
        b.addActionListener(l);
        b.setIcon(new ImageIcon(FontAttrPanel.class.
                getResource("/beldetia/icons/marvin/color16.png")));
        b.setBackground(c);
        return b;
    }
    
    /** Creates colorchooser reset button. */
    public static JButton createResetColorButton(ActionListener l, String cmd) {
        return createResetButton(l, cmd,
                RESOURCES.getString("colorResetToolTip"));
    }
    
    /**
     * Shared by the reset-button factories: a localized "reset" label plus the caller's tooltip,
     * command and listener.
     */
    private static JButton createResetButton(ActionListener l,
            String cmd, String tip) {
        ResourceBundle rc = RESOURCES;
        JButton b = new JButton(rc.getString("reset"));
        b.setActionCommand(cmd);
        b.setToolTipText(tip);
        b.addActionListener(l);
        return b;
    }
    
    /** Sets the text color, sets the unset property. */
    public void setTextColorProp(Color c) {
        if (textColorButton != null) {
            textColorVal = c;
            textColorButton.setBackground(c);
            if (!textColorSet) {
                textColorSet = true;
                FontFamilySizeComponents.setProp(textColorLabel);
            }
        }
    }
    
    /** Sets the text color, no property change. */
    public void setTextColor(Color c) {
        if (textColorButton != null) {
            textColorVal = c;
            textColorButton.setBackground(c);
        }
    }
    
    /** Enables/disables the panel. */
    public void setPanelEnabled(boolean enabled) {
        setEnabled(enabled);
        if (!enabled) {
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(
                    null, panelTitle, TitledBorder.LEADING, 
                    TitledBorder.TOP, null, Color.gray),
                    BorderFactory.createEmptyBorder(0,5,5,5)));
        } else {
            SwingUtil.decorateSubPanel(this, panelTitle);
        }
        int compn = getComponentCount();
        for (int i=0; i < compn; ++i) {
            Component c = getComponent(i);
            c.setEnabled(enabled);
        }
        JComponent[] jcs = fontFamilySizeComps.getJComponents();
        for (int i=0; i < jcs.length; ++i) {
            JComponent jcp = jcs[i];
            int jcpn = jcp.getComponentCount();
            for (int j=0; j < jcpn; ++j) {
                Component c = jcp.getComponent(j);
                c.setEnabled(enabled);
            }
            jcp.setEnabled(enabled);
        }
        if(fontStyleLabel != null) {
            fontStyleLabel.setEnabled(enabled);
        }
        fontStyleCombo.setEnabled(enabled);
        textColorLabel.setEnabled(enabled);
        textColorButton.setEnabled(enabled);
        if(resetColorButton != null) {
            resetColorButton.setEnabled(enabled);
        }
        if(alignLabel != null) {
            alignLabel.setEnabled(enabled);
        }
        if(halignCombo != null) {
            halignCombo.setEnabled(enabled);
        }
        if(valignCombo != null) {
            valignCombo.setEnabled(enabled);
        }
    }
}
