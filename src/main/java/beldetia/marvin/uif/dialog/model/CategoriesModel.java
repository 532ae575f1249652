/*
 * Backs a two-level command picker: a list of action categories and, beside it, the actions of the
 * selected category, each with single-selection models. The constructor builds a CategoryHelper
 * from the registry, then the list and selection models, the add action and the listeners, and
 * finally selects the first category. That selection runs the category listener, which fills the
 * command list, selects its first command and fires PROPERTY_SELECTED_ACTION. Choosing a command
 * fires the same property and enables or disables the add action. The add action and a double
 * click append the selected action ID to the target group as a DefaultItem.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * CategoriesModel
 * Model of category panel.
 */
public class CategoriesModel extends Model {
    /**
     * Fired with a null old value whenever the selected command may have changed; the new value is
     * the selected Action or null.
     */
    public static final String PROPERTY_SELECTED_ACTION = "selectedAction";
    /**
     * Bundle key for the label text that LabelInfo applies to the add action.
     */
    private static final String ADD_ACTION = "add.name";

    private ResourceBundle bundle;

    /**
     * Group that receives a new DefaultItem for each added command.
     */
    private final ItemGroupModel target;
    private ActionRegistry registry;
    private CategoryHelper helper;
    /**
     * Holds Category objects, in the display-name order CategoryHelper sorted them into.
     */
    private ListModel categoriesModel;
    private ListSelectionModel categorySelection;
    /**
     * Action objects of the selected category; it starts with a null delegate and is replaced on
     * each category change.
     */
    private ListModelAdapter currentCategory;
    /**
     * Its indexes match both currentCategory and the helper's ID list for the category, since
     * convert maps IDs to actions one to one in the same order.
     */
    private ListSelectionModel commandSelection;
    private Action addAction;
    private MouseListener doubleClickHandler;

    /**
     * The order matters: initActions must come before the listeners and the first selection,
     * because updateCategorySelection calls updateActionEnablement on addAction. initEventHandling
     * must come before updateSelection so that the first selection fills the command list.
     */
    public CategoriesModel(ItemGroupModel target, ActionRegistry registry) {
        this.target = target;
        this.registry = registry;
        bundle = BundleUtil.getBundle(getClass().getName(), getClass());
        initModels();
        initActions();
        initEventHandling();
        updateSelection();
    }

    private void updateSelection() {
        // With no categories nothing is selected, the command list keeps its null delegate and the
        // add action stays disabled.
        if (categoriesModel.getSize() != 0) {
            categorySelection.setSelectionInterval(0, 0);
        }
    }

    private void initModels() {
        helper = new CategoryHelper(registry);
        categoriesModel = new ListModelAdapter(helper.getCategories());
        categorySelection = new DefaultListSelectionModel();
        categorySelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        currentCategory = new ListModelAdapter(null);
        commandSelection = new DefaultListSelectionModel();
        commandSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void initEventHandling() {
        categorySelection.addListSelectionListener(new CategorySelectionChangeHandler());
        commandSelection.addListSelectionListener(new CommandSelectionChangeHandler());
    }

    private void initActions() {
        doubleClickHandler = new DoubleClickHandler();

        addAction = new AddAction();
        LabelInfo.parse(bundle.getString(ADD_ACTION)).configure(addAction);
        // No category is selected yet at this point, so the action starts disabled.
        updateActionEnablement();
    }

    private void updateActionEnablement() {
        addAction.setEnabled(hasSelectedCommand());
    }

    private boolean hasSelectedCommand() {
        return getSelectedCommand() != null;
    }

    /**
     * After adding, the command selection moves one row down so repeated adds walk the list. For
     * example, with 5 commands and row 2 selected it moves to row 3, and on row 4, the last, it
     * stays. The move fires CommandSelectionChangeHandler.
     */
    private void doAdd() {
        if (!hasSelectedCommand()) {
            return;
        }
        target.add(new DefaultItem(getSelectedCommand()));
        if (commandSelection.getMinSelectionIndex() < currentCategory.getSize() - 1) {
            commandSelection.setSelectionInterval(
                    commandSelection.getMinSelectionIndex() + 1,
                    commandSelection.getMinSelectionIndex() + 1);
        }
    }

    private Action getAction(String id) {
        return registry.getAction(id);
    }

    public ListModel getCategoriesList() {
        return categoriesModel;
    }

    public ListSelectionModel getCategorySelection() {
        return categorySelection;
    }

    public ListModel getCommandsList() {
        return currentCategory;
    }

    public ListSelectionModel getCommandSelection() {
        return commandSelection;
    }

    public Action getAddAction() {
        return addAction;
    }

    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;
    }

    public Action getSelectedAction() {
        // Looks the selected ID up in the registry again rather than reading it from
        // currentCategory.
        return hasSelectedCommand() ? getAction(getSelectedCommand()) : null;
    }

    public String getDescription() {
        if (hasSelectedCommand()) {
            // Yields the action's LONG_DESCRIPTION cast to String, or null when no command is
            // selected.
            return (String) getAction(getSelectedCommand()).getValue(Action.LONG_DESCRIPTION);
        }
        return null;
    }

    private String getSelectedCommand() {
        // A command index only counts while a category is also selected.
        if (getSelectedCategory() == null || commandSelection.isSelectionEmpty()) {
            return null;
        }
        // Maps the selected row into the helper's sorted ID list for the category, which has the
        // same order and length as the command list.
        return (String) helper.getActionIDs(getSelectedCategory().getID())
                .get(commandSelection.getMinSelectionIndex());
    }

    private Category getSelectedCategory() {
        // Single selection mode makes the minimum index the only selected index.
        return categorySelection.isSelectionEmpty() ? null :
                (Category) categoriesModel.getElementAt(categorySelection.getMinSelectionIndex());
    }

    private void updateCategorySelection() {
        // Rebuilds the visible command list for the new category and selects its first entry; an
        // empty category clears the command selection.
        currentCategory.setDelegate(convert(getCurrentCommands()));
        if (currentCategory.getSize() != 0) {
            commandSelection.setSelectionInterval(0, 0);
        } else {
            commandSelection.clearSelection();
        }
        // The first entry may have been selected already, and then no selection event tells of the
        // new category's command.
        updateActionEnablement();
        firePropertyChange(PROPERTY_SELECTED_ACTION, null, getSelectedAction());
    }

    private List convert(List ids) {
        // A null list passes through, so no selected category leaves the command list without a
        // delegate.
        if (ids == null) {
            return null;
        }
        List result = new ArrayList(ids.size());
        for (Iterator it = ids.iterator(); it.hasNext(); ) {
            result.add(getAction((String) it.next()));
        }
        return result;
    }

    private List getCurrentCommands() {
        // A category ID always exists in the helper's map here, because every listed category came
        // from it.
        return getSelectedCategory() != null ?
                helper.getActionIDs(getSelectedCategory().getID()) : null;
    }

    private class DoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Only a double click adds; single clicks leave selection handling to the list.
            if (e.getClickCount() == 2) {
                doAdd();
            }
        }
    }

    private class AddAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public AddAction() {
        }

        public void actionPerformed(ActionEvent e) {
            CategoriesModel.this.doAdd();
        }
    }


    private class CategorySelectionChangeHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Skips the intermediate events of a drag and reacts only to the final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateCategorySelection();
        }
    }

    private class CommandSelectionChangeHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateActionEnablement();
            firePropertyChange(PROPERTY_SELECTED_ACTION, null, getSelectedAction());
        }
    }
}
