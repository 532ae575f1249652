package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.Hashtable;

/**
 * The superclass of the search objects: holds the search options and the
 * pre-matched query-target atom pairs, and declares the search methods.
 */
public abstract class Search {

    /** The options of this search. */
    protected MolSearchOptions searchOptions = new MolSearchOptions();

    /** Query atoms of the pre-match, the first preMatchLength entries are used. */
    protected int[] preMatchQueryAtoms = null;

    /** Target atoms of the pre-match, pair of preMatchQueryAtoms at the same index. */
    protected int[] preMatchTargetAtoms = null;

    /** Number of pre-matched atom pairs. */
    protected int preMatchLength = 0;

    public abstract Molecule getQuery();

    public abstract void setQuery(Molecule mol);

    /**
     * Sets the query, leaving the given atoms out of the search.
     * @param mol the query
     * @param exclude the indexes of the atoms left out
     */
    public abstract void setQuery(Molecule mol, int[] exclude);

    public abstract Molecule getTarget();

    public abstract void setTarget(Molecule mol);

    /**
     * Sets the target, leaving the given atoms out of the search.
     * @param mol the target
     * @param exclude the indexes of the atoms left out
     */
    public abstract void setTarget(Molecule mol, int[] exclude);

    /**
     * Finds the first hit.
     * @return the target atom index of each query atom, or null if there is no hit
     */
    public abstract int[] findFirst() throws SearchException;

    /**
     * Finds the next hit after findFirst or an earlier findNext.
     * @return the next hit, or null if there are no more
     */
    public abstract int[] findNext() throws SearchException;

    /**
     * Finds all hits.
     * @return the hits, or null if there is none
     */
    public abstract int[][] findAll() throws SearchException;

    /**
     * Tells whether the query matches the target.
     */
    public abstract boolean isMatching() throws SearchException;

    /**
     * Asks a running search (on another thread) to stop.
     */
    public abstract void stop();

    /**
     * Returns the molecule searched as query (the query by default).
     */
    public Molecule getMatchingQuery() {
        return getQuery();
    }

    /**
     * The stereo matching direction of the atoms in the hit; null when the searcher gives none.
     */
    Hashtable getStereoMatchingDirections(int[] hit) {
        return null;
    }

    /**
     * Returns the number of hits.
     */
    public int getMatchCount() throws SearchException {
        int[][] hits = findAll();
        return hits == null ? 0 : hits.length;
    }

    /**
     * Tells whether the number of hits is between the limits.
     * @param low the lower limit
     * @param lowInclusive whether the lower limit itself is accepted
     * @param high the upper limit
     * @param highInclusive whether the upper limit itself is accepted
     */
    public boolean isMatchCountBetween(int low, boolean lowInclusive, int high, boolean highInclusive)
            throws SearchException {
        int count = getMatchCount();
        return (lowInclusive ? count >= low : count > low)
            && (highInclusive ? count <= high : count < high);
    }

    /**
     * Tells whether the number of hits is in the given relation ("=", "&lt;", "&gt;", "&lt;=",
     * "&gt;=") with the limit.
     */
    public boolean isMatchCountInRelation(String relation, int limit) throws SearchException {
        int count = getMatchCount();
        if (relation.equals("=")) {
            return count == limit;
        } else if (relation.equals("<")) {
            return count < limit;
        } else if (relation.equals(">")) {
            return count > limit;
        } else if (relation.equals("<=")) {
            return count <= limit;
        } else if (relation.equals(">=")) {
            return count >= limit;
        }
        throw new SearchException("Unknown match count relation: " + relation);
    }

    /**
     * Adds a query-target atom pair to the pre-match: the query atom is mapped to the target
     * atom in every hit.
     */
    public void addMatch(int qAtom, int tAtom) {
        grow(preMatchLength + 1);
        preMatchQueryAtoms[preMatchLength] = qAtom;
        preMatchTargetAtoms[preMatchLength] = tAtom;
        preMatchLength++;
    }

    /**
     * Adds the first length pairs of the arrays to the pre-match.
     */
    public void addMatch(int[] qA, int[] tA, int length) {
        if (length == 0) {
            return;
        }
        grow(preMatchLength + length);
        System.arraycopy(qA, 0, preMatchQueryAtoms, preMatchLength, length);
        System.arraycopy(tA, 0, preMatchTargetAtoms, preMatchLength, length);
        preMatchLength += length;
    }

