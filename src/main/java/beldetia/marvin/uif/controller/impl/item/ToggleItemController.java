package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * Toolbar toggle button of a state action.
 */
class ToggleItemController extends AbstractToolBarItemController {

    public ToggleItemController(BindingProvider provider) {
        super(provider);
    }

    protected JComponent createAndBindItem() {
        JToggleButton result = getButtonFactory().createToggleButton();
        getProvider().bind(result);
        return result;
    }
}
