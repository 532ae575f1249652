package beldetia.marvin.modules.win;

/**
 * Thrown when a Windows only service (registry, OLE server) is used on another platform.
 */
public class UnsupportedPlatformException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedPlatformException(String message) {
        super(message);
    }
}
