package beldetia.marvin.uif.shortcut;

import java.util.EventObject;

/**
 * Tells that a shortcut was bound to (type 1) or unbound from (type 2) a command.
 */
public class ShortcutEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int type;

    private final String commandID;

    private final Shortcut shortcut;

    public ShortcutEvent(Object source, int type, String commandID, Shortcut shortcut) {
        super(source);
        this.type = type;
        this.commandID = commandID;
        this.shortcut = shortcut;
    }

    public int getType() {
        return type;
    }

    public String getCommandID() {
        return commandID;
    }

    public Shortcut getShortcut() {
        return shortcut;
    }
}
