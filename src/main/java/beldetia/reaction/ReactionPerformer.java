/*
 * Applies a reaction template to a set of reactant molecules and builds product molecules from
 * each substructure hit. A ReactionSearcher finds the hits. For each hit, reactHit maps template
 * atoms onto working copies of the reactants and fuses them. It then deletes, adds and rebonds
 * atoms, carries over charges, stereo centres and double-bond configuration, splits the result
 * into products, and checks the reactivity, selectivity and external rules. Per-hit state (map
 * arrays, added hydrogens, recorded ligand and cis/trans sets, saved atom maps) lives in fields,
 * and clear resets it after each hit. When a selectivity rule is active, all hits are first
 * collected as ProductSets, ranked by their measures, filtered by tolerance and de-duplicated,
 * then handed out one at a time starting from the best; otherwise products are returned hit by
 * hit.
 */
package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import org.nfunk.jep.ParseException;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.Search;
import beldetia.sss.search.SearchException;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.IntVector;
import beldetia.util.SearchAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Holds mutable per-input and per-hit state in fields, so one instance serves one sequence of
 * setReactants and react calls at a time.
 */
class ReactionPerformer implements Serializable {
    /**
     * Depth passed to HashCode when hashing products, so that product sets which cannot be equal
     * are rejected before a full structure search.
     */
    private static final int HASHCODE_RECURSION_LEVEL = 3;
    /**
     * Query property key under which transformAtoms saves the implicit hydrogen count of a newly
     * added atom; transformAtomProperties restores the count and then sets the key to -1.
     */
    private static final String HCOUNT = "__HCOUNT__";
    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";
    /**
     * Duplicate filtering modes: 0 keeps every product set, 1 compares products position by
     * position, and 2 fuses each set into one molecule so that product order does not matter.
     */
    static final int NO_DUPLICATE_FILTERING = 0;
    static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;
    static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;

    /**
     * Keeps the later of any two equal sets, and index 0 (the placeholder) is never removed.
     * Scanning i downward and removing only i means later, higher-ranked sets survive and indexes
     * above i stay valid. Example: [s, A, B, A'] with A equal to A' removes A, giving [s, B, A'].
     */
    private static void removeDuplicates(ArrayList productsets, int duplicateFilteringMethod) throws ReactionException {
        int size = productsets.size();
        for (int i = size - 2; i >= 1; --i) {
            ProductSet ps1 = (ProductSet)productsets.get(i);
            for (int j = i + 1; j < size; ++j) {
                ProductSet ps2 = (ProductSet)productsets.get(j);
                if (!ps1.sameStructures(ps2, duplicateFilteringMethod)) continue;
                productsets.remove(i);
                // The list shrinks by one, so the inner bound has to follow it.
                --size;
                break;
            }
        }
    }

    /**
     * Keeps only the sets whose measures, one position at a time, lie within tolerance of the best
     * value among the survivors; the best set is the last entry after sorting. Example: sorted
     * [4,9], [5,2], [5.00005,3] with default tolerance. Position 0 drops [4,9]. The maximum at
     * position 1 among the survivors is then 3, which drops [5,2].
     */
    private static void filter(ArrayList productsets, double[] tolerances) {
        double[] maxMeasures;
        int i;
        double[] m = ((ProductSet)productsets.get(productsets.size() - 1)).measures;
        // If the best set has no measures, there is nothing to compare against.
        if (m == null) {
            return;
        }
        // Sets with missing measures, or with a different number of measures, cannot be compared
        // position by position, so they are dropped before the tolerance pass; index 0 is skipped.
        for (i = productsets.size() - 2; i >= 1; --i) {
            double[] measures = ((ProductSet)productsets.get(i)).measures;
            if (measures != null && m.length == measures.length) continue;
            productsets.remove(i);
        }
        maxMeasures = new double[m.length];
        System.arraycopy(m, 0, maxMeasures, 0, maxMeasures.length);
        // A NaN maximum skips the tolerance check for that position, so every survivor stays.
        for (i = 0; i < maxMeasures.length; ++i) {
            int j;
            if (!Double.isNaN(maxMeasures[i])) {
                for (j = productsets.size() - 1; j >= 1; --j) {
                    double[] measures = ((ProductSet)productsets.get(j)).measures;
                    // Positions beyond the end of the tolerances array, or any position when
                    // tolerances is null, use 0.0001.
                    double tolerance = tolerances == null ? 0.0001 : (i < tolerances.length ? tolerances[i] : 0.0001);
                    if (Double.isNaN(measures[i]) || Math.abs(maxMeasures[i] - measures[i]) > tolerance) {
                        productsets.remove(j);
                    }
                }
            }
            if (i + 1 >= maxMeasures.length) continue;
            // Seeds the next maximum from the last set, then takes the largest value among the
            // other survivors; a NaN maximum is replaced by the first non-NaN value seen.
            double[] measures = ((ProductSet)productsets.get(productsets.size() - 1)).measures;
            if (measures == null) continue;
            maxMeasures[i + 1] = measures[i + 1];
            for (j = productsets.size() - 2; j >= 1; --j) {
                measures = ((ProductSet)productsets.get(j)).measures;
                if (Double.isNaN(maxMeasures[i + 1]) && Double.isNaN(measures[i + 1])) continue;
                if (Double.isNaN(maxMeasures[i + 1]) && !Double.isNaN(measures[i + 1])) {
                    maxMeasures[i + 1] = measures[i + 1];
                    continue;
                }
                if (maxMeasures[i + 1] >= measures[i + 1]) continue;
                maxMeasures[i + 1] = measures[i + 1];
            }
        }
    }

    /**
     * Snapshot of a reactant double bond taken before the transformation. atoms holds the
     * neighbours of the first bond atom in slots 0 and 1 and those of the second in slots 2 and 3,
     * with null where absent. cts holds the stereo value for the pairs (0,2), (0,3), (1,2) and
     * (1,3).
     */
    class CisTransSet
    implements Serializable {
        MolBond bond = null;
        MolAtom[] atoms = null;
        int[] cts = null;

        CisTransSet(MolBond bond, MolAtom[] atoms, int[] cts) {
            this.bond = bond;
            this.atoms = atoms;
            this.cts = cts;
        }
    }

    /**
     * Snapshot of a stereo centre taken before the transformation: its parity, up to four
     * non-hydrogen neighbours and their indexes in the fused molecule, with Integer.MAX_VALUE
     * marking empty slots.
     */
    class LigandSet
    implements Serializable {
        MolAtom atom = null;
        int parity = 0;
        MolAtom[] ligands = null;
        int[] indices = null;

        LigandSet(MolAtom atom, int parity, MolAtom[] ligands, int[] indices) {
            this.atom = atom;
            this.parity = parity;
            this.ligands = ligands;
            this.indices = indices;
        }
    }

