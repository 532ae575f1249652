package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.resource.BundleUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Edits the toolbars of a GUI registry and shows or hides them.
 */
public class ToolBarManagerModel extends GroupManagerModel {

    private static final long serialVersionUID = 1L;

    private final Action visibleAction;

    public ToolBarManagerModel(GUIRegistry guiRegistry, ActionRegistry registry,
                               DialogProvider categoriesDialog, DialogProvider moveDialog) {
        super(collectToolBars(guiRegistry), registry, categoriesDialog, moveDialog);
        visibleAction = new VisibleAction(BundleUtil.getBundle(ToolBarManagerModel.class.getName(),
                ToolBarManagerModel.class).getString("visible.name"));
        addPropertyChangeListener(PROPERTY_SELECTED_MODEL, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateVisibleAction();
            }
        });
        updateVisibleAction();
    }

    private static List collectToolBars(GUIRegistry guiRegistry) {
        String[] ids = guiRegistry.getToolBarIDs();
        Arrays.sort(ids);
        List result = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; i++) {
            result.add(guiRegistry.getToolBar(ids[i]));
        }
        return result;
    }

    /**
     * A check box action showing and switching the visibility of the selected toolbar.
     */
    public Action getVisibleAction() {
        return visibleAction;
    }

    private void updateVisibleAction() {
        ItemGroup group = getSelectedGroup();
        visibleAction.setEnabled(group != null);
        visibleAction.putValue(Action.SELECTED_KEY, Boolean.valueOf(group != null && group.isVisible()));
    }

    private class VisibleAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        VisibleAction(String name) {
            LabelInfo.configure(this, name);
        }

        public void actionPerformed(ActionEvent e) {
            ItemGroup group = getSelectedGroup();
            if (group != null) {
                group.setVisible(!group.isVisible());
            }
            updateVisibleAction();
        }
    }
}
