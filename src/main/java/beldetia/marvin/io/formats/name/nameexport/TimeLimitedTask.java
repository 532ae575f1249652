package beldetia.marvin.io.formats.name.nameexport;

/**
 * run function with timeout
 */
public class TimeLimitedTask extends Thread
{
    int timeout;
    Function function;
    public Object result;
    long startTime;

    public static interface Function
    {
        Object run();
    }
    public TimeLimitedTask(int timeout, Function function)
    {
        this.timeout = timeout;
        this.function = function;
    }

    /**
     * startTime is set only after the thread starts, so the measured timeout begins slightly late.
     */
    public void start()
    {
        super.start();
        startTime = System.currentTimeMillis();
    }

    public void run()
    {
        result = function.run();
    }

    /**
     * Starts the thread if it has not been started yet. If it is still running once the remaining
     * time is used up, the thread is stopped and InterruptedException is thrown.
     */
    public Object getResult() throws InterruptedException
    {
        if (getState() == State.NEW)
        {
            start();
        }
        // Remaining budget, e.g. timeout 1000 with 300 ms elapsed gives 700. join(0) would wait
        // forever, hence the check.
        long toWait = timeout - (System.currentTimeMillis() - startTime);
        if (toWait > 0)
        {
            join(toWait);
        }
        if (isAlive())
        {
            // Thread.stop kills the task at an arbitrary point; result stays as it was, null
            // unless the run had already set it.
            stop();
            throw new InterruptedException("Timeout after " + timeout + "ms");
        }
        return result;
    }
}
