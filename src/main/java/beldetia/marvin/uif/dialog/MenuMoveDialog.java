/*
 * Dialog showing an ItemMoveView for an ItemGroupModel, titled from a bundle named after this
 * class. PROVIDER lets the customize model open it from a generic model object.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.view.ItemMoveView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Menu move view.
 */
public class MenuMoveDialog extends AbstractDialog {

    static final DialogProvider PROVIDER = new DialogProvider(){

        public AbstractDialog create(Window window, Object model) {
            // The model object must be an ItemGroupModel, or the cast throws ClassCastException.
            return MenuMoveDialog.create(window, (ItemGroupModel)model);

        }
    };

    private ResourceBundle bundle;

    private ItemGroupModel model;

    public MenuMoveDialog(Dialog dialog, ItemGroupModel model){
        super(dialog);

        init(model);
    }

    public MenuMoveDialog(Frame frame, ItemGroupModel model){
        super(frame);

        init(model);
    }

    public static MenuMoveDialog create(Window window, ItemGroupModel model){
        // Any window that is not a Frame is cast to Dialog, so other Window types throw
        // ClassCastException.
        if (window instanceof Frame){
            return new MenuMoveDialog((Frame)window, model);
        } else {
            return new MenuMoveDialog((Dialog)window, model);
        }
    }

    private void init(ItemGroupModel model){
        this.model = model;

        // Uses the class-named bundle, where the title key is "dialog.title" rather than a
        // prefixed shared key.
        bundle = BundleUtil.getBundle(MenuMoveDialog.class.getName(), getClass());
        setTitle(bundle.getString("dialog.title"));
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        ItemMoveView moveView = new ItemMoveView(model);

        return moveView.getComponent();
    }
}
