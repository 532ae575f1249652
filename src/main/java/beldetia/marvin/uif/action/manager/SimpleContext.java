package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A context of objects bound by type.
 */
public class SimpleContext implements Context {

    private static final Context EMPTY = new SimpleContext();

    private final Map bindings;

    public SimpleContext() {
        bindings = new LinkedHashMap();
    }

    /**
     * Returns a context holding nothing.
     */
    public static Context emptyContext() {
        return EMPTY;
    }

    public void bind(Class clazz, Object value) {
        bindings.put(clazz, value);
    }

    /**
     * Binds the object under its own class.
     */
    public void bind(Object value) {
        bind(value.getClass(), value);
    }

    /**
     * Returns the object bound for the type; failing that, the first bound object that is an
     * instance of the type.
     */
    public Object lookup(Class clazz) {
        Object result = bindings.get(clazz);
        if (result != null) {
            return result;
        }
        for (Iterator it = bindings.values().iterator(); it.hasNext();) {
            Object value = it.next();
            if (clazz.isInstance(value)) {
                return value;
            }
        }
        return null;
    }
}
