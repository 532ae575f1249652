package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.ReactProducts;

import java.rmi.RemoteException;

public class JcReactImpl implements JcReact {

    public ReactProducts react(String rspec, String[] molecules, String afmtr, boolean robust, boolean getIso,
            String cols, int maxProducts) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public String reactSimple(String rspec, String[] molecules, String afmtr, boolean robust, String cols)
            throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
