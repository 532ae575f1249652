/*
 * Feeds one input to several work units and runs them one after another in array order. The
 * results are gathered into an array with the same indices.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

public class CompositeWorkUnit implements WorkUnit {

    protected WorkUnit[] workUnits = null;

    public CompositeWorkUnit() {}

    public CompositeWorkUnit( WorkUnit[] workUnits ) {
        setWorkUnits( workUnits );
    }

    public void setWorkUnits( WorkUnit[] workUnits ) {
        this.workUnits = workUnits;
    }

    public void setInput( Object input ) throws ExecutionException {
        for( int i = 0; i < workUnits.length; i++ ) {
            workUnits[i].setInput( input );
        }
    }

    /**
     * If a unit throws, the exception propagates and the units after it are not called for this
     * input.
     */
    public Object call() throws Exception {
        Object[] results = new Object[workUnits.length];
        for( int i = 0; i < workUnits.length; i++ ) {
            results[i] = workUnits[i].call();
        }
        return results;
    }


}
