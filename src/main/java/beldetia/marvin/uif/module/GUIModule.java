/*
 * Builds Swing menu bars, toolbars and popup menus on demand from the active GUIRegistry of a
 * ModuleConfiguration, and keeps the menu bar controller and the per-ID toolbar controllers until
 * the registry changes or one of its groups is removed. Every controller is produced by a
 * ControllerBuilder over a local ActionRegistry, which the configuration creates on first use from
 * the registered configurers; a ShortcutBinding then links that registry to the configuration's
 * shortcut manager. Listener objects on the configuration and on the current registry switch
 * registries, release cached controllers and forward large-icon changes. Display flags are pushed
 * into live controllers and reported as bean property changes, and most public methods synchronize
 * on the module.
 */
package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.action.manager.ContextActionRegistry;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.ToolBarController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.ControllerBuilder;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.support.ShortcutBinding;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Basic toolkit of Unified Marvin GUI.
 */
public class GUIModule extends Model {

    /**
     * Names for the bean property events fired by setShowIcons, setShowMnemonic, setUseLargeIcons
     * and setGUIRegistry.
     */
    public static final String PROPERTY_SHOW_ICONS = "showIcons";
    public static final String PROPERTY_SHOW_MNEMONICS = "showMnemonics";
    public static final String PROPERTY_USE_LARGE_ICONS = "useLargeIcons";
    public static final String PROPERTY_CUSTOMIZED = "configurationLoaded";
    public static final String PROPERTY_GUI_REGISTRY = "guiRegistry";

    /**
     * Component and menu factories can be changed run-time.
     */
    private ButtonFactory buttonFactory;

    private MenuFactory menuFactory;

    /**
     * Configuration, that is managed by this module
     */
    private ModuleConfiguration config;

    /**
     * Created in checkManager together with actionManager, so it stays null until actions are
     * first requested.
     */
    private ShortcutBinding shortcutBinding;

    /**
     * Local action registry, created once by checkManager and kept afterwards; popups wrap it in a
     * ContextActionRegistry instead of replacing it.
     */
    private ActionRegistry actionManager;

    /**
     * Built on the first getMenuBarController call that finds a menu bar in the registry;
     * releaseMenuBar disposes it and sets it back to null.
     */
    private TopLevelController<JMenuBar> menuBarController;

    /**
     * Registry the controllers are built from; it changes only through setGUIRegistry.
     */
    private GUIRegistry registry;

    /**
     * Registered in the constructor; dispose removes it and sets it to null.
     */
    private PropertyChangeListener configurationListener;

    /**
     * Set by addRegistryListeners and cleared by removeRegistryListeners together with
     * registryListener.
     */
    private PropertyChangeListener iconHandler;

    private RegistryListener registryListener;

    /**
     * Registry of toolbar controllers
     */
    private Map toolBars;

    /**
     * Registry of custom toolbars
     */
    private Map customToolBars;

    /**
     * Read only when checkManager creates the action registry, so a configurer added after that
     * point is never applied.
     */
    private List configurers;

    private boolean showIcons;

    private boolean showMnemonic;

    /**
     * Set by both load methods even when loading throws, so it reports that a load was attempted.
     */
    private boolean configurationLoaded;

    /**
     * Read by createControllerBuilder, so a change affects only controllers built afterwards.
     */
    private boolean useLazyMenus;

    /**
     * constructor
     * @param config used configuration
     */
    public GUIModule(ModuleConfiguration config) {

        // The icon and mnemonic flags start from GUIDefaults, and the listener is attached at once
        // so that active-registry changes reach this module until dispose.
        this.config = config;
        this.showIcons = GUIDefaults.getDefaultMenuIconVisible();
        this.showMnemonic = GUIDefaults.getDefaultMnemonicVisible();

        configurers = new ArrayList();

        // The initial capacities are only sizing hints for the maps.
        toolBars = new HashMap(5);
        customToolBars = new HashMap(3);
        configurationLoaded = false;
        useLazyMenus = true;

        configurationListener = new ConfigurationHandler(this, config);
        config.addPropertyChangeListener(configurationListener);
    }

    public synchronized String getActive() {
        return config.getActive();
    }

