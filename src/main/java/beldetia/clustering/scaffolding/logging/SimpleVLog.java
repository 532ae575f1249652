/*
 * Implements VLog with three verbosity flags fixed at construction from an integer level. Each
 * enabled single-argument method sends the message to the Log at debug level, when a log is set
 * and has debug enabled, and prints it to the stream when one is set. The two-argument variants
 * throw UnsupportedOperationException.
 */
package beldetia.clustering.scaffolding.logging;

import java.io.PrintStream;

import org.apache.commons.logging.Log;

public class SimpleVLog implements VLog {
    private boolean v = false;
    private boolean vv = false;
    private boolean vvv = false;
    /**
     * Either output may be null; a null output is skipped.
     */
    Log log = null;
    PrintStream ps = null;

    public SimpleVLog(Log log, PrintStream out, int level) {
        this.log = log;
        this.ps = out;
        v = (level > 0);
        vv = (level > 1);
        // vvv needs level 4 or more, e.g. level 2 enables v and vv, and level 3 still leaves vvv
        // off.
        vvv = (level > 3);
    }



    public boolean isVerboseEnabled() {
        return v;
    }

    public void verbose(Object message) {
        if (v) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(message);
            }
            if (ps != null) {
                ps.println(message);
            }
        }
    }

    public void verbose(Object message, Throwable throwable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isVVerboseEnabled() {
        return vv;
    }

    public void vverbose(Object message) {
        if (vv) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(message);
            }
            if (ps != null) {
                ps.println(message);
            }
        }
    }

    public void vverbose(Object message, Throwable throwable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isVVVerboseEnabled() {
        return vvv;
    }

    public void vvverbose(Object message) {
        if (vvv) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(message);
            }
            if (ps != null) {
                ps.println(message);
            }
        }
    }

    public void vvverbose(Object message, Throwable throwable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
