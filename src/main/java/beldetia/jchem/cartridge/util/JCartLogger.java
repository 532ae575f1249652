/*
 * Keeps a static registry of named loggers whose messages all go to JFunctions.trace. A new logger
 * takes its level from the longest registered name that prefixes its own, and setting a level by
 * name also sets every registered logger whose name starts with that name. Levels are ordered from
 * ERROR 0 up to DEBUG 3, and a message kind is enabled when the level is at least its number.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.JFunctions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JCartLogger {

    private String name;

    /**
     * Default for any logger that finds no registered prefix to inherit from.
     */
    private int level = WARNING;

    private static final Map loggers = new HashMap();

    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;


    public static JCartLogger getLogger(Class clazz) {
        String name = clazz.getName();
        return getLogger(name);
    }

    
    /**
     * Prefix matching is plain string matching. If "a.b" is registered at DEBUG, a new "a.b.C"
     * inherits DEBUG, and so does "a.bc". Inheritance happens only at creation, so later changes
     * to the parent are not copied.
     */
    public static JCartLogger getLogger(String name) {
        JCartLogger logger = (JCartLogger)loggers.get(name);
        if(logger == null) {
            logger = new JCartLogger(name);
            String parentName = "";
            Iterator iter = loggers.values().iterator();
            while(iter.hasNext()) {
                JCartLogger parent = (JCartLogger)iter.next();
                if(name.startsWith(parent.name) &&
                   parent.name.length() > parentName.length()) {
                    parentName = parent.name;
                }
            }
            if(parentName.length() > 0) {
                JCartLogger parent = (JCartLogger)loggers.get(parentName);
                logger.setLevel(parent.getLevel());
            }
            loggers.put(name, logger);
        }
        
        return logger;
    }


    /**
     * The named logger is created first if it is missing, so it is registered even when nothing
     * else matches. Every logger whose name starts with loggerName, including itself, then gets
     * the level.
     */
    public static void setLevel(String loggerName, int level) {
        getLogger(loggerName).setLevel(level);
        Iterator iter = loggers.values().iterator();
        while(iter.hasNext()) {
            JCartLogger logger = (JCartLogger)iter.next();
            if(logger.name.startsWith(loggerName)) {
                logger.setLevel(level);
            }
        }
    }
    
    
    private JCartLogger(String name) {
        this.name = name;
    }


    public boolean isInfoEnabled() {
        return level >= INFO;
    }


    public void info(String msg) {
        log("INFO - " + name + ": " + msg);
    }


    public boolean isWarningEnabled() {
        return level >= WARNING;
    }


    public void warning(String msg) {
        log("WARNING - " + name + ": " + msg);
    }


    public boolean isErrorEnabled() {
        // Always true for the defined levels, because ERROR is 0.
        return level >= ERROR;
    }


    public void error(String msg) {
        log("ERROR - " + name + ": " + msg);
    }


    public boolean isDebugEnabled() {
        return level >= DEBUG;
    }


    public void debug(String msg) {
        log("DEBUG - " + name + ": " + msg);
    }


    public int getLevel() {
        return level;
    }


    public void setLevel(int level) {
        this.level = level;
    }

    
    /**
     * Any failure in trace is printed to standard error rather than thrown, so logging never
     * breaks the caller.
     */
    public static void log(String message) {
        try {
            JFunctions.trace(message);
        }
        catch(final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
