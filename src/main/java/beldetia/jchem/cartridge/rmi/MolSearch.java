/*
 * Declares one remote structure-matching call used during searches.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Helps in the optimization of structure searches.
 */
public interface MolSearch extends Remote {
    /**
     * Takes five strings and four boolean flags, and returns an int count.
     */
    public int matchCount(String queryStructure,
						  String target,
						  String options, 
						  boolean timeout,
						  String t,
						  boolean extraProc,
						  String queryFormat,
						  boolean isFirst,
						  boolean noMt)
						  throws RemoteException;
}
