package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.resource.BundleUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits the items of a group (menu bar, menu, popup or toolbar): adds commands from the
 * categories dialog and separators, removes and moves items, and opens submenus in their own
 * dialog.
 */
public class ItemGroupModel {

    private final ItemGroup group;

    private final ActionRegistry registry;

    private final DialogProvider categoriesDialog;

    private final DialogProvider moveDialog;

    private final ListModelAdapter items;

    private final ListSelectionModel selection;

    private final ItemGroupListener groupHandler;

    private final Action addAction;

    private final Action addSeparatorAction;

    private final Action removeAction;

    private final Action moveUpAction;

    private final Action moveDownAction;

    private final Action editAction;

    private JComponent component;

    public ItemGroupModel(ItemGroup group, ActionRegistry registry,
                          DialogProvider categoriesDialog, DialogProvider moveDialog) {
        this.group = group;
        this.registry = registry;
        this.categoriesDialog = categoriesDialog;
        this.moveDialog = moveDialog;
        items = new ListModelAdapter(collectItems());
        selection = new DefaultListSelectionModel();
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ResourceBundle bundle = BundleUtil.getBundle(ItemGroupModel.class.getName(), ItemGroupModel.class);
        addAction = new GroupAction(bundle.getString("add.name"), 0);
        addSeparatorAction = new GroupAction(bundle.getString("addSeparator.name"), 1);
        removeAction = new GroupAction(bundle.getString("remove.name"), 2);
        moveUpAction = new GroupAction(bundle.getString("moveUp.name"), 3);
        moveDownAction = new GroupAction(bundle.getString("moveDown.name"), 4);
        editAction = new GroupAction(bundle.getString("edit.name"), 5);
        groupHandler = new GroupHandler();
        group.addItemGroupListener(groupHandler);
        selection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        });
        if (items.getSize() > 0) {
            selection.setSelectionInterval(0, 0);
        }
        updateActions();
    }

    private List collectItems() {
        List result = new ArrayList(group.getItemCount());
        for (int i = 0; i < group.getItemCount(); i++) {
            result.add(group.getItem(i));
        }
        return result;
    }

    public ItemGroup getGroup() {
        return group;
    }

    public ActionRegistry getRegistry() {
        return registry;
    }

    public ListModel getItems() {
        return items;
    }

    public ListSelectionModel getSelection() {
        return selection;
    }

    public void setComponent(JComponent component) {
        this.component = component;
    }

    /**
     * @return the text shown for the item: its own name, else its action's name, else its ID
     */
    public String getDisplayName(Item item) {
        if (item.isSeparator()) {
            return "----------";
        }
        String name = (item.getDisplayProperties() != null)
                ? item.getDisplayProperties().getDisplayName() : null;
        if (name == null && registry != null && registry.getAction(item.getID()) != null) {
            name = (String) registry.getAction(item.getID()).getValue(Action.NAME);
        }
        if (name == null) {
            return item.getID();
        }
        return LabelInfo.parse(name).getName();
    }

    private int getSelectedIndex() {
        return selection.getMinSelectionIndex();
    }

    private Item getSelectedItem() {
        int index = getSelectedIndex();
        return (index >= 0 && index < group.getItemCount()) ? group.getItem(index) : null;
    }

    /**
     * Adds the item after the selected one (or at the end) and selects it.
     */
    public void add(Item item) {
        int index = (getSelectedIndex() >= 0) ? getSelectedIndex() + 1 : group.getItemCount();
        group.add(item, Math.min(index, group.getItemCount()));
        selection.setSelectionInterval(index, index);
    }

    public Action getAddAction() {
        return addAction;
    }

    public Action getAddSeparatorAction() {
        return addSeparatorAction;
    }

    public Action getRemoveAction() {
        return removeAction;
    }

    public Action getMoveUpAction() {
        return moveUpAction;
    }

    public Action getMoveDownAction() {
        return moveDownAction;
    }

    public Action getEditAction() {
        return editAction;
    }

    private void updateActions() {
        int index = getSelectedIndex();
        boolean selected = getSelectedItem() != null;
        addAction.setEnabled(categoriesDialog != null);
        removeAction.setEnabled(selected);
        moveUpAction.setEnabled(selected && index > 0);
        moveDownAction.setEnabled(selected && index < group.getItemCount() - 1);
        editAction.setEnabled(moveDialog != null && getSelectedItem() instanceof ItemGroup);
    }

    private void perform(int kind) {
        int index = getSelectedIndex();
        switch (kind) {
        case 0:
            categoriesDialog.create(getWindow(), new CategoriesModel(this, registry)).open();
            break;
        case 1:
            add(new Separator(null));
            break;
        case 2:
            group.remove(getSelectedItem());
            index = Math.min(index, group.getItemCount() - 1);
            if (index >= 0) {
                selection.setSelectionInterval(index, index);
            } else {
                selection.clearSelection();
            }
            break;
        case 3:
            group.move(index, index - 1);
            selection.setSelectionInterval(index - 1, index - 1);
            break;
        case 4:
            group.move(index, index + 1);
            selection.setSelectionInterval(index + 1, index + 1);
            break;
        default:
            ItemGroupModel model = new ItemGroupModel((ItemGroup) getSelectedItem(), registry,
                    categoriesDialog, moveDialog);
            try {
                moveDialog.create(getWindow(), model).open();
            } finally {
                model.release();
            }
        }
        updateActions();
    }

    private java.awt.Window getWindow() {
        return (component != null) ? SwingUtilities.getWindowAncestor(component) : null;
    }

    /**
     * Stops following the group.
     */
    public void release() {
        group.removeItemGroupListener(groupHandler);
    }

    private class GroupAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final int kind;

        GroupAction(String name, int kind) {
            LabelInfo.configure(this, name);
            this.kind = kind;
        }

        public void actionPerformed(ActionEvent e) {
            perform(kind);
        }
    }

    private class GroupHandler implements ItemGroupListener {

        public void itemAdded(GroupEvent e) {
            items.setDelegate(collectItems());
        }

        public void itemRemoved(GroupEvent e) {
            items.setDelegate(collectItems());
        }

        public void itemMoved(GroupEvent e) {
            items.setDelegate(collectItems());
        }
    }
}
