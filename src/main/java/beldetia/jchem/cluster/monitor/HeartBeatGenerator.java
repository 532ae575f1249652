/*
 * Keeps a slave node beating against the master: run gets the master's HeartBeatMonitor stub from
 * connect, passes it to beat, and when beat returns shuts down the node's workers and reconnects.
 * beat starts a Beater thread that calls the remote beat every beatInterval through a separate
 * interruptible RMI thread, while the calling thread watches beatCount. The RMI thread writes
 * beatCount and beatInterval under the Beater's lock, and the watcher holds the same lock when
 * reading them. setNode must be called before run reaches shutdownWorkers.
 */
package beldetia.jchem.cluster.monitor;

import beldetia.jchem.cluster.JChemNodeImpl;
import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.util.Trace;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.rmi.RemoteException;

import org.neilja.net.interruptiblermi.InterruptibleRMIThreadFactory;

public class HeartBeatGenerator extends Thread {
	private JChemNodeImpl node;
	private long connectRetryInterval = 1000;
	
	private String masterHost;
	private int masterPort;
	
	private long beatInterval = 5000;
	private int slavePort;
	private long beatCount;
	
	public HeartBeatGenerator(String masterHost, int masterPort, int slavePort) {
		this.masterHost = masterHost;
		this.masterPort = masterPort;
		this.slavePort = slavePort;
	}
	
	public void setNode(JChemNodeImpl node) {
		this.node = node;
	}
	
	public void run() {
		this.setName("HeartBeatGenerator - TimeoutWatcher");
		// A non-connection error from connect or the exception rethrown by handleBeaterHung is
		// logged and ends this thread.
		try {
			while (true) {
				HeartBeatMonitor hm = connect();
				beat(hm);
				node.shutdownWorkers();
			}
			
		} catch (Throwable tbl) {
			Trace.err(tbl);
		}
	}
	
	public HeartBeatMonitor connect() throws Exception {
		int failCount = 0;
		String masterDescriptor = masterHost + ":" + masterPort; 
		Throwable error = null;
		// Only ConnectException and NoRouteToHostException are retried. With the 1000 ms interval,
		// the failure is logged on the 1st, 101st, 201st failure and so on, about every 100
		// seconds.
		while (true) {
			try {
				if (failCount == 0)
					Trace.info("Trying to connect to " + masterDescriptor + "...");
				HeartBeatMonitor hm = (HeartBeatMonitor) NodeManager.getRemoteStub(
					masterHost, masterPort);
				Trace.info("Connected to master at " + masterDescriptor);
				return hm;
			} catch (ConnectException connectException) {
				error = connectException;
			} catch (NoRouteToHostException noRouteToHostException) {
				error = noRouteToHostException;
			} catch (Exception e) {
				throw e;
			}
			if (failCount % 100 == 0) {
				Trace.err("Cannot connect to master at " + masterDescriptor + 
					": \"" + error.getMessage() + "\"");
				Trace.err("Retrying to connect each " + 
					connectRetryInterval / 1000 + " second(s)...");
			}
			failCount++;
			Thread.sleep(connectRetryInterval);
		}
	}
	
	public void beat(HeartBeatMonitor hm) throws RemoteException, InterruptedException {
		Beater beater = new Beater(hm);
		beater.start();
		// beatCount is never reset, so after a reconnect the first check passes if an earlier
		// session had beaten.
		long prevBeatCount = 0;
		while (true) {
			synchronized(beater) {
				// Waits twice the interval the master last returned, e.g. 10 s for 5000 ms. The
				// RMI thread's notifyAll after each call also ends this wait, so a wake-up without
				// a new beat counts as a stall.
				long checkInterval = beatInterval * 2;
				Trace.debug("About to wait " + (checkInterval / 1000) + " second(s)");
				beater.wait(checkInterval);
				Trace.debug("beatCount=" + beatCount + ", prevBeatCount=" + prevBeatCount);
				if (beatCount == prevBeatCount) {
					// stalled
					handleBeaterHung(beater);
					return;
				} else {
					prevBeatCount = beatCount;
				}
			}
		}
	}

