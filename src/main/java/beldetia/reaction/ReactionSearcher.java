/*
 * Enumerates combinations of substructure hits of a reaction's components on a set of target
 * molecules, with one MolSearch per reactant, or per product when the direction is reversed. A
 * caller sets the direction and attributes, then calls setTargets. That call initialises the
 * per-component arrays and searchers on first use and restarts everything. The caller then calls
 * find repeatedly and reads the current combination from getHitData after each true result. find
 * advances the components like an odometer, the last component fastest; hits can be cached on the
 * target molecules as properties and replayed, and atoms matched by earlier hits can be excluded
 * from later hits of the same component.
 */
package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

class ReactionSearcher implements Serializable {
    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";
    static String RID_PREFIX = "RXN_";
    private Reaction reaction = null;
    private boolean reverse = false;
    private boolean cached = false;
    /**
     * Transient, so after deserialization it is null and find(int) rebuilds it and marks every
     * query and target as not yet set.
     */
    private transient MolSearch[] searchers = null;
    private SearchAttributes attributes = null;
    private Molecule[] queries = null;
    private Molecule[] targets = null;
    private boolean[] qset = null;
    private boolean[] tset = null;
    private boolean[] restarting = null;
    /**
     * Per-component hit caches; entries stay null unless caching is on, in which case restart()
     * loads them from the target properties.
     */
    private SearchData[] sd = null;
    private HitData[] hd = null;
    /**
     * Number of hits already delivered for each component since its last restart; used as the read
     * position in the cache and as the count of searcher hits to skip.
     */
    private int[] hitinds = null;
    private boolean start = true;
    private boolean inited = false;
    private int ctmode = 0;
    /**
     * For each component, the target atoms covered by its earlier hits; only allocated when
     * overlapping hits are excluded.
     */
    private HashSet[] excludeAtomSets = null;
    private int[] excludeAtomIndices = null;
    private boolean excludeOverlappingHits = false;

    ReactionSearcher(Reaction reaction) {
        setReaction(reaction);
    }

    /**
     * Sets restriction of matched atoms to be disjunct for multiple hits on the
     * same component.
     *
     * @param excludeOverlappingHits
     */
    void setExcludeOverlappingHits(boolean excludeOverlappingHits) {
        this.excludeOverlappingHits = excludeOverlappingHits;
    }

    /**
     * Sets the double bond stereo matching mode passed to the searchers.
     *
     * @param ctmode
     *
     * @see MolSearchOptions#setDoubleBondStereoMatchingMode
     */
    void setDoubleBondStereoMatchingMode(int ctmode) {
        this.ctmode = ctmode;
    }

    void setCached(boolean cached) {
        this.cached = cached;
    }

    boolean isCached() {
        return cached;
    }

    /**
     * Reset matching state of the searchers whenever the reaction or the
     * direction is changed.
     */
    private void reset() {
        //reset matching status
        inited = false;

        //set searchers and status flags to null
        searchers = null;
        qset = null;
        tset = null;
        restarting = null;
    }

    void setSearchAttributes(SearchAttributes attributes) {
        this.attributes = attributes;

        // Existing searchers get the new attributes at once; searchers built later receive them in
        // initSearchers.
        if (searchers != null) {
            for (int i = 0; i < searchers.length; i++) {
                ReactionUtil.setSearchAttributes(searchers[i], attributes);
            }
        }
    }

    SearchAttributes getSearchAttributes() {
        return attributes;
    }

    private void setReaction(Reaction reaction) {
        this.reaction = reaction;
        reset();
    }

    void setReverse(boolean reverse) {
        // Only a real change of direction drops the searchers, because the query components differ
        // between the two sides.
        if (reverse != this.reverse) {
            this.reverse = reverse;
            reset();
        }
    }

    boolean isReverse() {
        return reverse;
    }

    HitData[] getHitData() {
        return hd;
    }

