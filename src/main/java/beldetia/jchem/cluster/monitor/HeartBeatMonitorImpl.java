/*
 * Runs on the master and tracks slaves by host and port. Each remote beat call adds the sender to
 * the live list, or moves it back from the dead list, and refreshes its timestamp. run
 * periodically reaps a live node whose last beat is more than twice the interval old into the dead
 * list. Both lists are guarded by this object's monitor, which run releases while waiting, so
 * beats are handled between checks. run loops until an error and so occupies the thread that calls
 * it.
 */
package beldetia.jchem.cluster.monitor;

import beldetia.jchem.cluster.JChemMasterNodeImpl;
import beldetia.jchem.cluster.JChemNodeClient;
import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.util.RmiUtil;
import beldetia.jchem.cluster.util.Trace;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HeartBeatMonitorImpl 
	extends UnicastRemoteObject 
	implements HeartBeatMonitor, Runnable
{
	public static long DEFAULT_HEARTBEAT_INTERVAL = 5000; // in milliseconds
	
	private long heartBeatInterval; // in milliseconds
	private JChemMasterNodeImpl masterNode;
	
	private List liveNodeList = new LinkedList();
	private List deadNodeList = new LinkedList();
	
	public HeartBeatMonitorImpl(JChemMasterNodeImpl masterNode, long heartBeatInterval) throws RemoteException {
		// Exported on an anonymous port with interruptible socket factories on both client and
		// server side.
		super(0, 
			RmiUtil.getInterruptibleRMISocketFactory(), 
			RmiUtil.getInterruptibleRMISocketFactory()
			);
			
		this.masterNode = masterNode;
		setHeartBeatInterval(heartBeatInterval);
	}
	
	/**
	 * -1 selects DEFAULT_HEARTBEAT_INTERVAL; 0 or any other negative value is rejected.
	 */
	public void setHeartBeatInterval(long heartBeatInterval) {
		if (heartBeatInterval == -1) {
			this.heartBeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
		} else if (heartBeatInterval > 0) {
			this.heartBeatInterval = heartBeatInterval;
		} else {
			throw new IllegalArgumentException("heartBeatInterval must be greater than zero");
		}
	}
	
	/**
	 * A RemoteException from reaping is logged; any other Throwable ends the loop silently.
	 */
	public synchronized void run() {
		try {
			try {
				while (true) {
					wait(heartBeatInterval);
					checkExpired(heartBeatInterval);
				}
			} catch (RemoteException rme) {
				Trace.err(rme);
			}
		} catch (Throwable tbl) {
			
		}
	}
	
	public synchronized JChemNodeClient[] getJChemNodeClients() {
		JChemNodeClient[] nodeClients = new JChemNodeClient[liveNodeList.size()];
		liveNodeList.toArray(nodeClients);
		return nodeClients;
	}
	
	private synchronized void checkExpired(long heartBeatInterval) throws RemoteException {
		long now = System.currentTimeMillis();
		Iterator iterator = liveNodeList.iterator();
		while (iterator.hasNext()) {
			JChemNodeClient nodeClient = (JChemNodeClient) iterator.next();
			// With 5000 ms, a node is reaped once its last beat is over 10 s old; the break limits
			// each pass to one reaped node.
			if ((now - nodeClient.getTimeStamp()) > (heartBeatInterval * 2)) {
				nodeClient.reapNode();
				iterator.remove();
				deadNodeList.add(nodeClient);
				break;
			}
		}
	}
	
	/* HeartBeatMonitor */
	
	/**
	 * Request coming from the slave via RMI.
	 */
	public long beat(int slavePort) throws RemoteException {
		// The slave's host comes from the RMI call itself; the returned interval tells the slave
		// how long to wait before its next beat. Without a master node, as in main, beats are only
		// logged and 5000 is returned.
		String slaveHost = null;
		try {
			slaveHost = getClientHost();
		} catch (ServerNotActiveException serverNotActiveException) {
			Trace.err(serverNotActiveException);
			throw new RemoteException("Problem with identifying slave host", serverNotActiveException);
		}
		
		if (masterNode != null) {
			beat(slaveHost, slavePort);
			return heartBeatInterval;
		} else {
			// here is the slave side - we should not get here
			Trace.info("Heart beat from: " + slaveHost + ":" + slavePort);
			return 5000;
		}
	}
		
	/**
	 * A revived dead node gets an updated timestamp and a fresh stub before rejoining the live
	 * list; the same host on another port counts as a separate node.
	 */
	private synchronized void beat(String host, int port) throws RemoteException {
		JChemNodeClient nodeClient = getClientNode(liveNodeList, host, port);
		if (nodeClient == null) {
			nodeClient = getClientNode(deadNodeList, host, port);
			if (nodeClient == null) {
				nodeClient = new JChemNodeClient(host, port);
				liveNodeList.add(nodeClient);
			} else {
				deadNodeList.remove(nodeClient);
				nodeClient.updateTimeStamp();
				nodeClient.createStub();
				liveNodeList.add(nodeClient);
			}
		} else {
			nodeClient.updateTimeStamp();
		}
	}

	private JChemNodeClient getClientNode(List list, String host, int port) {
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			JChemNodeClient current = (JChemNodeClient) iterator.next();
			if (current.getHostname().equals(host) &&
				(current.getPort() == port))
			{
				return current;
			}
		}
		return null;
	}
	
	/* main */
	
	/**
	 * Starts monitor on the side of the master.
	 */
	public static void main(String[] args) throws Exception {
		try {
			NodeManager.start(1099, new HeartBeatMonitorImpl(null, -1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
