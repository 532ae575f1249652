/*
 * Backs the configuration pane: a list of the module's GUI registries with one selection, and
 * actions to make one active, rename, copy, delete or reset, edit, import and export. Every action
 * except import extends BaseAction, which listens to the selection and enables itself while
 * something is selected; ActivateAction and DeleteOrResetAction refine that rule. Changes go to
 * the ModuleConfiguration first. The list entry is then set again at its index, which fires
 * contentsChanged so views and ActivateAction refresh. Dialogs are parented on the component given
 * to setComponent.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.ExceptionDialog;
import beldetia.marvin.uif.util.swing.FileNameExtensionFilter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import lombok.SneakyThrows;

/**
 * ConfigurationModel - model of the configuration pane of the customize dialog
 * 
 */
public class ConfigurationModel {
    private static final String EXPORT_NAME = "export.name";

    private static final String IMPORT_NAME = "import.name";

    private static final String EDIT_NAME = "edit.name";

    private static final String COPY_NAME = "copy.name";

    private static final String DELETE_NAME = "delete.name";

    private static final String RESET_NAME = "reset.name";

    private static final String RENAME_NAME = "rename.name";

    private static final String NAME_DIALOG_MESSAGE = "nameDialog.message";

    private static final String MAKE_DEFAULT_NAME = "makeDefault.name";

    /**
     * Prefix of the unique IDs given to copied registries.
     */
    private static final String CUSTOM_REGISTRY_PREFIX = "custom-";

    private ResourceBundle bundle;

    // main models    
    private DefaultListModel listModel; // contains available configurations
    private ListSelectionModel configurationSelection; // list selection model
    private GUIModule module;
    /**
     * Owns the registries, the active registry and the defaults of built-in registries.
     */
    private ModuleConfiguration configuration;
    /**
     * Parent of the dialogs; null until setComponent is called.
     */
    private JComponent component;
    // actions
    private Action makeDefaultAction;
    private Action editAction;
    private Action renameAction;
    private Action deleteAction;
    private Action copyAction;
    private Action importAction;
    private Action exportAction;
    private MouseListener doubleClickHandler;
    /**
     * Builds the customize dialog that the edit action opens.
     */
    private DialogProvider customizeDialog;

    public ConfigurationModel(GUIModule module, DialogProvider customizeDialog) {
        this.configuration = module.getModuleConfiguration();
        this.customizeDialog = customizeDialog;
        this.module = module;
        this.bundle = BundleUtil.getBundle(ConfigurationModel.class.getName(),
                ConfigurationModel.class);
        initModels();
        initActions();
    }

    private void initModels() {
        this.listModel = createConfigurationList();
        this.configurationSelection = createSelectionModel();
    }

    /**
     * The action constructors register listeners on configurationSelection and listModel and call
     * update, so initModels must run first.
     */
    private void initActions() {
        this.makeDefaultAction = new ActivateAction();
        this.renameAction = new RenameAction();
        this.copyAction = new CopyAction();
        this.doubleClickHandler = new DoubleClickHandler();
        this.deleteAction = new DeleteOrResetAction();
        this.editAction = new EditAction();
        this.exportAction = new ExportAction();
        this.importAction = new ImportAction();
    }

    private DefaultListModel createConfigurationList() {
        DefaultListModel result = new DefaultListModel();
        // List order follows the order of getRegistryIDs.
        String[] ids = configuration.getRegistryIDs();
        for (int i = 0; i < ids.length; ++i) {
            result.addElement(configuration.getRegistry(ids[i]));
        }
        return result;
    }

    private ListSelectionModel createSelectionModel() {
        ListSelectionModel result = new DefaultListSelectionModel();
        result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Starts with the active registry selected, found through getActiveItemIndex.
        result.setSelectionInterval(getActiveItemIndex(), getActiveItemIndex());
        return result;
    }

    public ListModel getConfigurations() {
        return listModel;
    }

    public ListSelectionModel getConfigurationSelection() {
        return configurationSelection;
    }

    public int getActiveItemIndex() {
        // DefaultListModel.indexOf compares with equals and returns -1 when the active registry is
        // not in the list.
        return listModel.indexOf(configuration.getActiveRegistry());
    }

    public Action getActivateAction() {
        return makeDefaultAction;
    }

    public Action getDeleteAction() {
        return deleteAction;
    }

    public Action getEditAction() {
        return editAction;
    }

    public Action getCopyAction() {
        return copyAction;
    }

    public Action getRenameAction() {
        return renameAction;
    }

    public Action getImportAction() {
        return importAction;
    }

