package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * The "copy" action of a window: calls {@code doCopy} on its listener.
 */
public class CopyAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final BasicActions.CCCPListener listener;

    public CopyAction(ResourceBundle rb, BasicActions.CCCPListener l) {
        super("copy", rb.getString("copy"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_C));
        listener = l;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.doCopy();
    }
}
