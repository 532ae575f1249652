package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

import java.rmi.RemoteException;

public class EvalTableScannerImpl implements EvalTableScanner {

    public TableScanResult scan(TableScanInfo scanInfo, int noOfAdApplication) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public int getHitCount(EvalChemTermInfo evalInfo) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
