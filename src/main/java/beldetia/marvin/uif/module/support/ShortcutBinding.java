/*
 * Keeps the Swing key bindings of registered components, and the accelerator keys of the
 * ActionRegistry's actions, in step with the ShortcutManager's active ShortcutScheme. Handler
 * objects forward manager, registry and scheme events to this object, and drop them when getTarget
 * returns null. For each managed component, an extra InputMap marked by ShortcutInputMap is
 * spliced into the InputMap parent chain just above the look-and-feel map. It maps keystrokes to
 * Key(commandID), and the action map maps each Key to a DelegatingAction that looks the real
 * action up in the registry when it is used. When the scheme changes, all components are unbound
 * and rebound, and the accelerators of the old and new scheme's commands are recomputed. release()
 * detaches all listeners and bindings.
 */
package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutEvent;
import beldetia.marvin.uif.shortcut.ShortcutListener;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.plaf.InputMapUIResource;

public class ShortcutBinding {

    private ShortcutManager manager;

    /**
     * Null means no shortcuts are installed. The private binding and input-map helpers dereference
     * it, so they run only while a scheme is active.
     */
    private ShortcutScheme currentScheme;

    private ActionRegistry registry;
    
    /**
     * The handlers are kept in fields so removeListeners and setActiveScheme can detach exactly
     * the instances that were added.
     */
    private RegistryListener registryHandler;
    
    private ShortcutListener schemeHandler;
    
    private PropertyChangeListener managerHandler;
    
    /**
     * Components registered through bindComponent, held in a set built over a WeakHashMap.
     * Rebinding and each add, remove or action-removed update walk this set.
     */
    private Set managedComponents;

    public ShortcutBinding(ShortcutManager manager, ActionRegistry registry) {
        managedComponents = Utils.newSetFromMap(new WeakHashMap());
        this.manager = manager;
        this.registry = registry;
        initListeners();
        initEventHandling();
        // A scheme that is already active is applied at once; otherwise components are only
        // remembered until the manager reports a scheme.
        if (manager.getActiveShortcutScheme() != null) {
            schemeChanged();
        }
    }
    
    private void initListeners() {
        managerHandler = new ManagerHandler(this, manager);
        registryHandler = new RegistryHandler(this, registry);
    }
    
    private void initEventHandling() {
        manager.addPropertyChangeListener(managerHandler);        
        registry.addRegistryListener(registryHandler);
    }
    
    private void removeListeners() {
        manager.removePropertyChangeListener(managerHandler);        
        registry.removeRegistryListener(registryHandler);
    }
    
    private void schemeChanged() {        
        setActiveScheme(manager.getActiveShortcutScheme());
    }

    private void setActiveScheme(ShortcutScheme scheme) {
        ShortcutScheme oldScheme;
        
        // The old scheme is kept so updateRegistryBindings can also clear the accelerators of
        // commands that only the old scheme bound.
        oldScheme = currentScheme;
        if (currentScheme != null) {
            currentScheme.removeShortcutListener(schemeHandler);
            schemeHandler = null;
            currentScheme = null;
        }
        
        currentScheme = scheme;
        if (currentScheme != null) {
            schemeHandler = new SchemeHandler(this, currentScheme);
            currentScheme.addShortcutListener(schemeHandler);
        }

        // Components are rebound before accelerators are updated; both steps read currentScheme,
        // which must already point to the new scheme.
        updateComponentBindings();
        updateRegistryBindings(oldScheme, currentScheme);
    }

    private void updateComponentBindings() {
        JComponent[] components;
        
        // A snapshot array is needed because unbindComponent removes from managedComponents and
        // bindComponent adds back. Every component is unbound before any is rebound, so the
        // contains check in bindComponent passes again.
        components = (JComponent[])managedComponents.toArray(new JComponent[managedComponents.size()]);
        for (int i = 0; i < components.length; i++) {
            unbindComponent(components[i]);
        }
        
        for (int i = 0; i < components.length; i++) {
            bindComponent(components[i]);
        }
    }
    
