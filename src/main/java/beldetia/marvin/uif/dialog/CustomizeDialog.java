/*
 * Dialog for customizing a GUI, showing a CustomizeView over a CustomizeGUIModel. The create
 * overloads build that model either from a GUIModule or from a GUI registry, an action registry
 * and a shortcut manager. The model also receives the categories, menu-move and shortcut-editor
 * providers so the view can open those sub-dialogs. Closing the dialog releases the model.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CustomizeView;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Common configuration Dialog
 *
 */
public class CustomizeDialog extends AbstractDialog {

    /**
     * Lets ConfigurationModel open this dialog; the model object must be a GUIModule.
     */
    static final DialogProvider PROVIDER = new DialogProvider(){

        public AbstractDialog create(Window window, Object model) {
            return CustomizeDialog.create(window, (GUIModule)model);
        }
    };

    private ResourceBundle bundle;

    private CustomizeGUIModel model;

    public CustomizeDialog(Dialog dialog, CustomizeGUIModel model){
        super(dialog);

        init(model);
    }

    public CustomizeDialog(Frame frame, CustomizeGUIModel model){
        super(frame);

        init(model);
    }

    /**
     * Pulls the GUI registry, actions and shortcut manager out of the module and delegates to the
     * full overload.
     */
    public static CustomizeDialog create(Window parentWindow, GUIModule module){
        return create(parentWindow,
                      module.getGUIRegistry(),
                      module.getActions(),
                      module.getShortcutManager());
    }

    /**
     * Any window that is not a Frame is cast to Dialog, so other Window types throw
     * ClassCastException.
     */
    public static CustomizeDialog create(Window parentWindow, CustomizeGUIModel model){
        if (parentWindow instanceof Frame){
            return new CustomizeDialog((Frame)parentWindow, model);
        } else {
            return new CustomizeDialog((Dialog)parentWindow, model);
        }
    }

    /**
     * The three providers let the customize view open the categories, menu-move and
     * shortcut-editor dialogs without depending on their classes.
     */
    public static CustomizeDialog create(Window parentWindow,
                                         GUIRegistry guiRegistry,
                                         ActionRegistry actionRegistry,
                                         ShortcutManager shortcutManager){
        return create(parentWindow,
            new CustomizeGUIModel(guiRegistry,
                                  actionRegistry,
                                  shortcutManager,
                                  CategoriesDialog.PROVIDER,
                                  MenuMoveDialog.PROVIDER,
                                  ShortcutEditorDialog.PROVIDER));
    }

    private void init(CustomizeGUIModel model){
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog", getClass());
        // ResourceBundle.getString throws MissingResourceException if the title key is absent.
        setTitle(bundle.getString("CustomizeDialog.title"));

        this.model = model;
    }

    /**
     * The model is released only after the dialog has closed, so the view no longer uses it.
     */
    public void close(){
        super.close();

        model.release();
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        CustomizeView view = new CustomizeView(model);

        return view.getComponent();
    }
}
