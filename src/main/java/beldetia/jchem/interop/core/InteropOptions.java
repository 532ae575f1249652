/*
 * Maps table-type names to integer codes and back through one shared lookup table, and lists the
 * option names allowed for searches. The name lookup ignores case and reports an unknown name with
 * Integer.MAX_VALUE instead of throwing, while the reverse lookup throws for an unknown code.
 */
package beldetia.jchem.interop.core;

/**
 * InteropOptions contains helper static methods for interoperable
 * options.
 */

public class InteropOptions {
    /**
     * Each row pairs a name with its code; both lookups scan rows in order and return on the first
     * match.
     */
    private static final Object[][] tableTypeNameMap = {
            {"anyStructures", new Integer(2) },            
            {"molecules", new Integer(0)},
            {"reactions", new Integer(1)},
            {"queries", new Integer(4)}
    };
        
    /**
     * For the specified name, returns the table type code.
     */
    public static int tableTypeStringToInt(String ttString) {
        for (int i = 0; i < tableTypeNameMap.length; i++) {
            Object[] pair = tableTypeNameMap[i];
            // Matching ignores case, so "Reactions" yields 1; a null ttString throws
            // NullPointerException here.
            if (ttString.equalsIgnoreCase((String) pair[0])) { 
                return ((Integer) pair[1]).intValue(); 
            } 
        }
        // Unknown names fall through to Integer.MAX_VALUE, so callers must test for it before
        // using the code.
        return Integer.MAX_VALUE; //error 
    }

    /**
     * For the specified table type, returns the name.
     */
    public static String tableTypeToString(int tableType) {
        for (int i = 0; i < tableTypeNameMap.length; i++) {
            Object[] pair = tableTypeNameMap[i]; 
            int ttype = ((Integer) pair[1]).intValue();
            if (ttype == tableType) { 
                return (String) pair[0]; 
            } 
        }
        // A code with no row, such as 3, ends here.
        throw new IllegalArgumentException("Unknown table type: " + tableType);
    }

    public static final String[] allowedSearchOptions = {
        "t",                               
        "queryType",
        "absoluteStereo",
        "exactQueryAtomMatching", 
        "exactRadicalMatching", 
        "exactIsotopeMatching", 
        "exactChargeMatching", 
        "doubleBondStereo",
        "HCountMatching", 
        "ctFilter", 
        "filterQuery", 
        "simThreshold",
        "exactStereoMatching", 
        "stereoSearch",
        "maxHitCount",
        "maxTime",
        "ignoreMixtureBrackets",
        "exactRadicalMatchingOption", 
        "exactIsotopeMatchingOption", 
        "exactChargeMatchingOption",
        "dissimilarityMetric",
        "tautomerSearch",
        "earlyResults",
        "vagueBond"
        };    
}
