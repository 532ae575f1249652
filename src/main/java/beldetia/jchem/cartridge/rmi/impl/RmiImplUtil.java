package beldetia.jchem.cartridge.rmi.impl;

import beldetia.util.concurrent.util.LogUtil;

import java.rmi.RemoteException;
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

    private static RemoteException toRemote(Throwable t) {
        if (t instanceof RemoteException) {
            return (RemoteException) t;
        }
        return new RemoteException(t.getMessage() == null ? t.toString() : t.getMessage(), t);
    }
}
