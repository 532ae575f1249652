/*
 * Dialog that shows a MenuView over a MenuManagerModel and releases the model when it closes. It
 * has only a close button, and its title comes from the shared dialog bundle.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.MenuManagerModel;
import beldetia.marvin.uif.dialog.view.MenuView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Menu view.
 */
public class MenuDialog extends AbstractDialog {

    private MenuManagerModel model;

    private ResourceBundle bundle;

    public MenuDialog(Dialog dialog, MenuManagerModel model){
        super(dialog);

        init(model);
    }

    public MenuDialog(Frame frame, MenuManagerModel model){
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

    private void init(MenuManagerModel model){
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog", getClass());
        setTitle(bundle.getString("MenuDialog.title"));

        this.model = model;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new MenuView(model).getComponent();
    }
}
