package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;

/**
 * The models of the customization dialog: menu bar, toolbars, popups and shortcut schemes.
 */
public class CustomizeGUIModel {

    private final MenuManagerModel menuModel;

    private final ToolBarManagerModel toolBarModel;

    private final PopupManagerModel popupModel;

    private final SchemeManagerModel schemeModel;

    public CustomizeGUIModel(GUIRegistry guiRegistry, ActionRegistry actionRegistry,
                             ShortcutManager shortcutManager, DialogProvider categoriesDialog,
                             DialogProvider moveDialog, DialogProvider shortcutEditor) {
        menuModel = new MenuManagerModel(guiRegistry, actionRegistry, categoriesDialog, moveDialog);
        toolBarModel = new ToolBarManagerModel(guiRegistry, actionRegistry, categoriesDialog, moveDialog);
        popupModel = new PopupManagerModel(guiRegistry, actionRegistry, categoriesDialog, moveDialog);
        schemeModel = new SchemeManagerModel(shortcutManager, actionRegistry, shortcutEditor);
    }

    public MenuManagerModel getMenuManagerModel() {
        return menuModel;
    }

    public ToolBarManagerModel getToolBarManagerModel() {
        return toolBarModel;
    }

    public PopupManagerModel getPopupManagerModel() {
        return popupModel;
    }

    public SchemeManagerModel getSchemeManagerModel() {
        return schemeModel;
    }

    /**
     * Stops following the edited groups.
     */
    public void release() {
        menuModel.release();
        toolBarModel.release();
        popupModel.release();
        schemeModel.apply();
    }
}
