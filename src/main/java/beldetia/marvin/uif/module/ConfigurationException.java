package beldetia.marvin.uif.module;

/**
 * A GUI configuration could not be read.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