    public synchronized void setActive(String active) {
        config.setActive(active);
    }

    public synchronized void addConfigurer(ActionConfigurer configurer) {
        configurers.add(configurer);
    }

    /**
     * Snapshot of the configurers in the order they were added, handed to
     * config.createLocalActions.
     */
    private ActionConfigurer[] getConfigurers() {
        return (ActionConfigurer[]) configurers.toArray(
                new ActionConfigurer[configurers.size()]);
    }

    /**
     * Returns null when there is no registry, and also while the registry has no menu bar. The
     * controller copies the current icon and mnemonic flags at creation time. Later changes reach
     * it through setShowIcons and setShowMnemonic.
     */
    public synchronized TopLevelController<JMenuBar> getMenuBarController() {

        if (getGUIRegistry() == null) {
            return null;
        }

        if (menuBarController == null && getGUIRegistry().getMenuBar() != null) {
            menuBarController = createControllerBuilder(getActions()).createMenuBar(getGUIRegistry().getMenuBar());
            menuBarController.setShowMenuIcons(isShowIcons());
            menuBarController.setShowMnemonic(isShowMnemonic());
        }
        return menuBarController;
    }

    public synchronized JMenuBar getMenuBar() {
        if (getMenuBarController() == null) {
            return null;
        }
        return getMenuBarController().getComponent();
    }

    /**
     * Controllers are cached in toolBars by ID, and an ID with no toolbar group returns null
     * without caching anything. A new controller takes the registry's large-icon setting, but not
     * showIcons.
     */
    public synchronized ToolBarController getToolBarController(String id) {

        if (getGUIRegistry() == null) {
            return null;
        }

        ToolBarController controller = (ToolBarController) toolBars.get(id);

        if (controller == null && getGUIRegistry().getToolBar(id) != null) {
            ToolBarGroup group = getGUIRegistry().getToolBar(id);
            controller = createControllerBuilder(getActions()).createToolBar(group);
            controller.setUseLargeIcons(getGUIRegistry().getUseLargeIcons());
            toolBars.put(id, controller);
        }

        return controller;
    }

    public synchronized void addCustomToolBar(String id, JToolBar toolBar) {
        customToolBars.put(id, toolBar);
    }

    /**
     * A custom toolbar replaces the built component only when the registry also defines that ID,
     * because a null controller returns first. The check also builds and caches the controller
     * even when the custom toolbar is returned.
     */
    public synchronized JToolBar getToolBar(String id) {
        if (getToolBarController(id) == null) {
            return null;
        }
        if (customToolBars.containsKey(id)) {
            return (JToolBar) customToolBars.get(id);
        }
        return getToolBarController(id).getComponent();
    }

    public synchronized String[] getToolBarIDs() {
        if (getGUIRegistry() == null) {
            return null;
        }
        return getGUIRegistry().getToolBarIDs();
    }

    /**
     * Popups are not cached: every call builds a new controller. This overload passes
     * SimpleContext.emptyContext() as the context.
     */
    public synchronized TopLevelController<JPopupMenu> createPopupController(String id) {
        return createPopupController(id, SimpleContext.emptyContext());
    }

    /**
     * Returns null when there is no registry or no popup group with that ID. The shared actions
     * are wrapped with the given context and the current mnemonic and icon flags are applied.
     */
    public synchronized TopLevelController<JPopupMenu> createPopupController(String id, Context context) {
        if (getGUIRegistry() == null) {
            return null;
        }
        ItemGroup group = getGUIRegistry().getPopup(id);
        if (group == null) {
            return null;
        }

        TopLevelController<JPopupMenu> result = createControllerBuilder(
                new ContextActionRegistry(getActions(), context)).createPopup(group);

        result.setShowMnemonic(showMnemonic);
        result.setShowMenuIcons(showIcons);

        return result;
    }

    /**
     * A factory is set on the builder only when one was configured here, so that otherwise the
     * builder keeps its own. Subclasses may override this to customize every controller the module
     * builds.
     */
    protected ControllerBuilder createControllerBuilder(ActionRegistry actionRegistry) {
        ControllerBuilder result = new ControllerBuilder(actionRegistry);
        result.setUseLazyMenus(useLazyMenus);
        if (buttonFactory != null) {
            result.setButtonFactory(buttonFactory);
        }
        if (menuFactory != null) {
            result.setMenuFactory(menuFactory);
        }
        return result;
    }


