package beldetia.marvin.uif.controller.support;

import java.util.EventListener;

/**
 * Told when the controllers of an item ID must be made again (its action changed).
 */
public interface FactoryListener extends EventListener {

    void controllerChanged(String itemID);
}
