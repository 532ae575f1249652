package beldetia.marvin.util;

/**
 * Shows errors and warnings to the user.
 */
public interface ErrorDisplay {

    /**
     * Shows an error message with its cause.
     */
    void error(String msg, Throwable ex);

    /**
     * Shows an error.
     */
    void error(Throwable t);

    /**
     * Shows a warning with details.
     */
    void warning(String msg, String details);

    /**
     * Tells the user that a security manager (a firewall or the applet
     * sandbox) refused an operation.
     * @param protocol the protocol of the refused connection, or null
     */
    void firewallError(SecurityException sex, String protocol);
}
