package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.MolSearch;

import java.rmi.RemoteException;

public class MolSearchImpl implements MolSearch {

    public int matchCount(String queryStructure, String target, String options, boolean timeout,
            String t, boolean extraProc, String queryFormat, boolean isFirst, boolean noMt)
            throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
