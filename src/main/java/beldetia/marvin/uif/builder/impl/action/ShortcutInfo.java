/*
 * Immutable record that binds a keystroke string to a command id within one scheme; ShortcutsInfo
 * parses the string with ShortcutUtil.stringToKey when installing it.
 */
package beldetia.marvin.uif.builder.impl.action;

import java.io.Serializable;

public class ShortcutInfo implements Serializable {

    private final String keyStroke;

    private final String commandID;

    private final String schemeID;


    public ShortcutInfo(String keyStroke, String commandID, String schemeID) {
        this.keyStroke = keyStroke;
        this.commandID = commandID;
        this.schemeID = schemeID;
    }

    public String getCommandID() {
        return commandID;
    }

    public String getKeyStroke() {
        return keyStroke;
    }

    public String getSchemeID() {
        return schemeID;
    }
}
