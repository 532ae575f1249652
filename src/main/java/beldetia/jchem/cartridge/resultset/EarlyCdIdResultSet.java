/*
 * Streams search hits from a table scan result in blocks and serves them as rowid result sets.
 * Each constructor picks a TableScanResult source and then calls init() to fetch the first block.
 * The sources are a remote search (RMI, socket or SRMI, chosen from the search options), an
 * EvalTableScanner for chem term or user function evaluation, or a local perfect search. Each
 * block of cd ids from getNextHits() is wrapped in a CdIdResultSet, and getNrRemainingRowids()
 * fetches the next block once the current one is spent. A null block ends the stream: cleanup()
 * disposes the scan result and every later count is zero.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.CallCleanUp;
import beldetia.jchem.cartridge.jcservcli.JchemSearchResultCli;
import beldetia.jchem.cartridge.jcservcli.JchemSearchResultSRmiCli;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.ResultSet;

public class EarlyCdIdResultSet implements JCCartResultSet
{

    public static final JCartLogger logger = JCartLogger
            .getLogger(EarlyCdIdResultSet.class);

    /**
     * Passed to EvalTableScanner.scan only by the two evaluation constructors; the other
     * constructors do not use it.
     */
    public static final int EARLY_CDID_BLOCK_SIZE = 100;

    /**
     * Passed to CdIdResultSet.createCdIdResultSet for every block, so each block is built against
     * the same operation info.
     */
    private TableOpInfo tableOpInfo;

    private long termTime;

    /**
     * cleanup() sets this to null, and getNrRemainingRowids treats null as the end of all results.
     */
    private TableScanResult tableScanResult;

    /**
     * Holds only the current block and is replaced on each new fetch; it stays null if the first
     * fetch returns no hits.
     */
    private CdIdResultSet cdIdResultSet;

    public EarlyCdIdResultSet(final SearchInfo searchInfo, long termTime)
            throws Exception
    {
        this.tableOpInfo = searchInfo;
        this.termTime = termTime;
        
        String searchOptions = searchInfo.getSearchOptions();
        // The options are matched by substring, and "transport:rmi" is tested first, so options
        // naming both transports use RMI; null options or options naming neither use SRMI.
        if (searchOptions != null && searchOptions.indexOf("transport:rmi") > -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using RMI for transport.");
            }
            final JchemSearch remoteJcSearch = (JchemSearch)RmiDirectory.getServer("JchemSearchServer");
            this.tableScanResult = remoteJcSearch.search(searchInfo);
        } else if (searchOptions != null && searchOptions.indexOf("transport:socket") > -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using socket for transport.");
            }
            this.tableScanResult = new JchemSearchResultCli(searchInfo);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Using SRMI for transport.");
            }
            this.tableScanResult = new JchemSearchResultSRmiCli(searchInfo);
        }
        init();
    }

    public EarlyCdIdResultSet(final EvalChemTermInfo evalChemTermInfo,
            long termTime) throws Exception
    {
        this.tableOpInfo = evalChemTermInfo;
        this.termTime = termTime;
        final EvalTableScanner evalScanner = (EvalTableScanner) RmiDirectory
                .getServer("EvalTableScanner");
        this.tableScanResult = evalScanner.scan(evalChemTermInfo,
                EARLY_CDID_BLOCK_SIZE);
        init();
    }

    public EarlyCdIdResultSet(final UserDefFuncInfo userDefFuncInfo,
            long termTime) throws Exception
    {
        this.tableOpInfo = userDefFuncInfo;
        this.termTime = termTime;
        final EvalTableScanner evalScanner = (EvalTableScanner) RmiDirectory
                .getServer("EvalTableScanner");
        this.tableScanResult = evalScanner.scan(userDefFuncInfo,
                EARLY_CDID_BLOCK_SIZE);
        init();
    }

    /**
     * The perfect search runs in process: the index descriptor is looked up from the search info's
     * schema, index, partition, base table and column, and LocalPerfectSearchResult then produces
     * the blocks.
     */
    public EarlyCdIdResultSet(SearchInfo perfectSearchInfo,
        String queryStructure, String querySmiles, int maxHitCount,
        String generTautomer, long termTime, int cdHashCode)
        throws Exception
    {
        this.tableOpInfo = perfectSearchInfo;
        this.termTime = termTime;
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
            perfectSearchInfo.getIndexSchemaName(),
            perfectSearchInfo.getIndexName(),
            perfectSearchInfo.getIndexPartition(),
            perfectSearchInfo.getBaseSchemaName(),
            perfectSearchInfo.getBaseTableName(),
            perfectSearchInfo.getIndexedColumn()
        );
        tableScanResult = new LocalPerfectSearchResult(idxDescriptor,
        queryStructure, querySmiles, maxHitCount,
        generTautomer, perfectSearchInfo.getSearchOptions(), cdHashCode);
        init();
    }

    /**
     * Must be the last step of each constructor, after tableScanResult is set. It registers the
     * scan result with CallCleanUp and fetches the first block. On any failure the finally block
     * disposes the scan result before the error propagates; a Throwable that is not an Exception
     * is rethrown as a plain Exception carrying only its message.
     */
    private void init() throws Exception
    {
        boolean isSucc = false;
        CallCleanUp.registerResultRef(tableScanResult);
        try
        {
            final int[] hits = tableScanResult.getNextHits();
            // A null first block means no hits; cleanup() nulls tableScanResult, so later counts
            // return 0 without touching the null cdIdResultSet.
            if (hits == null)
            {
                if(logger.isDebugEnabled()){
                    logger.debug("init(): no inital hit");
                }
                cleanup();
            } else
            {
                if(logger.isDebugEnabled()){
                    logger.debug("init(): " + hits.length + " hit(s)");
                }
                cdIdResultSet = createCdIdResultSet(hits, termTime);
            }
            // Set only after a successful fetch, so the finally block keeps the scan result open
            // for the blocks that follow.
            isSucc = true;
        } catch (final Exception e)
        {
            isSucc = false;
            throw e;
        } catch (final Throwable t)
        {
            isSucc = false;
            throw new Exception(t.getMessage());
        } finally
        {
            if (!isSucc)
            {
                tableScanResult.dispose();
            }
        }
    }

    private CdIdResultSet createCdIdResultSet(final int[] hits,
                                              final long termTime) throws Exception
    {

        return CdIdResultSet
                .createCdIdResultSet(tableOpInfo, hits, termTime);
    }

    /**
     * When the current block reports 0, exactly one more block is fetched. For example, if a spent
     * block of 100 is followed by getNextHits returning 80 ids, a new CdIdResultSet is built and
     * 80 is returned. If that new block also reports 0, the result is 0 while the scan stays open.
     * Failures are printed and rethrown unchecked, since this override declares no checked
     * exceptions.
     */
    @Override
    public int getNrRemainingRowids()
    {
        if (tableScanResult == null)
        {
            if(logger.isDebugEnabled()){
                logger.debug("getNrRemainingRowids(): "
                             + "tableScanResult = null: no more results");
            }
            return 0;
        }
        final int nrRemainingRowids = cdIdResultSet.getNrRemainingRowids();
        if(logger.isDebugEnabled()){
            logger.debug("getNrRemainingRowids(): " +
                         "cdIdResultSet.getNrRemainingRowids()=" + nrRemainingRowids);
        }
        if (nrRemainingRowids == 0)
        {
            try
            {
                final int[] result = tableScanResult.getNextHits();
                if (result == null)
                {
                    if(logger.isDebugEnabled()){
                        logger.debug("getNrRemainingRowids(): tableScanResult."
                                     + ".getNextHits() returns null: no more "
                                     + "results.");
                    }
                    cleanup();
                    return 0;
                } else
                {
                    if(logger.isDebugEnabled()){
                        logger.debug("getNrRemainingRowids(): tableScanResult"
                                     + "..getNextHits() returns " + result.length
                                     + " hit(s).");
                    }
                    cdIdResultSet = createCdIdResultSet(result, termTime);
                    final int nrRem = cdIdResultSet.getNrRemainingRowids();
                    // Both branches return nrRem.
                    if (nrRem == 0)
                    {
                        return 0;
                    } else
                    {
                        return nrRem;
                    }
                }
            } catch (final Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        return nrRemainingRowids;
    }

    /**
     * Calling this twice is harmless: the second call finds null and does nothing.
     */
    public void cleanup() throws Exception
    {
        if (tableScanResult != null)
        {
            tableScanResult.dispose();
            tableScanResult = null;
        }
    }

    /**
     * The count is called first so that a spent block is swapped for the next one before
     * delegating; the call throws if nothing is left.
     */
    @Override
    public ResultSet getRowids(final int count) throws Exception
    {
        if (getNrRemainingRowids() == 0)
        {
            throw new IllegalStateException(
                    "getRowids called on empty result set");
        }
        return cdIdResultSet.getRowids(count);
    }

}
