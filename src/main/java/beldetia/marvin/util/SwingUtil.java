package beldetia.marvin.util;

import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;

/**
* This class provides some static methods which
* may help in the construction of a swing-based GUI.
*/
public class SwingUtil implements Serializable, ActionListener {

    //--------------------------------------------------------------------------

    private static boolean inApplet = false;

    //--------------------------------------------------------------------------

    private static boolean inMacOS = false;

    static {
	// Matches any os.name containing "Mac OS", so both "Mac OS X" and older names switch on the
	// extra ctrl shortcuts in initCtrlShortcutForMac.
	inMacOS = System.getProperty("os.name").indexOf("Mac OS") >= 0;
    }

    /**
    * Marks the application run as an applet.
    * By default it is assumed the standalone mode.
    */

    public static void initInApplet() {
        // Flips the shortcut modifier logic in getCommandKeyStroke and initCtrlShortcutForMac; it
        // is never reset, so call it once before menus are built.
        inApplet = true;
    }

    //--------------------------------------------------------------------------

    private transient JMenuItem menuItemToInitCtrlShortcutForMac;

    /**
     * Only built by initCtrlShortcutForMac as the listener for the alternate key stroke; the item
     * is what actionPerformed clicks.
     */
    private SwingUtil(JMenuItem mi) {
	menuItemToInitCtrlShortcutForMac = mi;
    }

    //--------------------------------------------------------------------------

    /**
    * Finds out the proper key stroke for a command button
    * accelerated by pressing the given key.
    */

    public static KeyStroke getCommandKeyStroke(int key) {
        // On Mac this mask is META (command), elsewhere usually CTRL.
        int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // Applets on Mac get CTRL as the primary modifier; initCtrlShortcutForMac then adds META
        // as the alternative, the reverse of standalone mode.
        if (mod == InputEvent.META_MASK && inApplet) {
            // in applets the meta shortcut is replaced by ctrl
            mod = InputEvent.CTRL_MASK;
        }
        return KeyStroke.getKeyStroke(key, mod);
    }

    //--------------------------------------------------------------------------

    /**
     * Creates a JMenuItem (JMenuItem by default).
     * <ul>
     *     <li> Sets the text from the resource bundle.
     *     <li> If mnemo is true, also sets the mnemonic given in the resource bundle.
     * </ul>
     *     
     * @param rc the source
     * @param key the id of the item's text
     * @param what the class of the item
     * @param mnemo do we set a mnemonic?
     */
    public static JMenuItem createMenuItem(ResourceBundle rc, String key,
	    Class what, boolean mnemo) {
	try {
	    // Needs a public no-arg constructor and a JMenuItem subclass; any failure, including a
	    // missing resource key, yields null instead of an exception.
	    JMenuItem mi = (JMenuItem) what.newInstance();
	    initButton(mi, rc, key, mnemo);
	    return mi;
	}
	catch (Exception ex) {
	    return null;
	}
    }

    //--------------------------------------------------------------------------

    /**
    * Classical form, default jmenuitem
    */

    public static JMenuItem createMenuItem(ResourceBundle rc, String key,
	    boolean mnemo) {
	return createMenuItem(rc, key, JMenuItem.class, mnemo);
    }

    //--------------------------------------------------------------------------

    /**
    * Classical form, elementary jmenuitem, with mnemonic
    */

    public static JMenuItem createMenuItem(ResourceBundle rc, String key) {
	return createMenuItem(rc, key, JMenuItem.class, true);
    }

    //--------------------------------------------------------------------------

    /**
    * Classical form, elementary jmenu, with mnemonic
    */

    public static JMenu createMenu(ResourceBundle rc, String key) {
	// A null from a failed creation casts to null here, so callers still must check.
	return (JMenu) createMenuItem(rc, key, JMenu.class, true);
    }

    //--------------------------------------------------------------------------

    /**
    * Classical form, elementary jmenu
    */

    public static JMenu createMenu(ResourceBundle rc, String key, boolean mnemo) {
	return (JMenu) createMenuItem(rc, key, JMenu.class, mnemo);
    }

    //--------------------------------------------------------------------------

    /**
    * Initailizes a AbstractButton (JButton, JCheckBox...)
    * (displayed name, the mnemonic, etc.).
    * with mnemonic.
    */

    public static void initButton(AbstractButton b, ResourceBundle rc, String key) {
	initButton(b, rc, key, true);
    }
    
    //--------------------------------------------------------------------------

    /**
     * Initializes a button with the given resource key (+ mnemonic).
     */