    /**
     * Result of one hit, kept for ranking and duplicate checks: reactants, products, selectivity
     * measures, and hashes used to rule out unequal sets cheaply.
     */
    class ProductSet
    implements Comparable,
    Serializable {
        Molecule[] products = null;
        Molecule[] reactants = null;
        double[] measures = null;
        int[] hashcodes = null;
        /**
         * Set only under order-insensitive filtering; holds all products fused into one molecule.
         */
        Molecule fusedProducts = null;
        /**
         * Zero means no fused hash was computed, and the comparison then skips the fused-hash
         * test.
         */
        int fusedHashcode = 0;
        /**
         * Created lazily by initPerfectSearcher; because the field is transient, it is rebuilt on
         * first use after deserialization.
         */
        private transient MolSearch perfectSearcher = null;

        ProductSet(Molecule[] reactants, Molecule[] products, double[] measures) {
            this.products = products;
            this.reactants = reactants;
            this.measures = measures;
            // Hashes depend on the performer's filtering mode at construction time; the
            // placeholder set with null products gets none.
            if (ReactionPerformer.this.duplicateFilteringMethod != NO_DUPLICATE_FILTERING && products != null) {
                this.hashcodes = new int[products.length];
                for (int i = 0; i < products.length; ++i) {
                    this.hashcodes[i] = new HashCode().getHashCode(products[i], HASHCODE_RECURSION_LEVEL);
                }
                if (ReactionPerformer.this.duplicateFilteringMethod == ORDER_INSENSITIVE_DUPLICATE_FILTERING) {
                    this.fusedProducts = ReactionUtil.fuseStructures(products);
                    this.fusedHashcode = new HashCode().getHashCode(this.fusedProducts, HASHCODE_RECURSION_LEVEL);
                }
            }
        }

        ProductSet(Molecule[] reactants, Molecule[] products) {
            this(reactants, products, null);
        }

        /**
         * Sets up one exact-comparison searcher per set; the null check means the setup runs only
         * once per set.
         */
        private void initPerfectSearcher() {
            if (this.perfectSearcher == null) {
                this.perfectSearcher = new MolSearch();
                this.perfectSearcher.setLicenseEnvironment(ReactionPerformer.STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT);
                this.perfectSearcher.setStandardizer(null, true, true);
                this.perfectSearcher.setSearchType(5);
            }
        }

        /**
         * Replaces both arrays with clones, cloning each distinct molecule once. Slots that held
         * the same object receive the same clone, so sharing produced by fragment is kept.
         * Example: [A, B, A] becomes [A', B', A'] with two clone calls.
         */
        void cloneStructures() {
            int i;
            int j;
            Molecule[] origProducts;
            if (this.products != null) {
                origProducts = this.products;
                this.products = new Molecule[origProducts.length];
                for (i = 0; i < origProducts.length; ++i) {
                    // A slot that is already filled was aliased by an earlier entry.
                    if (this.products[i] != null) continue;
                    this.products[i] = (Molecule)origProducts[i].clone();
                    for (j = i + 1; j < origProducts.length; ++j) {
                        if (origProducts[i] != origProducts[j]) continue;
                        this.products[j] = this.products[i];
                    }
                }
            }
            if (this.reactants != null) {
                origProducts = this.reactants;
                this.reactants = new Molecule[origProducts.length];
                for (i = 0; i < origProducts.length; ++i) {
                    if (this.reactants[i] != null) continue;
                    this.reactants[i] = (Molecule)origProducts[i].clone();
                    for (j = i + 1; j < origProducts.length; ++j) {
                        if (origProducts[i] != origProducts[j]) continue;
                        this.reactants[j] = this.reactants[i];
                    }
                }
            }
        }

        /**
         * Single mode always uses the positional comparison, even when the method is 0 or 2;
         * otherwise method 0 reports no duplicate.
         */
        boolean sameStructures(ProductSet ps, int duplicateFilteringMethod) throws ReactionException {
            if (duplicateFilteringMethod == ORDER_SENSITIVE_DUPLICATE_FILTERING || ReactionPerformer.this.single) {
                return this.sameStructuresOrderSensitiveMatch(ps);
            }
            if (duplicateFilteringMethod == ORDER_INSENSITIVE_DUPLICATE_FILTERING) {
                return this.sameStructuresOrderInsensitiveMatch(ps);
            }
            return false;
        }

        private boolean sameStructuresOrderSensitiveMatch(ProductSet ps) throws ReactionException {
            if (this.products.length != ps.products.length) {
                return false;
            }
            // Equal structures give equal hashes, so differing hash arrays settle the answer
            // without a search.
            if (this.hashcodes != null && ps.hashcodes != null && !Arrays.equals(this.hashcodes, ps.hashcodes)) {
                return false;
            }
            for (int i = 0; i < this.products.length; ++i) {
                this.initPerfectSearcher();
                this.perfectSearcher.setTarget(this.products[i]);
                this.perfectSearcher.setQuery(ps.products[i]);
                // In single mode, atom j of one product is pinned to atom j of the other, so the
                // two products must match in identical atom order, not just be isomorphic.
                if (ReactionPerformer.this.single) {
                    int count = this.products[i].getAtomCount();
                    if (count != ps.products[i].getAtomCount()) {
                        return false;
                    }
                    for (int j = 0; j < count; ++j) {
                        this.perfectSearcher.addMatch(j, j);
                    }
                }
                try {
                    if (this.perfectSearcher.isMatching()) continue;
                    return false;
                }
                catch (SearchException e) {
                    throw new ReactionException(e);
                }
            }
            return true;
        }

        private boolean sameStructuresOrderInsensitiveMatch(ProductSet ps) throws ReactionException {
            if (this.products.length != ps.products.length) {
                return false;
            }
            // Summing the per-product hashes gives a value that does not depend on product order,
            // and int overflow wraps the same way on both sides. Example: hashes {7, 3} and {3, 7}
            // both sum to 10.
            if (this.hashcodes != null && ps.hashcodes != null && this.hashcodes.length == ps.hashcodes.length) {
                int hashcode = 0;
                int ps_hashcode = 0;
                for (int i = 0; i < this.hashcodes.length; ++i) {
                    hashcode += this.hashcodes[i];
                    ps_hashcode += ps.hashcodes[i];
                }
                if (hashcode != ps_hashcode) {
                    return false;
                }
            }
            if (this.fusedHashcode != 0 && ps.fusedHashcode != 0 && this.fusedHashcode != ps.fusedHashcode) {
                return false;
            }
            this.initPerfectSearcher();
            // The products are fused on demand when no fused molecule was stored, which happens
            // when the set was built under another filtering mode.
            this.perfectSearcher.setTarget(this.fusedProducts != null ? this.fusedProducts : ReactionUtil.fuseStructures(this.products));
            this.perfectSearcher.setQuery(ps.fusedProducts != null ? ps.fusedProducts : ReactionUtil.fuseStructures(ps.products));
            try {
                if (this.perfectSearcher.isMatching()) {
                    return true;
                }
                return false;
            }
            catch (SearchException e) {
                throw new ReactionException(e);
            }
        }

        @Override
        public int compareTo(Object o) {
            ProductSet ps = (ProductSet)o;
            if (this.measures == null) {
                // Null sorting before non-null, together with a stable sort, keeps the placeholder
                // set (null measures, added first) at index 0.
                return ps.measures == null ? 0 : -1;
            }
            if (ps.measures == null) {
                return 1;
            }
            int n = Math.min(this.measures.length, ps.measures.length);
            for (int i = 0; i < n; ++i) {
                double measure = this.measures[i];
                double psmeasure = ps.measures[i];
                if (Double.isNaN(measure)) {
                    if (Double.isNaN(psmeasure)) continue;
                    return -1;
                }
                if (Double.isNaN(psmeasure)) {
                    return 1;
                }
                double epsilon = (Math.abs(measure) + Math.abs(psmeasure)) * 1.0E-4;
                if (measure < psmeasure - epsilon) {
                    return -1;
                }
                if (measure <= psmeasure + epsilon) continue;
                return 1;
            }
            return 0;
        }

        @Override
        public String toString() {
            // Yields the measures, each followed by a semicolon, for example "1.5;2.0;", or "null"
            // when there are none.
            String s = "";
            if (this.measures != null) {
                for (int i = 0; i < this.measures.length; ++i) {
                    s = s + this.measures[i] + ";";
                }
            }
            if (s.length() == 0) {
                s = "null";
            }
            return s;
        }
    }

    private Reaction reaction = null;
    private ReactionSearcher searcher = null;
    /**
     * Context for the template's reactivity and selectivity rules; setContext creates it on first
     * use.
     */
    private ReactionContext context = null;
    /**
     * External context and expression supplied by setExternalJEP and evaluated by
     * externalRuleCheck.
     */
    private ReactionContext extcontext = null;
    private ChemJEP jep = null;
    private Hashtable fdata = new Hashtable();
    /**
     * Parallel records: atom origmapped[i] had atom map origmaps[i] before setAtomMaps replaced
     * it. origmaps doubles in size when full, and restoreAtomMaps puts the saved values back.
     */
    private ArrayList origmapped = new ArrayList();
    private int[] origmaps = new int[16];
    /**
     * Indexed by template map number, from 1 to 1023: the reactant-side atom and the working
     * product-side atom that each map refers to in the current hit.
     */
    private MolAtom[] map2ratom;
    private MolAtom[] map2patom;
    /**
     * When true, reactant and product atoms carry the template map numbers in the output instead
     * of their original maps.
     */
    private boolean mapResult = false;
    /**
     * hlist collects hydrogens made explicit for the current hit. hcuts collects atoms whose
     * implicit hydrogen count rose by exactly one when a hydrogen or bond was removed, so that
     * removeNewHydrogens can lower the count again.
     */
    private ArrayList hlist = new ArrayList();
    private ArrayList hcuts = new ArrayList();
    /**
     * Optional set supplied by the caller; atoms that are added, or that gain a new bond, are put
     * into it.
     */
    private HashSet changedAtomSet = null;
    private ArrayList rligandsets = new ArrayList(5);
    private ArrayList rcistranssets = new ArrayList();
    /**
     * Bit flags tested against Reactor.IGNORE_REACTIVITY, IGNORE_SELECTIVITY and IGNORE_TOLERANCE;
     * each set bit switches off the matching rule or filter.
     */
    private int norules = 0;
    /**
     * In single mode, reactBase hands out a result only when exactly one distinct product set
     * remains, and duplicates are compared in fixed atom order.
     */
    private boolean single = false;
    private int duplicateFilteringMethod = ORDER_SENSITIVE_DUPLICATE_FILTERING;
    /**
     * When set, reactHit keeps only the products at these template positions, in this order.
     */
    private int[] pinds = null;
    private Molecule[] reactants = null;
    /**
     * Reactants of the last result: the mapped reactant copy for direct results, or the stored
     * set's reactants when results come from the ranked list.
     */
    private Molecule[] currentReactants = null;
    /**
     * Either the ranked results under selectivity, or the sets seen so far when only duplicate
     * filtering is on.
     */
    private ArrayList productsets = new ArrayList();
    private boolean transform = false;
    private boolean absStereo = false;
    private String reactionIDProp = null;
    private String[] reactantIDProps = null;
    private String[] productIDProps = null;
    /**
     * Prefix of generated product IDs for the current reactants, or null when IDs are off;
     * globalProductIndex counts the product sets named so far.
     */
    private String baseProductID = null;
    private int globalProductIndex = 0;
    /**
     * Entries of the form {type, old number, new number}, so that all atoms of one renumbered
     * enhanced-stereo group receive the same new number.
     */
    private ArrayList stgrpMap = new ArrayList(10);

    ReactionPerformer(Reaction reaction) {
        this.reaction = reaction;
        this.searcher = new ReactionSearcher(reaction);
    }

    Reaction getReaction() {
        return this.reaction;
    }

    void setSearchAttributes(SearchAttributes attributes) {
        this.searcher.setSearchAttributes(attributes);
    }

    SearchAttributes getSearchAttributes() {
        return this.searcher.getSearchAttributes();
    }

    /**
     * The searcher is reconfigured only on a real change. Transform mode excludes overlapping hits
     * and selects double-bond stereo matching mode 1 instead of 0.
     */
    void setTransform(boolean transform) {
        if (this.transform != transform) {
            this.transform = transform;
            this.searcher.setExcludeOverlappingHits(transform);
            int mode = transform ? 1 : 0;
            this.searcher.setDoubleBondStereoMatchingMode(mode);
        }
    }

    void setChangedAtomSet(HashSet changedAtomSet) {
        this.changedAtomSet = changedAtomSet;
    }

    void setReverse(boolean reverse) {
        this.searcher.setReverse(reverse);
    }

    void setCached(boolean cached) {
        this.searcher.setCached(cached);
    }

    void setReactionIDPropertyName(String reactionIDProp) {
        this.reactionIDProp = reactionIDProp;
    }

    /**
     * Each array falls back to the other when null, so passing only one names both sides from the
     * same properties.
     */
    void setComponentIDPropertyNames(String[] reactantIDProps, String[] productIDProps) {
        if (reactantIDProps == null) {
            reactantIDProps = productIDProps;
        }
        if (productIDProps == null) {
            productIDProps = reactantIDProps;
        }
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
    }

    void setIgnoreRules(int type) {
        this.norules = type;
    }

    void setSingle(boolean single) {
        this.single = single;
    }

    /**
     * true selects positional comparison; false turns filtering off entirely, including
     * order-insensitive mode.
     */
    void setUnique(boolean unique) {
        if (unique) {
            this.setDuplicateFiltering(ORDER_SENSITIVE_DUPLICATE_FILTERING);
        } else {
            this.setDuplicateFiltering(NO_DUPLICATE_FILTERING);
        }
    }

