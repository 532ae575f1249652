package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * <p>Controller that can map actions to menu items.</p>
 */
abstract class AbstractMenuItemController extends AbstractItemController implements MenuItemController {
    
    public AbstractMenuItemController(BindingProvider provider) {
        super(provider);
    }
    
    /**
     * Adds this item to the supplied menu.
     */
    public void fill(JMenu menu) {
        // A null component is skipped, so a controller without one adds nothing.
        if (getComponent() != null) menu.add(getComponent());
    }
    
    /**
     * Adds this item to the supplied menu bar.
     */
    public void fill(JMenuBar menuBar) {
        if (getComponent() != null) menuBar.add(getComponent());
    }
    
    /**
     * Adds this item to the supplied popup menu.
     */
    public void fill(JPopupMenu popup) {
        if (getComponent() != null) popup.add(getComponent());
    }
    
}
