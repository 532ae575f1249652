package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class implementing a list of options corresponding to a database.
 * This list is made persistent by storing it in the database.
 */
public class DatabaseOptions {

    /**
     * Every valid registration code must be a multiple of this value.
     */
    private static final int BASE_PRIM_FOR_REGISTRATION_CODE = 997;

    /**
     * Every valid cluster registration code must be a multiple of this value.
     */
    private static final int BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE = 991;

    /**
     * Version checks loop from this index down to 0, so only CODES_FOR_VERSIONS[0] is tested while
     * this is 0.
     */
    private static final int CURRENT_VERSION = 0;                               // number of current index version and name of current reg code string

    private static final int[] CODES_FOR_VERSIONS = {                           // size of this array should be the same with the possible versions
        499,
        503,
        509,
        521,
        523,
        541,
        547,
        557,
        563,
        569,
        571,                                                                    // prime codes for version 1-11
    };                

    /**
     * Index 0 is a placeholder and is never used as a divisor; the search starts at category 1.
     */
    private static final int[] CODES_FOR_CATEGORIES = {
        0,                                                                      
        2,
        3,
        5,
        7,
        11,
        13,
        17,
        19,
        23,
        29,
        31,
        37,
        41,
        43,
        47,        
        53,
        59,
        61,
        67,
        71,
    };                                                                          // prime codes for cathegories 1-20

    /**
     * Indexed by category, parallel to CODES_FOR_CATEGORIES; category 0, which means no valid
     * code, allows 1 search, and the last category allows unlimited searches.
     */
    private static final int[] SEARCH_COUNTS_FOR_CATEGORIES = {
        1,
        2,
        3,
        4,
        6,
        8,
        10,
        13,
        16,
        20,
        25,
        30,
        35,
        40,
        50,        
        60,
        80,
        100,
        125,
        150,
        Integer.MAX_VALUE,
    };                                                                          // convertion from cathegory to number of possible searches

    /**
     * registrationCode is
     * set from 'registration.code' property
     * default is 0
     */
    public long registrationCode = 0;

    /**
     * clusterRegistrationCode is the same as registrationCode but
     * for Metadata Based Clustering support
     * default is 0 - no cluster support
     */
    public long clusterRegistrationCode = 0;

    /**
     * If this String is equal to the cartridge registration code
     * then the cartridge is registered
     */
    public String cartridgeRegistrationCode = "0";

    /**
     * With older versions, a string was compressed and stored in the
     * BLOB in database. This flag indicates if the
     * user does not want the string to be compressed.
     */
    public boolean doNotCompressStructureField = true;

    /**
     * Number of ID's after which a COMMIT is made.
     * Default: DEFAULT_COMMIT_INTERVAL
     */
    public int commitInterval = DEFAULT_COMMIT_INTERVAL;

    public static final int MAX_COUNT_CLUSTERING_DEMO = 1000;

    public static final int DEFAULT_COMMIT_INTERVAL = 50;

    public DatabaseOptions() {
    }


    /**
     * Fills in the DBMS-specific defaults from the live connection.
     */
    public DatabaseOptions(ConnectionHandler conh) throws SQLException {
        setDefaultOptions(conh);
    }

    /**
     * Creates an instance of class DatabaseOptions and retrieves
     * the parameter values from the database.
     * @param conh connection handler
     * @return DatabaseOptions
     * @throws SQLException if a database error occurs
     */
    public static DatabaseOptions getFromDatabase(ConnectionHandler conh) throws SQLException {
        // The DBMS defaults are set first; the stored properties then override the registration
        // and option fields.
        DatabaseOptions dbOptions = new DatabaseOptions(conh);

        DatabaseProperties prop = new DatabaseProperties(conh);
        dbOptions.registrationCode = getRegistrationCode(prop);
        dbOptions.clusterRegistrationCode = getClusterRegistrationCode(prop);
        dbOptions.cartridgeRegistrationCode = getCartridgeRegistrationCode(prop);

        dbOptions.doNotCompressStructureField = isStructureCompressionDisabled(prop);
        
        dbOptions.commitInterval = getCommitInterval(prop);

        // getCartridgeRegistrationCode already maps null to "0"; this keeps the field non-null
        // regardless.
        if(dbOptions.cartridgeRegistrationCode == null) {
            dbOptions.cartridgeRegistrationCode = "0";
        }

        return dbOptions;
    }

