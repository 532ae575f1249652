package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;

/**
 * Weak property change listener registered on an action; the changes are passed to
 * {@link #actionPropertyChanged(Object, Action, PropertyChangeEvent)} with the action.
 */
public abstract class ActionPropertyChangeListener extends WeakPropertyChangeListener {

    public ActionPropertyChangeListener(Object target, Action action) {
        super(target, action);
    }

    protected final void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
        actionPropertyChanged(target, (Action) source, evt);
    }

    protected abstract void actionPropertyChanged(Object target, Action action, PropertyChangeEvent evt);
}
