package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A dummy action that does nothing. Override<br>
 * {@link #actionPerformed(ActionEvent) actionPerformed} to do what's needed.
 *
 */
public class NullAction extends AbstractAction {
    /**
     * Fixed serial id for this Serializable action.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create an action. 
     */
    public NullAction() {
    }

    public NullAction(String name) {
        super(name);
    }

    public NullAction(String name, Icon icon) {
        super(name, icon);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation does nothing.
     */
    public void actionPerformed(ActionEvent e) {
    }
}