    public synchronized String[] getPopupIDs() {
        return getGUIRegistry().getPopupIDs();
    }

    public synchronized JPopupMenu showPopup(String id, Context context, MouseEvent e) {
        TopLevelController<JPopupMenu> controller = createPopupController(id, context);
        return showPopup(controller, e);
    }

    /**
     * The popup opens at the event's coordinates relative to the event's source component. A
     * missing popup ID gives a null controller, nothing is shown and null is returned.
     */
    private JPopupMenu showPopup(TopLevelController<JPopupMenu> controller, MouseEvent e) {
        if (controller == null) {
            return null;
        }

        JPopupMenu popup = controller.getComponent();
        popup.show(e.getComponent(), e.getX(), e.getY());
        return popup;
    }

    public synchronized void showPopup(String id, MouseEvent e) {
        showPopup(createPopupController(id), e);
    }

    /**
     * Creates the action registry and shortcut binding on the first call.
     */
    public final synchronized ActionRegistry getActions() {
        checkManager();
        return actionManager;
    }

    /**
     * Hook that checkManager calls once, right after the action registry and shortcut binding
     * exist; it does nothing here.
     */
    protected void actionsLoaded() {
    }

    /**
     * The registry must exist before the ShortcutBinding is built over it, and actionsLoaded runs
     * last so overrides see both.
     */
    private void checkManager() {
        if (actionManager == null) {
            actionManager = config.createLocalActions(getConfigurers());
            shortcutBinding = new ShortcutBinding(config.getShortcutManager(), actionManager);
            actionsLoaded();
        }
    }

    /**
     * Returns without doing anything when Utils.equals reports the registries equal. Otherwise the
     * old registry's listeners are removed and every cached controller is disposed before the
     * switch. This keeps cached controllers from outliving the registry they were built from. The
     * event carries the old and new registry.
     */
    private void setGUIRegistry(GUIRegistry aRegistry) {
        if (Utils.equals(registry, aRegistry)) {
            return;
        }

        GUIRegistry oldRegistry = registry;
        if (registry != null) {
            removeRegistryListeners();
            releaseControllers();
        }
        registry = aRegistry;
        if (registry != null) {
            addRegistryListeners();
        }
        firePropertyChange(PROPERTY_GUI_REGISTRY, oldRegistry, registry);
    }

    /**
     * Pulls the active registry from the configuration whenever none is set, so a null result is
     * retried on every later call.
     */
    public final synchronized GUIRegistry getGUIRegistry() {
        if (registry == null) {
            setGUIRegistry(config.getActiveRegistry());
        }
        return registry;
    }

    public final synchronized ShortcutManager getShortcutManager() {
        return config.getShortcutManager();
    }

    /**
     * Calls checkManager first because shortcutBinding exists only after the action registry is
     * created.
     */
    public synchronized void bindComponent(JComponent component) {
        checkManager();
        shortcutBinding.bindComponent(component);
    }

    public synchronized void unbindComponent(JComponent component) {
        shortcutBinding.unbindComponent(component);
    }

    public synchronized void registerAction(String id, Action action) {
        getActions().register(id, action);
    }

    public synchronized void registerAction(String id, String category, Action action) {
        getActions().register(id, category, action);
    }

    public synchronized boolean isShowIcons() {
        return showIcons;
    }

    /**
     * Updates the menu bar and every cached toolbar controller. Popups already built keep their
     * flag, while new popups read the field.
     */
    public synchronized void setShowIcons(boolean showIcons) {
        final boolean oldValue = isShowIcons();
        this.showIcons = showIcons;
        if (menuBarController != null) {
            menuBarController.setShowMenuIcons(showIcons);
        }
        for (Iterator it = toolBars.values().iterator(); it.hasNext();) {
            ToolBarController controller = (ToolBarController) it.next();
            controller.setShowMenuIcons(showIcons);
        }
        firePropertyChange(PROPERTY_SHOW_ICONS, oldValue, isShowIcons());
    }

