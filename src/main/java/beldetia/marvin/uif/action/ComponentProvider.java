package beldetia.marvin.uif.action;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Actions that build their own components for menus or toolbars.
 */
public interface ComponentProvider {

    /**
     * An action that gives its own menu item.
     */
    interface MenuItemProvider {
        JMenuItem getMenuItem();
    }

    /**
     * An action that gives its own toolbar component.
     */
    interface ToolBarItemProvider {
        JComponent getToolBarItem();
    }
}
