package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Menu item connected to an action, using check-box appearance.
 * <tt>ActionCheckBoxMenuItem</tt> is lightweight copy of {@link beldetia.marvin.swing.ActionMenuItem ActionMenuItem},
 * except that it uses a <tt>JCheckBoxMenuItem</tt> to display the current boolean state.
 * <p>
 * For supported action keys see {@link beldetia.marvin.swing.MAction}.
 *
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 7947549730058920376L;
    /**
     * Counts live listener registrations across all instances; incremented per constructor call
     * and decremented in removeFromAction.
     */
    private static int numRefsInActions = 0;

    private transient Action action = null;
    private transient Object target;

    /**
     * Creates a new <tt>ActionCheckBoxMenuItem</tt>.
     * @param a the action
     */
    public ActionCheckBoxMenuItem(Action a) {
        this(a, null);
    }

    /**
     * t is the object returned by getCurrentTarget; the public constructor passes null.
     */
    ActionCheckBoxMenuItem(Action a, Object t) {
        super((String)a.getValue(Action.NAME));

        // Uses the menu-item init, which also applies accelerator and icon.
        ActionMenuItem.init(this, a);

        a.addPropertyChangeListener(this);
        numRefsInActions++;
        action = a;
        target = t;
    }

    public Object getCurrentTarget() {
        return target;
    }

    public void removeFromAction() {
        // Calling this twice decrements the counter twice although the listener is removed only
        // once.
        numRefsInActions--;
        action.removePropertyChangeListener(this);
    }

    /**
     * @j2sIgnore
     */
         @Override
    public void propertyChange(PropertyChangeEvent ev) {
        // Unlike the other classes there is no notInReadObject guard, so events are handled at any
        // time.
        ActionMenuItem.propertyChange(this, ev);
    }

    /**
     * @serialData byte version (0)
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        	oos.writeByte(0);
        	oos.defaultWriteObject();
        	oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Versions above 0 are rejected so newer stream layouts are not misread.
        int version = ois.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize menu item with " +
                                  "future version (" + version + ")");
        ois.defaultReadObject();
        action = (Action)ois.readObject();

        // Reapplies the Mac Ctrl-shortcut adjustment on the deserialized item.
        SwingUtil.initCtrlShortcutForMac(this);
    }
}
