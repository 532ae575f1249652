package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.sockprot.SocketTunnelDispatcherL1;
import beldetia.jchem.cartridge.util.Environment;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The directory of the cartridge server: hands out its services by the names in
 * {@link Directory}. In the server they are exported by {@link #export}, so a remote caller gets
 * stubs; in the same JVM (RmiDirectory.locateInJvm) the objects are used directly.
 */
public class DirectoryImpl implements Directory {

    private static final Logger logger = Logger.getLogger(DirectoryImpl.class.getName());

    private static DirectoryImpl instance;

    private final Map services = new HashMap();

    public static synchronized DirectoryImpl getInstance() {
        if (instance == null) {
            instance = new DirectoryImpl();
        }
        return instance;
    }

    private DirectoryImpl() {
        services.put(ADMIN_SERVER, new AdminImpl());
        services.put(DML_SERVER, new DmlImpl());
        services.put(MOLSEARCH_SERVER, new MolSearchImpl());
        services.put(EVALUATOR_SERVER, new EvaluatorImpl());
        services.put(MISCELLANIOUS_SERVER, new MiscellaniousImpl());
        services.put(JCHEMSEARCH_SERVER, new JchemSearchImpl());
        services.put(EVALTABLESCANNER_SERVER, new EvalTableScannerImpl());
        services.put(REACTOR_SERVER, new JcReactImpl());
        services.put(TUNNEL, new RmiTunnelImpl());
        services.put(PROFILER, new JCartProfilerImpl());
        services.put(USERDEFFUNC_SERVER, new UserDefFuncImpl());
    }

    /** Exports the directory and its services. */
    void export() throws RemoteException {
        RmiImplUtil.export(this);
        for (Iterator it = services.values().iterator(); it.hasNext();) {
            RmiImplUtil.export((Remote) it.next());
        }
    }

    void unexport() {
        RmiImplUtil.unexport(this);
        for (Iterator it = services.values().iterator(); it.hasNext();) {
            RmiImplUtil.unexport((Remote) it.next());
        }
    }

    public Remote get(String serviceName) throws RemoteException {
        Remote service = (Remote) services.get(serviceName);
        if (service == null) {
            RmiImplUtil.handleError(logger, new IllegalArgumentException("No such service: " + serviceName));
        }
        return service;
    }

    public void checkVersion(String version) throws RemoteException {
        if (!VersionInfo.JCHEM_VERSION.equals(version)) {
            throw new VersionMismatchException("JChem version mismatch: version in Oracle: " + version
                    + ", RMI server version: " + VersionInfo.JCHEM_VERSION);
        }
    }

    public String getEnvironment(String name) throws RemoteException {
        try {
            return Environment.getInstance().getDescription(name);
        } catch (Throwable t) {
            RmiImplUtil.handleError(logger, t);
            return null;
        }
    }

    public int getTunnelPort() throws RemoteException {
        return SocketTunnelDispatcherL1.getInstance().getPort();
    }

    public int getTunnelSocketTimeout() throws RemoteException {
        return SocketTunnelDispatcherL1.getInstance().getSoTimeout();
    }
}
