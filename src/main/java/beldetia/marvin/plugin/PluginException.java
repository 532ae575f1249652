package beldetia.marvin.plugin;

/**
 * Thrown by calculator plugins when a calculation cannot be set up or run. It either carries a
 * message or wraps the exception that stopped the plugin. The error level tells how serious the
 * problem is: a plain message is level 1, a wrapped exception level 2.
 */
public class PluginException extends Exception {

    private Throwable exception = null;

    private int errorLevel = 1;

    public PluginException(String msg) {
        super(msg);
    }

    public PluginException(String msg, int errorLevel) {
        super(msg);
        this.errorLevel = errorLevel;
    }

    public PluginException(Throwable e) {
        super(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        exception = e;
        errorLevel = 2;
    }

    public PluginException(String msg, Throwable e) {
        super(msg, e);
        exception = e;
        errorLevel = 2;
    }

    /**
     * Returns the wrapped exception, or this exception itself when nothing was wrapped.
     */
    public Throwable getException() {
        return exception != null ? exception : this;
    }

    public int getErrorLevel() {
        return errorLevel;
    }
}
