package beldetia.marvin.util;

import beldetia.marvin.modules.MCS;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/**
 * Finds a query in a target molecule: in SSS mode (the default) as a
 * substructure, with the query features of the query, one hit after the
 * other; in MCS mode the maximum common substructure of the two.
 * <p>The ignore settings are passed to the MCS search; in SSS mode only the
 * charge setting applies (charges are matched unless ignored).
 */
public class SSS {

    private boolean mcsMode;
    private Molecule query;
    private Molecule target;
    private Boolean ignoreAtomType;
    private Boolean ignoreBondType;
    private Boolean ignoreCharge;
    private Boolean ignoreHybridization;
    private MCS mcs;
    private MolSearch search;
    private int[] result;

    public void setSSSMode(boolean sss) {
        mcsMode = !sss;
    }

    public void setMCSMode(boolean mcs) {
        mcsMode = mcs;
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    public void setIgnoreAtomType(boolean b) {
        ignoreAtomType = Boolean.valueOf(b);
    }

    public void setIgnoreBondType(boolean b) {
        ignoreBondType = Boolean.valueOf(b);
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = Boolean.valueOf(b);
    }

    public void setIgnoreHybridization(boolean b) {
        ignoreHybridization = Boolean.valueOf(b);
    }

    /**
     * Query features (such as SMARTS atom properties) are always matched in
     * SSS mode, so only false is accepted.
     * @throws IllegalArgumentException for true
     */
    public void setIgnoreQueryProperties(boolean b) {
        if (b) {
            throw new IllegalArgumentException("Query properties cannot be ignored");
        }
    }

    /**
     * Starts the search.
     * @return true if a hit (or a common substructure) was found
     */
    public boolean findFirst() {
        result = null;
        if (mcsMode) {
            mcs = new MCS();
            if (ignoreAtomType != null) {
                mcs.setIgnoreAtomType(ignoreAtomType.booleanValue());
            }
            if (ignoreBondType != null) {
                mcs.setIgnoreBondType(ignoreBondType.booleanValue());
            }
            if (ignoreCharge != null) {
                mcs.setIgnoreCharge(ignoreCharge.booleanValue());
            }
            if (ignoreHybridization != null) {
                mcs.setIgnoreHybridization(ignoreHybridization.booleanValue());
            }
            mcs.setMolecules(query, target);
            if (mcs.findFirst()) {
                result = mcs.getResult();
            }
        } else {
            search = new MolSearch();
            MolSearchOptions opts = search.getSearchOptions();
            if (ignoreCharge != null) {
                opts.setChargeMatching(ignoreCharge.booleanValue() ? 0 : 1);
            }
            search.setSearchOptions(opts);
            search.setQuery(query);
            search.setTarget(target);
            try {
                result = search.findFirst();
            } catch (SearchException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return result != null;
    }

    /**
     * Finds the next hit (or common substructure).
     * @return true if there is one
     */
    public boolean findNext() {
        if (mcsMode) {
            result = mcs.findNext() ? mcs.getResult() : null;
        } else {
            try {
                result = search.findNext();
            } catch (SearchException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return result != null;
    }

    /**
     * Returns the hit: for each query atom the index of the matching target
     * atom (in MCS mode as the MCS search gives it).
     */
    public int[] getResult() {
        return result;
    }

    /**
     * Returns the common substructure found in MCS mode, or null.
     */
    public Molecule getResultAsMolecule() {
        return mcsMode && result != null ? mcs.getResultAsMolecule() : null;
    }
}