    void setDuplicateFiltering(int duplicateFilteringMethod) {
        this.duplicateFilteringMethod = duplicateFilteringMethod;
    }

    void setProductIndexes(int[] pinds) {
        this.pinds = pinds;
    }

    void setExternalJEP(ChemJEP jep, ReactionContext extcontext) {
        this.jep = jep;
        this.extcontext = extcontext;
    }

    void setMapResult(boolean mapResult) {
        this.mapResult = mapResult;
    }

    /**
     * Starts the hit enumeration over and discards the collected sets, so the next react call
     * recomputes the ranked list.
     */
    void restart() {
        this.searcher.restart();
        this.productsets.clear();
    }

    /**
     * In reverse mode the template's product side plays the reactant role, so the counts swap.
     */
    int getReactantCount() {
        return this.searcher.isReverse() ? this.reaction.getProductCount() : this.reaction.getReactantCount();
    }

    int getProductCount() {
        return this.searcher.isReverse() ? this.reaction.getReactantCount() : this.reaction.getProductCount();
    }

    void setReactant(Molecule reactant) throws ReactionException {
        this.setReactants(new Molecule[]{reactant});
    }

    /**
     * this.reactants must be set before getBaseProductID runs, because it reads that field.
     * Clearing the sets and the index restarts ranking and ID numbering for the new input.
     */
    void setReactants(Molecule[] reactants) throws ReactionException {
        this.reactants = reactants;
        this.absStereo = ReactionPerformer.isAbsStereo(reactants);
        this.searcher.setTargets(reactants);
        this.productsets.clear();
        this.baseProductID = this.getBaseProductID();
        this.globalProductIndex = 0;
    }

    Molecule[] getCurrentReactants() {
        return this.currentReactants;
    }

    /**
     * Builds "rid(c1, c2, ...)" from the reaction ID, or from the reactionIDProp property of the
     * reaction molecule, plus each reactant's ID property. A missing property falls back to the
     * reactant's 1-based position. Reverse mode appends "_" to the ID and reads the product-side
     * property names. Example: ID R7 with reactants A and one without an ID gives "R7(A, 2)".
     */
    private String getBaseProductID() {
        String[] props;
        if (this.reactantIDProps == null) {
            return null;
        }
        String rid = this.reaction.getID();
        if (rid == null && this.reactionIDProp != null) {
            rid = this.reaction.rxn.getProperty(this.reactionIDProp);
        }
        if (rid == null) {
            return null;
        }
        if (this.searcher.isReverse()) {
            rid = rid + "_";
            props = this.productIDProps;
        } else {
            props = this.reactantIDProps;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(rid + "(");
        for (int i = 0; i < this.reactants.length; ++i) {
            // Property name arrays shorter than the reactant list reuse their last name for the
            // remaining reactants.
            String cidprop = i < props.length ? props[i] : props[props.length - 1];
            String cid = (cidprop == null) ? null : this.reactants[i].getProperty(cidprop);
            if (cid == null) {
                cid = "" + (i + 1);
            }
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(cid);
        }
        sb.append(")");
        return new String(sb);
    }

    /**
     * Walks from the last set down to index 1, skipping the placeholder, so the best set, which
     * reactBase returns first, gets the lowest number.
     */
    private void setProductIDs() {
        for (int i = this.productsets.size() - 1; i >= 1; --i) {
            ProductSet ps = (ProductSet)this.productsets.get(i);
            this.setProductIDs(ps.products);
        }
    }

    /**
     * Names each product "base:n" or "base:n/k", where n counts product sets and k is the 1-based
     * template product position. Example: base "R7(A, 2)", third set, second of two products gives
     * "R7(A, 2):3/2". A lone product without pinds gets no "/k".
     */
    private void setProductIDs(Molecule[] products) {
        int productIndex;
        String[] props = this.searcher.isReverse() ? this.reactantIDProps : this.productIDProps;
        // Incremented once per set, so all products of one set share the same n.
        ++this.globalProductIndex;
        for (int i = 0; i < products.length; ++i) {
            String cidprop = i < props.length ? props[i] : props[props.length - 1];
            productIndex = 0;
            if (this.pinds != null) {
                productIndex = this.pinds[i] + 1;
            } else if (products.length > 1) {
                productIndex = i + 1;
            }
            products[i].setProperty(cidprop, this.baseProductID + ":" + this.globalProductIndex + (productIndex != 0 ? "/" + productIndex : ""));
        }
    }

    /**
     * Returns fresh clones, so edits made for one hit do not reach the stored reactants.
     */
    private Molecule[] cloneReactants() {
        Molecule[] mols = new Molecule[this.reactants.length];
        for (int i = 0; i < this.reactants.length; ++i) {
            mols[i] = (Molecule)this.reactants[i].clone();
        }
        return mols;
    }

    /**
     * Each call returns the next product array, or null once the hits are used up. In transform
     * mode a single call consumes every hit and returns the one-element reactant array.
     */
    Molecule[] react() throws ReactionException {
        if (this.transform && this.reactants.length != 1) {
            throw new ReactionException("Multiple reactants in transform mode.");
        }
        if (this.transform) {
            if (this.reactants.length != 1) {
                throw new ReactionException("Multiple reactants in transform mode.");
            }
            // the single reactant is modified in place until no more hits are found
            do {
            } while (this.reactBase() != null);
            return new Molecule[]{this.reactants[0]};
        }
        return this.reactBase();
    }

    /**
     * With an active selectivity rule, the first call runs every hit, then sorts, filters by
     * tolerance, removes duplicates and names the sets. Each call then removes and returns the
     * last, best set that remains. Without a selectivity rule, each call applies the next hit
     * directly.
     */
    private Molecule[] reactBase() throws ReactionException {
        if ((this.norules & Reactor.IGNORE_SELECTIVITY) == 0 && this.reaction.sjep != null) {
            if (this.productsets.isEmpty()) {
                // Placeholder set with null products and measures. It marks the list as computed,
                // and popping it yields null, which ends the results.
                this.productsets.add(new ProductSet(null, null, null));
                do {
                } while (this.reactOne() != null);
                Collections.sort(this.productsets);
                if ((this.norules & Reactor.IGNORE_TOLERANCE) == 0) {
                    ReactionPerformer.filter(this.productsets, this.reaction.tolerances);
                }
                if (this.single || this.duplicateFilteringMethod != NO_DUPLICATE_FILTERING) {
                    ReactionPerformer.removeDuplicates(this.productsets, this.duplicateFilteringMethod);
                }
                if (this.baseProductID != null) {
                    this.setProductIDs();
                }
            }
            int size = this.productsets.size();
            // Single mode answers only when exactly one real set sits beside the placeholder; for
            // example, two surviving sets (size 3) give null.
            if (!(this.single && size == 2 || !this.single && size > 0)) {
                return null;
            }
            ProductSet ps = (ProductSet)this.productsets.remove(size - 1);
            // currentReactants follows the returned set, so getCurrentReactants reports the
            // reactants of that result.
            this.currentReactants = ps.reactants;
            return ps.products;
        }
        Molecule[] products = this.reactOne();
        if (this.baseProductID == null) return products;
        if (products == null) return products;
        this.setProductIDs(products);
        return products;
    }

    /**
     * Advances the searcher until a hit yields products; a hit that a rule rejects, or that
     * duplicates an earlier set, returns null from reactHit and the loop continues. Returns null
     * once find reports no further hit.
     */
    private Molecule[] reactOne() throws ReactionException {
        Molecule[] products = null;
        do {
            try {
                if (this.searcher.find()) continue;
                return null;
            }
            catch (SearchException e) {
                throw new ReactionException(e);
            }
        } while ((products = this.reactHit()) == null);
        return products;
    }

    /**
     * Applies the template to the current hit. The order matters: map numbers must be on the
     * working atoms before fragments are sorted and stereo is recorded, stereo must be recorded
     * before bonds change, and per-hit state is cleared on every exit. Returns null when a rule
     * rejects the hit or it duplicates a stored set.
     */
    private Molecule[] reactHit() throws ReactionException {
        ChemJEP rjep = (this.norules & Reactor.IGNORE_REACTIVITY) == 0 ? this.reaction.rjep : null;
        ChemJEP sjep = (this.norules & Reactor.IGNORE_SELECTIVITY) == 0 ? this.reaction.sjep : null;
        // Rules and mapped output need a reactant copy in which the hit's hydrogens are real
        // atoms, so that map2ratom can point at them; otherwise the search targets are read
        // without being changed.
        boolean addMappedH = this.mapResult || rjep != null || sjep != null || this.extcontext != null;
        Molecule[] mols = addMappedH ? this.cloneReactants() : this.reactants;
        this.map2ratom = this.getSearchData(this.searcher.getHitData(), mols, addMappedH ? this.hlist : null, addMappedH);
        this.currentReactants = mols;
        // The product side is built on a fresh clone, or on the reactant itself in transform mode.
        mols = this.transform ? this.reactants : this.cloneReactants();
        this.setEnhancedStereo(mols);
        // Passing hlist here makes implicit hydrogens named by the hit explicit and places
        // product-only template atoms into map2patom.
        this.map2patom = this.getSearchData(this.searcher.getHitData(), mols, this.hlist, addMappedH);
        this.setAtomMaps(mols);
        Molecule[] unmappedFrags = null;
        Molecule mol = null;
        if (this.transform) {
            mol = mols[0];
        } else {
            // Non-transform hits fuse all reactants into one molecule so that bonds can form
            // across reactants; fragment later splits it into products.
            mol = new Molecule();
            mol.setDim(0);
            for (int i = 0; i < mols.length; ++i) {
                Molecule[] frags;
                if (mols[i].getFragCount() > 1) {
                    frags = mols[i].convertToFrags();
                    for (int j = 0; j < frags.length; ++j) {
                        for (int k = frags[j].getAtomCount() - 1; k >= 0; --k) {
                            // This test relies on setAtomMaps having just put template map numbers
                            // on the working atoms.
                            if (frags[j].getAtom(k).getAtomMap() != 0) {
                                mol.fuse(frags[j]);
                                frags[j] = null;
                                break;
                            }
                        }
                        if (frags[j] == null) continue;
                        // fragments without mapped atoms are kept aside and re-attached later
                        if (unmappedFrags == null) {
                            unmappedFrags = new Molecule[mols.length];
                        }
                        if (unmappedFrags[i] == null) {
                            unmappedFrags[i] = frags[j];
                            continue;
                        }
                        unmappedFrags[i].fuse(frags[j]);
                    }
                    continue;
                }
                mol.fuse(mols[i]);
            }
        }
        // Stereo centres and double bonds are recorded before any atom or bond changes, so that
        // setParities and setCisTrans can reapply them afterwards.
        this.fillRLigandSets(mol);
        if (!this.transform) {
            this.fillRCisTransSets(mol);
        }
        // When some template bond of type 4 turns into another type, the molecule is aromatized
        // first so that its bonds carry type 4 where the template expects it.
        if (this.isAromaticBondChanging()) {
            mol.aromatize();
        }
        this.transformAtoms(mol);
        boolean rearomatize = this.transformBonds(mol);
        this.transformAtomProperties(mol);
        this.setParities(mol);
        this.setCisTrans(mol);
        mol.valenceCheck();
        // fragment splits the fused molecule into one molecule per template product.
        Molecule[] products = this.transform ? new Molecule[]{mol} : this.fragment(mol);
        if (unmappedFrags != null) {
            // Each stray fragment joins the product that holds the atom mapped from its reactant's
            // template index; if that map has no product atom, the fragment is not attached.
            int[] index2map = this.searcher.isReverse() ? this.reaction.pindex2map : this.reaction.rindex2map;
            for (int i = 0; i < unmappedFrags.length; ++i) {
                MolAtom atom;
                if (unmappedFrags[i] == null || (atom = this.map2patom[index2map[i]]) == null) continue;
                atom.getParent().fuse(unmappedFrags[i]);
            }
        }
        if (this.absStereo) {
            for (int i = 0; i < products.length; ++i) {
                products[i].setAbsStereo(ReactionUtil.isAbsoluteStereoRelevant(products[i]));
            }
        }
        if (rearomatize) {
            for (int i = 0; i < products.length; ++i) {
                products[i].aromatize();
            }
        }
        // The rule context has to see the final products and both map arrays before evaluation.
        if (rjep != null || sjep != null) {
            this.setContext(this.reactants, products);
        }
        try {
            if (rjep != null && !rjep.evaluate_boolean(this.context)) {
                this.clear();
                return null;
            }
        }
        catch (ParseException e) {
            // For the error message the reaction is written as SMILES, falling back to CXSMARTS
            // when SMILES export throws.
            String rxnstr;
            this.clear();
            RxnMolecule rxn = ReactionUtil.createReactionMolecule(this.currentReactants, products, ReactionUtil.getAgents(this.reaction.rxn), false);
            try {
                rxnstr = rxn.toFormat("smiles");
            }
            catch (IllegalArgumentException iae) {
                rxnstr = rxn.toFormat("cxsmarts");
            }
            throw new ReactionException("\nReaction: " + rxnstr, e);
        }
        double[] measures = null;
        if (sjep != null) {
            try {
                // Measures stay null when there is no selectivity rule; with one, they decide the
                // ranking.
                measures = sjep.evaluate_doubles(this.context);
            }
            catch (ParseException e) {
                this.clear();
                throw new ReactionException(e);
            }
        }
        if (!this.externalRuleCheck(products)) {
            this.clear();
            return null;
        }
        // Unless mapped output was requested, the original atom maps are restored before cleanup.
        if (!this.mapResult) {
            this.restoreAtomMaps();
        }
        // This has to run before clear, which empties the map2patom array that removeNewHydrogens
        // reads.
        this.removeNewHydrogens();
        for (int i = 0; i < products.length; ++i) {
            products[i].valenceCheck();
        }
        this.clear();
        // Example: pinds {1, 0} returns the second template product first and the first one
        // second.
        if (products != null && this.pinds != null) {
            Molecule[] result = new Molecule[this.pinds.length];
            for (int i = 0; i < this.pinds.length; ++i) {
                result[i] = products[this.pinds[i]];
            }
            products = result;
        }
        for (int i = 0; i < products.length; ++i) {
            ReactionPerformer.removeDoubleBondStereoFlagsFromSingleBonds(products[i]);
            SmilesImport.fixCisInSmallRings(products[i]);
        }
        // Under selectivity the set is only stored here; reactBase ranks it and returns it later,
        // and the non-null return just ends the loop in reactOne.
        if (products != null && sjep != null) {
            this.productsets.add(new ProductSet(this.currentReactants, products, measures));
            return products;
        }
        // A match with any stored set rejects this hit, so reactOne moves on. Otherwise the stored
        // set is given its own clones, and the returned arrays are left to the caller.
        if (products != null && (this.single || this.duplicateFilteringMethod != NO_DUPLICATE_FILTERING)) {
            ProductSet ps = new ProductSet(this.currentReactants, products);
            for (int j = this.productsets.size() - 1; j >= 0; --j) {
                if (!ps.sameStructures((ProductSet)this.productsets.get(j), this.duplicateFilteringMethod)) continue;
                return null;
            }
            ps.cloneStructures();
            this.productsets.add(ps);
        }
        return products;
    }

    /**
     * Runs on each final product so that no bond of type 1 is left carrying cis/trans bits.
     */
    private static void removeDoubleBondStereoFlagsFromSingleBonds(MoleculeGraph mol) {
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond bond = mol.getBond(i);
            if (bond.getType() != 1) continue;
            // clear the double bond stereo bits
            bond.setFlags(bond.getFlags() & ~MolBond.CTUMASK);
        }
    }

