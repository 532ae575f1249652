/*
 * Pairs a font family combo box, filled from the fonts installed in the local graphics
 * environment, with a font size combo box over a fixed list of point sizes, each with an optional
 * label. When code sets a selection, this object is detached as the combos' listener, so only user
 * picks reach actionPerformed. actionPerformed stars the label at the first user change and relays
 * every event to outside listeners. After each pick a background thread waits for the popup to
 * close and then sends one more event on the Swing event thread.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.GraphicsUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * This class contains two Swing components to select the family and size of a font: a JComboBox with all the
 * existing font families, and another one with the common font sizes between 5 and 96 points.
 */

public class FontFamilySizeComponents implements ActionListener {
    /**
     * Loaded once in the static block, which exits the process if the bundle is missing, so later
     * getString calls always have a bundle.
     */
    private static final ResourceBundle RESOURCES;
    private static final String[] FONT_SIZE_STRINGS;
    private static final int[] FONT_SIZE_VALUES;
    /**
     * Maps family, style and size to a Font, so repeated getSelectedFont calls for the same choice
     * return one instance; entries stay for the life of this object.
     */
    private Hashtable fontHash;

    static
    {
	ResourceBundle rc = null;
	try
	{
	    rc = MolPanel.getResourceBundle(FontFamilySizeComponents.class.getName());
	}
	catch (MissingResourceException ex)
	{
	    System.err.println("FontFamilySizeComponents.properties not found");
	    System.exit(1);
	}
	RESOURCES = rc;

	// The list must stay ascending, because setSelectedSize inserts an unlisted size before the
	// first larger entry.
	StringTokenizer st = new StringTokenizer("5 6 7 8 9 10 11 12 13 14 15 16 18 20 22 24 26 28 32 36 40 44 48 54 60 66 72 80 88 96");
	int n = st.countTokens();
	FONT_SIZE_STRINGS = new String[n];
	FONT_SIZE_VALUES = new int[n];
	for (int i = 0; i < n; i++)
	{
	    String s = st.nextToken();
	    FONT_SIZE_STRINGS[i] = s;
	    FONT_SIZE_VALUES[i] = Integer.parseInt(s);
	}
    }


    private JLabel fontFamilyLabel;
    private JComboBox fontFamilyCombo;
    private String lastFontFamilyVal;
    private JLabel fontSizeLabel;
    private JComboBox fontSizeCombo;
    private String lastFontSizeStr;
    /**
     * Each flag turns true at the first user change and is never reset, so each label gets its
     * asterisk only once.
     */
    private boolean fontFamilySet = false;
    private boolean fontSizeSet = false;

    private EventListenerList actionListeners = new EventListenerList();

    public FontFamilySizeComponents(String fontlabel, String family, String sizelabel, double size)
    {
	ResourceBundle rc = RESOURCES;

	fontHash = new Hashtable();

	fontFamilyLabel = (fontlabel != null) ? new JLabel(fontlabel) : null;
	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	DefaultComboBoxModel model = new DefaultComboBoxModel(ge.getAvailableFontFamilyNames());
	fontFamilyCombo = new JComboBox(model);
	// This runs before this object is added as a listener, and setSelectedSize detaches the
	// listener itself, so neither initial choice counts as a user change.
	selectFontFamily(family);
	fontFamilyCombo.setToolTipText(rc.getString("fontFamilyToolTip"));
	fontFamilyCombo.setActionCommand("fontFamily");
	fontFamilyCombo.addActionListener(this);

	fontSizeLabel = (sizelabel != null) ? new JLabel(sizelabel) : null;
	fontSizeCombo = new JComboBox(FONT_SIZE_STRINGS);
	fontSizeCombo.setToolTipText(rc.getString("fontSizeToolTip"));
	fontSizeCombo.setActionCommand("fontSize");
	fontSizeCombo.addActionListener(this);
	setSelectedSize(size);
    }