    private void updateRegistryBindings(ShortcutScheme oldScheme, ShortcutScheme newScheme) {
        Iterator it;
        Set ids;
        String id;
        
        // Uses the union of both schemes' command IDs. Example: the old scheme binds "save" and
        // the new one "open"; both are updated, and "save" gets a null accelerator because the new
        // scheme gives it no shortcut.
        ids = new HashSet();
        if (oldScheme != null) {
            ids.addAll(Arrays.asList(oldScheme.getCommandIDs()));
        }
        if (newScheme != null) {
            ids.addAll(Arrays.asList(newScheme.getCommandIDs()));
        }
        
        for (it = ids.iterator(); it.hasNext();) {
            id = (String)it.next();
            updateActionShortcut(id);
        }
    }
    
    private void updateActionShortcut(String id) {
        KeyboardShortcut shortcut;
        KeyStroke key;
        Action action;
        
        // Only the first KeyboardShortcut for the command becomes the accelerator; with no such
        // shortcut, the key is null and clears ACCELERATOR_KEY.
        shortcut = getDefaultShortcut(id);
        key = (shortcut != null ? shortcut.getKeyStroke() : null);
        
        if (registry.hasAction(id)) {
            // An ActionManager hands out its action or a stub via getActionOrStub. Any other
            // registry's action comes from getAction.
            if (registry instanceof ActionManager) {                
                action = ((ActionManager)registry).getActionOrStub(id);
            } else {
                action = registry.getAction(id); 
            }
            action.putValue(Action.ACCELERATOR_KEY, key);
        }
    }
    
    private KeyboardShortcut getDefaultShortcut(String actionID) {
        Shortcut[] shortcuts;
        
        shortcuts = getShortcuts(actionID);
        for (int i = 0; i < shortcuts.length; i++) {
            if (shortcuts[i] instanceof KeyboardShortcut) {
                return (KeyboardShortcut)shortcuts[i];
            }
        }
        return null;
    }
    
    private Shortcut[] getShortcuts(String actionID) {
        // With no scheme, an empty array is returned, so getDefaultShortcut yields null and
        // accelerators are cleared.
        return currentScheme != null ? currentScheme.getShortcuts(actionID) : new Shortcut[0];
    }
    
    //--------------------------------------------------------------------------
    // Component binding

    public void bindComponent(JComponent component) {
        bindComponent(component, false);
    }    
    
