package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.rmi.RemoteException;

public class DmlImpl implements Dml {

    public InsertRespData createInsertData(InsertReqData req) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public InsertRespData[] createMultiInsertData(InsertReqData req) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
