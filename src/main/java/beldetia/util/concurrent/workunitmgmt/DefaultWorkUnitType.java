package beldetia.util.concurrent.workunitmgmt;

/**
 * Convenience class for <code>WorkUnitType</code>s.
 */
public class DefaultWorkUnitType extends AbstractWorkUnitType {

    /**
     * Creates an instance with the given name and concurrency degree.
     * @param threadCount the number of threads used to process 
     * <code>WorkUnit</code>s.
     */
    public DefaultWorkUnitType(String name, int threadCount) {
        super(name);
        // threadCount is stored as given with no range check and no executor is created here.
        setConcurrencyDegree(threadCount);
    }
    
    /**
     *  @param threadPoolConfig the configuration containing worker thread
     *  parameters, try <code>getWorkUnitConfigs()</code> to get the map of
     *  matching configs and class names.
     */
    public DefaultWorkUnitType(WorkUnitConfig threadPoolConfig) {
        // Takes the name and thread count from a parsed config entry; a null config throws
        // NullPointerException.
        this(threadPoolConfig.getName(), threadPoolConfig.getThreadCount());
    }
}