    public void bindComponent(JComponent component, boolean global) {
        // A component that is already managed is ignored, so no second shortcut map gets spliced
        // into its chain.
        if (managedComponents.contains(component)) {
            return;
        }

        managedComponents.add(component);

        // Without an active scheme, the component is only recorded; updateComponentBindings binds
        // it once a scheme is set.
        if (currentScheme == null) {
            return;
        }
        
        bindComponent(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    private void bindComponent(JComponent component, int type) {
        InputMap inputMap;
        ActionMap actionMap;
        Shortcut[] shortcuts;
        
        // Swing's ComponentInputMap accepts only a ComponentInputMap for the same component as
        // parent, so the WHEN_IN_FOCUSED_WINDOW condition needs the component-bound subclass.
        if (type == JComponent.WHEN_IN_FOCUSED_WINDOW) {
            inputMap = new ComponentInputMapExt(component);
        } else {
            inputMap = new InputMapExt();
        }
        
        actionMap = component.getActionMap();

        addShortcutInputMap(component, type, inputMap);
        
        // Only keyboard shortcuts can be put into an InputMap; other Shortcut kinds are skipped.
        shortcuts = currentScheme.getShortcuts();
        for (int i = 0; i < shortcuts.length; i++) {
            if (shortcuts[i] instanceof KeyboardShortcut) {
                bindShortcut(inputMap, actionMap, (KeyboardShortcut)shortcuts[i]);
            }
        }
    }
    
    private void bindShortcut(InputMap inputMap, 
                              ActionMap actionMap, 
                              KeyboardShortcut shortcut) {
        String commandID;
        Key key;
        
        if (inputMap == null || actionMap == null || shortcut == null) {
            return;
        }
        
        commandID = currentScheme.getCommandID(shortcut);
        // Shortcuts that the scheme does not map to any command are left unbound.
        if (commandID == null) {
            return;
        }

        // Key compares by command ID, so this entry replaces any earlier one for the same command,
        // and later removals can match it with a new Key.
        key = new Key(commandID);
        inputMap.put(shortcut.getKeyStroke(), key);

        addToActionMap(actionMap, commandID);
        actionMap.put(key, new DelegatingAction(registry, commandID));
    }

    public void unbindComponent(JComponent component) {
        // Components that were never bound, or are already released, are ignored.
        if (!managedComponents.contains(component)) {
            return;
        }
        unbindComponent(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Action map entries are dropped for every registry action except those the current scheme
        // still binds.
        removeFromActionMap(component);
        
        managedComponents.remove(component);
    }
    
    public void release() {
        JComponent[] components;

        // Listeners are removed first, so no manager, registry or scheme event can rebind anything
        // during teardown.
        removeListeners();        
        setActiveScheme(null);

        // After setActiveScheme(null), the components are back in the set without shortcut maps.
        // This pass finds no map to splice out, removes every registry action's Key from their
        // action maps (no scheme now keeps any), and forgets them.
        components = (JComponent[])managedComponents.toArray(new JComponent[managedComponents.size()]);
        for (int i = 0; i < components.length; i++) {
            unbindComponent(components[i]);
        }
    }
    
    private boolean unbindComponent(JComponent component, int type) {
        InputMap inputMap;
        
        // Returns false when no shortcut map is found in the chain, for example on a component
        // recorded while no scheme was active.
        inputMap = getShortcutInputMap(component, type);
        if (inputMap == null) {
            return false;
        }
        
        removeShortcutInputMap(component, type);
        
        return true;
    }
        
    private void removeFromActionMap(JComponent component) {
        String[] ids;
        
        ids = registry.getActionIDs();
        for (int i = 0; i < ids.length; i++) {
            removeFromActionMap(component, ids[i]);
        }
    }
    
    private void shortcutChanged(ShortcutEvent event) {
        // Type 1 is handled as a newly added shortcut and type 2 as a removed one; every other
        // type is ignored. In both cases the command's accelerator is recomputed from the scheme
        // first.
        if (event.getType() == 1) {
            updateActionShortcut(event.getCommandID());
            addShortcut(event.getShortcut());
        } else if (event.getType() == 2) {
            updateActionShortcut(event.getCommandID());
            removeShortcut(event.getCommandID(), event.getShortcut());
        }
    }
    
    private void actionRegistered(RegistryEvent e) {
        // With no scheme there is nothing to map, so a newly registered action keeps its
        // accelerator unchanged.
        if (currentScheme != null) {
            updateActionShortcut(e.getActionID());
        }
    }
    
    public void actionRemoved(RegistryEvent e) {
        Iterator it;
        
        // The action's Key stays in action maps while the scheme still binds the command; its
        // DelegatingAction then reports disabled because the registry has no such action.
        if (currentScheme != null) {
            for (it = managedComponents.iterator(); it.hasNext();) {
                removeFromActionMap((JComponent)it.next(), e.getActionID());
            }
        }
    }
    
    private void addShortcut(Shortcut shortcut) {
        KeyboardShortcut keyboardShortcut;
        JComponent component;
        Iterator it;
        
        if (!(shortcut instanceof KeyboardShortcut)) {
            return;
        }
        keyboardShortcut = (KeyboardShortcut)shortcut;
        
        for (it = managedComponents.iterator(); it.hasNext();) {
            component = (JComponent)it.next();
            // Every managed component is assumed to have a shortcut map in its chain, which holds
            // for components bound while a scheme was active.
            addToInputMap(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, keyboardShortcut);
            addToActionMap(component, keyboardShortcut);
        }
    }
    
    private void addToInputMap(JComponent component, int type, KeyboardShortcut shortcut) {
        InputMap inputMap;
        String commandID;
        
        inputMap = getShortcutInputMap(component, type);
        
        commandID = currentScheme.getCommandID(shortcut);
        if (commandID != null) {
            inputMap.put(shortcut.getKeyStroke(), new Key(commandID));
        } else {
            // InputMap.put with a null value removes the keystroke, so a shortcut the scheme maps
            // to no command is unbound.
            inputMap.put(shortcut.getKeyStroke(), null);
        }
    }

    private void addToActionMap(JComponent component, KeyboardShortcut shortcut) {
        String commandID = currentScheme.getCommandID(shortcut);
        if (commandID != null) {
            addToActionMap(component.getActionMap(), commandID);
        }
    }
    
    private void addToActionMap(ActionMap actionMap, String commandID) {
        actionMap.put(new Key(commandID), new DelegatingAction(registry, commandID));
    }
    
    private void removeShortcut(String commandID, Shortcut shortcut) {
        KeyboardShortcut keyboardShortcut;
        JComponent component;
        Iterator it;
 
        // Non-keyboard shortcuts never entered any InputMap, so there is nothing to remove.
        if (!(shortcut instanceof KeyboardShortcut)) {
            return;
        }
        keyboardShortcut = (KeyboardShortcut)shortcut;
        
        for (it = managedComponents.iterator(); it.hasNext();) {
            component = (JComponent)it.next();
            removeFromInputMap(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, keyboardShortcut);
            removeFromActionMap(component, commandID);
        }
    }
    
    private void removeFromInputMap(JComponent component, int type, KeyboardShortcut shortcut) {
        InputMap inputMap;
        
        inputMap = getShortcutInputMap(component, type);
        // A null value removes this keystroke's binding from the shortcut map only; the
        // component's own and look-and-feel bindings are left as they are.
        inputMap.put(shortcut.getKeyStroke(), null);
    }
    
    private void removeFromActionMap(JComponent component, String commandID) {
        // The entry is kept while isCommandBound still reports the command, so removing one of
        // several shortcuts does not break the others.
        if (currentScheme != null && currentScheme.isCommandBound(commandID)) {
            return;
        }
        component.getActionMap().remove(new Key(commandID));
    }
    
    private void handlePropertyChange(PropertyChangeEvent evt) {
        // The event contents are not used; the active scheme is read again from the manager.
        schemeChanged();
    }
    
    //--------------------------------------------------------------------------
    // Static utility methods

    public static void removeShortcutInputMap(JComponent component, int type) {
        InputMap map, parent;
        
        // Walks the parent chain and splices out the first ShortcutInputMap found: it is cleared,
        // and its child is linked to its parent. A chain without one is left unchanged.
        for (map = component.getInputMap(type); map != null; map = parent) {
            parent = map.getParent();
            if (parent instanceof ShortcutInputMap) {
                parent.clear();
                map.setParent(parent.getParent());
                break;
            }
        }
    }
        
    public static InputMap getShortcutInputMap(JComponent component, int type) {
        InputMap map;
        
        // Only parents are tested, which matches addShortcutInputMap: it always inserts the
        // shortcut map as some map's parent. The result is null when none is present.
        map = component.getInputMap(type);
        while (map != null) {
            if (map.getParent() != null && map.getParent() instanceof ShortcutInputMap) {
                return map.getParent();
            }
            
            map = map.getParent();
        }
        return null;
    }

    public static void addShortcutInputMap(JComponent component, int type, InputMap inputMap) {
        InputMap map, parent;
        
        // Inserts before the first link whose parent is null or an InputMapUIResource. Example:
        // component map → L&F map becomes component map → shortcut map → L&F map.
        // Component-specific bindings then win over shortcuts, and shortcuts win over
        // look-and-feel defaults.
        for (map = component.getInputMap(type); map != null; map = parent) {
            parent = map.getParent();
            if (parent == null || parent instanceof InputMapUIResource) {
                inputMap.setParent(parent);
                map.setParent(inputMap);
                break;
            }
        }
    }
    
    //--------------------------------------------------------------------------
    // Internal Classes
    
    private static class DelegatingAction extends AbstractAction {
        /**
         * The real action is looked up by ID on each call, so actions registered or replaced later
         * are used without rebinding.
         */
        private ActionRegistry registry;
        private String id;
        
        private DelegatingAction(ActionRegistry registry, String id) {
            this.registry = registry;
            this.id = id;
        }
        
        public boolean isEnabled() {
            // A missing action makes this wrapper disabled and actionPerformed a no-op, instead of
            // failing.
            return registry.hasAction(id) && registry.getAction(id).isEnabled(); 
        }
        
        public void actionPerformed(ActionEvent event) {
            if (registry.hasAction(id)) {
                registry.getAction(id).actionPerformed(event);
            }
        }
    }
        
    private static class RegistryHandler extends AbstractWeakListener implements RegistryListener {
        public RegistryHandler(ShortcutBinding target, ActionRegistry source) {
            // Registered as a RegistryListener on the registry. Each event reaches the
            // ShortcutBinding only while getTarget returns it.
            super(target, source, RegistryListener.class);
        }
        
        public void actionRegistered(RegistryEvent e) {
            ShortcutBinding target;
            
            target = (ShortcutBinding)getTarget();
            if (target != null) {
                target.actionRegistered(e);
            }
        }
        
        public void actionRemoved(RegistryEvent e) {
            ShortcutBinding target;
            
            target = (ShortcutBinding)getTarget();
            if (target != null) {
                target.actionRemoved(e);
            }
        }
    }

    private static class SchemeHandler extends AbstractWeakListener implements ShortcutListener {
        public SchemeHandler(Object target, Object source) {
            // Forwards scheme events to the ShortcutBinding and skips them once getTarget returns
            // null.
            super(target, source, ShortcutListener.class);
        }
        
        public void shortcutChanged(ShortcutEvent event) {
            ShortcutBinding target;
            
            target = (ShortcutBinding)getTarget();
            if (target != null) {
                target.shortcutChanged(event);
            }
        }
    }
    
    private static class ManagerHandler extends WeakPropertyChangeListener {
        public ManagerHandler(ShortcutBinding target, ShortcutManager source) {
            super(target, source);
        }
        
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // By PropertyChangeEvent convention, a null property name means that any properties
            // may have changed, so it also triggers a scheme refresh.
            if (evt.getPropertyName() == null || "activeShortcutSet".equals(evt.getPropertyName())) {
                ShortcutBinding binding = (ShortcutBinding)target;
                binding.handlePropertyChange(evt);
            }
        }
    }

    /**
     * Marker interface that lets the static utilities recognise the shortcut map among the other
     * maps in an InputMap chain.
     */
    private interface ShortcutInputMap {
        
    }
    
    private static class InputMapExt extends InputMap implements ShortcutInputMap {
        public InputMapExt() {
        }
    }
    
    private static class ComponentInputMapExt extends ComponentInputMap implements ShortcutInputMap {
        public ComponentInputMapExt(JComponent component) {
            super(component);
        }
    }   
    
    /**
     * Action map key that compares by command ID, so a new Key built at removal time matches the
     * one stored earlier. The ID must be non-null, because equals and hashCode call methods on it.
     */
    private static class Key {
        private String id;
        
        public Key(String id) {
            this.id = id;
        }
        
        public boolean equals(Object obj) {
            Key o;
            
            if (!(obj instanceof Key)) {
                return false;
            }
            o = (Key)obj;
            
            return id.equals(o.id);
        }
        
        public int hashCode() {
            return id.hashCode();
        }
    }
}
