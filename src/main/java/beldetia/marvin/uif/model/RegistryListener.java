package beldetia.marvin.uif.model;

import java.util.EventListener;

/**
 * Listens to the top level groups of a GUI registry.
 */
public interface RegistryListener extends EventListener {

    void menuBarAdded(RegistryEvent evt);

    void menuBarRemoved(RegistryEvent evt);

    void popupAdded(RegistryEvent evt);

    void popupRemoved(RegistryEvent evt);

    void toolBarAdded(RegistryEvent evt);

    void toolBarRemoved(RegistryEvent evt);

    /**
     * Called when the menu bar is replaced in place; does nothing by default.
     */
    default void menuBarChanged(RegistryEvent evt) {
    }
}
