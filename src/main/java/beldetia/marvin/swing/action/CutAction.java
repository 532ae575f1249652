package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * The "cut" action of a window: calls {@code doCut} on its listener.
 */
public class CutAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final BasicActions.CCCPListener listener;

    public CutAction(ResourceBundle rb, BasicActions.CCCPListener l) {
        super("cut", rb.getString("cut"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_X));
        listener = l;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doCut();
    }
}
