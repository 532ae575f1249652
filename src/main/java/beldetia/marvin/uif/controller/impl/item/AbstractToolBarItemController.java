/*
 * Base for tool bar item controllers whose fill appends the lazily created, bound component to the
 * given tool bar.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.ToolBarItemController;

import javax.swing.JToolBar;

abstract class AbstractToolBarItemController extends AbstractItemController implements ToolBarItemController {

    public AbstractToolBarItemController(BindingProvider provider) {
        super(provider);
    }

    /**
     * Adds this item to the supplied tool bar.
     */
    public void fill(JToolBar toolBar) {
        // The first call creates and binds the component; a null result adds nothing.
        if (getComponent() != null) toolBar.add(getComponent());
    }
    
}
