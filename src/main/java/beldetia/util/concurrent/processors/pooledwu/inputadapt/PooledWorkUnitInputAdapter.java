package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.concurrent.ExecutionException;

/**
 * A convenience wrapper class which adapts a simple input source to a work unit input,
 * managing the allocation/caching of the actual work units on behalf of the user.
 * It reduces the creation need of work units by a no-pool implementation or in a more
 * pooled way, it reuses them.
 *
 * @see PoolingInpAcceptorWorkUnit
 * @see WorkUnitPool
 */
public class PooledWorkUnitInputAdapter implements InputProducer {

    private InputProducer inputProducer;
    private WorkUnitPool cache;
    private Class workUnitClass;

    public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory workUnitFactory) throws Exception {
        // Defaults to a SimplePool, which reuses core work units across inputs.
        this(inputProducer, workUnitFactory, new PoolingInpAcceptorWorkUnit.SimplePool());
    }

    public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory workUnitFactory, WorkUnitPool cache) throws Exception {
        this.inputProducer = inputProducer;
        this.cache = cache;
        cache.setWorkUnitFactory(workUnitFactory);
        // One unit is created up front to learn the core class, and it is seeded into the pool so
        // it is not wasted.
        WorkUnit wu = workUnitFactory.createWorkUnit();
        workUnitClass = wu.getClass();
        cache.put(wu);
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        // A light wrapper is made per input; the costly core unit is borrowed from the shared pool
        // only when the wrapper runs.
        WorkUnit workUnit = new PoolingInpAcceptorWorkUnit(cache, workUnitClass);
        workUnit.setInput(inputProducer.getNext());
        return workUnit;
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return inputProducer.hasNext();
    }
}
