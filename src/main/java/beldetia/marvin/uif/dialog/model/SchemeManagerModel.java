/*
 * Backs a dialog for managing keyboard shortcut schemes by keeping four linked Swing lists:
 * schemes, action categories, the actions in the selected category, and the shortcuts the selected
 * scheme binds to the selected action. Selecting a category refills the action list, and selecting
 * an action or a scheme refills the shortcut list; each refill selects the first row, so the
 * cascade carries on downwards. Five actions listen to the same selection models to enable
 * themselves, and they apply their changes both to the ShortcutManager or scheme and to the list
 * models. setComponent supplies the parent for the prompts and dialogs these actions open.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SchemeManagerModel {

    /**
     * Prefix for the IDs of schemes created by duplication; createCustomID appends 1, 2 and so on
     * until it finds an unused ID.
     */
    private static final String CUSTOM_ID_PREFIX = "custom-";

    /**
     * Keys into this class's resource bundle for the labels of the five actions.
     */
    private static final String DUPLICATE_ACTION_NAME = "duplicate.name";
    private static final String ACTIVATE_ACTION_NAME = "activate.name";
    private static final String REMOVE_ACTION_NAME = "remove.name";
    private static final String REMOVE_SHORTCUT_ACTION_NAME = "removeShortcut.name";
    private static final String ADD_SHORTCUT_ACTION_NAME = "addShortcut.name";

    /**
     * Bundle keys for the new-scheme name prompt and the duplicate-name error box.
     */
    private static final String SCHEME_NAME_MESSAGE = "name.message";
    private static final String SCHEME_NAME_ERROR_TITLE = "name_error.title";
    private static final String SCHEME_NAME_ERROR_MESSAGE = "name_error.message";
    private DialogProvider shortcutEditor;
    private ShortcutManager manager;
    private ActionRegistry registry;

    private JComponent component;

    private DefaultListModel schemeModel;
    private ListSelectionModel schemeSelectionModel;

    private ListModel categoriesModel;
    private ListSelectionModel categoriesSelectionModel;

    /**
     * Command IDs of the selected category, in the same order as the entries of actionsModel, so
     * an action row index also indexes this list.
     */
    private List commandIDs;
    private ListModelAdapter actionsModel;
    private ListSelectionModel actionSelectionModel;

    private ListModelAdapter shortcutsModel;
    private ListSelectionModel shortcutsSelectionModel;

    private CategoryHelper categoryHelper;

    private ResourceBundle bundle;

    private Action duplicateAction;
    private Action activateAction;
    private Action removeAction;

    private Action removeShortcutAction;
    private Action addShortcutAction;

    private boolean dirty;

    public SchemeManagerModel(ShortcutManager manager, ActionRegistry registry, DialogProvider shortcutEditor) {
        this.manager = manager;
        this.registry = registry;

        this.bundle = BundleUtil.getBundle(SchemeManagerModel.class.getName(), SchemeManagerModel.class);
        this.shortcutEditor = shortcutEditor;

        this.dirty = false;
        // initModels must run first, because the action constructors read and listen to the
        // selection models it creates, and initEventHandling attaches to them too.
        initModels();
        initActions();
        // The handlers are attached after the actions register their own listeners;
        // DefaultListSelectionModel notifies the most recently added listener first, so the lists
        // are refreshed before the actions recompute their enabled state.
        initEventHandling();

        // This runs only after the handlers exist, so selecting the first category fires
        // CategoryChangeHandler, which fills the action list and then the shortcut list.
        updateSelection(categoriesModel, categoriesSelectionModel);
    }

    private void initModels() {
        this.schemeModel = new DefaultListModel();
        ShortcutScheme[] schemes = manager.getShortcutSchemes();
        for (int i = 0; i < schemes.length; i++) {
            schemeModel.add(i, schemes[i]);
        }
        this.schemeSelectionModel = new DefaultListSelectionModel();
        this.schemeSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first scheme is selected before any listener is attached, so no event fires; the
        // actions read this selection when their constructors call update.
        updateSelection(schemeModel, schemeSelectionModel);

        this.categoryHelper = new CategoryHelper(registry);
        this.categoriesModel = new ListModelAdapter(categoryHelper.getCategories());
        this.categoriesSelectionModel = new DefaultListSelectionModel();
        this.categoriesSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The action and shortcut adapters start without content; updateActionList and
        // updateShortcutList give them their lists.
        this.actionsModel = new ListModelAdapter(null);
        this.actionSelectionModel = new DefaultListSelectionModel();
        this.actionSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.shortcutsModel = new ListModelAdapter(null);
        this.shortcutsSelectionModel = new DefaultListSelectionModel();
        this.shortcutsSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void initActions() {
        this.duplicateAction = new DuplicateAction(bundle.getString(DUPLICATE_ACTION_NAME));
        this.activateAction = new ActivateAction(bundle.getString(ACTIVATE_ACTION_NAME));
        this.removeAction = new DeleteAction(bundle.getString(REMOVE_ACTION_NAME));
        this.removeShortcutAction = new RemoveShortcutAction(bundle.getString(REMOVE_SHORTCUT_ACTION_NAME));
        this.addShortcutAction = new AddShortcutAction(bundle.getString(ADD_SHORTCUT_ACTION_NAME));
    }

    private void initEventHandling() {
        schemeSelectionModel.addListSelectionListener(new SchemeChangeHandler());
        categoriesSelectionModel.addListSelectionListener(new CategoryChangeHandler());
        actionSelectionModel.addListSelectionListener(new ActionChangeHandler());
    }

    private void updateActionList() {
        Category category = getSelectedCategory();
        // With no category selected, both the ID list and the action list become empty.
        commandIDs = category != null ? categoryHelper.getActionIDs(category) : Collections.EMPTY_LIST;
        actionsModel.setDelegate(categoryHelper.convertIDsToActons(commandIDs));
        updateSelection(actionsModel, actionSelectionModel);
        // This is called directly because, when row 0 was already selected,
        // setSelectionInterval(0, 0) changes nothing and ActionChangeHandler gets no event to
        // refresh the shortcuts.
        updateShortcutList();
    }

    /**
     * Shows the shortcuts the selected scheme binds to the selected command; with no command or no
     * scheme selected, the list is empty.
     */
    private void updateShortcutList() {
        String id = getSelectedCommandID();
        if (id != null && hasSchemeSelection()) {
            // Copying into an ArrayList gives a resizable list, unlike the fixed-size one from
            // Arrays.asList; doRemoveShortcut removes entries from it.
            shortcutsModel.setDelegate(new ArrayList(Arrays.asList(getSelectedScheme().getShortcuts(id))));
        } else {
            shortcutsModel.setDelegate(Collections.EMPTY_LIST);
        }
        updateSelection(shortcutsModel, shortcutsSelectionModel);
    }

    /**
     * Selects the first row of a non-empty list, or clears the selection of an empty one, so a
     * list of three rows ends with only row 0 selected; selection listeners hear of it only if the
     * selection actually changes.
     */
    private void updateSelection(ListModel listModel, ListSelectionModel selectionModel) {
        if (listModel.getSize() > 0) {
            selectionModel.setSelectionInterval(0, 0);
        } else {
            selectionModel.clearSelection();
        }
    }

    public ListModel getSchemesList() {
        return schemeModel;
    }

    public ListSelectionModel getSchemeSelection() {
        return schemeSelectionModel;
    }

    public ListModel getCategoriesList() {
        return categoriesModel;
    }

    public ListModel getActionsList() {
        return actionsModel;
    }

    public ListModel getShortcutsList() {
        return shortcutsModel;
    }

    public ListSelectionModel getCategorySelection() {
        return categoriesSelectionModel;
    }

    public ListSelectionModel getActionSelection() {
        return actionSelectionModel;
    }

    public ListSelectionModel getShortcutsSelection() {
        return shortcutsSelectionModel;
    }

    public void setComponent(JComponent component) {
        this.component = component;
    }

    /**
     * Null when no scheme is selected or the selected scheme has no parent.
     */
    public String getParentName() {
        return getSelectedScheme() != null && getSelectedScheme().getParent() != null ? getSelectedScheme().getParent().getName() : null;
    }

    public Action getDuplicateAction() {
        return duplicateAction;
    }

    public Action getActivateAction() {
        return activateAction;
    }

    public Action getRemoveAction() {
        return removeAction;
    }

    public Action getRemoveShortcutAction() {
        return removeShortcutAction;
    }

    public Action getAddShortcutAction() {
        return addShortcutAction;
    }

    public void apply() {
        if (dirty) {
            dirty = false;
        }
    }

    private boolean hasCategorySelection() {
        return !categoriesSelectionModel.isSelectionEmpty();
    }

    private Category getSelectedCategory() {
        if (!hasCategorySelection()) {
            return null;
        }
        return (Category) categoriesModel.getElementAt(categoriesSelectionModel.getMinSelectionIndex());
    }

    private boolean isSelectedSchemeEditable() {
        return hasSchemeSelection() && getSelectedScheme().isEditable();
    }

    private boolean hasCommandSelection() {
        return !actionSelectionModel.isSelectionEmpty();
    }

    private String getSelectedCommandID() {
        if (!hasCommandSelection()) {
            return null;
        }
        // Indexes commandIDs with the action row, which relies on updateActionList having built
        // both lists from the same category.
        return (String) commandIDs.get(actionSelectionModel.getMinSelectionIndex());
    }

    private boolean hasSchemeSelection() {
        return !schemeSelectionModel.isSelectionEmpty();
    }

    private ShortcutScheme getSelectedScheme() {
        if (!hasSchemeSelection()) {
            return null;
        }
        // Under single selection the minimum index is the only selected row.
        return (ShortcutScheme) schemeModel.get(schemeSelectionModel.getMinSelectionIndex());
    }

    private boolean hasShortcutSelection() {
        return !shortcutsSelectionModel.isSelectionEmpty();
    }

    private Shortcut getSelectedShortcut() {
        if (!hasShortcutSelection()) {
            return null;
        }
        return (Shortcut) shortcutsModel.getElementAt(shortcutsSelectionModel.getMinSelectionIndex());
    }

    private void doCopy() {
        // The prompt is prefilled with the selected scheme's name; DuplicateAction is enabled only
        // while a scheme is selected.
        String name = JOptionPane.showInputDialog(component, bundle.getString(SCHEME_NAME_MESSAGE), getSelectedScheme().getName());
        // Cancel returns null; blank or all-space input also ends without any change.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        // Names are compared exactly and untrimmed, so with a scheme named "Default" an entry of
        // "Default " is accepted.
        if (hasSchemeNamed(name)) {
            JOptionPane.showMessageDialog(component, bundle.getString(SCHEME_NAME_ERROR_MESSAGE), bundle.getString(SCHEME_NAME_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The copy takes the selected scheme as its parent and gets a fresh custom ID.
        ShortcutScheme scheme = new ShortcutScheme(getSelectedScheme(), createCustomID(), name);
        manager.addShortcutScheme(scheme);
        schemeModel.addElement(scheme);
        // Selecting the appended last row makes the copy the selected scheme, so doActivate then
        // activates it.
        schemeSelectionModel.setSelectionInterval(schemeModel.getSize() - 1, schemeModel.getSize() - 1);
        doActivate();
    }

    private void doActivate() {
        int oldActive = schemeModel.indexOf(getSelectedScheme());
        int newActive = schemeSelectionModel.getMinSelectionIndex();
        manager.setActive(getSelectedScheme().getID());
        // re-set the elements so that the list notifies its views of the change
        schemeModel.set(oldActive, schemeModel.get(oldActive));
        schemeModel.set(newActive, schemeModel.get(newActive));
    }

    private void doRemove() {
        // Both calls read the selection before anything is removed, so the manager and the list
        // drop the same scheme.
        manager.removeShortcutSchema(getSelectedScheme().getID());
        schemeModel.removeElement(getSelectedScheme());
        // If removing the row left no scheme selected, the first remaining scheme is selected, or
        // the selection is cleared when none remain.
        if (!hasSchemeSelection()) {
            updateSelection(schemeModel, schemeSelectionModel);
        }
    }

    private void doRemoveShortcut() {
        // The shortcut is removed from the scheme while it is still selected; updateShortcutList
        // then rebuilds the list from the scheme and selects its first row.
        getSelectedScheme().removeShortcut(getSelectedShortcut());
        shortcutsModel.removeElement(getSelectedShortcut());
        updateShortcutList();
    }

    private void doAddShortcut() {
        // The editor dialog works on a ShortcutModel bound to the selected scheme, and its parent
        // window is found from the component given to setComponent.
        ShortcutModel model = new ShortcutModel(getSelectedScheme(), registry);
        AbstractDialog dialog = shortcutEditor.create(SwingUtilities.getWindowAncestor(component), model);
        dialog.open();
        // A shortcut is bound only if the dialog was not canceled and a shortcut was chosen;
        // clearing it in the editor leaves it null, so nothing is added.
        if (!dialog.isCanceled() && model.getShortcut() != null) {
            getSelectedScheme().addShortcut(getSelectedCommandID(), model.getShortcut());
            updateShortcutList();
        }
    }

    /**
     * Tries custom-1, custom-2 and so on, and returns the first ID the manager does not know; with
     * custom-1 and custom-2 taken, it returns custom-3.
     */
    private String createCustomID() {
        int i = 0;
        String id;
        do {
            i++;
            id = CUSTOM_ID_PREFIX + i;
        } while (manager.getShortcutScheme(id) != null);
        return id;
    }

    /**
     * Case-sensitive exact match against every scheme the manager holds.
     */
    private boolean hasSchemeNamed(String name) {
        ShortcutScheme[] schemes = manager.getShortcutSchemes();
        for (int i = 0; i < schemes.length; i++) {
            if (name.equals(schemes[i].getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each scheme binds its own shortcuts, so the shortcut list is rebuilt for the newly selected
     * scheme.
     */
    private void schemeSelectionChanged() {
        updateShortcutList();
    }

    private class SchemeChangeHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events are skipped so the work runs once, when a selection gesture ends;
            // the other handlers and actions do the same.
            if (e.getValueIsAdjusting()) {
                return;
            }
            schemeSelectionChanged();
        }
    }

    private class CategoryChangeHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateActionList();
        }
    }

    private class ActionChangeHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateShortcutList();
        }
    }

    /**
     * Enabled only while a scheme is selected and it is not already the active one.
     */
    private class ActivateAction extends AbstractAction implements ListSelectionListener {
        public ActivateAction(String name) {
            super(name);
            // update runs before the listener is added, so the enabled state is right from the
            // start.
            update();
            getSchemeSelection().addListSelectionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            doActivate();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                update();
            }
        }

        private void update() {
            this.setEnabled(hasSchemeSelection()
                    && !getSelectedScheme().isActive());
        }
    }

    /**
     * Enabled whenever a scheme is selected.
     */
    private class DuplicateAction extends AbstractAction implements ListSelectionListener {
        public DuplicateAction(String name) {
            super(name);
            update();
            getSchemeSelection().addListSelectionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            doCopy();
        }

        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }

        private void update() {
            setEnabled(hasSchemeSelection());
        }
    }

    /**
     * Enabled when a scheme is selected and the manager reports it as removable.
     */
    private class DeleteAction extends AbstractAction implements ListSelectionListener {
        public DeleteAction(String name) {
            super(name);
            update();
            getSchemeSelection().addListSelectionListener(this);
        }

        private void update() {
            setEnabled(hasSchemeSelection() && manager.canRemove(getSelectedScheme()));
        }

        public void actionPerformed(ActionEvent e) {
            doRemove();
        }

        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }
    }

    /**
     * Listens to both the shortcut and the scheme selections, since either can change whether a
     * selected shortcut sits in an editable scheme.
     */
    private class RemoveShortcutAction extends AbstractAction implements ListSelectionListener {
        public RemoveShortcutAction(String name) {
            super(name);
            update();
            getShortcutsSelection().addListSelectionListener(this);
            getSchemeSelection().addListSelectionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            doRemoveShortcut();
        }

        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }

        private void update() {
            setEnabled(hasShortcutSelection() && isSelectedSchemeEditable());
        }
    }

    /**
     * Enabled when an action is selected and the selected scheme is editable, so it listens to
     * both of those selections.
     */
    private class AddShortcutAction extends AbstractAction implements ListSelectionListener {
        public AddShortcutAction(String name) {
            super(name);
            update();
            getActionSelection().addListSelectionListener(this);
            getSchemeSelection().addListSelectionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            doAddShortcut();
        }

        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }

        private void update() {
            setEnabled(hasCommandSelection() && isSelectedSchemeEditable());
        }
    }

}
