package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.processors.pooledwu.inputadapt.PoolingInpAcceptorWorkUnit;
import beldetia.util.concurrent.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages {@link WorkUnitType work unit types}.
 * Manages the declared assignments between work unit classes and work unit types,
 * and provides the executor service of the work unit type assigned to a task.
 */
public class WorkUnitManager {
    private static final Logger logger =
        LogUtil.getLogger(WorkUnitManager.class);

    private static final WorkUnitManager instance;

    static {
        try {
            // The instance must exist before initDefault runs, because initDefault and everything
            // it calls work on the static instance; any failure aborts class loading.
            instance = new WorkUnitManager();
            WorkUnitManager.initDefault();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /*
     * Maps work unit type name to WorkUnitTypeWrapper instances.
     *
     * A work unit type must be registered only once, even if the same
     * name is added more than once, so putIfAbsent is used with the name as key.
     */
    private ConcurrentMap workUnitTypes = new ConcurrentHashMap();

    /*
     * The work unit type named "default". Used for work units which have
     * no declared work unit type.
     */
    private WorkUnitTypeWrapper defaultWorkUnitType;

    /*
     * Maps work unit classes to their declared work unit types.
     */
    private ConcurrentMap workUnitTypeAssignments = new ConcurrentHashMap();

    private WorkUnitManager() {
    }

    /**
     * Add a WorkUnitType to the workUnitTypes map.
     * Use ConcurrentMap.putIfAbsent
     * @param workUnitType the WorkUnitType which is put into the map
     */
    private void addWorkUnitType(WorkUnitTypeWrapper workUnitType) {
        workUnitTypes.putIfAbsent(workUnitType.getName(), workUnitType);
    }

    /**
     * Declares that tasks of a certain class are executed by a certain work unit type.
     *
     * @param clazz the task type
     * @param workUnitTypeName name of the work unit type which should handle tasks of the class
     * @throws IllegalArgumentException if no work unit type has the given name
     */
    public void declareAsWorkUnitType(Class clazz, String workUnitTypeName) {
        WorkUnitTypeWrapper workUnitClass =
            (WorkUnitTypeWrapper) workUnitTypes.get(workUnitTypeName);

        if (workUnitClass == null) {
            throw new IllegalArgumentException("Unknown work unit class: " +
                    workUnitTypeName);
        }

        // A later declaration for the same class replaces the earlier one.
        workUnitTypeAssignments.put(clazz, workUnitClass);
    }

    /**
     * Remove the declaration that a class should be executed by a certain work unit type.
     *
     * @param clazz the task type
     */
    public void removeWorkUnitTypeDeclaration(Class clazz) {
        workUnitTypeAssignments.remove(clazz);
    }

    /**
     * Retrieves the appropriate thread pool which should execute a task.
     *
     * @param callable the task to be executed
     *
     * @return the pool
     */
    public ExecutorService getService(Callable callable) {
        return getWorkUnitType(callable).getExecutorService();
    }

    /**
     * Retrieves the appropriate thread pool which should execute tasks of a class.
     *
     * @param clazz the task type
     *
     * @return the pool
     */
    public ExecutorService getService(Class clazz) {
        WorkUnitTypeWrapper workUnitType =
            (WorkUnitTypeWrapper) workUnitTypeAssignments.get(clazz);

        if (workUnitType == null) {
            // Before initialization, or if no type is named "default", this throws
            // NullPointerException.
            return defaultWorkUnitType.getExecutorService();
        }

        return workUnitType.getExecutorService();
    }

    /**
     * Retrieves the concurrency degree of the work unit type which is
     * responsible for processing the incoming task. If that degree is -1,
     * the number of available processors is returned.
     *
     * @param callable the task to be executed
     * @return the concurrency degree
     */
    public int getConcurrencyDegree(Callable callable) {
        int condeg = getWorkUnitType(callable).getConcurrencyDegree();
        // -1 means "one per available processor"; e.g. on 8 cores the result is 8.
        if (condeg == -1)
            return Runtime.getRuntime().availableProcessors();
        return condeg;
    }

    protected WorkUnitTypeWrapper getWorkUnitType(Callable callable) {
        Class clazz = getWorkUnitClass(callable);
        WorkUnitTypeWrapper workUnitType =
            (WorkUnitTypeWrapper) workUnitTypeAssignments.get(clazz);

        if (workUnitType == null) {
            return defaultWorkUnitType;
        }

        return workUnitType;
    }

    public void shutdown() {
        // Each wrapper's executor is shut down; a pool shared by several types receives shutdown
        // more than once.
        for (Iterator iterator = workUnitTypes.values().iterator();
                iterator.hasNext();) {
            WorkUnitTypeWrapper workUnitType =
                (WorkUnitTypeWrapper) iterator.next();
            workUnitType.getExecutorService().shutdown();
        }
    }

    public void shutdownNow() {
        for (Iterator iterator = workUnitTypes.values().iterator();
                iterator.hasNext();) {
            WorkUnitTypeWrapper workUnitType =
                (WorkUnitTypeWrapper) iterator.next();
            workUnitType.getExecutorService().shutdownNow();
        }
    }

    /**
     * After reset, lookups that fall back to the default fail until initExecutors sets a new
     * default.
     */
    private void reset() {
        shutdownNow();
        this.defaultWorkUnitType = null;
        this.workUnitTypes.clear();
        this.workUnitTypeAssignments.clear();
    }

    public static Class getWorkUnitClass(Callable callable) {
        Class clazz = null;
        // Pooling adapters are routed by the class of the work unit they wrap, so they share that
        // unit's pool and degree.
        if (callable instanceof PoolingInpAcceptorWorkUnit) {
            PoolingInpAcceptorWorkUnit piawu = (PoolingInpAcceptorWorkUnit)callable;
            clazz = piawu.getCoreWorkUnitClass();
        } else {
            // Throws NullPointerException on a null callable.
            clazz = callable.getClass();
        }
        return clazz;
    }

    public static WorkUnitManager getInstance() {
        return instance;
    }

    //static wrappers ----------------------------------------------------------

    public static Future submit(Runnable runnable) {
        // Runnables are routed only by their own class, never through getWorkUnitClass.
        ExecutorService es = instance.getService(runnable.getClass());
        return es.submit(runnable);
    }

    public static Future submit(Callable callable) {
        ExecutorService es = instance.getService(callable);
        return es.submit(callable);
    }

    public static int getConcurrDegree(Callable callable) {
        return instance.getConcurrencyDegree(callable);
    }

    //initialization of WorkUnitManager ----------------------------------------

    /**
     * <code>initExecutors</code> clears the WorkUnitTypes of WorkUnitManager:
     * all the thread pools of the registered WorkUnitTypes are shut down and
     * all class assignments are removed.
     * Then the WorkUnitTypes given in the parameter workUnitTypes are registered;
     * the one named "default" (ignoring case) becomes the default type.
     *
     * @param workUnitTypes a List which contains work unit type specifications
     *
     * @throws NullPointerException if the parameter workUnitTypes is null
     */
    public static void initExecutors(List workUnitTypes) {
        // Old pools are shut down before the argument is checked, so a null list still leaves the
        // manager with no types and no default.
        instance.reset();

        if (workUnitTypes == null) {
            throw new NullPointerException();
        }

        for (Iterator iterator = workUnitTypes.iterator(); iterator.hasNext();) {
            WorkUnitType workUnitType = (WorkUnitType) iterator.next();
            WorkUnitTypeWrapper wuTypeWrapper =
                new WorkUnitTypeWrapper(workUnitType);
            // Matching ignores case here, but overrideDefaultWuTypeList matches "default" exactly;
            // a type named "Default" becomes the default yet does not supply the shared executor.
            if (wuTypeWrapper.getName().equalsIgnoreCase("default")) {
                instance.defaultWorkUnitType = wuTypeWrapper;
            }
            // With putIfAbsent the first type of a given name wins; a later duplicate is dropped,
            // though if named "default" it still becomes defaultWorkUnitType.
            instance.addWorkUnitType(wuTypeWrapper);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("initExecutors: instance.defaultWorkUnitType=" +
                instance.defaultWorkUnitType);
        }
    }

    /**
     * Initializes workUnitTypes of workUnitManager with the defaults and with
     * the configurations returned by {@link WorkUnitConfig#getWorkUnitConfigs()}.
     * The map returned contains the configurations and work unit class assignments.
     * A default work unit type named "default" is always created; configured
     * work unit types share its executor. If there are any specified assignments,
     * the declarations are created, loading the specified classes dynamically.
     * Classes which can not be loaded are logged and skipped.
     */
    public static void initDefault() throws Exception {
        // Clears earlier state first; initExecutors resets again, which is harmless because the
        // new list is not yet registered.
        instance.reset();
        List wuTypeList = createDefaultWorkUnitTypeList();
        // The map's keys are class names; values are either a WorkUnitConfig or a plain type name
        // string.
        ConcurrentHashMap wuTypeAssignemnts = WorkUnitConfig.getWorkUnitConfigs();
        if (wuTypeAssignemnts != null) {
            List configedWuTypeList = createConfiguredWorkUnitTypeList(wuTypeAssignemnts);
            // Runs before initExecutors so that configured types are wrapped together with the
            // default one.
            overrideDefaultWuTypeList(wuTypeList, configedWuTypeList);
        }
        initExecutors(wuTypeList);
        if (wuTypeAssignemnts != null) {
            // Declarations need the types registered, so this must follow initExecutors; declaring
            // first would throw IllegalArgumentException for unknown names.
            declareConfiguredWorkUnitTypes(wuTypeList, wuTypeAssignemnts );
        }
    }

    /**
     * Creates the default WorkUnitType backed by a cached pool of daemon threads.
     */
    private static List createDefaultWorkUnitTypeList() {
        List list = new ArrayList();
        DefaultWorkUnitType wuType = new DefaultWorkUnitType(
                "default", Runtime.getRuntime().availableProcessors());
        final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
        // Core size 0 and no fixed upper bound: threads are created as needed, so the concurrency
        // degree does not cap this pool.
        ThreadPoolExecutor tpe = (ThreadPoolExecutor) Executors.newCachedThreadPool(
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = defaultThreadFactory.newThread(r);
                    // Daemon threads keep idle pooled threads from stopping the JVM from exiting.
                    t.setDaemon(true);
                    return t;
                }
            }
        );
        wuType.setExecutor(tpe);
        list.add(new WorkUnitTypeWrapper(wuType));
        return list;
    }