    public JComponent[] getJComponents()
    {
	// There are always two combos, plus one slot per non-null label, giving 2 to 4 entries in
	// label, family, label, size order.
	int n = 2;
	if (fontFamilyLabel != null) n++;
	if (fontSizeLabel != null) n++;

	JComponent[] comps = new JComponent[n];
	int k = 0;
	if (fontFamilyLabel != null) comps[k++] = fontFamilyLabel;
	comps[k++] = fontFamilyCombo;
	if (fontSizeLabel != null) comps[k++] = fontSizeLabel;
	comps[k] = fontSizeCombo;

	return comps;
    }

    private double[] getFontSizes()
    {
	// Reads the live items rather than the static table, so it includes sizes that setSelectedSize
	// inserted earlier.
	int n = fontSizeCombo.getItemCount();
	double[] sizes = new double[n];
	for (int i=0; i<n; i++)
	{
	    String s = (String)fontSizeCombo.getItemAt(i);
	    sizes[i] = Double.valueOf(s).doubleValue();
	}
	return sizes;
    }

    public void actionPerformed(ActionEvent ev)
    {
	ev.getSource();
	String cmd = ev.getActionCommand();

	if (cmd.equals("fontFamily"))
	{
	    // Both branches fire to outside listeners on every event, but only the first differing
	    // selection sets the changed flag and stars the label.
	    if (!fontFamilySet && lastFontFamilyVal != fontFamilyCombo.getSelectedItem())
	    {
		lastFontFamilyVal = (String)fontFamilyCombo.getSelectedItem();
		fontFamilySet = true;
		setProp(fontFamilyLabel);
	    }
	    fireActionPerformed(cmd);
	    startWatchingPopup(fontFamilyCombo);
	}
	else if (cmd.equals("fontSize"))
	{
	    if (!fontSizeSet && lastFontSizeStr != fontSizeCombo.getSelectedItem())
	    {
		lastFontSizeStr = (String)fontSizeCombo.getSelectedItem();
		fontSizeSet = true;
		setProp(fontSizeLabel);
	    }
	    fireActionPerformed(cmd);
	    startWatchingPopup(fontSizeCombo);
	}
    }

    public void setFontFamilyLabel(String s)
    {
	if (fontFamilyLabel != null) fontFamilyLabel.setText(s);
    }

    public void setFontFamilyToolTip(String s)
    {
	fontFamilyCombo.setToolTipText(s);
    }

    public void setSizeLabel(String s)
    {
	if (fontSizeLabel != null) fontSizeLabel.setText(s);
    }

    public void setSizeToolTip(String s)
    {
	fontSizeCombo.setToolTipText(s);
    }

    public String getSelectedFontFamily()
    {
	return (String)fontFamilyCombo.getSelectedItem();
    }

    public void setSelectedFontFamily(String name)
    {
	// Detaching around the change keeps a selection made by code from counting as a user edit or
	// reaching outside listeners. A name not in the model falls back to the first family.
	fontFamilyCombo.removeActionListener(this);
	selectFontFamily(name);
	fontFamilyCombo.addActionListener(this);
    }
    
    private void selectFontFamily(String family)
    {
        boolean familyAvailable = ((DefaultComboBoxModel)fontFamilyCombo.getModel()).getIndexOf(family) != -1;
        lastFontFamilyVal = familyAvailable ? family : fontFamilyCombo.getModel().getElementAt(0).toString();
        fontFamilyCombo.setSelectedItem(lastFontFamilyVal);
    }

    public double getSelectedSize()
    {
	String s = (String)fontSizeCombo.getSelectedItem();
	return (s != null) ? Double.valueOf(s).doubleValue() : 0.0;
    }

