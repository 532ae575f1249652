package beldetia.marvin.space;

import java.util.LinkedList;

/**
 * First-in first-out queue of events, filled from the AWT thread and emptied by the rendering
 * thread.
 */
public class EventQueue {
    private final LinkedList events = new LinkedList();

    public synchronized void add(Event e) {
        events.addLast(e);
    }

    /**
     * Removes and returns the oldest event, or null when the queue is empty.
     */
    public synchronized Event getFirst() {
        return events.isEmpty() ? null : (Event) events.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    public synchronized int size() {
        return events.size();
    }
}
