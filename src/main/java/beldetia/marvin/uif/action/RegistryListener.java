package beldetia.marvin.uif.action;

import java.util.EventListener;

/**
 * Listens to the registrations of an action registry.
 */
public interface RegistryListener extends EventListener {

    void actionRegistered(RegistryEvent e);

    void actionRemoved(RegistryEvent e);
}
