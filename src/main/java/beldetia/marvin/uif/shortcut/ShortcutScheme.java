/*
 * Maps keyboard Shortcut objects to command ID strings, optionally layered over a parent scheme
 * whose bindings show through unless this scheme overrides them. Local overrides live in an
 * insertion-ordered map in which a null value marks a shortcut unbound here, and a reverse map
 * lists each command's locally bound shortcuts; every lookup reads the local entry first and falls
 * back to the parent. Mutators check the editable flag, keep both maps in step and fire add or
 * remove ShortcutEvents to registered listeners. Parent events arrive through a ParentHandler and
 * are re-fired with this scheme as source unless the shortcut is defined locally, so changes
 * cascade down a chain of schemes.
 */
package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

public class ShortcutScheme extends Model {

    private static final long serialVersionUID = 1L;

    /**
     * Property names passed to firePropertyChange by setActive, setName and setEditable, so
     * listeners can tell which property changed.
     */
    public static String PROPERTY_ACTIVE = "active";
    public static String PROPERTY_NAME = "name";
    public static String PROPERTY_EDITABLE = "editable";

    /**
     * Null for a root scheme; fixed at construction, so the inheritance chain never changes
     * afterwards.
     */
    private final ShortcutScheme parent;

    private final String id;

    private String name;

    private boolean editable;

    private boolean active;

    /**
     * Shortcut to command ID. A key with a null value is a removal marker that hides the parent's
     * binding, so containsKey and get answer different questions here.
     */
    private Map localShortcuts;

    /**
     * Command ID to a List of shortcuts bound locally to a non-null command. Empty lists are
     * removed, so containsKey means at least one local binding exists.
     */
    private Map reverseMapping;

    private EventListenerList listenerList;

    public ShortcutScheme(final String id, final String name) {
        this(null, id, name);
    }

    public ShortcutScheme(final ShortcutScheme parent, final String id, final String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
        this.localShortcuts = new LinkedHashMap();
        this.reverseMapping = new HashMap();
        this.listenerList = new EventListenerList();
        this.editable = true;

        // The handler is given both schemes; it forwards parent events to this scheme only while
        // its getTarget still returns it.
        if (parent != null) {
            parent.addShortcutListener(new ParentHandler(this, parent));
        }
    }

    /**
     * Guards setName, setShortcut, addShortcut and removeShortcut; setEditable does not call it,
     * so a read-only scheme can be made editable again.
     */
    private void checkEditable() throws IllegalStateException {
        if (!isEditable()) {
            throw new IllegalStateException("ShortcutSet is read-only!");
        }
    }

    protected void fireShortcutEvent(final ShortcutEvent e) {

        // getListeners returns an array, so listeners added or removed during dispatch do not
        // change this round.
        ShortcutListener[] listeners = listenerList.getListeners(ShortcutListener.class);

        for (int ii = 0; ii < listeners.length; ii++) {
            listeners[ii].shortcutChanged(e);
        }
    }

    /**
     * Type 2 means removal and 1 means addition; handleEvent copies the type unchanged when
     * forwarding parent events.
     */
    protected void fireShortcutRemoved(final String commandID, final Shortcut shortcut) {
        fireShortcutEvent(new ShortcutEvent(this, 2, commandID, shortcut));
    }

    protected void fireShortcutAdded(final String commandID, final Shortcut shortcut) {
        fireShortcutEvent(new ShortcutEvent(this, 1, commandID, shortcut));
    }

    public void addShortcutListener(final ShortcutListener listener) {
        listenerList.add(ShortcutListener.class, listener);
    }

    public void removeShortcutListener(final ShortcutListener listener) {
        listenerList.remove(ShortcutListener.class, listener);
    }

    /**
     * Includes removal markers as well as local bindings, in the map's insertion order.
     */
    public Shortcut[] getOverridenShortcuts() {
        return (Shortcut[]) localShortcuts.keySet().toArray(new Shortcut[localShortcuts.keySet().size()]);
    }

