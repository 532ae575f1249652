/*
 * Binds a plain Swing component to display properties. It copies the help ID into a client
 * property and makes the component follow the context's enabled flag. When the context disables
 * the component, its prior enabled state is saved in a client property. When the context enables
 * it again, that saved state is restored. After release, context changes are ignored.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.JComponent;

class ComponentBinding implements Binding {

    private static final String PREVIOUS_ENABLED_VALUE = "previousEnabledValue";
    private JComponent component;
    private DisplayProperties properties;
    
    ComponentBinding(JComponent component, DisplayProperties properties, ConfigurationContext initialContext) {
        this.component = component;
        this.properties = properties;
        // Runs once at construction, so later changes to the help ID in the properties are not
        // copied.
        component.putClientProperty("helpID", properties.getHelpID());        
        setContext(initialContext);
    }

	public void release() {		
		component = null;
		properties = null;
	}
	
    protected final JComponent getComponent() {
        return component;
    }

    protected final DisplayProperties getPropeties() {
        return properties;
    }
    
    public void setContext(ConfigurationContext context) {
        // Only a mismatch acts. For example, an enabled component under a disabled context saves
        // true and is disabled, and re-enabling restores true. A component that was already
        // disabled saves nothing and stays disabled.
        if(component != null && context.isEnabled() != component.isEnabled()) {
            if(context.isEnabled()) {
                Boolean previousEnabled = (Boolean)component.getClientProperty(PREVIOUS_ENABLED_VALUE);
                if(previousEnabled != null) {
                    component.setEnabled(previousEnabled);
                    component.putClientProperty(PREVIOUS_ENABLED_VALUE, null);                    
                }
            } else {
                component.putClientProperty(PREVIOUS_ENABLED_VALUE, component.isEnabled());
                component.setEnabled(false);
            }
        }
    }
}
