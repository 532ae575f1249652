package beldetia.reaction;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.ReactionContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import org.nfunk.jep.ParseException;
import beldetia.reaction.synthesis.FileSetContent;
import beldetia.reaction.synthesis.MemSetContent;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.reaction.synthesis.MultiMolSetCounter;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;
import beldetia.util.SearchAttributes;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.lang.SerializationUtils;

/**
 * Generates reaction products by applying a reaction sequence on reactant molecules.
 */

public class Reactor implements Licensable, Serializable {
    /** License environment. */
    private String licenseEnvironment = "ReactorLicenseEnvironmentForProfessionalUse";

    /** File separator. */
    private static final String fileSep = System.getProperty("file.separator");

    /** Line separator. */
    private static final String lineSep = System.getProperty("line.separator");
    /** Product list. */
    public static final int PRODUCT_OUTPUT = 0;
    /** Reaction list. */
    public static final int REACTION_OUTPUT = 1;
    /** Reaction list with one reaction for each reaction step. */
    public static final int SEQUENCE_OUTPUT = 2;
    /** No duplicate product filtering. */
    public static final int NO_DUPLICATE_FILTERING = 0;
    /** Order sensitive duplicate molecule filtering. */
    public static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;
    /** Order insensitive duplicate molecule filtering. */
    public static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;
    /** In the reaction result products will not be mapped. */
    public static final int MAPPING_STYLE_NONE = 0;
    /** Maps all changing atoms. */
    public static final int MAPPING_STYLE_CHANGING = 1;
    /** Maps all atoms of the reaction. */
    public static final int MAPPING_STYLE_COMPLETE = 2;
    /** Maps all matching atoms (Daylight style). */
    public static final int MAPPING_STYLE_MATCHING = 3;
    /** Reactivity rule is ignored. */
    public static final int IGNORE_REACTIVITY = 1;
    /** Selectivity rule is ignored. */
    public static final int IGNORE_SELECTIVITY = 2;
    /** Selectivity tolerance is ignored. */
    public static final int IGNORE_TOLERANCE = 4;
    /** Default tolerance value. */
    public static final double DEF_TOLERANCE = 0.0001;
    /** Default maximal transform count. */
    public static final int DEF_MAX_TRANSFORM_COUNT = 100;

    /** Help text. */
    private static final String helptext = "Reactor " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2008 Example Chem Corp." +
            lineSep +
            "Reaction product generator." + lineSep +
            "Usage:" + lineSep +
            "  react [input file(s)/string(s)] -r <reaction file/string> [options]" + lineSep + lineSep +
            "General options: " + lineSep +
            "  -h, --help                          this help message" + lineSep +
            "  -s, --reverse                       reverse reaction" + lineSep +
            "  -z, --transform                     transform mode:" + lineSep +
            "                                      creates 1-reactant 1-product" + lineSep +
            "                                      reaction to process all reaction" + lineSep +
            "                                      centers at the same time, preserves" + lineSep +
            "                                      atom coordinates where possible" + lineSep +
            "  -u, --use-cache                     cache search/plugin results" + lineSep +
            "  -e, --file-storage                  do not preload input molecules" + lineSep +
            "  -l, --single                        process unambiguous reactions only" + lineSep +
            "                                      (with each reactant having a single" + lineSep +
            "                                      active reaction site)" + lineSep +
            "  -n, --no-rules <type>               ignore reaction rules," + lineSep +
            "                                      depending on type:" + lineSep +
            "                                      r  - ignore reactivity rule" + lineSep +
            "                                      s  - ignore selectivity rule" + lineSep +
            "                                      t  - ignore selectivity tolerance" + lineSep +
            "                                      rs - ignore both reactivity and" + lineSep +
            "                                           selectivity rules" + lineSep +
            "                                      rt - ignore reactivity rule and" + lineSep +
            "                                           selectivity tolerance" + lineSep +
            "  -S, --standardize < file/string>     standardize reactants according to" + lineSep +
            "                                      configuration" + lineSep +
            "  -T, --standardize-products < file/string>" + lineSep +
            "                                      standardize products according to" + lineSep +
            "                                      configuration" + lineSep +
            "  -m, --mode <mode>                   processing mode," + lineSep +
            "                                      valid modes are:" + lineSep +
            "                                      comb for combinatorial," + lineSep +
            "                                      seq for sequential" + lineSep +
            "                                      (default: seq)" + lineSep + lineSep +
            "Input options:" + lineSep +
            "  -i, --reaction-id <id>              reaction ID" + lineSep +
            "  -I, --reaction-id-tag <id-tag>      RDF/MRV tag storing the reaction ID" + lineSep +
            "  -R, --reactant-id-tag <id-tag(s)>   SDF/MRV tag storing the reactant IDs" + lineSep +
            "                                      a comma-separated list of tags" + lineSep +
            "                                      if it differs for each reactant" + lineSep +
            "  -P, --product-id-tag <id-tag(s)>    SDF/MRV tag storing the product IDs" + lineSep +
            "                                      a comma-separated list of tags" + lineSep +
            "                                      if it differs for each product" + lineSep +
            "  -r, --reaction <filepath/string>    reaction file or SMARTS string" + lineSep +
            "                                      optionally with reaction rules" + lineSep +
            "  -A, --skip-reaction-mapping-check   skip reaction mapping check" + lineSep +
            "                                      (default: check reaction mapping)" + lineSep +
            "                                      fragmentation data (default: none)" + lineSep +
            "  -g, --ignore-error                  continue with next molecule on error" + lineSep + lineSep +
            "Output options:" + lineSep +
            "  -f, --format <format>               output file format (default: smiles)" + lineSep +
            "  -o, --output <filepath>             output file (default: standard output)" + lineSep +
            "  -p, --pieces <pieces>               number of product lists to be returned" + lineSep +
            "                                      (default: all)" + lineSep +
            "  -w, --allow-duplicates              allow product list duplicates for" + lineSep +
            "                                      efficiency (default: no duplicates)" + lineSep +
            "  -t, --type <output-type>            output type" + lineSep +
            "                                      (not available in transform mode):" + lineSep +
            "                                      reaction for reaction molecule output," + lineSep +
            "                                      product for product array output" + lineSep +
            "                                      (default: product)" + lineSep +
            "  -M, --map-result <mapping-style>    output reaction mapping style:" + lineSep +
            "                                      changing for Example Chem style" + lineSep +
            "                                         (map all changing atoms)" + lineSep +
            "                                      matching for Daylight style" + lineSep +
            "                                         (map all matching atoms)" + lineSep +
            "                                      complete for complete mapping" + lineSep +
            "                                         (map all atoms)" + lineSep +
            "                                      (default: none)" + lineSep +
            "  -x, --extract <i1,i2,...>           return only the specified products:" + lineSep +
            "                                      i1,i2,... is the comma-separated" + lineSep +
            "                                      list of 1-based product indexes" + lineSep +
            "                                      according to reaction equation" + lineSep +
            "  -k, --remove-duplicate-refs         remove duplicate product references" + lineSep +
            "                                      within product lists" + lineSep +
            "  -v, --verbose                       verbose output with time results" + lineSep + lineSep +
            "Examples:" + lineSep +
            "  react a.mol b.mol -r r.rxn" + lineSep +
            "  react a.smiles -r \"[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))\"" + lineSep;

    /** Reaction sequence. */
    private ReactionSequence sequence = null;
    /** Reaction performers.*/
    private ReactionPerformer[] performers = null;
    /** Molecule standardizer. */
    private Standardizer standardizer = null;
    /** Reaction-defined standardizer property. */
    private Standardizer reactionDefinedStandardizer = null;
    /** Ignore reaction-defined standardizer property/flag. */
    private boolean ignoreReactionDefinedStandardizer = false;
    /** Product standardizer. */
    private Standardizer productStandardizer = null;
    /** Transform mode flag. */
    private boolean transform = false;
    /** Reaction mapping flag. */
    private boolean mapResult = false;
    /** Output reaction mapping style. */
    private int outputReactionMappingStyle = MAPPING_STYLE_NONE;
    /** Result type flag. */
    private int resultType = PRODUCT_OUTPUT;
    /** Checking mapping flag. */
    private boolean skipReactionMappingCheck = false;
    /** Array of reactant molecules. */
    private Molecule[] reactants = null;
    /** Array of reactants used in reaction steps. Segmented by performers. */
    private Molecule[][] rtable = null;
    /** Array of product molecules. Segmented by performers. */
    private Molecule[][] ptable = null;
    /** Reactor configuration. */
    private ReactorConfiguration rc = null;
    /** Ignore-rule flag. */
    private int norules = 0;
    /** Uniqueness flag. */
    private boolean unique = true;
    /** Duplicate filtering flag. */
    private int duplicateFilteringMethod = ORDER_SENSITIVE_DUPLICATE_FILTERING;
    /** Product indexes. Starting from 0. */
    private int[] pinds = null;
    /** Reverse reaction flag. */
    private boolean reverse = false;
    /** Cached mode flag. */
    private boolean cached = false;
    /** Process single reactions flag. */
    private boolean single = false;
    /** Remove duplicate product references flag. */
    private boolean rmduprefs = false;
    /** Search attributes object. */
    private SearchAttributes attributes = null;
    /** Parameter parser object. */
    private ChemJEP jep = null;
    /** Parameter context object. */
    private ReactionContext extcontext = null;
    /** Process first molecule set flag. */
    private boolean first = true;
    /** Pieces to be produced. */
    private int pieces = -1;
    /** Pieces to be produced. */
    private int currentPieces = -1;
    /** Reaction ID property name. */
    private String reactionIDProp = null;
    /** Reactant ID property names. */
    private String[] reactantIDProps = null;
    /** Product ID property names. */
    private String[] productIDProps = null;

