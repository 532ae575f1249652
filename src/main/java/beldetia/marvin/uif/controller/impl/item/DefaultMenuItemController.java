package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Menu item of a plain action.
 */
class DefaultMenuItemController extends AbstractMenuItemController {

    public DefaultMenuItemController(BindingProvider provider) {
        super(provider);
    }

    protected JComponent createAndBindItem() {
        JMenuItem result = getMenuFactory().createMenuItem();
        getProvider().bind(result);
        return result;
    }
}
