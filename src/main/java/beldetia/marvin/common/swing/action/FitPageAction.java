package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "fitPage" page action: calls {@code doFitPage} on its listener.
 */
public class FitPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public FitPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("fitPage", rb.getString("fitPage"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doFitPage();
    }
}