    /**
     * Default constructor.
     */
    public Reactor() {
    }

    /**
     * Creates a reactor using the given configuration.
     * @param rc configuration object
     */
    protected Reactor(ReactorConfiguration rc) throws ReactionException {
        this.rc = rc;
        init();
    }

    /**
     * Creates a new instance of the Reactor object.
     * @param other other object
     * @return new instance or null if other object is null
     */
    static Reactor newInstance(Reactor other) {
        return (Reactor)SerializationUtils.clone(other);
    }

    private void init() throws ReactionException {
        setSearchAttributes(rc.getReactionSearchAttributes());
        try {
            setStandardizer(rc.getStandardizer());
            setProductStandardizer(rc.getProductStandardizer());
        } catch (StandardizerException e) {
            throw new ReactionException(e);
        }
        setDuplicateFiltering(rc.isUnique() ? ORDER_SENSITIVE_DUPLICATE_FILTERING : NO_DUPLICATE_FILTERING);
        setCached(rc.isCached());
    }

    /**
     * Sets the license environment.
     * @param env new environment
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Sets transform mode flag.
     * In transform mode all reaction centers are processed at the same time.
     * @param transform transform mode flag
     */
    public void setTransform(boolean transform) {
        this.transform = transform;
        if (performers != null) {
            for (int i = 0; i < performers.length; i++) {
                performers[i].setTransform(transform);
            }
        }
    }

    /**
     * Returns the ID of the current reaction.
     * @return reaction ID
     */
    public String getReactionID() {
        return sequence.getID();
    }

    protected void setJEP(ChemJEP jep) {
        this.jep = jep;
    }

    /**
     * Sets the ignore rule. Ignore rule can be applied for all
     * reactions.
     * @param type ignore rule type
     * @see #IGNORE_REACTIVITY
     * @see #IGNORE_SELECTIVITY
     * @see #IGNORE_TOLERANCE
     */
    public void setIgnoreRules(int type) {
        if (norules != type) {
            norules = type;
            if (performers != null) {
                for (int i = 0; i < performers.length; i++) {
                    performers[i].setIgnoreRules(type);
                }
            }
        }
    }

    /**
     * Skips reaction mapping check.
     * @param skip reaction mapping skipping flag
     */
    public void setSkipReactionMappingCheck(boolean skip) {
        skipReactionMappingCheck = skip;
    }

    /**
     * Process single reactions flag. If set, only unambiguous reactions
     * are processed.
     * @param single process single reactions flag
     */
    public void setSingle(boolean single) {
        if (this.single != single) {
            this.single = single;
            if (performers != null) {
                for (int i = 0; i < performers.length; i++) {
                    performers[i].setSingle(single);
                }
            }
        }
    }

    /**
     * Checks if the process single reactions flag is set.
     * @return true if the process single reactions flag is set, false otherwise
     * @see #setSingle(boolean)
     */
    public boolean isSingle() {
        return single;
    }

    /**
     * Sets the uniqueness flag. For more efficient, uniqueness checking could be disabled.
     * @param unique uniqueness flag
     */
    public void setUnique(boolean unique) {
        if (unique) {
            setDuplicateFiltering(ORDER_SENSITIVE_DUPLICATE_FILTERING);
        } else {
            setDuplicateFiltering(NO_DUPLICATE_FILTERING);
        }
    }

    /**
     * Sets duplicate filtering method.
     * @param duplicateFilteringMethod duplicate filtering method
     * @see #NO_DUPLICATE_FILTERING
     * @see #ORDER_SENSITIVE_DUPLICATE_FILTERING
     * @see #ORDER_INSENSITIVE_DUPLICATE_FILTERING
     */
    public void setDuplicateFiltering(int duplicateFilteringMethod) {
        if (this.duplicateFilteringMethod != duplicateFilteringMethod) {
            this.duplicateFilteringMethod = duplicateFilteringMethod;
            if (performers != null) {
                for (int i = 0; i < performers.length; i++) {
                    performers[i].setDuplicateFiltering(duplicateFilteringMethod);
                }
            }
        }
    }

    /**
     * Checks if duplicate filtering is turned on.
     */
    public boolean isUnique() {
        return duplicateFilteringMethod != NO_DUPLICATE_FILTERING;
    }

    /**
     * Sets the maximal number of product sets.
     * @param pieces maximal number of product sets
     */
    public void setMaxNumberOfProductSets(int pieces) {
        this.pieces = pieces;
        resetMaxNumberOfProductSets();
    }

    private void resetMaxNumberOfProductSets() {
        this.currentPieces = pieces;
    }

    /**
     * Sets product indexes: returned products will contain only
     * the specified ones.
     * @param inds product indexes starting from 1
     */
    public void setProductIndexes(int[] inds) {
        // Indexes arrive 1-based, as given on the command line, and are stored 0-based. Example:
        // {1,3} becomes {0,2}.
        if (inds != null) {
            pinds = new int[inds.length];
            for (int i = 0; i < inds.length; i++) {
                pinds[i] = inds[i] - 1;
            }
        } else {
            pinds = null;
        }
        if (performers != null) {
            // Only the last step in processing order filters its products by index. Intermediate
            // products must stay complete so they can feed later steps.
            getPerformer(0).setProductIndexes(null);
            getPerformer(performers.length - 1).setProductIndexes(pinds);
        }
    }

    /**
     * Sets the result type.
     * @param type result type
     * @see #PRODUCT_OUTPUT
     * @see #REACTION_OUTPUT
     * @see #SEQUENCE_OUTPUT
     */
    public void setResultType(int type) {
        resultType = type;
    }

    /**
     * Sets the output reaction mapping style.
     * @param style reaction mapping style
     * @see #MAPPING_STYLE_NONE
     * @see #MAPPING_STYLE_CHANGING
     * @see #MAPPING_STYLE_COMPLETE
     * @see #MAPPING_STYLE_MATCHING
     */
    public void setOutputReactionMappingStyle(int style) {
        outputReactionMappingStyle = style;
        // mapResult follows whether the style is NONE, and performers are updated only when that
        // boolean actually flips.
        if ((style == MAPPING_STYLE_NONE && mapResult) ||
            (style != MAPPING_STYLE_NONE && !mapResult)) {
            mapResult = !mapResult;
            if (performers != null) {
                for (int i = 0; i < performers.length; i++) {
                    performers[i].setMapResult(mapResult);
                }
            }
        }
    }

    /**
     * Sets reactant standardizer object.
     * Reactant standardizer object has to be set before calling <code>setReactants(...)</code> or <code>react()</code> methods.
     * @param standardizer reactant standardizer object
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * Returns reactant standardizer object.
     */
    public Standardizer getStandardizer() {
        return standardizer;
    }

    private void setReactionDefinedStandardizer(Standardizer standardizer) {
        this.reactionDefinedStandardizer = standardizer;
    }

    /**
     * Reads reaction-defined standardizer property from a reaction molecule.
     * @param rxmol reaction molecule
     * @return standardizer object or null if does not exist
     */
    private static Standardizer readReactionDefinedStandardizer(Molecule rxmol) throws ReactionException {
        // A null or non-reaction molecule is rejected instead of returning null, so a reaction
        // without this property is the only case that yields null.
        if (rxmol == null || !rxmol.isReaction()) {
            throw new ReactionException("reaction is not in rxn format");
        } else {
            try {
                String standardization = rxmol.getProperty("STANDARDIZATION");
                return standardization != null ? new Standardizer(standardization) : null;
            } catch (StandardizerException e) {
                throw new ReactionException(e);
            }
        }
    }

