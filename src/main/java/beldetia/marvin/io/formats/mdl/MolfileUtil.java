package beldetia.marvin.io.formats.mdl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Codes of the MDL molfile format shared by the reader and the writer.
 */
class MolfileUtil {

    /** MDL S-group type names, indexed by S-group type. */
    static final String[] SGROUP_TYPES = {
        "SUP", "MUL", "SRU", "MON", "MER", "COP", "CRO", "MOD", "MIX", "FOR", "DAT", "ANY",
        "GEN", "COM", null, "GRA"
    };

    private static final Map<String, Integer> SGROUP_TYPE_MAP = new HashMap<String, Integer>();

    /** Generic group names of the Beilstein/MDL generic query atoms. */
    private static final Set<String> GENERICS = new HashSet<String>();

    static {
        for (int i = 0; i < SGROUP_TYPES.length; i++) {
            if (SGROUP_TYPES[i] != null) {
                SGROUP_TYPE_MAP.put(SGROUP_TYPES[i], new Integer(i));
            }
        }
        String[] g = {
            "AHC", "ACH", "ABC", "AHY", "AOX", "ALK", "AEL", "AYL", "ALH", "AEH", "AYH",
            "CAL", "CEL", "CHE", "CHC", "CXX", "CYC", "CBC", "CAR", "ARY", "ARH", "CAH",
            "CEH", "CHH", "CXH", "HAR", "HAH", "HET", "HEA", "HEH", "HAT", "HBC", "HCY",
            "HCH", "HOX", "HYD", "HXX", "HYH", "OXH", "ACY", "ACH", "G", "GH", "G*", "GH*"
        };
        for (int i = 0; i < g.length; i++) {
            GENERICS.add(g[i]);
        }
    }

    /** The S-group type of an MDL type name, or null if the name is unknown. */
    static Integer getSgroupType(String s) {
        return SGROUP_TYPE_MAP.get(s);
    }

    /** The MDL type name of an S-group type, or null if the type has none. */
    static String getSgroupTypeName(int t) {
        return t >= 0 && t < SGROUP_TYPES.length ? SGROUP_TYPES[t] : null;
    }

    /** Tells whether an atom alias is a generic group name. */
    static boolean isSpecBeilsteinGeneric(String s) {
        return GENERICS.contains(s.trim());
    }
}
