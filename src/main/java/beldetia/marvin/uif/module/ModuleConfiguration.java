/*
 * Contract that GUIModule relies on: GUIRegistry objects kept by ID, one of them active, a
 * shortcut manager, creation of the local action registry, and stream import and export of
 * configurations and shortcuts.
 */
package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Properties interface of GUIModule. Manages these properties:
 * RegistryIDs - options of Active
 * Active - active registry
 */
public interface ModuleConfiguration extends Configurable,
        Observable, PublicCloneable {

    String DEFAULT_ID = "default";

    /**
     * GUIModule switches registries when a property change with this name, or with a null name,
     * arrives.
     */
    String PROPERTY_ACTIVE_REGISTRY = "activeRegistry";
    
    String PROPERTY_ACTIVE = "active";

    void addRegistry(GUIRegistry registry, boolean copy);

    void removeRegistry(String id);

    String[] getRegistryIDs();

    GUIRegistry getRegistryDefaults(String id);

    GUIRegistry getRegistry(String id);
    
    String getRegistryName(String id);

    void resetRegistry(String id);

    GUIRegistry getActiveRegistry();

    String getActive();

    void setActive(String active);

    ShortcutManager getShortcutManager();

    void exportConfiguration(OutputStream os, String id) throws IOException;

    String importConfiguration(InputStream is) throws IOException;

    /**
     * GUIModule calls this once, passing the configurers in the order they were added.
     */
    ActionRegistry createLocalActions(ActionConfigurer[] configurers);

    void saveShortcutConfiguration(OutputStream os) throws IOException;

    void loadShortcutConfiguration(InputStream is) throws IOException;
}