    /**
     * Turns hit data into an array indexed by template map, of size 1024, so map numbers must stay
     * below that. Non-negative entries are atom indexes; negative entries name an implicit
     * hydrogen of an atom, which becomes an explicit mapped H. When hlist is given, template atoms
     * whose map no hit atom took are inserted as new atoms, and implicit hydrogens of
     * H-problematic matched atoms are made explicit.
     */
    private MolAtom[] getSearchData(HitData[] hd, Molecule[] mols, ArrayList hlist, boolean addMappedH) throws ReactionException {
        MolAtom[] map2atom = new MolAtom[1024];
        for (int i = 0; i < hd.length; ++i) {
            for (int j = 0; j < hd[i].size(); ++j) {
                MolBond b;
                int m = hd[i].getMap(j);
                int a = hd[i].getAtomIndex(j);
                if (a >= 0) {
                    this.assignMap(m, mols[i].getAtom(a), map2atom);
                    continue;
                }
                if (!addMappedH && hlist == null) continue;
                // negative index refers to an implicit hydrogen of the given atom
                int index = a == Integer.MIN_VALUE ? 0 : -a;
                MolAtom atom = mols[i].getAtom(index);
                int hcount = atom.getImplicitHcount();
                MolAtom h = new MolAtom(1);
                b = new MolBond(atom, h);
                mols[i].add(h);
                mols[i].add(b);
                if (hlist != null) {
                    hlist.add(h);
                }
                this.assignMap(m, h, map2atom);
                // The new atom replaces one implicit hydrogen, so the atom's total hydrogen count
                // stays the same.
                atom.setImplicitHcount(hcount - 1);
            }
        }
        if (hlist != null) {
            boolean reverse = this.searcher.isReverse();
            int n = reverse ? this.reaction.getReactantAtomCount() : this.reaction.getProductAtomCount();
            for (int j = 0; j < n; ++j) {
                MolAtom atom = reverse ? this.reaction.getReactantAtom(j) : this.reaction.getProductAtom(j);
                int m = atom.getAtomMap();
                // Template atoms lose their map and query properties before they become part of a
                // product.
                atom.setAtomMap(0);
                atom.clearQProps();
                if (map2atom[m] != null) continue;
                map2atom[m] = atom;
                // In transform mode these new atoms are excluded from the search, so later hits
                // cannot match atoms the reaction has just created.
                if (!this.transform) continue;
                for (int i = 0; i < hd.length; ++i) {
                    this.searcher.exclude(i, map2atom[m]);
                }
            }
            for (int i = 0; i < hd.length; ++i) {
                for (int j = 0; j < hd[i].size(); ++j) {
                    int a = hd[i].getAtomIndex(j);
                    if (a < 0) continue;
                    MolAtom atom = mols[i].getAtom(a);
                    if (!ReactionUtil.isHProblematicAtno(atom.getAtno())) continue;
                    // Every implicit hydrogen of these elements becomes explicit and is tracked in
                    // hlist, so removeNewHydrogens can take it back.
                    for (int k = atom.getImplicitHcount() - 1; k >= 0; --k) {
                        MolAtom h = new MolAtom(1);
                        MolBond b = new MolBond(atom, h);
                        mols[i].add(h);
                        mols[i].add(b);
                        hlist.add(h);
                    }
                    atom.setImplicitHcount(0);
                }
            }
        }
        return map2atom;
    }

    /**
     * Stores atom under map m, following reaction.map2map from an occupied slot until a free slot
     * is found. Example: if slot 3 is taken and map2map[3] is 8, the atom goes to slot 8 when that
     * slot is free.
     */
    private void assignMap(int m, MolAtom atom, MolAtom[] map2atom) throws ReactionException {
        if (ReactionUtil.hasIdenticalMapsOnProductSide(this.reaction.rxn)) {
            throw new ReactionException("Unsupported mapping style: " + this.reaction.rxn.toFormat("smarts"));
        }
        while (map2atom[m] != null) {
            m = this.reaction.map2map[m];
        }
        map2atom[m] = atom;
    }

