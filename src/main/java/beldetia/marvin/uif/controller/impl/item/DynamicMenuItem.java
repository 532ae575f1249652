/*
 * Adds the entries a DynamicMenuProvider currently returns to a menu or popup menu, asking the
 * provider again on every fill. Controllers are cached per action in a WeakHashMap. Each fill
 * reuses the cached controller for an action that is still listed and creates the missing ones. It
 * then disposes every controller no longer listed and caches the current set. A menu bar gets no
 * entries.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.DisplayProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * <p>Controller that adds the menu items supplied by a
 * DynamicMenuProvider to a menu or popup menu each time it is filled.</p>
 */
class DynamicMenuItem implements MenuItemController {
    
    /**
     * Creates the sub-menu items of this menu item.
     */
    private ItemFactory factory;

    /**
     * Provides the sub-menu items of this menu item.
     */
    private DynamicMenuProvider provider;

    /**
     * Caches the created controllers.
     */
    private Map cachedControllers;

    public DynamicMenuItem(DynamicMenuProvider provider, ItemFactory factory) {
        this.provider = provider;
        this.factory = factory;
        cachedControllers = new WeakHashMap();
    }
    
    public void fill(JMenu menu) {
        MenuItemController[] controllers = getControllers();
        for (int i = 0; i < controllers.length; i++) {
            controllers[i].fill(menu);
        }
    }

    private MenuItemController[] getControllers() {
        Action[] components = provider.getMenuItems();
        MenuItemController[] result = new MenuItemController[components.length];
        for (int i = 0; i < result.length; i++) {
            MenuItemController controller =
                (MenuItemController)cachedControllers.remove(components[i]);
            if (controller == null) {
                controller = factory.
                    createController(components[i], (DisplayProperties)null, components[i] != provider);
            }
            result[i] = controller;
        }
        setCachedControllers(components, result);
        return result;
    }

    private void setCachedControllers(Action[] components,
            MenuItemController[] result) {
        disposeCachedControllers();
        for (int i = 0; i < components.length; i++) {
            // Null entries, which the factory turns into separators, are never cached, so a new
            // separator is built on each fill.
            if (components[i] != null) {
                cachedControllers.put(components[i], result[i]);
            }
        }
    }

    private void disposeCachedControllers() {
        for (Iterator it = cachedControllers.values().iterator(); it.hasNext();) {
            MenuItemController controller = (MenuItemController)it.next();
            if (controller != null) {
                controller.dispose();
            }
        }
        cachedControllers.clear();
    }
    
    public void fill(JMenuBar menuBar) {
    }

    public void fill(JPopupMenu popup) {
        MenuItemController[] controllers = getControllers();
        for (int i = 0; i < controllers.length; i++) {
            controllers[i].fill(popup);
        }
    }

    public void updateUI() {
        for (Iterator it = cachedControllers.values().iterator(); it.hasNext();) {
            ((ItemController)it.next()).updateUI();
        }
    }

    public void dispose() {
        disposeCachedControllers();
    }

    public boolean isDynamic() {
        // The provider is cast to Action, so it must also implement Action.
        return ((Action)provider).isEnabled();
    }
    
}
