package beldetia.marvin.modules.smarts;

/**
 * Node types of the SMARTS atom expression trees built by {@link SmartsAtomTreeParser}.
 */
public interface SmartsAtomTreeParserTreeConstants {
    int JJTSMARTSATOMEXPRESSION = 0;
    /** AND of the children ("&amp;", implicit, or ";"). */
    int JJTAND = 1;
    /** OR of the children (","). */
    int JJTOR = 2;
    int JJTUNUSED = 3;
    /** Negation of the child ("!"). */
    int JJTNOT = 4;
    /** A primitive given by its text: element symbol, "*", "a", "A", "X4", "R", "H2", "+2", "@@"... */
    int JJTPRIMITIVE = 5;
    /** An atomic number: "#6". */
    int JJTATOMICNUM = 6;
    /** An integer (the isotope mass number). */
    int JJTINTEGER = 7;
    /** A recursive SMARTS "$(...)": the value is the inner SMARTS. */
    int JJTRECURSIVE = 8;
    /** The atom map number after ":". */
    int JJTATOMMAP = 9;

    String[] jjtNodeName = {
        "SmartsAtomExpression",
        "And",
        "Or",
        "Unused",
        "Not",
        "Primitive",
        "AtomicNum",
        "Integer",
        "Recursive",
        "AtomMap",
    };
}
