package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.dialog.ConfigurationDialog;
import beldetia.marvin.uif.dialog.CustomizeDialog;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Opens the GUI configuration and the customization dialogs of the sketcher's GUI module.
 * "setComponent" and "setModule" must come before "showGUIConfigurationDialog" or
 * "showCustomizeDialog".
 */
public class GUIConfigurationDialog implements CallbackIface {

    private Component component;
    private GUIModule module;

    public Object callback(String method, Object arg) {
        if (method.equals("setComponent")) {
            component = (Component) arg;
        } else if (method.equals("setModule")) {
            module = (GUIModule) arg;
        } else if (method.equals("showGUIConfigurationDialog")) {
            ConfigurationDialog.showDialog(SwingUtilities.getWindowAncestor(component), module);
        } else if (method.equals("showCustomizeDialog")) {
            CustomizeDialog.create(SwingUtilities.getWindowAncestor(component), module).open();
        }
        return null;
    }
}
