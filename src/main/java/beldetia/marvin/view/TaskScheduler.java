package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs tasks that read the records of a table, in the background.
 */
public interface TaskScheduler {

    /**
     * Queues a task.
     * @param task the task
     * @param index the record index (priority) of the task; lower runs first
     */
    void invokeLater(Runnable task, int index);

    /**
     * Runs a task and waits until it finishes.
     * @param task the task
     * @throws InterruptedException if interrupted while waiting
     * @throws InvocationTargetException if the task threw
     */
    void invokeAndWait(Runnable task) throws InterruptedException, InvocationTargetException;

    /**
     * Waits until all queued tasks finish.
     * @throws InterruptedException if interrupted while waiting
     */
    void waitForAll() throws InterruptedException;
}
