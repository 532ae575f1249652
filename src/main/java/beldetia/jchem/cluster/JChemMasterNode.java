/*
 * Remote interface through which a caller reaches the master's heart-beat monitor over RMI.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatMonitor;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JChemMasterNode extends Remote {
	
	public HeartBeatMonitor getHeartBeatMonitor() throws RemoteException;

}
