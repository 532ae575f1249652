package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the popup menus of a GUI registry.
 */
public class PopupManagerModel extends GroupManagerModel {

    private static final long serialVersionUID = 1L;

    public PopupManagerModel(GUIRegistry guiRegistry, ActionRegistry registry,
                             DialogProvider categoriesDialog, DialogProvider moveDialog) {
        super(collectPopups(guiRegistry), registry, categoriesDialog, moveDialog);
    }

    private static List collectPopups(GUIRegistry guiRegistry) {
        String[] ids = guiRegistry.getPopupIDs();
        Arrays.sort(ids);
        List result = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; i++) {
            result.add(guiRegistry.getPopup(ids[i]));
        }
        return result;
    }
}
