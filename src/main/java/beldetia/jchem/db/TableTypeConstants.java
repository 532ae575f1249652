package beldetia.jchem.db;

/**
 * The interface that contains the constants related to the table types
 */
public interface TableTypeConstants
{
    /**
     * chemical fingerprint length in integers per table type
     */
    int[] FP_DEFAULT_LENGTH_IN_INTS =     new int[] {16, 64, 16, 128, 16};
    /**
     * chemical fingerprint pattern length per table type
     */
    int[] FP_DEFAULT_PATTERN_LENGTH =     new int[] {6, 6, 6, 4, 6};
    /**
     * chemical fingerprint bits per pattern per table type
     */
    int[] FP_DEFAULT_BITS_PER_PATTERN =   new int[] {2, 2, 2, 1, 2};

    /**
     * Table type for molecule tables
     */
    int TABLE_TYPE_MOLECULES = 0;
    /**
     * Table type for reaction tables
     */
    int TABLE_TYPE_REACTIONS = 1;
    /**
     * Table type for any structure tables: molecules, polymers, salts,...
     */
    int TABLE_TYPE_ANY_STRUCTURES = 2;
    /**
     * Table type for markush libraries, that contain
     * atom lists, rgroups ect.
     */
    int TABLE_TYPE_MARKUSH_LIBRARIES = 3;
    /**
     * Table type for queries
     */
    int TABLE_TYPE_QUERY_STRUCTURES = 4;

    /**
     * default table type
     */
    int TABLE_TYPE_DEFAULT = TABLE_TYPE_MOLECULES;

    /**
     * These names, the explanations below and the FP_DEFAULT arrays are all indexed by the
     * TABLE_TYPE value, so their order must stay 0 to 4. For example, Markush libraries (3)
     * default to 128 ints, which is 4096 bits.
     */
    String[] TABLE_TYPE_NAMES = new String[] {
        "Molecules","Reactions","Any structures",
        "Markush libraries","Query structures"};

    String[] TABLE_TYPE_EXPLANATIONS = new String[] {
        "Specific structures, like single molecules, mixtures, salts, polymers",
        "Single step reactions","All types of structures are allowed, but no structure type-specific searching",
        "Structures containing R-groups, atom lists, and other nonspecific groups",
        "Query structures"
    };

    String TABLE_TYPE_IS_NOT_SUPPORTED = "This table type is not allowed for MS Access";

    // possibility to specify InnoDB at table creation time
    int MYSQL_DEFAULT_TABLE_TYPE = 0;
    /**
     * These are the MySQL table type choices; 0 forces no engine.
     */
    int MYSQL_FORCE_INNO_DB = 1;
    int MYSQL_FORCE_MYISAM = 2;
}
