/*
 * Keeps a toggle button in step with an Action through ActionButton's static helpers. The
 * constructor copies command, mnemonic, enabled and "selected" values, makes the action the click
 * handler and subscribes to changes. After that, "selected" and "enabled" events update the
 * button. removeFromAction ends the subscription, and serialization writes a version byte, the
 * default fields and the action, in that order.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JToggleButton;

public class ActionToggleButton extends JToggleButton implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = -5185314081498476700L;

    private transient boolean notInReadObject = true;
    private transient Action action;

    /**
     * Creates a new <tt>ActionToggleButton</tt>.
     * @param a the action
     */
    public ActionToggleButton(Action a) {
        // A non-String value under NAME fails this cast before any listener is attached.
        super((String)a.getValue(Action.NAME));
                
                // init also sets the initial selected state from the action's "selected" value,
                // treating anything other than Boolean true as false.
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
