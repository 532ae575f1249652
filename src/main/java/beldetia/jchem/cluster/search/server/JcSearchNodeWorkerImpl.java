/*
 * Remote search worker that forwards query, search type and match calls to a local implementation.
 * The local class name is read from a node property and falls back to TestLocalWorker; it is
 * loaded by name and instantiated once per worker. dispose() hands the worker back to its owning
 * node.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class JcSearchNodeWorkerImpl
    extends 
        UnicastRemoteObject
    implements JcSearchNodeWorker {

    public static final Class DEFAULT_LOCAL_WORKER_IMPL_CLASS = TestLocalWorker.class;
    
    private static int idCounter = 0;
    
    private int id;

    private JcSearchNodeImpl node;

    private LocalJcSearchWorker local;

    public JcSearchNodeWorkerImpl(JcSearchNodeImpl node) throws Exception {
        // Class-level lock keeps ids distinct when workers are built concurrently; the first
        // worker gets 1.
        synchronized (getClass()) {
            id = ++idCounter;
        }
        this.node = node;
        // A failed lookup or instantiation aborts construction, so no half-built worker is
        // registered.
        local = createLocalWorkerImpl();
    }
    
    /** 
     * @see beldetia.jchem.cluster.search.JcSearchNodeWorker#dispose()
     */
    public void dispose() throws RemoteException {
         node.remove(this);
    }
    
    /** 
     * @see beldetia.jchem.cluster.search.JcSearchNodeWorker#isMatching(java.lang.String)
     */
    public boolean isMatching(String structure) throws RemoteException {
        return local.isMatching(structure);
    }

    /** 
     * @see beldetia.jchem.cluster.search.JcSearchNodeWorker#setQuery(beldetia.struc.Molecule)
     */
    public void setQuery(Molecule query) throws RemoteException {
        local.setQuery(query);
    }
    
    /** 
     * @see beldetia.jchem.cluster.search.JcSearchNodeWorker#setSearchType(int)
     */
    public void setSearchType(int searchType) throws RemoteException {
        local.setSearchType(searchType);
    }
        
    /**
     * @return the name of this worker.
     */
    private String getWorkerName() {
        return getClass().getName() + " - " + id;
    }

    private LocalJcSearchWorker createLocalWorkerImpl() throws Exception {
        Class clazz = getLocalWorkerImplClass();
        // The configured class needs an accessible no-argument constructor and must implement
        // LocalJcSearchWorker, or the cast fails.
        return (LocalJcSearchWorker) clazz.newInstance();
    }
    
    private Class getLocalWorkerImplClass() throws Exception {
        String propKey = "beldetia.jchem.cluster.search.local.worker.impl";
        String propValue = 
            NodeManager.getProperty(propKey, DEFAULT_LOCAL_WORKER_IMPL_CLASS.getName());
        // For example, an unset property yields the TestLocalWorker class name, which is loaded
        // here.
        return Class.forName(propValue);
    }
}
