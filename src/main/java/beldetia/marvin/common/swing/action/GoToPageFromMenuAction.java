package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "goToPageFromMenu" page action: calls {@code doGoToPageFromMenu} on its listener.
 */
public class GoToPageFromMenuAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    public GoToPageFromMenuAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("goToPageFromMenu", rb.getString("goToPageFromMenu"));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doGoToPageFromMenu();
    }
}
