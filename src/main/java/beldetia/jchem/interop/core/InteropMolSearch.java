package beldetia.jchem.interop.core;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.interop.core.search.MolSearchOptionsAdapter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.plugin.PluginException;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.CxOptions;
import beldetia.util.MolHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InteropMolSearch provides a functionality layer in order to use
 * interoperable arguments for database searching.
 */
public class InteropMolSearch implements SearchConstants {
    private static final Logger logger = Logger.getLogger(InteropMolSearch.class.getName());

    private MolSearch molSearch;
    private boolean isMatchCount;
    private Standardizer standardizer;
    
    //used for dynamic tautomer search; created lazily
    private TautomerizationPlugin tautomerizationPlugin;
    
    /**
     * Constructor.
     * @param searchTypeToken  One of the interoperable search types:
     *        'sbstr', 'mtcnt;x', 'perfect', 'generic';
     * @param query  The search structure in mol format;
     * @param absStereo  Sets JChem option for absolute stereochemistry;
     * @param queryStdrNeeded  Whether the query needs standardization.
     *        If true, Standardizer is used.
     * @param standardizer  The standardizer used for queries and targets;
     * @param options  A string of option-value pairs, like
     *        'v;2.2;queryType;DEFAULT';
     */
    public InteropMolSearch(String searchTypeToken, String query, 
                            Standardizer standardizer, boolean queryStdrNeeded,
                            String options, boolean absStereo) throws Exception {
        if (logger.isLoggable(Level.FINE))
            logger.fine("InteropMolSearch: searchTypeToken=" + searchTypeToken
                    + ", query=" + query + ", standardizer=" + standardizer
                    + ", queryStdrNeeded" + queryStdrNeeded
                    + ", options=" + options + ", absStereo=" + absStereo);
        
        //Important if query is NULL
        if (query == null || query.equals(" ") || query.equals("null")) { 
            // An empty MDL molfile stands in for a null, blank or "null" query, so MolHandler
            // always gets a parseable structure and the search proceeds with an empty query.
            query = "\n  Empty structure\n\n" + 
                    "  0  0  0  0  0  0            999 V2000\nM  END";
        }
        
        MolSearchOptions mso = new MolSearchOptions();
        // query type option: 0 = default, 1 = extended, 2 = complex
        int queryTypeOption = 0;
        if (searchTypeToken.equals("sbstr")) {
            mso.setSearchType(SUBSTRUCTURE);
        }
        else if (searchTypeToken.equals("mtcnt;x")) {
            mso.setSearchType(SUBSTRUCTURE);
            isMatchCount = true;
        }
        else if (searchTypeToken.equals("perfect")) {
            mso.setSearchType(PERFECT);
        }
        else if (searchTypeToken.equals("generic")) {
            MolSearchOptionsAdapter molSoAdapter = new MolSearchOptionsAdapter();
            CxOptions jcOptions = molSoAdapter.setOptions(mso, options);
            char[] carr = jcOptions.getValue("queryType");

            if (carr != null) {
                // Only the first character of the queryType value is examined, so "DEFAULT", "d"
                // and "dx" all select the default query type; any other first letter raises a bad
                // option value exception.
                switch (carr[0]) {
                case 'D':
                case 'd':
                    queryTypeOption = 0; break;
                case 'L':
                case 'l':
                    queryTypeOption = 1; break;
                case 'R':
                case 'r':
                    queryTypeOption = 2; break;
                default :
                    CxOptions.throwBadOptionValueException(carr, "queryType");
                }
            }
            // When the parsed options select search type 6, the query type option is forced to 1,
            // overriding any queryType value given in the options.
            if (mso.getSearchType() == SUPERSTRUCTURE) {
                queryTypeOption = 1;
            }
        }
        
        boolean queryType = true;
        if (queryTypeOption == 0) {
            if (mso.getSearchType() == PERFECT) {
                queryType = false;
            }
        }
        else if (queryTypeOption == 1) {
            queryType = false;
        }
        else if (queryTypeOption == 2) {
            queryType = true;
        }
        
        // For the default query type this assignment overrides the decision made above: query
        // parsing is turned on exactly when tautomer search is off. An extended or complex
        // query type requested in the options is kept.
        if (mso != null && queryTypeOption == 0) {
            queryType = !mso.isTautomerSearch();
        }
        
        // Search type 5 (the "perfect" token) always reads the query without query features,
        // regardless of the tautomer setting.
        if (mso.getSearchType() == PERFECT) {
            queryType = false;
        }

        MolSearch msearch = new MolSearch();
        // The same absStereo flag is applied to both query and target so that both sides are
        // interpreted consistently.
        mso.setQueryAbsoluteStereo(absStereo);
        mso.setTargetAbsoluteStereo(absStereo);
        msearch.setSearchOptions(mso);
        
        try {
            MolHandler mh_q = new MolHandler(query, queryType);

            if (queryStdrNeeded) {
                boolean removeHydrogenesOrWhat = false;
                // For search type 5 the query is standardized with the flag set to true, the same
                // value isMatching passes for targets, so query and target go through matching
                // standardization.
                if (mso.getSearchType() == PERFECT) {
                    removeHydrogenesOrWhat = true;  
                }
                TableInfo.standardize(mh_q.getMolecule(), standardizer, 
                                        removeHydrogenesOrWhat);
            }
            msearch.setQuery(mh_q.getMolecule());
        }
        catch (MolFormatException ex) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe(LogUtil.stackTrace(ex));
            // The rethrown exception carries the raw query text so the failing input can be
            // identified; the original stack trace is logged just above.
            throw new MolFormatException("Bad query structure: "
                    + query + ": " + ex.getMessage());
        }

