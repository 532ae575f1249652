/*
 * Groups actions fetched by ID from an ActionRegistry and tracks a default action. IDs are stored
 * by init and resolved only on the first call to getActions or getDefaultAction, after which the
 * ID fields are cleared so each lookup happens once. Each resolved action gets a StateHandler, so
 * whichever action later becomes selected is made the default and a "defaultAction" change is
 * fired. Objects made with the no-argument constructor need init before either getter.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DefaultActionGroup extends AbstractAction implements ActionGroup {
    
    private ActionRegistry registry;
    
    private Action defaultAction;
    
    private List actions; 
    
    private Set observedActions;
    
    private String defaultID;
    
    private String[] ids;
    
    /**
     * Creates a new instance of DefaultActionGroup
     */
    public DefaultActionGroup(final ActionRegistry registry, final String defaultID, final String[] ids) {
        this();
        init(registry, defaultID, ids);
    }
    
    public DefaultActionGroup() {
        super();
    }
    
    public void init(final ActionRegistry registry, final String defaultID, final String[] ids) {
        // ids must be non-null here; its length sizes the set of observed actions.
        observedActions = new HashSet(ids.length);
        this.registry = registry;
        this.defaultID = defaultID;
        this.ids = ids;
    }
    
    protected ActionRegistry getRegistry() {
        return registry;
    }
    
    public Action[] getActions() {
        initActions();
        return (Action[]) actions.toArray(new Action[actions.size()]);
    }
    
    public Action getDefaultAction() {
        initDefaultAction();
        return defaultAction;
    }
    
    public void setDefaultAction(final Action action) {
        // Resolving the pending defaultID first matters: otherwise a later getDefaultAction would
        // look it up and overwrite the action set here.
        final Action oldValue = getDefaultAction();
        defaultAction = action;
        firePropertyChange("defaultAction", oldValue, getDefaultAction());
    }

    private void initDefaultAction() {
        if (defaultID == null) {
            return;
        }
        defaultAction = registry.getAction(defaultID);
        // Clearing the ID makes this lookup run once; later calls keep whatever defaultAction
        // holds, including null.
        defaultID = null;
    }
    
    private void initActions() {
        if (actions != null) {
            return;
        }
        actions = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; i++) {
            final Action action = registry.getAction(ids[i]);
            // A null lookup still takes a slot in the list, so the array keeps the position of
            // each ID but may contain nulls.
            if (action != null) {
                addHandler(action);
            }
            actions.add(action);
        }
        ids = null;
    }

    /*
     * Default implementaton. Does nothing
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(final ActionEvent e) {
    }
    
    protected void addHandler(final Action action) {
        // Prevents a second listener when an ID repeats; for ids {"a", "b", "a"} the list has
        // three entries but action a gets one StateHandler.
        if (observedActions.contains(action)) {
            return;
        }
        observedActions.add(action);
        action.addPropertyChangeListener(new StateHandler(this, action));
    }
    
    private static class StateHandler extends ActionPropertyChangeListener {
        
        public StateHandler(final DefaultActionGroup target, final Action action) {
            super(target, action);
        }
        
        protected void actionPropertyChanged(final Object taregt, final Action source, final PropertyChangeEvent e) {
            // Deselection is ignored, so the default stays on the last action selected.
            if ("Selected".equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue())) {
                ((DefaultActionGroup)taregt).setDefaultAction(source);
            }
        }
    }
}
