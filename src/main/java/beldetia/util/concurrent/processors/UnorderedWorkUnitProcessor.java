/*
 * Processes inputs without keeping their order. Each worker fetches an input under the shared lock
 * and wraps it in new WorkUnitData, which is poisonous once input runs out. The entry is queued
 * only after processing, so results follow completion order.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

final class UnorderedWorkUnitProcessor extends WorkUnitProcessorBase {

    protected WorkUnitData getNextInput(InputProducer inputProducer) throws InterruptedException, ExecutionException {
        Object input = WorkUnitData.POISONOUS_INPUT;
        // hasNext and getNext must run as one step, or two workers could both see input that only
        // one of them can take.
        synchronized( inputProducerLock ) {
            if( inputProducer.hasNext() ) {
                input = inputProducer.getNext();
            }
        }
        return new WorkUnitData( input );
    }

    protected void postProcessData(WorkUnitData wuData) throws InterruptedException {
        // Blocks while the output queue is full.
        outputQueue.put(wuData);
    }

}
