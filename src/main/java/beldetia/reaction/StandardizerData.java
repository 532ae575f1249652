/*
 * Holds the settings parsed for one standardizer step. Each step has a type code from the first
 * constant block, an id and a set of groups, plus whichever extra fields its matching constructor
 * fills: an action code, a reaction performer, a removal method and measure, clean settings with
 * templates, bit flags, an s-group set or a data field name. Every specific constructor first
 * delegates to the three-argument one, so type, id and groups are set before the extras. Equality
 * and hashing look only at type and data, so steps that differ in id, performer, flags or other
 * fields compare equal.
 */
package beldetia.reaction;

import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.HashSet;

/**
 * class to hold the parsed-out data for the individual standardizer elements
 */
class StandardizerData implements Serializable {

    /**
     * Type codes, each distinct from 0 to 21; toString maps every one of them to its name, and any
     * other value prints as "-".
     */
    public static final int REACTION = 0;
    public static final int ACTION = 1;
    public static final int REMOVAL = 2;
    public static final int CLEAN = 3;
    public static final int IMPLH = 4;
    public static final int SGROUPS = 5;
    public static final int CLEARSTEREO = 6;
    public static final int ABSOLUTESTEREO = 7;
    public static final int EXPAND = 8;
    public static final int TAUTOMERIZE = 9;
    public static final int MESOMERIZE = 10;
    public static final int MAPREACTION = 11;
    public static final int UNMAPATOMS = 12;
    public static final int CONVERTDOUBLEBONDS = 13;
    public static final int WEDGECLEAN = 14;
    public static final int CONVERTWEDGEINTERPRETATION = 15;
    public static final int NEUTRALIZE = 16;
    public static final int CLEARISOTOPES = 17;
    public static final int ALIASTOGROUP = 18;
    public static final int ALIASTOATOM = 19;
    public static final int REMOVERGROUPDEFINITIONS = 20;
    public static final int ENHANCEDSTEREO = 21;

    /**
     * Action codes, stored in data only by the string constructor.
     */
    public static final int ACT_AROMATIZE_BASIC = 1;
    public static final int ACT_AROMATIZE_GENERAL = 2;
    public static final int ACT_AROMATIZE_LOOSE = 3;
    public static final int ACT_DEAROMATIZE = 4;
    public static final int ACT_HYDROGENIZE = 5;

    /**
     * Removal methods go in rmethod and measures go in rmeasure; the REMOVAL constructor does not
     * check them against these values.
     */
    public static final int RMETHOD_REMOVE_SMALLEST = 1;
    public static final int RMETHOD_KEEP_LARGEST = 2;
    public static final int RMETHOD_REMOVE_LARGEST = 3;
    public static final int RMETHOD_KEEP_SMALLEST = 4;
    public static final int RMETHOD_RGROUPS = 5;

    public static final int RMEASURE_ATOM_COUNT = 1;
    public static final int RMEASURE_MOL_MASS = 2;

    /**
     * These are consecutive values rather than bits, so unlike the stereo constants below, OR-ing
     * them is ambiguous: 1|2 equals 3.
     */
    public static final int SGROUPS_CONTRACT = 1;
    public static final int SGROUPS_EXPAND = 2;
    public static final int SGROUPS_UNGROUP = 3;

    /**
     * Powers of two, so several can share one flags value as a bit mask; for example 1|2 = 3
     * selects both chirality and double bond.
     */
    public static final int CLEARSTEREO_CHIRALITY = 1;
    public static final int CLEARSTEREO_DOUBLEBOND = 2;
    public static final int CLEARSTEREO_SINGLE_UP_OR_DOWN_BOND = 4;

    public static final int ABSOLUTESTEREO_CLEAR = 1;
    public static final int ABSOLUTESTEREO_SET = 2;

    /**
     * Also single bits, combinable in flags the same way: ABS|OR = 5.
     */
    public static final int ENHANCEDSTEREO_ABS = 1;
    public static final int ENHANCEDSTEREO_AND = 2;
    public static final int ENHANCEDSTEREO_OR = 4;

    public static final int CLEAN_PARTIAL = 1;
    public static final int CLEAN_FULL = 2;
    public static final int CLEAN_TEMPLATE_BASED = 3;

