package beldetia.marvin.uif.util.listener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * A listener that holds its target weakly, so a registered listener does not keep the target
 * alive. Once the target is collected, the listener removes itself from the source by calling
 * the source's {@code remove<ListenerType>} method.
 */
public abstract class AbstractWeakListener {

    private final WeakReference targetRef;

    private Object source;

    private final Class listenerClass;

    /**
     * @param target the object to notify
     * @param source the object this listener is registered on
     * @param listenerClass the listener interface; its simple name gives the remove method
     */
    public AbstractWeakListener(Object target, Object source, Class listenerClass) {
        this.targetRef = new WeakReference(target);
        this.source = source;
        this.listenerClass = listenerClass;
    }

    /**
     * Returns the target, or null (after unregistering from the source) when it was collected.
     */
    protected Object getTarget() {
        Object target = targetRef.get();
        if (target == null) {
            unregister();
        }
        return target;
    }

    protected Object getSource() {
        return source;
    }

    private void unregister() {
        Object s = source;
        if (s == null) {
            return;
        }
        source = null;
        try {
            Method method = s.getClass().getMethod("remove" + listenerClass.getSimpleName(),
                    new Class[] { listenerClass });
            method.invoke(s, new Object[] { this });
        } catch (Exception e) {
            // The source offers no matching remove method; the listener just stays inert.
        }
    }
}
