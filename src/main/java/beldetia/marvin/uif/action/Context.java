package beldetia.marvin.uif.action;

/**
 * The objects a context-dependent action (a popup item) works on, looked up by type.
 */
public interface Context {

    /**
     * Returns the object bound for the type (or the first bound object of that type), or null.
     */
    Object lookup(Class clazz);
}
