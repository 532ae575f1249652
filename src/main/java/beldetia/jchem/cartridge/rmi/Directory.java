package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * JChemServer RMI Directory.
 */
public interface Directory extends Remote {
    
    /** Reference to the Admin service via directory. */
    public static final String ADMIN_SERVER = "AdminServer";
    /** Reference to the DML service via directory. */
    public static final String DML_SERVER = "DmlServer";
    /** Reference to the MolSearch service via directory. */
    public static final String MOLSEARCH_SERVER = "MolSearchServer";
    /** Reference to the Evaluator service via directory. */
    public static final String EVALUATOR_SERVER = "EvaluatorServer";
    /** Reference to the Miscellanious service via directory. */
    public static final String MISCELLANIOUS_SERVER =
                                                  "MiscellaniousServer";
    /** Reference to the JChemSearch service via directory. */
    public static final String JCHEMSEARCH_SERVER = "JchemSearchServer";
    /** Reference to the EvalTableScanning service via directory. */
    public static final String EVALTABLESCANNER_SERVER = "EvalTableScanner";
    /** Reference to the Reactor service via directory. */
    public static final String REACTOR_SERVER = "Reactor";
    /** Reference to the Tunnel server via directory. */
    public static final String TUNNEL = "Tunnel";
    /** Reference to the Profiler server via directory. */
    public static final String PROFILER = "Profiler";
    /** Reference to the userdeffunc service via directory. */
    public static final String USERDEFFUNC_SERVER = "UserDefFuncServer";
    
    /**
     * Gets a reference to a named service. These references can be used
     * to access the remote service.
     * @param serviceName The name of the service.
     * @return The reference to the service.
     */
    public Remote get(String serviceName) throws RemoteException;
    
    /**
     * Checks the compatibility of the client and server jchem version numbers.
     *
     * @param version The version number of the client.
     */
    public void checkVersion(String version) throws RemoteException;
    
    /**
     * Get the value of an environment variable.
     */
    public String getEnvironment(String name) throws RemoteException;
    
    /**
     * Returns the tunnel port number.
     */
    public int getTunnelPort() throws RemoteException;

    /**
     * Returns the socket timeout of the Tunnlet.
     */
    public int getTunnelSocketTimeout() throws RemoteException;

}
