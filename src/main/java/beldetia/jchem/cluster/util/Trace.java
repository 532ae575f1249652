package beldetia.jchem.cluster.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple trace implementation to display traces on the standard error output.
 * <br>
 */
public class Trace {
    
    /** Date format for message prefix. */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Message kinds used by getContext; any other value leaves the type label as the text "null".
     */
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;
    
    
    private Trace() {
    }

    /**
     * Returns the context (prefix) of the message.
     * 
     * @param kind of the message. One of ERROR, WARNING, INFO or DEBUG.
     */
    private static String getContext(int kind) {
        // Gives a prefix such as "2024-01-01 12:00:00.000: INFO   : [main]: ", with the type
        // padded to seven characters so the columns line up.
        StringBuffer sb = new StringBuffer("");
        
        String type = null;
        switch (kind) {
            case ERROR : type = "ERROR  "; break;
            case WARNING : type = "WARNING"; break;
            case INFO : type = "INFO   "; break;
            case DEBUG : type = "DEBUG  "; break;
        }
        
        // Addd simple date format
        synchronized (sdf) {
            sb.append(sdf.format(new Date())).append(": ");
        }
                
        // Add message type
        sb.append(type).append(": ");
        
        // Add thread name
        sb.append("[").append(Thread.currentThread().getName()).append("]: ");
        
        return sb.toString();
    }
    
    /** Simple error message. */
    public static void err(String msg) {
        println(getContext(ERROR) + msg);
    }

    /** Simple error message. */
    public static void err(Throwable error) {
        // The full stack trace is printed as one ERROR message.
        StringWriter swriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(swriter);
        error.printStackTrace(printWriter);
        err(swriter.toString());
    }
    
    /** Simple warning message. */
    public static void warn(String msg) {
        println(getContext(WARNING) + msg);
    }
    
    /** Simple info message. */
    public static void info(String msg) {
        println(getContext(INFO) + msg);
    }
    
    /** Simple debug message. */
    public static void debug(String msg) {
        println(getContext(DEBUG) + msg);
    }
    
    /** Prints the message to the standard error output. */ 
    public static void println(String msg) {
        // Locking System.err keeps each message from being interleaved with another thread's
        // output.
        synchronized (System.err) {
            System.err.println(msg);
        }
    }
        
}
