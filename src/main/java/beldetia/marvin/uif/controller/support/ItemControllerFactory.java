package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.Item;

/**
 * Makes the controllers of the items of menus and toolbars.
 */
public interface ItemControllerFactory {

    /**
     * @return the controller, or null if the item has no action
     */
    MenuItemController createMenuController(Item item);

    /**
     * @return the controller, or null if the item has no action
     */
    ToolBarItemController createToolBarController(Item item);

    void addFactoryListener(FactoryListener listener);

    void removeFactoryListener(FactoryListener listener);
}
