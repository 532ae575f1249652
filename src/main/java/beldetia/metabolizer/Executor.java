package beldetia.metabolizer;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the metabolizer server: remote jobs register with it while they run.
 */
public interface Executor extends Remote {

    void registerJob(Remote job) throws RemoteException;

    void unregisterJob(Remote job) throws RemoteException;
}
