/*
 * Remote interface through which a client obtains a search worker from a node.
 */
package beldetia.jchem.cluster.search;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JcSearchNode extends Remote {
	
	public JcSearchNodeWorker createWorker()
		throws RemoteException;
	
}
