package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Carries the result of the table scanning process.
 * The hits can be retrieved by calling <tt>getNextHits()</tt>.
 */
public interface TableScanResult extends Remote {
    
    /**
     * Retrieves the next hits of the scanned table.
     * @return The next hits.
     * @throws RemoteException in case of error communicating with RMI server.
     */
	
    public int[] getNextHits() throws RemoteException;
	
	/**
	 * Disposes all objects allocated during the scanning/search process.
	 * This method should be called when the result is not needed anymore.
	 */
	public void dispose() throws RemoteException;

}
