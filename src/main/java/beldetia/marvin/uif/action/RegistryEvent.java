package beldetia.marvin.uif.action;

import java.util.EventObject;

/**
 * Tells that an action was registered in or removed from an action registry.
 */
public class RegistryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionID;

    public RegistryEvent(Object source, String actionID) {
        super(source);
        this.actionID = actionID;
    }

    public String getActionID() {
        return actionID;
    }
}
