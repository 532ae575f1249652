package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Evaluates chemical terms on the server.
 */
public interface Evaluator extends Remote {
    
    /**
     * Evaluates the chemical term on the input to a numeric result.
     * @param input The input structure.
     * @param framework The framework used in the evaluation.
     * @param termEx The chemical term.
     * @return The string representation of the result.
     * @throws RemoteException in case of errors.
     */
    public String evaluateToNumeric(
        String input,
        String framework,
        String termEx)
                               throws RemoteException;
    
    /**
     * Evaluates the chemical term on the input.
     * @param input The input structure.
     * @param framework The framework used in the evaluation.
     * @param termEx The chemical term.
     * @return The string representation of the result.
     * @throws RemoteException in case of errors.
     */
    public String evaluate(
        String input,
        String framework,
        String termEx)
                               throws RemoteException;
    
    /**
     * Evaluates the chemical term on the input. See {@link #evaluate(String, String, String)}.
     * @param input The input structure.
     * @param framework The framework used in the evaluation.
     * @param termEx The chemical term.
     * @return The results as a string array.
     * @throws RemoteException in case of errors.
     */
    public String[] evaluateToArray(
        String input,
        String framework,
        String termEx)
                               throws RemoteException;
}
