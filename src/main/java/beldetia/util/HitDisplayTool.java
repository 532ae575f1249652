package beldetia.util;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.license.Licensable;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Utility class to help displaying the matched atoms and bonds in hit
 * structures. Use {@link MolSearch} to get the hits, and this class to
 * display the hits.
 * <p>The hit display tool can do the following for each hit:</p>
 * <ul>
 * <li>Color matching atoms and bonds.</li>
 * <li>Align hit structures to the query by rotation.</li>
 * <li>Align hit structures to the query by partial clean.</li>
 * <li>Expand hits of Markush structures.</li>
 * </ul>
 * 
 */
public class HitDisplayTool implements SearchConstants, Licensable {
    /**
     * Compared with equalsIgnoreCase in init, so it must never be null.
     */
    private String licenseEnvironment = "";

    private HitColoringAndAlignmentOptions options = null;

    private MolSearchOptions searchOptions = null;
    private MolSearch searcher = null;
    private int searchType = 0;
    private Standardizer standardizer = null;
    private int enumeratedFeatures = 0;
    private boolean rotate = false;
    private boolean partialClean = false;
    private Molecule query = null;

    private boolean initialized = false;
    private boolean graphSearchNeeded = false;

    private ArrayList hitIndexes = null;
    
    /**
     * Creates a hit tool for displaying hits of the specified query.
     * @param options displaying options
     * @param searchOptions the search options used to find the hits
     * @param standardizer a standardizer object. If {@code null}, an aromatizing standardizer is used.
     * @param query query structure to search
     */
    public HitDisplayTool(HitColoringAndAlignmentOptions options, 
            MolSearchOptions searchOptions, Standardizer standardizer, 
            Molecule query) {
        this.options = options;
        this.searchOptions = searchOptions;
        this.standardizer = standardizer;
        this.query = query;
    }

    /**
     * Returns the best fitting hit of the query on the parameter.
     *
     * @param target The target molecule which will be searched.
     * @return The colored molecule where the query found on the target, or null if there is no hit.
     * @exception SearchException during the molecule search.
     * @exception MolFormatException declared by the Markush source loading.
     * @exception SupergraphException possibly during Markush enumeration.
     */
    public Molecule getHit(Molecule target) throws SearchException, SupergraphException, MolFormatException {
        Molecule[] hits = getHits(target,(byte[]) null,-1);
        if (hits.length == 0)
            return null;
        return hits[0];
    }

    /**
     * Returns the hits of the query on the parameter.
     * @param target The target molecule which will be searched.
     * @param markushSource A serialized Markush molecule,the output of
     * {@link Supergraph#getMarkushSource}.
     *                It can be null.
     * @param maxHitCount The maximum number of the returned molecules.
     *                -1 returns the best fitting hit only, 0 returns all hits.
     * @return The colored molecules where the query found on the target.
     * @exception  SearchException
     * @exception  MolFormatException
     * @exception SupergraphException
     */

    public Molecule[] getHits(Molecule target,byte[] markushSource,
                              int maxHitCount) throws MolFormatException,
        SupergraphException, SearchException {
        Molecule markush = null;
        if (markushSource != null)
            markush = Supergraph.getMarkushFromSource(markushSource);
        return getHits(target,markush,maxHitCount);
    }


    /**
     * Returns the hits of the query on the parameter.
     * @param target the target molecule
     * @param markush the Markush structure the query is searched in, can be null
     * @param maxHitCount The maximum number of the returned molecules.
     *                -1 returns the best fitting hit only, 0 returns all hits.
     * @return hit structures
     * @exception SupergraphException
     * @exception SearchException
     */
    public Molecule[] getHits(Molecule target,Molecule markush,int maxHitCount)
     throws SupergraphException, SearchException {
        if (markush instanceof Supergraph)
            return getHits(target,(Supergraph)markush,maxHitCount);
        if (markush != null && Supergraph.isMarkushMolecule(markush)) {
            Supergraph supergraph = new Supergraph();
            try {
                supergraph.loadStructure(markush);
            } catch (SupergraphException se) {
                supergraph.setMolecule(markush);
            }

            return getHits(target,supergraph,maxHitCount);
        }
        return getHits(target,(Supergraph)null,maxHitCount);
    }

