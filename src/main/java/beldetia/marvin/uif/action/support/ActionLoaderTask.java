/*
 * Walks every action ID the registry reports and requests each action once.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionRegistry;

/**
 * Loads every action known to the registry.
 */
public class ActionLoaderTask implements Runnable {
    
    private final ActionRegistry registry;
    
    public ActionLoaderTask(final ActionRegistry registry) {
        this.registry = registry;
    }
    
    public void run() {
        final String[] ids = registry.getActionIDs();
        for (int i = 0; i < ids.length; i++) {
            // The returned action is discarded; only the lookup's effect on the registry matters.
            registry.getAction(ids[i]);
        }
    }
    
}
