/*
 * Client-side handle for one cluster node, identified by host and port. Construction records a
 * time stamp and fetches the node's stub through NodeManager.getRemoteStub, and both JChemNode
 * calls forward to that stub. After reapNode clears the stub, the forwarding calls throw
 * IllegalStateException until createStub runs again.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.search.JcSearchNode;

import java.rmi.RemoteException;

public class JChemNodeClient implements JChemNode {

	private String hostname;
	private int port;
	private long timeStamp;
	private JChemNode stub;
	
	public JChemNodeClient(String hostname, int port) throws RemoteException {
		this.hostname = hostname;
		this.port = port;
		updateTimeStamp();		
		createStub();
	}
	
	public void updateTimeStamp() {
		timeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Hash and equality use only hostname and port, so the time stamp and stub state never affect
	 * set or map membership.
	 */
	@Override
	public int hashCode() {
		return (hostname + port).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JChemNodeClient)) {
			return false;
		}
		JChemNodeClient other = (JChemNodeClient)obj;
		return other.hostname.equals(hostname) && other.port == port;
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public int getPort() {
		return port;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public void createStub() throws RemoteException {
		if (stub != null) {
			throw new IllegalStateException("Stub alread exists");
		}
		
		try {
			// A RemoteException propagates unchanged; any other failure from the socket read or
			// deserialization is wrapped in an unchecked exception.
			stub = (JChemNode)NodeManager.getRemoteStub(hostname, port);
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception c) {
			throw new RuntimeException(c);
		}		
	}

	public int getAvailableProcessors() throws RemoteException {
		checkStub(true);
		return stub.getAvailableProcessors();
	}

	public JcSearchNode getJcSearchNode() throws RemoteException {
		checkStub(true);
		return stub.getJcSearchNode();
	}

	public void reapNode() throws RemoteException {
		stub = null;
	}
		
	private void checkStub(boolean mustHaveStub) {
		if (mustHaveStub == (stub != null)) {
			return;
		}
		
		if (mustHaveStub) {
			throw new IllegalStateException("Stub does not exists");
		}
		else {
			throw new IllegalStateException("Stub already exists");			
		}
	}
}
