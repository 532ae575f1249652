/*
 * Holds the single shortcut being edited in the shortcut editor dialog, which starts as none, and
 * reports each change as a property change named by PROPERTY_SHORTCUT. getAssignedCommand looks up
 * which command the scheme already binds that shortcut to and returns that command's display name.
 * The Tab action sets the shortcut to the plain Tab key, and the clear action resets it to null.
 * SchemeManagerModel.doAddShortcut reads getShortcut after the dialog closes.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShortcutModel extends Model {
    public static final String PROPERTY_SHORTCUT = "shortcut";

    private static final String CLEAR_NAME = "clear.name";
    private static final String TAB_NAME = "tab.name";

    private ShortcutScheme scheme;
    private ActionRegistry registry;

    private Shortcut shortcut;

    private ResourceBundle bundle;

    private Action clearAction;
    private Action tabAction;

    public ShortcutModel(ShortcutScheme scheme, ActionRegistry registry) {
        this.scheme = scheme;
        this.registry = registry;

        this.shortcut = null;

        this.bundle = BundleUtil.getBundle(ShortcutModel.class.getName(), ShortcutModel.class);
        initActions();
    }

    private void initActions() {
        this.clearAction = new ClearAction(bundle.getString(CLEAR_NAME));
        this.tabAction = new TabAction(bundle.getString(TAB_NAME));
    }

    public Shortcut getShortcut() {
        return shortcut;
    }

    public void setShortcut(Shortcut shortcut) {
        Shortcut oldValue = getShortcut();
        this.shortcut = shortcut;
        // The event carries the old and new values; listeners can then re-read getAssignedCommand
        // for the new shortcut.
        firePropertyChange(PROPERTY_SHORTCUT, oldValue, getShortcut());
    }

    /**
     * Returns null when no shortcut is set, when the scheme binds it to no command, or when the
     * registry has no action for that command; otherwise it returns the action's Action.NAME
     * value.
     */
    public String getAssignedCommand() {
        if (shortcut == null) {
            return null;
        }

        String commandID = scheme.getCommandID(shortcut);

        if (commandID == null || registry.getAction(commandID) == null) {
            return null;
        } else {
            return (String)registry.getAction(commandID).getValue(Action.NAME);
        }
    }

    public Action getTabAction() {
        return tabAction;
    }

    public Action getClearAction() {
        return clearAction;
    }

    private class TabAction extends AbstractAction {

        public TabAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            // Modifier mask 0 means Tab with no modifier keys held.
            setShortcut(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        }

    }

    private class ClearAction extends AbstractAction {

        public ClearAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            setShortcut(null);
        }
    }
}
