package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;

import java.util.ArrayList;

/**
 * Finds the first available JChemServer end point. Its underlying cache is shared by the threads in
 * this JVM.
 *
 */
public class ServiceEndPointLocator {

/** The name of master property where we store the URLs of service end points. */
	public static final String MASTER_PROPERTY_KEY = "jchem.service.endPoint.url";
	
	/**
	 * Lazily created without synchronization, so concurrent first calls may build separate
	 * instances.
	 */
	private static ServiceEndPointLocator instance;
	
	private String jcartOwnerSchema;
	private ArrayList srvEndPointCache = new ArrayList();
	
	/**
	 * Number of ms after which the end points should be read from the db.
	 */
	private long endPointsRefreshIval = 10*60*1000;
	
	/**
	 * Time of last getEndPoint() call in ms.
	 */
	private long lastCall = 0;

	public ServiceEndPointLocator() throws Exception {
		this.jcartOwnerSchema = DbContext.getCartOwnerSchema();
	}
	
	/**
	 * Reads service end points and stores them in the member variable srvEndPointCache.
	 */
	private void readServiceEndPoints() throws Exception {
		srvEndPointCache.clear();
		// end point indexes start at 1
		for (int ix = 1; ix < Integer.MAX_VALUE; ix++) {
			// Indexes are read in sequence until the first missing property, so a gap hides every
			// later end point.
			String endPoint = readServiceEndPoint(ix);
			if (endPoint == null) {
				break;
			}
			// The cache is cleared before each read, so it holds only the current end points.
			srvEndPointCache.add(new ServiceEndPoint(endPoint));
		}
	}
	
	private String readServiceEndPoint(int ix) throws Exception {
		return JcMetaDataFunctions.getMasterProperty(jcartOwnerSchema, MASTER_PROPERTY_KEY + "." + ix);
	}
	

	/**
	 * Checks which server is still up and running. If no server is available
	 * then returns null.
	 */
	public ServiceEndPoint getEndPoint() throws Exception {
		
		long now = System.currentTimeMillis();
		// lastCall starts at 0, so the first call always reads the end points.
		if (now - lastCall >= endPointsRefreshIval) {
			readServiceEndPoints();
			// lastCall moves only when the end points are read, so a refresh happens once per interval.
			lastCall = now;
		}
		
		ServiceEndPoint endPoint = null;
		
		// now loop through the available server list
		for (int ix = 0; ix < srvEndPointCache.size(); ix++) {
			endPoint = (ServiceEndPoint)srvEndPointCache.get(ix);
			
			// The first end point in cache order whose status is true is returned.
			if (endPoint.isStatus()) {
				return endPoint;
			}
		}
		
		return null;
	}
	
	public ServiceEndPoint fallback() {
		// Throws IndexOutOfBoundsException when no end point was ever read.
		return (ServiceEndPoint)srvEndPointCache.get(0);
	}
	
	
	public static ServiceEndPointLocator getInstance() {
		if (instance == null) {
			try {
				instance = new ServiceEndPointLocator();
			} 
			catch (Exception e) {
				e.printStackTrace();
				
				throw new RuntimeException(e.getMessage());
			}
		}
		
		return instance;
	}
}
