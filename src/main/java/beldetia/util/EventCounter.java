package beldetia.util;

/**
 * Counts events in fixed periods of time and tells whether the number of
 * events in the current period stays within a limit.
 */
public class EventCounter {

    private final long period;
    private long periodStart;
    private int count;
    private int maxEventCount = Integer.MAX_VALUE;

    /**
     * @param period the length of a period in milliseconds
     */
    public EventCounter(long period) {
        this.period = period;
        this.periodStart = System.currentTimeMillis();
    }

    public synchronized void setMaxEventCount(int max) {
        this.maxEventCount = max;
    }

    public synchronized int getMaxEventCount() {
        return maxEventCount;
    }

    private void roll() {
        long now = System.currentTimeMillis();
        if (now - periodStart >= period) {
            periodStart = now;
            count = 0;
        }
    }

    /**
     * Counts an event if the limit of the current period allows it.
     * @return false if the limit has been reached, so the event is refused
     */
    public synchronized boolean addWithCheck() {
        roll();
        if (count >= maxEventCount) {
            return false;
        }
        count++;
        return true;
    }

    /**
     * Returns the number of events counted in the current period.
     */
    public synchronized int getNumberOfSearchesForCurrentPeriod() {
        roll();
        return count;
    }
}
