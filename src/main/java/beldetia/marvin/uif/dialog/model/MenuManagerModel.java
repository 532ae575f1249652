package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;

/**
 * Edits the menu bar of a GUI registry.
 */
public class MenuManagerModel {

    private final ItemGroupModel menuBarModel;

    public MenuManagerModel(GUIRegistry guiRegistry, ActionRegistry registry,
                            DialogProvider categoriesDialog, DialogProvider moveDialog) {
        menuBarModel = (guiRegistry.getMenuBar() != null)
                ? new ItemGroupModel(guiRegistry.getMenuBar(), registry, categoriesDialog, moveDialog)
                : null;
    }

    /**
     * @return the editor of the menu bar, or null if the registry has no menu bar
     */
    public ItemGroupModel getMenuBarModel() {
        return menuBarModel;
    }

    public void release() {
        if (menuBarModel != null) {
            menuBarModel.release();
        }
    }
}
