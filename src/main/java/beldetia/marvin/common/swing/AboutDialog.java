package beldetia.marvin.common.swing;

import java.awt.Window;

/**
 * The "about" dialog of a program, showing its name and version and the Java
 * environment; loaded as a module.
 */
public interface AboutDialog {

    void setParent(Window parent);

    void setProgramName(String name);

    void setVersion(String version);

    /**
     * Shows the dialog.
     */
    void show();
}
