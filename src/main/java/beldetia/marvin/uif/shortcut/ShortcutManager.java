package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the shortcut schemes of a window and which one is active.
 * Fires "activeShortcutSet" when the active scheme changes.
 */
public class ShortcutManager extends Model implements PublicCloneable {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_ACTIVE_SHORTCUT_SET = "activeShortcutSet";

    private Map schemes;

    private String active;

    public ShortcutManager() {
        schemes = new LinkedHashMap();
    }

    public ShortcutScheme[] getShortcutSchemes() {
        return (ShortcutScheme[]) schemes.values().toArray(new ShortcutScheme[schemes.size()]);
    }

    public ShortcutScheme getShortcutScheme(String id) {
        return (ShortcutScheme) schemes.get(id);
    }

    public boolean hasShortcutSchema(String id) {
        return schemes.containsKey(id);
    }

    /**
     * Adds the scheme; while no scheme is active, the added scheme becomes the active one.
     */
    public void addShortcutScheme(ShortcutScheme scheme) {
        schemes.put(scheme.getID(), scheme);
        if (getActiveShortcutScheme() == null) {
            setActive(scheme.getID());
        }
    }

    /**
     * Removes the scheme; removing the active scheme leaves no scheme active.
     */
    public void removeShortcutSchema(String id) {
        if (schemes.remove(id) != null && id.equals(active)) {
            setActive(null);
        }
    }

    /**
     * A scheme can be removed when it is registered, not active and no other scheme extends it.
     */
    public boolean canRemove(ShortcutScheme scheme) {
        if (scheme == null || !schemes.containsValue(scheme) || scheme.getID().equals(active)) {
            return false;
        }
        for (Iterator it = schemes.values().iterator(); it.hasNext();) {
            if (((ShortcutScheme) it.next()).getParent() == scheme) {
                return false;
            }
        }
        return true;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String id) {
        ShortcutScheme oldScheme = getActiveShortcutScheme();
        active = id;
        ShortcutScheme newScheme = getActiveShortcutScheme();
        if (oldScheme != null && oldScheme != newScheme) {
            oldScheme.setActive(false);
        }
        if (newScheme != null) {
            newScheme.setActive(true);
        }
        firePropertyChange(PROPERTY_ACTIVE_SHORTCUT_SET, oldScheme, newScheme);
    }

    /**
     * @return the active scheme, or null
     */
    public ShortcutScheme getActiveShortcutScheme() {
        return (active != null) ? getShortcutScheme(active) : null;
    }

    /**
     * Removes all schemes.
     */
    public void clear() {
        ShortcutScheme oldScheme = getActiveShortcutScheme();
        schemes.clear();
        active = null;
        firePropertyChange(PROPERTY_ACTIVE_SHORTCUT_SET, oldScheme, null);
    }

    /**
     * Copies the manager with copies of its schemes, keeping their parents, local bindings,
     * removals and the active scheme.
     */
    public Object clone() {
        ShortcutManager result = (ShortcutManager) super.clone();
        result.schemes = new LinkedHashMap();
        for (Iterator it = schemes.values().iterator(); it.hasNext();) {
            ShortcutScheme scheme = (ShortcutScheme) it.next();
            ShortcutScheme parent = (scheme.getParent() != null)
                    ? result.getShortcutScheme(scheme.getParentID()) : null;
            ShortcutScheme copy = new ShortcutScheme(parent, scheme.getID(), scheme.getName());
            Shortcut[] shortcuts = scheme.getOverridenShortcuts();
            for (int i = 0; i < shortcuts.length; i++) {
                String commandID = scheme.getCommandID(shortcuts[i]);
                if (commandID != null) {
                    copy.addShortcut(commandID, shortcuts[i]);
                } else {
                    copy.removeShortcut(shortcuts[i]);
                }
            }
            copy.setEditable(scheme.isEditable());
            copy.setActive(scheme.isActive());
            result.schemes.put(copy.getID(), copy);
        }
        return result;
    }
}
