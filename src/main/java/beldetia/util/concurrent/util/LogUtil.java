package beldetia.util.concurrent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Logging helpers.
 */
public class LogUtil {

    private LogUtil() {
    }

    /**
     * Returns the logger named after the given class.
     */
    public static Logger getLogger(Class clazz) {
        return Logger.getLogger(clazz.getName());
    }

    /**
     * Returns the stack trace of the given throwable as a string.
     */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
