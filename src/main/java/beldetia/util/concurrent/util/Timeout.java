package beldetia.util.concurrent.util;

/**
 * A time limit in milliseconds which starts running when the object is created,
 * so that several blocking calls can share it.
 */
public class Timeout {

    private final long timeout;
    private final long start;

    /**
     * @param timeout the whole time allowed in milliseconds
     */
    public Timeout(long timeout) {
        this.timeout = timeout;
        this.start = System.currentTimeMillis();
    }

    /**
     * Returns the time left in milliseconds, at least 0.
     */
    public long getRestTimeout() {
        long rest = timeout - (System.currentTimeMillis() - start);
        return rest < 0 ? 0 : rest;
    }

    /**
     * Returns the time left in milliseconds, at least 0.
     */
    public long getTimeout() {
        return getRestTimeout();
    }
}
