package beldetia.marvin.modules.smarts;

/**
 * Node names of the SMARTS bond expression trees: the logical operators are numbered as in the
 * atom expression trees (1 and, 2 or, 4 not), 5 is a bond primitive ("-", "=", "#", ":", "~",
 * "@", "/", "\\").
 */
public interface SmartsBondTreeParserTreeConstants {
    String[] jjtNodeName = {
        "SmartsBondExpression",
        "And",
        "Or",
        "Unused",
        "Not",
        "BondPrimitive",
    };
}
