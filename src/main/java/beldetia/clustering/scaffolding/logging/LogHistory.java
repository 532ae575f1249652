/*
 * Wraps a commons-logging Log: each logging call is passed on to the base log and then stored as a
 * timestamp, message and throwable triple. The constructor stores the name as the first entry,
 * optionally with a throwable holding the creation stack. toString walks the triples and prints
 * times relative to that first entry, the first entry's absolute time in parentheses, and stack
 * frames up to the first java. or javax. frame. Messages are stored whatever level the base log
 * has enabled.
 */
package beldetia.clustering.scaffolding.logging;

import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Wrapper around logging functions. It forwards every message to the
 * underlying log and also saves it; the saved history is returned by
 * toString().
 */
public class LogHistory implements Log {
    private Log base = null;
    /**
     * Flat list with three slots per entry: index 3k holds a Long time, 3k+1 the message, 3k+2 the
     * throwable or null.
     */
    private Vector store;

    /**
     * Synchronized so the three adds of one entry stay together under concurrent calls; toString
     * holds the same lock while reading.
     */
    private synchronized void addToStore(Object message, Throwable throwable) {
        store.add(new Long(System.currentTimeMillis()));
        store.add(message);
        store.add(throwable);
    }

    private void addToStore(Object message) {
        addToStore(message, null);
    }

    @Override
    public synchronized String toString() {
        try {
            long ct = 0;
            StringBuffer ret = new StringBuffer();
            ret.append("LogHistory:\n");
            // i is advanced three times inside the body, once per slot of an entry.
            for (int i = 0; i < store.size(); )  {

                long time = ((Long)store.get(i++)).longValue();
                // ct comes from the first entry, so the constructor line shows 0:00.000.
                if (ct == 0) ct = time;
                time -= ct;
                // E.g. a relative time of 125432 ms gives min 2, sec 5, ms 432, printed as "
                // 2:05.432 ".
                long ms = time % 1000;
                long sec = (time / 1000) % 60;
                long min = (time / 60000);
                ret.append(String.format("%5d:%02d.%03d ",
                        new Long(min),
                        new Long(sec),
                        new Long(ms)));
                Object o = store.get(i++);
                if (o == null) {
                    ret.append("null");
                } else {
                    String s = o.toString();
                    ret.append(s);
                }
                // i equals 2 only right after the first entry's message, so only that line gets
                // the absolute start time.
                if (i == 2) {
                    ret.append(" (");
                    ret.append(ct);
                    ret.append(")");
                }
                ret.append("\n");
                Throwable thrown = (Throwable) store.get(i++);
                if (thrown != null) {
                    StackTraceElement[] elements = thrown.getStackTrace();
                    for (int j = 0; j < elements.length; j++) {
                        ret.append("          ");
                        ret.append(elements[j].getClassName());
                        ret.append(".");
                        ret.append(elements[j].getMethodName());
                        ret.append("(");
                        ret.append(elements[j].getFileName());
                        ret.append(":");
                        ret.append(elements[j].getLineNumber());
                        ret.append(")\n");
                        // Printing stops after the first platform frame and reports the rest, e.g.
                        // 10 frames with the match at index 3 gives "... 6 more".
                        if (elements[j].getClassName().startsWith("java.") || elements[j].getClassName().startsWith("javax.")) {
                            ret.append("          ... " + (elements.length - j - 1) + " more\n");
                            break;
                        }
                    }
                }
            }
            return ret.toString();
        } catch (Exception e) {
            // If reading the store fails, each slot is written to the base log at error level with
            // its class, and "Error." is returned.
            if (base.isErrorEnabled()) {
                base.error("Exception in LogHistory", e);
                if (store != null) {
                    for (int i = 0; i < store.size(); i++) {
                        Object o = store.get(i);
                        if (o == null) {
                            base.error("Store("+i+") is null");
                        } else {
                            base.error("Store("+i+") is "+o+" ("+o.getClass().toString()+")");
                        }
                    }
                }
            }
            return "Error.";
        }
    }

    public LogHistory(Log base, String name, boolean storeCreationStacktrace) {
        this.base = base;
        this.store = new Vector();
        // fillInStackTrace records the stack at construction time; when the flag is false the slot
        // holds null.
        addToStore(name, storeCreationStacktrace ? (new Throwable()).fillInStackTrace() : null);
    }

    public void debug(Object message) {
        // Each logging method passes the message to the base log first, then stores it.
        base.debug(message);
        addToStore(message);
    }

    public void debug(Object message, Throwable throwable) {
        base.debug(message, throwable);
        addToStore(message, throwable);
    }

    public void error(Object message) {
        base.error(message);
        addToStore(message);
    }

    public void error(Object message, Throwable throwable) {
        base.error(message, throwable);
        addToStore(message, throwable);
    }

    public void fatal(Object message) {
        base.fatal(message);
        addToStore(message);
    }

    public void fatal(Object message, Throwable throwable) {
        base.fatal(message, throwable);
        addToStore(message, throwable);
    }

    public void info(Object message) {
        base.info(message);
        addToStore(message);
    }

    public void info(Object message, Throwable throwable) {
        base.info(message, throwable);
        addToStore(message, throwable);
    }

    public boolean isDebugEnabled() {
        // The level checks only ask the base log; they do not affect what is stored.
        return base.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
        return base.isErrorEnabled();
    }

    public boolean isFatalEnabled() {
        return base.isFatalEnabled();
    }

    public boolean isInfoEnabled() {
        return base.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return base.isTraceEnabled();
    }

    public boolean isWarnEnabled() {
        return base.isWarnEnabled();
    }

    public void trace(Object message) {
        base.trace(message);
        addToStore(message);
    }

    public void trace(Object message, Throwable throwable) {
        base.trace(message, throwable);
        addToStore(message, throwable);
    }

    public void warn(Object message) {
        base.warn(message);
        addToStore(message);
    }

    public void warn(Object message, Throwable throwable) {
        base.warn(message, throwable);
        addToStore(message, throwable);
    }

}
