package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "fitPageHeight" page action: calls {@code doFitPageHeight} on its listener.
 */
public class FitPageHeightAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public FitPageHeightAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("fitPageHeight", rb.getString("fitPageHeight"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doFitPageHeight();
    }
}
