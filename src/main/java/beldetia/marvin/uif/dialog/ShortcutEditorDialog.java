/*
 * Dialog wrapping a ShortcutEditorView for a ShortcutModel, with OK and Cancel buttons and a title
 * from the shared dialog bundle. PROVIDER lets the customize model open it from a generic model
 * object.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.dialog.view.ShortcutEditorView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Shortcut editor.
 */
public class ShortcutEditorDialog extends AbstractDialog {

    /**
     * Public, unlike the other dialogs' providers; the model object must be a ShortcutModel or the
     * cast throws ClassCastException.
     */
    public static final DialogProvider PROVIDER = new DialogProvider(){

        public AbstractDialog create(Window window, Object model) {
            return ShortcutEditorDialog.create(window, (ShortcutModel)model);
        }
    };

    private ShortcutModel model;

    private ResourceBundle bundle;

    public ShortcutEditorDialog(Dialog dialog, ShortcutModel model){
        super(dialog);

        init(model);
    }

    public ShortcutEditorDialog(Frame frame, ShortcutModel model){
        super(frame);

        init(model);
    }

    public static ShortcutEditorDialog create(Window window, ShortcutModel model){
        // Any window that is not a Frame is cast to Dialog, so other Window types throw
        // ClassCastException.
        if (window instanceof Frame){
            return new ShortcutEditorDialog((Frame)window, model);
        } else {
            return new ShortcutEditorDialog((Dialog)window, model);
        }
    }

    private void init(ShortcutModel model){
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog", getClass());
        // Passes an empty string as the default title for the lookup.
        setTitle(Utils.getString(bundle, "ShortcutDialog.title", ""));

        this.model = model;
    }

    protected JComponent buildButtonBar() {
        // OK and Cancel buttons rather than a single close button.
        return buildOKCancelButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new ShortcutEditorView(model).getComponent();
    }
}
