/*
 * Integer codes for database systems, numbered from 0; they differ from DatabaseOptions' codes,
 * where ORACLE is 1 rather than 0, so the two sets can't be mixed.
 */
package beldetia.jchem.db;

public class DatabaseConstants {

    public final static int ORACLE = 0;
    public final static int MSSQL = 1;
    public final static int MSSQL2005 = 2;
    public final static int MYSQL = 3;
    public final static int ACCESS = 4;
    public final static int INTERBASE = 5;
    public final static int DB2 = 6;
    public final static int POSTGRESQL = 7;
    public final static int HSQLDB = 8;
    public final static int DERBY = 9;

    /**
     * Indexed by the codes above, so entry order must follow them.
     */
    public static final String[] DBMS_NAMES = {
        "ORACLE",
        "MSSQL SERVER (older than 2005)",
        "MSSQL SERVER (2005 or newer)",
        "MYSQL",
        "ACCESS",
        "INTERBASE",
        "DB2",
        "POSTGRESQL",
        "HSQL",
        "APACHE DERBY",
    };

}
