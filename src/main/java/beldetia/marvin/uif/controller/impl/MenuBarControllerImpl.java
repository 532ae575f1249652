/*
 * Controller that shows an item group as a JMenuBar. The bar comes from the menu factory on the
 * first getComponent call. Each child menu controller then adds its own component to the bar.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

/** MenuBarControllerImpl controller for a menu bar. */
class MenuBarControllerImpl extends AbstractTopLevelController<JMenuBar> {

	public MenuBarControllerImpl(ItemGroup cmd, BindingManager manager, ItemControllerFactory factory) {
		super(cmd, factory, manager);
		// Pushes the initial icon and mnemonic context to the binding manager. No bar exists yet,
		// so nothing is revalidated.
		updateBindings();
	}

	public JMenuBar getComponent() {
		return (JMenuBar) getContainer();
	}

	/**
	 * Needs the menu factory, which ControllerBuilder sets right after construction and before any
	 * getComponent call.
	 */
	protected JComponent createContainer() {
		return getMenuFactory().createMenuBar();
	}

	/**
	 * Children come from createMenuController, so each one is cast to MenuItemController.
	 */
	protected void fillContainer(ItemController controller) {
		((MenuItemController) controller).fill(getComponent());
	}

	protected ItemController createController(Item cmd) {
		return createMenuController(cmd);
	}
}
