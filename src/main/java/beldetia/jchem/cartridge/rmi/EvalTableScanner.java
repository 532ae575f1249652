package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Scans a table while evaluating chemical terms.
 */
public interface EvalTableScanner extends Remote {
    
    /**
     * Performs the scanning of the specified table.
     * 
     * @param scanInfo The information needed by the scanning.
     * @return The {@link TableScanResult} object represents the result of the scanning process.
     */
    public TableScanResult scan(TableScanInfo scanInfo, int noOfAdApplication)
                                                throws RemoteException;
    
    /**
     * Counts the hits for the given chemical term evaluation, without returning the hits
     * themselves; throws RemoteException on remote failure.
     */
    public int getHitCount(EvalChemTermInfo evalInfo)
                                          throws RemoteException;
}
