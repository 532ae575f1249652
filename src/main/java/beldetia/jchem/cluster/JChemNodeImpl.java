/*
 * Node-side RMI object. Construction registers this node with the given heart-beat generator and
 * starts that generator. The object reports the local processor count and creates a single search
 * node on demand, which shutdownWorkers later forwards to.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;
import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.server.JcSearchNodeImpl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class JChemNodeImpl extends UnicastRemoteObject implements JChemNode {

	private JcSearchNodeImpl jcSearch;
	
	public JChemNodeImpl(HeartBeatGenerator heartBeatGenerator) throws RemoteException {
		heartBeatGenerator.setNode(this);
		heartBeatGenerator.start();
	}

	public int getAvailableProcessors() throws RemoteException {
		return Runtime.getRuntime().availableProcessors();
	}

	public JcSearchNode getJcSearchNode() throws RemoteException {
		// Created on the first request and reused afterwards; shutdownWorkers does nothing if no
		// search node was ever requested.
		if (jcSearch == null) {
			jcSearch = new JcSearchNodeImpl();
		}
		return jcSearch;
	}
	
	public void shutdownWorkers() throws RemoteException {
		if (jcSearch != null) {
			jcSearch.shutdownWorkers();
		}
	}
	
}
