package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Menu item made by the action itself.
 */
class CustomMenuItemController extends AbstractMenuItemController {

    private final ComponentProvider.MenuItemProvider itemProvider;

    public CustomMenuItemController(ComponentProvider.MenuItemProvider itemProvider, BindingProvider provider) {
        super(provider);
        this.itemProvider = itemProvider;
    }

    protected JComponent createAndBindItem() {
        JMenuItem result = itemProvider.getMenuItem();
        if (result != null) {
            getProvider().bind(result);
        }
        return result;
    }
}
