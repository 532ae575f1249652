package beldetia.marvin.common.swing;

import java.util.EventListener;

import javax.swing.JMenuBar;

/**
 * Listener of the replacement of the menu bar of a molecule panel.
 */
public interface MenuBarChangeListener extends EventListener {

    /**
     * Called when the panel got a new menu bar.
     * @param menubar the new menu bar
     */
    void menuBarChanged(JMenuBar menubar);
}
