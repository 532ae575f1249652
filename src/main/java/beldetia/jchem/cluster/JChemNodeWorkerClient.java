/*
 * Single-method contract for disposing of an object, which may fail with RemoteException.
 */
package beldetia.jchem.cluster;

import java.rmi.RemoteException;

public interface JChemNodeWorkerClient {

	public void dispose() throws RemoteException;

}
