package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JButton;

/**
 * Toolbar button of a plain action.
 */
class DefaultToolBarItemController extends AbstractToolBarItemController {

    public DefaultToolBarItemController(BindingProvider provider) {
        super(provider);
    }

    protected JComponent createAndBindItem() {
        JButton result = getButtonFactory().createButton();
        getProvider().bind(result);
        return result;
    }
}
