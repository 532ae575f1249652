package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.ToolBarController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Controller builder for converting <code>UI</code> models to UI components.
 * The returned components are mapped to a particular <code>UI</code> face
 * of the UI specification.
 */
public final class ControllerBuilder {

	private ActionRegistry registry;
	private ButtonFactory buttonFactory;
	private MenuFactory menuFactory;
	private boolean lazyMenus;

	/**
	 * Creates a ControllerBuilder with the given <code>ActionRegistry</code>
	 * and the default button and menu factories.
	 * The registry provides the actions of the created controllers.
	 * @param reg the action registry
	 */
	public ControllerBuilder(ActionRegistry reg) {
		// Uses the shared default factories, so the lightweight popup setting of
		// DefaultMenuFactory.getInstance applies here.
		this(reg, DefaultButtonFactory.getInstance(), DefaultMenuFactory.getInstance());
	}

	/**
	 * Creates a ControllerBuilder with the given <code>ActionRegistry</code>,
	 * <code>ButtonFactory</code> and <code>MenuFactory</code>.
	 * The registry provides the actions of the created controllers.
	 * @param reg the action registry
	 * @param buttonFactory the button factory
	 * @param menuFactory the menu factory
	 */
	public ControllerBuilder(ActionRegistry reg, ButtonFactory buttonFactory, MenuFactory menuFactory) {
		registry = reg;
		this.buttonFactory = buttonFactory;
		this.menuFactory = menuFactory;
	}

	/**
	 * Gets the button factory used by the builder.
	 * @return the button factory
	 * @see #setButtonFactory
	 */
	public ButtonFactory getButtonFactory() {
		return buttonFactory;
	}

	/**
	 * Sets the button factory that is to be used by the controller builder.
	 * @param buttonFactory the button factory
	 * @see #getButtonFactory
	 */
	public void setButtonFactory(ButtonFactory buttonFactory) {
		this.buttonFactory = buttonFactory;
	}
	
	/**
	 * Gets the menu factory used by the builder.
	 * @return the menu factory
	 * @see #setMenuFactory
	 */
	public MenuFactory getMenuFactory() {
		return menuFactory;
	}

	/**
	 * Sets the menu factory that is to be used by the controller builder.
	 * @param menuFactory the menu factory
	 * @see #getMenuFactory
	 */
	public void setMenuFactory(MenuFactory menuFactory) {
		this.menuFactory = menuFactory;
	}

	/**
	 * Creates a menu bar controller for the specified item group and the
	 * default "menu" face of the specification model.
	 * @param topLevelGroup the item group
	 * @return the menu bar controller
	 */
	public TopLevelController<JMenuBar> createMenuBar(ItemGroup topLevelGroup) {
		return createMenuBar(topLevelGroup, "menu");
	}

	/**
	 * Creates a menu bar controller for the specified item group and UI face
	 * of the UI specification model.
	 * @param topLevelGroup the item group
	 * @param faceID the ID of the face
	 * @return the menu bar controller
	 */
	public TopLevelController<JMenuBar> createMenuBar(ItemGroup topLevelGroup, String faceID) {
		// Each controller gets its own factory and binding manager, so controllers created for
		// different faces do not share bindings.
		DefaultControllerFactory factory = createFactory(faceID);
		MenuBarControllerImpl controller = new MenuBarControllerImpl(topLevelGroup, factory.getBindingManager(), factory);
		configure(controller);
		return controller;
	}

	/**
	 * Creates a popup menu controller for the specified UI model and the default
	 * "popup" face of the specification model, with auto dispose turned on.
	 * @param topLevelMenu the item group
	 * @return the popup menu controller
	 */
	public TopLevelController<JPopupMenu> createPopup(ItemGroup topLevelMenu) {
		return createPopup(topLevelMenu, true);
	}

	/**
	 * Creates a popup menu controller for the specified UI model and the default
	 * "popup" face of the specification model.
	 * @param topLevelMenu the item group
	 * @param autoDispose the dispose-on-close flag of the controller
	 * @return the popup menu controller
	 */
	public TopLevelController<JPopupMenu> createPopup(ItemGroup topLevelMenu, boolean autoDispose) {
		return createPopup(topLevelMenu, "popup", autoDispose);
	}

	/**
	 * Creates a popup menu controller for the specified UI model of the specification
	 * model and the UI face, with auto dispose turned on.
	 * @param topLevelMenu the item group
	 * @param faceID the ID of the face
	 * @return the popup menu controller
	 */
	public TopLevelController<JPopupMenu> createPopup(ItemGroup topLevelMenu, String faceID) {
		return createPopup(topLevelMenu, faceID, true);
	}

	/**
	 * Creates a popup menu controller for the specified UI model of the specification
	 * model and the UI face.
	 * @param topLevelMenu the item group
	 * @param faceID the ID of the face
	 * @param autoDispose the dispose-on-close flag of the controller
	 * @return the popup menu controller
	 */
	public TopLevelController<JPopupMenu> createPopup(ItemGroup topLevelMenu, String faceID, boolean autoDispose) {
		DefaultControllerFactory factory = createFactory(faceID);
		// Popups always turn lazy menus off, whatever the builder setting is.
		factory.setUseLazyMenus(false);
		PopupControllerImpl controller = new PopupControllerImpl(topLevelMenu, factory.getBindingManager(), factory, autoDispose);
		configure(controller);
		return controller;
	}

	/**
	 * Creates a toolbar controller for the specified UI model and the default
	 * "toolbar" face of the specification model.
	 * @param topLevelGroup the toolbar group
	 * @return the toolbar controller
	 */
	public ToolBarController createToolBar(ToolBarGroup topLevelGroup) {
		return createToolBar(topLevelGroup, "toolbar");
	}

	/**
	 * Creates a toolbar controller for the specified toolbar group of the specification
	 * model and the specified UI face.
	 * @param topLevelGroup the toolbar group
     * @param faceID the ID of the face
	 * @return the toolbar controller
	 */
	public ToolBarController createToolBar(ToolBarGroup topLevelGroup, String faceID) {
		DefaultControllerFactory factory = createFactory(faceID);
		ToolBarControllerImpl controller = new ToolBarControllerImpl(topLevelGroup, factory.getBindingManager(), factory);
		configure(controller);
		return controller;
	}
	
	private DefaultControllerFactory createFactory(String faceID) {
		DefaultControllerFactory result = new DefaultControllerFactory(registry, faceID, buttonFactory, menuFactory);
		// The lazy flag is copied when the factory is created; changing it later affects only
		// controllers created afterwards.
		result.setUseLazyMenus(getUseLazyMenus());
		return result;
	}
	
	/**
	 * The controller uses the same factories as its item factory, so top-level containers match
	 * the items inside them.
	 */
	private void configure(AbstractTopLevelController controller) {
		controller.setButtonFactory(buttonFactory);
		controller.setMenuFactory(menuFactory);
	}
	
	/**
	 * The lazy update state of this builder.
	 * @return true if the lazy update feature is turned on
	 * @see #setUseLazyMenus
	 */
	public boolean getUseLazyMenus() {
		return lazyMenus;
	}
	
	/**
	 * Sets if the lazy menu should be used by the created menu controllers.
	 * Popup controllers never use lazy menus.
	 * Default for its state is the <code>false</code> value.
	 * @param lazyUpdate the lazy update state of the builder
	 */
	public void setUseLazyMenus(boolean lazyUpdate) {
		lazyMenus = lazyUpdate;
	}
}
