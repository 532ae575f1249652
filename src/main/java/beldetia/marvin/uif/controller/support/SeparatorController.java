/*
 * Adds a separator to a tool bar unconditionally. For menus and popups it adds a separator, and
 * for a menu bar it adds glue, but only after a visible component that is not already a separator
 * or glue filler. A separator therefore never starts a container or directly follows another
 * separator.
 */
package beldetia.marvin.uif.controller.support;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * Controller for separator items
 */
public class SeparatorController implements ToolBarItemController, MenuItemController{

    public SeparatorController() {
    }

    public void fill(JToolBar toolBar) {
        toolBar.addSeparator();
    }

    public void dispose(){

    }

    public boolean isDynamic() {
        return false;
    }

    public void fill(JMenu menu){
        // A JMenu's items live in its popup menu, so that is where the last component is checked.
        if (isValidPosition(menu.getPopupMenu())){
            menu.addSeparator();
        }
    }

    public void fill(JMenuBar menuBar){
        if (isValidPosition(menuBar)){
            // A menu bar takes glue instead of a separator line, which spaces the following menus
            // apart.
            menuBar.add(Box.createGlue());
        }
    }

    public void fill(JPopupMenu popup){
        if (isValidPosition(popup)){
            popup.addSeparator();
        }
    }

    public void updateUI() {

    }

    /**
     * True if the container has a visible last component that is not a separator
     */
    private boolean isValidPosition(JComponent container){
        // Example: an empty container has no visible last component, so nothing is added; likewise
        // after a trailing JSeparator.
        return findLastVisibleComponent(container) != null && !isLastComponentSeparator(container);
    }

    private boolean isLastComponentSeparator(JComponent container){
        Component lastComponent = findLastVisibleComponent(container);

        // Box.Filler is included because the menu-bar fill adds glue as its separator.
        return lastComponent instanceof JSeparator || lastComponent instanceof Box.Filler;
    }

    private Component findLastVisibleComponent(JComponent container){
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            if (container.getComponent(i).isVisible()){
                return container.getComponent(i);
            }
        }

        return null;
    }

}