    public boolean isAutoIncrementProperty = false;
    
    public boolean isAutoIncrementByTrigger = false;
    
    public String autoIncrementPropertyName = null;
    
    public String autoIncrementTriggerCreation = null;
    
    public String autoIncrementTriggerCleanup = null;
    
    public boolean constraintNeededForPrimaryKey = false;
    
    public boolean existsBitwiseAND = false;
    
    public boolean existsBitwiseANDOperator = false;
    
    public String nameOfBitwiseANDFunction = "BITAND";
    
    public String propertyTableName;

    private void setDefaultOptions(ConnectionHandler conh) throws SQLException {
        // Uses the DatabaseOptions numbering; getDBMSType throws for unrecognised products rather
        // than returning UNKNOWN.
        int dbmsType = getDBMSType(conh.getConnection());

        if (dbmsType == UNKNOWN) {
            return;
        }

        // Only the auto-increment settings are chosen here; bitwise-AND support is set in the next
        // switch.
        switch (dbmsType) {
            case ORACLE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case MSSQLSERVER:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case MYSQL:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "AUTO_INCREMENT";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case ACCESS:
                isAutoIncrementProperty = false;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case INTERBASE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case DB2:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED ALWAYS AS IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case POSTGRESQL:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                // An empty name, not null, so callers that append the property get nothing added.
                autoIncrementPropertyName = "";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case HSQLDB:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName =  "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case DERBY:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName =  "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            default:
                break;
        }

        // Tells callers how to express bitwise AND in SQL: with the & operator, with a named
        // function, or not at all.
        switch (dbmsType) {

            case ORACLE:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                // Oracle has no AND operator for integers, so the BITAND function is used.
                nameOfBitwiseANDFunction = "BITAND";
                break;

            case MSSQLSERVER:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;

            case MYSQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;

            case ACCESS:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;

            case INTERBASE:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;

            case DB2:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;

            case POSTGRESQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;
            case HSQLDB:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;
            case DERBY:
            	existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            default:
                break;
        }
    }

