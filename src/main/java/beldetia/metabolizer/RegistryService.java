package beldetia.metabolizer;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * This class is a singleton class, wrapps the RMI registry in it, and has one method to create it.
 * @see java.rmi.registry.Registry
 */
public class RegistryService {
    private static RegistryService registryService = new RegistryService();
    private Registry registry = null;

    private RegistryService() {
    }

    /**
     * Creates a new registry
     *
     * @param port the port numer where we would like to start the registry
     * @throws RemoteException if remote exception occurs
     */
    public void createRegistry(int port) throws RemoteException {
        // Only the first call creates a registry; later calls ignore their port, even a different
        // one. This check is unsynchronized.
        if (registry == null) {
            registry = LocateRegistry.createRegistry(port);
        }

    }

    /**
     * Returns the <code>RegistryService</code> class instance.
     *
     * @return RegistryService instance
     */
    public static RegistryService getInstance() {
        return registryService;
    }
}
