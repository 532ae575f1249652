/*
 * Describes a processor that feeds inputs to work units and hands back their results through
 * hasNext and getNext, and that can be canceled. A caller supplies a work-unit factory, an input
 * producer and, where supported, a worker thread count. It then calls start, reads results, and
 * calls cleanup, with or without a timeout.
 */
package beldetia.util.concurrent;

import beldetia.util.Cancelable;
import beldetia.util.concurrent.util.ConcurrentIterator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface ConcurrentProcessor extends ConcurrentIterator, Cancelable {

    void setWorkUnitFactory(WorkUnitFactory factory);

    void setWorkUnitInputProducer(InputProducer inputProducer);

    void start() throws ExecutionException;

    /**
     * The timed form can fail with a TimeoutException, which the untimed form also declares.
     */
    void cleanup(long cleanupTimeout) throws InterruptedException, ExecutionException,
                                     TimeoutException;

    void cleanup() throws InterruptedException, ExecutionException,
                          TimeoutException;

    void setWorkerThreadCount(int workerThreadCount);

}