    /**
     * Saves the current parameter values list into the database.
     *
     * @param conh connection handler
     * @throws SQLException if a database error occurs
     */
    public void save(ConnectionHandler conh) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh);
        // Stored as the text "true" or "false", which isStructureCompressionDisabled reads back
        // ignoring case.
        prop.setProperty("option.structureCompressionDisabled", ""+doNotCompressStructureField);
        // This may reject an invalid interval, after the compression flag has already been
        // written.
        setCommitInterval(prop, commitInterval);
    }

    private static boolean isDivisible(long dividend, int divisor) {
        // Integer division drops the remainder, so the product equals the dividend only when there
        // is none; for example 1994 / 997 * 997 = 1994. Zero is divisible by everything.
        return dividend / divisor * divisor == dividend;
    }


    /**
     * Checks whether a registration code is valid or not.
     * @param rCode the registration code to be checked
     * @return true if and only if the registration code is valid
     */
    public static boolean isValidRegistrationCode(long rCode) {
        // A code must be a multiple of the base prime and of at least one version prime. For
        // example 997 * 499 = 497503 passes.
        if (!isDivisible(rCode, BASE_PRIM_FOR_REGISTRATION_CODE)) {
            return false;
        }
        // Newest version first; with CURRENT_VERSION 0 only the first version prime is checked.
        for (int i = CURRENT_VERSION; i >= 0; i--) {
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isValidRegistrationCode, but with the cluster base prime.
     */
    public static boolean isValidClusterRegistrationCode(long rCode) {
        if (!isDivisible(rCode, BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE)) {
            return false;
        }
        for (int i = CURRENT_VERSION; i >= 0; i--) {
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidRegistrationCode(String rCodeString) {
        long rCode = 0;
        try {
                // Any parse failure, including null, empty or overflowing text, counts as an
                // invalid code.
                rCode = Long.parseLong(rCodeString);
        } catch (Exception e) {
                return false;
        }
        return isValidRegistrationCode(rCode);
    }

    public static boolean isValidClusterRegistrationCode(String rCodeString) {
        long rCode = 0;
        try {
                rCode = Long.parseLong(rCodeString);
        } catch (Exception e) {
                return false;
        }
        return isValidClusterRegistrationCode(rCode);
    }

    public static boolean isValidCartridgeRegistrationCode(String rCodeString) {
        // Throws NullPointerException on null input; getCartridgeRegistrationCode never returns
        // null.
        return rCodeString.equals("CARTRIDGE_REGISTRATION_CODE");
    }

    /**
     * Gets the registration code from the DatabaseProperties instance.
     * @param prop DatabaseProperties
     * @return long the registration code
     */
    public static long getRegistrationCode(DatabaseProperties prop) {
        int result = 0;

        try {
            // getIntProperty appears to return Integer.MIN_VALUE when the property is missing,
            // which is mapped to 0 below.
            result = prop.getIntProperty("registration.code");
        } catch (Exception e) {
            // Read errors are only printed; the code then falls back to 0, which means
            // unregistered.
            e.printStackTrace();
        }

        if (result == Integer.MIN_VALUE) {
            result = 0;
        }
        return result;
    }

    /**
     * Gets the commit interval from the DatabaseProperties instance.
     * @param prop DatabaseProperties
     * @return int the commit interval
     * @throws SQLException if a database error occurs
     */
    public static int getCommitInterval(DatabaseProperties prop) throws SQLException {
        int result = DEFAULT_COMMIT_INTERVAL;

        // Unlike the registration getters, SQL errors propagate to the caller here.
        result = prop.getIntProperty("option.commitInterval");

        if (result == Integer.MIN_VALUE) {
            result = DEFAULT_COMMIT_INTERVAL;
        }
        return result;
    }

    /**
     * Sets the commit interval in the DatabaseProperties instance.
     * @param prop DatabaseProperties
     * @param commitInterval the commit interval
     * @throws SQLException if a database error occurs
     */
    public static void setCommitInterval(DatabaseProperties prop, int commitInterval) throws SQLException {
        // Validates before writing, so an invalid interval is never stored.
        ParallelStructTableUpdater.checkCommitInterval(commitInterval);
        prop.setProperty("option.commitInterval", ""+commitInterval);
    }

    /**
     * Gets the cluster registration code from the DatabaseProperties instance.
     * @param prop DatabaseProperties
     * @return long the cluster registration code
     */
    public static long getClusterRegistrationCode(DatabaseProperties prop) {
        // Read errors are silently ignored and give 0, which means no cluster support.
        int result = 0;
        try {
            result = prop.getIntProperty("registration.code.cluster");
        } catch (Exception e) {
        }
        if (result == Integer.MIN_VALUE) {
            result = 0;
        }
        return result;
    }

    /**
     * Gets the cartridge registration code from the DatabaseProperties instance.
     * @param prop DatabaseProperties
     * @return String the cartridge registration code
     */
    public static String getCartridgeRegistrationCode(DatabaseProperties prop) {
        String result = null;
        try {
            // Any read failure is treated the same as a missing value.
            result = prop.getProperty("registration.code.cartridge");
        } catch (Exception e) {
        }
        if (result == null) {
            result = "0";
        }
        return result;
    }

    /**
     * Check if structure compression is disabled using DatabaseProperties.
     * @param prop DatabaseProperties
     * @return boolean true if structure compression is disabled using properties.
     */
    public static boolean isStructureCompressionDisabled(DatabaseProperties prop) {
        try {
            String ps = prop.getProperty("option.structureCompressionDisabled");
            // Any value other than "true", ignoring case, and any read error leave compression
            // enabled.
            if (ps != null && ps.equalsIgnoreCase("true")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Gets the category belonging to a registration code.
     * @param registrationCode registration code
     * @return int category
     */
    public static int getCategoryFromRegistrationCode(long registrationCode) {
        // Codes that are zero or invalid give category 0, which
        // getMaxSearchCountFromRegistrationCode maps to 1 search.
        if (registrationCode == 0 || !isValidRegistrationCode(registrationCode)) {
            return 0;
        }

        int category = 1;
        boolean found = false;
        // The first category prime that divides the code wins, so a code divisible by 2 is
        // category 1 even if it is also divisible by larger primes.
        while (!found && category < CODES_FOR_CATEGORIES.length) {
            if (isDivisible(registrationCode, CODES_FOR_CATEGORIES[category])) {
                found = true;
            } else {
                category++;
            }
        }

        // A valid code with no category prime factor also gives category 0.
        return found ? category : 0;
    }


    /**
     * Gets the maximum allowed number of searches belonging to a given registration code.
     * @param registrationCode registration code
     * @return int maximum allowed number of searches
     */
    public static int getMaxSearchCountFromRegistrationCode(long registrationCode) {
        int category = getCategoryFromRegistrationCode(registrationCode);
        // A category is always between 0 and 20, so this index stays within bounds.
        return SEARCH_COUNTS_FOR_CATEGORIES[category];
    }

    /**
     * These values are indexes into DBMSNAMES; UNKNOWN is 0 and is never returned by
     * getDBMSType(Connection).
     */
    public final static int UNKNOWN = 0;
    public final static int ORACLE = 1;
    public final static int MSSQLSERVER = 2;
    public final static int MYSQL = 3;
    public final static int ACCESS = 4;
    public final static int INTERBASE = 5;
    public final static int DB2 = 6;
    public final static int POSTGRESQL = 7;
    public final static int HSQLDB = 8;
    public final static int DERBY = 9;

    /**
     * Matched as prefixes of the upper-cased product name, in array order, so an earlier entry
     * wins when two prefixes both match.
     */
    public static final String[] DBMSNAMES = {
        "UNKNOWN",
        "ORACLE",
        "MICROSOFT SQL SERVER",
        "MYSQL",
        "ACCESS",
        "INTERBASE",
        "DB2",
        "POSTGRESQL",
        "HSQL",
        "APACHE DERBY",
    };

    /**
     * Returns the type of the DBMS to which we are presently connected
     * @param conh Connection
     * @return Database type (<code>-1</code> if no connection is available)
     */
    public static int getDBMSType(ConnectionHandler conh) {

        Connection con = null;

        try {
            con = conh.getConnection();
            if (con == null) {
                // -1 is different from UNKNOWN (0); callers must handle both values.
                return -1;
            }
            return getDBMSType(con);
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Returns the type of the current DBMS
     *
     * @return Database type
     * @throws SQLException if the database type is unknown or not supported
     */
    public static int getDBMSType(Connection con) throws SQLException {
        DatabaseMetaData dbmd = con.getMetaData();
        String dbmsName = dbmd.getDatabaseProductName().toUpperCase();

        // Product names starting with HXSQL are treated as HSQL.
        if (dbmsName.startsWith("HXSQL")) {
            dbmsName = "HSQL";
        }

        // Starts after UNKNOWN so a product name is never matched to the "UNKNOWN" entry.
        for (int i = UNKNOWN + 1; i < DBMSNAMES.length; ++i) {
            if (dbmsName.startsWith(DBMSNAMES[i])) {
                return i;
            }
        }


        throw new SQLException("Unknown or not supported database type: "+dbmsName);
    }

    /**
     * Tells whether the given database uses foreign key.
     * @param dbmsType database type
     * @return true if the database uses foreign key
     */
    public static boolean usesForeignKey(int dbmsType) {
        return dbmsType == ORACLE ||
                dbmsType == DB2 ||
                dbmsType == MSSQLSERVER ||
                dbmsType == POSTGRESQL ||
                dbmsType == INTERBASE;
    }


    /**
     * Tells whether the used database supports subselects
     * in IN clauses.
     */
    public static boolean isSubselectSupported(Connection con) throws SQLException {
        boolean result = con.getMetaData().supportsSubqueriesInIns();
        return result;
    }

    public final static String INTERBASE_TRIGGER_CREATION =
            "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
    public final static String INTERBASE_TRIGGER_CLEANUP =
            "DELETE FROM RDB$GENERATORS\n"
            + " WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";

    /**
     * Placeholders in braces are replaced by callers. The sequence keeps ahead of explicitly
     * inserted IDs, and the trigger blocks changes to the key column.
     */
    public final static String ORACLE_TRIGGER_CREATION =
            "CREATE SEQUENCE {TABLE}_SQ\n"
            + "INCREMENT BY 1 START WITH {START_VALUE};;\n"
            + "\n"
            + "CREATE TRIGGER {TABLE}_TR\n"
            + "   BEFORE INSERT OR UPDATE ON {TABLE}\n"
            + "   FOR EACH ROW\n"
            + "   DECLARE\n"
            + "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n"
            + "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n"
            + "       CANNOT_CHANGE_VALUE EXCEPTION;\n"
            + "   BEGIN\n"
            + "       IF INSERTING THEN\n"
            + "           IF :NEW.{COLUMN} IS NULL THEN\n"
            + "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "               :NEW.{COLUMN} := ICOUNTER;\n"
            + "           ELSE\n"
            + "               BEGIN\n"
            + "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n"
            + "               EXCEPTION\n"
            + "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n"
            + "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n"
            + "               END;\n"
            + "               IF :NEW.{COLUMN} > ICURRENT THEN\n"
            + "                   LOOP\n"
            + "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n"
            + "                   END LOOP;\n"
            + "               END IF;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "       IF UPDATING THEN\n"
            + "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n"
            + "               RAISE CANNOT_CHANGE_VALUE;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "   EXCEPTION\n"
            + "       WHEN CANNOT_CHANGE_VALUE THEN\n"
            + "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n"
            + "   END;\n";
    public final static String ORACLE_TRIGGER_CLEANUP =
            "DROP TRIGGER {TABLE}_TR;;\n"
            + "DROP SEQUENCE {TABLE}_SQ\n";
    /**
     * Cleanup for objects that use the older TR_/SEQ_ naming with a column suffix.
     */
    public final static String OLD_ORACLE_TRIGGER_CLEANUP =
            "DROP TRIGGER {TABLE}_TR_{COLUMN};;\n"
            + "DROP SEQUENCE {TABLE}_SEQ_{COLUMN}\n";

    /**
     * A special string value for trigger values
     * that are built into the JDBC and DB implementations.
     */
    public static final String DUMMY_TRIGGER = "built-in value";

    public static void setFetchSize(Statement stmt, int fetchSize, int rdbms) {
        try {
            // Some drivers reject fetch sizes; that is tolerated except on PostgreSQL, where the
            // failure is rethrown unchecked.
            stmt.setFetchSize(fetchSize);
        } catch (Throwable e) {
            // failures are only fatal on PostgreSQL
            if (rdbms == POSTGRESQL) {
                throw new RuntimeException(e);
            }
        }
        return;
    }

    /**
     * Returns the SQL representation of the timestamp <code>CURRENT_TIME</code>
     * in the given rdbms.
     */
    public static String getTimestamp(int dbms) {
        if (dbms == ORACLE) {
            return "SYSDATE";
        } else if (dbms == MYSQL) {
            return "NOW()";
        } else if (dbms == ACCESS) {
            return "NOW()";
        } else if (dbms == MSSQLSERVER) {
            return "GETDATE()";
        } else if (dbms == INTERBASE) {
            return "CURRENT_TIMESTAMP";
        } else if (dbms == DB2) {
            return "CURRENT_TIMESTAMP";
        } else if (dbms == HSQLDB) {
            return "NOW()";
        } else if (dbms == POSTGRESQL) {
            return "NOW()";
        } else if (dbms == DERBY) {
            return "CURRENT_TIMESTAMP";
        }
        // Unrecognised values, including UNKNOWN and -1, fall back to NOW().
        return "NOW()";
    }
}
