package beldetia.marvin.uif.shortcut;

import java.io.Serializable;

import javax.swing.KeyStroke;

/**
 * A shortcut given by a key stroke.
 */
public class KeyboardShortcut implements Shortcut, Serializable {

    private static final long serialVersionUID = 1L;

    private final KeyStroke keyStroke;

    public KeyboardShortcut(KeyStroke keyStroke) {
        if (keyStroke == null) {
            throw new NullPointerException("keyStroke");
        }
        this.keyStroke = keyStroke;
    }

    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    public boolean equals(Object obj) {
        return (obj instanceof KeyboardShortcut)
            && keyStroke.equals(((KeyboardShortcut) obj).keyStroke);
    }

    public int hashCode() {
        return keyStroke.hashCode();
    }

    /**
     * @return the key stroke as written in the configuration files, e.g. "control shift Z"
     */
    public String toString() {
        return ShortcutUtil.keyToString(keyStroke);
    }
}
