/*
 * Wraps a remote worker stub and forwards the matching calls to it under this wrapper's lock, so
 * calls through one wrapper run one at a time.
 */
package beldetia.jchem.cluster.search.client;

import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;

import java.rmi.RemoteException;

public class JcSearchNodeWorkerClient 
	implements JcSearchNodeWorker
{
	private JcSearchNodeWorker jcSearchNodeWorker;
	private JcSearchNodeClient jcSearchNodeClient;
	
	public JcSearchNodeWorkerClient(JcSearchNodeWorker jcSearchNodeWorker, JcSearchNodeClient jcSearchNodeClient) {
		this.jcSearchNodeWorker = jcSearchNodeWorker;
		this.jcSearchNodeClient = jcSearchNodeClient;
	}
	
	/**
	 * Only unregisters from the owning JcSearchNodeClient; the wrapped remote worker's dispose is
	 * not called here.
	 */
	public void dispose() throws RemoteException {
		jcSearchNodeClient.remove(this);
	}

	public synchronized boolean isMatching(String structure) throws RemoteException {
		return jcSearchNodeWorker.isMatching(structure);
	}

	public synchronized void setQuery(Molecule query) throws RemoteException {
		jcSearchNodeWorker.setQuery(query);
	}

	public synchronized void setSearchType(int searchType) throws RemoteException {
		jcSearchNodeWorker.setSearchType(searchType);
	}
	
}
