/*
 * Keeps track of the bindings between Swing components and actions and hands one shared
 * configuration context to all of them. createProvider builds binding providers from an action
 * registry, picking the action face for this manager's face name or an alternate one. Each
 * registered component stores its binding as a client property and is kept in a weakly keyed set.
 * Because of this, setContext can push a new context to every live binding, and release or
 * releaseAll can tear them down.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.JComponent;

public class BindingManager {

    /**
     * The client-property key under which each component stores its binding; getBinding and
     * setBinding both use it.
     */
    private static final Object BINDING_KEY = "bindingKey";


	private final Set components;

    private ConfigurationContext context;
    
	private final ActionRegistry registry;
	private final String faceName;
		
	public BindingManager(ActionRegistry registry, String faceName) {
		this(new ConfigurationContext(), registry, faceName);
	}
	
    public BindingManager(ConfigurationContext initialContext, ActionRegistry registry, String faceName) {
        this.context = initialContext;
		// Backed by a WeakHashMap, so the set does not hold strong references to registered
		// components.
		this.components = Utils.newSetFromMap(new WeakHashMap());
		this.registry = registry;
		this.faceName = faceName;
	}
	
	public BindingProvider createProvider(Action action, String alternateFaceName) {
		return createProvider(action, alternateFaceName, null);
	}

	public BindingProvider createProvider(String actionID, DisplayProperties properties) {
		return new BindingProvider(this, registry.getAction(actionID), registry.getActionFace(actionID, faceName), properties);
	}
	
	public BindingProvider createProvider(Action action, DisplayProperties properties) {
		return createProvider(action, faceName, properties);
	}
	
	private BindingProvider createProvider(Action action, String face, DisplayProperties properties) {
		String actionID = registry.getID(action);
		// Actions the registry has no ID for get a provider without a face.
		if(actionID == null) { // the source was not created by action registry
			return new BindingProvider(this, action, properties);
		}
		return new BindingProvider(this, action, registry.getActionFace(actionID, face), properties);
	}

	public void releaseAll() {
        // The loop walks over a copy because release removes entries from the set being iterated.
        for (Object element : new ArrayList(components)) {
            JComponent component = (JComponent) element;
			release(component);
		}        
	}
	
	public void release(JComponent component) {
		// Components that were never registered, or were already released, are ignored, so calling
		// this twice is harmless.
		if(!components.contains(component)) return;
		
		components.remove(component);		
		Binding binding = getBinding(component);
		if(binding != null) {
			binding.release();			
			setBinding(component, null);
		}	
	}
	
	void registerBinding(JComponent component, Binding binding) {		
		// Releases any earlier binding first, so binding a component a second time never leaves
		// the old binding attached.
		release(component);		
		setBinding(component, binding);		
		components.add(component);
        // A new binding always starts from the manager's current context.
        binding.setContext(context);
	}

    public ConfigurationContext getContext() {
        return context;
    }
    
    /**
     * Later registrations pick up the stored context, and existing bindings are switched here.
     */
    public void setContext(ConfigurationContext context) {
        this.context = context;
        for (Object element : components) {
            JComponent component = (JComponent) element;
            Binding binding = getBinding(component);
            if (binding != null) {
                binding.setContext(context);
            }
        }
    }

    private static Binding getBinding(JComponent component) {
        return (Binding)component.getClientProperty(BINDING_KEY);
    }

	private static void setBinding(JComponent component, Binding binding) {
		component.putClientProperty(BINDING_KEY, binding);
	}
		
}
