package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.interop.core.search.QueryHandler;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The hits of a running search, handed out in the chunks its query handler delivers them.
 */
public class JchemSearchResultImpl implements TableScanResult {

    private static final Log log = LogFactory.getLog(JchemSearchResultImpl.class);

    private QueryHandler queryHandler;

    public JchemSearchResultImpl(QueryHandler queryHandler) {
        this.queryHandler = queryHandler;
    }

    public int[] getNextHits() throws RemoteException {
        try {
            return queryHandler.getNextHits();
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public void dispose() throws RemoteException {
        RmiImplUtil.unexport(this);
        try {
            queryHandler.stop();
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
        }
    }
}
