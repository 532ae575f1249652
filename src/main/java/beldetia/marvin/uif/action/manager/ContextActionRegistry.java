package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryListener;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * The view of a registry used to build one popup: each {@link PopupActionProvider} is asked
 * once for its instance for the context (null hides the item); the faces and everything else
 * come from the underlying registry.
 */
public class ContextActionRegistry implements ActionRegistry {

    private final ActionRegistry delegate;

    private final Context context;

    private final Map localActions;

    private final Map localIDs;

    public ContextActionRegistry(ActionRegistry delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
        this.localActions = new HashMap();
        this.localIDs = new HashMap();
    }

    public synchronized Action getAction(String id) {
        if (localActions.containsKey(id)) {
            return (Action) localActions.get(id);
        }
        Action action = delegate.getAction(id);
        if (action instanceof PopupActionProvider) {
            action = ((PopupActionProvider) action).createLocalInstance(context);
        }
        localActions.put(id, action);
        if (action != null) {
            localIDs.put(action, id);
        }
        return action;
    }

    public synchronized String getID(Action action) {
        String id = (String) localIDs.get(action);
        return (id != null) ? id : delegate.getID(action);
    }

    public String[] getActionIDs() {
        return delegate.getActionIDs();
    }

    public boolean hasAction(String id) {
        return delegate.hasAction(id);
    }

    public ActionProperties getActionFace(String id, String face) {
        return delegate.getActionFace(id, face);
    }

    public String getActionCategoryID(String id) {
        return delegate.getActionCategoryID(id);
    }

    public Category getCategory(String id) {
        return delegate.getCategory(id);
    }

    public void registerCategory(Category category) {
        delegate.registerCategory(category);
    }

    public void register(String id, Action action) {
        delegate.register(id, action);
    }

    public void register(String id, String categoryID, Action action) {
        delegate.register(id, categoryID, action);
    }

    public void addConfigurer(PropertiesConfigurer configurer) {
        delegate.addConfigurer(configurer);
    }

    public void addRegistryListener(RegistryListener listener) {
        delegate.addRegistryListener(listener);
    }

    public void removeRegistryListener(RegistryListener listener) {
        delegate.removeRegistryListener(listener);
    }
}
