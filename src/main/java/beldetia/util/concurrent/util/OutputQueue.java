package beldetia.util.concurrent.util;

/**
 * A queue which is filled by producers and then closed to mark its end.
 */
public interface OutputQueue {

    /**
     * Puts an element, waiting for room if necessary.
     */
    void put(Object object) throws InterruptedException;

    /**
     * Marks that no more elements will be put.
     */
    void close() throws InterruptedException;
}
