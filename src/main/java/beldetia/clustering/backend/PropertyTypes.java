package beldetia.clustering.backend;

/**
 * The kinds of entity properties an EntityStore holds.
 */
public enum PropertyTypes {
    INTPROP,
    DOUBLEPROP,
    STRINGPROP,
    OBJECTPROP,
    BITSETPROP
}
