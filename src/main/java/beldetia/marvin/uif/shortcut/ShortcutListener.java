package beldetia.marvin.uif.shortcut;

import java.util.EventListener;

/**
 * Listens to the shortcut changes of a scheme.
 */
public interface ShortcutListener extends EventListener {

    void shortcutChanged(ShortcutEvent event);
}