    private static List createConfiguredWorkUnitTypeList(ConcurrentHashMap wuTypeAssignments) {
        List list = new ArrayList();
        for (Iterator iterator = wuTypeAssignments.values().iterator();
                iterator.hasNext();) {
            Object element = iterator.next();
            if (element instanceof WorkUnitConfig) {
                WorkUnitConfig tpcfg = (WorkUnitConfig) element;
                list.add(tpcfg);
            }
        }
        return list;
    }

    private static void overrideDefaultWuTypeList(
            List      wuTypeList,
            List      configedWuTypeList) {
        Executor defaultExecutor = null;
        for (Iterator iter = wuTypeList.iterator(); iter.hasNext();) {
            WorkUnitType wutype = (WorkUnitType)iter.next();
            if (wutype.getName().equals("default")) {
                defaultExecutor = wutype.getExecutor();
                break;
            }
        }
        for (Iterator iter1 = configedWuTypeList.iterator(); iter1.hasNext();) {
            WorkUnitConfig tpConfig = (WorkUnitConfig)iter1.next();
            DefaultWorkUnitType wu = new DefaultWorkUnitType(tpConfig);
            // Every configured type shares the default pool, so shutting down one type's executor
            // shuts down all of them.
            wu.setExecutor(defaultExecutor);
            // Removes an equal entry before adding, so a configured type replaces a listed type
            // only if DefaultWorkUnitType equality matches it; otherwise both stay.
            wuTypeList.remove(wu);
            wuTypeList.add(wu);
        }
    }

    private static void declareConfiguredWorkUnitTypes(
        List wuTypeList,
        ConcurrentHashMap wuTypeAssignemnts
    ) throws ClassNotFoundException {
        for (Iterator iter = wuTypeAssignemnts.keySet().iterator();
             iter.hasNext();) {
            String className = (String) iter.next();
            String wuTypeName = null;
            Object value = wuTypeAssignemnts.get(className);
            if (value instanceof WorkUnitConfig) {
                WorkUnitConfig threadPoolConfig = (WorkUnitConfig) value;
                wuTypeName = threadPoolConfig.getName();
            } else {
                // A value that is neither WorkUnitConfig nor String causes a ClassCastException,
                // which initDefault propagates.
                wuTypeName = (String) value;
            }

            try {
                instance.declareAsWorkUnitType(Class.forName(className),
                    wuTypeName);
            } catch (ClassNotFoundException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Problem loading class " + className + ": " +
                        LogUtil.stackTrace(e));
                }
            }
        }
    }

    public static void main(String[] args) {
        System.err.println("asdfas");
        WorkUnitManager.submit(new Runnable(){public void run(){
            System.err.println("qwerqwr");
        }});
    }
}
