package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "firstPage" page action: calls {@code doFirstPage} on its listener.
 */
public class FirstPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public FirstPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("firstPage", rb.getString("firstPage"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doFirstPage();
    }
}