    /**
     * Sets ignore reaction-defined standardizer property flag. This flag is useful
     * to override standardizer property defined in a reaction file.
     * @param ignore ignore reaction-defined standardizer property flag
     */
    public void setIgnoreReactionDefinedStandardizer(boolean ignore) {
        ignoreReactionDefinedStandardizer = ignore;
    }

    /**
     * An explicitly set standardizer takes precedence over one defined by the reaction. The
     * reaction-defined one is used only when no explicit one is set and the ignore flag is off.
     */
    private void standardizeReactant(Molecule reactant, int index) throws ReactionException {
        Standardizer reactantStandardizer =
            (standardizer != null) ? standardizer :
            ((ignoreReactionDefinedStandardizer) ? null : reactionDefinedStandardizer);
        if (reactantStandardizer != null && reactant != null) {
            reactantStandardizer.setLicenseEnvironment(licenseEnvironment);
            // Groups are named by 1-based position, for example "reactant1" for index 0. This way
            // configuration entries can target a particular reactant slot.
            reactantStandardizer.setActiveGroup("reactant" + Integer.toString(index + 1));
            try {
                reactantStandardizer.standardize(reactant);
            } catch (SearchException e) {
                throw new ReactionException(e);
            }
        }
    }

    /**
     * Sets product standardizer object.
     * Product standardizer object has to be set before calling <code>setReactants(...)</code> or <code>react()</code> methods.
     * @param productStandardizer product standardizer object
     */
    public void setProductStandardizer(Standardizer productStandardizer) {
        this.productStandardizer = productStandardizer;
    }

    /**
     * Returns product standardizer object.
     */
    public Standardizer getProductStandardizer() {
        return productStandardizer;
    }

    private void standardizeProduct(Molecule product, int index) throws ReactionException {
        if (productStandardizer != null && product != null) {
            productStandardizer.setLicenseEnvironment(licenseEnvironment);
            // Groups are named by 1-based position, so product index 0 uses group "product1".
            productStandardizer.setActiveGroup("product" + Integer.toString(index + 1));
            try {
                productStandardizer.standardize(product);
            } catch (SearchException e) {
                throw new ReactionException(e);
            }
        }
    }

    private void standardizeProducts(Molecule[] products) throws ReactionException {
        for (int i = 0; i < products.length; i++) {
            standardizeProduct(products[i], i);
        }
    }

    /**
     * Sets reverse reaction flag.
     * If set to true all reactions are applied in a reverse order.
     * By default it is false.
     * @param reverse reverse reaction flag
     */
    public void setReverse(boolean reverse) {
        if (reverse != this.reverse) {
            this.reverse = reverse;
            if (performers != null) {
                for (int i = 0; i < performers.length; i++) {
                    performers[i].setReverse(reverse);
                }
                // Reverse mode swaps which performer is first and last, so the product index
                // filter is moved to the new last step.
                getPerformer(0).setProductIndexes(null);
                getPerformer(performers.length - 1).setProductIndexes(pinds);
            }
        }
    }

    /**
     * Returns reverse reaction flag.
     * @return reverse reaction flag
     * @see #setReverse(boolean)
     */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Sets the attributes of the substructure search that originates from
     * performing reaction.
     * @param attributes required search attributes
     */
    public void setSearchAttributes(SearchAttributes attributes) {
        this.attributes = attributes;
        if (performers != null) {
            for (int i = 0; i < performers.length; i++) {
                performers[i].setSearchAttributes(attributes);
            }
        }
    }

    /**
     * Returns the reaction search attributes.
     * @return search attributes
     */
    public SearchAttributes getSearchAttributes() {
        return attributes;
    }

    /**
     * Sets cached mode flag. If true, search/plugin results are cached.
     * By default it is false.
     * @param cached cached mode flag
     */
    public void setCached(boolean cached) {
        this.cached = cached;
        if (performers != null) {
            for (int i = 0; i < performers.length; i++) {
                performers[i].setCached(cached);
            }
        }
    }

    /**
     * Returns cached mode.
     * @return cached mode
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Has no effect.
     * @param ftag fragmentation tag
     */
    public void setFragmentTag(String ftag) {
    }

    /**
     * Sets the reaction ID property name.
     * @param reactionIDProp reaction ID property name
     */
    public void setReactionIDPropertyName(String reactionIDProp) {
        this.reactionIDProp = reactionIDProp;
        if (performers != null) {
            for (int i = 0; i < performers.length; i++) {
                performers[i].setReactionIDPropertyName(reactionIDProp);
            }
        }
    }

    /**
     * Sets the component ID-s property names.
     * @param reactantIDProp reactants' IDs property name(s)
     * @param productIDProp products' IDs property name(s)
     */
    public void setComponentIDPropertyNames(String reactantIDProp, String productIDProp) {
        setComponentIDPropertyNames(new String[]{reactantIDProp}, new String[]{productIDProp});
    }

    /**
     * Sets the component ID-s property names.
     * @param reactantIDProps reactants' IDs property names
     * @param productIDProps products' IDs property names
     */
    public void setComponentIDPropertyNames(String[] reactantIDProps, String[] productIDProps) {
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
        if (performers != null) {
            for (int i = 0; i < performers.length; i++) {
                performers[i].setComponentIDPropertyNames(reactantIDProps, productIDProps);
            }
        }
    }

    /**
     * Sets reaction sequence using the given reaction molecules.
     * @param rxmols reaction molecules
     */
    public void setReactions(Molecule[] rxmols) throws ReactionException {
        setReactions(rxmols, null);
    }

    void setReactions(Molecule[] rxmols, String id) throws ReactionException {
        Reaction[] reactions = new Reaction[rxmols.length];
        for (int i = 0; i < reactions.length; i++) {
            reactions[i] = createReactionObject(rxmols[i]);
        }
        setReactions(reactions, id);
    }

    /**
     * Sets reaction sequence.
     */
    public void setReactions(Reaction[] reactions) {
        // The sequence takes its ID from the first reaction. This throws on an empty array.
        setReactions(reactions, reactions[0].getID());
    }

    /**
     * Sets reaction sequence.
     * @param reactions reaction sequence
     * @param id ID of the reaction sequence
     */
    public void setReactions(Reaction[] reactions, String id) {
        sequence = new ReactionSequence(reactions, id);
        performers = new ReactionPerformer[reactions.length];
        for (int i = 0; i < performers.length; i++) {
            performers[i] = new ReactionPerformer(reactions[i]);
            performers[i].setTransform(transform);
            performers[i].setSearchAttributes(attributes);
            performers[i].setReactionIDPropertyName(reactionIDProp);
            performers[i].setComponentIDPropertyNames(reactantIDProps, productIDProps);
            performers[i].setReverse(reverse);
            performers[i].setCached(cached);
            performers[i].setSingle(single);
            performers[i].setDuplicateFiltering(duplicateFilteringMethod);
            performers[i].setIgnoreRules(norules);
            performers[i].setMapResult(mapResult);
        }
        // Same rule as in setProductIndexes: the filter applies only to the final step.
        getPerformer(0).setProductIndexes(null);
        getPerformer(performers.length - 1).setProductIndexes(pinds);
        // Changing the sequence drops the shared parser context and restarts generation on the
        // next react().
        extcontext = null;
        first = true;
    }

    /**
     * Sets a reaction sequence with only 1 reaction.
     * @param reaction reaction
     */
    public void setReaction(Reaction reaction) {
        setReactions(new Reaction[]{reaction});
    }

    /**
     * Sets a reaction by its ID using the reactor configuration.
     * @param rid reaction ID
     */
    public void setReaction(String rid) throws ReactionException {
        if (rc == null) {
            throw new ReactionException("Configuration is not set.");
        } else {
            setReactions(rc.getReactionSequence(rid), rid);
        }
    }

    /**
     * Sets a reaction using a reaction molecule.
     * @param rxmol RXN molecule
     */
    public void setReaction(Molecule rxmol) throws ReactionException {
        setReaction(rxmol, null, false);
    }

