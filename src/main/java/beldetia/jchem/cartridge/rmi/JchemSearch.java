/*
 * Declares the remote search service that clients obtain from the directory. search returns a
 * remote TableScanResult to page through, while searchReturnSearchId returns a plain long instead.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.SearchInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provides cartridge search services.
 */
public interface JchemSearch extends Remote {

    /**
     * Allows the execution of a cartridge search.
     */
    public TableScanResult search(SearchInfo si)
                                  throws RemoteException;
    
    public int getHitCount(SearchInfo si)
                                      throws RemoteException;
    
    public long searchReturnSearchId(SearchInfo si)
                                       throws RemoteException;
    
    /**
     * Hits are read by a long key, not through a remote result object, so the key-based calls pair
     * with searchReturnSearchId.
     */
    public int[] getNextHits(long key)
                                throws RemoteException;
    
    public void disposeSearch(long key)
                            throws RemoteException;
    
    public String[] hitColorAndAlign(SearchInfo si,
                                  String sql,
                               String whereClause)
                           throws RemoteException;
}
