package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.bean.Model;

import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of groups (popups or toolbars) with the editor of the selected one.
 * Fires "selectedModel" when the selection changes.
 */
abstract class GroupManagerModel extends Model {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_SELECTED_MODEL = "selectedModel";

    private final ActionRegistry registry;

    private final DialogProvider categoriesDialog;

    private final DialogProvider moveDialog;

    private final ListModelAdapter groups;

    private final ListSelectionModel selection;

    private ItemGroupModel selectedModel;

    GroupManagerModel(List groups, ActionRegistry registry, DialogProvider categoriesDialog,
                      DialogProvider moveDialog) {
        this.registry = registry;
        this.categoriesDialog = categoriesDialog;
        this.moveDialog = moveDialog;
        this.groups = new ListModelAdapter(groups);
        selection = new DefaultListSelectionModel();
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            }
        });
        if (this.groups.getSize() > 0) {
            selection.setSelectionInterval(0, 0);
        }
    }

    public ListModel getGroups() {
        return groups;
    }

    public ListSelectionModel getGroupSelection() {
        return selection;
    }

    /**
     * @return the editor of the selected group, or null
     */
    public ItemGroupModel getSelectedModel() {
        return selectedModel;
    }

    protected ItemGroup getSelectedGroup() {
        return (selectedModel != null) ? selectedModel.getGroup() : null;
    }

    private void selectionChanged() {
        ItemGroupModel oldModel = selectedModel;
        if (oldModel != null) {
            oldModel.release();
        }
        int index = selection.getMinSelectionIndex();
        selectedModel = (index >= 0 && index < groups.getSize())
                ? new ItemGroupModel((ItemGroup) groups.getElementAt(index), registry,
                        categoriesDialog, moveDialog)
                : null;
        firePropertyChange(PROPERTY_SELECTED_MODEL, oldModel, selectedModel);
    }

    public void release() {
        if (selectedModel != null) {
            selectedModel.release();
        }
    }
}