    void setReaction(Molecule rxmol, String rid, boolean unused) throws ReactionException {
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));
        setReaction(createReactionObject(rxmol, rid));
    }

    /**
     * Sets a reaction with a reactivity rule.
     * @param rxmol RXN molecule
     * @param reactivity reactivity rule
     */
    public void setReaction(Molecule rxmol, String reactivity) throws ReactionException {
        setReaction(rxmol, null, reactivity, null, (double[])null);
    }

    /**
     * Sets a reaction with reactivity and selectivity rules.
     * @param rxmol RXN molecule with forward direction
     * @param reactivity reactivity rule
     * @param rule selectivity rule
     */
    public void setReaction(Molecule rxmol, String reactivity, String rule) throws ReactionException {
        setReaction(rxmol, null, reactivity, rule, (double[])null);
    }

    /**
     * Sets a reaction with reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param reactivity reactivity rule
     * @param rule selectivity rule
     * @param tolerance selectivity tolerances
     * @see #setReaction(Molecule, String, String, double[])
     */
    public void setReaction(Molecule rxmol, String reactivity, String rule, String tolerance) throws ReactionException {
        setReaction(rxmol, null, reactivity, rule, Reaction.getTolerances(tolerance));
    }

    /**
     * Sets a reaction with reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param reactivity reactivity rule
     * @param rule selectivity rule
     * @param tolerances array of selectivity tolerance values
     */
    public void setReaction(Molecule rxmol, String reactivity, String rule, double[] tolerances) throws ReactionException {
        setReaction(rxmol, null, reactivity, rule, tolerances);
    }

    /**
     * Sets a reaction with ID, reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param rid reaction ID
     * @param reactivity reactivity rule
     * @param rule selectivity rule
     * @param tolerance selectivity tolerances
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity, String rule, String tolerance) throws ReactionException {
        setReaction(rxmol, rid, reactivity, rule, Reaction.getTolerances(tolerance));
    }

    /**
     * Sets a reaction with ID, reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param rid reaction ID
     * @param reactivity reactivity rule
     * @param rule selectivity rule
     * @param tolerances array of selectivity tolerance values
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity, String rule, double[] tolerances) throws ReactionException {
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));
        setReaction(createReactionObject(rxmol, rid, reactivity, rule, tolerances));
    }

    /**
     * Creates a reaction object from an RXN file.
     * @param rxmol reaction molecule
     * @return reaction object
     */
    public Reaction createReactionObject(Molecule rxmol) throws ReactionException {
        return createReactionObject(rxmol, null);
    }

    private Reaction createReactionObject(Molecule rxmol, String rid) throws ReactionException {
        // reactivity
        String reactivity = rxmol.getProperty("REACTIVITY");
        // An empty property is treated like a missing one, so no rule is created from it.
        reactivity = (reactivity == null || reactivity.equals("")) ? null : reactivity;

        // atom to be excluded from atom-mapping
        String exclude = rxmol.getProperty("EXCLUDE");
        exclude = (exclude == null || exclude.equals("")) ? null : exclude;

        // selectivity
        String selectivity = rxmol.getProperty("SELECTIVITY");
        selectivity = (selectivity == null || selectivity.equals("")) ? null : selectivity;

        // tolerance
        String tolerance = rxmol.getProperty("TOLERANCE");
        tolerance = (tolerance == null || tolerance.equals("")) ? null : tolerance;

        // The exclude list is merged into the reactivity expression, not passed on as a separate
        // argument.
        return createReactionObject(rxmol, rid, Reaction.getReactivity(reactivity, exclude),
                                    selectivity, tolerance);
    }

    /**
     * Creates a reaction object with reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param reactivity reactivity rule
     * @param selectivity selectivity rule
     * @param tolerances selectivity tolerances
     */
    public Reaction createReactionObject(Molecule rxmol, String reactivity, String selectivity, String tolerances) throws ReactionException {
        return createReactionObject(rxmol, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * Creates a reaction object with ID, reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param rid reaction ID
     * @param reactivity reactivity rule
     * @param selectivity selectivity rule
     * @param tolerances selectivity tolerances
     */
    public Reaction createReactionObject(Molecule rxmol, String rid, String reactivity, String selectivity, String tolerances) throws ReactionException {
        return createReactionObject(rxmol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * Creates a reaction object with reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param reactivity reactivity rule
     * @param selectivity selectivity rule
     * @param tolerances array of selectivity tolerance values
     */
    public Reaction createReactionObject(Molecule rxmol, String reactivity, String selectivity, double[] tolerances) throws ReactionException {
        return createReactionObject(rxmol, null, reactivity, selectivity, tolerances);
    }

    /**
     * Creates a reaction object with ID, reactivity and selectivity rules and selectivity tolerances.
     * @param rxmol RXN molecule with forward direction
     * @param rid reaction ID
     * @param reactivity reactivity rule
     * @param selectivity selectivity rule
     * @param tolerances array of selectivity tolerance values
     */
    public Reaction createReactionObject(Molecule rxmol, String rid, String reactivity, String selectivity, double[] tolerances) throws ReactionException {
        Evaluator evaluator = null;
        // creating reaction object
        Reaction r = new Reaction(rid);
        r.setReaction(rxmol, transform, skipReactionMappingCheck);

        // reactivity and selectivity rules share one evaluator
        if (reactivity != null) {
            try {
                evaluator = (rc != null) ? rc.getEvaluator() : new Evaluator();
                evaluator.setLicenseEnvironment(licenseEnvironment);
            } catch (ParseException e) {
                throw new ReactionException(e);
            }
            r.setReactivityRule(reactivity, evaluator);
        }
        if (selectivity != null) {
            if (evaluator == null) {
                try {
                    evaluator = (rc != null) ? rc.getEvaluator() : new Evaluator();
                    evaluator.setLicenseEnvironment(licenseEnvironment);
                } catch (ParseException e) {
                    throw new ReactionException(e);
                }
            }
            r.setSelectivityRule(selectivity, tolerances, evaluator);
        }
        return r;
    }

    /**
     * Sets a reaction using the specified reaction string.
     * Rule items have the form <i>c:rule</i> where <i>c</i> is <i>r</i>, <i>s</i> or <i>t</i>
     * for reactivity, selectivity and tolerance rule, respectively.
     * @param str reaction string
     */
    public void setReactionString(String str) throws ReactionException {
        setReactionString(str, null);
    }

    /**
     * Sets a reaction using the specified reaction string.
     * Rule items have the form <i>c:rule</i> where <i>c</i> is <i>r</i>, <i>s</i> or <i>t</i>
     * for reactivity, selectivity and tolerance rule, respectively.
     * @param str reaction string
     * @param rid reaction ID
     */
    public void setReactionString(String str, String rid) throws ReactionException {
        // parsing string
        String[] items = ConfigTools.getItems(str);
        String structure = items[0];

        // reading structure
        Molecule mol = null;
        try {
            mol = ConfigTools.getQueryMolecule(structure, "string", null);
        } catch (IOException e) {
            throw new ReactionException(e);
        }

        // processing rules
        String reactivity = null, selectivity = null, tolerances = null;
        for (int i = 1; i < items.length; i++) {
            String item = items[i];
            // Each rule item must look like "c:text", with a one-letter code, a colon and at least
            // one more character. For example, "s:-charge(ratom(1))" sets the selectivity rule to
            // "-charge(ratom(1))". If a code repeats, the later item replaces the earlier one.
            if (item.length() < 3 || item.charAt(1) != ':') {
                 throw new ReactionException("Invalid rule string: " + item);
            }
            char code = item.charAt(0);
            item = item.substring(2);
            switch (code) {
            case 'r' :
                reactivity = item;
                break;
            case 's' :
                selectivity = item;
                break;
            case 't' :
                tolerances = item;
                break;
            default :
                throw new ReactionException("Invalid rule code: " + code);
            }
        }

        // setting reaction
        setReaction(mol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * Returns the number of the reactants in the reaction sequence.
     * @return number of reactants
     */
    public int getReactantCount() {
        return (reverse) ? sequence.getProductCount() : sequence.getReactantCount();
    }

    /**
     * Returns the number of the products in the reaction sequence.
     * @return number of products
     */
    public int getProductCount() {
        return (reverse) ? sequence.getReactantCount() : sequence.getProductCount();
    }

    /**
     * Returns the i<sup>th</sup> reactant molecule (reactant or product in reverse
     * reaction mode) of the reaction sequence.
     * @param i index starting from 0
     * @return reactant molecule object
     */
    public Molecule getReactionReactant(int i) {
        return (reverse) ? sequence.getProducts()[i] : sequence.getReactants()[i];
    }

    /**
     * Returns the i<sup>th</sup> product molecule (product or reactant in reverse
     * reaction mode) of the reaction sequence.
     * @param i index starting from 0
     * @return product molecule object
     */
    public Molecule getReactionProduct(int i) {
        return (reverse) ? sequence.getReactants()[i] : sequence.getProducts()[i];
    }

    /**
     * Resets reaction object's inner state. Processing of set reactants (in iterator mode)
     * Starts from beginning.
     */
    public void restart() {
        if (performers != null) {
            for (int i = 0; i < performers.length; i++) {
                performers[i].restart();
            }
        }
        rtable = null;
        ptable = null;
        first = true;
        resetMaxNumberOfProductSets();
    }

    private ReactionPerformer getPerformer(int i) {
        // Logical step i maps onto the performer array in reverse when reverse mode is on. Index 0
        // is always the step that receives the external reactants, and length-1 is always the step
        // whose products are returned.
        int index = (reverse) ? performers.length - 1 - i : i;
        return performers[index];
    }

    /**
     * Sets only one reactant molecule. May be suitable in case of <em>transform</em> mode - which usually works
     * with 1 reactant/product.
     * @param mol reactant molecule
     */
    public void setReactant(Molecule mol) throws ReactionException {
        setReactants(new Molecule[]{mol});
    }

    /**
     * Sets reactants with the specified molecule string.
     * Multiple reactants are separated by '.' characters.
     * @param molstr Molecule string
     */
    public void setReactants(String molstr) throws ReactionException {
        // Tokens are split on every '.', so each dot-separated piece is imported as its own
        // reactant, and the count must match the reaction.
        StringTokenizer st = new StringTokenizer(molstr, ".");
        Molecule mols[] = new Molecule[st.countTokens()];
        try {
            for (int i = 0; st.hasMoreTokens();) {
                MolImporter importer = new MolImporter(new ByteArrayInputStream(st.nextToken().getBytes()));
                mols[i++] = importer.read();
                importer.close();
            }
        } catch (IOException e) {
            throw new ReactionException(e);
        }
        setReactants(mols);
    }

    /**
     * Sets reactant molecules. Outside transform mode the reactants are copied
     * and standardized (if a standardizer is set) when this method is called.
     * @param mols reactant molecule array
     */
    public void setReactants(Molecule[] mols) throws ReactionException {
        if (sequence == null) {
            throw new ReactionException("Reaction is not set.");
        } else if (mols.length != getReactantCount()) {
            throw new ReactionException("Number of reactants should be " + getReactantCount() + " instead of " + mols.length + ".");
        } else {
            reactants = new Molecule[mols.length];
            for (int i = 0; i < mols.length; i++) {
                // Outside transform mode the caller's molecules are never modified. A copy is
                // made, with its dimension reset to 0 when it had coordinates, and the copy is
                // standardized. In transform mode the original objects are used as they are and
                // are not standardized.
                if (!transform) {
                    if (mols[i].getDim() != 0) {
                        reactants[i] = (Molecule)mols[i].clone();
                        reactants[i].setDim(0);
                    }
                    if (reactants[i] == null) {
                        reactants[i] = (Molecule)mols[i].clone();
                    }
                    standardizeReactant(reactants[i], i);
                }
                if (reactants[i] == null) {
                    reactants[i] = mols[i];
                }
            }
            // New reactants restart generation, so the next react() runs the first-call path
            // again.
            rtable = null;
            ptable = null;
            first = true;
            resetMaxNumberOfProductSets();
        }
    }

    /**
     * Generates reaction products by applying the stored reaction sequence
     * step-by-step on the molecule sets specified with {@link #setReactants} calls.
     * @return product list if exists; null otherwise
     * @see #PRODUCT_OUTPUT
     * @see #REACTION_OUTPUT
     * @see #SEQUENCE_OUTPUT
     */
    public Molecule[] react() throws ReactionException {
        // Throws LicenseException before any work is done. processReaction and run let it
        // propagate, and run then stops the whole input loop.
        checkLicense();

        Molecule[] products = reactMain();
        // The product table is kept so that createReactions can still read the intermediate
        // products after a probe call that ends the generation.
        Molecule[][] lastPtable = (single && ptable != null) ? ptable.clone() : null;
        // In single mode, the product set is discarded when reactMain yields a second result, so
        // only unambiguous reactions pass. That probe call consumes the second result and uses up
        // one more piece.
        if (single && products != null && reactMain() != null) {
            products = null;
        } else if (single && ptable == null) {
            ptable = lastPtable;
        }
        // Duplicates are removed before wrapping, so REACTION_OUTPUT also sees the reduced list.
        products = (rmduprefs) ? removeDuplicateProductReferences(products) : products;
        if (resultType == REACTION_OUTPUT) {
            // In transform mode createReaction throws, so REACTION_OUTPUT cannot be combined with
            // transform.
            products = (products == null) ? null : new Molecule[]{createReaction(products)};
        }
        return products;
    }

    /**
     * Drives the reaction sequence one product set per call. The first call runs every step
     * forward once to fill rtable and ptable. Later calls backtrack from the last step toward the
     * first, asking each performer for its next result and re-running the later steps on it.
     * Returns null when nothing more can be produced, the piece limit is used up, or, in transform
     * mode, after the first call.
     */
    private Molecule[] reactMain() throws ReactionException {
        // no more reaction possible
        if (!first && transform) {
            return null;
        }
        // conditional reaction: no more reaction possible
        if (!first && rtable == null) {
            return null;
        }
        // currentPieces counts down from the limit set by setMaxNumberOfProductSets. A negative
        // value (the default -1) never reaches zero here, so it means no limit.
        if (currentPieces == 0) {
            return null;
        }
        currentPieces--;

        // setting parameter parser if defined
        if (jep != null) {
            // A single context is shared across steps and kept for this sequence. setReactions
            // resets it to null so a new sequence gets a fresh one.
            if (extcontext == null) {
                extcontext = new ReactionContext(performers.length > 1);
            }
            // Only the last step in processing order gets the external parser. The first step gets
            // the context alone with a null parser.
            getPerformer(0).setExternalJEP(null, extcontext);
            getPerformer(performers.length - 1).setExternalJEP(jep, extcontext);
        }

        if (first) {
            first = false;

            // initializing the tables
            rtable = new Molecule[sequence.getReactionCount()][];
            ptable = new Molecule[sequence.getReactionCount()][];

            // initializing molecule set for the first reaction
            int t = 0, n, np = 0, r;
            ReactionPerformer performer;
            for (int i = 0; i < performers.length; i++) {
                performer = getPerformer(i);
                r = performer.getReactantCount();
                n = Math.min(np, r);
                rtable[i] = new Molecule[r];
                for (int j = 0; j < n; j++) {
                    // When i is 0, np is 0, so n is 0 and this loop never reads ptable[-1].
                    rtable[i][j] = ptable[i - 1][j];
                    standardizeReactant(rtable[i][j], j);
                }
                for (int j = np; j < r; j++) {
                    rtable[i][j] = reactants[t++];
                }
                performer.setReactants(rtable[i]);
                ptable[i] = performer.react();
                // If any step finds no match, the whole sequence yields nothing. clear() drops the
                // tables, and every later call returns null through the rtable check above.
                if (ptable[i] == null) {
                    clear();
                    return null;
                }
                np = ptable[i].length;
            }

            // returning products when initialization is completed
            Molecule[] products = ptable[ptable.length - 1];
            // The final products are handed to the caller and removed from the table. On the next
            // call a null in the last slot means no new combination has reached the end yet.
            ptable[ptable.length - 1] = null;
            clearExtContextProducts();
            standardizeProducts(products);
            return products;
        } else {
            ReactionPerformer performer;
            int t, n;
            Molecule[] products;
            // Backtracking runs from the last step down to the first. An inner step only advances
            // once every step after it is exhausted, like an odometer.
            for (int i = performers.length - 1; i >= 0; i--) {
                performer = getPerformer(i);

                // clearing input products if this is the first reaction
                if (i == 0) {
                    clearExtContextReactants();
                }

                // using performer on i. reaction
                while ((ptable[i] = getPerformer(i).react()) != null) {
                    // finding next possible products
                    for (t = i + 1; t < performers.length; t++) {
                        // using the full reactant set
                        n = Math.min(rtable[t].length, ptable[t - 1].length);
                        for (int j = 0; j < n; j++) {
                            rtable[t][j] = ptable[t - 1][j];
                            standardizeReactant(rtable[t][j], j);
                        }
                        getPerformer(t).setReactants(rtable[t]);
                        ptable[t] = getPerformer(t).react();
                        if (ptable[t] == null) {
                            break;
                        }
                    }
                    // The last step produced a result, so this is the next product set.
                    if (ptable[ptable.length - 1] != null) {
                        products = ptable[ptable.length - 1];
                        ptable[ptable.length - 1] = null;
                        clearExtContextProducts();
                        standardizeProducts(products);
                        return products;
                    } else if (i == 0) {
                        // A combination from the first step failed further along, so the reactant
                        // side of the context is cleared before its next attempt.
                        clearExtContextReactants();
                    }
                }
            }

            // finishing the generation
            clear();
            return null;
        }
    }

    private void clearExtContextReactants() {
        if (extcontext != null) {
            if (reverse) {
                extcontext.setProducts(null);
                extcontext.setProductAtomsByMap(null);
            } else {
                extcontext.setReactants(null);
                extcontext.setReactantAtomsByMap(null);
            }
        }
    }

    private void clearExtContextProducts() {
        if (extcontext != null) {
            if (reverse) {
                extcontext.setReactants(null);
                extcontext.setReactantAtomsByMap(null);
            } else {
                extcontext.setProducts(null);
                extcontext.setProductAtomsByMap(null);
            }
        }
    }

    private void clear() {
        if (extcontext != null) {
            extcontext.clear();
        }
        rtable = null;
        ptable = null;
    }

    /**
     * Removes duplicate product references from the returned product lists.
     * Products are compared by reference.
     * @param rmduprefs remove duplicate product references flag
     */
    public void setRemoveDuplicateProductReferences(boolean rmduprefs) {
        this.rmduprefs = rmduprefs;
    }

    /**
     * Removes duplicate product references from a product list.
     * @param products product list
     * @return product list with unique product references
     */
    public static Molecule[] removeDuplicateProductReferences(Molecule[] products) {
        if (products != null) {
            ArrayList v = new ArrayList(products.length);
            int j = 0;
            for (int i = 0; i < products.length; i++) {
                // This quadratic scan compares by identity, not structure. The first occurrence is
                // kept, and the order is preserved. The original array is returned when nothing
                // was removed.
                for (j = 0; j < i && products[j] != products[i]; j++);
                if (j == i) {
                    v.add(products[i]);
                }
            }
            if (v.size() < products.length) {
                products = new Molecule[v.size()];
                v.toArray(products);
            }
        }
        return products;
    }

    /**
     * Creates a reaction object with the given product. Returns the reaction
     * object containing a copy of the current reactant molecules,
     * the same products and copies of the agents of all reaction steps.
     * @param products product list
     * @return reaction result
     */
    public RxnMolecule createReaction(Molecule[] products) throws ReactionException {
        if (transform) {
            throw new ReactionException("Cannot create reaction output in transform mode.");
        }
        RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);
        // pushing out the current reactants
        Molecule[] currentReactants = getPerformer(0).getCurrentReactants();
        for (int i = 0; i < currentReactants.length; i++) {
            rxn.addComponent((Molecule)currentReactants[i].clone(), 0);
        }
        // pushing out the products
        for (int i = 0; i < products.length; i++) {
            rxn.addComponent(products[i], 1);
        }
        // pushing out the agents
        Reaction reaction;
        for (int i = 0; i < performers.length; i++) {
            ReactionPerformer performer = getPerformer(i);
            reaction = performer.getReaction();
            int n = reaction.rxn.getAgentCount();
            for (int j = 0; j < n; j++) {
                rxn.addComponent((Molecule)reaction.rxn.getAgent(j).clone(), 2);
            }
        }

        if (outputReactionMappingStyle != MAPPING_STYLE_NONE) {
            AutoMapper mapper;
            try {
                mapper = new AutoMapper();
                switch (outputReactionMappingStyle) {
                case MAPPING_STYLE_MATCHING:
                    // The AutoMapper style numbers differ from this class's constants. CHANGING
                    // maps to 4, not 1.
                    mapper.setMappingStyle(3);
                    mapper.map(rxn);
                    break;
                case MAPPING_STYLE_COMPLETE:
                    mapper.setMappingStyle(2);
                    mapper.map(rxn);
                    break;
                case MAPPING_STYLE_CHANGING:
                    mapper.setMappingStyle(4);
                    mapper.map(rxn);
                    break;
                default:
                    break;
                }
            } catch (AutoMapperException e) {
                throw new ReactionException(e);
            }
        }
        return rxn;
    }

    /**
     * Creates reaction objects with the given product. Returns reaction objects
     * for all the reaction steps with the containing reaction. The method does
     * not check for uniqueness of products.
     * @param products product list
     * @return reaction result
     */
    public RxnMolecule[] createReactions(Molecule[] products) {
        RxnMolecule[] rxns = new RxnMolecule[performers.length];
        // The final products are placed in the last slot temporarily so the per-step loop can read
        // every step from ptable. The slot is nulled again afterward, keeping the rule that an
        // empty last slot means no pending product. This needs ptable to still exist, so it must
        // run before generation finishes.
        ptable[performers.length - 1] = products;
        for (int i = 0; i < performers.length; i++) {
            RxnMolecule rxn = new RxnMolecule();
            rxn.setDim(0);
            // pushing out the current reactants
            Molecule[] currentReactants = getPerformer(i).getCurrentReactants();
            for (int j = 0; j < currentReactants.length; j++) {
                rxn.addComponent((Molecule)currentReactants[j].clone(), 0);
            }
            // pushing out the intermediate products
            for (int j = 0; j < ptable[i].length; j++) {
                rxn.addComponent((Molecule)ptable[i][j].clone(), 1);
            }
            // pushing out the agents
            Reaction reaction;
            reaction = getPerformer(i).getReaction();
            int n = reaction.rxn.getAgentCount();
            for (int j = 0; j < n; j++) {
                rxn.addComponent((Molecule)reaction.rxn.getAgent(j).clone(), 2);
            }
            rxns[i] = rxn;
        }
        ptable[performers.length - 1] = null;
        return rxns;
    }

    private static MoleculeSet[] createMoleculeSets(MolImporter[] importers, boolean filestorage, boolean transform) throws ReactionException {
        int count = importers.length;
        MoleculeSet[] molsets = new MoleculeSet[count];
        // In file storage mode, each input gets a numbered file under a fresh work directory,
        // 1-based, keeping the importer's format.
        String dirname = (filestorage) ? ReactionUtil.createWorkDir("tmp", true) : null;
        for (int i = 0; i < count; i++) {
            if (filestorage) {
                molsets[i] = new MoleculeSet(new FileSetContent(
                    dirname + fileSep + (i + 1), importers[i].getFormat(), true));
            } else {
                molsets[i] = new MoleculeSet(new MemSetContent());
            }
            molsets[i].setTransform(transform);
        }
        return molsets;
    }

    /**
     * Imports molecules from the importers.
     * @param creactants first reactants
     * @param importers reactant file importers
     * @param filestorage memory efficient file storage flag
     * @param ignoreError ignore input format error flag
     * @return importers as MoleculeSet objects
     */
    private MoleculeSet[] importReactants(Molecule[] creactants, MolImporter[] importers,
                                  boolean filestorage, boolean ignoreError) throws ReactionException, IOException {
        MoleculeSet[] molsets = null;
        try {
            Molecule mol = null;
            // With fewer files than reactants, the files are read in order, one molecule per
            // reactant slot. The total must equal the reactant count exactly. Any extra or missing
            // molecule throws.
            if (importers.length < creactants.length) {
                // concating reactant files
                int k = 0;
                for (int i = 0; i < importers.length; i++) {
                    while ((mol = ConfigTools.readMol(importers[i], ignoreError)) != null) {
                        if (k >= creactants.length) {
                            throw new ReactionException("The number of reactant files (" + importers.length + ") does not match the requirement of the reaction (" + creactants.length + ").");
                        }
                        creactants[k++] = mol;
                    }
                }
                if (k < creactants.length) {
                    throw new ReactionException("The number of reactant files (" + importers.length + ") does not match the requirement of the reaction (" + creactants.length + ").");
                }
            } else if (importers.length > creactants.length) {
                    throw new ReactionException("The number of reactant files (" + importers.length + ") does not match the requirement of the reaction (" + creactants.length + ").");
            } else {
                // reading in first reactants
                for (int i = 0; i < creactants.length; i++) {
                    // Each file's first molecule becomes the initial reactant. An empty file
                    // throws.
                    creactants[i] = ConfigTools.readMol(importers[i], ignoreError);
                    if (creactants[i] == null) {
                        throw new ReactionException("Reactant " + (i + 1) + " is null.");
                    }
                }

                // reading in other reactants if needed
                for (int i = 0; i < creactants.length; i++) {
                    while ((mol = ConfigTools.readMol(importers[i], ignoreError)) != null) {
                        // Molecule sets are built only when some file holds a second molecule.
                        // Otherwise this returns null, and run() processes the single combination
                        // once.
                        if (molsets == null) {
                            molsets = createMoleculeSets(importers, filestorage, transform);
                            for (int j = 0; j < creactants.length; j++) {
                                if (!transform) {
                                    mol = (Molecule)mol.clone();
                                    if (mol.getDim() != 0) {
                                        mol.setDim(0);
                                    }
                                }
                                standardizeReactant(creactants[j], j);
                                molsets[j].add(creactants[j]);
                            }
                        }
                        if (!transform) {
                            mol = (Molecule)mol.clone();
                            if (mol.getDim() != 0) {
                                mol.setDim(0);
                            }
                        }
                        standardizeReactant(creactants[i], i);
                        molsets[i].add(mol);
                    }
                }
            }
        } finally {
            // Importers are closed here even on failure, so callers must not reuse them.
            for (int i = 0; i < importers.length; i++) {
                importers[i].close();
            }
        }
        return molsets;
    }

    private void processReaction(MolExporter exporter, int pieces, int type, boolean rmduprefs,
                                boolean smi, boolean ignoreError) throws ReactionException, IOException {
        Molecule[] products = react();
        // pieces bounds how many product sets are written for each reactant combination. In
        // transform mode only one set is written because the loop ends after it.
        while (products != null && --pieces >= 0) {
            if (rmduprefs) {
                products = removeDuplicateProductReferences(products);
            }

            if (type == PRODUCT_OUTPUT) {
                for (int i = 0; i < products.length; i++) {
                    if (!smi) {
                        // For non-Daylight formats, 2D coordinates are generated before writing.
                        products[i].clean(2, null);
                    }
                    ConfigTools.writeMol(products[i], exporter, ignoreError);
                }
            } else if (type == REACTION_OUTPUT) {
                RxnMolecule rxn = createReaction(products);
                if (!smi) {
                    rxn.clean(2, null);
                }
                ConfigTools.writeMol(rxn, exporter, ignoreError);
            } else if (type == SEQUENCE_OUTPUT) {
                RxnMolecule[] rxns = createReactions(products);
                for (int i = 0; i < rxns.length; i++) {
                    if (!smi) {
                        rxns[i].clean(2, null);
                    }
                    ConfigTools.writeMol(rxns[i], exporter, ignoreError);
                }
            }

            products = transform ? null : react();
        }
    }

    private void run(String re, String rid, MolImporter[] in, PrintStream out, int pieces, int mode,
                     boolean filestorage, String format, int type, boolean rmduprefs,
                     boolean ignoreError, boolean verbose) throws IOException, SearchException, ReactionException {
        // total time
        long t0 = System.currentTimeMillis();

        if (re != null) {
            if (MFileFormatUtil.isURLOrFileName(re)) {
                MolImporter importer = new MolImporter(re);
                importer.setQueryMode(true);
                Reaction rn;
                ArrayList vreactions = new ArrayList();
                Molecule rxmol = null;
                while ((rxmol = importer.read()) != null) {
                    if (!rxmol.isReaction()) {
                        throw new ReactionException("reaction is not in rxn format");
                    }

                    String standardization = rxmol.getProperty("STANDARDIZATION");
                    // This sets the field directly, so with several reactions in a file, only the
                    // last one's standardization stays in effect.
                    reactionDefinedStandardizer = (standardization != null) ? new Standardizer(standardization) : null;

                    rn = new Reaction(rid);

                    String rules = rxmol.getProperty("RULES");

                    // reactivity
                    String reactivity = rxmol.getProperty("REACTIVITY");
                    reactivity = (reactivity == null || reactivity.equals("")) ? null : reactivity;
                    // atom to be excluded from atom-mapping
                    String exclude = rxmol.getProperty("EXCLUDE");
                    exclude = (exclude == null || exclude.equals("")) ? null : exclude;
                    // selectivity
                    String selectivity = rxmol.getProperty("SELECTIVITY");
                    selectivity = (selectivity == null || selectivity.equals("")) ? null : selectivity;
                    // tolerance
                    String tolerance = rxmol.getProperty("TOLERANCE");
                    tolerance = (tolerance == null || tolerance.equals("")) ? null : tolerance;

                    // A temporary configuration is built only when the reaction carries rules.
                    // Relative paths in it resolve against the reaction file's directory.
                    if (rules != null || reactivity != null || exclude != null || selectivity != null) {
                        ReactorConfiguration rctemp = ReactorConfiguration.createConfig(rc, rules, new File(re).getParent());
                        rctemp.setRules(rn, reactivity, exclude, selectivity, tolerance);
                    }
                    rn.setReaction(rxmol, transform, skipReactionMappingCheck);
                    vreactions.add(rn);
                }
                importer.close();
                Reaction[] reactions = new Reaction[vreactions.size()];
                vreactions.toArray(reactions);
                setReactions(reactions);
            } else {
                setReactionString(re, rid);
            }
        } else {
            if (rid == null) {
                throw new ReactionException("no reaction is given");
            }
            setReaction(rid);
        }

        // setting up objects and variables
        long t1 = System.currentTimeMillis();
        boolean more = true;
        Molecule[] creactants = new Molecule[getReactantCount()];
        MoleculeSet[] molsets = importReactants(creactants, in, filestorage, ignoreError);
        MultiMolSetCounter counter = null;
        if (molsets != null) {
            counter = new MultiMolSetCounter(mode);
            counter.init(molsets);
            more = counter.next(creactants);
        }
        long t2 = System.currentTimeMillis();

        // running
        MolExporter exporter = new MolExporter(out, format);
        boolean smi = MolHandler.isDaylightFormat(format);
        try {
            while (more) {
                // setting reactants
                setReactants(creactants);

                // generating reaction products
                try {
                    processReaction(exporter, pieces, type, rmduprefs, smi, ignoreError);
                } catch (LicenseException e) {
                    System.err.println(e);
                    break;
                }
                // Without molecule sets there is exactly one reactant combination, so the loop
                // runs once.
                more = counter != null && counter.next(creactants);
            }
        } finally {
            exporter.close();
        }
        // Standard output is left open; only a stream opened for a file is closed.
        if (out != System.out) {
            out.close();
        }
        long t3 = System.currentTimeMillis();

        if (verbose) {
            System.err.println("Total running time (ms) : " + (t3 - t0));
            System.err.println("Reaction setting (ms)   : " + (t1 - t0));
            System.err.println("Reactant setting (ms)   : " + (t2 - t1));
            System.err.println("Reaction processing (ms): " + (t3 - t2));
        }
    }

    private static int[] getIntArray(String list) throws NumberFormatException {
        if (list == null) {
            return null;
        }

        // Both comma and space act as separators, so "1, 3" gives {1,3}. A token that is not a
        // number throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(list, ", ");
        int[] inds = new int[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            inds[i++] = Integer.parseInt(st.nextToken());
        }
        return inds;
    }

    private static String[] getStringArray(String list) throws NumberFormatException {
        if (list == null) {
            return null;
        }

        StringTokenizer st = new StringTokenizer(list, ", ");
        String[] strs = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            strs[i++] = st.nextToken();
        }
        return strs;
    }

    /**
     * Checks if license exists.
     * @return true if the license exists, false otherwise.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Reactor", licenseEnvironment);
    }

    /**
     * Checks if license exists.
     * Throws a <code>LicenseException</code> if not.
     * @throws beldetia.license.LicenseException error if license does not exist.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Reactor", licenseEnvironment);
    }

    /**
     * CLI entry point.
     * @param args argument array of the command line
     *      [input file(s)/string(s)] -r &lt;reaction file/string&gt; [options]
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            // printing help message
            System.out.println(helptext);
            return;
        }

        // setting up configuration object
        CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, false, false);
        ReactorConfiguration config = (pConfig != null) ? new ReactorConfiguration(new File(pConfig.getString())) : null;

        // uniqueness flag
        CLQ.Parameter pNonUnique = clq.lookup("-w", "--allow-duplicates", "", 1, false, false);
        // -w always disables duplicate filtering. Otherwise the configuration decides, defaulting
        // to filtering when there is no configuration.
        boolean unique = pNonUnique == null && (config == null || config.isUnique());
        int duplicateFilteringMethod = unique ? ORDER_SENSITIVE_DUPLICATE_FILTERING : NO_DUPLICATE_FILTERING;

        // cached flag
        CLQ.Parameter pCached = clq.lookup("-u", "--use-cache", "", 1, false, false);
        boolean cached = pCached != null || (config != null && config.isCached());

        // file storage flag
        CLQ.Parameter pFileStorage = clq.lookup("-e", "--file-storage", "", 1, false, false);
        boolean filestorage = pFileStorage != null;

        // reverse reaction flag
        CLQ.Parameter pReverse = clq.lookup("-s", "--reverse", "", 1, false, false);
        boolean reverse = pReverse != null;

        // transform mode flag
        CLQ.Parameter pTransform = clq.lookup("-z", "--transform", "", 1, false, false);
        boolean transform = pTransform != null;

        // process single reactions flag
        CLQ.Parameter pSingle = clq.lookup("-l", "--single", "", 1, false, false);
        boolean single = pSingle != null;

        // ignore rule
        CLQ.Parameter pNoRules = clq.lookup("-n", "--no-rules", "", 2, false, false);
        int norules = 0;
        if (pNoRules != null) {
            String str = pNoRules.getString().toLowerCase();
            // Letters can be combined and are matched case-insensitively, so "rt" sets both
            // IGNORE_REACTIVITY and IGNORE_TOLERANCE.
            if (str.indexOf("r") != -1) {
                norules |= IGNORE_REACTIVITY;
            }
            if (str.indexOf("s") != -1) {
                norules |= IGNORE_SELECTIVITY;
            }
            if (str.indexOf("t") != -1) {
                norules |= IGNORE_TOLERANCE;
            }
        }

        // ignore errors flag
        boolean ignoreError = (clq.lookup("-g", "--ignore-error", "", 1, false, false) != null);

        // verbose flag
        CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
        boolean verbose = pVerbose != null;

        // reaction ID
        CLQ.Parameter pReactionID = clq.lookup("-i", "--reaction-id", "", 2, false, false);
        String rid = (pReactionID == null) ? null : pReactionID.getString();
        // reaction ID tag
        CLQ.Parameter pReactionIDTag = clq.lookup("-I", "--reaction-id-tag", "", 2, false, false);
        String ridtag = (pReactionIDTag == null) ? null : pReactionIDTag.getString();
        // reactant ID tag(s)
        CLQ.Parameter pReactantIDTag = clq.lookup("-R", "--reactant-id-tag", "", 2, false, false);
        String rtagstr = (pReactantIDTag == null) ? null : pReactantIDTag.getString();
        String[] rtags = getStringArray(rtagstr);
        // product ID tag(s)
        CLQ.Parameter pProductIDTag = clq.lookup("-P", "--product-id-tag", "", 2, false, false);
        String ptagstr = (pProductIDTag == null) ? null : pProductIDTag.getString();
        String[] ptags = getStringArray(ptagstr);
        // checking reaction ID
        if (rtags != null && ptags != null && rid == null && ridtag == null) {
            System.out.println("Reaction ID (--reaction-id or --reaction-id-tag) not specified.");
            return;
        }

        // reaction (file or SMARTS)
        CLQ.Parameter pReaction = clq.lookup("-r", "--reaction", "", 2, false, false);
        String re = (pReaction == null) ? null : pReaction.getString();

        // mapping style option: looked up but not used
        clq.lookup("-a", "--mapping-style", "", 2, false, false);

        // skipping reaction mapping check
        CLQ.Parameter pSkipReactionMappingCheck = clq.lookup("-A", "--skip-reaction-mapping-check", "", 1, false, false);
        boolean skipReactionMappingCheck = pSkipReactionMappingCheck != null;

        // number of product arrays
        CLQ.Parameter pPieces = clq.lookup("-p", "--pieces", "", 2, false, false);
        // When no limit is given, Integer.MAX_VALUE acts as unlimited.
        int pieces = pPieces != null ? pPieces.getInt() : Integer.MAX_VALUE;

        // output format
        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = (pFormat == null) ? "smiles" : pFormat.getString();

        // output type
        CLQ.Parameter pType = clq.lookup("-t", "--type", "", 2, false, false);
        String sType = (pType == null) ? "product" : pType.getString().toLowerCase();
        int type = -1;
        // The match is by prefix, so "reactions" or "productlist" are also accepted.
        if (sType.startsWith("reaction")) {
            type = REACTION_OUTPUT;
        } else if (sType.startsWith("sequence")) {
            type = SEQUENCE_OUTPUT;
        } else if (sType.startsWith("product")) {
            type = PRODUCT_OUTPUT;
        } else {
            System.out.println("Invalid output type: " + sType +
                " - should be 'reaction' or 'product'.");
            return;
        }

        // processing mode
        CLQ.Parameter pMode = clq.lookup("-m", "--mode", "", 2, false, false);
        String sMode = (pMode == null) ? "seq" : pMode.getString();
        int mode = -1;
        if (sMode.equalsIgnoreCase("seq")) {
            mode = MultiMolSetCounter.MODE_SEQUENTIAL;
        } else if (sMode.equalsIgnoreCase("comb")) {
            mode = MultiMolSetCounter.MODE_COMBINATORIAL;
        } else {
            System.out.println("Invalid processing mode: " + sMode +
                " - should be 'seq' or 'comb'.");
            return;
        }

        // standardizing input molecules
        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
        String stconfig = (pStandardize == null) ? null : pStandardize.getString();
        Standardizer standardizer = null;
        if (stconfig != null) {
            File file = new File(stconfig);
            // The argument is read as a configuration file when such a file exists; otherwise it
            // is parsed as an inline configuration string.
            standardizer = (file.exists()) ? new Standardizer(file) : new Standardizer(stconfig);
        }

        // standardizing product molecules
        CLQ.Parameter pStandardizeProducts = clq.lookup("-T", "--standardize-products", "", 2, false, false);
        String prodstconfig = (pStandardizeProducts == null) ? null : pStandardizeProducts.getString();
        Standardizer productStandardizer = null;
        if (prodstconfig != null) {
            File file = new File(prodstconfig);
            productStandardizer = (file.exists()) ? new Standardizer(file) : new Standardizer(prodstconfig);
        }

        // product indexes
        CLQ.Parameter pExtract = clq.lookup("-x", "--extract", "", 2, false, false);
        String extract = (pExtract != null) ? pExtract.getString() : null;
        int[] inds = getIntArray(extract);

        // remove duplicate product references
        CLQ.Parameter pRemoveDupRefs = clq.lookup("-k", "--remove-duplicate-refs", "", 1, false, false);
        boolean rmduprefs = pRemoveDupRefs != null;

        // output reaction mapping style
        CLQ.Parameter pOutputReactionMappingStyle = clq.lookup("-M", "--map-result", "", 2, false, false);
        String sOutputReactionMappingStyle = (pOutputReactionMappingStyle != null) ? pOutputReactionMappingStyle.getString() : null;
        int outputReactionMappingStyle = MAPPING_STYLE_NONE;
        if (sOutputReactionMappingStyle != null) {
            if (sOutputReactionMappingStyle.equalsIgnoreCase("changing")) {
                outputReactionMappingStyle = MAPPING_STYLE_CHANGING;
            } else if (sOutputReactionMappingStyle.equalsIgnoreCase("complete")) {
                outputReactionMappingStyle = MAPPING_STYLE_COMPLETE;
            } else if (sOutputReactionMappingStyle.equalsIgnoreCase("matching")) {
                outputReactionMappingStyle = MAPPING_STYLE_MATCHING;
            } else {
                System.out.println("Invalid mapping style: " + sOutputReactionMappingStyle +
                    " - should be 'complete' or 'matching'.");
                return;
            }
        }

        // output file
        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        PrintStream out = (pOutput == null) ?
            new PrintStream(new BufferedOutputStream(System.out)) :
            new PrintStream(new BufferedOutputStream(
                new FileOutputStream(pOutput.getString())));

        // input files
        MolImporter[] in = ConfigTools.getTargetMolImporters(clq);

        // running and closing
        Reactor reactor = (config != null) ? new Reactor(config) :
            new Reactor();

        // A reactor built from a configuration keeps its own flag unless the command line adds the
        // skip.
        reactor.setSkipReactionMappingCheck(reactor.skipReactionMappingCheck || skipReactionMappingCheck);
        reactor.setIgnoreRules(norules);
        reactor.setSingle(single);
        // Duplicate filtering is turned off when at most one product set is requested.
        reactor.setDuplicateFiltering(pieces > 1 ? duplicateFilteringMethod : NO_DUPLICATE_FILTERING);
        reactor.setCached(cached);
        reactor.setReverse(reverse);
        reactor.setTransform(transform);
        reactor.setReactionIDPropertyName(ridtag);
        reactor.setComponentIDPropertyNames(rtags, ptags);
        reactor.setProductIndexes(inds);
        reactor.setOutputReactionMappingStyle(outputReactionMappingStyle);
        if (standardizer != null) {
            reactor.setStandardizer(standardizer);
        }
        if (productStandardizer != null) {
            reactor.setProductStandardizer(productStandardizer);
        }
        try {
            reactor.run(re, rid, in, out, pieces, mode, filestorage, format, type, rmduprefs,
                        ignoreError, verbose);
        } catch (LicenseException e) {
            System.err.println(e);
        } catch (SearchException e) {
            System.err.println(e);
            e.printStackTrace();
        } catch (ReactionException e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }
}
