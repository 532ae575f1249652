package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote cursor over reaction products; callers should call dispose when finished.
 */
public interface ReactProducts extends Remote {

    /**
     * Collects the next products of the reaction.
     * @return The next products.
     * @throws RemoteException in case of any remote call failure
     */
    public String[] getNextProducts() throws RemoteException;
    
    /**
     * Disposes all resources allocated for this query.
     * @throws RemoteException in case of any remote call failure
     */
    public void dispose() throws RemoteException;
}
