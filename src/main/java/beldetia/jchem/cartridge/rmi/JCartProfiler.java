package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * JCartridge profiler service interface declaration.
 */
public interface JCartProfiler extends Remote {
    
    /**
     * Starts a named profiling session.
     * 
     * @return The profiling session ID.
     */
    public long startProfiling(String profilingName) throws RemoteException;
    
    /**
     * Stops a profiling session.
     * 
     * @param reqId The profiling session ID.
     * @param profilingInfo The profiling information of the caller.
     * @return The info of the profiling as a byte array.
     */
    public byte[] stopProfiling(Long reqId, byte[] profilingInfo) throws RemoteException;
  
    /**
     * Creates the host environment description.
     * 
     * @return The host environment.
     */
    public HostEnv createHostEnv() throws RemoteException;

    /**
     * Creates the jcsrvprofile description.
     * It contains informations about the server.
     * 
     * @return The jcsrvprofile server information.
     */
    public JcsrvHost createJcsrvHost() throws RemoteException;

}
