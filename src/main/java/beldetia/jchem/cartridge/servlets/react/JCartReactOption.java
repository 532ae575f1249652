/*
 * Defines a fixed set of named options for react(), each a private-constructor instance that wraps
 * one option key. Every constructor call appends the key and the instance to two static
 * registries, so getNames() and getAll() list all 25 options in declaration order with matching
 * indexes. The getters read the value stored under that key from a CxOptions object supplied by
 * the caller.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.util.CxOptions;

/**
 * A class describing the options understood for the react() function.
 *
 *
 */
public class JCartReactOption
{
    /**
     * The string passed in, not the field name, is the key looked up in CxOptions, and these
     * constants are registered in the order they are declared here.
     */
    public static final JCartReactOption METHOD = new JCartReactOption("method");
    public static final JCartReactOption MAPPING_STYLE = new JCartReactOption("mappingStyle");
    public static final JCartReactOption PERMUTE_REACTANTS = new JCartReactOption("permuteReactants");
    public static final JCartReactOption REACTANT_MATCHING = new JCartReactOption("reactantMatching");
    public static final JCartReactOption EXTRACT = new JCartReactOption("extract");
    /** Specifies the output format */
    public static final JCartReactOption OUTFORMAT = new JCartReactOption("outFormat");
    public static final JCartReactOption REACTION_ID = new JCartReactOption("reactionId");
    public static final JCartReactOption REACTION_ID_TAG = new JCartReactOption("reactionIdTag");
    public static final JCartReactOption REACTANT_IDS = new JCartReactOption("reactantIds");
    public static final JCartReactOption REACTANT_ID_TAGS = new JCartReactOption("reactantIdTags");
    public static final JCartReactOption PRODUCT_ID_TAG = new JCartReactOption("productIdTag");
    public static final JCartReactOption PRODUCT_TABLE = new JCartReactOption("productTable");
    public static final JCartReactOption PRODUCT_TABLE_JCPT = new JCartReactOption("productTableJcpt");
    public static final JCartReactOption PRODUCT_COLNAME = new JCartReactOption("productColName");
    public static final JCartReactOption PRODUCT_ID_COLNAME = new JCartReactOption("productIdColName");

    /** Standardizer description */
    public static final JCartReactOption STANDARDIZER = new JCartReactOption("standardizer");
    /** Product Standardizer description */
    public static final JCartReactOption PRODUCT_STANDARDIZER = new JCartReactOption("productStandardizer");

    public static final JCartReactOption REVERSE = new JCartReactOption("reverse");
    /**
     * Looked up as "unambiguousReactionsOnly", which is longer than the field name suggests.
     */
    public static final JCartReactOption UNAMBIGUOUS_REACTIONS = new JCartReactOption("unambiguousReactionsOnly");
    public static final JCartReactOption IGNORE_RULES = new JCartReactOption("ignoreRules");
    public static final JCartReactOption IGNORE_ERRORS = new JCartReactOption("ignoreErrors");
    /**
     * Looked up as "allowDuplProdLists", not as a name built from the field.
     */
    public static final JCartReactOption ALLOW_DUPL_PRODUCTS = new JCartReactOption("allowDuplProdLists");
    public static final JCartReactOption REMOVE_DUPL_PROD_REFS = new JCartReactOption("removeDuplProdRefs");
    public static final JCartReactOption OUTPUT_TYPE = new JCartReactOption("outputType");
    public static final JCartReactOption OUT_REACTION_MAPSTYLE = new JCartReactOption("outputReactionMappingStyle");

    private String name;
    // no initializers: they would run after the constants above and reset the registries
    private static String[] names;
    private static JCartReactOption[] all;


    /**
     * Runs once per constant during static initialization of the class, so registration order
     * equals field order; being private, no other instances can join the registries.
     */
    private JCartReactOption(String name)
    {
        this.name = name;
        addOptionName(name);
        addOption(this);
    }

    public String getStringValue(CxOptions jcOptions) {
        return jcOptions.getStringValue(name);
    }

    /**
     * The default is handed to CxOptions.getBoolValue together with the key, and its result is
     * returned unchanged.
     */
    public boolean getBooleanValue(CxOptions jcOptions, boolean defaultValue) {
        return jcOptions.getBoolValue(name, defaultValue);
    }

    public char[] getValue(CxOptions jcOptions) {
        return jcOptions.getValue(name);
    }

    public String getName() {
        return name;
    }


    /**
     * A null array marks the first registration; each later call copies into an array one longer,
     * e.g. after METHOD and MAPPING_STYLE names is {"method", "mappingStyle"}.
     */
    private static synchronized void addOptionName(String name) {
        if (names == null) {
            names = new String[1];
            names[0] = name;
        }
        else {
            int len = names.length;
            String[] tmp = new String[len+1];
            System.arraycopy(names, 0, tmp, 0, len);
            tmp[len] = name;
            names = tmp;
        }
    }

    /**
     * Grows in step with addOptionName, because the constructor calls both in turn, so
     * all[i].getName() equals names[i].
     */
    private static synchronized void addOption(JCartReactOption option) {
        if (all == null) {
            all = new JCartReactOption[1];
            all[0] = option;
        }
        else {
            int len = all.length;
            JCartReactOption[] tmp = new JCartReactOption[len+1];
            System.arraycopy(all, 0, tmp, 0, len);
            tmp[len] = option;
            all = tmp;
        }
    }


    /**
     * Returns the registry array itself rather than a copy, so its contents are whatever the
     * constructors appended.
     */
    public static String[] getNames() {
        return names;
    }

    public static JCartReactOption[] getAll() {
        return all;
    }

}