    void setTargets(Molecule[] targets) {
        // Queries must be picked before init(), which sizes its arrays from them. Targets are
        // indexed by component, so one target is expected per query component.
        this.queries = reverse ? reaction.getProducts()
                               : reaction.getReactants();
        this.targets = targets;

        if (!inited) {
            init();
        }

        // Forces every searcher to take its new target at the next find(int).
        Arrays.fill(tset, false);

        if (excludeOverlappingHits) {
            int m = 0;
            excludeAtomSets = new HashSet[targets.length];

            for (int i = 0; i < targets.length; i++) {
                excludeAtomSets[i] = new HashSet();
                m = Math.max(targets[i].getAtomCount(), m);
            }
        } else {
            excludeAtomSets = null;
            excludeAtomIndices = null;
        }

        restart();
    }

    private void init() {
        int n = reverse ? reaction.getProductCount() : reaction.getReactantCount();

        sd = new SearchData[n];
        hd = new HitData[n];
        hitinds = new int[n];

        for (int i = 0; i < n; i++) {
            hd[i] = new HitData();
        }

        initSearchers();

        qset = new boolean[queries.length];
        tset = new boolean[queries.length];
        restarting = new boolean[queries.length];

        inited = true;
    }

    private MolSearch[] initSearchers() {
        if (searchers == null) {
            searchers = new MolSearch[queries.length];

            for (int i = 0; i < queries.length; i++) {
                searchers[i] = new MolSearch();
                searchers[i].setLicenseEnvironment(STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT);
                ReactionUtil.setSearchAttributes(searchers[i], attributes);
                searchers[i].setStandardizer(null, true, true);

                MolSearchOptions mso = searchers[i].getSearchOptions();

                mso.setHitIncludesRNodes(true);
                mso.setOrderSensitiveSearch(true);
                // Applied after the attributes, so this mode overrides the double bond stereo mode
                // that the attributes set.
                mso.setDoubleBondStereoMatchingMode(ctmode);
                mso.setMarkushEnabled(false);
                mso.setUndefinedRAtom(MolSearchOptions.UNDEF_R_MATCHING_ALL);

                searchers[i].setSearchOptions(mso);
            }
        }

        return searchers;
    }

    /**
     * Restart all searches starting from component 0.
     */
    void restart() {
        start = true;

        for (int i = 0; i < targets.length; i++) {
            String rid = getRID(i);

            // The cache is kept only while the target's grinvCC matches; a target whose value
            // changed gets a fresh SearchData that replaces the stale property.
            if (cached) {
                long grinvCC = targets[i].getGrinvCC();

                sd[i] = (SearchData) targets[i].getPropertyObject(rid);

                if ((sd[i] == null) || (sd[i].getGrinvCC() != grinvCC)) {
                    sd[i] = new SearchData(grinvCC);
                    targets[i].setPropertyObject(rid, sd[i]);
                }
            }
        }

        for (int i = 0; i < sd.length; i++) {
            restart(i);
        }
    }

    /**
     * Restart search of i-th component.
     *
     * @param i component index
     */
    void restart(int i) {
        // Rewinds the component: cache reading starts again at 0 and the searcher will call
        // findFirst on its next use.
        hitinds[i] = 0;
        restarting[i] = true;

        if (excludeOverlappingHits) {
            excludeAtomSets[i].clear();
        }
    }

    /**
     * Finds next hit.
     * @throws beldetia.sss.search.SearchException
     */
    boolean find() throws SearchException {
        // On the first call every component must yield a hit, otherwise no combination exists.
        if (start) {
            for (int i = 0; i < sd.length; i++) {
                if (!find(i)) { // TODO: Note: start remains true
                    return false; // current hit is at hd array
                }
            }

            start = false;

            return true; // current hit is at hd array
        } else {
            // Odometer step: advance the last component; if it is exhausted, rewind it to its
            // first hit and try the previous one. With two components holding hits a,b and x,y the
            // calls give (a,x), (a,y), (b,x), (b,y), then false.
            for (int i = sd.length - 1; i >= 0; i--) {
                if (find(i)) { // TODO: Note: start remains false
                    return true; // current hit is at hd array
                }

                restart(i);
                find(i);
            }

            return false; // hite cache vege elerve vagy nincs hit stb
        }
    }