    /**
     * Applies atom-level changes by template map: atoms present only on the reactant side are
     * deleted, atoms present only on the product side are added, and any other mapped atom missing
     * from the molecule is added too. Deleting an atom nulls its map2patom slot, so later steps
     * treat the atom as gone.
     */
    private void transformAtoms(Molecule mol) {
        boolean reverse = this.searcher.isReverse();
        int[] map2rindex = reverse ? this.reaction.map2pindex : this.reaction.map2rindex;
        int[] map2pindex = reverse ? this.reaction.map2rindex : this.reaction.map2pindex;
        this.stgrpMap.clear();
        for (int i = 1; i < this.map2patom.length; ++i) {
            if (this.map2patom[i] == null) continue;
            if (map2pindex[i] == -1 && map2rindex[i] != -1) {
                int hcount = -1;
                MolAtom ligand = null;
                // When a hydrogen bonded to an H-problematic element is removed, the neighbour may
                // gain an implicit hydrogen; a rise of exactly one is recorded in hcuts and undone
                // later.
                if (this.map2patom[i].getAtno() == 1 && this.map2patom[i].getEdgeCount() == 1) {
                    ligand = (MolAtom)this.map2patom[i].getLigand(0);
                    if (ReactionUtil.isHProblematicAtno(ligand.getAtno())) {
                        hcount = ligand.getImplicitHcount();
                    }
                }
                for (int j = 0; j < this.map2patom[i].getEdgeCount(); ++j) {
                    ligand = (MolAtom)this.map2patom[i].getLigand(j);
                    // Charged neighbours of the deleted atom have the flag bits under mask 8 set
                    // to zero.
                    if (ligand.getCharge() == 0) continue;
                    ligand.setFlags(0, 8);
                }
                mol.removeNode(this.map2patom[i]);
                if (hcount != -1 && ligand.getImplicitHcount() == hcount + 1) {
                    this.hcuts.add(ligand);
                }
                this.map2patom[i] = null;
                continue;
            }
            if (map2pindex[i] != -1 && map2rindex[i] == -1) {
                // The implicit hydrogen count is saved because later steps can change it;
                // transformAtomProperties puts it back.
                this.map2patom[i].setQProp(HCOUNT, this.map2patom[i].getImplicitHcount());
                mol.add(this.map2patom[i]);
                int stgrpType = this.map2patom[i].getStereoGroupType();
                // AND and OR stereo groups of new atoms get a number not already used in the
                // molecule, and stgrpMap makes all atoms of one group share it.
                if (stgrpType == MolAtom.STGRP_AND || stgrpType == MolAtom.STGRP_OR) {
                    int stgrpNumber = this.map2patom[i].getStereoGroupNumber();
                    stgrpNumber = this.transformStereoGroupNumber(mol, stgrpType, stgrpNumber);
                    this.map2patom[i].setStereoGroupNumber(stgrpNumber);
                }
                if (this.changedAtomSet == null) continue;
                this.changedAtomSet.add(this.map2patom[i]);
                continue;
            }
            if (mol.indexOf(this.map2patom[i]) != -1) continue;
            mol.add(this.map2patom[i]);
            if (this.changedAtomSet == null) continue;
            this.changedAtomSet.add(this.map2patom[i]);
        }
    }

    /**
     * Copies properties from the template's product-side atoms onto the mapped product atoms, one
     * proptypes bit per property: 1 charge, 2 radical, 4 stereo group, 8 hydrogen count, 16
     * attachment, 32 mass number. Each touched atom's valence property is then reset to -1.
     */
    private void transformAtomProperties(Molecule mol) {
        // Cleared so that the stereo-group mappings chosen in transformAtoms do not apply here.
        this.stgrpMap.clear();
        int[] proptypes = this.reaction.proptypes;
        ArrayList atomprops = this.searcher.isReverse() ? this.reaction.ratomprops : this.reaction.patomprops;
        for (int i = atomprops.size() - 1; i >= 0; --i) {
            MolAtom atomprop = (MolAtom)atomprops.get(i);
            int map = atomprop.getAtomMap();
            MolAtom atom = this.map2patom[map];
            if (atom == null) continue;
            int proptype = proptypes[i];
            if ((proptype & 1) != 0) {
                atom.setCharge(atomprop.getCharge());
            }
            if ((proptype & 2) != 0) {
                atom.setRadical(atomprop.getRadical());
            }
            if ((proptype & 4) != 0) {
                int stgrpType = atomprop.getStereoGroupType();
                atom.setStereoGroupType(stgrpType);
                if (stgrpType == MolAtom.STGRP_AND || stgrpType == MolAtom.STGRP_OR) {
                    int stgrpNumber = atomprop.getStereoGroupNumber();
                    stgrpNumber = this.transformStereoGroupNumber(mol, stgrpType, stgrpNumber);
                    atom.setStereoGroupNumber(stgrpNumber);
                }
            }
            if ((proptype & 8) != 0) {
                // -1 means the template gives no H count. Otherwise removable explicit hydrogens
                // are deleted first, so the given count becomes the atom's full count.
                int hcount = atomprop.getQPropAsInt("H");
                if (hcount != -1) {
                    this.removeH(atom);
                    atom.setImplicitHcount(hcount);
                }
            }
            if ((proptype & 16) != 0) {
                atom.setAttach(atomprop.getAttach());
            }
            if ((proptype & 32) != 0) {
                atom.setMassno(atomprop.getMassno());
            }
            atom.setValenceProp(-1);
        }
        // Restores the counts saved under HCOUNT for added atoms and marks the key unused with -1.
        for (int i = 1; i < this.map2patom.length; ++i) {
            MolAtom atom = this.map2patom[i];
            if (atom == null) continue;
            int hcount = atom.getQPropAsInt(HCOUNT);
            if (hcount == -1) continue;
            atom.setImplicitHcount(hcount);
            atom.setQProp(HCOUNT, -1);
        }
    }

    /**
     * Gives the enhanced stereo groups of each reactant after the first a number that no earlier
     * reactant uses for that type, so fusing does not merge unrelated groups; stgrpMap is reset
     * per reactant. Example: reactant 0 has AND group 1, and reactant 1 has AND groups 1 and 2.
     * Group 1 becomes 3 (used numbers {1, 2}), and group 2 is kept.
     */
    private void setEnhancedStereo(Molecule[] mols) {
        for (int i = 1; i < mols.length; ++i) {
            this.stgrpMap.clear();
            for (int j = mols[i].getAtomCount() - 1; j >= 0; --j) {
                MolAtom atom = mols[i].getAtom(j);
                int stgrpType = atom.getStereoGroupType();
                if (stgrpType != MolAtom.STGRP_AND && stgrpType != MolAtom.STGRP_OR) continue;
                int stgrpNumber = atom.getStereoGroupNumber();
                int stgrpNumberMapped = -1;
                stgrpNumberMapped = this.getMappedStereoGroup(stgrpType, stgrpNumber);
                if (stgrpNumberMapped == -1) {
                    stgrpNumberMapped = ReactionPerformer.getFreeStereoGroupNumber(mols, i, stgrpType, stgrpNumber);
                    this.stgrpMap.add(new int[]{stgrpType, stgrpNumber, stgrpNumberMapped});
                }
                atom.setStereoGroupNumber(stgrpNumberMapped);
            }
        }
    }

    /**
     * Returns the new number already chosen for this group, or picks a free one in mol and
     * remembers it.
     */
    private int transformStereoGroupNumber(Molecule mol, int stgrpType, int stgrpNumber) {
        int stgrpNumberMapped = -1;
        stgrpNumberMapped = this.getMappedStereoGroup(stgrpType, stgrpNumber);
        if (stgrpNumberMapped == -1) {
            stgrpNumberMapped = ReactionPerformer.getFreeStereoGroupNumber(mol, stgrpType, stgrpNumber);
            this.stgrpMap.add(new int[]{stgrpType, stgrpNumber, stgrpNumberMapped});
        }
        return stgrpNumberMapped;
    }

    private int getMappedStereoGroup(int strgrpType, int stgrpNumber) {
        for (int j = this.stgrpMap.size() - 1; j >= 0; --j) {
            int[] m = (int[])this.stgrpMap.get(j);
            if (m[0] != strgrpType || m[1] != stgrpNumber) continue;
            return m[2];
        }
        return -1;
    }

    /**
     * With a single molecule and index 1, every atom of mol counts as earlier, so the number is
     * free only if no atom of mol uses it.
     */
    private static int getFreeStereoGroupNumber(Molecule mol, int type, int number) {
        return ReactionPerformer.getFreeStereoGroupNumber(new Molecule[]{mol}, 1, type, number);
    }

    /**
     * A number is free when no molecule before index uses it for this type. Otherwise the result
     * is the lowest gap among the numbers used by the earlier molecules and by molecule index, not
     * counting index's own uses of the number. Only molecules up to index are scanned. Example:
     * used {1, 3} gives 2, and used {1, 2} gives 3.
     */
    private static int getFreeStereoGroupNumber(Molecule[] mols, int index, int type, int number) {
        IntVector used;
        int i;
        int max = Math.min(mols.length - 1, index);
        used = null;
        boolean free = true;
        for (i = 0; i <= max; ++i) {
            Molecule mol = mols[i];
            for (int j = mol.getAtomCount() - 1; j >= 0; --j) {
                MolAtom atom = mol.getAtom(j);
                if (atom.getStereoGroupType() != type) continue;
                int n = atom.getStereoGroupNumber();
                if (i != index && n == number) {
                    free = false;
                }
                if (i == index && n == number) continue;
                if (used == null) {
                    used = new IntVector(10);
                }
                used.addElement(n);
            }
        }
        if (free) {
            return number;
        }
        // take the first gap in the sorted list of used numbers
        int p = 0;
        // used is non-null at this point, because a taken number is always added to it.
        used.sort();
        int size = used.size();
        int k = 0;
        while (k < size) {
            int m = used.elementAt(k);
            if (m - p > 1) {
                return m - 1;
            }
            p = m;
            ++k;
        }
        return p + 1;
    }

    /**
     * True when some template bond of type 4 on the reactant side has another type on the product
     * side; reverse mode swaps the sides.
     */
    private boolean isAromaticBondChanging() {
        boolean reverse = this.searcher.isReverse();
        for (int i = 0; i < this.reaction.bcount; ++i) {
            int pbondtype;
            int rbondtype = reverse ? this.reaction.pbondtypes[i] : this.reaction.rbondtypes[i];
            if (rbondtype != 4 || (pbondtype = reverse ? this.reaction.rbondtypes[i] : this.reaction.pbondtypes[i]) == 4) continue;
            return true;
        }
        return false;
    }

