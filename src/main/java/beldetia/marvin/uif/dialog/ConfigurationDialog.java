/*
 * Dialog that shows a ConfigurationView for a GUIModule, titled from a bundle named after this
 * class. showDialog builds it for any owner window and opens it at once.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.ConfigurationView;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Configuration dialog.
 *
 */
public class ConfigurationDialog extends AbstractDialog{

    private GUIModule module;

    public ConfigurationDialog(Frame frame, GUIModule module){
        super(frame);

        init(module);
    }

    public ConfigurationDialog(Dialog dialog, GUIModule module){
        super(dialog);

        init(module);
    }

    public static void showDialog(Window window, GUIModule module){
        AbstractDialog dialog = null;
        if (window instanceof Frame){
            dialog = new ConfigurationDialog((Frame)window, module);
        } else if (window instanceof Dialog){
            dialog = new ConfigurationDialog((Dialog)window, module);
        } else {
            // A window that is neither Frame nor Dialog gets no owner; the null is cast to Dialog
            // only to select that constructor.
            dialog = new ConfigurationDialog((Dialog)null, module);
        }

        dialog.open();
    }

    private void init(GUIModule module){
        this.module = module;

        // Unlike most dialogs here, the bundle is named after this class. ResourceBundle.getString
        // throws MissingResourceException if the title key is absent.
        ResourceBundle bundle = BundleUtil.getBundle(ConfigurationDialog.class.getName(), getClass());
        setTitle(bundle.getString("ConfigurationDialog.title"));
    }

    protected JComponent buildContentPanel() {
        // CustomizeDialog.PROVIDER is handed to the model so the configuration view can open a
        // customize dialog for the module.
        ConfigurationView view = new ConfigurationView(
            new ConfigurationModel(module, CustomizeDialog.PROVIDER));

        return view.getComponent();
    }

    protected JComponent buildButtonBar() {
       return buildCloseButtonBar();
    }
}
