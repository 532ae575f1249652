package beldetia.marvin.uif.action.manager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Stands for an action that is created from its class name only when it is first needed.
 * Values put on the stub before then are kept and handed on by the registry.
 */
public class ActionStub extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final String className;

    private Action action;

    private boolean failed;

    public ActionStub(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Creates the action on the first call (and {@link #init(Action) initializes} it).
     *
     * @return the action, or null if the class cannot be instantiated
     */
    public synchronized Action getAction() {
        if (action == null && !failed) {
            try {
                Action result = (Action) Class.forName(className).getDeclaredConstructor().newInstance();
                init(result);
                action = result;
            } catch (Exception e) {
                failed = true;
                System.err.println("Cannot create action " + className + ": " + e);
            } catch (LinkageError e) {
                failed = true;
                System.err.println("Cannot create action " + className + ": " + e);
            }
        }
        return action;
    }

    public synchronized boolean isLoaded() {
        return action != null;
    }

    /**
     * Called once with the new action; subclasses configure it here.
     */
    public void init(Action action) {
    }

    public void actionPerformed(ActionEvent e) {
        Action a = getAction();
        if (a != null) {
            a.actionPerformed(e);
        }
    }
}
