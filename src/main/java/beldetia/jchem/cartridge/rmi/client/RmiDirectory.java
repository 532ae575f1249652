package beldetia.jchem.cartridge.rmi.client;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.jcservcli.TunnletCli;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.server.RMIClientSocketFactory;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class to get a named service from the RMI directory.
 * It caches the directory and the service references.
 */
public class RmiDirectory {

	private static final JCartLogger logger = JCartLogger
			.getLogger(RmiDirectory.class);

	/** Descriptor of the RMI server. */
	private static RmiServerDesc rmiServerDesc;

	private static Directory directory;

	private static Map cache = new HashMap();

	private static List tunnlets = new LinkedList();

	private static int tunnelSocketTimeout = -1;

	/**
	 * Locates the JChem RMI directory. Uses the directory of the current JVM
	 * if available, otherwise the connection data stored as master property.
	 * 
	 * @return The jchem directory remote object.
	 * @throws Exception
	 *             if there is any connection problem.
	 */
	public static Directory locate() throws Exception {
		// The directory is cached in a static field; later calls reuse it until
		// clearRemoteRefCache resets it.
		if (directory != null) {
			return directory;
		} else {
			// A directory in the same JVM is preferred, so no socket is opened when the server
			// runs locally.
			directory = locateInJvm();
			if (directory != null) {
				return directory;
			}
		}

		// This returns null when no master property is set, and the error message below then fails
		// with a NullPointerException.
		RmiServerDesc rmiServerDesc = getRmiServerDesc();
		try {
			return locate(rmiServerDesc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Problem connecting to JChemServer: rmi://"
					+ rmiServerDesc.host + ":" + rmiServerDesc.port + ": "
					+ e.getMessage());
		}
	}

	/**
	 * Locates the JChem RMI directory with the specified connection data.
	 * 
	 * @param rmiServerDesc
	 *            Specifies the host and port number.
	 * @return The RMI directory.
	 */
	public static Directory locate(RmiServerDesc rmiServerDesc)
			throws Exception {
		// A read timeout of 0 means the socket read waits without limit.
		return locate(rmiServerDesc, 0);
	}

	public static Directory locate(RmiServerDesc rmiServerDesc, int readTimeOut)
			throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("locate(): directory=" + directory);
		}
		if (directory == null) {
			Directory tmpRef = null;
			// The directory reference is read as a serialized object straight from a plain socket,
			// not through an RMI registry lookup.
			Socket s = new Socket(rmiServerDesc.host, rmiServerDesc.port);
			s.setSoTimeout(readTimeOut);
			try {
				ObjectInputStream ois = new ObjectInputStream(s
						.getInputStream()) {
					// Only remote reference classes may be deserialized, so the stream cannot
					// create other object types.
					protected Class resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						Class c = super.resolveClass(desc);
						if (!isRemoteRefClass(c)) {
							throw new InvalidClassException(desc.getName(),
									"not allowed in a directory reference");
						}
						return c;
					}

					// Dynamic proxies are accepted only when every interface they implement
					// extends Remote.
					protected Class resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						Class c = super.resolveProxyClass(interfaces);
						Class[] ifs = c.getInterfaces();
						for (int i = 0; i < ifs.length; i++) {
							if (!Remote.class.isAssignableFrom(ifs[i])) {
								throw new InvalidClassException(ifs[i]
										.getName(),
										"not allowed in a directory reference");
							}
						}
						return c;
					}
				};
				tmpRef = (Directory) ois.readObject();
			} finally {
				// The socket is only needed to read the stub; later calls go through the stub's
				// own connections.
				s.close();
			}

			// The version is checked before caching, so a mismatching server is never stored as
			// the directory.
			tmpRef.checkVersion(JFunctions.getJChemVersion());
			if (logger.isDebugEnabled()) {
				logger.debug("locate(): version checked");
			}
			directory = tmpRef;
		}
		return directory;
	}

	/**
	 * Gets a named service.
	 * 
	 * @param name
	 *            The name of the service.
	 * @return The remote reference.
	 * @throws Exception
	 *             if the service cannot be retrieved.
	 */
	public static Remote getServer(String name) throws Exception {
		// Service references are cached by name and are never refreshed, except by
		// clearRemoteRefCache.
		Remote r = (Remote) cache.get(name);
		if (r == null) {
			r = locate().get(name);
			cache.put(name, r);
		}
		return r;
	}

	private static boolean isRemoteRefClass(Class c) {
		// Stubs, dynamic proxies and client socket factories make up a serialized remote
		// reference.
		return Remote.class.isAssignableFrom(c) || c == Proxy.class
				|| RMIClientSocketFactory.class.isAssignableFrom(c);
	}

	public static RmiServerDesc getRmiServerDesc() throws Exception {
		if (rmiServerDesc == null) {
			// The connection string is read from the master property with the key suffix ".1".
			String connectString = JcMetaDataFunctions.getMasterProperty(
					DbContext.getCartOwnerSchema(), RmiServerDesc.MASTERPROPERTY_KEY+".1");
			if (connectString == null) {
				return null;
			}
			rmiServerDesc = new RmiServerDesc(connectString);
		}
		return rmiServerDesc;
	}

	private static Directory locateInJvm() throws ClassNotFoundException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		try {
			Class clazz = Class
					.forName("beldetia.jchem.cartridge.rmi.impl.DirectoryImpl");
			// Loaded by reflection, so the client works even when the server implementation is not
			// on the classpath.
			Method m = clazz.getMethod("getInstance", (Class[]) null);
			return (Directory) m.invoke(null, (Object[]) null);
		} catch (ClassNotFoundException cnfe) {
			return null;
		}
	}

	/**
	 * Clears the cache of RMI references.
	 */
	public static void clearRemoteRefCache() {
		if (logger.isDebugEnabled()) {
			logger.debug("clearing directory cache...");
		}
		// Clears the directory, the service references and the server description so the next call
		// reconnects; pooled tunnlets and the socket timeout are kept.
		directory = null;
		cache.clear();
		rmiServerDesc = null;
		if (logger.isDebugEnabled()) {
			logger.debug("directory cache cleared, directory=" + directory);
		}
	}

	
	/**
	 * Reuses a pooled tunnlet when one is available, otherwise opens a new one to the tunnel port
	 * of the directory host.
	 */
	public static TunnletCli getTunnlet() throws Exception {
	    if (tunnlets.size() == 0) {
	    	int tport = RmiDirectory.locate().getTunnelPort();
	    	RmiServerDesc desc = getRmiServerDesc();
	    	// A directory found in this JVM without a master property is served locally.
	    	String host = desc != null ? desc.host
	    			: InetAddress.getByName(null).getHostAddress();
	    	return new TunnletCli(host, tport);
	    }
	    return (TunnletCli)tunnlets.remove(0);
	}
		
	/**
	 * Returns a tunnlet to the pool for reuse by getTunnlet.
	 */
	public static void recycle(TunnletCli tc) { tunnlets.add(tc); }
	
	public static int getTunnelSocketTimeout() throws Exception {
		// -1 marks the value as not yet fetched; it is fetched once and then kept.
		if (tunnelSocketTimeout == -1) {
			tunnelSocketTimeout = RmiDirectory.locate().getTunnelSocketTimeout();
		}
		return tunnelSocketTimeout;
	}

}
