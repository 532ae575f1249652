package beldetia.marvin.uif.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs loading tasks one after the other on a daemon thread, after a delay, so classes and
 * images can be loaded while the user starts working.
 */
public class BackgroundLoader {

    private final long delay;

    private final int priority;

    private final List tasks;

    /**
     * @param delay milliseconds to wait before the first task
     * @param priority the thread priority of the loader thread
     */
    public BackgroundLoader(long delay, int priority) {
        this.delay = delay;
        this.priority = priority;
        this.tasks = new ArrayList();
    }

    public synchronized void addTask(Runnable task) {
        tasks.add(task);
    }

    private synchronized Runnable[] getTasks() {
        return (Runnable[]) tasks.toArray(new Runnable[tasks.size()]);
    }

    /**
     * Starts the loader thread. A failing task is reported and the next one runs.
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                Runnable[] t = getTasks();
                for (int i = 0; i < t.length; i++) {
                    try {
                        t[i].run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "BackgroundLoader");
        thread.setDaemon(true);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        thread.start();
    }
}
