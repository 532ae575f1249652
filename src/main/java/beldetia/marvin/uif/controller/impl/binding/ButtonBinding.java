/*
 * Binds a Swing button to an action, a face holding its display properties, and optional display
 * overrides. The button text, icon, mnemonic and help ID are set through a configurer, and button
 * clicks are forwarded to the action. Changes to the action, the face or the overrides reconfigure
 * the button. Enablement combines the action's enabled state with the context's enabled flag. No
 * configuring or enabling happens until a context is present. release unhooks all listeners and
 * drops every reference, after which isDisposed is true.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

class ButtonBinding implements Binding {

    private AbstractButton button;
    private Configurer configurer;
    
    private Action action;
    private DisplayProperties displayProperties;
    private ActionProperties face;
    
    private PropertyChangeListener actionPropertyChangeHandler;
    private PropertyChangeListener displayPropertyHandler;
    
    private ConfigurationContext context;
	private FaceHandler faceHandler;

    public ButtonBinding(//
			AbstractButton button, Action action, ActionProperties face, //
			DisplayProperties properties, Configurer configurer) //
	{
		this(button, action, face, properties, configurer, null);
    }

	public ButtonBinding(//
            AbstractButton button, Action action, ActionProperties face, //
            DisplayProperties properties, Configurer configurer,
            ConfigurationContext initialContext)
	{
        this.button = button;		
        this.action = action;
		this.configurer = configurer;
        this.context = initialContext;
        this.face = face;
        this.displayProperties = properties;
		init();
    }
	
	/**
	 * Order matters: the listener objects must exist before they are registered, and
	 * reconfigureButton comes last so it sees the complete wiring. With a null initial context,
	 * updateEnablement and reconfigureButton do nothing until setContext.
	 */
	private void init() {
        updateEnablement();
		setActionCommand();
		initListeners();
		registerListeners();
		reconfigureButton();
	}

    /**
     * Builds the button's properties in layers. It starts from a copy of the face, then applies
     * the decoded name pattern, then lets any non-null icon, display name or help ID from the
     * display properties override it.
     */
    private ActionProperties createProperties() {
    	DefaultActionProperties result = new DefaultActionProperties(face);

		if(result.getNamePattern() != null) {
			String name = decodeString(result.getNamePattern());
			// An undecodable pattern, such as one with an unclosed brace or a missing action
			// value, leaves the face's own properties unchanged.
			if (name != null) {
				PropertiesUtil.configure(result, decodeString(result.getNamePattern()));
			}
		}
		
		if(displayProperties != null) {
    		if(displayProperties.getIcon() != null) {
        		result.setSmallIcon(displayProperties.getIcon());    			
    		}
    		
            if(displayProperties.getDisplayName() != null) {
    			PropertiesUtil.configure(result, displayProperties.getDisplayName());    			
            }
            
            if(displayProperties.getHelpID() != null) {
                result.setHelpID(displayProperties.getHelpID());                
            }
    	}
		
    	return result;
    }
    
	/**
	 * Replaces ${property} placeholders with the action's values; "\${" is an escaped literal.
	 * Returns null when a placeholder is unclosed or its value is missing.
	 */
	private String decodeString(String name) {
		if(name == null || name.indexOf("${") == -1) return name;
		
		StringBuffer result = new StringBuffer();

		int current = 0;
		// Example: "Open ${file}" with the action value "a.txt" gives "Open a.txt". "\${x}" gives
		// "${x}", because the backslash is dropped and the scan continues after the escaped
		// marker.
		for(int idx = name.indexOf("${"); idx != -1; idx = name.indexOf("${", current)) {
			if(idx == 0 || (idx > 0 &&  name.charAt(idx-1) != '\\')) {
				int endIndex = name.indexOf("}", idx + 2);
				if(endIndex == -1) {
					System.out.println("Closing brace not found in " + name);
					return null; // error
				}
				
				result.append(name.substring(current, idx));
				String propertyName = name.substring(idx+2, endIndex);
				Object value = action.getValue(propertyName);
				if(value == null) return null;
				
				result.append(value.toString());
				current = endIndex + 1;
			} else {
				result.append(name.substring(current, idx - 1));
				result.append("${");
				current = idx + 2;
			}
		}
		
		result.append(name.substring(current));
		
		return result.toString();
	}	

    private String getActionCommand() {
        return (String)action.getValue(Action.ACTION_COMMAND_KEY);
    }

    private boolean isEnabeld() {
        return action.isEnabled();
	}
    
    private void initListeners() {
        actionPropertyChangeHandler = new ActionHandler(this, action);
        faceHandler = new FaceHandler(this, face);
		if(displayProperties != null) {
	        displayPropertyHandler = new DisplayPropertiesHandler(this, displayProperties);			
		}
	}
    
	private void registerListeners() {
		action.addPropertyChangeListener(actionPropertyChangeHandler);
		face.addPropertyChangeListener(faceHandler);
		if (displayProperties != null) {
			displayProperties.addPropertyChangeListener(displayPropertyHandler);
		}
		// Registering the action as an action listener makes each button click run the action.
		button.addActionListener(action);
	}

	private void removeListeners() {
		action.removePropertyChangeListener(actionPropertyChangeHandler);
		face.removePropertyChangeListener(faceHandler);
		if(displayProperties != null) {
	        displayProperties.removePropertyChangeListener(displayPropertyHandler);			
		}
		button.removeActionListener(action);
	}
	
	protected final boolean isDisposed() {
		// release nulls the button, so this doubles as the released flag.
		return button == null;
	} 
	
	protected final AbstractButton getButton() {
		return button;
	}
	
	protected final Action getAction() {
		return action;
	}
	
	public final void setContext(ConfigurationContext context) {
		// A null context throws NullPointerException instead of silently switching the button back
		// to its uninitialized state.
		if(context == null) {
			throw new NullPointerException("Context cannot be null");
		}
		ConfigurationContext oldContext = this.context;
		this.context = context;
		// An equal context causes no work. A change reconfigures the button and recomputes
		// enablement.
		if(!context.equals(oldContext)) {
			reconfigureButton();
			updateEnablement();
		}
	}
	
    public void release() {
    	// Listeners are removed before the fields are nulled, since removeListeners reads those
    	// fields.
    	removeListeners();
    	
        displayProperties = null;
        displayPropertyHandler = null;
        
        face = null;
        faceHandler = null;
        
		action = null;		
		actionPropertyChangeHandler = null;
				
        button = null;
	}

	protected void reconfigureButton() {
		// Null only before the first setContext when the binding was built without an initial
		// context.
		if (context == null) {
			return; // not initialized
		}
		configurer.configure(button, createProperties(), context);
    }
	
	protected void actionPropertyChanged(PropertyChangeEvent e) {		
		// Enabled and action-command changes get targeted updates. Every other action property
		// rebuilds the whole button configuration.
		if("enabled".equals(e.getPropertyName())) {
			updateEnablement();
		} else if (Action.ACTION_COMMAND_KEY.equals(e.getPropertyName())) {
		    setActionCommand();
		} else {
			reconfigureButton();
		}
	}
	
	/**
	 * Re-registers the listeners and reconfigures the button, so changes made while detached are
	 * picked up.
	 */
	protected void addNotify() {
        registerListeners();
        reconfigureButton();
	}
	
    protected void removeNotify() {
        removeListeners();
	}
	
	protected void faceChanged() {		
		reconfigureButton();
	}
	
	private void setActionCommand() {
        button.setActionCommand(getActionCommand());
    }

	private void updateEnablement() {
		if (context == null) {
			return; // not initialized
		}
		// The button is enabled only when both the action and the context allow it.
		button.setEnabled(isEnabeld() && context.isEnabled());
	}
	
	private void displayPropertyChanged(PropertyChangeEvent e) {
		reconfigureButton();
	}
	
	static class FaceHandler extends WeakPropertyChangeListener {

		private static final long serialVersionUID = 1L;

		public FaceHandler(ButtonBinding target, ActionProperties source) {
			super(target, source);
		}

		@Override
		protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
			((ButtonBinding)target).faceChanged();
		}
		
	}
	
	static class ActionHandler extends ActionPropertyChangeListener {

		private static final long serialVersionUID = 5145742076948669839L;

		public ActionHandler(Object target, Action action) {
			super(target, action);
		}

		@Override
		protected void actionPropertyChanged(Object target, Action action, PropertyChangeEvent e) {
			// Events that arrive after release are dropped, because the binding's fields are then
			// null.
			if(!((ButtonBinding)target).isDisposed()) {
				((ButtonBinding)target).actionPropertyChanged(e);
			}
		}
	}

	static class DisplayPropertiesHandler extends WeakPropertyChangeListener {
		
		private static final long serialVersionUID = 376245920711576285L;

		public DisplayPropertiesHandler(Object target, Object source) {
			super(target, source);
		}

		@Override
		protected void propertyChanged(Object target, Object source, PropertyChangeEvent e) {
			((ButtonBinding)target).displayPropertyChanged(e);
		}		
	}	
}
