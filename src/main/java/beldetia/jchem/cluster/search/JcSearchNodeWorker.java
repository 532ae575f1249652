/*
 * Remote search worker: a client sets a query molecule and search type, tests structure strings
 * with isMatching, then calls dispose.
 */
package beldetia.jchem.cluster.search;

import beldetia.struc.Molecule;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JcSearchNodeWorker extends Remote {

	public boolean isMatching(String structure)
		throws RemoteException;
		
	public void setQuery(Molecule query)
		throws RemoteException;
	
	public void setSearchType(int searchType)
		throws RemoteException;
	
	public void dispose()
		throws RemoteException;
		
}
