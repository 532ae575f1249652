/*
 * Declares one remote call that maps three strings to one string.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UserDefFunc extends Remote {
    public String single(String userData, String userDef, String userOpt) throws RemoteException;
}
