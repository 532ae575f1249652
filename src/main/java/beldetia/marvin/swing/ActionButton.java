/*
 * Keeps a Swing push button in step with an Action. The constructor copies the action's name,
 * command, mnemonic, enabled and "selected" values onto the button, makes the action the button's
 * click handler and subscribes the button to the action's property changes. Later "selected" and
 * "enabled" changes reach the button through propertyChange, and removeFromAction ends that
 * subscription. The static init and propertyChange helpers accept any AbstractButton, so the
 * check-box and toggle-button classes reuse them. Serialization writes a version byte, the default
 * fields and then the action, and reading consumes them in the same order.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;

/**
 * Button connected to an <tt>Action</tt>.
 * The button handles action events and property change events.
 * When a new <tt>ActionButton</tt> is initialized, all available properties are read from
 * an <tt>Action</tt> object immediately.
 * <p>
 * For supported keys see {@link beldetia.marvin.swing.MAction}.
 *
*/
public class ActionButton extends JButton implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 2230794873504101456L;

    private transient boolean notInReadObject = true;
    private transient Action action;

    /**
     * Creates a new <tt>ActionButton</tt>.
     * @param a the action
     */
    public ActionButton(Action a) {
        // The label comes from Action.NAME, so the value under that key must be a String or null;
        // anything else fails this cast before any listener is attached.
        super((String)a.getValue(Action.NAME));
        init(this, a);
        a.addPropertyChangeListener(this);
        action = a;
    }

    /**
     * A button carries no target, so this returns null, unlike the menu item classes that keep one
     * passed at construction.
     */
    public Object getCurrentTarget() {
        return null;
    }

    public void removeFromAction() {
        action.removePropertyChangeListener(this);
    }

    /**
     * @j2sIgnore
     */
    @Override
	public void propertyChange(PropertyChangeEvent ev) {
        if (notInReadObject) {
            propertyChange(this, ev);
        }
    }

    static void init(AbstractButton b, Action action) {
        b.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        Integer mnemo = (Integer) action.getValue(Action.MNEMONIC_KEY);
        // Only a non-null mnemonic is applied; a missing key leaves the button's own default
        // mnemonic.
        if (mnemo != null) b.setMnemonic(mnemo.intValue());

        b.setEnabled(action.isEnabled());
        Object o = action.getValue("selected");
        // A missing or non-Boolean "selected" value counts as false, so for example the String
        // "true" leaves the button unselected.
        b.setSelected(o != null && (o instanceof Boolean) && ((Boolean)o).booleanValue());

        // Because the action is the button's action listener, pressing the button calls the
        // action's actionPerformed.
        b.addActionListener(action);
    }

    static void propertyChange(AbstractButton b, PropertyChangeEvent ev) {
        String key = ev.getPropertyName();
        // Only the "selected" and "enabled" keys are mirrored, and other keys such as NAME are
        // ignored for buttons; a non-Boolean new value turns the property off.
        if (key.equals("selected")) {
            Object o = ev.getNewValue();
            boolean s = (o instanceof Boolean) && ((Boolean)o).booleanValue();
            b.setSelected(s);
        } else if (key.equals("enabled")) {
            Object o = ev.getNewValue();
            boolean s = (o instanceof Boolean) && ((Boolean)o).booleanValue();
            b.setEnabled(s);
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
        ois.readByte();
        ois.defaultReadObject();
        // The action is transient, so it is read back by hand after defaultReadObject, in the
        // order writeObject wrote it; the property change listener is not registered again here.
        action = (Action)ois.readObject();
        notInReadObject = true;
    }
}