        molSearch = msearch;        
        this.standardizer = standardizer;
    }

    /**
     * Determines whether the target structure matches the query structure.
     * @param target  The search target structure.
     * @param targetStdrNeeded  Whether the target needs standardization.
     *        If true, it is read and standardized; otherwise it is read
     *        as CXSMILES;
     * @param calcTargetGenericTautomer Whether the generic tautomer of the
     *        target is searched instead of the target itself;
     * @return  For matchCount searches, the count of all possible matches of
     *          the query in the target. For others, 0 (no match) or 1 (match).
     * @throws Exception
     */
    public int isMatching(String target, boolean targetStdrNeeded, boolean calcTargetGenericTautomer) 
    throws Exception {        
        if (logger.isLoggable(Level.FINER))
            logger.finer("isMatching: target=" + target 
                    + ", targetStdrNeeded=" + targetStdrNeeded);

        Molecule mol = null;
        // A target that needs standardization is parsed in any format MolHandler accepts and
        // standardized. Otherwise it must already be CXSMILES and is read as is, without
        // standardization.
        if (targetStdrNeeded) {
            MolHandler mh_t = new MolHandler();
            try {
                mh_t.setMolecule(target);
                mol = mh_t.getMolecule();
                TableInfo.standardize(mol, 
                        standardizer, true);  //this is the default table standardizer
            }
            catch (MolFormatException ex)
            {            
                if (logger.isLoggable(Level.SEVERE))
                    logger.severe("Offending structure: '" + target + "'");
                throw ex;
            }
        }
        else {
            mol = new RgMolecule();
            CxsmilesImport cxsmi = new CxsmilesImport();
            cxsmi.readMol(target, mol);                   
        }
        
        //Generic tautomer
        if (calcTargetGenericTautomer) {
        	mol = calcGenericTautomer(mol);
        	// This modifies the shared MolSearch options, so a new BEC comparator is added on
        	// every call that requests a generic tautomer. The comparators accumulate for the
        	// lifetime of this object.
        	MolSearchOptions mso = molSearch.getSearchOptions();
        	//Compare BEC data sgroups
        	mso.addUserComparator(new DataSgroupComparator(2, "BEC"));
        	molSearch.setSearchOptions(mso);
        }
        
        molSearch.setTarget(mol);
        
        try {
            // In match-count mode the count is returned as is, so it may be zero or greater than
            // one. Otherwise only 0 or 1 is returned.
            if (isMatchCount) {
                int matchCount = this.calcMatchCount(molSearch);
                if (logger.isLoggable(Level.FINER))
                    logger.finer("isMatching: returning matchCount=" + matchCount);
                return matchCount;
            }
            else {
                if (molSearch.isMatching()) {
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("isMatching: returning isMatching=1");
                    return 1;
                }            
            }
        }
        catch (SearchException ex)
        {
            throw ex;
        } 
        if (logger.isLoggable(Level.FINER))
            logger.finer("isMatching: returning matchCount=0");
        return 0;
    }
    
	private Molecule calcGenericTautomer(Molecule mol) throws
			DatabaseSearchException {
		Molecule genericTautomer = null;
		// The plugin is created once per instance and then reused for later targets, so it is
		// configured to take the generic tautomer only on first use.
		if (tautomerizationPlugin == null) {
			tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin
            		.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
            tautomerizationPlugin.setTakeGenericTautomer(true);
		}
	
		try {
			tautomerizationPlugin.setMolecule(mol);
			tautomerizationPlugin.run();
			// Only the first structure the plugin produces is used as the generic tautomer.
			genericTautomer = tautomerizationPlugin.getStructure(0);
		} catch (PluginException e) {
			e.printStackTrace();
			// A plugin failure is reported to callers as a DatabaseSearchException.
			throw new DatabaseSearchException(e);
		}
		return genericTautomer;
	}
    
    private int calcMatchCount(MolSearch msearch) throws Exception {
        int matchCount = msearch.getMatchCount();
        return matchCount;
    }

}
