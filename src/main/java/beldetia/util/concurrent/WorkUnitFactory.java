package beldetia.util.concurrent;

/**
 * Creates the work units of a processor, one for each worker thread.
 */
public interface WorkUnitFactory {

    WorkUnit createWorkUnit() throws Exception;
}
