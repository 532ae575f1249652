/*
 * Menu-side controller contract: each implementation adds its item to a menu, menu bar or popup,
 * and isDynamic is checked by hasVisibleDynamicItem.
 */
package beldetia.marvin.uif.controller.support;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Controller for menu items
 */
public interface MenuItemController extends ItemController {

    public void fill(JMenu menu);

    public void fill(JMenuBar menuBar);

    public void fill(JPopupMenu popup);

    public boolean isDynamic();

}