    public Action getExportAction() {
        return exportAction;
    }

    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;
    }

    public void setComponent(JComponent component) {
        this.component = component;
    }

    private GUIRegistry getSelectedRegistry() {
        if (!hasSelection()) {
            return null;
        }
        return (GUIRegistry) getConfigurations().getElementAt(getSelectedIndex());
    }

    private String getSelectedRegistryID() {
        if (!hasSelection()) {
            return null;
        }
        return getSelectedRegistry().getID();
    }

    private int getSelectedIndex() {
        return getConfigurationSelection().getMinSelectionIndex();
    }

    private boolean hasSelection() {
        return !getConfigurationSelection().isSelectionEmpty();
    }

    /**
     * Expects a selection. Setting the same element again fires contentsChanged, and
     * ActivateAction then disables itself because the selection now is the active registry.
     */
    private void doMakeActive() {
        configuration.setActive(getSelectedRegistry().getID());
        listModel.set(getSelectedIndex(), getSelectedRegistry());
    }

    private void doRename() {
        String name = JOptionPane.showInputDialog(component,
                bundle.getString(NAME_DIALOG_MESSAGE));
        // Cancel (null) or an empty name leaves the registry unchanged.
        if (name == null || name.equals("")) {
            return;
        }
        getSelectedRegistry().setDisplayName(name);
        listModel.set(getSelectedIndex(), getSelectedRegistry());
    }

    /**
     * Lombok's SneakyThrows rethrows checked exceptions from the body without a throws clause.
     */
    @SneakyThrows
    private void doCopy() {
        String name = JOptionPane.showInputDialog(component, bundle.getString(NAME_DIALOG_MESSAGE));
        if (name == null || name.equals("")) {
            return;
        }
        String parentID = getSelectedRegistry().getID();
        GUIRegistry registry = (GUIRegistry) configuration.getRegistry(parentID).clone();
        // The new ID begins with CUSTOM_REGISTRY_PREFIX and is unique among the IDs the
        // configuration has now.
        registry.setID(Utils.createUniqueID(CUSTOM_REGISTRY_PREFIX, Arrays.asList(configuration
                .getRegistryIDs())));
        // The parent ID records which registry the copy came from.
        registry.setParentID(parentID);
        registry.setDisplayName(name);
        configuration.addRegistry(registry, false);
        // addToModel selects the new entry, so the doMakeActive below activates the copy.
        addToModel(registry);
        // activate new registry by force
        doMakeActive();
    }

    private void addToModel(GUIRegistry registry) {
        listModel.addElement(registry);
        // Selecting the new last row fires selection events that update the actions' enabled
        // state.
        configurationSelection.setSelectionInterval(listModel.getSize() - 1, listModel.getSize() - 1);
    }

    /**
     * Deletes the selected registry and selects the previous one,
     * making it the active registry if there was no active one
     */
    private void doDelete() {
        String id = getSelectedRegistryID();
        if (configuration.getRegistryDefaults(id) != null) { // not custom
            return;
        }
        // determine next selection
        int index = Math.max(getSelectedIndex() - 1, 0);

        configuration.removeRegistry(id);
        // Removes the single selected row, which getSelectedIndex still reports because the
        // selection is changed only afterwards.
        listModel.removeRange(getSelectedIndex(), getSelectedIndex());
        configurationSelection.setSelectionInterval(index, index);
        // When the deleted registry was the active one, the new selection becomes active;
        // otherwise the entry is set again only to fire contentsChanged.
        if (configuration.getActive() == null) {
            doMakeActive();
        } else {
            listModel.set(getSelectedIndex(), getSelectedRegistry());
        }
    }

    private void doReset() {
        configuration.resetRegistry(getSelectedRegistryID());
        // The registry is fetched again after the reset, so the list holds the object the
        // configuration now keeps for that ID.
        listModel.set(getSelectedIndex(), configuration.getRegistry(getSelectedRegistryID()));
    }

    private void doEdit() {
        // The selected registry is made active first, so the dialog opens on it.
        if (canActivate()) {
            doMakeActive();
        }
        customizeDialog.create(
                SwingUtilities.getWindowAncestor(component), module).open();
    }

    private void doExport() {
        JFileChooser chooser = new JFileChooser();
        chooser.addChoosableFileFilter(createFilter());
        int choice = chooser.showSaveDialog(component);
        if (choice != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // A name without a dot gets ".xml": "config" becomes "config.xml", while "my.config" is
        // kept as it is.
        if (file.getName().split("\\.").length == 1) {
            file = new File(file.getPath() + ".xml");
        }
        // Any answer but Yes cancels the export.
        if (file.exists()) {
            int confirm = JOptionPane.showConfirmDialog(component,
                    MessageFormat.format(bundle.getString("overwrite.message"), file.getName()),
                    bundle.getString("overwrite.title"), JOptionPane.YES_NO_OPTION);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
        }
        try {
            module.getModuleConfiguration().exportConfiguration(new FileOutputStream(file),
                    getSelectedRegistryID());
        } catch (FileNotFoundException e) {
            handleError(e);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(component, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    private void doImport() {
        JFileChooser chooser = new JFileChooser();
        chooser.addChoosableFileFilter(createFilter());
        int choice = chooser.showOpenDialog(component);
        if (choice != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // A chosen file that does not exist is ignored without a message.
        if (!chooser.getSelectedFile().exists()) {
            return;
        }
        try {
            String id = module.getModuleConfiguration().importConfiguration(
                    new FileInputStream(chooser.getSelectedFile()));
            // A null ID means the configuration rejected the file.
            if (id != null) {
                addToModel(module.getModuleConfiguration().getRegistry(id));
            } else {
                JOptionPane.showMessageDialog(component,
                        "Import failed. Not a valid configuration.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (FileNotFoundException e) {
            handleError(e);
        } catch (IOException e) {
            handleError(e);
        }
    }

    private void handleError(Throwable e) {
        ExceptionDialog.showErrorDialog(SwingUtilities
                .getWindowAncestor(component), "Error",
                e);
    }

    private FileFilter createFilter() {
        // Offers files with the xml extension, labelled from the bundle.
        return new FileNameExtensionFilter(bundle.getString("filter.name"),
                new String[] { "xml" });
    }

    /**
     * true if selection is not empty and
     * selected registry is different from the active 
     */
    private boolean canActivate() {
        // Compares by identity (!=), not with equals.
        return !configurationSelection.isSelectionEmpty()
                && getSelectedRegistry() != configuration.getActiveRegistry();
    }

    /**
     * Each subclass registers itself on the selection when constructed. The ones that call update
     * in their constructor start with the right state; ExportAction and EditAction keep
     * AbstractAction's default enabled state until the first selection event.
     */
    private abstract class BaseAction extends AbstractAction implements
            ListSelectionListener {
        protected BaseAction(String name) {
            super(name);
            getConfigurationSelection().addListSelectionListener(this);
        }

        protected void update() {
            setEnabled(hasSelection());
        }

        public void valueChanged(ListSelectionEvent e) {
            // Only the final event of a selection gesture updates the enabled state.
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }
    }

    /** Make the selected configuration active */
    private class ActivateAction extends BaseAction implements ListDataListener {
        private ActivateAction() {
            super(bundle.getString(MAKE_DEFAULT_NAME));
            listModel.addListDataListener(this);
            update();
        }

        protected void update() {
            setEnabled(canActivate());
        }

        public void actionPerformed(ActionEvent e) {
            doMakeActive();
        }

        public void contentsChanged(ListDataEvent e) {
            update();
        }

        public void intervalAdded(ListDataEvent e) {
        }

        public void intervalRemoved(ListDataEvent e) {
        }
    }

    private class RenameAction extends BaseAction {
        private RenameAction() {
            super(bundle.getString(RENAME_NAME));
            update();
        }

        public void actionPerformed(ActionEvent e) {
            doRename();
        }
    }

    private class CopyAction extends BaseAction {
        private CopyAction() {
            super(bundle.getString(COPY_NAME));
            update();
        }

        public void actionPerformed(ActionEvent e) {
            doCopy();
        }
    }

    private class DeleteOrResetAction extends BaseAction {
        private DeleteOrResetAction() {
            super(bundle.getString(DELETE_NAME));
            update();
        }

        private boolean canReset() {
            // A registry with defaults is built in and can only be reset; any other can be
            // deleted.
            return configuration.getRegistryDefaults(getSelectedRegistryID()) != null;
        }

        protected void update() {
            setEnabled(hasSelection());
            // The label follows the selection and switches between the reset and delete text;
            // while disabled the last label stays.
            if (isEnabled()) {
                // default registries can only be reset, custom ones deleted
                String name = canReset() ? 
                	bundle.getString(RESET_NAME) : bundle.getString(DELETE_NAME);
                putValue(Action.NAME, name);
            }
        }

        public void actionPerformed(ActionEvent e) {
            if (canReset()) {
                doReset();
            } else {
                doDelete();
            }
        }
    }

    private class ExportAction extends BaseAction {
        private ExportAction() {
            super(bundle.getString(EXPORT_NAME));
        }

        public void actionPerformed(ActionEvent e) {
            doExport();
        }
    }

    /**
     * Extends AbstractAction rather than BaseAction, so it stays enabled whether or not anything
     * is selected.
     */
    private class ImportAction extends AbstractAction {
        private ImportAction() {
            super(bundle.getString(IMPORT_NAME));
        }

        public void actionPerformed(ActionEvent e) {
            doImport();
        }
    }

    private class EditAction extends BaseAction {
        private EditAction() {
            super(bundle.getString(EDIT_NAME));
        }

        public void actionPerformed(ActionEvent e) {
            doEdit();
        }
    }

    private class DoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // A double click only activates the registry; it does not open the editor as the edit
            // action does.
            if (e.getClickCount() == 2 && canActivate()) {
                doMakeActive();
            }
        }
    }
}