    private boolean isLocallyRemoved(Shortcut shortcut) {
        return isLocallyDefined(shortcut) && localShortcuts.get(shortcut) == null;
    }

    public boolean isLocallyDefined(Shortcut shortcut) {
        return localShortcuts.containsKey(shortcut);
    }

    /**
     * False for a command bound only through the parent, since only local non-null bindings enter
     * the reverse map.
     */
    public boolean isCommandLocallyBound(String commandID) {
        return reverseMapping.containsKey(commandID);
    }

    public boolean isCommandBound(String commandID) {
        return getShortcuts(commandID).length > 0;
    }

    /**
     * Order-sensitive comparison: if the parent binds the command to A and B and this scheme
     * removes A, the parent gives [A, B] and this scheme [B], so the command counts as overridden
     * even with no local binding.
     */
    public boolean isOverriden(String commandID) {

        if (parent == null) {
            return false;
        }

        if (reverseMapping.containsKey(commandID)) {
            return true;
        }

        Shortcut[] original = parent.getShortcuts(commandID);
        Shortcut[] current = getShortcuts(commandID);

        return !Arrays.equals(original, current);
    }

    public void setName(final String name) {
        
        checkEditable();

        String oldValue = getName();
        this.name = name;
        firePropertyChange(PROPERTY_NAME, oldValue, getName());
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(final boolean editable) {
        boolean oldValue = isEditable();
        this.editable = editable;
        firePropertyChange(PROPERTY_EDITABLE, oldValue, isEditable());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        boolean oldValue = isActive();
        this.active = active;
        firePropertyChange(PROPERTY_ACTIVE, oldValue, isActive());
    }

    public ShortcutScheme getParent() {
        return parent;
    }

    public String getParentID() {
        return parent != null ? parent.getID() : null;
    }

    public String getID() {
        return id;
    }

    /**
     * Every shortcut currently resolving to the command is removed first, so inherited ones become
     * removal markers and the command ends up with only the new shortcut.
     */
    public void setShortcut(final String commandID, final Shortcut shortcut) {
    	
    	checkEditable();
    	
        Shortcut[] shortcuts = getShortcuts(commandID);

        for (int ii = 0; ii < shortcuts.length; ii++) {
            removeShortcut(shortcuts[ii]);
        }

        addShortcut(commandID, shortcut);
    }

    public void addShortcut(final String commandID, final Shortcut shortcut) {

        checkEditable();

        // A null command means unbind, so addShortcut(null, s) behaves like removeShortcut(s).
        if (commandID == null) {
            removeShortcut(shortcut);
            return;
        }

        String oldCommandID = getCommandID(shortcut);

        // Already bound to this command, locally or through the parent: nothing changes and no
        // event fires.
        if (oldCommandID != null && oldCommandID.equals(commandID)) {
            return;
        }

        // Bound to another command: removeShortcut fires a removal event for the old command
        // before the add event below.
        if (oldCommandID != null && !oldCommandID.equals(commandID)) {
            removeShortcut(shortcut);
        }

        // Clears any removal marker first. If the parent already binds the shortcut to this
        // command, no local entry is kept: after parent A to copy, local removal of A, then
        // addShortcut copy, A, the marker is gone and getCommandID reads copy from the parent.
        localShortcuts.remove(shortcut);
        if (parent == null
            || parent.getCommandID(shortcut) == null
            || !parent.getCommandID(shortcut).equals(commandID)) {
            localShortcuts.put(shortcut, commandID);
            addReverseMapping(commandID, shortcut);
        }

        // Fired in both branches, including when the binding is restored by inheritance.
        fireShortcutAdded(commandID, shortcut);
    }

    private void addReverseMapping(String commandID, Shortcut shortcut) {

        List list = (List) reverseMapping.get(commandID);

        if (list == null) {
            list = new ArrayList();
            reverseMapping.put(commandID, list);
        }

        list.add(shortcut);
    }

    private void removeReverseMapping(Shortcut shortcut, String commandID) {

        List list = (List) reverseMapping.get(commandID);

        if (list != null) {
            list.remove(shortcut);
            if (list.isEmpty()) {
                reverseMapping.remove(commandID);
            }
        }
    }

    /**
     * A null shortcut returns before the editable check, so it never throws; an unbound shortcut
     * is a no-op without an event.
     */
    public void removeShortcut(final Shortcut shortcut) {

        if (shortcut == null){
            return;
        }        
        
        checkEditable();

        String commandID = getCommandID(shortcut);

        if (commandID == null) {
            return;
        }

        // Removing before putting moves the key to the end of the LinkedHashMap order, which
        // getOverridenShortcuts reports.
        localShortcuts.remove(shortcut);
        localShortcuts.put(shortcut, null);
        removeReverseMapping(shortcut, commandID);

        fireShortcutRemoved(commandID, shortcut);
    }

    public String getCommandID(final Shortcut shortcut) {
        // A local entry wins even when its value is null, so a removal marker yields null without
        // asking the parent.
        if (isLocallyDefined(shortcut)) {
            return (String) localShortcuts.get(shortcut);
        }

        return parent != null ? parent.getCommandID(shortcut) : null;
    }

    public String[] getCommandIDs() {
        // A set, so a command with several shortcuts appears once; order is unspecified.
        Set result = new HashSet();

        Shortcut[] shortcuts = getShortcuts();

        for (int ii = 0; ii < shortcuts.length; ii++) {
            result.add(getCommandID(shortcuts[ii]));
        }

        return (String[]) result.toArray(new String[result.size()]);
    }

    public Shortcut[] getShortcuts() {

        // A HashSet merges parent and local shortcuts; the result has no defined order.
        Set result = new HashSet();

        if (parent != null) {
            Shortcut[] shortcuts = parent.getShortcuts();

            for (int ii = 0; ii < shortcuts.length; ii++) {
                if (!isLocallyDefined(shortcuts[ii])) {
                    result.add(shortcuts[ii]);
                }
            }
        }

        for (Iterator it = localShortcuts.keySet().iterator(); it.hasNext();) {
            Shortcut shortcut = (Shortcut) it.next();
            if (!isLocallyRemoved(shortcut)) {
                result.add(shortcut);
            }
        }
        return (Shortcut[]) result.toArray(new Shortcut[result.size()]);
    }

    public Shortcut[] getShortcuts(final String commandID) {

        List result = new ArrayList();

        // Parent shortcuts come first in the parent's order, minus any this scheme defines
        // locally, whether rebound or removed; local ones follow in insertion order.
        if (parent != null) {
            Shortcut[] shortcuts = parent.getShortcuts(commandID);
            for (int ii = 0; ii < shortcuts.length; ii++) {
                if (!isLocallyDefined(shortcuts[ii])) {
                    result.add(shortcuts[ii]);
                }
            }
        }

        if (reverseMapping.containsKey(commandID)) {
            result.addAll((List) reverseMapping.get(commandID));
        }

        return (Shortcut[]) result.toArray(new Shortcut[result.size()]);
    }

    /**
     * Parent changes to a locally defined shortcut are ignored because the local entry still
     * decides this scheme's binding; others are re-sourced so this scheme's listeners, including
     * its own children, see them.
     */
    private void handleEvent(final ShortcutEvent event) {
        if (!isLocallyDefined(event.getShortcut())) {
            fireShortcutEvent(new ShortcutEvent(this, event.getType(), event.getCommandID(), event.getShortcut()));
        }
    }

    private static class ParentHandler extends AbstractWeakListener implements ShortcutListener {

        public ParentHandler(final ShortcutScheme target, final ShortcutScheme source) {
            super(target, source, ShortcutListener.class);
        }

        public void shortcutChanged(final ShortcutEvent event) {

            ShortcutScheme target = (ShortcutScheme) getTarget();

            // With no target the event is dropped.
            if (target != null) {
                target.handleEvent(event);
            }
        }
    };

    @Override
    public String toString() {
        return "ShortcutScheme[" + id + "]";
    }
}
