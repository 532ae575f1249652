package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.tunnel.SearchInfo;

import java.rmi.RemoteException;

public class JchemSearchImpl implements JchemSearch {

    public TableScanResult search(SearchInfo si) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public int getHitCount(SearchInfo si) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public long searchReturnSearchId(SearchInfo si) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public int[] getNextHits(long key) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public void disposeSearch(long key) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public String[] hitColorAndAlign(SearchInfo si, String sql, String whereClause) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
