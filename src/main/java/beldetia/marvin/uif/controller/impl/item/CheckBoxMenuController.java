package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JCheckBoxMenuItem;

/**
 * Check box menu item of a state action.
 */
class CheckBoxMenuController extends AbstractMenuItemController {

    public CheckBoxMenuController(BindingProvider provider) {
        super(provider);
    }

    protected JComponent createAndBindItem() {
        JCheckBoxMenuItem result = getMenuFactory().createCheckBoxMenuItem();
        getProvider().bind(result);
        return result;
    }
}
