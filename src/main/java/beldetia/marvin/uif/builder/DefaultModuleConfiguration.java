/*
 * Holds the GUI definitions of a module and turns them into GUI registries on demand. Parsed
 * modules are merged into one action set and a map of configurations while loading is allowed; the
 * first call that needs the action manager, shortcut manager or registries initializes them, and
 * from then on checkState rejects further loading. A registry id can live in up to four maps: raw
 * configurations, default registries built from them, working copies handed to callers, and
 * pending customizations waiting to be applied when a working copy is first created.
 * Customizations are loaded, saved, exported and imported as CustomizationInfo documents, saved
 * ones being the difference between a working copy and its parent's defaults.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.RegistryComparator;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.builder.parser.ObjectReader;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ActionConfigurer;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.transform.TransformerException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * Property change events for active and activeRegistry are fired through the Model base class.
 */
public class DefaultModuleConfiguration extends Model 
                                        implements ModuleConfiguration {
    /**
     * Prefix of ids made by generateID, e.g. custom-0.
     */
    private static final String CUSTOM_ID_PREFIX = "custom-";
    /**
     * Directory of the resource this configuration was loaded from, e.g. beldetia/app for
     * beldetia/app/gui.xml; relative include paths are resolved against it and stay unresolved
     * while it is null.
     */
    private String path; 
    /**
     * Working copies returned by getRegistry, keyed by converted id; null until checkInit.
     */
    private Map registries;
    /**
     * Default registries, either added by callers or built once from configurations, then cloned
     * into working copies; null until checkInit.
     */
    private Map registryDefaults;
    /**
     * Parsed configurations keyed by converted id in load order; a later module with the same id
     * is merged into the existing entry.
     */
    private Map configurations;
    /**
     * Customizations not yet applied, removed once applied to a newly created working copy.
     */
    private Map customizations;
    /**
     * Shared actions; its being non-null marks the end of the loading phase.
     */
    private ActionManager actionManager;
    private String active; 
    private ShortcutManager shortcutManager;
    /**
     * Actions and shortcuts accumulated from every loaded module.
     */
    private ActionSet actionSet;
    /**
     * Configurers handed to shared actions when the action manager is created, so they must be
     * added before initialization to reach shared actions.
     */
    private List configurers;

    /**
     * Sources are loaded in array order, so a later source's configuration with an existing id is
     * merged into the earlier one.
     */
    public DefaultModuleConfiguration(InputStream[] sources)
            throws ConfigurationException {
        super();
        init(sources);
    }
    
    /**
     * No path is set here, so relative include paths cannot be resolved unless setPath is called
     * before they are used.
     */
    public DefaultModuleConfiguration(URL url) throws ConfigurationException {
        super();
        init();
        load(url);
    }
    
    public DefaultModuleConfiguration(InputStream stream) 
            throws ConfigurationException {
        super();
        init(new InputStream[] { stream });
    }
    
    /**
     * Empty configuration for callers that set the path and call load themselves, as
     * ConfigurationRegistry does.
     */
    public DefaultModuleConfiguration() {
        super();
        init();
    }
    
    /**
     * Initializes the fields and loads each of the given sources with
     * {@link #load(InputStream)}.
     * 
     * @param sources The sources of configuration.
     * @throws ConfigurationException if anything goes wrong.
     */
    private void init(InputStream[] sources) throws ConfigurationException {
        init();
        for (int i = 0; i < sources.length; i++) {
            load(sources[i]);
        }
    }

    /**
     * Only the loading-phase state is created here; registries, registryDefaults and the managers
     * wait for checkInit so all loaded actions are installed at once.
     */
    private void init() {
        configurations = new LinkedHashMap(3);
        actionSet = new ActionSet();
        configurers = new ArrayList(3);
        customizations = new HashMap(3);
    }
    
    /**
     * Initializes the registries and the action manager if necessary.
     */
    private synchronized void checkInit() {
        // Already initialized; the method is synchronized so concurrent first callers build the
        // managers only once.
        if (actionManager != null) {
            return;
        }
        // Creating the action manager switches checkState on, so every load call after this point
        // fails.
        actionManager = createActionManager();
        shortcutManager = createShortcutManager();
        registries = new LinkedHashMap(3);
        registryDefaults = new LinkedHashMap(3);
        // A registry with id default becomes active when nothing was chosen earlier; setActive is
        // bypassed here, so no property change is fired.
        if (active == null && hasRegistry("default")) {
            active = "default";
        }
    }
    
    /**
     * Creates a registry which is a customization of the configuration or
     * the imported registry with the given id.
     * 
     * @param id the id of the registry to create 
     * @return a new registry
     */
    private GUIRegistry createCustomRegistry(String id) {
        // The customization normally names a parent, in which case createRegistryImpl starts from
        // a clone of that parent's defaults.
        return createRegistryImpl(id, getCustomization(id));
    }
    
    /**
     * Returns the registry defined by its id in the configuration.
     * 
     * @param id the id of the registry in the configuration
     * @return the created registry
     */
    private GUIRegistry createRegistryFromConfiguraiton(String id) {
        // Includes are resolved by getConfiguration before the registry is configured.
        return createRegistryImpl(id, getConfiguration(id));
    }   
    
    /**
     * Implementations of the above methods.
     *  
     * @param id the id of the registry to create
     * @param config the configuration defining the registry
     * @return the newly created registry object 
     */
    @SneakyThrows
    private GUIRegistry createRegistryImpl(String id, Configuration config) {
        GUIRegistry registry;
        // With a parent, the registry starts as a copy of the parent's defaults (built on demand)
        // carrying the configuration's own id and the parent id, and the configuration layers its
        // changes on top; without one it starts empty under the requested id.
        if (config.getParent() != null) {
            GUIRegistry parent = getRegistryDefaults(config.getParent());
            registry = (GUIRegistry) parent.clone();
            registry.setParentID(config.getParent());
            registry.setID(config.getID());
        } else {
            registry = new DefaultGUIRegistry(id);
        }
        config.configure(registry);
        return registry;
    }
    
    private ActionManager createActionManager() {
        ActionManager result = new ActionManager();
        // Shared actions get the configurers registered so far; later addConfigurer calls do not
        // reach this manager.
        actionSet.installSharedActions(result, getConfigurers());
        return result;
    }
    
    private ShortcutManager createShortcutManager() {
        ShortcutManager result = new ShortcutManager();
        actionSet.installShortcuts(result);
        return result;
    }
    
    public void addConfigurer(ActionConfigurer configurer) {
        configurers.add(configurer);
    }
    
    private ActionConfigurer[] getConfigurers() {
        return (ActionConfigurer[]) configurers.toArray(
                new ActionConfigurer[configurers.size()]);
    }

    public void load(InputStream input) throws ConfigurationException {
        checkState();
        load(input, null);
    }

    /**
     * Same as the one-argument form with a resource bundle passed to ObjectParser.
     */
    public void load(InputStream input, ResourceBundle bundle) 
            throws ConfigurationException {
        checkState();
        // checkState sits outside the try, so its IllegalStateException reaches the caller
        // unwrapped, while parse, merge and include failures all become a ConfigurationException.
        try {
            load((Module) ObjectParser.parse(
                    new BufferedInputStream(input), bundle));
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }
    
    public void load(File file) throws ConfigurationException {
        checkState();
        load(file, null);
    }
    
    public void load(File file, ResourceBundle bundle) 
            throws ConfigurationException {
        checkState();
        try {
            load(new FileInputStream(file), bundle);
        } catch (FileNotFoundException e) {
            throw new ConfigurationException(e);
        }
    }

    public void load(URL url) throws ConfigurationException {
        load(url, null);
    }
    
    public void load(URL url, ResourceBundle bundle)  
            throws ConfigurationException {
        checkState();
        try {
            load(url.openStream(), bundle);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }
    
    /**
     * Adds the parsed configuration and actions by parser to the lists what contain all actions and configurations
     * are necessary to construct GUI.
     * @param module
     * @throws ConfigurationException
     */
    private void load(Module module) throws ConfigurationException {
        if (module.getActionSet() != null) {
            actionSet.add(module.getActionSet());
        }
        String[] ids = module.getConfigurationIDs();
        for (int i = 0; i < ids.length; i++) {
            // Ids are converted first, so a configuration without an id is stored as default.
            String convertedID = convertID(ids[i]); 
            // Looking up an existing entry also resolves its include path, so the included
            // resource is loaded before the new module's entries are merged in.
            Configuration config = getConfiguration(convertedID);
            if (config != null) {
                config.add(module.getConfiguration(ids[i]));
            } else {
                configurations.put(convertedID, module.getConfiguration(ids[i]));
            }
        }
    }

    private Configuration getCustomization(String id) {
        return (Configuration) customizations.get(id);
    }


    private Configuration getConfiguration(String convertedID) {
        return getConfiguration(convertedID, true);
    }
    
    private Configuration getConfiguration(String convertedID, boolean resolveInclude) {
        Configuration result = (Configuration) configurations.get(convertedID);
        if (result == null) {
            return result;
        }
        /*
         * If the configuration references another configuration 
         * (which is not yet loaded) load it.
         */
        if (result.getIncludePath() != null && !result.hasEntries() && resolveInclude) {
            String resource = result.getIncludePath();
            /* Does it begin with '/' ? */
            if (resource.startsWith("/")) {
                /* strip '/' */
                resource = resource.substring(1);
            } else {
                if (path == null) {
                    // Without a path the entry is returned unresolved and a message is printed
                    // instead of failing.
                    System.err.println(
                            "Cannot resolve relative resource id "
                            + resource);
                    return result;
                }
                resource = path + "/" + resource;
            }
            try {
                // The slash is added back so ConfigurationRegistry.resolveName treats the name as
                // absolute and strips it, instead of prefixing this class's package.
                resource = "/" + resource;
                Configuration conf = ConfigurationRegistry.getInstance()
                .getActionUI(getClass(), resource);
                // The loaded definition is merged into the entry, which stays in configurations.
                result.add(conf);
            } catch (ConfigurationException e) {
                System.err.println("Failed to load configuration from " + resource);
                // Load failures surface unchecked, since callers such as getRegistryDefaults do
                // not declare ConfigurationException.
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    public ActionRegistry getSharedActions() {
        // Triggers initialization, so no further definitions can be loaded afterwards.
        checkInit();
        return actionManager;
    }

    public void loadConfiguration(InputStream is) throws IOException {
        try {
            checkInit();
            CustomizationInfo customization = 
            (CustomizationInfo) ObjectParser.parse(is, null);
            Configuration[] configurationList = 
                customization.getConfigurations();
            for (int i = 0; i < configurationList.length; i++) {
                Configuration configuration = configurationList[i];
                // A registry that already has a working copy gets the customization at once;
                // otherwise it waits in customizations until getRegistry creates the copy,
                // replacing any earlier pending one for the same id.
                if (isRegistryInitialized(configuration.getID())) {
                    configuration.configure(getRegistry(configuration.getID()));
                } else {
                    customizations.put(configuration.getID(), configuration);
                }
            }
            // The document's active id is applied even when null, firing the change events.
            setActive(customization.getActive());
        } catch (Exception e) {
            IOException exception = new IOException(
                    "Configuration loading failed!");
            exception.initCause(e);
            throw exception;
        } finally {
            // The stream is closed on every path.
            Utils.close(is);
        }
    }
    
    public void saveConfiguration(OutputStream os) throws IOException {
        CustomizationInfo info = new CustomizationInfo();
        // A null active id is saved as default.
        info.setActive(convertID(getActive()));
        String[] ids = getRegistryIDs();
        for (int i = 0; i < ids.length; i++) {
            // Only registries with a pending customization or a working copy produce an entry;
            // those never opened are left out.
            Configuration config = createConfiguration(ids[i]);
            if (config != null) {
                info.addConfiguration(config);
            }
        }
        try {
            ObjectReader.write(info, os);
        } catch (Exception e) {
            IOException exception = new IOException(
                    "Configuration writing failed!"); 
            exception.initCause(e);
            throw exception;
        } finally {
            Utils.close(os);
        }
    }
    
    /**
     * A pending customization is saved as loaded; for a working copy the saved configuration is
     * what RegistryComparator finds between the nearest defaults up the parent chain and the copy.
     */
    private Configuration createConfiguration(String id) {
        if (customizations.containsKey(id)) {
            return (Configuration) customizations.get(id);
        } else if (registries.containsKey(id)) {
            return new RegistryComparator(
                    getParentRegistry(id), 
                    getRegistry(id)).compare();
        }
        return null;
    }
    
    public void exportConfiguration(OutputStream os, String registryID) 
            throws IOException {
        // Unknown ids are rejected before the try, so the stream is left open in that case.
        if (!hasRegistry(registryID)) {
            throw new IllegalArgumentException(
                "Invalid registry id: " + registryID + ".");
        }
        try {
            CustomizationInfo info = new CustomizationInfo(registryID);
            Configuration configuration = createConfiguration(registryID);
            // A registry that exists only as a configuration or default has nothing to compare
            // yet, so getRegistry first creates its working copy.
            if (configuration == null) {
                getRegistry(registryID);
                configuration = createConfiguration(registryID);
            }
            configuration.setDisplayName(getRegistryName(registryID));
            info.addConfiguration(configuration);
            ObjectReader.write(info, os);
        } catch (TransformerException e) {
            IOException ioe = new IOException("Configuration export failed!");
            ioe.initCause(e);
            throw ioe;
        } finally {
            Utils.close(os);
        }
    }
    
    public String importConfiguration(InputStream is) throws IOException {
        try {
            checkInit();
            CustomizationInfo info = (CustomizationInfo) 
                    ObjectParser.parse(is, null);
            Configuration[] configs = info.getConfigurations();
            // Only the first configuration of the document is imported.
            Configuration config =  configs[0];
            String id = generateID();
            // The import always gets a fresh custom id; a configuration with a parent keeps it,
            // one without must carry the id of an existing registry, which becomes its parent,
            // e.g. an export of default is imported as custom-0 with parent default.
            if (config.getParent() != null) {
              config.setID(id);
            } else {
                if (!hasRegistry(config.getID())) {
                    // Null tells the caller nothing was imported.
                    return null; // Parent not exists
                }
                config.setParent(config.getID());
                config.setID(id);
            }
            // A clashing display name gets a numbered suffix from generateName.
            if (collectNames().contains(config.getDisplayName())) {
                config.setDisplayName(generateName(config.getDisplayName()));
            }
            // Stored as a pending customization; getRegistry builds the registry from it later.
            customizations.put(id, config);
            return id;
        } catch (SAXException e) {
            IOException ioe = new IOException("Configuration import failed!\n" + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            Utils.close(is);
        }
    }
    
    /**
     * Walks up parent ids until one has defaults: custom-1 copied from custom-0, itself copied
     * from default, resolves to the defaults of default. Each id without defaults has its working
     * copy created through getRegistry on the way.
     */
    private GUIRegistry getParentRegistry(String id) {
        if (getRegistryDefaults(id) != null) {
            return getRegistryDefaults(id);
        } 
        GUIRegistry registry = getRegistry(id);
        return getParentRegistry(registry.getParentID());
    }
    
    public ActionRegistry createLocalActions(ActionConfigurer[] configurers) {
        checkInit();
        // The local manager is built on the shared actions, reuses the shared manager's property
        // configurers, and receives the actions installActions provides, set up with the given
        // configurers.
        ActionManager result = new ActionManager(getSharedActions());
        PropertiesConfigurer[] pcs = actionManager.getConfigurers();
        for (int i = 0; i < pcs.length; i++) {
            result.addConfigurer(pcs[i]);
        }
        actionSet.installActions(result, configurers);
        return result;
    }
    
    public ShortcutManager getShortcutManager() {
        checkInit();
        return shortcutManager;
    }
    
    private void checkState() {
        if (actionManager != null) {
            throw new IllegalStateException(
            "Cannot load GUI definitions after initialization is done!");
        }
    }
    
    public void loadShortcutConfiguration(InputStream is) throws IOException {
        try {
            checkInit();
            ShortcutsInfo info = (ShortcutsInfo) ObjectParser.parse(
                    new BufferedInputStream(is), null);
            // Existing shortcuts are cleared first, so the file replaces rather than extends them.
            shortcutManager.clear();
            info.installShortcuts(shortcutManager);
        } catch (SAXException e) {
            IOException exception = new IOException();
            exception.initCause(e);
            throw exception;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public void saveShortcutConfiguration(OutputStream os) throws IOException {
        // Uses the shortcut manager created by checkInit, so initialization must have happened
        // first.
        ShortcutsInfo info = new ShortcutsInfo(shortcutManager);
        try {
            ObjectReader.write(info, os);
        } catch (TransformerException e) {
            IOException exception = new IOException();
            exception.initCause(e);
            throw exception;
        } finally {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }
    
    
    public void addRegistryDefaults(GUIRegistry registry) {
        checkInit();
        String registryId = registry.getID();
        // A registry without an id is stored as default, and an existing default for that id is
        // replaced.
        String id = convertID(registryId);
        registryDefaults.put(id, registry);
    }

    private String convertID(String id) {
        return id != null ? id : "default";
    }

    /**
     * {@inheritDoc}
     */
    public GUIRegistry getRegistry(String id) {
        // Returns the cached working copy or creates it on first request from the defaults plus
        // any pending customization; unknown ids give null.
        checkInit();
        String registryID = convertID(id);
        if (!hasRegistry(registryID)) {
            return null;
        }
        GUIRegistry registry = (GUIRegistry) registries.get(registryID);
        if (registry == null) {
            registry = createActiveCopy(registryID, true); 
        }
        return registry;
    }

    @SneakyThrows
    private GUIRegistry createActiveCopy(String registryID, boolean applyCustomization) {
        GUIRegistry registry = getRegistryDefaults(registryID);
        // Registries that exist only as a customization, such as imported ones, are built from it,
        // and the customization is dropped so it is not applied twice.
        if (registry == null) {
            registry = createCustomRegistry(registryID);
            customizations.remove(registryID);
        }
        // Callers always get a clone, so the defaults stay untouched for later resets and
        // comparisons.
        registry = (GUIRegistry) registry.clone();
        Configuration config = getCustomization(registryID);
        // resetRegistry passes false to discard changes; the pending customization is then left in
        // place.
        if (config != null && applyCustomization) {
            config.configure(registry);
            customizations.remove(registryID);
        }
        // Replaces any previous working copy for the id.
        registries.put(registryID, registry);
        return registry;
    }
    
    public GUIRegistry copyRegistry(String id) {
        return copyRegistry(id, generateID());
    }

    /**
     * Tries custom-0, custom-1 and so on and returns the first id hasRegistry does not know; with
     * custom-0 and custom-1 taken it returns custom-2.
     */
    private String generateID() {
        int i = 0;
        String id;
        do { 
            id = CUSTOM_ID_PREFIX + i++;
        } while (hasRegistry(id));
        return id;
    }
    
    /**
     * Appends a number from 2 upward until unused: Main becomes Main (2), or Main (3) if that is
     * taken too.
     */
    private String generateName(String name) {
        Set names = collectNames();
        String result;
        int i = 2;
        do {
            result = name + " (" + (i++) + ")";
        } while (names.contains(result));
        return result;
    }

    /**
     * Collects the display name of every known id; ids without a name contribute null.
     */
    private Set collectNames() {
        String[] ids = getRegistryIDs();
        Set result = new HashSet(ids.length);
        for (int i = 0; i < ids.length; i++) {
            result.add(getRegistryName(ids[i]));
        }
        return result;
    }

    @SneakyThrows
    private GUIRegistry copyRegistry(String id, String newID) {
        // The copy starts from the source's working copy, created if needed, so unsaved changes
        // carry over; it records the source as parent and lives only as a working copy, so saving
        // stores its difference from the defaults up its parent chain.
        GUIRegistry result = (GUIRegistry) getRegistry(id).clone();
        result.setID(newID);
        result.setParentID(id);
        registries.put(newID, result);
        return result;
    }


    public GUIRegistry getRegistryDefaults(String id) {
        checkInit();
        // The id is used as given, not converted; defaults built from a configuration are cached,
        // so later changes to that configuration do not reach them.
        GUIRegistry result = (GUIRegistry) registryDefaults.get(id);
        if (result == null && configurations.containsKey(id)) {
            result = createRegistryFromConfiguraiton(id);
                registryDefaults.put(id, result);
        }
        return result;
    }
  
    public String[] getRegistryIDs() {
        checkInit();
        // Insertion-ordered union of the four maps, configuration ids first, each duplicate kept
        // at its first place.
        Set ids = new LinkedHashSet(configurations.keySet());
        ids.addAll(registryDefaults.keySet());
        ids.addAll(registries.keySet());
        ids.addAll(customizations.keySet());
        return (String[]) ids.toArray(new String[ids.size()]);
    }


    public void removeRegistry(String id) {
        checkInit();
        registryDefaults.remove(id);
        configurations.remove(id);
        customizations.remove(id);
        registries.remove(id);
        // The active id is cleared when it names the removed registry, with a null id compared as
        // default.
        if (convertID(id).equals(getActive())) {
            setActive(null);
        }
    }

    public String getActive() {
        return active;
    }

    public GUIRegistry getActiveRegistry() {
        checkInit();
        if (getActive() == null) {
            return null;
        }
        return getRegistry(convertID(getActive()));
    }

    /**
     * activeRegistry is fired with no old or new value; listeners must call getActiveRegistry to
     * see the result.
     */
    public void setActive(String id) {
        String oldValue = getActive();
        active = id;
        firePropertyChange("active", oldValue, getActive());
        firePropertyChange("activeRegistry", null, null);
    }


    public void resetRegistry(String id) {
        String registryID = convertID(id);
        // Only registries with both defaults and a working copy are reset, the copy being replaced
        // by a fresh clone of the defaults; registries built only from customizations have no
        // defaults and are left as they are.
        if (getRegistryDefaults(registryID) != null 
                && registries.containsKey(registryID)) {
            createActiveCopy(registryID, false);
           
            if (registryID.equals(getActive())) {
                firePropertyChange("activeRegistry", null, null);
            }
        }
    }
    
    @Override
    public Object clone() {
        // The copy gets its own action set, maps, shortcut manager and configurer list, so loading
        // into or editing one does not change the other; ConfigurationRegistry hands out clones of
        // one cached instance.
        DefaultModuleConfiguration result = (DefaultModuleConfiguration) super.clone();
        result.actionSet = new ActionSet();
        result.actionSet.add(actionSet);
        // These null checks read fields the copy got from super.clone; before initialization those
        // maps are null.
        if (result.registries != null) {
            result.registries = Utils.clone((LinkedHashMap) registries);
        }
        if (registryDefaults != null) {
            result.registryDefaults = Utils.clone((LinkedHashMap) registryDefaults);
        }
        if (result.shortcutManager != null) {
            result.shortcutManager = (ShortcutManager) shortcutManager.clone();
        }
        if (customizations != null) {
            result.customizations = Utils.clone((HashMap) customizations);
        }
        result.configurations = Utils.clone((LinkedHashMap) configurations);
        result.configurers = new ArrayList(configurers);
        // A new action manager is built from the copy's own action set and configurers instead of
        // sharing the original's.
        if (result.actionManager != null) {
            /* Has been initialized */
            result.actionManager = result.createActionManager();
        }
        return result;
    }

    public boolean hasRegistry(String id) {
        // Needs the maps created by checkInit; an id is known if any of the four maps holds it.
        return registryDefaults.containsKey(id) || 
            registries.containsKey(id) || 
            configurations.containsKey(id) || 
            customizations.containsKey(id);
    }

    /**
     * Returns whether the registry defined by the given identifier is already
     * initialized or not.
     * 
     * @param id the registry identifier
     * @return <code>true</code> if the registry is already initialized
     */
    private boolean isRegistryInitialized(String id) {
        return registries.containsKey(id);
    }

    /**
     * Returns the display name of the registry defined by the given identifier.
     * 
     * @param id the registry identifier
     * @return the display name 
     */
    public String getRegistryName(String id) {
        if (!hasRegistry(id)) { 
            return null;
        }
        // Lookups go from working copy to defaults to a named pending customization to the raw
        // configuration, which is read without loading its include.
        if (registries.containsKey(id)) {
            return getRegistry(id).getDisplayName();
        } else if (registryDefaults.containsKey(id)) {
            return getRegistryDefaults(id).getDisplayName();
        }
         if (customizations.containsKey(id) 
                 && getCustomization(id).getDisplayName() != null) {
           return getCustomization(id).getDisplayName();
        }
        if (getConfiguration(id, false) != null) {
            return getConfiguration(id, false).getDisplayName();
        }
        return null;
    }
    
    public void addRegistry(GUIRegistry registry, boolean isDefault) 
        throws IllegalArgumentException {
        checkInit();
        // The check uses the id as given, while storage below uses the converted id.
        if (hasRegistry(registry.getID())) {
            throw new IllegalArgumentException("Registry with id " + registry.getID() + " is already exists");
        }
        
        // A default registry becomes the base for later working copies and resets; otherwise it is
        // stored directly as a working copy with no defaults.
        if (isDefault) {
            addRegistryDefaults(registry);
        } else {
            registries.put(convertID(registry.getID()), registry);
        }
    }
    
    public void setPath(String path) {
        // Must be set before a relative include is resolved, which can already happen in load when
        // a module repeats an id.
        this.path = path;
    }
    
}
