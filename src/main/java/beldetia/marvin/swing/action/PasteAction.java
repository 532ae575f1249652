package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * The "paste" action of a window: calls {@code doPaste} on its listener.
 */
public class PasteAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final BasicActions.CCCPListener listener;

    public PasteAction(ResourceBundle rb, BasicActions.CCCPListener l) {
        super("paste", rb.getString("paste"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_V));
        listener = l;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doPaste();
    }
}
