/*
 * Adapts a commons-logging Log to the level-free NoLevelLog interface by sending every message to
 * the trace level and reporting isTraceEnabled as enabled.
 */
package beldetia.clustering.scaffolding.logging;

import org.apache.commons.logging.Log;

public class LogTrace implements NoLevelLog {
    private Log log;

    public LogTrace(Log log) {
        this.log = log;
    }

    public boolean isEnabled() {
        return log.isTraceEnabled();
    }

    public void log(Object message) {
        log.trace(message);
    }

    public void log(Object message, Throwable throwable) {
        log.trace(message, throwable);
    }

}
