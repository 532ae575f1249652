package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.PopupManagerModel;
import beldetia.marvin.uif.util.bean.Model;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * The editor of the popup menus.
 */
public class PopupView extends GroupManagerView {

    private final PopupManagerModel model;

    public PopupView(PopupManagerModel model) {
        this.model = model;
    }

    protected Model getModel() {
        return model;
    }

    protected ListModel getGroups() {
        return model.getGroups();
    }

    protected ListSelectionModel getGroupSelection() {
        return model.getGroupSelection();
    }

    protected ItemGroupModel getSelectedModel() {
        return model.getSelectedModel();
    }
}
