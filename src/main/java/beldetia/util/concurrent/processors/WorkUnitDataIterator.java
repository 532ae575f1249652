package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.util.ConcurrentIterator;
import beldetia.util.concurrent.util.LogUtil;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Iterator over results with a one-item lookahead held in nextResult.
 */
abstract class WorkUnitDataIterator implements ConcurrentIterator {

    private static Logger logger = LogUtil.getLogger( WorkUnitDataIterator.class );
    private WorkUnitData nextResult = WorkUnitData.VOID;

    protected abstract WorkUnitData removeNext() throws InterruptedException, ExecutionException;

    /**
     * If the processor was interrupted, that sign is reported to the client (by finishing the iteration),
     * no matter what exception other threads threw.
     *
     * @return true, if the processor was not interrupted and has more results to serve
     * @throws InterruptedException
     * @throws ExecutionException if a runtime exception occurred in any of the worker threads
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        // Interruption ends iteration without clearing the flag.
        if( Thread.currentThread().isInterrupted() ) return false;
        // Once the poison is seen, iteration stays finished without another removeNext.
        if( nextResult.isPoisoned() ) return false;

        if( nextResult == WorkUnitData.VOID ) {
            nextResult = removeNext();
        }
        boolean poisoned = nextResult.isPoisoned();
        if( logger.isLoggable( Level.FINE ) ) {
            if( poisoned ) logger.fine( "POISONED" );
        }

        return !poisoned;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        WorkUnitData currentResult = nextResult;
        // Reset so the next hasNext fetches a new item.
        nextResult = WorkUnitData.VOID;
        return currentResult.getResult();
    }

}
