/*
 * Exported RMI object that creates remote search workers on request and keeps each one in a shared
 * list until it is removed. A worker's dispose() calls back into remove(), which drops it from the
 * list and unexports it; shutdownWorkers() disposes every listed worker this way. All list changes
 * run under this object's monitor.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.jchem.cluster.util.Trace;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JcSearchNodeImpl 
    extends 
        UnicastRemoteObject
    implements JcSearchNode {

    public final List workers = new LinkedList();
        
    public JcSearchNodeImpl() throws RemoteException  {
    }
    
    public synchronized JcSearchNodeWorker createWorker() throws RemoteException {
        try {
            JcSearchNodeWorkerImpl worker = new JcSearchNodeWorkerImpl(this);
            workers.add(worker);
            return worker;
        } catch (Throwable tbl) {
            // Any failure, including the worker's local implementation lookup, reaches the remote
            // caller wrapped as a RemoteException.
            throw new RemoteException("Error while creating worker", tbl);
        }
    }

    synchronized void remove(JcSearchNodeWorkerImpl worker) throws RemoteException {
        try {
            workers.remove(worker);
            // Passing true unexports the worker even if calls on it are still in progress.
            UnicastRemoteObject.unexportObject(worker, true);
        } catch (Throwable tbl) {
            throw new RemoteException("Error while creating worker", tbl);
        }
    }
    
    public synchronized void shutdownWorkers() throws RemoteException {
        Trace.info("Shutting down workers...");

        int count = 0;
        // dispose() removes the worker from the list, so iterate over a copy
        for (Iterator iterator = new ArrayList(workers).iterator(); iterator.hasNext();) {
            JcSearchNodeWorkerImpl workerImpl = (JcSearchNodeWorkerImpl) iterator.next();
            // dispose() re-enters remove() on this object; the monitor is reentrant, so the lock
            // held here does not block it.
            workerImpl.dispose();
            ++count;
        }
        Trace.info(count + " worker(s) shut down.");
    }
}