    public static final int CONVERTDOUBLEBONDS_WIGGLY = 1;
    public static final int CONVERTDOUBLEBONDS_CROSSED = 2;


    /**
     * A value of -1 marks "not set". data stays -1 for every step not built by the string
     * constructor with a known action, and that -1 takes part in equals and hashCode.
     */
    int type = -1;
    String id = null;
    int data = -1;
    ReactionPerformer performer = null;
    int rmethod = -1;
    int rmeasure = -1;
    int dim = -1;
    /**
     * Defaults to CLEAN_PARTIAL even for steps that are not CLEAN.
     */
    int cleantype = CLEAN_PARTIAL;
    int flags = 0;
    /**
     * Transient, so it is not serialized. getTBCleaner builds it on first use from cleanTemplates.
     */
    private transient TemplateBasedClean tbCleaner = null;
    private Molecule[] cleanTemplates = null;
    String datafield = null;
    /**
     * Raw sets: groups is passed to every constructor, while sgroups is set only by the SGROUPS
     * constructor and is null otherwise.
     */
    HashSet sgroups = null;
    HashSet groups = null;

    /**
     * Base constructor; every other constructor calls it first, then sets its own fields.
     */
    StandardizerData(int type, String id, HashSet groups) {
        this.type = type;
        this.id = id;
        this.groups = groups;
    }

    /**
     * constructor for EXPAND elements and for actions given as strings
     * @param type standardizer element type
     * @param id standardizer element id
     * @param datastr string-type data belonging to element (data field or action)
     */
    StandardizerData(int type, String id, String datastr, HashSet groups)
                                throws StandardizerException {
        this(type, id, groups);

        // For EXPAND the string is kept unchanged, not lowercased, as the data field name, and
        // data stays -1.
        if (type == EXPAND) {
            this.datafield = datastr;
        } else if (datastr != null) {
            // Lowercasing makes matching case-insensitive. Order matters, because the general
            // "aromatize" prefix test would also match the two specific forms. For example,
            // "Aromatize:Loose" becomes "aromatize:loose" and gives LOOSE, "aromatize:1" gives
            // BASIC, and "aromatize" or "aromatize:2" give GENERAL.
            datastr = datastr.toLowerCase();
            if (datastr.startsWith("aromatize:b") ||
                datastr.equals("aromatize:1")) {
                this.data = ACT_AROMATIZE_BASIC;
            } else if (datastr.startsWith("aromatize:l")) {
                this.data = ACT_AROMATIZE_LOOSE;
            } else if (datastr.startsWith("aromatize")) {
                this.data = ACT_AROMATIZE_GENERAL;
            } else if (datastr.equals("dearomatize")) {
                this.data = ACT_DEAROMATIZE;
            } else if (datastr.equals("hydrogenize") ||
                          datastr.equals("addexplicith")) {
                this.data = ACT_HYDROGENIZE;
            } else {
                // A null string skips all matching and leaves data at -1; any other unmatched
                // string is rejected here.
                throw new StandardizerException(
                        "Standardizer action \"" + datastr + "\" is not implemented.");
            }
        }
    }

    /**
     * constructor for REACTION elements
     * @param type standardizer element type
     * @param id standardizer element id
     * @param performer the reactionperformer to apply in the REACTION element
     */
    StandardizerData(int type, String id, ReactionPerformer performer, HashSet groups)
                                throws StandardizerException {
        this(type, id, groups);
        // The performer is stored as given, and a null is accepted.
        this.performer = performer;
    }

    /**
     * constructor for REMOVAL elements
     */
    StandardizerData(int type, String id, int rmethod, int rmeasure, HashSet groups)
                                throws StandardizerException {
        this(type, id, groups);
        this.rmethod = rmethod;
        this.rmeasure = rmeasure;
    }

    /**
     * constructor for CLEAN elements
     */
    StandardizerData(int type, String id, int dim, int cleantype,
                     Molecule[] cleanTemplates, HashSet groups)
                                throws StandardizerException {

        this(type, id, groups);
        // The templates are only kept here. The cleaner is built later by getTBCleaner, so a bad
        // template surfaces on first use, not at construction.
        this.dim = dim;
        this.cleantype = cleantype;
        this.cleanTemplates = cleanTemplates;
    }

