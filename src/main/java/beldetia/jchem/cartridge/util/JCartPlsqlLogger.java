package beldetia.jchem.cartridge.util;

/**
 * Methods used by plsql routines to log.
 */
public class JCartPlsqlLogger {

    /**
     * Only the static methods are used.
     */
    private JCartPlsqlLogger() {
        // disable instantiation
    }


    /**
     * Sets the level of the logger and of all loggers whose name starts with it. 
     * @param loggerName 
     *  Logger name or prefix.
     * @param level 
     *  Logging level. 
     */
    public static void setLogLevel(String loggerName, int level) {
        JCartLogger.setLevel(loggerName, level);
    }


    public static JCartLogger getLogger(String loggerName) {
        // The prefix keeps PL/SQL logger names apart from class-named loggers. It also lets one
        // setLogLevel on the prefix reach all of them.
        return JCartLogger.getLogger("beldetia/JCartPlsqlLogger/" + loggerName);
    }


    /**
     * Logs an error.
     */
    public static void error(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if(logger.isErrorEnabled()) {
            logger.error(message);
        }
    }


    /**
     * Logs a warning.
     */
    public static void warning(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if(logger.isWarningEnabled()) {
            logger.warning(message);
        }
    }


    /**
     * Logs something informative.
     */
    public static void info(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if(logger.isInfoEnabled()) {
            logger.info(message);
        }
    }


    /**
     * Logs debug information.
     */
    public static void debug(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if(logger.isDebugEnabled()) {
            logger.debug(message);
        }
    }

}