    public void setSelectedSize(double size)
    {
	// Zero or a negative size clears the selection, after which getSelectedSize returns 0.0.
	if (size <= 0)
	{
	    lastFontSizeStr = null;
	    fontSizeCombo.removeActionListener(this);
	    fontSizeCombo.setSelectedIndex(-1);
	    fontSizeCombo.addActionListener(this);
	    return;
	}

	String sizestr = formatFontSize(size);
	lastFontSizeStr = sizestr;
	int n = fontSizeCombo.getItemCount();
	double[] sizes = getFontSizes();

	for (int i=0; i<n; i++)
	{
	    if (sizes[i] == size)
	    {
		fontSizeCombo.removeActionListener(this);
		fontSizeCombo.setSelectedIndex(i);
		fontSizeCombo.addActionListener(this);
		return;
	    }
	}

	// An unlisted size is inserted in order. For example, 17 goes before 18 at index 12, and 12.5,
	// formatted "12.5", goes before 13 at index 8.
	for (int i=0; i<n; i++)
	{
	    if (size < sizes[i])
	    {
		fontSizeCombo.insertItemAt(sizestr, i);
		fontSizeCombo.removeActionListener(this);
		fontSizeCombo.setSelectedIndex(i);
		fontSizeCombo.addActionListener(this);
		return;
	    }
	}

	// A size larger than every entry, such as 100, is appended. sizes.length is the old item
	// count, so it is the index of the new last item.
	fontSizeCombo.addItem(sizestr);
	fontSizeCombo.removeActionListener(this);
	fontSizeCombo.setSelectedIndex(sizes.length);
	fontSizeCombo.addActionListener(this);
    }

    public Font getSelectedFont(int style)
    {
	String name = getSelectedFontFamily();
	double size = getSelectedSize();
	// The size is a double, so family "Serif", style 1 and size 12 give the key "Serif-1-12.0".
	String key = name + "-" + style + "-" + size;
	Font f = (Font)fontHash.get(key);
	if (f == null)
	{
	    f = GraphicsUtil.newFont(name, style, (float)size);
	    fontHash.put(key, f);
	}
	return f;
    }

    public boolean isFontFamilyChanged()
    {
	return fontFamilySet;
    }

    public boolean isFontSizeChanged()
    {
	return fontSizeSet;
    }


    private void fireActionPerformed(String propname)
    {
	Object[] listeners = actionListeners.getListenerList();
	ActionEvent ev = null;
	// EventListenerList keeps class and listener pairs in one flat array, so the loop steps by two
	// from the last pair and notifies the most recently added listener first. A single event,
	// whose source is this object, is created on first use and shared by all listeners.
	for (int i = listeners.length-2; i >= 0; i-=2)
	{
	    if (listeners[i] == ActionListener.class)
	    {
		if (ev == null) ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, propname, 0);
		((ActionListener)listeners[i+1]).actionPerformed(ev);
	    }
	}
    }

    public void addActionListener(ActionListener l)
    {
	actionListeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
	actionListeners.remove(ActionListener.class, l);
    }

    public static String formatFontSize(double pt)
    {
	double ipt = Math.round(pt);
	// Whole values print without a decimal point, for example 12.0 gives "12". Other values keep
	// up to three fractional digits, with a dot as decimal separator.
	if (ipt == pt) return String.valueOf((int)ipt);

	NumberFormat fmt = NumberFormat.getInstance(Locale.US);
	// Digits beyond the third are rounded, so 10.1234 formats as "10.123".
	fmt.setMaximumFractionDigits(3);
	return fmt.format(pt);
    }

    static void setProp(JLabel l)
    {
	if (l != null)
	{
	    String s = l.getText();
	    // Wraps the current text in HTML behind a small asterisk, then repacks the enclosing
	    // window, if there is one, so the wider label fits.
	    l.setText("<html><small>*</small>" + s + "</html>");
	    Window w = findWindow(l);
	    if (w != null) w.pack();
	}
    }

    private static Window findWindow(Component p)
    {
	while (p != null && !(p instanceof Window)) p = p.getParent();
	return (Window)p;
    }

    private void startWatchingPopup(final JComboBox combo)
    {
	Thread t = new Thread(new Runnable() {
		public void run()
		{
		    // Polls the popup every 100 ms on this thread, then hands the fire step to the Swing
		    // event thread through invokeLater.
		    try
		    {
			while (combo.isPopupVisible()) Thread.sleep(100);
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
				    fireActionPerformed("fontFamilySizePopupClosed");
				}
			    });
		    }
		    catch (InterruptedException ex) {}
		}
	    });
	t.start();
    }
}