    /**
     * On the first call init() fixes the search settings; options changed after that have no
     * effect.
     */
    private Molecule[] getHits(Molecule target,Supergraph markushSupergraph,int maxHitCount)
     throws SearchException, SupergraphException {

        if (!initialized)
            init();

        if (!options.enumerateMarkush && Supergraph.isMarkushMolecule(target))
        	HomologyConversionUtil.deconvertHomologies(target, true);
        
        // When no coloring or alignment applies, the target itself is returned unsearched.
        if (!graphSearchNeeded)
            return new Molecule[] { target };

        boolean bestFit = false;
        // -1 means best fit: one hit, with order-sensitive search so that getHitAndRotate can
        // compare up to 20 mappings.
        if (maxHitCount == -1) {
            bestFit = true;
            searcher.setOrderSensitiveSearch(true);
            maxHitCount = 1;
        }
        else
            searcher.setOrderSensitiveSearch(searchOptions.isOrderSensitiveSearch());
        if (maxHitCount == 0)
            maxHitCount = Integer.MAX_VALUE;

        ArrayList displayStructures = new ArrayList();
        hitIndexes = new ArrayList();

        // Cloned before standardization changes atom order; the display uses this untouched copy.
        Molecule originalTarget = target.cloneMolecule();
        if (markushSupergraph != null) {
            target = markushSupergraph;
        }

        int[] hit = null;

        boolean isMarkush = searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(target);
        boolean doEnumerateMarkush = options.enumerateMarkush && isMarkush;

        MolSearchOptions mso = searcher.getSearchOptions();
        mso.setMarkushHitSupergraph(doEnumerateMarkush);
        searcher.setSearchOptions(mso);
        Molecule targetForGraphSearch = null;
        Molecule queryForGraphSearch = null;
        // search type 6 swaps the roles of query and target
        if (searchType != 6) {
            targetForGraphSearch = target;
            queryForGraphSearch = (Molecule)query.clone();
        } else {
            targetForGraphSearch = (Molecule)query.clone();
            queryForGraphSearch = target;
        }

        int[] standOrder = null;
        if (markushSupergraph == null) {
            if (isMarkush) {
                MarkushAromata ma = new MarkushAromata();
	            ma.aromatize(targetForGraphSearch);
	            targetForGraphSearch = new Supergraph(targetForGraphSearch);
            } else {
                // standOrder maps standardized atom indices back to the original ones. It stays
                // null for Markush targets, and rearrangeHitIfNeeded then leaves hits unchanged.
                standOrder = standardizeTarget(targetForGraphSearch);
            }
        }

        if (searchType != 6) {
            searcher.setTarget(targetForGraphSearch);
        } else {
            searcher.setQuery(targetForGraphSearch);
        }

        Molecule targetForDisplay = null;
        if (searchType != 6) {
            targetForDisplay = originalTarget;
            targetForDisplay.clearProperties();
        } else {
            targetForDisplay = query;
        }
        MolEnumerator enumerator = EnumeratorFactory.createEnumerator(enumeratedFeatures, queryForGraphSearch);
        // Each enumerated query is searched until findNext returns null, then the next one is
        // taken. The loop ends when hits reach maxHitCount or enumeration runs out.
        enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        boolean getNextEnumeration = true;
        Molecule targetForDisplayOrig = targetForDisplay.cloneMolecule();
        while (displayStructures.size() < maxHitCount) {
            // A fresh clone per hit, so coloring and rotation of one hit do not leak into the
            // next.
            targetForDisplay = targetForDisplayOrig.cloneMolecule();
            Molecule[] expandedTarget = new Molecule[1];
            if (getNextEnumeration) {
                if (enumerator.hasMoreElements()) {
                    queryForGraphSearch = (Molecule)enumerator.nextElement();
                    standardizeQuery(queryForGraphSearch);
                    if (searchType != 6) {
                        searcher.setQuery(queryForGraphSearch);
                    } else {
                        searcher.setTarget(queryForGraphSearch);
                    }
                } else
                    break;
                getNextEnumeration = false;
            }

            if (rotate) {
                hit = getHitAndRotate(searcher, queryForGraphSearch, targetForDisplay, standOrder, isMarkush, doEnumerateMarkush, expandedTarget, targetForGraphSearch, bestFit);
            } else {
                hit = searcher.findNext();
                if (hit != null) {
                    if (doEnumerateMarkush) {
                        expandedTarget[0] = expandMarkush(targetForGraphSearch, hit);
                    }
                    hit = rearrangeHitIfNeeded(hit, standOrder, isMarkush);
                }
            }
            if (expandedTarget[0] != null)
                targetForDisplay = expandedTarget[0];

            if (hit == null) {
                getNextEnumeration = true;
                continue;
            }
            hitIndexes.add(hit);
            if (partialClean)
                targetForDisplay.partialClean(queryForGraphSearch, hit, null);
            hit = add2DHitIndexes(hit);
            HitDisplayUtil.color(queryForGraphSearch,targetForDisplay,hit,options);
            displayStructures.add(targetForDisplay);
        }

        // Releases the target so the searcher does not keep it between calls.
        searcher.setTarget((Molecule)null);
        int hitCount = displayStructures.size();
        Molecule[] result = new Molecule[hitCount];
        for (int x = 0; x < hitCount; x++) {
            result[x] = (Molecule)displayStructures.get(x);
        }
        return result;
    }

