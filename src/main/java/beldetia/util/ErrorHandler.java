package beldetia.util;

/**
 * Base of the classes whose methods can run in a separate thread and keep
 * the error they met instead of throwing it.
 */
public abstract class ErrorHandler {

    /**
     * The error met, or null.
     */
    protected Throwable exception;

    /**
     * Returns the error met, or null if there was none.
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Throws the error met, if there was one.
     */
    public void checkException() throws Exception {
        if (exception instanceof Exception) {
            throw (Exception) exception;
        }
        if (exception instanceof Error) {
            throw (Error) exception;
        }
    }
}