    /**
     * constructor for elements described by integer flags
     */
    StandardizerData(int type, String id, int flags, HashSet groups)
                                throws StandardizerException {
        this(type, id, groups);
        // Used for the bit-mask kinds such as CLEARSTEREO and ENHANCEDSTEREO, where several of the
        // bit constants above can be OR-ed together.
        this.flags = flags;
    }

    /**
     * constructor for SGROUPS elements
     */
    StandardizerData(int type, String id, int flags, HashSet sgroups, HashSet groups)
                                throws StandardizerException {
        this(type, id, groups);
        this.flags = flags;
        this.sgroups = sgroups;
    }

    /**
     * Returns null without caching when there are no templates. Otherwise it builds the cleaner
     * once and caches it, so later calls return the same instance.
     */
    TemplateBasedClean getTBCleaner() {
        if (this.tbCleaner == null) {
            if (this.cleanTemplates != null) {
                this.tbCleaner = new TemplateBasedClean(this.cleanTemplates);
            } else {
                return null;
            }
        }

        return this.tbCleaner;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * <p>Two {@link StandardizerData} objects are equal if they have equal <tt>type</tt>
     * and <tt>data</tt> fields.</p>
     *
     * @param   obj   the reference object with which to compare.
     * @return  <code>true</code> if this object is the same as the obj
     *          argument; <code>false</code> otherwise.
     * @see     #hashCode()
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof StandardizerData) {
            final StandardizerData other = (StandardizerData) obj;
            // Only type and data are compared. For example, two REMOVAL steps with different
            // rmethod values both keep data -1 and are therefore equal.
            return type == other.type && data == other.data;
        }
        return false;
    }

    /**
     * Returns a hash code value for the object, computed from the
     * <tt>type</tt> and <tt>data</tt> fields used in {@link #equals(Object)}.
     *
     * @return  a hash code value for this object.
     * @see     #equals(Object)
     */
    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal objects hash alike. For example,
        // ACTION(1) with DEAROMATIZE(4) gives 31*(31*7+1)+4 = 6762.
        int hash = 7;
        hash = 31 * hash + type;
        hash = 31 * hash + data;
        return hash;
    }

    /**
     * Builds a debugging string from the type name, the id and the raw data code.
     */
    @Override
    public String toString() {
        String stype = "-";
        switch (this.type) {

        case REACTION:
            stype = "REACTION";
            break;
        case ACTION:
            stype = "ACTION";
            break;
        case REMOVAL:
            stype = "REMOVAL";
            break;
        case CLEAN:
            stype = "CLEAN";
            break;
        case IMPLH:
            stype = "IMPLH";
            break;
        case SGROUPS:
            stype = "SGROUPS";
            break;
        case CLEARSTEREO:
            stype = "CLEARSTEREO";
            break;
        case ABSOLUTESTEREO:
            stype = "ABSOLUTESTEREO";
            break;
        case EXPAND:
            stype = "EXPAND";
            break;
        case TAUTOMERIZE:
            stype = "TAUTOMERIZE";
            break;
        case MESOMERIZE:
            stype = "MESOMERIZE";
            break;
        case MAPREACTION:
            stype = "MAPREACTION";
            break;
        case UNMAPATOMS:
            stype = "UNMAPATOMS";
            break;
        case CONVERTDOUBLEBONDS:
            stype = "CONVERTDOUBLEBONDS";
            break;
        case WEDGECLEAN:
            stype = "WEDGECLEAN";
            break;
        case CONVERTWEDGEINTERPRETATION:
            stype = "CONVERTWEDGEINTERPRETATION";
            break;
        case NEUTRALIZE:
            stype = "NEUTRALIZE";
            break;
        case CLEARISOTOPES:
            stype = "CLEARISOTOPES";
            break;
        case ALIASTOGROUP:
            stype = "ALIASTOGROUP";
            break;
        case ALIASTOATOM:
            stype = "ALIASTOATOM";
            break;
        case REMOVERGROUPDEFINITIONS:
            stype = "REMOVERGROUPDEFINITIONS";
            break;
        case ENHANCEDSTEREO:
            stype = "ENHANCEDSTEREO";
            break;
        }

        // For example, an ACTION step with id "a1" and DEAROMATIZE gives "ACTION - a1 - 4"; a null
        // id prints as "null".
        return stype + " - " + this.id + " - " + this.data;
    }

}
