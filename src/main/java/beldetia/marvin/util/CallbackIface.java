package beldetia.marvin.util;

/**
 * Interface of the dynamically loaded modules: a request is sent by name,
 * with one argument, and the module answers with an object.
 */
public interface CallbackIface {

    /**
     * Performs the named request.
     * @param method the name of the request
     * @param arg    its argument (or null)
     * @return the answer, or null
     */
    Object callback(String method, Object arg);
}