    /**
     * Rewrites bonds between mapped atoms, one template bond at a time: type changes, removals
     * (product type -1) and new bonds, with Sgroups around the affected atoms expanded first.
     * Returns true when type 4 was involved, in which case the molecule is dearomatized here and
     * reactHit later aromatizes each product.
     */
    private boolean transformBonds(Molecule mol) throws ReactionException {
        boolean reverse = this.searcher.isReverse();
        boolean rearomatize = false;
        for (int i = 0; i < this.reaction.bcount; ++i) {
            Sgroup sgroup2;
            MolBond bond;
            Sgroup sgroup1;
            int smap = this.reaction.smaps[i];
            int emap = this.reaction.emaps[i];
            int pbondtype = reverse ? this.reaction.rbondtypes[i] : this.reaction.pbondtypes[i];
            MolAtom atom1 = this.map2patom[smap];
            MolAtom atom2 = this.map2patom[emap];
            if (atom1 == null && atom2 == null) continue;
            // With one endpoint gone, any Sgroup around the remaining atom is expanded.
            if (atom1 != null && atom2 == null) {
                sgroup1 = mol.findSgroupContaining(atom1);
                if (sgroup1 == null) continue;
                mol.ungroupSgroup(sgroup1);
                continue;
            }
            if (atom1 == null) {
                sgroup2 = mol.findSgroupContaining(atom2);
                if (sgroup2 == null) continue;
                mol.ungroupSgroup(sgroup2);
                continue;
            }
            // A contracted group that contains both ends is expanded before the bond inside it is
            // edited.
            sgroup1 = mol.findSgroupContaining(atom1);
            if (sgroup1 != null && sgroup1.hasAtom(atom2)) {
                mol.ungroupSgroup(sgroup1);
            }
            if ((sgroup2 = mol.findSgroupContaining(atom2)) != null && sgroup2.hasAtom(atom1)) {
                mol.ungroupSgroup(sgroup2);
            }
            // A bond that is about to be created marks both of its atoms as changed.
            if ((bond = (MolBond)atom1.getEdgeTo(atom2)) == null && pbondtype != -1 && this.changedAtomSet != null) {
                this.changedAtomSet.add(atom1);
                this.changedAtomSet.add(atom2);
            }
            if (bond != null && pbondtype != -1 && !Search.areMatchingBondTypes(pbondtype, bond.getType())) {
                int hcount2;
                int hcount1 = hcount2 = -1;
                // A change to or from type 4 can shift implicit hydrogens on H-problematic atoms.
                // The counts are taken before and compared after valenceCheck, and a rise of
                // exactly one goes into hcuts.
                if (bond.getType() == 4 || pbondtype == 4) {
                    if (ReactionUtil.isHProblematicAtno(atom1.getAtno())) {
                        hcount1 = atom1.getImplicitHcount();
                    }
                    if (ReactionUtil.isHProblematicAtno(atom2.getAtno())) {
                        hcount2 = atom2.getImplicitHcount();
                    }
                    rearomatize = true;
                }
                // replace the bond type bits with the product bond type
                bond.setFlags(bond.getFlags() & 0xFFFFFFF0 & 0xFFFFFC0F | pbondtype);
                if (hcount1 != -1 || hcount2 != -1) {
                    atom1.valenceCheck();
                    atom2.valenceCheck();
                    if (hcount1 != -1 && atom1.getImplicitHcount() == hcount1 + 1) {
                        this.hcuts.add(atom1);
                    }
                    if (hcount2 != -1 && atom2.getImplicitHcount() == hcount2 + 1) {
                        this.hcuts.add(atom2);
                    }
                }
                atom1.setValenceProp(-1);
                atom2.setValenceProp(-1);
            } else if (bond != null && pbondtype == -1) {
                int hcount2;
                int hcount1 = hcount2 = -1;
                if (pbondtype == -1) {
                    // Removing a bond between an H-problematic atom and a hydrogen is tracked the
                    // same way, using the count taken before removeEdge.
                    if (ReactionUtil.isHProblematicAtno(atom1.getAtno()) && atom2.getAtno() == 1) {
                        hcount1 = atom1.getImplicitHcount();
                    } else if (ReactionUtil.isHProblematicAtno(atom2.getAtno()) && atom1.getAtno() == 1) {
                        hcount2 = atom2.getImplicitHcount();
                    }
                }
                if (bond.getType() == 4) {
                    rearomatize = true;
                }
                mol.removeEdge(bond);
                if (hcount1 != -1 && atom1.getImplicitHcount() == hcount1 + 1) {
                    this.hcuts.add(atom1);
                }
                if (hcount2 != -1 && atom2.getImplicitHcount() == hcount2 + 1) {
                    this.hcuts.add(atom2);
                }
                bond = null;
            } else if (bond == null && pbondtype != -1) {
                // atomic number 116 marks an Sgroup atom; bond to its attachment atom instead
                if (atom1.getAtno() != 116 && atom2.getAtno() != 116) {
                    bond = new MolBond(atom1, atom2);
                } else if (atom1.getAtno() == 116 && atom2.getAtno() != 116) {
                    // The reaction chooses the Sgroup atom's attachment point from the map pair
                    // and the direction.
                    int attachmentPointIndex = this.getReaction().getSgroupAtomAttachmentPointIndex(smap, emap, reverse);
                    bond = new MolBond(((SgroupAtom)atom1).getSgroup().getAttachAtoms()[attachmentPointIndex], atom2);
                } else if (atom1.getAtno() != 116 && atom2.getAtno() == 116) {
                    int attachmentPointIndex = this.getReaction().getSgroupAtomAttachmentPointIndex(emap, smap, reverse);
                    bond = new MolBond(atom1, ((SgroupAtom)atom2).getSgroup().getAttachAtoms()[attachmentPointIndex]);
                } else if (atom1.getAtno() == 116 && atom2.getAtno() == 116) {
                    int attachmentPointIndex1 = this.getReaction().getSgroupAtomAttachmentPointIndex(smap, emap, reverse);
                    int attachmentPointIndex2 = this.getReaction().getSgroupAtomAttachmentPointIndex(emap, smap, reverse);
                    bond = new MolBond(((SgroupAtom)atom1).getSgroup().getAttachAtoms()[attachmentPointIndex1], ((SgroupAtom)atom2).getSgroup().getAttachAtoms()[attachmentPointIndex2]);
                }
                bond.setType(pbondtype);
                mol.add(bond);
                atom1.setValenceProp(-1);
                atom2.setValenceProp(-1);
                if (pbondtype == 4) {
                    rearomatize = true;
                }
            }
            // A created or changed bond that is still a query bond cannot become part of a real
            // product, so the hit is abandoned after clearing state.
            if (bond == null || !bond.isQuery()) continue;
            this.clear();
            throw new ReactionException("Query bond should not be added to target - correct reaction: " + this.reaction.rxn.toFormat("smarts"));
        }
        if (rearomatize) {
            mol.dearomatize();
        }
        return rearomatize;
    }

