package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.Executor;

/**
 * A named kind of work unit, with the executor that runs its work units
 * and its concurrency degree.
 */
public interface WorkUnitType {
    /**
     * Name used as the registration key, so it must be unique per manager.
     */
    String getName();

    int getConcurrencyDegree();

    Executor getExecutor();
}
