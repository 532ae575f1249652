package beldetia.marvin.modules.win;

import java.io.IOException;

/**
 * Thrown when a Windows only service (registry, OLE server) is used on another platform.
 */
public class UnsupportedPlatformException extends IOException {
    private static final long serialVersionUID = 1L;

    public UnsupportedPlatformException(String message) {
        super(message);
    }
}