    /**
     * Interleaves the 2D hit arrays column by column, padding shorter arrays with their last
     * index. For example {1,2},{5} gives 1,5,2,5.
     */
    private int[] add2DHitIndexes(int[] hit) {
        int[][] hit2D = searcher.get2DHit();
        if (hit2D != null) {

            int maxLen = 0;
            for (int i = 0; i < hit2D.length; i++)
                maxLen = hit2D[i].length < maxLen ? maxLen : hit2D[i].length;

            IntVector hitV = new IntVector();
            for (int i = 0; i < maxLen; i++) {
                for (int j = 0; j < hit2D.length; j++) {
                    if (hit2D[j].length > i)
                        hitV.add(hit2D[j][i]);
                    else
                        hitV.add(hit2D[j][hit2D[j].length - 1]);
                }
            }
            hit = hitV.toArray();
            return hit;
        }
        return hit;
    }
    
    /**
     * Returns matched substructures after calling getHits or getHit.
     * @return Returns matched substructures
     */

    public ArrayList getHitIndexes() {
        return hitIndexes;
    }

    private void init() throws SearchException {
        graphSearchNeeded = isGraphSearchNeeded(searchOptions, options);
        if (!graphSearchNeeded) {
            initialized = true;
            return;
        }

        if (standardizer == null) {
            standardizer = new Standardizer("aromatize");
        }

        searchType = searchOptions.getSearchType();
        // Alignment is never done for search type 6, where query and target swap roles.
        if (options.alignmentMode != HitColoringAndAlignmentOptions.ALIGNMENT_OFF && searchType != 6) {
            int alignmentMode = options.alignmentMode;
            // A query without coordinates cannot drive a partial clean, so it falls back to
            // rotation.
            if (alignmentMode == HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN && query.getDim() == 0)
                alignmentMode = HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE;
            rotate = alignmentMode == HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE;
            if (query.getAtomCount() < 2) // rotation is useless in one atom queries
                rotate = false;
            partialClean = alignmentMode == HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN;
        }
        enumeratedFeatures = SearchUtil.getEnumerationOption(
            searchOptions.isExactQueryAtomMatching(),
            searchOptions.isExactBondMatching(),
            searchOptions.isTautomerSearch(),
            searchOptions.getVagueBondLevel());
        searcher = new MolSearch();
        if (licenseEnvironment.equalsIgnoreCase("InstantJChemLicenseEnvironment"))
            searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        searcher.setSearchOptions(searchOptions);
        searcher.setOrderSensitiveSearch(true);
        searcher.setFilter(null);
        initialized = true;        
    }

