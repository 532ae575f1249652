package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * The "selectAll" action of a window: calls {@code doSelectAll} on its listener.
 */
public class SelectAllAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final BasicActions.SelectAllListener listener;

    public SelectAllAction(ResourceBundle rb, BasicActions.SelectAllListener l) {
        super("selectAll", rb.getString("selectAll"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        listener = l;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doSelectAll();
    }
}
