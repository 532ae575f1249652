package beldetia.marvin.util;

import java.awt.Window;

/**
 * The main panel or frame of a program, which owns the windows it opens.
 */
public interface ParentPanelIface {

    /** Returns the name of the program. */
    String getProgName();

    /** Returns the version of the program. */
    String getVersion();

    /** Shows a window owned by the program. */
    void showWindow(Window w);

    /** Hides a window owned by the program. */
    void hideWindow(Window w);

    /** Forgets a window owned by the program. */
    void unregWindow(Window w);
}
