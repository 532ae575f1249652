/*
 * Drives a Swing toolbar for a toolbar group and implements the public toolbar controller
 * interface. The toolbar comes from the button factory and gets a name and visibility binding to
 * the group's display properties. Button style is stored on the group, while large icons and
 * enablement are kept as fields. Each of these feeds the configuration context, and changing any
 * of them calls updateBindings. A listener on the group re-runs updateBindings when the style
 * property changes. dispose releases the binding and unregisters that listener before the
 * superclass disposal.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.ToolBarController;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.Bindings;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToolBar;

class ToolBarControllerImpl extends AbstractTopLevelController<JToolBar> implements ToolBarController {

    /**
     * Set only once the container is created; it stays null if the toolbar was never built, which
     * dispose checks for.
     */
    private Binding binding;
    private boolean useLargeIcons = true;
    private boolean enabled = true;
    private PropertyChangeListener listener;    

    public ToolBarControllerImpl(ToolBarGroup group, BindingManager manager, ItemControllerFactory factory) {
        super(group, factory, manager);
        
        // The handler receives the controller and the group, and its callback gets the controller
        // as target.
        listener = new StyleChangeHandler(this, group);
        group.addPropertyChangeListener(listener);
        
        updateBindings();
    }

    protected ItemController createController(Item command) {
        return getFactory().createToolBarController(command);
	}

	protected void fillContainer(ItemController controller) {
        ((ToolBarItemController)controller).fill(getComponent());
	}

    protected JComponent createContainer() {
        JToolBar result = getButtonFactory().createToolBar();
		// The binding is created with the context current at creation time.
		binding = Bindings.bindNameAndVisibility(result, 
                ((ToolBarGroup)getGroup()).getDisplayProperties(),
                getContext());
		// Applies the current enabled flag at once, so a toolbar created while disabled starts out
		// non-floatable.
		updateContainer(result, isEnabled());
        return result;
	}
        
    protected ConfigurationContext getContext() {
        // The third and fourth flags come from the button style. Mode 0 gives true then false,
        // mode 1 gives false then true, and any other value gives true for both.
        return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic(), getToolBarMode() != 1, getToolBarMode() != 0, getUseLargeIcons(), isEnabled());
    }
    
    public JToolBar getComponent() {
        return (JToolBar)getContainer();
    }
    
    private ToolBarGroup getToolBarGroup() {
        return (ToolBarGroup)getGroup();
    }

    public int getToolBarMode() {
        return getToolBarGroup().getButtonStyle();
    }

    /**
     * The style is written to the group, so the change also reaches other listeners of that group.
     */
    public void setToolBarMode(int mode) {
        getToolBarGroup().setButtonStyle(mode);
        updateBindings();
    }

    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    public void setUseLargeIcons(boolean largeIcons) {
        useLargeIcons = largeIcons;
        updateBindings();
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateBindings();
        if(hasComponent()) {
            // Only an existing toolbar is touched; one created later picks up the flag in
            // createContainer.
            updateContainer((JToolBar)getContainer(), enabled);
        }
    }
    
    private void updateContainer(JToolBar toolBar, boolean enabled) {
        toolBar.setEnabled(enabled);
        // A disabled toolbar also cannot be dragged off as a floating window.
        toolBar.setFloatable(enabled);
    }
    
    public void dispose() {
        if(binding != null) {
            binding.release();
        }
        // The group is checked for null before the listener is removed through it.
        if(getToolBarGroup() != null) {
            getToolBarGroup().removePropertyChangeListener(listener);            
        }
        super.dispose();
    }
    
    private static class StyleChangeHandler extends WeakPropertyChangeListener {
        public StyleChangeHandler(ToolBarControllerImpl target, ToolBarGroup source) {
            super(target, source);
        }
        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // A null property name, which by JavaBeans convention means several properties
            // changed, is treated like a style change.
            if(evt.getPropertyName() == null || evt.getPropertyName().equals("style")) {
                ((ToolBarControllerImpl)target).updateBindings();
            }
        }
    }
    
}
