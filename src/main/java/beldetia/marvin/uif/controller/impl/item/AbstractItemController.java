package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.ItemController;

import javax.swing.JComponent;

/**
 * <p>Base controller that lazily creates a component for an action
 * and binds it through a binding provider.</p>
 */
abstract class AbstractItemController implements ItemController {

    /**
     * Creates the buttons for this object.
     */
    private ButtonFactory buttonFactory;
    
    /** 
     * The object creates and configures menus for this object.
     */
    private MenuFactory menuFactory;
    
    /**
     * Binds this controller to an action.
     */
    private BindingProvider bindingProvider;
    
    /**
     * The bound component represents the Action in the user interface.
     */
    private JComponent component;
    
    
    public AbstractItemController(BindingProvider bindingProvider) {
        this.bindingProvider = bindingProvider;
    }
    
    /**
     * Returns true if the controller has a component.
     */
    protected boolean hasComponent() {
        return component != null;
    }
    
    /**
     * Creates and binds together the component and the action.
     * 
     * @return the created component.
     */
    protected abstract JComponent createAndBindItem();
    
    /**
     * Creates the component if necessary and returns it.
     */
    protected final JComponent getComponent() {
        // The component is built on first use and kept until dispose.
        if (!hasComponent()) {
            component = createAndBindItem();
        }
        return component;
    }
    
    protected final BindingProvider getProvider() {
        return bindingProvider;
    }
    
    protected final void setProvider(BindingProvider provider) {
        // Swapping the provider does not rebind the existing component; the caller must release
        // and bind it again.
        bindingProvider = provider;
        
    }

    public void dispose() {
        // Only a created component is released, so dispose before first use does nothing and a
        // second dispose is harmless.
        if (hasComponent()) {
            getProvider().release(component);
            component = null;
        }
    }

    public boolean isDynamic() {
        // Static by default; dynamic subclasses override this.
        return false;
    }

    ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    MenuFactory getMenuFactory() {
        return menuFactory;
    }
    
    public void updateUI() {
        if (hasComponent()) {
            component.updateUI();
        }
    }

    void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }
    
}
