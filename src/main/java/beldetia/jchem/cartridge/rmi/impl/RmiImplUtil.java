package beldetia.jchem.cartridge.rmi.impl;

import beldetia.util.concurrent.util.LogUtil;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * Error handling of the remote service methods: the error is logged on the server and sent to
 * the caller as a RemoteException.
 */
class RmiImplUtil {

    static void handleError(Logger logger, Throwable t) throws RemoteException {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe(t.getMessage() + ":\n" + LogUtil.stackTrace(t));
        }
        throw toRemote(t);
    }

    static void handleError(Log log, Throwable t) throws RemoteException {
        if (log.isErrorEnabled()) {
            log.error(t.getMessage(), t);
        }
        throw toRemote(t);
    }

    /**
     * Exports a result object that a service hands out, so that a remote caller gets a stub of it;
     * a caller in the same JVM uses the object itself.
     */
    static Remote export(Remote obj) throws RemoteException {
        UnicastRemoteObject.exportObject(obj, 0);
        return obj;
    }

    /** Withdraws a result object exported by {@link #export} once it is disposed. */
    static void unexport(Remote obj) {
        try {
            UnicastRemoteObject.unexportObject(obj, true);
        } catch (NoSuchObjectException e) {
            // not exported
        }
    }

    private static RemoteException toRemote(Throwable t) {
        if (t instanceof RemoteException) {
            return (RemoteException) t;
        }
        return new RemoteException(t.getMessage() == null ? t.toString() : t.getMessage(), t);
    }
}
