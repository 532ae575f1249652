package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.action.support.DelegatingProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * The action registry of a window. Actions given as {@link ActionStub}s are created on first
 * use. The properties configurers set up each action (context null) and each of its faces; an
 * ID not registered here is looked up in the parent registry.
 */
public class ActionManager implements ActionRegistry {

    private final ActionRegistry parent;

    private final Map actions;

    private final Map actionIDs;

    private final Map categoryIDs;

    private final Map categories;

    private final Map faces;

    private final List configurers;

    private final EventListenerList listenerList;

    public ActionManager() {
        this(null);
    }

    public ActionManager(ActionRegistry parent) {
        this.parent = parent;
        actions = new LinkedHashMap();
        actionIDs = new HashMap();
        categoryIDs = new HashMap();
        categories = new LinkedHashMap();
        faces = new HashMap();
        configurers = new ArrayList(3);
        listenerList = new EventListenerList();
    }

    public synchronized String[] getActionIDs() {
        Set result = new LinkedHashSet();
        if (parent != null) {
            result.addAll(Arrays.asList(parent.getActionIDs()));
        }
        result.addAll(actions.keySet());
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Returns the action, creating it first if it was registered as a stub.
     */
    public Action getAction(String id) {
        Action action;
        synchronized (this) {
            if (!actions.containsKey(id)) {
                action = null;
            } else {
                action = (Action) actions.get(id);
                if (action instanceof ActionStub) {
                    action = load(id, (ActionStub) action);
                }
                return action;
            }
        }
        return (parent != null) ? parent.getAction(id) : null;
    }

    private Action load(String id, ActionStub stub) {
        Action action = stub.getAction();
        if (action == null) {
            return null;
        }
        actions.put(id, action);
        actionIDs.remove(stub);
        actionIDs.put(action, id);
        configure(id, action);
        // Values put on the stub meanwhile (an accelerator, for example) win over the defaults.
        Object[] keys = stub.getKeys();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                action.putValue((String) keys[i], stub.getValue((String) keys[i]));
            }
        }
        return action;
    }

    /**
     * Returns the registered action without creating it: a stub while it is not yet used.
     */
    public synchronized Action getActionOrStub(String id) {
        if (actions.containsKey(id)) {
            return (Action) actions.get(id);
        }
        if (parent instanceof ActionManager) {
            return ((ActionManager) parent).getActionOrStub(id);
        }
        return (parent != null) ? parent.getAction(id) : null;
    }

    public synchronized boolean hasAction(String id) {
        return actions.containsKey(id) || (parent != null && parent.hasAction(id));
    }

    public synchronized String getID(Action action) {
        String id = (String) actionIDs.get(action);
        if (id == null && parent != null) {
            id = parent.getID(action);
        }
        return id;
    }

    /**
     * Returns the face of the action: the action's own properties for a null face, otherwise
     * properties falling back to those, set by the configurers for the face.
     */
    public ActionProperties getActionFace(String id, String face) {
        Action action;
        synchronized (this) {
            if (!actions.containsKey(id)) {
                action = null;
            } else {
                action = getAction(id);
                if (action == null) {
                    return null;
                }
                Map actionFaces = (Map) faces.get(id);
                if (actionFaces == null) {
                    actionFaces = new HashMap();
                    faces.put(id, actionFaces);
                }
                ActionProperties result = (ActionProperties) actionFaces.get(face);
                if (result == null) {
                    if (face == null) {
                        result = new ActionAdapter(action);
                    } else {
                        result = new DelegatingProperties(getActionFace(id, null));
                        PropertiesConfigurer[] pcs = getConfigurers();
                        for (int i = 0; i < pcs.length; i++) {
                            pcs[i].configure(id, face, result);
                        }
                    }
                    actionFaces.put(face, result);
                }
                return result;
            }
        }
        return (parent != null) ? parent.getActionFace(id, face) : null;
    }

    public synchronized String getActionCategoryID(String id) {
        if (actions.containsKey(id)) {
            return (String) categoryIDs.get(id);
        }
        return (parent != null) ? parent.getActionCategoryID(id) : null;
    }

    public synchronized Category getCategory(String id) {
        Category result = (Category) categories.get(id);
        if (result == null && parent != null) {
            result = parent.getCategory(id);
        }
        return result;
    }

    public synchronized void registerCategory(Category category) {
        categories.put(category.getID(), category);
    }

    public void register(String id, Action action) {
        register(id, null, action);
    }

    /**
     * Registers the action, replacing (and reporting the removal of) an earlier one with the ID.
     */
    public void register(String id, String categoryID, Action action) {
        boolean replaced;
        synchronized (this) {
            Object old = actions.put(id, action);
            replaced = old != null;
            if (replaced) {
                actionIDs.remove(old);
                faces.remove(id);
            }
            actionIDs.put(action, id);
            if (categoryID != null) {
                categoryIDs.put(id, categoryID);
            } else {
                categoryIDs.remove(id);
            }
            if (!(action instanceof ActionStub)) {
                configure(id, action);
            }
        }
        if (replaced) {
            fireActionRemoved(id);
        }
        fireActionRegistered(id);
    }

    private void configure(String id, Action action) {
        PropertiesConfigurer[] pcs = getConfigurers();
        if (pcs.length == 0) {
            return;
        }
        ActionAdapter adapter = new ActionAdapter(action);
        for (int i = 0; i < pcs.length; i++) {
            pcs[i].configure(id, null, adapter);
        }
        adapter.dispose();
    }

    public synchronized void addConfigurer(PropertiesConfigurer configurer) {
        configurers.add(configurer);
    }

    public synchronized PropertiesConfigurer[] getConfigurers() {
        return (PropertiesConfigurer[]) configurers.toArray(new PropertiesConfigurer[configurers.size()]);
    }

    public void addRegistryListener(RegistryListener listener) {
        listenerList.add(RegistryListener.class, listener);
    }

    public void removeRegistryListener(RegistryListener listener) {
        listenerList.remove(RegistryListener.class, listener);
    }

    protected void fireActionRegistered(String id) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, id);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].actionRegistered(e);
        }
    }

    protected void fireActionRemoved(String id) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, id);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].actionRemoved(e);
        }
    }
}
