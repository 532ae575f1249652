/*
 * Holds one input together with its result or its error. VOID marks a result that has not been
 * set, and POISONOUS_INPUT marks the end of input. Result and error exclude each other. getResult
 * returns the result, throws ExecutionException wrapping the error, or throws
 * IllegalStateException when neither is set.
 */
package beldetia.util.concurrent.processors;

import java.util.concurrent.ExecutionException;

class WorkUnitData {

    public static final WorkUnitData VOID = new WorkUnitData(null);
    /**
     * Compared by identity, so no real input can be mistaken for it.
     */
    public static final Object POISONOUS_INPUT = new Object();


    /**
     * The constructor replaces this with its argument. setInput therefore succeeds only on data
     * built with VOID as its input.
     */
    protected Object input = VOID;
    /**
     * Starting at VOID rather than null lets null be a valid result.
     */
    protected Object result = VOID;
    protected Throwable error;

    public WorkUnitData(Object input) {
        this.input = input;

    }

    /**
     * isPoisoned reads the input through this method, so an override changes what counts as
     * poisoned.
     */
    protected Object getInput() throws InterruptedException {
        return input;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isPoisoned() throws InterruptedException {
        return getInput() == POISONOUS_INPUT;
    }

    /**
     * Sets the error of the work unit.
     *
     * @param error the error, must not be null
     */
    public void setError(Throwable error) {
        if (error == null) {
            throw new NullPointerException();
        }
        // A second setError is accepted and replaces the first, as long as no result is set.
        if (result != VOID) {
            throw new IllegalStateException("Result already set");
        }
        this.error = error;
    }

    public Object getResult() throws InterruptedException, ExecutionException {
        if( error == null ) {
            if( result == VOID ) {
                throw new IllegalStateException("Neither result, nor error");
            }
            return result;
        }
        throw new ExecutionException( error );
    }

    /**
     * Sets the result.
     *
     * @param result the result
     */
    public void setResult(Object result) {
        // A null result also counts as set, so after setResult(null) any later setResult or
        // setError fails.
        if (this.result != VOID) {
            throw new IllegalStateException("Result already set");
        }
        if (this.error != null) {
            throw new IllegalStateException("Error already set to " + this.error);
        }

        this.result = result;
    }

    /**
     * Sets the input.
     *
     * @param input the input
     */
    public void setInput(Object input) {
        if (this.input != VOID) {
            throw new IllegalStateException("Input already set");
        }
        this.input = input;
    }

}
