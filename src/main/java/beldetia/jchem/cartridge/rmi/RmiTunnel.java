package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Processes requests sent through the tunnel.
 */
public interface RmiTunnel extends Remote {
    
    /**
     * Processes the request.
     * @param req The request object.
     * @return The response object related to the request.
     */
    public Object process(Object req) throws RemoteException;
    
    /**
     * Flushes the jdbc connection cache specified by the connection data in {@link beldetia.jchem.cartridge.tunnel.UserInfo}.
     */
    public void flushConnectionCache(UserInfo userInfo) throws RemoteException;
    
}
