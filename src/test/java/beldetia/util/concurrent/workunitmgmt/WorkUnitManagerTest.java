package beldetia.util.concurrent.workunitmgmt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;

public class WorkUnitManagerTest {

    /** The self-test's job: a submitted task runs on the default pool. */
    @Test(timeout = 5000)
    public void submittedTaskRuns() throws Exception {
        Object r = WorkUnitManager.submit(new Callable() {
            public Object call() {
                return "done";
            }
        }).get();
        assertEquals("done", r);
    }

    @Test(timeout = 5000)
    public void declaredClassGetsItsTypesDegree() throws Exception {
        try {
            List types = new ArrayList();
            DefaultWorkUnitType def = new DefaultWorkUnitType("default", 1);
            def.setExecutor(Executors.newCachedThreadPool());
            DefaultWorkUnitType small = new DefaultWorkUnitType("small", 3);
            small.setExecutor(Executors.newFixedThreadPool(3));
            types.add(def);
            types.add(small);
            WorkUnitManager.initExecutors(types);
            Callable c = new Callable() {
                public Object call() {
                    return null;
                }
            };
            WorkUnitManager.getInstance().declareAsWorkUnitType(c.getClass(), "small");
            assertEquals(3, WorkUnitManager.getConcurrDegree(c));
            WorkUnitManager.getInstance().removeWorkUnitTypeDeclaration(c.getClass());
            assertEquals(1, WorkUnitManager.getConcurrDegree(c));
        } finally {
            WorkUnitManager.initDefault();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeNameIsRejected() {
        WorkUnitManager.getInstance().declareAsWorkUnitType(String.class, "no such type");
    }
}
