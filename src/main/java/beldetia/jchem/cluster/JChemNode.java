package beldetia.jchem.cluster;

import beldetia.jchem.cluster.search.JcSearchNode;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote node interface. Every call may fail with RemoteException on network errors.
 */
public interface JChemNode extends Remote {
	
	/**
	 * Returns the number of available processors.
	 */
	public int getAvailableProcessors() throws RemoteException;
	
	/**
	 * Returns with JcSearchNode to access JcSearchNode functionalities
	 * @return a reference to the JcSearchNodeImpl server
	 * @throws RemoteException
	 */
	public JcSearchNode getJcSearchNode() throws RemoteException;	
}
