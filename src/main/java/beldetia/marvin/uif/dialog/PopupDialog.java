/*
 * Dialog that shows a PopupView over a PopupManagerModel and releases the model when it closes. It
 * has only a close button and is titled from the shared dialog bundle.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.PopupManagerModel;
import beldetia.marvin.uif.dialog.view.PopupView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Popup menus view.
 */
public class PopupDialog extends AbstractDialog {

    private PopupManagerModel model;

    private ResourceBundle bundle;

    public PopupDialog(Dialog dialog, PopupManagerModel model){
        super(dialog);

        init(model);
    }

    public PopupDialog(Frame frame, PopupManagerModel model){
        super(frame);

        init(model);
    }

    /**
     * Releases the model after the superclass close has run.
     */
    public void close(){
        super.close();

        model.release();
    }

    private void init(PopupManagerModel model){
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog", getClass());
        // Reads the same "MenuDialog.title" key as MenuDialog, so both dialogs share a title.
        setTitle(bundle.getString("MenuDialog.title"));

        this.model = model;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new PopupView(model).getComponent();
    }
}
