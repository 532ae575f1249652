package beldetia.jchem.cluster.monitor;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface through which slave nodes send heart beats to the master.
 */
public interface HeartBeatMonitor extends Remote {
	
	// return value is the interval of the heart beats (in milliseconds)
	public long beat(int port) throws RemoteException;
	
}
