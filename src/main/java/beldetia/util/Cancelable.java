package beldetia.util;

/**
 * A task that can be cancelled from another thread.
 */
public interface Cancelable {

    /**
     * Asks the task to stop.
     */
    void cancel();

    /**
     * Tells whether cancel() was called.
     */
    boolean isCanceled();
}
