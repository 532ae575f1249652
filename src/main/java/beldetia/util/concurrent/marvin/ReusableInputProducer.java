/*
 * Serves inputs from a bounded queue. Consumers can return inputs with reuse, so a fixed set of
 * objects circulates. hasNext never signals an end.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;

public class ReusableInputProducer implements InputProducer {

    private ArrayBlockingQueue inputQueue = null;

    public ReusableInputProducer( Object[] inputs ) {
        // Capacity is ten times the initial count (counted as at least one); offers beyond it are dropped silently.
        inputQueue = new ArrayBlockingQueue( 10 * Math.max( 1, inputs.length ) );
        for( int i = 0; i < inputs.length; i++ ) {
            inputQueue.offer( inputs[i] );
        }
    }

    /**
     * Hands an input back for later getNext calls; the offer does not block.
     */
    public void reuse( Object input ) {
        inputQueue.offer( input );
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return true;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        // createInput is asked only when the queue is empty. If it returns null, take blocks until
        // reuse from another thread adds an input.
        if( inputQueue.size() == 0 ) {
            Object input = createInput();
            if( input != null ) return input;
        }
        return inputQueue.take();
    }

    /**
     * Subclass hook for making new inputs on demand; null means none.
     */
    protected Object createInput() {
        return null;
    }
}
