package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates the thread pool size using a target CPU utilization value,
 * and the I/O time ration provided by the user.
 * When using this class, please try to build your own caclulation for the
 * recommended nr_of_threads value using performance measurements. Or you
 * can try to use the functionality within the <code>DefaultWorkUnitType</code>
 * class.
 */
class TextbookWorkUnitType extends AbstractWorkUnitType {
    
    private static final Logger logger = 
        LogUtil.getLogger(TextbookWorkUnitType.class);

    public TextbookWorkUnitType(String name, 
                                double cpuUtilization, 
                                double waitTimeRatio) {
        super(name);
        int threadCount = getRequiredThreadCount(cpuUtilization, waitTimeRatio);
        // The computed count is passed to the executor as is, without a lower bound.
        setExecutor(new BlockingThreadPoolExecutor(threadCount));
    }
    
    private int getRequiredThreadCount(double cpuUtilization, 
                                       double waitTimeRatio) {
        // Example: 4 processors, 0.5 utilization and a wait ratio of 3 give 4 * 0.5 * 4 = 8
        // threads. The cast truncates, so small inputs can yield 0.
        int nrThreads = (int) (Runtime.getRuntime().availableProcessors() *
            cpuUtilization * (1 + waitTimeRatio));
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(getName() + " returning " + nrThreads + 
                    " number of threads");
        }
        return nrThreads;
    }
}