    private static int[] getHitAndRotate(MolSearch searcher, Molecule query, Molecule targetForDisplay, int[] standOrder, boolean isMarkush, boolean doEnumerateMarkush, Molecule[] expandedMarkush, Molecule targetForGraphSearch, boolean bestFit) throws SearchException, SupergraphException {
        double lowestError = Double.MAX_VALUE;
        int[] bestHit = null;
        MolAligner.AlignmentResult bestAlignment = null;

        MolAligner aligner = null;
        if (!doEnumerateMarkush) {
            aligner = HitDisplayUtil.initRotate(query, targetForDisplay);
        }

        // Only in best-fit mode without Markush expansion are up to 20 hits compared; otherwise
        // the first hit is taken.
        int hitsToTry = 20;
        if (doEnumerateMarkush) hitsToTry = 1;
        if (!bestFit) hitsToTry = 1;

        for (int x = 0; x < hitsToTry; x++) {
            int[] hit = searcher.findNext();
            if (hit == null)
                break;

            if (doEnumerateMarkush) {
                expandedMarkush[0] = expandMarkush(targetForGraphSearch, hit);
                // Each expanded Markush is a new molecule, so the aligner is rebuilt for it.
                aligner = HitDisplayUtil.initRotate(query, expandedMarkush[0]);
            }

            hit = rearrangeHitIfNeeded(hit, standOrder, isMarkush);

            MolAligner.AlignmentResult alignment = aligner.calculate(hit);
            double error = alignment.error;
            if (error < lowestError) {
                lowestError = error;
                bestHit = hit;
                bestAlignment = alignment;
            }
        }

        // Rotates only once, by the lowest-error alignment. When no hit is found the display
        // molecule is left unchanged.
        if (bestAlignment != null)
            aligner.rotate(bestAlignment);

        return bestHit;
    }

    private static int[] rearrangeHitIfNeeded(int[] hit, int[] standOrder, boolean isMarkush) {
        if (!isMarkush && standOrder != null) { // because of standardization the atom indices are different
            int[] hitForOriginal = new int[hit.length];
            for (int y = 0; y < hit.length; y++) {
                int index = hit[y];
                // Negative entries mean unmatched atoms and are kept as they are.
                if (index < 0)
                    hitForOriginal[y] = index;
                else
                    hitForOriginal[y] = standOrder[index];
            }
            hit = hitForOriginal;
        }
        return hit;
    }

    private static Molecule expandMarkush(Molecule moleculeForGraphSearch, int[] hit) throws SupergraphException {
        Supergraph supergraph = (Supergraph)moleculeForGraphSearch;
        Molecule targetForDisplay = supergraph.expand(hit);
        // Expanded structures get fresh 2D coordinates so they can be displayed.
        targetForDisplay.clean(2, null);
        return targetForDisplay;
    }

    /**
     * Decides if needs to do a search in structure 
     * for displaying of structure parts.
     * @param searchOptions a {@link SearchOptions} instance (should be the options of the searcher)
     * @param options a {@link HitColoringAndAlignmentOptions} instance
     * @return true if coloring or alignment is needed depending on 
     * search type
     */
    private static boolean isGraphSearchNeeded(SearchOptions searchOptions, HitColoringAndAlignmentOptions options) {
        int searchType = searchOptions.getSearchType();
        // Only search types 2, 4, 6 and 7 produce hits worth coloring or aligning.
        boolean searchModeAllowsIt =
            searchType == 2 ||
            searchType == 6 ||
            searchType == 4 ||
            searchType == 7;
        boolean alignment =
            searchType != 6 &&
            options.alignmentMode != HitColoringAndAlignmentOptions.ALIGNMENT_OFF;
        boolean needed = options.coloring || alignment;
        return searchModeAllowsIt && needed;
    }

    private void standardizeQuery(Molecule query) throws SearchException {
        standardizer.setActiveGroup("query");
        // Explicit hydrogens on the query are kept.
        standardizer.setInactiveTasks("removeexplicith");
        standardizer.standardize(query);
    }

    private int[] standardizeTarget(Molecule target) throws SearchException {
        standardizer.setActiveGroup("target");
        standardizer.clearInactiveTasks();
        // Needed so that getNewToOld returns the index map used by rearrangeHitIfNeeded.
        standardizer.setAtomIndexQuery(true);
        standardizer.standardize(target);
        return standardizer.getNewToOld();
    }

    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