    /**
     * Finds next hit of i-th component.
     *
     * @param i component index
     *
     * @return <code>true</code> if next hit could be found,
     * 	       <code>false</code> if there are no more hits on
     * 	                          i-th component
     *
     * @throws SearchException if any error occurred during search.
     */
    private boolean find(int i) throws SearchException {
        int[] hit = null;

        // Cached hits are replayed first; a complete cache means the searcher has nothing more to
        // add.
        if (sd[i] != null) {
            if (hitinds[i] < sd[i].size()) {
                hd[i] = sd[i].get(hitinds[i]);
                hitinds[i]++;

                return true;
            }

            if (sd[i].isComplete()) {
                return false;
            }
        }

        // Searchers are null after deserialization, so queries and targets have to be set again.
        if (searchers == null) {
            initSearchers();
            Arrays.fill(qset, false);
            Arrays.fill(tset, false);
        }

        if (!qset[i]) {
            searchers[i].setQuery(queries[i]);
            qset[i] = true;
        }

        if (!tset[i]) {
            searchers[i].setTarget(targets[i]);
            tset[i] = true;
        } else if (excludeOverlappingHits) {
            searchers[i].setTarget(targets[i], getExcludeAtomIndices(i));
        }

        if (restarting[i]) {
            hit = searchers[i].findFirst();
            restarting[i] = false;

            // Hits already in the cache were delivered above; step past them.
            if (sd[i] != null) {
                // Each findNext skips one hit already stored in the cache, so the searcher resumes
                // just after the replayed ones; e.g. 3 cached hits cost one findFirst and 3
                // findNext calls.
                for (int k = 0; (hit != null) && (k < sd[i].size()); k++) {
                    hit = searchers[i].findNext();
                }
            }
        } else {
            hit = searchers[i].findNext();
        }

        if (hit != null) {
            if (excludeOverlappingHits) {
                exclude(i, hit);
            }

            // The reaction turns the index array of the hit into HitData for this component and
            // direction.
            HitData hitData = reaction.convert(hit, i, reverse);

            if (sd[i] != null) {
                sd[i].add(hitData);
            }

            hd[i] = hitData;
            hitinds[i]++;

            return true;
        }

        // An exhausted component starts its next pass without exclusions.
        if (excludeOverlappingHits) {
            excludeAtomSets[i].clear();
        }

        // With caching, the exhausted cache is closed so later passes read only from it; without
        // caching, restarting is set so the next find(int) calls findFirst again.
        if (sd[i] != null) {
            sd[i].close();
        } else {
            restarting[i] = true;
        }

        return false;
    }

    private void exclude(int i, int[] hit) {
        for (int j = 0; j < hit.length; j++) {
            // Negative entries of the hit array are skipped; the rest are target atom indices.
            if (hit[j] >= 0) {
                excludeAtomSets[i].add(targets[i].getAtom(hit[j]));
            }
        }
    }

    void exclude(int i, MolAtom a) {
        excludeAtomSets[i].add(a);
    }

    /**
     * The array is shared by all components and only grows; refilling with -1 leaves unused
     * trailing slots at -1, e.g. an array of length 5 for a set of 3 atoms ends with two -1
     * entries.
     */
    private int[] getExcludeAtomIndices(int i) {
        if ((excludeAtomIndices == null) ||
                (excludeAtomIndices.length < excludeAtomSets[i].size())) {
            excludeAtomIndices = new int[excludeAtomSets[i].size()];
        }

        Arrays.fill(excludeAtomIndices, -1);

        int j = 0;

        for (Iterator it = excludeAtomSets[i].iterator(); it.hasNext();) {
            MolAtom atom = (MolAtom) it.next();
            excludeAtomIndices[j++] = targets[i].indexOf(atom);
        }

        return excludeAtomIndices;
    }

    /**
     * Generates property label for caching attached to target molecules.
     *
     * @param i component index
     *
     * @return property key for caching
     */
    private String getRID(int i) {
        // For reaction ID "A", forward direction and component 1 the key is "RXN_A(R,1)", so each
        // direction and component has its own cache on the same target.
        String rp = (reverse) ? "P" : "R";

        return RID_PREFIX + reaction.getID() + "(" + rp + "," + i + ")";
    }
}
