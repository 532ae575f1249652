package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;

/**
 * Radio button menu item of a radio state action.
 */
class RadioMenuController extends AbstractMenuItemController {

    public RadioMenuController(BindingProvider provider) {
        super(provider);
    }

    protected JComponent createAndBindItem() {
        JRadioButtonMenuItem result = getMenuFactory().createRadioButtonMenuItem();
        getProvider().bind(result);
        return result;
    }
}
