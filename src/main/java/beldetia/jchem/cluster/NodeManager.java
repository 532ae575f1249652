/*
 * Hands out RMI stubs over plain sockets. The server thread accepts connections, and for each
 * client a helper thread serializes the entry point's stub onto the socket and closes the stream.
 * getRemoteStub is the matching client side: it reads one object and closes the socket. main
 * resolves ports and master host, builds a heart-beat generator and a node, and blocks while
 * serving.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NodeManager extends Thread {

	private static Log log = LogFactory.getLog(NodeManager.class);
	
	public static final int DEFAULT_PORT = 1099;
	
	private static NodeManager instance;
	
	private RemoteObject entryPoint;
	private int port;
	/**
	 * Volatile so that the false value written by shutdown's thread is seen by the accept loop. It
	 * also tells run whether an exception came from a deliberate close.
	 */
	private volatile boolean accept = true;
	private ServerSocket serverSocket;
	
	/**
	 * Set only when the loop fails while accept is still true; static start reads it after join.
	 */
	private Throwable error;
	
	public NodeManager(int port, RemoteObject entryPoint) throws RemoteException {
		this.entryPoint = entryPoint;
		// -1 marks an unset port, which is the default main passes, so it maps to 1099.
		if (port == -1) {
			this.port = DEFAULT_PORT;
		}
		else {
			this.port = port;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(port);
			if (log.isInfoEnabled()) {
				log.info("Listening on network interface " + serverSocket.getInetAddress() + " at port " + port + "...");
			}
			while (accept) {
				Socket clientSocket = serverSocket.accept();
				new RemoteRefDispenser(clientSocket).start();
			}
		}
		catch (Throwable tbl) {
			if (accept) { //not deliberate interruption
				error = tbl;
				if (log.isErrorEnabled()) {
					log.error("error", tbl);
				}
			}
		}
	}
	
	/**
	 * This method doesn't discard the entryPoint
	 */
	public void shutdown() {
		accept = false;
		// Closing the server socket makes the blocked accept call throw, which ends run; since
		// accept is already false, that exception is not recorded.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					serverSocket.close();
				}
				catch (Exception exception) {
					if (log.isErrorEnabled()) {
						log.error("error", exception);
					}
				}
			}
		};
		t.start();
	}
		
	/**
	 * Sends the stub of the entry point to the connected client.
	 */
	private class RemoteRefDispenser extends Thread {
		
		private Socket s;

		public RemoteRefDispenser(Socket s) {
			this.s = s;
		}

		@Override
		public void run() {
			ObjectOutputStream oos = null;
			try {
				// Holding the entry point's monitor while serializing makes concurrent dispensers
				// write their stubs one at a time.
				synchronized (entryPoint) {
					oos = new ObjectOutputStream(s.getOutputStream());
					oos.writeObject(RemoteObject.toStub(entryPoint));
				}
			}
			catch (Throwable tbl) {
				tbl.printStackTrace();
			}
			finally {
				try {
					if (oos != null) {
						oos.close();
					}
				}
				catch (Throwable tbl) {
					tbl.printStackTrace();
				}
			}
		}
	}
	
	public static void start(int port, RemoteObject entryPoint) throws Exception {
		instance = new NodeManager(port, entryPoint);
		instance.start();
		// Blocks until the accept loop ends; a failure that was not a deliberate shutdown then
		// exits the process with status 1.
		instance.join();
		if (instance.error != null) {
			Throwable error = instance.error;
			System.err.println(error.getMessage());
			error.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void shutdownInstance() {
		instance.shutdown();
	}
	
	public static Object getRemoteStub(String host, int port) throws Exception {
		Socket s = new Socket(host, port);
		try {
			ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
			return ois.readObject();
		}
		finally {
			s.close();
		}
	}
	
	public static String getProperty(
		String [] args, String cmdLineOpt,
		String propKey, String dfltValue
	) throws Exception {

		// Lookup order is a command-line option followed by its value, then
		// node_manager.properties, then the default. For example, args {"local_port","2000"}
		// yields "2000" whatever the file says.
		String propValue = getPropertyFromArgs(args, cmdLineOpt);
		if (propValue == null) {
			propValue = getPropertyFromFile(propKey);
		}
		if (propValue == null) {
			propValue = dfltValue;
		}
		return propValue;
	}
	
	public static String getProperty(
		String propKey,
		String dfltValue
	) throws Exception {

		String propValue = getPropertyFromFile(propKey);
		if (propValue == null) {
			propValue = dfltValue;
		}
		return propValue;
	}
	
	private static String getPropertyFromArgs(String [] args, String cmdLineOpt) {
		for (int i = 0;  i < args.length;  i++) {
			String arg = args[i];
			if (arg.equals(cmdLineOpt)) {
				return args[i+1];
			}
		}
		return null;
	}
	
	private static String getPropertyFromFile(String propKey) throws Exception {
		String propValue = null;
		// The file in the working directory is read afresh on every call; if it is absent, null
		// sends the caller on to the default.
		File f = new File("node_manager.properties");
		if (f.exists()) {
			Properties props = new Properties();
			InputStream istream = new FileInputStream(f);
			try {
				props.load(istream);
			}
			finally {
				istream.close();
			}
			return props.getProperty(propKey);
		}
		return propValue;
	}
	
	public static void main(String [] args) throws Exception {
		String port = getProperty(args, "local_port", "local.port", "-1");
		String masterHost = getProperty(args, "master_host", "master.host", "-1");
		String masterPort = getProperty(args, "master_port", "master.port", "-1");
		
		try {
			// Integer.parseInt throws NumberFormatException for any non-numeric setting, which the
			// catch below prints instead of starting the node.
			HeartBeatGenerator heartBeatGenerator = new HeartBeatGenerator(masterHost, Integer.parseInt(masterPort), Integer.parseInt(port));
			NodeManager.start(Integer.parseInt(port), new JChemNodeImpl(heartBeatGenerator));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
