package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * Closes a window: its listener gets the window closing event, as from the
 * window's close button.
 */
public class WindowCloseAction extends MAction {
    private static final long serialVersionUID = 1L;

    private Window window;
    private final WindowListener listener;

    public WindowCloseAction(ResourceBundle rb, Window w, WindowListener l) {
        super("close", rb.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        window = w;
        listener = l;
    }

    /**
     * Sets the window to close.
     * @param w the window
     */
    public void setWindow(Window w) {
        window = w;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        listener.windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
