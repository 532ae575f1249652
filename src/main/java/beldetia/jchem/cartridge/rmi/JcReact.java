package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote reaction service; products are returned either as a paged ReactProducts reference or as
 * one string.
 */
public interface JcReact extends Remote {

    /**
     * Allows the execution of a cartridge reaction.
     */
    public ReactProducts react(String rspec,
                               String[] molecules,
                               String afmtr,
                               boolean robust,
                               boolean getIso,
                               String cols,
                               int maxProducts)
                               throws RemoteException;
    
    /**
     * Allows the execution of a cartridge reaction
     * returning the result as a single string.
     */
    public String reactSimple(String rspec,
                            String[] molecules,
                            String afmtr,
                            boolean robust,
                            String cols)
						    throws RemoteException;
}