    public synchronized boolean isShowMnemonic() {
        return showMnemonic;
    }

    /**
     * Only the menu bar controller is updated here; cached toolbars are left unchanged.
     */
    public synchronized void setShowMnemonic(boolean showMnemonic) {
        final boolean oldValue = isShowMnemonic();
        this.showMnemonic = showMnemonic;
        if (menuBarController != null) {
            menuBarController.setShowMnemonic(showMnemonic);
        }
        firePropertyChange(PROPERTY_SHOW_MNEMONICS, oldValue, isShowMnemonic());
    }

    /**
     * Uses the registry field directly instead of getGUIRegistry, so with no registry attached
     * nothing is stored and no event is fired. The value lives in the registry, so after a switch
     * getUseLargeIcons reports the new registry's setting.
     */
    public synchronized void setUseLargeIcons(boolean useLargeIcons) {
        if (registry == null) {
            return;
        }

        boolean oldValue = getUseLargeIcons();
        registry.setUseLargeIcons(useLargeIcons);

        for (Iterator it = toolBars.values().iterator(); it.hasNext();) {
            ToolBarController controller = (ToolBarController) it.next();
            controller.setUseLargeIcons(useLargeIcons);
        }

        firePropertyChange(PROPERTY_USE_LARGE_ICONS, oldValue, getUseLargeIcons());
    }

    /**
     * Falls back to the GUIDefaults value when no registry is attached.
     */
    public synchronized boolean getUseLargeIcons() {
        if (registry == null) {
            return GUIDefaults.getDefaultUseLargeToolBarIcons();
        }
        return registry.getUseLargeIcons();
    }

    public synchronized void loadConfiguration(InputStream is) throws IOException {
        try {
            config.loadConfiguration(is);
        } finally {
            configurationLoaded = true;
        }
    }

    public synchronized void saveConfiguration(OutputStream os) throws IOException {
        config.saveConfiguration(os);
    }

    public synchronized void loadShortcutConfiguration(InputStream is) throws IOException {
        try {
            config.loadShortcutConfiguration(is);
        } finally {
            configurationLoaded = true;
        }
    }

    public synchronized void saveShortcutConfiguration(OutputStream os) throws IOException {
        config.saveShortcutConfiguration(os);
    }

    /**
     * Order: controllers are disposed, then the shortcut binding is released and the configuration
     * listener removed. Last, setGUIRegistry(null) detaches the registry listeners and fires the
     * registry change. The action registry itself is kept.
     */
    public synchronized void dispose() {
        releaseControllers();
        if (shortcutBinding != null) {
            shortcutBinding.release();
        }
        if (configurationListener != null) {
            config.removePropertyChangeListener(configurationListener);
            configurationListener = null;
        }
        setGUIRegistry(null);
    }

    /**
     * Refreshes the look and feel of the menu bar and of the cached toolbar components; custom
     * toolbars and popups are not included.
     */
    public synchronized void updateUI() {
        if (menuBarController != null) {
            menuBarController.getComponent().updateUI();
        }
        if (!toolBars.isEmpty()) {
            for (Iterator it = toolBars.values().iterator(); it.hasNext();) {
                ToolBarController controller = (ToolBarController) it.next();
                controller.getComponent().updateUI();
            }
        }
    }

    public synchronized boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    public synchronized void clearConfigurationLoaded() {
        configurationLoaded = false;
    }

    public synchronized ModuleConfiguration getModuleConfiguration() {
        return config;
    }

    /**
     * Does nothing when the configuration has no active ID.
     */
    public synchronized void resetCurrentConfiguration() {
        if (getActive() != null) {
            resetConfiguration(getActive());
        }
    }

    public synchronized void resetConfiguration(String id) {
        config.resetRegistry(id);
    }

    public synchronized ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    public synchronized void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    public synchronized MenuFactory getMenuFactory() {
        return menuFactory;
    }

