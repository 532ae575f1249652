/*
 * Dialog that shows a ToolBarView over a ToolBarManagerModel and releases the model when it
 * closes. It has only a close button, and its title comes from the shared dialog bundle.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.ToolBarManagerModel;
import beldetia.marvin.uif.dialog.view.ToolBarView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * ToolBar view
 */
public class ToolBarDialog extends AbstractDialog {

    private ResourceBundle bundle;

    private ToolBarManagerModel model;

    public ToolBarDialog(Frame frame, ToolBarManagerModel model){
        super(frame);

        init(model);
    }

    public ToolBarDialog(Dialog dialog, ToolBarManagerModel model){
        super(dialog);

        init(model);
    }

    private void init(ToolBarManagerModel model){
        // Passes ToolBarDialog.class to the bundle lookup where the other dialogs pass getClass().
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog", ToolBarDialog.class);
        setTitle(bundle.getString("ToolBarDialog.title"));

        this.model = model;
    }

    /**
     * Releases the model after the superclass close has run.
     */
    public void close(){
        super.close();

        model.release();
    }

    protected JComponent buildContentPanel() {
        return new ToolBarView(model).getComponent();
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }
}
