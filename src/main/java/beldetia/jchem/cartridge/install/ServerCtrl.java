/*
 * Starts and watches the server process during installation. startCheckPort finds a free local
 * port, writes it into conf/jcart.properties and the jchemServerPort install parameter, then
 * launches the server through Bootstrapper. A background thread waits for the process and then
 * sets a finished flag. isRunning and stop act on that same process holder, so they only have an
 * effect after start.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.server.Bootstrapper;
import beldetia.util.RuntimeUtils;
import beldetia.util.concurrent.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls the JChem server process for the installer.
 */
public class ServerCtrl {

	private static final Logger logger = Logger.getLogger(ServerCtrl.class.getName());

	/**
	 * Wait for process termination in asynch manner.
	 */
	private static class ProcessHolder {
		private RuntimeUtils.Procezz procezz;
		/**
		 * Volatile so that the waiting thread's write is seen by isRunning on another thread.
		 */
		private volatile boolean finished;
		/**
		 * Stays -1 while the process runs or if the wait was interrupted.
		 */
		private int exitCode = -1;

		public ProcessHolder(RuntimeUtils.Procezz procezz) {
			this.procezz = procezz;
		}

		public void waitForAsynch() {
			// A separate thread lets start return at once instead of blocking until the server
			// exits.
			Thread t = new Thread() {
				public void run() {
					try {
						exitCode = procezz.waitFor();
					} catch(InterruptedException e) {
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, "Interrupted", e);
						}
					} finally {
						finished = true;
					}
				}
			};
			t.start();
		}
		
		public boolean isFinished() {
			return finished;
		}
		
		public int getExitCode() {
			return exitCode;
		}
		
		public void destroy() {
			procezz.destroy();
		}
	}
	
	private ProcessHolder jcartServerProcess;
	private InstallParameters ip;
	
	/**
	 * Configuration file with properties like port number.
	 */
	public static final String CONFIG_FILE_PATH = "conf/jcart.properties";
	
	public ServerCtrl(InstallParameters ip) {
		this.ip = ip;
		// Sets a default only when the system property is absent, so a value given on the command
		// line wins.
		String configFilePath = System.getProperty("beldetia.jchem.cartridge.config.file");
		if (configFilePath == null) {
			// default configuration file
			System.setProperty("beldetia.jchem.cartridge.config.file", CONFIG_FILE_PATH);
		}
	}
	
	private void updatePortInConfigFile(int port) throws IOException {
		String propName = "jchem.server.port";
		String propValue = "" + port;
		
		Properties props = new Properties();
		// A path relative to the working directory; the config-file system property is not
		// consulted here.
		String configFileName = "conf" + File.separator + "jcart.properties";
		
		FileInputStream fin = new FileInputStream(configFileName);
		try {
			props.load(fin);
		} finally {
			fin.close();
		}
		
		props.setProperty(propName, propValue);
		
		// store rewrites the file with "header" and a timestamp as comments; comments that were in
		// the file before are not kept.
		FileOutputStream fout = new FileOutputStream(configFileName);
		try {
			props.store(fout, "header");
		} finally {
			fout.close();
		}
	}
	
	private void updateInstallParameter(int port) {
		ip.jchemServerPort.setUserInput(port + "");
	}
	
	private int getFirstFreePort() throws IOException {
		// check for ports
		int minPort = 1099;
		int maxPort = 60000;
		
		boolean found = false;
		int port = minPort;
		for (int ix = 0; ix < maxPort; ix++) {
			try {
				// The port advances by ix on each pass, so the ports tried are 1099, 1100, 1102,
				// 1105 and so on.
				port += ix;
				// Binding succeeds only on a free port. The socket is closed right away, so the
				// port is only known to be free, not reserved.
				ServerSocket s = new ServerSocket(port);
				found = true;
				s.close();
				break;
			} catch (IOException ioe) {
				if (found) {
					throw ioe;
				}
			}
		}
		
		if (!found) {
			throw new RuntimeException("No free port found between " + minPort
					+ " and " + maxPort);
		}
		
		return port;
	}
	
	public int startCheckPort() 
		throws IOException 
	{
		int port = getFirstFreePort();
		// Both the config file and the parameter get the port before start, so the file already
		// holds it when the server process launches.
		updatePortInConfigFile(port);
		updateInstallParameter(port);
		
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Starting JChem Server at port " + port + "...");
		}

		start();
		
		return port;
	}
	
	public void start() throws IOException {
		jcartServerProcess = new ProcessHolder(Bootstrapper.serverControl("start"));
		jcartServerProcess.waitForAsynch();
	}
	
	public void stop() throws IOException {
		try {
			if (jcartServerProcess != null) {
				jcartServerProcess.destroy();
			}
		} catch (Throwable t) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(t.getMessage() + "\n" + LogUtil.stackTrace(t));
			}
		}
	}
	
	/**
	 * @return true if the server is running
	 */
	public boolean isRunning() throws InterruptedException {
		// The fixed five-second pause comes before the check, so a process that exits within that
		// time reports false.
		Thread.sleep(5000);
		
		return jcartServerProcess != null 
			&& !jcartServerProcess.isFinished();
	}
}
