/*
 * Keeps a check box in step with an Action through ActionButton's static helpers. Construction
 * copies the action's command, mnemonic, enabled and "selected" state, makes the action the box's
 * click handler and subscribes to property changes. After that, "selected" and "enabled" events
 * update the box. removeFromAction unsubscribes the box, and serialization stores a version byte,
 * the default fields and the action.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBox;

public class ActionCheckBox extends JCheckBox implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 6131344149171552165L;

    private transient boolean notInReadObject = true;
    private transient Action action;

    /**
     * Creates a new <tt>ActionCheckBox</tt>.
     * @param a the action
     */
    public ActionCheckBox(Action a) {
        super((String)a.getValue(Action.NAME));

                // init also adds the action as this box's action listener, so each click both
                // toggles the box and fires the action.
                ActionButton.init(this, a);

                a.addPropertyChangeListener(this);

                action = a;
    }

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
        if (notInReadObject)
                    ActionButton.propertyChange(this, ev);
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
        	action = (Action)ois.readObject();
                notInReadObject = true;
    }
}
