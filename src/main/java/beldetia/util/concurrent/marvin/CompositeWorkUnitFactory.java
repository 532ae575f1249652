/*
 * Builds composite work units by asking each factory for one unit, so that a composite's results
 * line up by index with the factories.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

public class CompositeWorkUnitFactory implements WorkUnitFactory {

    private WorkUnitFactory[] factories = null;

    public CompositeWorkUnitFactory( WorkUnitFactory[] factories ) {
        this.factories = factories;
    }

    public WorkUnit createWorkUnit() throws Exception {
        WorkUnit[] workUnits = new WorkUnit[factories.length];
        for( int i = 0; i < factories.length; i++ ) {
            workUnits[i] = factories[i].createWorkUnit();
        }
        return new CompositeWorkUnit( workUnits );
    }

}