	private void handleBeaterHung(Beater beater) {
		// No recorded error means a plain timeout. That case, ConnectException and RemoteException
		// are recovered by stopping the Beater so that run reconnects; anything else is rethrown.
		boolean recoverable = false;
		Throwable error = beater.getError();
		if (error != null) {
			if (error instanceof ConnectException) {
				recoverable = true;
			} else if (error instanceof RemoteException) {
				recoverable = true;
			}
		} else {
			recoverable = true;
		}
			
		if (recoverable) {
			Trace.err("Possible problem with the master node.");
			beater.stopWork();
		} else {
			throw new RuntimeException(error);
		}
	}

	private class Beater extends Thread {
		private HeartBeatMonitor hm;
		
		// thread which actually performs the remote operation and
		// which can be interrupted
		private Thread iRmiClientThread; 
		
		private Throwable error;
		
		// cleared by stopWork() to end the beat loop
		private volatile boolean goOn = true;
		
		public Beater(HeartBeatMonitor hm) {
			this.hm = hm;
		}

		/**
		 * Holds the Beater lock except inside its wait calls, so the watcher in beat can only read
		 * beatCount while this thread is waiting or not running. An interrupt from stopWork during
		 * a wait lands in the catch and is recorded as error.
		 */
		public synchronized void run() {
			String threadName = "HeartBeatGenerator - Beater";
			setName(threadName);
			try {
				while (true) {
					long start = System.currentTimeMillis();
					doInterruptibleRMICall(threadName);
					long end = System.currentTimeMillis();
					
					Trace.debug("\"Safe\" heart beat took " + 
							(end - start) + " millisecond(s)"); 
							
					if (goOn) {
						Trace.debug("About to wait " + (beatInterval / 1000) + " second(s)");
						wait(beatInterval);
					} else {
						break;
					}
				}
			} catch (Throwable tbl) {
				error = tbl;
				synchronized(HeartBeatGenerator.this) {
					HeartBeatGenerator.this.notify();
				}
			}
			Trace.debug("Beater finishing...");
		}
		
		private void doInterruptibleRMICall(final String parentThreadName) throws Throwable {
			final Object synch = this;
			
			// The empty synchronized block keeps the RMI thread from calling out until this
			// thread, which holds the lock from start() to wait(), is parked in wait(), so the
			// final notifyAll cannot be missed. Exceptions with the interrupt flag set count as
			// cancellation, not as error.
			Runnable iRmiClientRunnable = new Runnable() {
				public void run() {
					try {
						// wait until the calling thread has released the lock in wait()
						synchronized(synch) {}
						setName(parentThreadName + " - InterruptibleRMICaller");
						// remote operation
						long newInterval = hm.beat(slavePort);
						
						synchronized(synch) {
							beatCount++;
							beatInterval = newInterval;
						}
					} catch (Throwable tbl) {
						if (Thread.interrupted()) {
							Trace.info("iRmiClientThread has been interrupted: " + tbl.getMessage()); 
							// not an error
						} else {
							synchronized(synch) {
								error = tbl;
							}
						}
					} finally {
						synchronized(synch) {
							synch.notifyAll();
						}
					}
				}
			};
			
			iRmiClientThread = InterruptibleRMIThreadFactory.getInstance().newThread(iRmiClientRunnable);
			iRmiClientThread.start();
						
			// wait until either iRmiClientThread finishes the job
			// or it is interrupted by "this" thread
			wait();
			
			// An error stored by the RMI thread is rethrown here, ending the Beater's run loop.
			iRmiClientThread = null;
				
			if (error != null) {
				throw error;
			}
		}
		
		// "syncing" - once and for all
		public synchronized Throwable getError() {
			return error;
		}

		public synchronized void stopWork() {
			goOn = false;
			if (iRmiClientThread != null)
				iRmiClientThread.interrupt();
			this.interrupt(); // in case of non-interruptible RMI jobs
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		String masterHost = "localhost";
		if (args.length > 0)
			masterHost = args[0];
		HeartBeatGenerator nh = new HeartBeatGenerator(masterHost, 1099, 1099);
		nh.start();
		nh.join();
	}
	
}