    /**
     * The external reactant side is filled only while extcontext is empty, whereas the product
     * side is replaced on every call. Returns true when no external expression is set.
     */
    private boolean externalRuleCheck(Molecule[] products) throws ReactionException {
        if (this.extcontext != null && this.extcontext.isEmpty()) {
            if (this.searcher.isReverse()) {
                this.extcontext.setProducts(this.reactants);
                this.extcontext.setProductAtomsByMap(this.map2ratom);
            } else {
                this.extcontext.setReactants(this.reactants);
                this.extcontext.setReactantAtomsByMap(this.map2ratom);
            }
        }
        if (this.jep == null) return true;
        try {
            if (this.searcher.isReverse()) {
                this.extcontext.setReactants(products);
                this.extcontext.setReactantAtomsByMap(this.map2patom);
            } else {
                this.extcontext.setProducts(products);
                this.extcontext.setProductAtomsByMap(this.map2patom);
            }
            if (!this.jep.evaluate_boolean(this.extcontext)) return false;
            return true;
        }
        catch (ParseException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Puts template map numbers on the working atoms. Unless mapResult is set, the previous maps
     * are saved in origmapped and origmaps first; with mapResult, the reactant copy loses its maps
     * and its map2ratom atoms receive the template ones.
     */
    private void setAtomMaps(Molecule[] mols) {
        if (this.mapResult) {
            for (int i = 0; i < this.currentReactants.length; ++i) {
                Molecule mol = this.currentReactants[i];
                for (int j = mol.getAtomCount() - 1; j >= 0; --j) {
                    mol.getAtom(j).setAtomMap(0);
                }
            }
        }
        int t = 0;
        for (int i = 0; i < mols.length; ++i) {
            Molecule mol = mols[i];
            for (int j = mol.getAtomCount() - 1; j >= 0; --j) {
                MolAtom atom = mol.getAtom(j);
                int map = atom.getAtomMap();
                if (map == 0) continue;
                if (!this.mapResult) {
                    this.origmapped.add(atom);
                    if (t == this.origmaps.length) {
                        int[] p = new int[t + t];
                        System.arraycopy(this.origmaps, 0, p, 0, this.origmaps.length);
                        this.origmaps = p;
                    }
                    this.origmaps[t++] = atom.getAtomMap();
                }
                atom.setAtomMap(0);
            }
        }
        // Maps are written only after every old one has been cleared, so no atom keeps a stale
        // map.
        for (int map = 1; map < 1024; ++map) {
            MolAtom ratom;
            if (this.mapResult && (ratom = this.map2ratom[map]) != null) {
                ratom.setAtomMap(map);
            }
            MolAtom patom = this.map2patom[map];
            if (patom == null) continue;
            patom.setAtomMap(map);
        }
    }

    /**
     * Clears the template maps from product atoms, then puts back each saved original map; atoms
     * that are new to the product keep map 0.
     */
    private void restoreAtomMaps() {
        for (int map = 1; map < 1024; ++map) {
            MolAtom atom = this.map2patom[map];
            if (atom == null) continue;
            atom.setAtomMap(0);
        }
        for (int i = this.origmapped.size() - 1; i >= 0; --i) {
            MolAtom atom = (MolAtom)this.origmapped.get(i);
            atom.setAtomMap(this.origmaps[i]);
        }
    }

    /**
     * Undoes the hit's hydrogen bookkeeping. Raised implicit counts are lowered again, never below
     * zero. Explicit hydrogens added for the hit are removed unless mapped output keeps them or
     * they carry a mass number. Product-only hydrogens that can become implicit are dropped unless
     * mapResult is set.
     */
    private void removeNewHydrogens() {
        int map;
        for (int i = this.hcuts.size() - 1; i >= 0; --i) {
            MolAtom a = (MolAtom)this.hcuts.get(i);
            int hcount = a.getImplicitHcount() - 1;
            if (hcount < 0) continue;
            a.setImplicitHcount(hcount);
        }
        for (int i = this.hlist.size() - 1; i >= 0; --i) {
            MolAtom h = (MolAtom)this.hlist.get(i);
            int c = h.getEdgeCount();
            // Hydrogens bonded to another hydrogen are left in place.
            if (c != 0 && (c <= 0 || ((MolAtom)h.getLigand(0)).getAtno() == 1)) continue;
            map = h.getAtomMap();
            if ((!this.mapResult || map == 0) && h.getMassno() == 0 && h.getParent() != null) {
                h.getParent().removeNode(h);
            }
            if (map == 0) continue;
            this.map2patom[map] = null;
        }
        for (map = 1; map < 1024; ++map) {
            MolAtom atom;
            // Only atoms with no reactant counterpart are considered here, that is, atoms the
            // template creates.
            if (this.map2ratom[map] != null || (atom = this.map2patom[map]) == null || !atom.isImplicitizableH(0)) continue;
            int c = atom.getEdgeCount();
            if (!(c == 0 || c > 0 && ((MolAtom)atom.getLigand(0)).getAtno() != 1)) continue;
            if (!this.mapResult && atom.getParent() != null) {
                atom.getParent().removeNode(atom);
            }
            this.map2patom[map] = null;
        }
    }

    /**
     * Resets all per-hit state. It needs both map arrays to exist, which reactHit ensures before
     * any call.
     */
    private void clear() {
        this.clearContext();
        this.rligandsets.clear();
        this.rcistranssets.clear();
        this.fdata.clear();
        this.origmapped.clear();
        this.hlist.clear();
        this.hcuts.clear();
    }

    /**
     * In reverse mode the molecules and map arrays swap roles, so rule expressions always see the
     * template's own reactant and product sides.
     */
    private void setContext(Molecule[] rmols, Molecule[] pmols) {
        if (this.context == null) {
            this.context = new ReactionContext();
        }
        if (this.searcher.isReverse()) {
            this.context.setReactants(pmols);
            this.context.setProducts(rmols);
            this.context.setReactantAtomsByMap(this.map2patom);
            this.context.setProductAtomsByMap(this.map2ratom);
        } else {
            this.context.setReactants(rmols);
            this.context.setProducts(pmols);
            this.context.setReactantAtomsByMap(this.map2ratom);
            this.context.setProductAtomsByMap(this.map2patom);
        }
    }

    private void clearContext() {
        if (this.context != null) {
            this.context.clear();
        }
        Arrays.fill(this.map2ratom, null);
        Arrays.fill(this.map2patom, null);
    }

    /**
     * Builds one molecule per template product: product i is the fragment that holds the atom
     * mapped at product index i. Other fragments join the product of the first mapped atom found
     * in them, and a fragment with no mapped atom is not placed. Two template products whose atoms
     * sit in one fragment receive the same molecule object.
     */
    private Molecule[] fragment(Molecule mol) {
        Molecule[] frags = mol.convertToFrags();
        Molecule[] products = new Molecule[this.getProductCount()];
        boolean reverse = this.searcher.isReverse();
        int[] index2map = reverse ? this.reaction.rindex2map : this.reaction.pindex2map;
        for (int i = 0; i < products.length; ++i) {
            int j;
            int map = index2map[i];
            CGraph frag = this.map2patom[map].getParent();
            products[i] = (Molecule)frag;
            for (j = 0; j < frags.length; ++j) {
                if (frag != frags[j]) continue;
                frags[j] = null;
                break;
            }
        }
        int[] map2index = reverse ? this.reaction.map2rindex : this.reaction.map2pindex;
        for (int i = 0; i < frags.length; ++i) {
            Molecule frag = frags[i];
            if (frag == null) continue;
            int map = 0;
            for (int j = frag.getAtomCount() - 1; j >= 0; --j) {
                map = frag.getAtom(j).getAtomMap();
                if (map == 0) continue;
                int index = map2index[map];
                products[index].fuse(frag);
                break;
            }
        }
        return products;
    }

    /**
     * Records each atom that has a template stereo flag or parity 16 or 32 and at most four
     * neighbours. Hydrogen neighbours are left out, so slot order follows the non-hydrogen
     * neighbours.
     */
    private void fillRLigandSets(Molecule mol) {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; ++i) {
            int lcount;
            MolAtom atom = mol.getAtom(i);
            int map = atom.getAtomMap();
            int parity = mol.getParity(i);
            int stereo = map != 0 ? this.reaction.map2stereo[map] : 0;
            if (stereo == 0 && parity != 16 && parity != 32 || (lcount = atom.getEdgeCount()) > 4) continue;
            MolAtom[] ligands = new MolAtom[4];
            int[] indices = new int[4];
            Arrays.fill(indices, Integer.MAX_VALUE);
            int k = 0;
            for (int j = 0; j < lcount; ++j) {
                MolAtom ligand = (MolAtom)atom.getLigand(j);
                if (ligand.getAtno() == 1) continue;
                ligands[k] = ligand;
                indices[k] = mol.indexOf(ligand);
                ++k;
            }
            this.rligandsets.add(new LigandSet(atom, parity, ligands, indices));
        }
    }

    /**
     * Computes new parities. Atoms with a recorded ligand set keep or swap their parity by
     * comparing the permutation class of the old and new ligand slots. An atom whose ligands
     * changed, with no template stereo flag, gets 48, and all other atoms keep their current
     * parity. Template product parities then override mapped atoms that have no stereo flag.
     */
    private void setParities(Molecule mol) throws ReactionException {
        int i;
        int count = mol.getAtomCount();
        int[] indices = new int[4];
        int[] parities = new int[count];
        for (i = 0; i < count; ++i) {
            MolAtom atom = mol.getAtom(i);
            LigandSet ligandset = this.getLigandSet(atom);
            if (ligandset != null) {
                boolean changed = ReactionPerformer.fillLigandIndices(indices, ligandset, atom, mol);
                int map = atom.getAtomMap();
                // Unchanged ligands give stereo 2, unless the template supplies its own stereo
                // value for this map.
                int stereo = changed ? 0 : 2;
                if (map != 0 && this.reaction.map2stereo[map] != 0) {
                    stereo = this.reaction.map2stereo[map];
                }
                if (stereo != 0) {
                    boolean same = MolAtom.isSameParityClass(ligandset.indices[0], ligandset.indices[1], ligandset.indices[2], ligandset.indices[3], indices[0], indices[1], indices[2], indices[3]);
                    parities[i] = ReactionPerformer.getParity(ligandset.parity, same, stereo);
                    continue;
                }
                parities[i] = 48;
                continue;
            }
            parities[i] = mol.getParity(i);
        }
        boolean reverse = this.searcher.isReverse();
        ArrayList plist = reverse ? this.reaction.rparities : this.reaction.pparities;
        for (i = plist.size() - 1; i >= 0; --i) {
            MolAtom atom;
            int index;
            int[] p = (int[])plist.get(i);
            int map = p[0];
            // Entries have the form {map, four ligand maps, sign, parity}, and a one-element entry
            // clears the parity. A ligand map of 0 means the unique unmapped non-hydrogen
            // neighbour, and a negative map means an empty slot.
            if (this.reaction.map2stereo[map] != 0 || (atom = this.map2patom[map]) == null || (index = mol.indexOf(atom)) == -1) continue;
            if (p.length == 1) {
                parities[index] = 0;
                continue;
            }
            for (int j = 1; j < 5; ++j) {
                int m = p[j];
                if (m > 0) {
                    indices[j - 1] = mol.indexOf(this.map2patom[m]);
                    continue;
                }
                if (m == 0) {
                    indices[j - 1] = mol.indexOf(ReactionPerformer.getUnmappedLigand(atom));
                    continue;
                }
                indices[j - 1] = Integer.MAX_VALUE;
            }
            int psign1 = p[5];
            int psign2 = MolAtom.paritySign(indices[0], indices[1], indices[2], indices[3]);
            // Equal signs keep the template parity, while different signs swap 16 and 32.
            parities[index] = ReactionPerformer.getParity(p[6], psign1 == psign2, 2);
        }
        mol.setParity(parities);
    }

    private LigandSet getLigandSet(MolAtom atom) {
        for (int j = this.rligandsets.size() - 1; j >= 0; --j) {
            LigandSet ligandset = (LigandSet)this.rligandsets.get(j);
            if (ligandset.atom != atom) continue;
            return ligandset;
        }
        return null;
    }

    /**
     * Puts the current position of each recorded ligand into that ligand's old slot. At most one
     * new neighbour is allowed; it takes the first slot whose old ligand is gone, or else the
     * first slot that is empty in both. Returns whether any neighbour changed.
     */
    private static boolean fillLigandIndices(int[] indices, LigandSet ligandset, MolAtom atom, Molecule mol) throws ReactionException {
        MolAtom ligand;
        int index;
        int changed = -1;
        Arrays.fill(indices, Integer.MAX_VALUE);
        for (int j = atom.getEdgeCount() - 1; j >= 0; --j) {
            ligand = (MolAtom)atom.getLigand(j);
            if (ligand.getAtno() == 1) continue;
            index = mol.indexOf(ligand);
            int t = -1;
            for (int k = 0; k < 4; ++k) {
                if (ligandset.ligands[k] != ligand) continue;
                t = k;
                break;
            }
            if (t != -1) {
                indices[t] = index;
                continue;
            }
            if (changed != -1) {
                // Two new neighbours cannot both be placed, so the transformation is refused.
                throw new ReactionException("More than one atom has changed around stereo center: " + (changed + 1) + ", " + (index + 1));
            }
            changed = index;
        }
        if (changed == -1) {
            return false;
        }
        for (int k = 0; k < 4; ++k) {
            if (indices[k] != Integer.MAX_VALUE || ligandset.indices[k] == Integer.MAX_VALUE) continue;
            indices[k] = changed;
            return true;
        }
        for (int k = 0; k < 4; ++k) {
            if (indices[k] != Integer.MAX_VALUE || ligandset.indices[k] != Integer.MAX_VALUE) continue;
            indices[k] = changed;
            return true;
        }
        System.err.println("stereo error: changed = " + changed);
        return true;
    }

    /**
     * Records, for each double bond whose end atoms each have two or three bonds and at most one
     * hydrogen, its neighbour slots and the stereo value of each cross pair.
     */
    private void fillRCisTransSets(Molecule mol) {
        for (int j = mol.getBondCount() - 1; j >= 0; --j) {
            int count1;
            int count2;
            MolBond bond = mol.getBond(j);
            if (bond.getType() != 2) continue;
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if ((count1 = atom1.getBondCount()) < 2 || (count2 = atom2.getBondCount()) < 2 || count1 > 3 || count2 > 3 || atom1.getExplicitHcount() + atom1.getImplicitHcount() >= 2 || atom2.getExplicitHcount() + atom2.getImplicitHcount() >= 2) continue;
            MolAtom[] atoms = new MolAtom[4];
            int k = 0;
            MolAtom ligand = (MolAtom)atom1.getLigand(0);
            if (ligand != atom2) {
                atoms[k++] = ligand;
            }
            ligand = (MolAtom)atom1.getLigand(1);
            if (ligand != atom2) {
                atoms[k++] = ligand;
            }
            // A two-bond atom has only one other neighbour; the null filler keeps that atom's side
            // in slots 0 and 1, or 2 and 3.
            ligand = count1 == 3 ? (MolAtom)atom1.getLigand(2) : null;
            if (ligand != atom2) {
                atoms[k++] = ligand;
            }
            ligand = (MolAtom)atom2.getLigand(0);
            if (ligand != atom1) {
                atoms[k++] = ligand;
            }
            ligand = (MolAtom)atom2.getLigand(1);
            if (ligand != atom1) {
                atoms[k++] = ligand;
            }
            ligand = count2 == 3 ? (MolAtom)atom2.getLigand(2) : null;
            if (ligand != atom1) {
                atoms[k++] = ligand;
            }
            int[] cts = new int[4];
            cts[0] = ReactionPerformer.getCisTrans(mol, bond, atoms[0], atoms[2]);
            cts[1] = ReactionPerformer.getCisTrans(mol, bond, atoms[0], atoms[3]);
            cts[2] = ReactionPerformer.getCisTrans(mol, bond, atoms[1], atoms[2]);
            cts[3] = ReactionPerformer.getCisTrans(mol, bond, atoms[1], atoms[3]);
            this.rcistranssets.add(new CisTransSet(bond, atoms, cts));
        }
    }

    /**
     * -1 stands for a pair in which a ligand is missing.
     */
    private static int getCisTrans(Molecule mol, MolBond bond, MolAtom ligand1, MolAtom ligand2) {
        return ligand1 == null || ligand2 == null ? -1 : mol.getStereo2(bond, ligand1, ligand2);
    }

    /**
     * Applies the template's cis/trans entries first, then reapplies recorded reactant
     * configurations to double bonds the template left alone. If a recorded ligand is gone, the
     * remaining heavy neighbour takes its place only when both the old and the new side have a
     * single heavy neighbour; otherwise the bond is marked unspecified.
     */
    private void setCisTrans(Molecule mol) throws ReactionException {
        ArrayList cistrans = this.searcher.isReverse() ? this.reaction.rcistrans : this.reaction.pcistrans;
        ArrayList mbonds = new ArrayList();
        for (int i = cistrans.size() - 1; i >= 0; --i) {
            // Entries have the form {ligand1 map, atom1 map, atom2 map, ligand2 map, stereo
            // flags}.
            int[] t = (int[])cistrans.get(i);
            MolAtom ligand1 = this.map2patom[t[0]];
            MolAtom atom1 = this.map2patom[t[1]];
            MolAtom atom2 = this.map2patom[t[2]];
            MolAtom ligand2 = this.map2patom[t[3]];
            MolBond bond = (MolBond)atom1.getEdgeTo(atom2);
            if (ReactionPerformer.ctunspec(t[4])) {
                if (!this.transform) {
                    // An unspecified configuration is written as flags 192 plus a wavy bond; in
                    // transform mode the bond is left as it is.
                    bond.setStereo2Flags(ligand1, ligand2, 192);
                    // mark a neighbouring single bond as wiggly, starting from the double bond atom
                    MolBond b = null;
                    // The wavy bond goes on the ligand2 side only when ligand2 is terminal and
                    // ligand1 is not; otherwise it goes on the ligand1 side.
                    if (ligand1.getEdgeCount() != 1 && ligand2.getEdgeCount() == 1) {
                        b = (MolBond)atom2.getEdgeTo(ligand2);
                        if (b.getNode1() != atom2) {
                            b.swap();
                        }
                    } else {
                        b = (MolBond)atom1.getEdgeTo(ligand1);
                        if (b.getNode1() != atom1) {
                            b.swap();
                        }
                    }
                    b.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
                }
            } else {
                bond.setStereo2Flags(ligand1, ligand2, t[4]);
            }
            mbonds.add(bond);
        }
        for (int i = this.rcistranssets.size() - 1; i >= 0; --i) {
            CisTransSet ctset = (CisTransSet)this.rcistranssets.get(i);
            int bind = mol.indexOf(ctset.bond);
            // Skips bonds that were removed, that are no longer double, or that the template has
            // already set.
            if (bind == -1 || mol.getBond(bind) != ctset.bond || ctset.bond.getType() != 2 || mbonds.contains(ctset.bond)) continue;
            MolAtom atom1 = ctset.bond.getAtom1();
            MolAtom atom2 = ctset.bond.getAtom2();
            int count1 = atom1.getBondCount();
            int count2 = atom2.getBondCount();
            if (count1 < 2 || count2 < 2 || count1 > 3 || count2 > 3) continue;
            int h1 = -1;
            int i1 = -1;
            MolAtom ligand = null;
            for (int j = 0; j < count1; ++j) {
                MolAtom l1 = (MolAtom)atom1.getLigand(j);
                if (l1 == ctset.atoms[0]) {
                    i1 = 0;
                    break;
                }
                if (l1 == ctset.atoms[1]) {
                    i1 = 1;
                    break;
                }
                if (l1.getAtno() == 1) {
                    h1 = j;
                    continue;
                }
                if (l1 == atom2) continue;
                ligand = l1;
            }
            MolAtom ligand1 = null;
            if (i1 == -1) {
                if (count1 == 2 || h1 != -1) {
                    if (ctset.atoms[0] != null && ctset.atoms[0].getAtno() != 1) {
                        if (ctset.atoms[1] == null || ctset.atoms[1].getAtno() == 1) {
                            ligand1 = ligand;
                            i1 = 0;
                        }
                    } else {
                        ligand1 = ligand;
                        i1 = 1;
                    }
                }
            } else {
                ligand1 = ctset.atoms[i1];
            }
            int h2 = -1;
            int i2 = -1;
            ligand = null;
            for (int j = 0; j < count2; ++j) {
                MolAtom l2 = (MolAtom)atom2.getLigand(j);
                if (l2 == ctset.atoms[2]) {
                    i2 = 2;
                    break;
                }
                if (l2 == ctset.atoms[3]) {
                    i2 = 3;
                    break;
                }
                if (l2.getAtno() == 1) {
                    h2 = j;
                    continue;
                }
                if (l2 == atom1) continue;
                ligand = l2;
            }
            MolAtom ligand2 = null;
            if (i2 == -1) {
                if (count2 == 2 || h2 != -1) {
                    if (ctset.atoms[2] != null && ctset.atoms[2].getAtno() != 1) {
                        if (ctset.atoms[3] == null || ctset.atoms[3].getAtno() == 1) {
                            ligand2 = ligand;
                            i2 = 2;
                        }
                    } else {
                        ligand2 = ligand;
                        i2 = 3;
                    }
                }
            } else {
                ligand2 = ctset.atoms[i2];
            }
            if (ligand1 != null && ligand2 != null) {
                // i1 is 0 or 1 and i2 is 2 or 3, so i1*2+i2-2 picks from cts in the order (0,2),
                // (0,3), (1,2), (1,3); for example, i1=1 and i2=2 gives 2.
                ctset.bond.setStereo2Flags(ligand1, ligand2, ctset.cts[i1 * 2 + i2 - 2]);
                continue;
            }
            ctset.bond.setFlags(MolBond.CTUNSPEC, MolBond.CTUMASK);
        }
    }

    /**
     * Counts as unspecified when the CTUNSPEC bit is set, or when CIS and TRANS are both set.
     */
    private static boolean ctunspec(int f) {
        return (f & MolBond.CTUNSPEC) != 0 || (f & MolBond.CIS) != 0 && (f & MolBond.TRANS) != 0;
    }

    /**
     * Walks the neighbours from the end, so removing one does not shift those still to be visited.
     */
    private void removeH(MolAtom atom) {
        int i = atom.getEdgeCount() - 1;
        while (i >= 0) {
            MolAtom ligand = (MolAtom)atom.getLigand(i);
            if (ligand.isImplicitizableH(0)) {
                atom.getParent().removeNode(ligand);
            }
            --i;
        }
    }

    /**
     * Throws unless exactly one neighbour is neither a hydrogen nor mapped.
     */
    private static MolAtom getUnmappedLigand(MolAtom atom) throws ReactionException {
        MolAtom uligand = null;
        for (int i = atom.getEdgeCount() - 1; i >= 0; --i) {
            MolAtom ligand = (MolAtom)atom.getLigand(i);
            if (ligand.getAtno() == 1 || ligand.getAtomMap() != 0) continue;
            if (uligand != null) {
                throw new ReactionException("Unmapped ligand is not unique.");
            }
            uligand = ligand;
        }
        if (uligand == null) {
            throw new ReactionException("There is no unmapped ligand.");
        }
        return uligand;
    }

    /**
     * Swaps parity 16 and 32 when stereo is 1 and the ligand permutation classes are the same, or
     * when stereo is 2 and they differ; other parity values pass through unchanged. Example:
     * parity 16 with different classes and stereo 2 gives 32.
     */
    private static int getParity(int parity, boolean same, int stereo) {
        if (same && stereo == 1 || !same && stereo == 2) {
            if (parity == 16) {
                parity = 32;
            } else if (parity == 32) {
                parity = 16;
            }
        }
        return parity;
    }

    /**
     * True when any molecule has the absolute flag and ReactionUtil finds absolute stereo relevant
     * for it; in that case reactHit recomputes the flag on every product.
     */
    private static boolean isAbsStereo(Molecule[] mols) {
        for (int i = 0; i < mols.length; ++i) {
            if (!mols[i].isAbsStereo() || !ReactionUtil.isAbsoluteStereoRelevant(mols[i])) continue;
            return true;
        }
        return false;
    }
}
