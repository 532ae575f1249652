/*
 * Master side of the cluster. Static start creates one shared instance, which builds a heart-beat
 * monitor and runs it on its own thread. A NodeManager then listens on the given port and hands
 * this object's remote stub to connecting clients. The node list comes straight from the monitor.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatMonitor;
import beldetia.jchem.cluster.monitor.HeartBeatMonitorImpl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class JChemMasterNodeImpl extends UnicastRemoteObject implements JChemMasterNode {

	/**
	 * Assigned only inside start under a null check, so repeated start calls reuse the first
	 * instance.
	 */
	private static JChemMasterNodeImpl masterInstance;
	private HeartBeatMonitorImpl heartBeatMonitorImpl;
	private Thread nodeRepearThread;
	
	protected JChemMasterNodeImpl(HeartBeatMonitorImpl heartBeatMonitorImpl) throws RemoteException {
		this.heartBeatMonitorImpl = heartBeatMonitorImpl;
		this.nodeRepearThread = new Thread(heartBeatMonitorImpl);
		this.nodeRepearThread.start();
	}

	private JChemMasterNodeImpl(long heartBeatInterval) throws Exception {
		// The monitor receives this object and the interval, and its thread starts before any
		// NodeManager exists.
		this.heartBeatMonitorImpl = new HeartBeatMonitorImpl(this, heartBeatInterval);
		this.nodeRepearThread = new Thread(heartBeatMonitorImpl);
		this.nodeRepearThread.start();
	}

	public HeartBeatMonitor getHeartBeatMonitor() throws RemoteException {
		return heartBeatMonitorImpl;
	}

	public JChemNodeClient[] getJChemNodes(String host, int port) throws RemoteException {
		return heartBeatMonitorImpl.getJChemNodeClients();
	}
	
	public synchronized JChemMasterNodeImpl getInstance() {
		return masterInstance;
	}
	
	public static synchronized void start(int port, long heartBeatInterval) throws Exception {
		if (masterInstance == null) {
			masterInstance = new JChemMasterNodeImpl(heartBeatInterval);
			NodeManager nodeManager = new NodeManager(port, masterInstance);
			// This is Thread.start, not the static NodeManager.start, so this method returns
			// without waiting for the accept loop.
			nodeManager.start();
		}
	}
}
