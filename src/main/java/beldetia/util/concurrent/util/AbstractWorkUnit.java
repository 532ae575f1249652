package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Abstract class to simplify creation of <code>WorkUnit</code>s.
 */
public abstract class AbstractWorkUnit implements WorkUnit {
    
    /**
     * The work unit's input object
     */
    private Object input;
    
    /**
     * Sets the input object for this work unit.
     * 
     * This simple implementation just caches the given input.
     * @param input The input object.
     */
    public final void setInput(Object input) throws ExecutionException {
        // The input is only stored, so a later call reuses it; calling setInput again before
        // call() replaces the earlier input.
        this.input = input;
    }

    /**
     * Invokes the <code>process(Object)</code> method with the cached input.
     */
    public final Object call() throws Exception  {
        // With no prior setInput the field is still null and process receives null.
        return process(input);
    }

    /**
     * Processes the given input and returns the processing results. 
     */
    public abstract Object process(Object input) throws Exception;

}