    /**
     * Removes all pairs of the pre-match.
     */
    public void clearMatch() {
        preMatchLength = 0;
    }

    private void grow(int length) {
        if (preMatchQueryAtoms == null || preMatchQueryAtoms.length < length) {
            int[] q = new int[Math.max(length, 4)];
            int[] t = new int[q.length];
            if (preMatchQueryAtoms != null) {
                System.arraycopy(preMatchQueryAtoms, 0, q, 0, preMatchLength);
                System.arraycopy(preMatchTargetAtoms, 0, t, 0, preMatchLength);
            }
            preMatchQueryAtoms = q;
            preMatchTargetAtoms = t;
        }
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * Copies the given options into the options of this search.
     */
    public void setSearchOptions(SearchOptions opts) {
        opts.clonecopy(searchOptions);
    }

    public void setSearchType(int type) {
        searchOptions.setSearchType(type);
    }

    public boolean isPerfectSearchType() {
        return searchOptions.isPerfectSearchType();
    }

    public boolean isSubgraphSearch() {
        return searchOptions.isSubgraphSearch();
    }

    public void setSubgraphSearch(boolean value) {
        searchOptions.setSubgraphSearch(value);
    }

    public boolean isVerbose() {
        return searchOptions.isVerbose();
    }

    public void setExactQueryAtomMatching(boolean value) {
        searchOptions.setExactQueryAtomMatching(value);
    }

    public void setExactBondMatching(boolean value) {
        searchOptions.setExactBondMatching(value);
    }

    public boolean isExactStereoMatching() {
        return searchOptions.isExactStereoMatching();
    }

    public boolean isOrderSensitiveSearch() {
        return searchOptions.isOrderSensitiveSearch();
    }

    public void setOrderSensitiveSearch(boolean value) {
        searchOptions.setOrderSensitiveSearch(value);
    }

    public boolean isQueryAbsoluteStereo() {
        return searchOptions.isQueryAbsoluteStereo();
    }

    public boolean isTargetAbsoluteStereo() {
        return searchOptions.isTargetAbsoluteStereo();
    }

    /**
     * The stereo value of an atom from its parity: 0 for no stereo center, ATOMSTEREO_EITHER for a
     * stereo center of unknown or either configuration, ATOMSTEREO_SPECIFIC for a defined one.
     */
    protected int getAtomStereo(MolAtom atom, int parity) {
        if ((parity & StereoConstants.PARITY_MASK) == 0) {
            return 0;
        }
        if ((parity & StereoConstants.PARITY_UNSPEC) != 0
                || (parity & StereoConstants.PARITY_EITHER) == StereoConstants.PARITY_EITHER) {
            return StereoConstants.ATOMSTEREO_EITHER;
        }
        return StereoConstants.ATOMSTEREO_SPECIFIC;
    }

    /** The query in SMILES (for messages), or its error. */
    protected String getQueryAsString() {
        return asString(getQuery());
    }

    /** The target as it is shown in messages. */
    protected Molecule getTargetToPrint() {
        return getTarget();
    }

    /** The target in SMILES (for messages), or its error. */
    protected String getTargetAsString() {
        return asString(getTargetToPrint());
    }

    private static String asString(Molecule mol) {
        if (mol == null) {
            return null;
        }
        try {
            return mol.toFormat("smiles");
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Tells whether a bond of the second type fits a bond of the first (query) type.
     */
    public static boolean areMatchingBondTypes(int queryType, int targetType) {
        return areMatchingBondTypes(queryType, targetType, false);
    }

    /**
     * Tells whether a target bond type fits a query bond type. With exact matching the types
     * must be the same; otherwise the any bond fits all types and the "or" bonds fit both of
     * their types.
     */
    public static boolean areMatchingBondTypes(int queryType, int targetType, boolean exact) {
        int q = queryType & MolBond.TYPE_MASK;
        int t = targetType & MolBond.TYPE_MASK;
        if (q == t) {
            return true;
        }
        if (exact) {
            return false;
        }
        switch (q) {
        case MolBond.ANY:
            return true;
        case MolBond.SINGLE_OR_DOUBLE:
            return t == MolBond.SINGLE || t == MolBond.DOUBLE;
        case MolBond.SINGLE_OR_AROMATIC:
            return t == MolBond.SINGLE || t == MolBond.AROMATIC;
        case MolBond.DOUBLE_OR_AROMATIC:
            return t == MolBond.DOUBLE || t == MolBond.AROMATIC;
        default:
            return false;
        }
    }
}
