package beldetia.marvin.io;

/**
 * An error during exporting molecules, which includes an error message.
 */
public class MolExportException extends beldetia.marvin.util.MolExportException {

    public MolExportException(String msg) {
        super(msg);
    }

    public MolExportException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * The cause's message becomes the message of this exception; a null cause throws
     * NullPointerException.
     */
    public MolExportException(Throwable t) {
        super(t.getMessage(), t);
    }
}
