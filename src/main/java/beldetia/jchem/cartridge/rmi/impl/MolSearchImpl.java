package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.interop.core.InteropMolSearch;
import beldetia.reaction.Standardizer;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MolSearchImpl implements MolSearch {
    private static final Log log = LogFactory.getLog(MolSearchImpl.class);

    /**
     * The arguments in the callers' order (the interface's parameter names do not tell them).
     * For the "mtcnt;x" search type the count of matches is returned, for the others 1 for a
     * match and 0 otherwise.
     */
    public int matchCount(String searchTypeToken, String query, String stdrConfig,
            boolean queryStdrNeeded, String options, boolean absStereo, String target,
            boolean targetStdrNeeded, boolean calcTargetGenericTautomer) throws RemoteException {
        try {
            return matchCountUc(searchTypeToken, query, stdrConfig, queryStdrNeeded, options,
                    absStereo, target, targetStdrNeeded, calcTargetGenericTautomer);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return 0;
        }
    }

    private int matchCountUc(String searchTypeToken, String query, String stdrConfig,
            boolean queryStdrNeeded, String options, boolean absStereo, String target,
            boolean targetStdrNeeded, boolean calcTargetGenericTautomer) throws Exception {
        // Without a configuration the structures are only aromatized (TableInfo.standardize).
        Standardizer standardizer = null;
        if (stdrConfig != null) {
            standardizer = Pools.getCreateStandardizer(stdrConfig);
        }
        try {
            return new InteropMolSearch(searchTypeToken, query, standardizer, queryStdrNeeded,
                    options, absStereo).isMatching(target, targetStdrNeeded,
                    calcTargetGenericTautomer);
        } finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }
}
