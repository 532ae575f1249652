package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Property change listener holding its target weakly; the events are passed to
 * {@link #propertyChanged(Object, Object, PropertyChangeEvent)} while the target lives.
 */
public abstract class WeakPropertyChangeListener extends AbstractWeakListener
        implements PropertyChangeListener {

    public WeakPropertyChangeListener(Object target, Object source) {
        super(target, source, PropertyChangeListener.class);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        Object source = getSource();
        Object target = getTarget();
        if (target != null) {
            propertyChanged(target, source, evt);
        }
    }

    protected abstract void propertyChanged(Object target, Object source, PropertyChangeEvent evt);
}
