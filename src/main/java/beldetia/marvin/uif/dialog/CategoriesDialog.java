/*
 * Dialog showing a CategoriesView for a CategoriesModel, titled from the shared dialog bundle.
 * PROVIDER lets other dialogs open it from a generic model object, and create picks the Frame or
 * Dialog constructor from the owner window.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CategoriesView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Categories view.
 */
public class CategoriesDialog extends AbstractDialog {

    static DialogProvider PROVIDER = new DialogProvider(){

        public AbstractDialog create(Window window, Object model) {
            // The model object must be a CategoriesModel, or the cast throws ClassCastException.
            return CategoriesDialog.create(window, (CategoriesModel)model);
        }
    };

    private CategoriesModel model;

    private ResourceBundle bundle;

    public CategoriesDialog(Dialog dialog, CategoriesModel model){
        super(dialog);

        init(model);
    }

    public CategoriesDialog(Frame frame, CategoriesModel model){
        super(frame);

        init(model);
    }

    public static CategoriesDialog create(Window window, CategoriesModel model){
        // Any window that is not a Frame is cast to Dialog, so other Window types throw
        // ClassCastException.
        if (window instanceof Frame){
            return new CategoriesDialog((Frame)window, model);
        } else {
            return new CategoriesDialog((Dialog)window, model);
        }
    }

    private void init(CategoriesModel model){
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog", getClass());
        // Passes an empty string as the default title for the lookup.
        setTitle(Utils.getString(bundle, "CategoriesDialog.title", ""));

        this.model = model;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar(false);
    }

    protected JComponent buildContentPanel() {
        CategoriesView moveView = new CategoriesView(model);

        // Makes Enter trigger the view's default button; this is set on the dialog's root pane,
        // which the view does not own.
        getRootPane().setDefaultButton(moveView.getDefaultButton());

        return moveView.getComponent();
    }
}
