/*
 * Declares what a parameter panel supplies: its Swing component, its current or stored values
 * copied into a Properties object, and save, reload, restore-defaults and verify operations.
 */
package beldetia.marvin.plugin;

import java.awt.Component;
import java.util.Properties;

/**
 * Handler interface for a parameter panel.
 */
public interface ParameterPanelHandler {

    Component getComponent();
    
    void getParameters(Properties p);

    void getStoredParameters(Properties p);

    void saveParameters();

    void reloadParameters();

    void restoreDefaultParameters();

    boolean verifyParameters();
}
