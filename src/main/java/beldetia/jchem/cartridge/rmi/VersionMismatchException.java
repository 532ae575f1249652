package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when the versions of client and server side cartridges are different.
 */
public class VersionMismatchException extends RemoteException {
    
    /**
     * Creates the exception without a detail message.
     */
    public VersionMismatchException() {
    }

    /**
     * Creates the exception with the given detail message.
     */
    public VersionMismatchException(String msg) {
        super(msg);
    }

}
