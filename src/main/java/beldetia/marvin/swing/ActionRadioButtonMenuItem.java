/*
 * Keeps a radio-button menu item in step with an Action using ActionMenuItem's static helpers.
 * init copies command, accelerator, mnemonic, icon, enabled and "selected" values. propertyChange
 * then follows name, selection, enabled and mnemonic changes. Unlike ActionMenuItem, the item
 * registers itself directly as the action's listener, so the action holds it strongly until
 * removeFromAction is called. A target object passed to the package-level constructor is returned
 * by getCurrentTarget.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu item connected to an action. Similar to {@link beldetia.marvin.swing.ActionCheckBoxMenuItem},
 * it uses a <tt>JRadioButtonMenuItem</tt> to display the current boolean state.
 * <p>
 * For supported action keys see {@link beldetia.marvin.swing.MAction}.
 *
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 5384729187647889557L;
    /**
     * Incremented for each constructed item and decremented by removeFromAction; this counter is
     * shared by the instances of this class only.
     */
    private static int numRefsInActions = 0;

    private transient boolean notInReadObject = true;
    private transient Action action = null;
    private transient Object target;

    /**
     * Creates a new <tt>ActionRadioButtonMenuItem</tt>.
     * @param a the action
     */
    public ActionRadioButtonMenuItem(Action a) {
        this(a, null);
    }

    ActionRadioButtonMenuItem(Action a, Object t) {
        super((String) a.getValue(Action.NAME));
        ActionMenuItem.init(this, a);
        // The action now holds a strong reference to this item until removeFromAction is called.
        a.addPropertyChangeListener(this);
        numRefsInActions++;
        action = a;
        target = t;
    }

    public Object getCurrentTarget() {
        return target;
    }

    public void removeFromAction() {
        numRefsInActions--;
        action.removePropertyChangeListener(this);
    }

    /**
     * @j2sIgnore
     */
         @Override
    public void propertyChange(PropertyChangeEvent ev) {
        if (notInReadObject) {
            ActionMenuItem.propertyChange(this, ev);
        }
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
        int version = ois.readByte();
        // Only version 0 is accepted; a larger version byte stops reading before the default
        // fields.
        if (version > 0) {
            throw new IOException("Cannot deserialize menu item with " + "future version (" + version + ")");
        }
        ois.defaultReadObject();
        // The action is transient, so it is restored by hand in the order writeObject wrote it; no
        // listener is registered with it again here.
        action = (Action) ois.readObject();

                SwingUtil.initCtrlShortcutForMac(this);
                notInReadObject = true;
    }
}
