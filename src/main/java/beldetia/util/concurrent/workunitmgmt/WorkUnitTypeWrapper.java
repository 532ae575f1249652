/*
 * Adapts a WorkUnitType so that callers always get an ExecutorService. The wrapped type's executor
 * is used directly when it already is one; otherwise it is wrapped in an ExecutorWrapper. Name and
 * concurrency degree are read from the wrapped type on each call.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class WorkUnitTypeWrapper implements WorkUnitType {
    private WorkUnitType workUnitType;
    private ExecutorService executorService;

    public WorkUnitTypeWrapper(WorkUnitType workUnitType) {
        this.workUnitType = workUnitType;
        // The executor is read only once, here, so replacing the wrapped type's executor later
        // does not change the service this wrapper returns.
        Executor executor = workUnitType.getExecutor();
        if (executor instanceof ExecutorService) {
            executorService = (ExecutorService) executor;
        } else {
            executorService = new ExecutorWrapper(executor);
        }
    }

    public String getName() {
        return workUnitType.getName();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Returns the same object as getExecutorService.
     */
    public Executor getExecutor() {
        return executorService;
    }

    public int getConcurrencyDegree() {
        return workUnitType.getConcurrencyDegree();
    }
}
