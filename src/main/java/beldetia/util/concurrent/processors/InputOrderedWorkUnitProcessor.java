/*
 * Keeps results in input order by queuing each entry in the output queue while it still holds the
 * lock used to fetch its input. The queue order therefore matches the order inputs were taken.
 * Workers fill results into entries that are already queued, so postProcessData has nothing to
 * add. When the producer runs dry, the entry carries POISONOUS_INPUT to mark the end. The
 * inherited flag workerWaitsForRoomInOutputQueue chooses between blocking on put and waiting on
 * the lock for room.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

final class InputOrderedWorkUnitProcessor extends WorkUnitProcessorBase {

    protected void postProcessData(WorkUnitData wuData) throws InterruptedException {
    }

    protected WorkUnitData getNextInput(InputProducer inputProducer)
        throws InterruptedException, ExecutionException {

        if (workerWaitsForRoomInOutputQueue) {
            return getNextInputWaitForOuputQueue(inputProducer);
        } else {
            return getNextInputImmediate(inputProducer);
        }
    }

    protected WorkUnitData getNextInputImmediate(InputProducer inputProducer) throws InterruptedException,
                                                                                     ExecutionException {
        // Stays poisonous when the producer has no more input.
        Object input = WorkUnitData.POISONOUS_INPUT;
        ScheduledWorkUnitData scheduledWorkUnitData = null;

        synchronized( inputProducerLock ) {
            if( inputProducer.hasNext() ) {
                input = inputProducer.getNext();
            }
            scheduledWorkUnitData = new ScheduledWorkUnitData( input );
            // Queuing inside the lock is what preserves order. A put on a full queue blocks while
            // the lock is held, which stalls every other worker's fetch.
            outputQueue.put( scheduledWorkUnitData );
        }

        return scheduledWorkUnitData;
    }

    /**
     * Reserves a place in the output queue first, waiting while it is full,
     * then takes the next input (or the poisonous input when there is none).
     */
    protected WorkUnitData getNextInputWaitForOuputQueue( InputProducer inputProducer ) throws InterruptedException,
                                                                                                ExecutionException {

        ScheduledWorkUnitData scheduledWorkUnitData = new ScheduledWorkUnitData();
        Object input = WorkUnitData.POISONOUS_INPUT;
        try {
            synchronized( inputProducerLock ) {
                // offer fails on a full queue, so the worker releases the lock in wait until
                // another thread notifies it, then tries again.
                while( !outputQueue.offer( scheduledWorkUnitData ) ) {
                    inputProducerLock.wait();
                }
                if( inputProducer.hasNext() ) {
                    input = inputProducer.getNext();
                }
            }
        } finally {
            // Runs even when fetching throws or the wait is interrupted, so the entry always has
            // an input set. On failure that input is the poisonous one.
            scheduledWorkUnitData.setInput( input );
        }
        return scheduledWorkUnitData;
    }



}
