package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;

/**
 * Toolbar component made by the action itself.
 */
class CustomToolBarItemController extends AbstractToolBarItemController {

    private final ComponentProvider.ToolBarItemProvider itemProvider;

    public CustomToolBarItemController(ComponentProvider.ToolBarItemProvider itemProvider, BindingProvider provider) {
        super(provider);
        this.itemProvider = itemProvider;
    }

    protected JComponent createAndBindItem() {
        JComponent result = itemProvider.getToolBarItem();
        if (result != null) {
            getProvider().bind(result);
        }
        return result;
    }
}
