package beldetia.marvin.uif.controller.support;

import javax.swing.JToolBar;

/**
 * Controller of a toolbar item.
 */
public interface ToolBarItemController extends ItemController {

    /**
     * Adds the item's component to the toolbar.
     */
    void fill(JToolBar toolBar);
}
