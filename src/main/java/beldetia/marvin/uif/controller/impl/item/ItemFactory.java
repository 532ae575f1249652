package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.Action;

/**
 * <p>A user interface item can be added to the menus, toolbars or popup menus.
 * This class creates the items for the Action objects. This does not make any
 * assumption on how the data is bound to an item. To get the binding a 
 * {@link beldetia.marvin.uif.controller.impl.binding.BindingProvider} can be asked, the item factory has methods to do
 * this to, but using them is not mandatory.</p>
 * 
 */
public class ItemFactory {
    
    /**
     * Creates the buttons for the items.
     */
    private ButtonFactory buttonFactory;
    
    /** 
     * The object creates and configures menus for this object.
     */
    private MenuFactory menuFactory;
    
    /**
     * Creates the binding providers.
     */
    private final BindingManager manager;
    
    public ItemFactory(BindingManager manager, MenuFactory menuFactory, ButtonFactory buttonFactory) {
        this.manager = manager;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;
    }
    
    /**
     * Creates a menu item controller for an Action. The <tt>properties</tt> can
     * define a display property to use different icons, names, etc. than 
     * the defaults.
     */
    public MenuItemController createController(Action action, DisplayProperties properties) {
        return createController(action, properties, true);
    }
    
    /**
     * Creates a menu item controller for an Action. The <tt>properties</tt> can
     * define a display property to use different icons, names, etc. than 
     * the defaults. The <tt>handleDynamic</tt> argument defines if the
     * action is a DynamicMenuItem can be treated as a separate item or
     * it is added to a menu as a simple entry.
     */
    public MenuItemController createController(Action action, DisplayProperties properties, boolean handleDynamic) {
        // A null action stands for a separator.
        if (action == null) return new SeparatorController();
        
        BindingProvider provider = createProvider(action, properties);
        MenuItemController result = createController(action, provider, handleDynamic);
        
        return result;
    }

    /**
     * Creates a menu item controller for an Action.
     */
    public MenuItemController createController(Action action) {
        return createController(action, (DisplayProperties)null);
    }
    
    /**
     * Creates a menu item controller for an Action. The <tt>faceName</tt> can
     * define a custom set of properties to use different icons, names, etc. than 
     * the defaults.
     */
    public MenuItemController createController(Action action, String faceName) {
        // A null action stands for a separator, as in the other overload.
        if (action == null) return new SeparatorController();
        
        BindingProvider provider = createProvider(action, faceName);
        MenuItemController result = createController(action, provider);
        
        return result;
    }
    
    public MenuItemController createController(Action action, BindingProvider provider) {
        return createController(action, provider, true);
    }
    
    public MenuItemController createController(Action action, BindingProvider provider, boolean handleDynamic) {
        AbstractMenuItemController result;
        
        // The checks run in order: a custom component provider wins over the dynamic, state and
        // default kinds.
        if (action instanceof ComponentProvider.MenuItemProvider) {
            result = new CustomMenuItemController((ComponentProvider.MenuItemProvider)action, provider);
        } else if (action instanceof DynamicMenuProvider
                && handleDynamic) {
            // Returned directly, without configure, since DynamicMenuItem has no button or menu
            // factory.
            return new DynamicMenuItem((DynamicMenuProvider)action, this);
        } else if (action instanceof StateAction) {
            // A radio StateAction gets a radio item; any other StateAction gets a check box.
            StateAction stateAction = (StateAction)action;
            if (stateAction.isRadio()) {
                result = new RadioMenuController(provider);
            } else {
                result = new CheckBoxMenuController(provider);
            }
        } else {
            result = new DefaultMenuItemController(provider);
        }
        configure(result);
        
        return result;
    }
    
    /**
     * Creates a tool bar button controller for an Action.
     */
    public ToolBarItemController createToolBarController(Action action) {
        return createToolBarController(action, (DisplayProperties)null);
    }

    /**
     * Creates a tool bar button controller for an Action.
     */
    public ToolBarItemController createToolBarController(Action action, DisplayProperties properties) {
        // This provider is created even for groups, where the controller uses its own provider for
        // the default action instead.
        BindingProvider provider = createProvider(action, properties);
        AbstractToolBarItemController result;
        
        // Custom tool bar items take precedence over groups and state actions.
        if (action instanceof ComponentProvider.ToolBarItemProvider) {
            result = new CustomToolBarItemController((ComponentProvider.ToolBarItemProvider)action, provider);
        } else if (action instanceof ActionGroup) {
            ActionGroup group = (ActionGroup)action;
            // Same fallback as ActionGroupToolbarController.getDefaultAction: the group itself
            // when no default is set.
            Action defaultAction = group.getDefaultAction() != null ? 
                    group.getDefaultAction() : group;
            result = new ActionGroupToolbarController(createProvider(defaultAction), group, this);
        } else if (action instanceof StateAction) {
            result = new ToggleItemController(provider);
        } else {
            result = new DefaultToolBarItemController(provider);
        }
        // Factories are set once at creation; later setter calls here do not affect controllers
        // already made.
        configure(result);
        
        return result;
    }

    /**
     * Creates a bindings provider that uses a custom face. The 
     * <tt>faceName</tt> is used as a key to retrieve the properties
     * to use for this face explicitly.
     */
    public BindingProvider createProvider(Action action, String faceName) {
        return manager.createProvider(action, faceName);
    }
    
    /**
     * Creates a bindings provider that uses the default face. The properties
     * to use for this face will be retrieved automatically.
     */
    public BindingProvider createProvider(Action action) {
        return createProvider(action, (DisplayProperties)null);
    }
    
    /**
     * Creates a bindings provider that uses the given display properties.
     */
    public BindingProvider createProvider(Action action, DisplayProperties properties) {
        return manager.createProvider(action, properties);
    }

    /**
     * Configures an item.
     */
    private void configure(AbstractItemController result) {
        // Controllers need these factories before their component is first created.
        result.setButtonFactory(buttonFactory);
        result.setMenuFactory(menuFactory);
    }
    
    public void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }
    
    public void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }
    
}
