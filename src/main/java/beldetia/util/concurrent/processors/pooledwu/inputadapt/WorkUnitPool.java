package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.Iterator;

/**
 * A pool of core work units: <code>get</code> lends one (creating it with
 * the factory if needed), <code>put</code> takes it back.
 */
public interface WorkUnitPool {

    WorkUnit get() throws Exception;

    void put(WorkUnit wu) throws Exception;

    Iterator iterator();

    void setWorkUnitFactory(WorkUnitFactory workUnitFactory);

    int size();
}
