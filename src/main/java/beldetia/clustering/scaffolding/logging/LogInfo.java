/*
 * Adapts a commons-logging Log to the level-free NoLevelLog interface by sending every message to
 * the info level and reporting isInfoEnabled.
 */
package beldetia.clustering.scaffolding.logging;

import org.apache.commons.logging.Log;

public class LogInfo implements NoLevelLog {
    private Log log;

    public LogInfo(Log log) {
        this.log = log;
    }

    public boolean isEnabled() {
        return log.isInfoEnabled();
    }

    public void log(Object message) {
        log.info(message);
    }

    public void log(Object message, Throwable throwable) {
        log.info(message, throwable);
    }
}
