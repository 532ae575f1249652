/*
 * Coordinates molecule and reaction searches by picking a specialised sub-searcher for the current
 * query, target and options, and passing the prepared structures to it. Setters only record the
 * new molecules, filter or options and clear flags. The real work happens lazily in initSearch,
 * which runs at the start of every find or match call. It standardizes the structures, chooses a
 * search mode, creates or reuses the searcher and pushes the query, target, options and pre-match
 * into it. Hits then pass through query enumeration and an optional expression filter. In
 * superstructure mode the roles are swapped: the stored query becomes the sub-searcher's target,
 * and the stored target becomes its query.
 */
package beldetia.sss.search;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * <p>Interface to molecule and reaction searches.</p>
 * <p>Note: This class is not thread safe.</p>
 * <p>The license is checked with the current <code>licenseEnvironment</code>
 * each time <code>setQuery()</code> is called.</p>
 */
public class MolSearch extends Search implements Licensable {

    /**
     * Mode codes produced by selectSearchMode; each code except the unknown one maps to one cached
     * searcher field in initSearch's switch.
     */
    private static final int UKNOWN_SEARCH_MODE = 0;
    private static final int SUBSTRUCTURE_SEARCH_MODE = 1;
    private static final int RGROUP_SEARCH_MODE = 2;
    private static final int REACTION_SEARCH_MODE = 3;
    private static final int MARKUSH_SEARCH_MODE = 4;
    private static final int MARKUSH_DUPLICATE_SEARCH_MODE = 5;
    private static final int MARKUSH_HOMOLOGY_SEARCH_MODE = 6;

    /**
     * Changed only through setSearchMode, so that a real change of mode also forces a new searcher
     * to be chosen.
     */
    private int searchMode = UKNOWN_SEARCH_MODE;

    /**
     * These four flags record which parts of the sub-searcher are up to date; initSearch returns
     * early only when all four are true.
     */
    private boolean queryInitialized = false;
    private boolean targetInitialized = false;
    private boolean parametersInitialized = false;
    private boolean searcherInitialized = false;

    /**
     * Holds the standardized target, which initSearch builds from unStandardizedTarget; setTarget
     * clears it to null for a non-null molecule until the next search.
     */
    private Molecule target;
    private Molecule query;

    /**
     * Atom indices left out of matching; they are reset to null by every setTarget and setQuery
     * call, so the two-argument setters assign them afterwards.
     */
    private int[] excludedTargetAtoms;
    private int[] excludedQueryAtoms;

    private RgSearch rgsearch;
    private ReactionSearch reactionsearch;
    private StructureSearch structuresearch;

    /**
     * Searchers are created on demand in initSearch and kept for reuse when the mode returns to
     * them.
     */
    private MarkushSGSearch markushSearch = null;
    private StructureSearch markushPerfectSearch = null;
    private HomologySGSearch markushHomologySearch = null;

    /**
     * The sub-searcher in use right now, or null before the first successful initSearch; every
     * find call is delegated to it.
     */
    private Search searcher;

    /**
     * Superstructure flag seen at the last initSearch; when the option flips, the swapped roles
     * mean everything must be handed to the searcher again.
     */
    private boolean prevSuperstructureSearch = false;

    private String filteringExpression = null;
    private SearchContext filteringContext = null;
    private ChemJEP filteringJEP = null;
    private Evaluator filteringEvaluator = null;
    /**
     * Filter depth: 0 means not yet evaluated, 1 means evaluated with the target, 2 means the
     * query was also needed, and 3 means the expression needs each hit and is checked per hit.
     */
    private int filteringLevel = 0;
    /**
     * False when the expression already evaluated to false without needing a hit; findNextFiltered
     * then returns no hits at all.
     */
    private boolean filteringOK = true;
    private boolean filterInitialized = false;

    //Enumeration on query
    private MolEnumerator molEnum = null;
    /**
     * The molecule actually handed to the searcher as its query: the current enumerated form, or
     * the simplified and possibly standardized query.
     */
    private Molecule nextQuery = null;

    private Standardizer standardizer = null;

    private File evaluatorConfig = null;

    protected boolean isQueryStandardizable = false;
    protected boolean isTargetStandardizable = false;

    /**
     * The simplified target exactly as given; getTarget returns it, while the target field holds
     * the standardized copy.
     */
    private Molecule unStandardizedTarget = null;

    private boolean isQueryEnumerable = false;

    /**
     * True until findFirst runs after a new query or target, so that findNext starts a fresh
     * search instead of continuing an old one.
     */
    private boolean findFirstState = true;
    private String licenseEnvironment = "";