    public static void initButton(AbstractButton b, ResourceBundle rc,
	    String key, boolean mnemo) {
	String label = rc.getString(key);
	// A label of the form 'X'Text sets mnemonic X and text "Text", e.g. "'F'File" gives text
	// "File" and mnemonic F. Length must exceed 3, so "'F'" alone stays literal text.
	if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
	    b.setText(label.substring(3));
	    if (mnemo) {
		b.setMnemonic(label.charAt(1));
	    }
	}
	else {
	    b.setText(label);
	}
        // Runs after the text is set; an accelerator must already be on the item for the Mac
        // alternative to be registered, so call setAccelerator before this.
        if (b instanceof JMenuItem) {
	    initCtrlShortcutForMac((JMenuItem) b);
        }
    }
    
    //--------------------------------------------------------------------------

    /**
     * Initializes an action from a resource key, method coordinates the
     * label text (+ its possible mnemonic char) in other languages,
     * because such strings are in the resource bundle only, these has to
     * be translated, not the original values of the actual action (that is
     * hard to be localized).
     *
     * @param action the Action
     * @param rc the source
     * @param key the id of the item's text
     * @param accel the GetCommandKeyStroke(KeyEvent.VK_...) or some
     *             default= null;
     */

    public static void initAction(Action action, ResourceBundle rc, 
	String key, KeyStroke accel) {
	String label = rc.getString(key);
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
	    action.putValue(Action.NAME, label.substring(3));
	    // Upper-cased because mnemonic key codes match VK_ constants, which use upper-case
	    // letters; e.g. 'f' becomes 70 ('F').
	    action.putValue(Action.MNEMONIC_KEY, 
		new Integer(Character.toUpperCase(label.charAt(1))));
        }
	else {
	    action.putValue(Action.NAME, label);
	}
        if (accel != null) {
	    action.putValue(Action.ACCELERATOR_KEY, accel);
	}
    }

    //--------------------------------------------------------------------------

    /**
     * On Mac OS, registers the ctrl/command counterpart of the
     * menu item's accelerator as an alternative shortcut.
     */

    public static void initCtrlShortcutForMac(JMenuItem mi) {
	KeyStroke accel = mi.getAccelerator();
	if (accel != null && inMacOS) {
	    // Only these four modifiers are compared; an accelerator with two of them, such as META
	    // plus SHIFT, gets no alternative shortcut.
	    int mask = InputEvent.SHIFT_MASK|InputEvent.CTRL_MASK
		    |InputEvent.META_MASK|InputEvent.ALT_MASK;
	    // getModifiers is called through reflection; if that fails the whole process exits.
	    int mod = callIntMethod("getModifiers", accel) & mask;
	    if (mod == InputEvent.META_MASK && !inApplet) {
		mod = InputEvent.CTRL_MASK;
	    }
	    else if (mod == InputEvent.CTRL_MASK && inApplet) {
		mod = InputEvent.META_MASK;
	    }
	    else {
		mod = 0;
	    }
	    if (mod != 0) {
		int keycode = callIntMethod("getKeyCode", accel);
		KeyStroke stroke2 = KeyStroke.getKeyStroke(keycode, mod);
		// Skips registration when this stroke is already bound, so repeated initialization does
		// not stack duplicate listeners.
		if (mi.getActionForKeyStroke(stroke2) == null) {
		    mi.registerKeyboardAction(new SwingUtil(mi), stroke2,
					    JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
	    }
	}
    }

    //--------------------------------------------------------------------------

    /**
     * Creates a JPanel decorated by a titled border.
     *
     * @param title source
     */

    public static JPanel createSubPanel(String title) {
	JPanel panel = new JPanel();
	decorateSubPanel(panel, title);
	return panel;
    }

    //--------------------------------------------------------------------------

    /**
     * Adds a titled border to a JPanel.
     * An empty border adds a small spacing on the left, bottom and right.
     *
     * @param title source
     */

    public static void decorateSubPanel(JPanel panel, String title) {
	// The empty border adds 0 on top, 5 on the left, bottom and right inside the title frame.
	panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
	    createTitledBorder(title), BorderFactory.
	    createEmptyBorder(0, 5, 5, 5)));
    }
    
    //--------------------------------------------------------------------------

    public static GridBagConstraints createTopLeftConstraints() {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 0; gbc.gridy = 0;
	gbc.gridwidth = 1;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.fill = GridBagConstraints.NONE;
	return gbc;
    }

    //--------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ev) {
	JMenuItem mi = menuItemToInitCtrlShortcutForMac;
	if (mi != null) {
	    // Closes any open menu first so the click behaves like choosing the item from a collapsed
	    // menu bar.
	    MenuSelectionManager.defaultManager().clearSelectedPath();
	    mi.doClick();
	}
    }

    //--------------------------------------------------------------------------

    private static int callIntMethod(String name, Object o) {
	Class cl = o.getClass();
	try {
	    // A null parameter array and null argument array both mean a no-argument method.
	    Method method = cl.getMethod(name, (Class[]) null);
	    Object ret = method.invoke(o, (Object[]) null);
	    return ((Integer) ret).intValue();
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	// just for compiler when the System.exit() does not work
	return 0;
    }
    
    //--------------------------------------------------------------------------

}
