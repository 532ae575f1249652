package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.ToolBarManagerModel;
import beldetia.marvin.uif.util.bean.Model;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * The editor of the toolbars, with a check box showing or hiding the selected one.
 */
public class ToolBarView extends GroupManagerView {

    private final ToolBarManagerModel model;

    public ToolBarView(ToolBarManagerModel model) {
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

    protected JComponent buildListControls() {
        return new JCheckBox(model.getVisibleAction());
    }
}
