package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provides the server side creation of data to be inserted into the database.
 */
public interface Dml extends Remote {
    
    /**
     * Creates data for insert.
     * @param req The request information.
     * @return The insert data.
     * @throws RemoteException in case of errors.
     */
    public InsertRespData createInsertData(InsertReqData req)
                                            throws RemoteException;
    
    /**
     * Creates data for multiple inserts.
     * @param req The request information.
     * @return The insert data.
     */
    public InsertRespData[] createMultiInsertData(InsertReqData req)
                                                    throws RemoteException;
}
