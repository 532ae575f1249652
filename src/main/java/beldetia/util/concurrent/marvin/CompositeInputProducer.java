/*
 * Combines several input producers so that each step yields an array holding one input from every
 * producer, in array order.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

public class CompositeInputProducer implements InputProducer {

    protected InputProducer[] inputProducers = null;

    public CompositeInputProducer() {}

    public CompositeInputProducer( InputProducer[] inputProducers ) {
        setInputProducers( inputProducers );
    }

    public void setInputProducers( InputProducer[] inputProducers ) {
        this.inputProducers = inputProducers;
    }

    /**
     * Reports more input only while every producer has more. Over an empty array this is always
     * true, and getNext then returns empty arrays. Calling it before an array is set fails because
     * the field starts null.
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        for( int i = 0; i < inputProducers.length; i++ ) {
            if( !inputProducers[i].hasNext() ) return false;
        }
        return true;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        Object[] inputs = new Object[inputProducers.length];
        for( int i = 0; i < inputProducers.length; i++ ) {
            inputs[i] = inputProducers[i].getNext();
        }
        return inputs;
    }


}
