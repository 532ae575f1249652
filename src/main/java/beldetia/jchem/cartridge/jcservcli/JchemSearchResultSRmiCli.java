/*
 * Runs a search on the remote JchemSearchServer object and fetches hits using the search id it
 * returns. If a remote call fails with NoSuchObjectException, the remote reference cache is
 * cleared, the server is looked up again and the call is retried once. Other remote exceptions,
 * and a failure of the retry, reach the caller. dispose asks the server to drop the search.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

public class JchemSearchResultSRmiCli implements TableScanResult {

    private static JCartLogger logger = JCartLogger.getLogger(JchemSearchResultSRmiCli.class);

    private JchemSearch remoteJcSearch;
    /**
     * Search id given by the server; every later call names the search by it.
     */
    private long id;

    public JchemSearchResultSRmiCli(SearchInfo searchInfo)
        throws UnknownHostException, IOException, Exception {

        remoteJcSearch =
            (JchemSearch) RmiDirectory.getServer("JchemSearchServer");
        try {
            id = remoteJcSearch.searchReturnSearchId(searchInfo);
        } catch (RemoteException re) {
            checkRemoteException(re);
            // Second and final attempt; a RemoteException here leaves the constructor.
            id = remoteJcSearch.searchReturnSearchId(searchInfo);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed using " + remoteJcSearch);
        }
    }

    /**
     * Disposes the search on the server.
     */
    public void dispose()
         throws RemoteException {
        try {
            remoteJcSearch.disposeSearch(id);
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public int[] getNextHits() throws java.rmi.RemoteException {
        try {
            return remoteJcSearch.getNextHits(id);
        } catch (RemoteException re) {
            checkRemoteException(re);
            // Retried at most once; if the retry fails, its RemoteException goes to the caller.
            return remoteJcSearch.getNextHits(id);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    private void checkRemoteException(RemoteException re)
         throws RemoteException {
        if (logger.isDebugEnabled()) {
            logger.debug("handleRemoteException: " + remoteJcSearch + ": " +
                         re.toString());
        }
        // Only NoSuchObjectException followed by a successful lookup is absorbed; the caller then
        // makes its single retry.
        if (re instanceof NoSuchObjectException && reInitRemoteJcSearch()) {
            // reinitialized, the caller may retry
        } else {
            throw re;
        }
    }

    /**
     * Returns false when the fresh lookup throws, leaving remoteJcSearch unchanged.
     */
    private boolean reInitRemoteJcSearch() {
        if (logger.isInfoEnabled()) {
            logger.info("Trying to reinitialize remoteJcSearch...");
        }
        try {
            RmiDirectory.clearRemoteRefCache();
            remoteJcSearch =
                (JchemSearch) RmiDirectory.getServer("JchemSearchServer");
            if (logger.isInfoEnabled()) {
                logger.info("remoteJcSearch reinitialized.");
            }
            return true;            
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
