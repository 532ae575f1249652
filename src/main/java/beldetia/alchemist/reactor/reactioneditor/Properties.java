/*
 * Holds fixed property-name strings used on reaction molecules, as a class of constants that
 * cannot be instantiated. It also lists the names reserved for internal use, which is every
 * constant here except AUTHOR, REAGENTS and REFERENCES.
 */
package beldetia.alchemist.reactor.reactioneditor;

/**
 * Container of well known property strings.
 */
public class Properties {

    /**
     * The private constructor prevents instances, since only the static constants are meant to be
     * used.
     */
    private Properties() {};


    /*
     * Parameters
     */
    public static final String PROPERTY_AUTHOR = "AUTHOR";
    /**
     * ReactionExampleEditor reads this property's text and imports it as the example molecules.
     */
    public static final String PROPERTY_EXAMPLE = "EXAMPLE";
    public static final String PROPERTY_NAME = "NAME";
    public static final String PROPERTY_STANDARDIZATION = "STANDARDIZATION";
    public static final String PROPERTY_REAGENTS = "REAGENTS";
    public static final String PROPERTY_REFERENCES = "REFERENCES";
    public static final String PROPERTY_EXCLUDE = "EXCLUDE";
    /**
     * Each EXPLAIN_ key pairs with the key of the same stem, such as EXCLUDE.
     */
    public static final String PROPERTY_EXPLAINEXCLUDE = "EXPLAIN_EXCLUDE";
    public static final String PROPERTY_REACTIVITY = "REACTIVITY";
    public static final String PROPERTY_EXPLAINREACTIVITY = "EXPLAIN_REACTIVITY";
    public static final String PROPERTY_SELECTIVITY = "SELECTIVITY";
    public static final String PROPERTY_EXPLAINSELECTIVITY = "EXPLAIN_SELECTIVITY";
    public static final String PROPERTY_TOLERANCE = "TOLERANCE";
    public static final String PROPERTY_EXPLAINTOLERANCE = "EXPLAIN_TOLERANCE";

    /**
     * List of property names reserved for internal usage
     */
    public static final String[] BELDETIA_RESERVED_PROPERTIES = new String[] {
        Properties.PROPERTY_EXAMPLE,
        Properties.PROPERTY_NAME,
        Properties.PROPERTY_EXCLUDE,
        Properties.PROPERTY_EXPLAINEXCLUDE,
        Properties.PROPERTY_REACTIVITY,
        Properties.PROPERTY_EXPLAINREACTIVITY,
        Properties.PROPERTY_SELECTIVITY,
        Properties.PROPERTY_EXPLAINSELECTIVITY,
        Properties.PROPERTY_TOLERANCE,
        Properties.PROPERTY_EXPLAINTOLERANCE,
        Properties.PROPERTY_STANDARDIZATION};
}
