package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "nextPage" page action: calls {@code doNextPage} on its listener.
 */
public class NextPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public NextPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("nextPage", rb.getString("nextPage"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doNextPage();
    }
}
