package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A unit of work: it takes one input through <code>setInput</code>, then
 * <code>call()</code> processes it and returns the result.
 */
public interface WorkUnit extends Callable {

    /**
     * Sets the input processed by the next <code>call()</code>.
     */
    void setInput(Object input) throws ExecutionException;
}
