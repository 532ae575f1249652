/*
 * Builds ConcurrentProcessor instances by type and wires in their input producer and work-unit
 * factory. One create form runs callables: its factory makes a fresh CallableToWorkUnitAdapter for
 * every work unit requested. createPooledWu instead wraps the producer and factory in a
 * PooledWorkUnitInputAdapter and passes that to the processor as its input producer, setting no
 * factory on the processor. Unknown type codes end in IllegalArgumentException.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.pooledwu.InputOrderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.UnorderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;

public final class ConcurrentProcessors {


    /**
     * The codes choose how results are ordered: in completion order, in input order, or computed
     * one at a time on the caller's thread.
     */
    public static final int UNORDERED = 0;
    public static final int IN_INPUT_ORDER = 1;
    public static final int SINGLE_THREADED = 2;

    /**
     * Private so that the class, which holds only static members, cannot be instantiated.
     */
    private ConcurrentProcessors() {
    }

    public static final ConcurrentProcessor create( int resultOrder,
                                                    InputProducer callableProducer ) {
        final WorkUnitFactory workUnitFactory = new WorkUnitFactory() {

            public WorkUnit createWorkUnit() throws Exception {
                return new CallableToWorkUnitAdapter();
            }

        };

        return create( resultOrder,
                       callableProducer,
                       workUnitFactory );
    }

    /**
     * For example, a type of 2 yields a SingleThreadedProcessor and a type of 3 throws
     * IllegalArgumentException.
     */
    public static final ConcurrentProcessor create( int processorType,
                                                    InputProducer workUnitInputProducer,
                                                    WorkUnitFactory workUnitFactory ) {
        ConcurrentProcessor wup = null;

        switch( processorType ) {
            case UNORDERED: {
                wup = new UnorderedWorkUnitProcessor();
                break;
            }
            case IN_INPUT_ORDER: {
                wup = new InputOrderedWorkUnitProcessor();
                break;
            }
            case SINGLE_THREADED:{
                wup = new SingleThreadedProcessor();
                break;
            }
            default: {
                throw new IllegalArgumentException( "Unknown processor type: " + processorType );
            }
        }
        wup.setWorkUnitInputProducer( workUnitInputProducer );
        // The single-threaded processor creates its work unit right here, so factory failures
        // surface from this call as a RuntimeException.
        wup.setWorkUnitFactory( workUnitFactory );
        return wup;
    }

    public static final ConcurrentProcessor createPooledWu( int resultOrder,
                                                    InputProducer workUnitInputProducer,
                                                    WorkUnitFactory workUnitFactory ) throws Exception {
        final ConcurrentProcessor wup;

        // The adapter is built before the type is checked, so its constructor runs even for an
        // unknown order.
        final PooledWorkUnitInputAdapter inputProducer = new PooledWorkUnitInputAdapter( workUnitInputProducer,
                                                                                         workUnitFactory );
        // SINGLE_THREADED is not accepted here; passing 2 throws "Unknown result order:2".
        switch( resultOrder ) {
            case UNORDERED: {
                wup = new UnorderedPooledWorkUnitProcessor();
                break;
            }
            case IN_INPUT_ORDER: {
                wup = new InputOrderedPooledWorkUnitProcessor();
                break;
            }
            default: {
                throw new IllegalArgumentException( "Unknown result order:" + resultOrder );
            }
        }
        wup.setWorkUnitInputProducer( inputProducer );
        return wup;
    }

}
