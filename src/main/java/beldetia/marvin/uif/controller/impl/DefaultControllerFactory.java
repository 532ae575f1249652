package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.impl.item.ItemFactory;
import beldetia.marvin.uif.controller.support.FactoryListener;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.swing.NullAction;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * <code>ItemController</code> factory which creates controllers.
 * With this factory the controllers can be created for 
 * <code>Item</code> objects. The rendering properties of the
 * controllers are defined by a mapping of a given UI specification.
 * The actions are retrieved from an 
 * <code>ActionRegistry</code>.
 */
public class DefaultControllerFactory implements ItemControllerFactory {

	private ItemFactory factory;
	private BindingManager manager;
	private ActionRegistry registry;
	private MenuFactory menuFactory;
	private ButtonFactory buttonFactory;
	private RegistryListener listener;
	private EventListenerList listenerList;
	private boolean lazyMenus;

	/**
	 * Creates a controller factory with the given UI mapping and action
	 * registry.
	 * @param registry the action registry
	 * @param faceID mapping ID for the binding manager
	 */
	public DefaultControllerFactory(ActionRegistry registry, String faceID) {
		// Defaults are the shared singletons from the component package.
		this(registry, faceID, DefaultButtonFactory.getInstance(), DefaultMenuFactory.getInstance());
	}

	/**
	 * Creates a controller factory with the given UI mapping and action
	 * registry.
	 * @param registry the action registry
	 * @param faceID mapping ID for the binding manager
	 * @param buttonFactory the button factory for item components
	 * @param menuFactory the menu factory for item components
	 */
	public DefaultControllerFactory(ActionRegistry registry, String faceID, ButtonFactory buttonFactory, MenuFactory menuFactory) {
		this.registry = registry;
                this.menuFactory = menuFactory;
                this.buttonFactory = buttonFactory;
		// The binding manager resolves display properties for the given face; it is shared by the
		// item factory and by the menus this factory creates.
		manager = new BindingManager(registry, faceID);
		this.factory = new ItemFactory(manager, menuFactory, buttonFactory);
		listenerList = new EventListenerList();
		// Created here but registered with the registry only while at least one factory listener
		// exists.
		listener = new RegistryHandler(this, registry);
	}
	
	private Action createDummy(Item command) {
                Action result = new NullAction(null);
		result.putValue(Action.ACTION_COMMAND_KEY, command.getID());
		return result;
	}

	/**
	 * The binding manager of this factory.
	 * @return binding manager
	 */
	public BindingManager getBindingManager() {
		return manager;
	}

	/**
	 * {@inheritDoc}
	 */
	public MenuItemController createMenuController(Item command) {
		if (command.isSeparator()) {
			return new SeparatorController();
		}
		if (command instanceof ItemGroup) {
			return createMenu(command);
		}
		return createMenuItem(command);
	}
	
	private MenuItemController createMenuItem(Item command) {
		Action action = registry.getAction(command.getID());
		// An item whose action is not registered produces no controller, and callers get null.
		if (action == null) {
			return null;
		}
		return factory.createController(action, command.getDisplayProperties());
	}

	private MenuController createMenu(Item command) {
		ItemGroup group = (ItemGroup) command;
		Action action = registry.getAction(command.getID());
		if (action == null) {
			// Unlike a plain item, a group without an action still gets a menu, built around a
			// placeholder action.
			action = createDummy(command);
		}
		MenuController result = new MenuController(group, this, createBindingProvider(command.getDisplayProperties(), action), menuFactory);
		result.setLazyUpdate(getUseLazyMenus());
		
		return result;
	}

	private BindingProvider createBindingProvider(DisplayProperties props, Action action) {
		return manager.createProvider(action, props);
	}

	/**
	 * {@inheritDoc}
	 */
	public ToolBarItemController createToolBarController(Item cmd) {
		if (cmd.isSeparator()) {
			return new SeparatorController();
		}
		Action action = registry.getAction(cmd.getID());
		// An action can hide itself from toolbars by setting toolBarItemVisible to Boolean.FALSE;
		// it is then treated as missing.
		if (action != null && Boolean.FALSE.equals(action.getValue("toolBarItemVisible"))) {
			action = null;
		}
		if (action != null) {
			return factory.createToolBarController(action, cmd.getDisplayProperties());
		} else {
			return null;
		}
	}

	/**
	 * Configures the button factory of this controller factory.
	 * @param bFactory the button factory
	 */
	public void setButtonFactory(ButtonFactory bFactory) {
		buttonFactory = bFactory;
		reconfigureFactory();
	}

	/**
	 * Configures the menu factory of this controller factory.
	 * @param mFactory the menu factory
	 */
	public void setMenuFactory(MenuFactory mFactory) {
		menuFactory = mFactory;
		reconfigureFactory();
	}

	private void reconfigureFactory() {
                // Only the item factory is updated; controllers created before the change keep
                // their old factories.
                factory.setButtonFactory(buttonFactory);
                factory.setMenuFactory(menuFactory);
	}

	private void fireFactoryChanged(String commandID) {
		FactoryListener[] listeners = listenerList.getListeners(FactoryListener.class);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].controllerChanged(commandID);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void addFactoryListener(FactoryListener listener) {
		listenerList.add(FactoryListener.class, listener);
		// The registry listener is attached when the first factory listener arrives and detached
		// when the last one leaves, so an unused factory does not receive registry events.
		if (listenerList.getListenerCount(FactoryListener.class) == 1) {
			registry.addRegistryListener(this.listener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void removeFactoryListener(FactoryListener listener) {
		listenerList.remove(FactoryListener.class, listener);
		if (listenerList.getListenerCount(FactoryListener.class) == 0) {
			registry.removeRegistryListener(this.listener);
		}
	}

	private static class RegistryHandler extends AbstractWeakListener implements RegistryListener {
		
		public RegistryHandler(DefaultControllerFactory target, ActionRegistry source) {
			super(target, source, RegistryListener.class);
		}

		public void actionRegistered(RegistryEvent e) {
			handleChange(e);
		}

		public void actionRemoved(RegistryEvent e) {
			handleChange(e);
		}		

		private void handleChange(RegistryEvent e) {
			// The target may already have been collected because the listener holds it weakly;
			// events are then dropped.
			DefaultControllerFactory target = (DefaultControllerFactory) getTarget();
			if (target != null) {
				target.fireFactoryChanged(e.getActionID());
			}
		}
	}
	
	/**
	 * Gets the lazy update state of this factory.
	 * @return true if the lazy update feature is turned on
	 * @see #setUseLazyMenus
	 */
	public boolean getUseLazyMenus() {
		return lazyMenus;
	}
	
        /**
	 * Sets if the lazy update should be used by the menu controllers created by
	 * this factory.
	 * Default for its state is false value.
	 * @param lazyUpdate the lazy update state of the factory
	 */
	public void setUseLazyMenus(boolean lazyUpdate) {
		lazyMenus = lazyUpdate;
	}
}
