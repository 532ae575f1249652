package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "fitPageWidth" page action: calls {@code doFitPageWidth} on its listener.
 */
public class FitPageWidthAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public FitPageWidthAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("fitPageWidth", rb.getString("fitPageWidth"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doFitPageWidth();
    }
}
