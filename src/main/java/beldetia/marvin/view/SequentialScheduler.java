/*
 * Runs queued Runnables one at a time on a single background thread, taking the lowest priority
 * number first. invokeLater adds a task under the shared lock and starts the worker if none is
 * alive. The worker drains the queue through next and notifies the lock after each task. Once the
 * queue is empty it clears taskThread and tasks, so the next submission starts a fresh thread.
 * invokeAndWait queues a priority 0 task, blocks in waitFor until the worker has removed and
 * finished it, then rethrows anything it threw.
 */
package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SequentialScheduler implements TaskScheduler
{
  private Thread  taskThread;		//if this is null, queue is considered to be empty
  private SortedSet<CmpRunnable> tasks;
  private Object lock;
  private boolean debug;

  /**
   * Wraps a submitted task with its priority and records whether it has finished and what it
   * threw, for invokeAndWait to inspect.
   */
  private class CmpRunnable implements Runnable, Comparable
  {
    private Runnable runnable;
    private int priority;
    private String description;
    private boolean stopped;
    private Throwable throwable;

    public CmpRunnable(Runnable r, int p, String desc) {
      runnable = r;
      priority = p;
      description = desc;
      stopped = false;
      throwable = null;
    }

    public void run() {
      try {
        runnable.run();
      }
      catch(Throwable t) {
        throwable = t;
      }
      synchronized(lock) {
        stopped = true;
        lock.notify();
      }
    }

    /**
     * Orders by ascending priority, then by hash code; it returns 0 only for the same object, so
     * distinct tasks with equal priority are all kept in the TreeSet.
     */
    public int compareTo(Object o) {
      CmpRunnable c = (CmpRunnable)o;
      if(c == this)
        return 0;
      if(priority < c.priority)
        return -1;
      if(priority > c.priority)
        return 1;

      if(hashCode() < c.hashCode())
        return -1;
      return 1;
    }

    public Runnable getRunnable() {
      return runnable;
    }

    public String toString() {
      int h = runnable.hashCode();
      StringBuffer sb = new StringBuffer("task@");
      sb.append(Integer.toHexString(h));
      sb.append("[");
      if(priority==Integer.MAX_VALUE) {
        sb.append("MAX");
      } else {
	      sb.append(priority);
      }
      if(description != null && description.length()!=0) {
	      sb.append(",");
        sb.append(description);
      }
      sb.append(']');
      return sb.toString();
    }
  }

  public SequentialScheduler() {
    taskThread = null;
    tasks = null;
    lock = new Object();
    debug = false;
  }

  public int getTaskCount() {
    // Reads the field once so the null check and the size call see the same set even if the worker
    // clears it meanwhile.
    Set<CmpRunnable> set = tasks;
    return set!=null ? set.size() : 0;
  }

  public boolean isTaskThread() {
    synchronized(lock) {
      Thread t = Thread.currentThread();
      return t==taskThread;
    }
  }

  public void invokeLater(Runnable task, int index) {
    invokeLater(task, index, "user task");
  }

  public void invokeLater(Runnable r, int priority, String desc) {
    synchronized(lock) {
      if(tasks == null)
        tasks = new TreeSet<CmpRunnable>();

      // Duplicates are detected by identity of the Runnable; a runnable already waiting is not
      // queued again and keeps its first priority.
      if(isEnqueued(r))
        return;

      tasks.add(new CmpRunnable(r, priority, desc));
      recreateTaskThreadIfNeeded();
    }
  }

  public void invokeAndWait(Runnable runnable)
                   throws InterruptedException, InvocationTargetException {
    CmpRunnable task;
    synchronized(lock) {
      if(tasks == null)
        tasks = new TreeSet<CmpRunnable>();

      // If the runnable is already queued, this returns without waiting for it to run.
      if(isEnqueued(runnable))
        return;

      task = new CmpRunnable(runnable, 0, "urgent");
      tasks.add(task);

      recreateTaskThreadIfNeeded();
      waitFor(task);
    }
    if(task.throwable!=null) {
      throw new InvocationTargetException(task.throwable);
    }
  }

  /**
   * Must be called holding lock: lock.wait releases it so the new thread can enter its
   * synchronized block and notify, which tells this caller the thread is running.
   */
  private void recreateTaskThreadIfNeeded() {
    if(taskThread!=null){
      //nothing to do: a task thread exists
      return;
    }

    taskThread = new Thread() {
			public void run() {
        if(debug) {
          System.err.println(SequentialScheduler.this.toString()+": taskThread.run");
        }

        //wake up recreateTaskThreadIfNeeded, which waits for the thread to start
        synchronized(SequentialScheduler.this.lock) {
          SequentialScheduler.this.lock.notify();
        }

        boolean again;
        do {
          again = false;

          CmpRunnable r;
          String msg = SequentialScheduler.this.toString();
          while( (r=SequentialScheduler.this.next()) != null ) {
            if(debug)
              System.err.println(msg+": "+r.toString());
            r.run();
            if(debug)
              System.err.println(msg+": ...end task@"+Integer.toHexString(r.runnable.hashCode()));

            synchronized(SequentialScheduler.this.lock) {
              SequentialScheduler.this.lock.notify();
            }
            msg = SequentialScheduler.this.toString();
          }

          if(debug)
            System.err.println(SequentialScheduler.this.toString()+": no more tasks");

          // The recheck under lock catches tasks added after next returned null; only when none
          // remain are the fields cleared, so a later invokeLater finds no worker and starts one.
          synchronized(SequentialScheduler.this.lock) {
            if(SequentialScheduler.this.getTaskCount() != 0) {
              again = true;
            } else {
              SequentialScheduler.this.taskThread = null;
              SequentialScheduler.this.tasks = null;
            }
          }
        } while(again);

        if(debug)
          System.err.println(SequentialScheduler.this.toString()+": taskThread.run ended");
      }
    };

    taskThread.start();
    // wait until the task thread has started and notified the lock
    try {
      lock.wait();
    } catch(InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  public Object getLock() {
    return lock;
  }

  public void setDebug(boolean v) {
    debug = v;
  }

  public void waitForAll() throws InterruptedException {
    synchronized(lock) {
      waitFor(null);
    }
  }

  /**
   * Polls every 250 ms. With a null task it waits until the worker has emptied the queue and
   * cleared tasks; otherwise it waits until the task has left the queue and its run has completed.
   * The notify passes the wakeup on to another thread waiting on lock.
   */
  private void waitFor(CmpRunnable task) throws InterruptedException {
    while(tasks!=null && (task==null || tasks.contains(task) || !task.stopped) ) {
      lock.wait(250);
      if(tasks!=null && (task==null || tasks.contains(task) || !task.stopped) ) {
        lock.notify();
      }
    }
  }

  public boolean isEnqueued(Runnable r) {
    Set<CmpRunnable> set = tasks;
    if(set == null)
      return false;
    synchronized(lock) {
      for(Iterator<CmpRunnable> it=set.iterator(); it.hasNext(); ) {
        CmpRunnable t = it.next();
        if(t.getRunnable() == r)
          return true;
      }
    }
    return false;
  }

  /**
   * Removes and returns the first task in priority order, or null when the queue is empty; only
   * the worker calls it, while tasks is still non-null.
   */
  private CmpRunnable next() {
    synchronized(lock) {
      if(tasks.size() != 0) {
        CmpRunnable r = tasks.first();
        tasks.remove(r);
        return r;
      }
    }
    return null;
  }

  public String	toString() {
    int h = this.hashCode();
    StringBuffer sb = new StringBuffer("SequentialScheduler@");
    sb.append(Integer.toHexString(h));
    sb.append("[");
    sb.append(getTaskCount());
    sb.append("]");
    return sb.toString();
  }
}