    public synchronized void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    /**
     * Both handlers are built with this module and the current registry.
     */
    private void addRegistryListeners() {
        if (getGUIRegistry() != null) {
            registryListener = new RegistryHandler(this, getGUIRegistry());
            iconHandler = new IconHandler(this, getGUIRegistry());
            getGUIRegistry().addRegistryListener(registryListener);
            getGUIRegistry().addPropertyChangeListener(iconHandler);
        }
    }

    /**
     * Returns early when no listener was ever attached to the current registry.
     */
    private void removeRegistryListeners() {
        if (getGUIRegistry() == null || registryListener == null) {
            return;
        }
        registry.removeRegistryListener(registryListener);
        registry.removePropertyChangeListener(iconHandler);
        registryListener = null;
        iconHandler = null;
    }

    /**
     * The IDs are copied to an array first because releaseToolBar removes entries from toolBars,
     * and removing during iteration over the key set would throw ConcurrentModificationException.
     */
    private void releaseControllers() {
        releaseMenuBar();
        String[] toolBarIDs =
                (String[]) toolBars.keySet().toArray(new String[toolBars.keySet().size()]);
        for (int i = 0; i < toolBarIDs.length; i++) {
            releaseToolBar(toolBarIDs[i]);
        }
        toolBars.clear();
    }

    private synchronized void releaseToolBar(String id) {
        ToolBarController controller = (ToolBarController) toolBars.remove(id);
        if (controller != null) {
            controller.dispose();
        }
    }

    private synchronized void releaseMenuBar() {
        if (menuBarController != null) {
            menuBarController.dispose();
            menuBarController = null;
        }
    }

    /**
     * Called by ConfigurationHandler when the configuration reports a change of active registry.
     */
    private synchronized void activeConfigurationChanged() {
        setGUIRegistry(config.getActiveRegistry());
    }

    /**
     * Removes every registry the configuration lists; unlike most methods here it is not
     * synchronized on the module.
     */
    public void clearGUI() {
        String[] ids = config.getRegistryIDs();
        for (int i = 0; i < ids.length; i++) {
            config.removeRegistry(ids[i]);
        }
    }

    /**
     * Reacts to the active-registry property or to a null property name, which in the JavaBeans
     * convention means that properties in general may have changed.
     */
    private static class ConfigurationHandler extends WeakPropertyChangeListener {

        public ConfigurationHandler(GUIModule target, ModuleConfiguration source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            if (evt.getPropertyName() == null || evt.getPropertyName().equals(ModuleConfiguration.PROPERTY_ACTIVE_REGISTRY)) {
                ((GUIModule) target).activeConfigurationChanged();
            }
        }
    }

    /**
     * Acts only on removal events: it disposes the matching cached controller, which is then
     * rebuilt on the next request. Events are ignored when getTarget returns null.
     */
    private static class RegistryHandler extends AbstractWeakListener
            implements RegistryListener {

        public RegistryHandler(GUIModule target, GUIRegistry source) {
            super(target, source, RegistryListener.class);
        }

        public void popupAdded(RegistryEvent e) {
        }

        public void popupRemoved(RegistryEvent e) {
        }

        public void toolBarAdded(RegistryEvent e) {
        }

        public void toolBarRemoved(RegistryEvent e) {
            GUIModule target = (GUIModule) getTarget();
            if (target != null) {
                target.releaseToolBar(e.getGroup().getID());
            }
        }

        public void menuBarAdded(RegistryEvent e) {
        }

        public void menuBarRemoved(RegistryEvent e) {
            GUIModule target = (GUIModule) getTarget();
            if (target != null) {
                target.releaseMenuBar();
            }
        }
    }

    /**
     * Forwards the registry's large-icon change to the module, which updates cached toolbars and
     * fires its own event.
     */
    private static class IconHandler extends WeakPropertyChangeListener {

        public IconHandler(GUIModule target, GUIRegistry source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            if ("useLargeIcons".equals(evt.getPropertyName())) {
                ((GUIModule) target).setUseLargeIcons(((GUIRegistry) source).getUseLargeIcons());
            }
        }
    }

    /**
     * Not synchronized, unlike the other accessors.
     */
    public boolean isUseLazyMenus() {
        return useLazyMenus;
    }

    public void setUseLazyMenus(boolean useLazyMenus) {
        this.useLazyMenus = useLazyMenus;
    }
}
