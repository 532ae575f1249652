package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "previousPage" page action: calls {@code doPreviousPage} on its listener.
 */
public class PreviousPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public PreviousPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("previousPage", rb.getString("previousPage"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doPreviousPage();
    }
}
