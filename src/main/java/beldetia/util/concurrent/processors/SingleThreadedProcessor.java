/*
 * Runs every input on the caller's thread inside getNext, using one work unit made once when the
 * factory is set and reused for all inputs. start, both cleanup forms and cancelAndCleanup do
 * nothing. cancel only records a flag that isCanceled reports. Results therefore come in input
 * order, one at a time.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

class SingleThreadedProcessor implements ConcurrentProcessor {

    private WorkUnit workUnit;
    private InputProducer inputProducer;
    /**
     * Volatile so a cancel from another thread is seen by isCanceled.
     */
    private volatile boolean canceled;

    public void cancelAndCleanup(long joinTimeout) throws InterruptedException, ExecutionException, TimeoutException {
    }

    public void cancel() {
        canceled=true;
    }


    public boolean isCanceled() {
        return canceled;
    }

    public void setWorkUnitFactory(WorkUnitFactory factory) {
        try {
            // The interface method declares no checked exceptions, so factory failures are wrapped
            // in a RuntimeException.
            workUnit = factory.createWorkUnit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setWorkUnitInputProducer(InputProducer inputProducer) {
        this.inputProducer = inputProducer;
    }

    public void start() throws ExecutionException {
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        // Checking the producer first turns an exhausted input into NoSuchElementException.
        if( ! hasNext() ) {
            throw new NoSuchElementException();
        }
        workUnit.setInput(inputProducer.getNext());
        try {
            return workUnit.call();
        } catch (Exception e) {
            // Any exception from the work unit is wrapped as an ExecutionException.
            throw new ExecutionException( e );
        }
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return inputProducer.hasNext();
    }

    public void cleanup(long cleanupTimeout) throws InterruptedException, ExecutionException, TimeoutException {
    }

    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {

    }

    public void setWorkerThreadCount(int workerThreadCount) {
        // There are no worker threads to size.
        throw new UnsupportedOperationException();
    }
}
