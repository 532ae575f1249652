package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Handles administration interface commands.
 */
public interface Admin extends Remote {
    
    /**
     * Executes the given command after checking the password.
     *
     * @throws WrongPassword if the password is not correct.
     */
    public void execute(char[] password, String command)
                                        throws RemoteException, WrongPassword;
}
