package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "goToPage" page action: calls {@code doGoToPage} on its listener.
 */
public class GoToPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public GoToPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("goToPage", rb.getString("goToPage"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doGoToPage();
    }
}