    /**
     * Sets the target (only a single molecule).
     * @param mol the given molecule (single molecule)
     */
    @Override
    public void setTarget(Molecule mol) {
        // A null target is passed straight to an existing searcher, on the side that matches the
        // superstructure option, because initSearch cannot rebuild anything from null.
        if (mol == null) {
            unStandardizedTarget = mol;
            target = mol;
            if (searcher != null) {
                if (searchOptions.isSuperstructureSearch()) {
                    searcher.setQuery(mol);
                } else {
                    searcher.setTarget(mol);
                }
            }
        } else {
            // Only the simplified molecule is kept; standardization is deferred to initSearch, so
            // target stays null until then.
            unStandardizedTarget = mol.getSimplifiedMolecule();
            target = null;
        }
        // Pre-match atom pairs refer to the old atom indices, so they are dropped; clearing them
        // also marks the parameters stale.
        clearMatch();

        excludedTargetAtoms = null;
        targetInitialized = false;
        findFirstState = true;
    }

    /**
     * Sets a target (only a single molecule) except some of its atoms.
     * @param mol        the given molecule (single molecule)
     * @param exclude    the atoms to be excluded
     */
    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        // setTarget resets the exclusions to null, so they must be stored after it.
        setTarget(mol);
        excludedTargetAtoms = exclude;
    }

    public void setMolecule(Molecule mol) {
        setTarget(mol);
    }

    @Override
    public Molecule getTarget() {
        return unStandardizedTarget;
    }

    public Molecule getMolecule() {
        return target;
    }

    /**
     * Sets the query (only a single molecule).
     * @param mol the given molecule (single molecule)
     */
    @Override
    public void setQuery(Molecule mol) {
        // The license is checked on every new query, using whatever environment is set at that
        // moment.
        checkLicense();
        query = mol.getSimplifiedMolecule();
        clearMatch();

        excludedQueryAtoms = null;
        queryInitialized = false;
        findFirstState = true;
    }

    /**
     * Sets a query (only a single molecule) except some of its atoms.
     * @param mol        the given molecule (single molecule)
     * @param exclude    the atoms to be excluded
     */
    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        // setQuery resets the exclusions, so they are stored after the call.
        setQuery(mol);
        excludedQueryAtoms = exclude;
    }

    @Override
    public Molecule getQuery() {
        return query;
    }

    public Molecule getQueryStructure() {
        return query;
    }

    public void setQueryStructure(Molecule mol) {
        setQuery(mol);
    }

    /**
     * Sets the standardizer for query and target structures.
     * @param stand     standardizer
     * @param q         the queries will be standardized only if q is true
     * @param t         the targets will be standardized only if t is true
     */
    public void setStandardizer(Standardizer stand, boolean q, boolean t) {
        // The flags decide whether standardize touches queries or targets at all; without a
        // standardizer, standardize falls back to plain aromatization.
        standardizer = stand;
        isQueryStandardizable = q;
        isTargetStandardizable = t;
    }

    /**
     * Sets a standardizer and a configuration xml file used in the filtering
     * expression evaluations. The standardizer is not applied to queries or
     * targets.
     *
     * @param filterConfig configuration xml file
     * @param stand        standardizer used by the evaluator
     * @throws SearchException declared for callers
     */
    public void setFilterConfig(File filterConfig, Standardizer stand) throws SearchException {
        // Both standardization flags are set to false, so here the standardizer only reaches the
        // Evaluator that initFilter builds.
        setStandardizer(stand, false, false);
        setFilterConfig(filterConfig);
    }

    /**
     * Sets a configuration xml file used in the filtering expression
     * evaluations.
     *
     * @param filterConfig configuration xml file
     * @throws SearchException declared for callers
     */
    public void setFilterConfig(File filterConfig) throws SearchException {
        evaluatorConfig = filterConfig;
    }

    /**
     * <p>Sets a filter expression. The expression is compiled with the
     * Evaluator when the search is initialized. The resulting boolean value of
     * the expression determines whether the current hit will appear in the
     * result set.</p>
     *
     * @param expr           the filter expression
     * @throws SearchException declared for callers
     */
    public void setFilter(String expr) throws SearchException {
        // Dropping the compiled expression and its context makes initFilter recompile on the next
        // search.
        filteringExpression = expr;
        filteringLevel = 0;
        filteringContext = null;
        filteringJEP = null;
        filterInitialized = false;
    }

    public String getFilter() {
        return filteringExpression;
    }

    /**
     * Sets explicitly whether the R-atom or R-group labels will be matched.
     * @param value     if it is true, the R-atoms and R-groups of the target
     *                  are considered to be hit atoms and extend the matched
     *                  subtargets.
     */
    public void setHitIncludesRNodes(boolean value) {
        // Parameters are pushed to the searcher again only when the value really changes.
        if (searchOptions.isHitIncludesRNodes() != value) {
            searchOptions.setHitIncludesRNodes(value);
            parametersInitialized = false;
        }
    }

    /**
     * Sets all search options.
     */
    public void setSearchOptions(MolSearchOptions opts) {
        // The comparison runs before the copy overwrites searchOptions; after the copy it would
        // always compare equal.
        if (opts.isHitIncludesRNodes() != searchOptions.isHitIncludesRNodes()) {
            parametersInitialized = false;
        }
        opts.clonecopy(searchOptions);
    }

    @Override
    public Molecule getMatchingQuery() {
        // With enumeration active, nextQuery is the enumerated form that actually produced the
        // hit. In superstructure mode that form came from the target, so the stored query is
        // returned here instead.
        if (searchOptions.isSuperstructureSearch()) {
            return query;
        } else {
            if (nextQuery != null) {
                return nextQuery;
            } else {
                return query;
            }
        }
    }
    public Molecule getMatchingTarget() {
        // The mirror of getMatchingQuery: in superstructure mode the enumerated molecule stands in
        // for the target.
        if (searchOptions.isSuperstructureSearch()) {
            if (nextQuery == null) {
                return target;
            } else {
                return nextQuery;
            }
        } else {
            return target;
        }
    }

    /**
     * Adds a Comparator component to extend the search with special features.
     */
    public void addComparator(MolComparator mc) {
        searchOptions.addUserComparator(mc);
    }

    /**
     * Deletes user-defined Comparator object.
     */
    public void removeComparator(MolComparator mc) {
        searchOptions.deleteUserComparator(mc);
    }

    public void clearComparators() {
        searchOptions.deleteAllUserComparators();
    }

    private void checkTautomerStandardization() {
        // Tautomer search forces query standardization on. Nothing here turns the flag back off,
        // and it is only checked when the options are dirty.
        if (searchOptions.isTautomerSearch()) {
            isQueryStandardizable = true;
        }
    }

    /**
     * True for any set expression, even one that never needs a hit, so isMatching goes through
     * findFirst and the filtering path.
     */
    protected boolean hasFilter() {
        return hasHitFilter() || filteringExpression != null;
    }

    protected boolean hasHitFilter() {
        return filteringLevel == 3;
    }

    @Override
    public boolean isMatching() throws SearchException {
        try {
            // A filtered match must go through findFirst, because the filter result depends on the
            // search and, at level 3, on each hit.
            if (hasFilter()) {
                return findFirst() != null;
            } else {
                if (initSearch()) {
                    if (!isEnumInitializedOk()) {
                        return false;
                    }

                    // Each enumerated form of the query is tried in turn until one matches or
                    // stepEnumeration runs out.
                    do {
                        if (searcher.isMatching()) {
                            return true;
                        }
                    } while (stepEnumeration());
                } else {
                    return false;
                }
            }
            return false;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }
    /**
     * Wraps unexpected exceptions with the query and target text from the base class, so the
     * failing input can be seen in the message.
     */
    private SearchException getWrapperSearchException (Exception e) {
        String queryString = getQueryAsString();
        String targetString = getTargetAsString();
        StringBuffer sb = new StringBuffer();
        sb.append("An error occured during search:");
        sb.append(e.toString() + "\n  ");
        sb.append("Query:" + queryString + "\n  ");
        sb.append("Target:" + targetString + "\n");
        return new SearchException(sb.toString(), e);
    }

    @Override
    public int[] findFirst() throws SearchException {
        // Cleared before the search, so a later findNext continues from here instead of
        // restarting.
        findFirstState = false;
        int[] hit = null;
        try {
            if (initSearch()) {
                hit = findNextFiltered(true);
            }
            return hit;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    @Override
    public int[] findNext() throws SearchException {
        try {
            // If findFirst has not run since the last new query or target, the search is started
            // from the beginning.
            if (findFirstState) {
                return findFirst();
            } else {
                int[] hit = null;
                if (initSearch()) {
                    hit = findNextFiltered(false);
                }
                return hit;
            }
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    @Override
    public int[][] findAll() throws SearchException {
        int[][] hits = null;
        try {
            if (initSearch()) {
                // Collects hits through this class's findFirst and findNext, so enumeration and
                // filtering apply to every hit.
                hits = findAllFiltered();
            }

            return hits;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    /**
     * Finds all possible hits such that the order of query and target matters.
     * It is equivalent to
     * <code>setOrderSensitiveSearch(true); findAll();</code> but restores the
     * previous state of order sensitivity after the search.
     *
     * @return all hits
     */
    public int[][] findAllOrder() throws SearchException {
        int[][] hits = null;
        try {
            // Order sensitivity is forced on just for this call and put back to its earlier value
            // afterwards.
            boolean oldOrderSensitiveSearch = isOrderSensitiveSearch();
            setOrderSensitiveSearch(true);
            if (initSearch()) {
                hits = findAllFiltered();
            }
            setOrderSensitiveSearch(oldOrderSensitiveSearch);

            return hits;
        } catch (LicenseException le) {
            throw le;
        }
    }

    /**
     * Stops the current search of the underlying searcher.
     */
    @Override
    public void stop() {
        // Before any successful initSearch there is no searcher, and stopping does nothing.
        if (searcher != null) {
            searcher.stop();
        }
    }

    /*:::::::::::FILTERING:::::::::::*/
    private int[] findNextFiltered(boolean findFirst) throws SearchException {
        int[] hit = null;
        // When filteringOK is false, the expression has already failed for this query and target
        // pair, so null is returned without searching.
        if (filteringOK) {
            // Enumeration is set up again only on the first call, and an enumerator that yields
            // nothing ends the search with no hits.
            if (findFirst && !isEnumInitializedOk()) {
                return null;
            }
            hit = findNextEnumerated(findFirst);
            if (hasHitFilter()) {
                // filter returns true for a null hit, so this loop ends when the hits run out as
                // well as on an accepted hit.
                while (!filter(hit)) {
                    hit = findNextEnumerated(false);
                }
            }
        }
        return hit;
    }

    private boolean isEnumInitializedOk() throws SearchException {
        boolean enumOk = true;
        Molecule q = query;
        // The side to enumerate is the searcher's query side, which in superstructure mode is the
        // stored target.
        if (searchOptions.isSuperstructureSearch()) {
            q = target;
        }

        if (isQueryEnumerable) {
            // A new enumerator is built on every findFirst, so each search starts again from the
            // first enumerated form.
            molEnum = EnumeratorFactory.createEnumerator(getEnumerationOption(), q);
            molEnum.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            setStoringNonEnumIfNeeded();
            // The first form is standardized and set on the searcher before any matching starts.
            if (molEnum.hasMoreElements()) {
                nextQuery = (Molecule) molEnum.nextElement();
                nextQuery = standardize(nextQuery, true);
                standardizeNonEnum();
                setEnumerated();
            } else {
                // An enumerator with no elements counts as a failed setup, and the caller then
                // reports no hits.
                enumOk = false;
                molEnum = null;  //The query is not enumerable
                nextQuery = query;
            }
        } else {
            molEnum = null;  //The query is not enumerable
        }
        return enumOk;
    }

    private void setStoringNonEnumIfNeeded() {
        // The unenumerated original is kept only when vague bond level is at least 2 and the
        // sp-hybridization check is on.
        if (searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb()) {
            molEnum.setOrigNeeded(true);
        }
    }

    private void standardizeNonEnum() throws SearchException {
        // The original stored under "nonEnumeratedMol" is standardized the same way as the
        // enumerated form, so the two stay comparable.
        if (molEnum != null && molEnum.isOrigNeeded() && nextQuery.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule) nextQuery.getPropertyObject("nonEnumeratedMol");
            nonEnum = standardize(nonEnum, true);
            nextQuery.setPropertyObject("nonEnumeratedMol", nonEnum);
        }
    }

    /**
     * Returns the same object when standardization is off for its side. Otherwise it works on a
     * clone, so the caller's molecule is never changed.
     */
    private Molecule standardize(Molecule molecule, boolean isQuery) throws SearchException {
        Molecule newMol = molecule;
        if (isQuery && !isQueryStandardizable) {
            return newMol;
        }
        if (!isQuery && !isTargetStandardizable) {
            return newMol;
        }

        // A query under search type 5 goes through target standardization, including the Markush
        // aromatization path, so both sides are treated alike.
        if (isQuery && searchOptions.getSearchType() != 5) {
            newMol = (Molecule) molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                // The "query" group is used with explicit-H removal switched off for this call.
                standardizer.setActiveGroup("query");
                standardizer.setInactiveTasks("removeexplicith");
                standardizer.standardize(newMol);
            }
        } else {
            newMol = standardizeTarget(molecule);
        }
        return newMol;
    }

    private Molecule standardizeTarget(Molecule molecule) throws SearchException {
        //if molecule is already a Supergraph, then it is already standardized
        if (molecule instanceof Supergraph) {
            return molecule;
        }
        Molecule newMol;
        // Markush targets get Markush-aware aromatization instead of the standardizer, but only
        // when Markush search is enabled.
        if (searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(molecule)) {
            MarkushAromata ma = new MarkushAromata();
            newMol = (Molecule) molecule.clone();
            ma.aromatize(newMol);
        } else {
            newMol = (Molecule) molecule.clone();
            if (standardizer != null) {
                standardizer.setActiveGroup("target");
                standardizer.standardize(newMol);
            } else {
                newMol.aromatize();
            }
        }
        return newMol;
    }

    private int[] findNextEnumerated(boolean findFirst) throws SearchException {
        int[] hit = null;
        // Loops across enumerated queries: when the current form yields no more hits, the next
        // form is set and the search continues with findNext on the searcher.
        for (;;) {
            if (findFirst) {
                hit = searcher.findFirst();
                findFirst = false;
            } else {
                hit = searcher.findNext();
            }
            if (hit != null) {
                return hit;
            } else if (!stepEnumeration()) {
                return null;
            }
        }
    }

    /**
     * @return false - stepEnumeration not possible
     */
    private boolean stepEnumeration() throws SearchException {
        // Moves to the next enumerated query, standardizes it and sets it on the searcher; returns
        // false when there is no enumerator or it is exhausted.
        if (molEnum != null && molEnum.hasMoreElements()) {
            nextQuery = (Molecule) molEnum.nextElement();
            nextQuery = standardize(nextQuery, true);
            setEnumerated();
            return true;
        }
        return false;
    }

    private void setEnumerated() {
        // The exclusions come from whichever side is being enumerated, so they match the molecule
        // handed to the searcher.
        int[] exQ;
        if (searchOptions.isSuperstructureSearch()) {
            exQ = excludedTargetAtoms;
        } else {
            exQ = excludedQueryAtoms;
        }
        searcher.setQuery(nextQuery, exQ);
        if (searchOptions.verbose) {
            // Verbose output tries SMARTS first and falls back to MRV when the molecule cannot be
            // written as SMARTS.
            try {
                System.err.println("Next enumerated:" + nextQuery.toFormat("smarts"));
            } catch (IllegalArgumentException e) {
                System.err.println("Next enumerated:" + nextQuery.toFormat("mrv"));
            }
        }
    }

    private int[][] findAllFiltered() throws SearchException {
        int[][] hits = null;
        ArrayList hitsV = new ArrayList();
        int[] hit = findFirst();
        while (hit != null) {
            hitsV.add(hit);
            hit = findNext();
        }
        // No hits gives null rather than an empty array.
        if (hitsV.size() == 0) {
            return null;
        } else {
            hits = new int[hitsV.size()][];
            for (int i = 0; i < hitsV.size(); i++) {
                hits[i] = (int[]) hitsV.get(i);
            }
        }
        return hits;
    }

    /*:::::::::END OF FILTERING::::::::::*/
    /*===========SETTINGS===================*/

    private void selectSearchMode() {
        int st = searchOptions.getSearchType();
        if (searchOptions.isMarkushEnabled()) {
            // Markush modes need Markush enabled, search type 2, 4 or 7, and a Supergraph, Markush
            // or homology-bearing target. Homology takes precedence.
            boolean containsHomology = HomologyMatcher.containsHomology(target);
            if ((st == 2
                    || st == 4
                    || st == 7)
                    && (target instanceof Supergraph || Supergraph.isMarkushMolecule(target) || containsHomology)) {
                if (!containsHomology) {
                    setSearchMode(MARKUSH_SEARCH_MODE);
                } else {
                    setSearchMode(MARKUSH_HOMOLOGY_SEARCH_MODE);
                }
                return;
            }
        }
        // Search type 5 switches to the duplicate searcher when either side is a Markush
        // structure.
        if (st == 5) {
            if (Supergraph.isMarkushMolecule(target) || Supergraph.isMarkushMolecule(query)) {
                setSearchMode(MARKUSH_DUPLICATE_SEARCH_MODE);
                return;
            }
        }

        Molecule q, t;
        // The sub-searcher's query side is picked here: the stored query normally, and the stored
        // target in superstructure mode.
        if (!searchOptions.isSuperstructureSearch()) {
            q = (query == null) ? null : query.getSimplifiedMolecule();
            t = (target == null) ? null : target.getSimplifiedMolecule();
        } else {
            t = (query == null) ? null : query.getSimplifiedMolecule();
            q = (target == null) ? null : target.getSimplifiedMolecule();
        }

        // A missing molecule on either side gives the unknown mode, which makes initSearch return
        // false and find calls return null.
        if (q == null || t == null) {
            setSearchMode(UKNOWN_SEARCH_MODE);
        } else if (q instanceof RgMolecule && ((RgMolecule) q).getRgroupCount() > 0) {
            setSearchMode(RGROUP_SEARCH_MODE);
        } else if (q instanceof RxnMolecule) {
            setSearchMode(REACTION_SEARCH_MODE);
        } else {
            setSearchMode(SUBSTRUCTURE_SEARCH_MODE);
        }
    }

    private void setSearchMode(int mode) {
        // The searcher is reselected only on a real change of mode; otherwise the configured one
        // is kept.
        if (searchMode != mode) {
            searchMode = mode;
            searcherInitialized = false;
        }
    }

    private boolean initSearch() throws SearchException {
        boolean isSuper = searchOptions.isSuperstructureSearch();
        // Dirty options mean new parameters must be pushed, and tautomer search may now require
        // query standardization.
        if (searchOptions.isDirty()) {
            parametersInitialized = false;
            checkTautomerStandardization();
        }
        // Flipping superstructure mode swaps the roles, so query, target, parameters and filter
        // context all have to be set again.
        if (prevSuperstructureSearch != isSuper) {
            parametersInitialized = false;
            targetInitialized = false;
            queryInitialized = false;
            filteringLevel = 0;
            prevSuperstructureSearch = isSuper;
        }

        // When query and target are both current, standardization and mode selection are skipped;
        // only missing parameters or searcher setup still run.
        if (queryInitialized && targetInitialized) {
            if (parametersInitialized && searcherInitialized) {
                return true;
            }
        } else {
            // Standardization must come before mode selection, which inspects the standardized
            // target.
            standardizeTarget();
            selectSearchMode();
        }

        if (!searcherInitialized) {
            Search newsearcher = null;
            switch (searchMode) {
                case SUBSTRUCTURE_SEARCH_MODE:
                    if (structuresearch == null) {
                        structuresearch = new StructureSearch();
                    }
                    newsearcher = structuresearch;
                    break;

                case RGROUP_SEARCH_MODE:
                    if (rgsearch == null) {
                        rgsearch = new RgSearch();
                        // The license environment reaches these searchers only when they are first
                        // created.
                        rgsearch.setLicenseEnvironment(licenseEnvironment);
                    }
                    newsearcher = rgsearch;
                    break;

                case REACTION_SEARCH_MODE:
                    if (reactionsearch == null) {
                        reactionsearch = new ReactionSearch();
                    }
                    newsearcher = reactionsearch;
                    break;

                case MARKUSH_SEARCH_MODE:
                    if (markushSearch == null) {
                        markushSearch = new MarkushSGSearch();
                        markushSearch.setLicenseEnvironment(licenseEnvironment);
                    }
                    newsearcher = markushSearch;
                    break;

                case MARKUSH_DUPLICATE_SEARCH_MODE:
                    if (markushPerfectSearch == null) {
                        markushPerfectSearch = new MarkushPerfectSearch();
                    }
                    newsearcher = markushPerfectSearch;
                    break;
                case MARKUSH_HOMOLOGY_SEARCH_MODE:
                    if (markushHomologySearch == null) {
                        markushHomologySearch = new HomologySGSearch();
                    }
                    newsearcher = markushHomologySearch;
                    break;
                default:
                    return false;
            }

            // A different searcher has none of the current state, so everything is pushed again.
            // The undefined R-atom setting is merged from both option sets.
            if (searcher != newsearcher) {
                searcher = newsearcher;
                queryInitialized = false;
                targetInitialized = false;
                filteringLevel = 0;
                parametersInitialized = false;
                searcher.searchOptions.setUndefinedRAtom(getUndefinedRatomSetting());
            }
            searcherInitialized = true;
        }

        if (!queryInitialized) {
            if (isSuper) {
                // In superstructure mode the stored query is the searcher's target, and the stored
                // target goes through the enumerable-query setup.
                searcher.setTarget(query, excludedQueryAtoms);
            } else {
                initSubSearcherQuery(query, excludedQueryAtoms);
            }
            // A filter context that already holds the query must get the new one, and the filter
            // is evaluated again.
            if (filteringLevel >= 2) {
                filteringContext.setQuery(query);
                filterInitialized = false;
            }

            queryInitialized = true;
        }
        if (!targetInitialized) {
            if (isSuper) {
                initSubSearcherQuery(unStandardizedTarget, excludedTargetAtoms);
                // In superstructure mode target becomes the form actually handed to the searcher,
                // so filters and accessors see that molecule.
                target = nextQuery;
            } else {
                searcher.setTarget(target.getSimplifiedMolecule(), excludedTargetAtoms);
            }
            // Any filter that already uses the target needs the new target and a fresh evaluation.
            if (filteringLevel >= 1) {
                filteringContext.setTarget(target);
                filterInitialized = false;
            }
            targetInitialized = true;
        }

        if (!filterInitialized) {
            initFilter();
        }

        // Parameters go last so that the pre-match and options reach whichever searcher was chosen
        // above.
        if (!parametersInitialized) {
            setParameters();
        }
        
        if (target instanceof Supergraph && !getSearchOptions().isMarkushEnabled())
            throw new IllegalArgumentException("MolSearch: Target is Supergraph but markushEnabled is false!");
        return true;
    }

    private int getUndefinedRatomSetting() {
        // Value 2 on one side defers to the other side; otherwise 1 on either side wins. For
        // example, searcher 2 and this 0 gives 0, and searcher 0 and this 1 gives 1.
        int sur = searcher.searchOptions.getUndefinedRAtom();
        int ur = searchOptions.getUndefinedRAtom();
        if (sur == 2) {
            return ur;
        }
        if (ur == 2) {
            return sur;
        }
        if (ur == 1
                || sur == 1) {
            return 1;
        }
        return 0;
    }

    private void initSubSearcherQuery(Molecule q, int[] exQ) throws SearchException {
        int enO = getEnumerationOption();
        // Option 0 disables enumeration. An enumerable query is handed over unstandardized,
        // because each enumerated form is standardized later in stepEnumeration.
        isQueryEnumerable = (enO == 0) ? false : EnumeratorFactory.isEnumerable(q, enO);
        if (isQueryEnumerable) {
            nextQuery = q.getSimplifiedMolecule();
        } else {
            nextQuery = standardize(q.getSimplifiedMolecule(), true);
        }
        searcher.setQuery(nextQuery, exQ);
    }

    private void standardizeTarget() throws SearchException {
        // In superstructure mode the stored query becomes the searcher's target and gets
        // target-style standardization. The stored target is used unstandardized here because
        // initSubSearcherQuery standardizes it as a query.
        if (searchOptions.isSuperstructureSearch()) {
            if (!queryInitialized) {
                query = standardize(query, false);
            }
            if (!targetInitialized) {
                target = unStandardizedTarget;
            }
        } else if (!targetInitialized) {
            target = standardize(unStandardizedTarget, false);
        }
    }

    private void setParameters() {
        // The searcher gets a copy, so swapping options here leaves the caller's settings
        // untouched.
        MolSearchOptions sso = new MolSearchOptions();
        searchOptions.clonecopy(sso);
        if (searchOptions.isSuperstructureSearch()) {  //sub->supersearch
            // With roles swapped, the absolute-stereo flags are swapped too, and the searcher runs
            // an ordinary forward search.
            sso.setQueryAbsoluteStereo(searchOptions.isTargetAbsoluteStereo());
            sso.setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());
            sso.setSuperstructureSearch(false);
        }
        searcher.setSearchOptions(sso);
        searcher.clearMatch();
        // The pre-match is sent again on every parameter refresh, which is why addMatch and
        // clearMatch mark parameters as stale.
        searcher.addMatch(preMatchQueryAtoms, preMatchTargetAtoms, preMatchLength);

        parametersInitialized = true;
        searchOptions.setDirty(false);

        // Only search types 0, 2, 4, 5, 6 and 7 are accepted; any other value throws here, after
        // the searcher has been configured.
        int st = searchOptions.getSearchType();
        if (st != 2
                && st != 6
                && st != 4
                && st != 7
                && st != 5
                && st != 0) {
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);
        }
    }

    private void initFilter() throws SearchException {
        // With no expression every search passes, and filteringOK must be reset because an earlier
        // filter may have set it to false.
        if (filteringExpression == null) {
            filteringOK = true;
            filterInitialized = true;
            return;
        }
        if (filteringJEP == null) {
            try {
                // The expression is compiled only once per setFilter, with the configured
                // Evaluator or a default one when neither config nor standardizer is set.
                if (evaluatorConfig == null && standardizer == null) {
                    filteringEvaluator = new Evaluator();
                } else {
                    filteringEvaluator = new Evaluator(evaluatorConfig, standardizer);
                }
                filteringJEP = filteringEvaluator.compile(filteringExpression, SearchContext.class);
                filteringContext = new SearchContext();
            } catch (ParseException pe) {
                throw new SearchException(pe);
            }
        }

        boolean result = true;
        // The filter first tries the target alone. A ParseException means more context is needed,
        // so the query is added and the expression evaluated again.
        if (filteringLevel == 0) {
            filteringLevel = 1;
            filteringContext.setTarget(target);
        }
        try {
            result = filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            if (filteringLevel < 2) {
                filteringLevel = 2;
                filteringContext.setQuery(query);
            }
            try {
                result = filteringJEP.evaluate_boolean(filteringContext);
            } catch (ParseException ee) {
                // Failing with the query as well means the expression depends on the hit, and it
                // is then checked per hit in filter.
                filteringLevel = 3;
            }
        }
        // At level 3 searching must go ahead, because acceptance is decided hit by hit; otherwise
        // the target and query result decides for all hits.
        filteringOK = result || filteringLevel == 3;
        filterInitialized = true;
    }


    /*=============caused settings================*/
    /**
     * Adds a query-target atom connection to the pre-match.
     */
    @Override
    public void addMatch(int qAtom, int tAtom) {
        super.addMatch(qAtom, tAtom);
        // Pre-match changes reach the searcher only through setParameters, so the parameters are
        // marked stale.
        parametersInitialized = false;
    }

    /**
     * Adds more query-target atom connection to the pre-match.
     * @param qA        the query atoms to be matched
     * @param tA        the target atoms that the specified query atoms will be
     *                  matched with
     * @param length    the length of the connections to be set
     */
    @Override
    public void addMatch(int[] qA, int[] tA, int length) {
        super.addMatch(qA, tA, length);
        parametersInitialized = false;
    }

    @Override
    public void clearMatch() {
        super.clearMatch();
        parametersInitialized = false;
    }

    private void setFilterHit(int[] hit) {
        if (searchOptions.isSuperstructureSearch()) {
            // The filter expects hits as query atom to target atom. In superstructure mode the
            // searcher maps the other way, so the array is inverted, and unmatched atoms stay at
            // Integer.MAX_VALUE. For example, with 3 atoms and hit [2,-1,0] the result is
            // [2,MAX,0].
            int[] invHit = new int[query.getAtomCount()];
            Arrays.fill(invHit, Integer.MAX_VALUE);
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    invHit[hit[i]] = i;
                }
            }
            filteringContext.setHit(invHit);
        } else {
            filteringContext.setHit(hit);
        }
    }

    protected boolean filter(int[] hit) throws SearchException {
        // No compiled filter or a null hit counts as accepted, so loops that call this until
        // acceptance also stop at the end of the hits.
        if (filteringJEP != null && hit != null) {
            boolean result;
            setFilterHit(hit);
            try {
                result = filteringJEP.evaluate_boolean(filteringContext);
            } catch (ParseException pe) {
                throw new SearchException(pe);
            }

            return result;
        }
        return true;
    }

    private int[][] filter(int[][] hits) throws SearchException {
        // Keeps only accepted hits, and returns null when none remain.
        if (hasFilter() && hits != null) {
            ArrayList v = new ArrayList();

            for (int i = 0; i < hits.length; i++) {
                if (filter(hits[i])) {
                    v.add(hits[i]);
                }
            }
            if (v.size() == 0) {
                return null;
            } else {
                hits = new int[v.size()][];
                v.toArray(hits);
                return hits;
            }
        } else {
            return hits;
        }
    }

    /**
     * Checks the syntax of the passed <code>filteringExpression</code>.
     *
     * @param filteringExpression the filter string to be checked
     * @throws ParseException if the filter contains any syntax error
     */
    public static void checkFilter(String filteringExpression) throws ParseException {
        checkFilter(filteringExpression, null);
    }

    /**
     * Checks the syntax of the passed <code>filteringExpression</code>.
     *
     * @param filteringExpression the filter to be checked
     * @param config              the configuration xml file passed to the evaluator
     * @throws ParseException if the filter contains any syntax error
     */
    public static void checkFilter(String filteringExpression, File config) throws ParseException {
        // Compiles against the SearchContext type only, and throws on syntax errors without
        // running a search.
        new Evaluator(config).compile(filteringExpression, SearchContext.class);
    }

    /*==============STEREO MATCHING===========*/
    /*
     * L[query atom idx] = target atom idx, L is a permutation on the
     * query atom idx.
     */
    @Override
    Hashtable getStereoMatchingDirections(int[] L) {
        // L maps query atom indices to target atom indices; the current searcher resolves the
        // stereo directions, so a search must have been initialized first.
        return searcher.getStereoMatchingDirections(L);
    }

    private int getEnumerationOption() {
        // The enumeration option comes from the exact atom, exact bond, tautomer and vague bond
        // settings; 0 means the query is never enumerated.
        return SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(),
                searchOptions.isExactBondMatching(), searchOptions.isTautomerSearch(),
                searchOptions.getVagueBondLevel());
    }

    public int[][] get2DHit() {
        // Only a StructureSearch provides 2D hits, so other modes return null.
        if (searcher instanceof StructureSearch) {
            return ((StructureSearch) searcher).get2DHit();
        } else {
            return null;
        }
    }

    public void setLicenseEnvironment(String env) {
        // The new environment applies to later license checks and to searchers created after this
        // call.
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure search", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        // Throws LicenseException if structure search is not licensed in the current environment;
        // setQuery calls it on every new query.
        LicenseHandler.getInstance().checkLicense("Structure search", licenseEnvironment);
    }
}
