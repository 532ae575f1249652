package beldetia.jchem.cartridge.rmi.client;

/**
 * Describes the location of the RMI server.
 * The connection description string provides the connection data:
 * [host:port]. Default value is <tt>localhost:1099</tt>.
 */
public class RmiServerDesc {
    
    /** MasterProperty key to get the connection description from the database. */
    public static final String MASTERPROPERTY_KEY = "rmi.server";
	
	/** Host name of the directory service. */
	public String host = "localhost";
	
	/** Port number of the directory service. */
	public int port = 1099;
	
	/**
	 * Parses "host:port"; for example "db1:2000" sets host db1 and port 2000, and "db1" or "db1:"
	 * keeps port 1099.
	 */
	public RmiServerDesc(String rmiConnectionString) {
		int colon = rmiConnectionString.indexOf(':');
		if (colon == -1) {
			this.host = rmiConnectionString;
		} else {
			this.host = rmiConnectionString.substring(0, colon);
			String portStr = rmiConnectionString.substring(colon + 1);
			if (portStr.length() > 0) {
				// A port that is not a number throws NumberFormatException.
				this.port = Integer.parseInt(portStr);
			}
		}
	}

}
