package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.servlets.react.JCartReactOption;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.servlets.react.cache.CachedReactData;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The products of a running reaction, handed out in chunks from the queue its streaming consumer
 * fills; the reaction data taken from the cache goes back to it on dispose.
 */
public class ReactProductsImpl implements ReactProducts {

    private static final Log log = LogFactory.getLog(ReactProductsImpl.class);

    private CachedReactData rData;

    private JCartReactor reactor;

    private LinkedBlockingQueue lbq = new LinkedBlockingQueue();

    private int maxProducts;

    private boolean done;

    ReactProductsImpl(String reaction, String[] reactants, String options, boolean oldJcReact,
            boolean separateOutMols, String userId, int maxProducts) throws Exception {
        this.maxProducts = maxProducts;
        CxOptions cxOptions = new CxOptions(JCartReactOption.getNames(), options);
        rData = ReactDataCache.getInstance().popReactData(reaction, cxOptions, userId);
        // unused reactant parameters are null
        ArrayList rtantParamList = new ArrayList();
        for (int i = 0; i < reactants.length; i++) {
            if (reactants[i] != null) {
                rtantParamList.add(reactants[i]);
            }
        }
        try {
            reactor = new JCartReactor(reaction, rData, rtantParamList, cxOptions, separateOutMols, userId, lbq,
                    oldJcReact);
            reactor.start();
        } catch (Exception e) {
            disposeUc();
            throw e;
        }
    }

    public String[] getNextProducts() throws RemoteException {
        try {
            return getNextProductsUc();
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    /**
     * Waits for at most maxProducts products, fewer only at the end of the reaction.
     * @return the products, or null when there are no more
     */
    String[] getNextProductsUc() throws Throwable {
        ArrayList products = new ArrayList();
        while (!done && products.size() < maxProducts) {
            Object o = lbq.take();
            if (o == JCartReactor.POISON) {
                done = true;
            } else if (o instanceof ExecutionException) {
                // a processor's failure, which JCartReactor wraps into an Exception
                throw ((Throwable) o).getCause().getCause();
            } else if (o instanceof Throwable) {
                throw (Throwable) o;
            } else {
                products.add(o);
            }
        }
        return products.isEmpty() ? null : (String[]) products.toArray(new String[products.size()]);
    }

    public void dispose() throws RemoteException {
        try {
            disposeUc();
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
        }
    }

    void disposeUc() throws Exception {
        try {
            if (reactor != null) {
                reactor.stop();
            }
        } finally {
            // stop() waits for the processor, so the reaction data is no longer in use
            if (rData != null) {
                ReactDataCache.getInstance().pushReactData(rData);
                rData = null;
            }
            RmiImplUtil.unexport(this);
        }
    }
}
