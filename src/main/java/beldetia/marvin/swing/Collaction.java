package beldetia.marvin.swing;

import java.io.Serializable;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A collection of actions and radio action groups of a window, whose keyboard
 * shortcuts can be bound on a component together.
 */
public class Collaction implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Vector actions = new Vector();
    private final Vector groups = new Vector();

    /**
     * Adds an action.
     * @param a the action
     */
    public void add(MAction a) {
        actions.addElement(a);
    }

    /**
     * Adds a radio action group.
     * @param g the group
     */
    public void add(ToggleButtonActionGroup g) {
        groups.addElement(g);
    }

    /**
     * Binds the keyboard shortcuts of the actions and groups on a component.
     * @param c the component
     */
    public void initAccelerators(JComponent c) {
        for (int i = 0; i < actions.size(); i++) {
            ((MAction)actions.elementAt(i)).initAccelerators(c);
        }
        for (int i = 0; i < groups.size(); i++) {
            ((ToggleButtonActionGroup)groups.elementAt(i)).initInputMap(c,
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    /**
     * Releases the menu items listening to the groups.
     */
    public void cleanupActionGroups() {
        for (int i = 0; i < groups.size(); i++) {
            ((ToggleButtonActionGroup)groups.elementAt(i)).cleanup();
        }
    }
}
