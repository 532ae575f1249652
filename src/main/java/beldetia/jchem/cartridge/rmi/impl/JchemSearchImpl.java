package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerCreator;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.interop.core.InteropJChemSearch;
import beldetia.jchem.interop.core.search.JChemSearchOptionsAdapter;
import beldetia.jchem.interop.core.search.QueryHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cartridge searches: a search runs on a query handler, as over the socket tunnel, and its hits
 * are handed out by an exported result or, for searchReturnSearchId, by the key it is kept under.
 */
public class JchemSearchImpl implements JchemSearch {

    private static final Log log = LogFactory.getLog(JchemSearchImpl.class);

    private final Map<Long, JchemSearchResultImpl> searches = new ConcurrentHashMap<Long, JchemSearchResultImpl>();
    private final AtomicLong lastKey = new AtomicLong();

    public TableScanResult search(SearchInfo si) throws RemoteException {
        try {
            return (TableScanResult) RmiImplUtil.export(start(si));
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public int getHitCount(SearchInfo si) throws RemoteException {
        try {
            return getHitCountUc(si);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return 0;
        }
    }

    public long searchReturnSearchId(SearchInfo si) throws RemoteException {
        try {
            JchemSearchResultImpl result = start(si);
            long key = lastKey.incrementAndGet();
            searches.put(key, result);
            return key;
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return 0;
        }
    }

    public int[] getNextHits(long key) throws RemoteException {
        return getSearch(key, false).getNextHits();
    }

    public void disposeSearch(long key) throws RemoteException {
        getSearch(key, true).dispose();
    }

    /**
     * Colors and aligns the rows of the given rowids (separated by commas) as hits of the search,
     * one structure for each rowid, in their order.
     */
    public String[] hitColorAndAlign(SearchInfo si, String rowids, String hitColorAlignOptions)
            throws RemoteException {
        try {
            return hitColorAndAlignUc(si, rowids.split(","), hitColorAlignOptions);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    private JchemSearchResultImpl start(SearchInfo si) throws Exception {
        QueryHandler qh = QueryHandlerCreator.create(si);
        JchemSearchResultImpl result = new JchemSearchResultImpl(qh);
        qh.start();
        return result;
    }

    private int getHitCountUc(SearchInfo si) throws Exception {
        QueryHandler qh = QueryHandlerCreator.create(si);
        qh.start();
        try {
            int count = 0;
            for (int[] hits = qh.getNextHits(); hits != null; hits = qh.getNextHits()) {
                count += hits.length;
            }
            return count;
        } finally {
            qh.stop();
        }
    }

    private JchemSearchResultImpl getSearch(long key, boolean remove) throws RemoteException {
        JchemSearchResultImpl result = remove ? searches.remove(key) : searches.get(key);
        if (result == null) {
            RmiImplUtil.handleError(log, new IllegalArgumentException("No search with id " + key));
        }
        return result;
    }

    /**
     * Runs the search on the rows only, so that the searcher knows the query and the table, then
     * takes the rows as hit molecules from it: colored and aligned where the query is found.
     */
    private String[] hitColorAndAlignUc(SearchInfo si, String[] rowids, String hitColorAlignOptions)
            throws Exception {
        String baseTable = si.getBaseSchemaName() + "." + si.getBaseTableName();
        String idxTable = si.getIndexTableQName();
        boolean isJChemTable = baseTable.equalsIgnoreCase(idxTable);
        QueryHandlerCreator.checkLicense(si);
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(si);
        try {
            int[] cdIds = new int[rowids.length];
            PreparedStatement ps = ch.getConnection().prepareStatement("SELECT cd_id FROM " + idxTable
                    + " WHERE " + (isJChemTable ? "ROWID" : "rid") + " = ?");
            try {
                for (int i = 0; i < rowids.length; i++) {
                    ps.setString(1, rowids[i].trim());
                    ResultSet rs = ps.executeQuery();
                    if (!rs.next()) {
                        throw new IllegalArgumentException("No row in " + idxTable + " for rowid " + rowids[i]);
                    }
                    cdIds[i] = rs.getInt(1);
                    rs.close();
                }
            } finally {
                ps.close();
            }
            JChemSearch jcSearch = isJChemTable ? new JChemSearch() : new JChemSearch(baseTable, si.getIndexedColumn());
            jcSearch.setStructureTable(idxTable);
            jcSearch.setConnectionHandler(ch);
            JChemSearchOptions searchOptions = new JChemSearchOptions();
            new JChemSearchOptionsAdapter().setOptions(searchOptions, si.getSearchOptions());
            jcSearch.setSearchOptions(searchOptions);
            jcSearch.setFilterIDList(cdIds.clone());
            jcSearch.setQueryStructure(si.getQuery());
            jcSearch.run();
            HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
            InteropJChemSearch.setOptions(options, hitColorAlignOptions);
            Molecule[] mols = jcSearch.getHitsAsMolecules(cdIds, options, null, null);
            String[] result = new String[mols.length];
            for (int i = 0; i < mols.length; i++) {
                result[i] = mols[i] == null ? null : mols[i].toFormat("mrv");
            }
            return result;
        } finally {
            ch.close();
        }
    }
}
