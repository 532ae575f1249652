/*
 * Turns a search request into a QueryHandler. create checks the license, records profiling data,
 * picks the table to search and maps the search type token to a search type. Tanimoto requests go
 * to similarity; the others parse either the generic options string or the predicate text into
 * match-count, range or non-hit settings, plus early-result streaming. Both paths end in doCreate,
 * which parses every query molecule through extractQueries and wraps them in a single or multi
 * query handler over a new connection handler.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.interop.core.search.JChemSearchOptionsAdapter;
import beldetia.jchem.interop.core.search.MultiQueryHandler;
import beldetia.jchem.interop.core.search.QueryHandler;
import beldetia.jchem.interop.core.search.SingleQueryHandler;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryHandlerCreator implements SearchConstants {

    private static Logger logger = Logger.getLogger(QueryHandlerCreator.class.getName());

    public static QueryHandler create(SearchInfo searchInfo) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("searchInfo=" + searchInfo);
        }

        // A new profile is started here so that the later block, which fetches the last profile,
        // fills this same one.
        if (JCartProfilerImpl.isProfiling(searchInfo)) {
            SearchProfile sp = JCartProfilerImpl.getProfiler(searchInfo).createNewSearchProfile();
            sp.receivedFromOracle = System.currentTimeMillis();
        }

        // Runs before any parsing, so an unlicensed request fails with a RuntimeException and
        // nothing else is built.
        checkLicense(searchInfo);

        String operationAttribs = searchInfo.getPredicateInfo();
        String qualifTableName = searchInfo.getBaseSchemaName() + "." + searchInfo.getBaseTableName();
        String query = searchInfo.getQuery();
        String searchTypeToken = searchInfo.getSearchType();
        String options = searchInfo.getSearchOptions();
        String currentUser = searchInfo.getUserInfo().getUserName();
        String propTableName = searchInfo.getJcpropTableName();
        String indexedColumn = searchInfo.getIndexedColumn();
        String indexTable = searchInfo.getIndexTableQName();
        boolean earlyResults = searchInfo.isEarlyResults();

        // The literal text "null" from the caller means there is no predicate information.
        if (operationAttribs != null && operationAttribs.equals("null")) {
            operationAttribs = null;
        }

        if (JCartProfilerImpl.isProfiling(searchInfo)) {
            SearchProfile sp = JCartProfilerImpl.getProfiler(searchInfo).getLastSearchProfile();
            sp.tableName = qualifTableName;
            sp.opType = searchTypeToken;
            sp.queryStructure = query;
            if (sp.opType.equals("generic")) {
                sp.queryParams = options;
            } else if (operationAttribs != null && operationAttribs.length() > 0) {
                sp.queryParams = operationAttribs;
            }
        }

        JChemSearch jcSearch = null;
        // When there is no separate index table, or it names the base table itself, the base table
        // is searched directly. Otherwise the search is built from the base table and indexed
        // column, and the index table becomes its structure table.
        boolean isJChemTable = indexTable == null || indexTable.equals(qualifTableName);
        if (isJChemTable) {
            jcSearch = new JChemSearch();
        } else {
            jcSearch = new JChemSearch(qualifTableName, indexedColumn);
        }
        String structureTable = qualifTableName;
        if (!isJChemTable) {
            structureTable = indexTable;
        }
        jcSearch.setStructureTable(structureTable);

        // Similarity skips all option parsing below and reads the predicate from searchInfo again,
        // not the normalized copy.
        if (searchTypeToken.equals("tanimoto")) {
            return similarity(currentUser, propTableName, query, searchInfo.getPredicateInfo(),
                    jcSearch, searchInfo.getProfileId());
        }
        
        int searchType = SUBSTRUCTURE;
        boolean isGenericFunc = false;
        // mtcnt runs as a substructure search; its count limits are set from the predicate further
        // down.
        if (searchTypeToken.equals("sbstr") || 
                searchTypeToken.equals("mtcnt")) {
            // Default value is OK: SBSTR or MTCNT
            searchType = SUBSTRUCTURE;
        } else if (searchTypeToken.equals("perfect")) {
            searchType = PERFECT;
        } else if (searchTypeToken.equals("generic")) {
            isGenericFunc = true;
        } else {
            throw new UnsupportedOperationException("Operation '"
                    + searchTypeToken + "' is not supported.");
        }

        CxOptions jcOptions = null;
        JChemSearchOptions searchOptions = new JChemSearchOptions();

        // For generic searches the options string, not the token, sets the search type. The
        // adapter also returns the raw options for the checks that follow.
        if (isGenericFunc) {
            JChemSearchOptionsAdapter jcSoAdapter = new JChemSearchOptionsAdapter();
            jcOptions = jcSoAdapter.setOptions(searchOptions, options);

            String filterQuery = searchOptions.getFilterQuery();
            // For a separate index table the caller's filter query is wrapped so the search gets
            // cd_id values: a filter Q becomes SELECT cd_id FROM <indexTable> WHERE rid IN (Q).
            if (filterQuery != null && filterQuery.length() > 0
                    && !isJChemTable) {
                String stmt = "SELECT cd_id FROM " + indexTable + " WHERE rid IN (" + filterQuery + ")";
                searchOptions.setFilterQuery(stmt);
            }

            // requireCommit is accepted only for DUPLICATE search.
            if(jcOptions.getStringValue("requireCommit") != null && searchOptions.getSearchType() != DUPLICATE) {
                throw new IllegalArgumentException("The option \"requireCommit\" currently only supported with DUPLICATE search");
            }

            if (jcOptions != null) {
                // A queryType entry in the options is rejected outright.
                char[] carr = jcOptions.getValue("queryType");
                if (carr != null) {
                    throw new IllegalArgumentException("Invalid option: queryType");
                }
            }
        } else {
            searchOptions.setSearchType(searchType);
        }

        String opStr = null;
        String strtS = null;
        String stopS = null;
        String opS = null;

        // Only the first ';'-separated token is used, split on '/' into start, stop and op. For
        // example, "1/1/13" gives start 1, stop 1 and op 13. A token with fewer than three parts
        // makes nextToken throw NoSuchElementException.
        if (operationAttribs != null) {
            StringTokenizer stSearchParams = new StringTokenizer(operationAttribs, ";");
            opStr = stSearchParams.nextToken();

            StringTokenizer stOpStr = new StringTokenizer(opStr, "/");
            strtS = stOpStr.nextToken();
            stopS = stOpStr.nextToken();
            opS = stOpStr.nextToken();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("start=" + strtS + ", stop=" + stopS
                    + ", op=" + opS);
            }
        }

        // For match count, op value 4 makes the start bound inclusive, 8 the stop bound, and 12
        // both, while "null" marks a missing bound. For example, "null/5/8" gives count <= 5,
        // "3/null/0" gives count > 3, "2/6/12" gives 2 to 6 inclusive, and op 13 with both bounds
        // means count = start.
        if (searchTypeToken.equals("mtcnt")) {
                if (strtS.equals("null")) {
                    int stop = Integer.parseInt(stopS);
                    int op = Integer.parseInt(opS);
                    if (op == 8) {
                        searchOptions.setMatchCountOptions("<=", stop);
                    } else {
                        searchOptions.setMatchCountOptions("<", stop);
                    }
                } else if (stopS.equals("null")) {
                    int strt = Integer.parseInt(strtS);
                    int op = Integer.parseInt(opS);
                    if (op == 4) {
                        searchOptions.setMatchCountOptions(">=", strt);
                    } else {
                        searchOptions.setMatchCountOptions(">", strt);
                    }
                } else {
                    int strt = Integer.parseInt(strtS);
                    int stop = Integer.parseInt(stopS);
                    int op = Integer.parseInt(opS);
                    switch (op) {
                        case 4:
                            searchOptions.setMatchCountOptions(strt, true, stop, false);
                            break;
                        case 8:
                            searchOptions.setMatchCountOptions(strt, false, stop, true);
                            break;
                        case 12:
                            searchOptions.setMatchCountOptions(strt, true, stop, true);
                            break;
                        case 13:
                            // treated as an equality on the start value
                            searchOptions.setMatchCountOptions("=", strt);                            
                            break;
                        default:
                            searchOptions.setMatchCountOptions(strt, false, stop, false);
                    }
                }
        } else {
            // Other searches accept only exact-match predicates: bit 1 must be set, and bits 4 and
            // 8 must be either both clear or both set with equal start and stop. Later checks
            // overwrite earlier messages, so the last failing check is reported; for example, op 5
            // fails with "include start, but not include stop".
            int op = Integer.parseInt(opS);

            String errMessage = null;
            if ((op & 1) != 1) {
                errMessage = "Not indexExactMatch";
            }
            if (((op & 4) == 4) && ((op & 8) != 8)) {
                errMessage = "include start, but not include stop";
            }
            if (((op & 4) != 4) && ((op & 8) == 8)) {
                errMessage = "include stop, but not include start";
            }
            if (((op & 4) == 4) && ((op & 8) == 8)) {
                int strt = Integer.parseInt(strtS);
                int stop = Integer.parseInt(stopS);
                if (strt != stop) {
                    errMessage = "include stop and include start, but start and stop differ.";
                }
            }

            if (errMessage != null) {
                throw new IllegalArgumentException(
                        "Invalid predicate information: " + errMessage +
                        " (" + op + " start=" + strtS + ", stop=" + stopS + ")");
            }

            // A start of 0, as in "0/0/13", turns on non-hit results.
            int strt = Integer.parseInt(strtS);
            searchOptions.setReturnsNonHits(strt == 0);
        }

        // Integer.MAX_VALUE means results come back in one block. With early results the search
        // runs unordered and asynchronously, handing out blocks of 100 unless the generic options
        // set earlyResults; jcOptions is only assigned on the generic path.
        int resultChunkSize = Integer.MAX_VALUE;
        if (earlyResults && searchOptions.getSearchType() != SIMILARITY) {
            jcSearch.setOrder(JChemSearch.NO_ORDERING);
            jcSearch.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
            
            // Default early results block size: results are returned
            // in blocks of this size.
            resultChunkSize = 100;
            if (jcOptions != null) {
                resultChunkSize = getCustomResultChunkSize(jcOptions);
            }
        }
        
        jcSearch.setSearchOptions(searchOptions);

        return doCreate(currentUser, propTableName, jcSearch, query, resultChunkSize, searchInfo.getProfileId());
    }
    
    /**
     * One specific old version marker in the request skips the check. Any other request needs the
     * license named in the message, or it gets a RuntimeException.
     */
    public static void checkLicense(SearchInfo searchInfo) {
        String errorMessage = "No valid license for JChem Cartridge";
        String oldVsn = searchInfo.getOldVsn();
        if (oldVsn != null 
                && oldVsn.equals("fs56OC")) {
            return;
        }
        if (!LicenseHandler.getInstance().isLicensed("JChem Cartridge")) {
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * A positive integer replaces the default: "250" gives 250, "0" or "-3" keep 100, and
     * non-numeric text such as "abc" throws IllegalArgumentException.
     */
    private static int getCustomResultChunkSize(CxOptions jcOptions) {
        int resultChunkSize = 100;
        String resultChunkSizeStr = jcOptions.getStringValue(
                "earlyResults");
        if (resultChunkSizeStr != null) {
            try {
                int tmp = Integer.parseInt(resultChunkSizeStr);
                if (tmp > 0) {
                    resultChunkSize = tmp;
                }
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException(
                        "Invalid block size for 'earlyResults': "
                        + resultChunkSizeStr);
            }
        }
        return resultChunkSize;
    }

    /**
     * Reads every molecule in the query text, decoded with the platform default charset, until
     * read returns null; more than one molecule leads to a multi-query handler. A failure to set
     * up the importer is reported on stderr and in the log, then rethrown.
     */
    private static Molecule[] extractQueries(JChemSearch jChemSearch,
            String queryStructure)
            throws IOException {
        Molecule[] queries = null;
        ArrayList l = new ArrayList();
        MolImporter molimp = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(queryStructure.getBytes());
        try {
            molimp = new MolImporter(bis);
        } catch (IOException io) {
            System.err.println("Problem importing '" + queryStructure + "'");
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Problem importing '" + queryStructure + "'");
            }
            throw io;
        }

        // Conditionally turns on queryMode for MolImporter
        molimp.setQueryMode(getImportQueryMode(jChemSearch.getSearchOptions()));

        Molecule mol = molimp.read();
        while (mol != null) {
            if (logger.isLoggable(Level.FINER)) {
                String structure = molimp.getGrabbedMoleculeString();
                logger.finer("query=" + structure);
            }
            l.add(mol);
            mol = molimp.read();
        }
        queries = new Molecule[l.size()];
        l.toArray(queries);
        return queries;
    }

    /**
     * Query mode stays on except for duplicate, similarity, superstructure and tautomer searches,
     * which import the query with query mode off.
     */
    public static boolean getImportQueryMode(SearchOptions so) {
        boolean importQueryMode = true;
        int searchType = so.getSearchType();
        if (searchType == DUPLICATE ||
                searchType == SIMILARITY ||
                searchType == SUPERSTRUCTURE ||
                so.isTautomerSearch()) {
            importQueryMode = false;
        }
        return importQueryMode;
    }

    /**
     * The branch depends on which bound is NaN. If start is NaN, the threshold is 1 - stop (stop
     * 0.8 gives 0.2) and non-hits are returned. If only stop is NaN, the threshold is 1 - start
     * (0.7 gives 0.3). Two real bounds throw.
     */
    private static QueryHandler similarity(
            String currentUser, String propTableName,
            String query, String predInfo, JChemSearch jcSearch, 
            Long profilerId) 
            throws Exception {

        CardinalPredicat cp = new CardinalPredicat(predInfo);
        double start = cp.start;
        double stop = cp.stop;

        jcSearch.setSearchType(SIMILARITY);

        if ((new Double(start)).isNaN()) {
            jcSearch.setDissimilarityThreshold((float) (1 - stop));
            jcSearch.setReturnsNonHits(true);
        } else if ((new Double(stop)).isNaN()) {
            jcSearch.setDissimilarityThreshold((float) (1 - start));
        } else {
            throw new Exception("Equality (jc_tanimoto(...) = x) and double conditions (jc_tanimoto(...) < x AND jc_tanimoto(...) > x) are currently not supported for (dis)similarity search");
        }

        // Similarity results are never split into early-result blocks.
        return doCreate(currentUser, propTableName, jcSearch, query, 
                Integer.MAX_VALUE, profilerId);
    }

    /**
     * Queries are parsed before createConnectionHandler is called, so a parse failure stops before
     * it. Exactly one query gets a SingleQueryHandler; any other count, zero included, gets a
     * MultiQueryHandler.
     */
    private static QueryHandler doCreate(String currentUser, String propTableName,
            JChemSearch jcSearch, String queryStructure, int resultChunkSize, Long profilerId)
            throws Exception {
        JCartConnectionManager cm = JCartConnectionManager.getInstance();
        Molecule[] queries = extractQueries(jcSearch, queryStructure);
        ConnectionHandler ch = cm.createConnectionHandler(currentUser, propTableName, false);
        QueryHandler queryHandler = null;
        if (queries.length == 1) {
            queryHandler = new SingleQueryHandler(ch, jcSearch, queries[0], resultChunkSize, profilerId);
        } else {
            queryHandler = new MultiQueryHandler(jcSearch, queries, resultChunkSize, ch, profilerId);
        }

        return queryHandler;
    }
}
