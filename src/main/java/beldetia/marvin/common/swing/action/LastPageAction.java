package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "lastPage" page action: calls {@code doLastPage} on its listener.
 */
public class LastPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public LastPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("lastPage", rb.getString("lastPage"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doLastPage();
    }
}
