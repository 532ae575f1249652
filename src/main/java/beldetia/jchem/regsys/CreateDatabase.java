package beldetia.jchem.regsys;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class contains methods for database table creation.
 */
public class CreateDatabase {

    /**
     * Entry point that rebuilds the registration schema: every table below is dropped and
     * recreated, so existing data in them is lost.
     */
    public static void main(String[] args) {
        String driverName = "oracle.jdbc.driver.OracleDriver";
        try {
            // A missing driver class is only printed; execution continues and the failure shows up
            // again at connect.
            Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        String serverName = "10.0.0.30";
        String portNumber = "1521";
        String sid = "mydb";
        // Oracle thin URL in host:port:SID form.
        String url = "jdbc:oracle:thin:@" + serverName + ":" + portNumber + ":" + sid;
        String username = "compregsys2";
        String password = "<password>";
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(driverName);
        ch.setUrl(url);
        ch.setLoginName(username);
        ch.setPassword(password);
        try {
            // Connection failures are printed but not rethrown, so the table steps below still run
            // and fail one by one.
            ch.connect();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        //creates a table that is needed for Jchem database connections
        createPropertyTable(ch);
        //creates a table for storing structures (molecules)
        dropThenCreateStructureTable(ch, "Structures",
                ", RegistrationID VARCHAR2(30)" + ", PrimaryFlag NUMBER(1)" + ", SaltFlag NUMBER(1)"
                        + ", SolventFlag NUMBER(1)" + ", AuxFlag NUMBER(1)" + ", ReagentFlag NUMBER(1)"
                        + ", SaltCode VARCHAR2(5)" + ", SolventCode VARCHAR2(5)" + ", AuxCode VARCHAR2(5)"
                        + ", ReagentCode VARCHAR2(5)" + ", Name VARCHAR2(30)");
        //creates a table for storing compounds with their registration IDs
        dropThenCreateStructureTable(ch, "Compounds",
                ", DisplayedRegistrationID VARCHAR2(30)" + ", UserID Number(10)"
                        + ", RegistrationTaskID NUMBER(10)"
                        + ", RegistrationTimestamp DATE" + ", Registrar VARCHAR2(20)");
        //creates a table for storing the original structures
        dropThenCreateStructureTable(ch, "OriginalStructures",
                ", CmpdID NUMBER(10)" + ", OrigCode VARCHAR2(100)");
        //creates a table for storing registration components
        dropThenCreateRelationalTable(ch, "Components",
                "ComponentID NUMBER(10) PRIMARY KEY NOT NULL, CmpdID NUMBER(10), StrID NUMBER(10),"
                        + " ComponentType VARCHAR2(10), ComponentPctg NUMBER(4,2)");
        //creates a table for storing structures (molecule) to be registered 
        dropThenCreateStructureTable(ch, "StructuresTemp",
                ", RegistrationID VARCHAR2(30)" + ", PrimaryFlag NUMBER(1)" + ", SaltFlag NUMBER(1)"
                        + ", SolventFlag NUMBER(1)" + ", AuxFlag NUMBER(1)" + ", ReagentFlag NUMBER(1)"
                        + ", SaltCode VARCHAR2(5)" + ", SolventCode VARCHAR2(5)" + ", AuxCode VARCHAR2(5)"
                        + ", ReagentCode VARCHAR2(5)" + ", Name VARCHAR2(30)");
        //creates a table for storing compounds to be registered
        dropThenCreateStructureTable(ch, "CompoundsTemp",
                ", DisplayedRegistrationID VARCHAR2(30)" + ", UserID NUMBER(10)"
                        + ", RegistrationTaskID NUMBER(10)"
                        + ", RegistrationTimestamp DATE" + ", Status VARCHAR2(20)");
        //creates a table for storing the original structures to be registered
        dropThenCreateStructureTable(ch, "OriginalStructuresTemp",
                ", CmpdID NUMBER(10)" + ", OrigCode VARCHAR2(100)");
        //creates a table for storing registration components
        dropThenCreateRelationalTable(ch, "ComponentsTemp",
                "ComponentID NUMBER(10) PRIMARY KEY NOT NULL, CmpdID NUMBER(10), StrID NUMBER(10),"
                        + " StrType VARCHAR2(1), ComponentType VARCHAR2(10), ComponentPctg NUMBER(4,2)");
        //creates a table for storing registration tasks
        dropThenCreateRelationalTable(ch, "RegistrationTask",
                "ID NUMBER(10) PRIMARY KEY NOT NULL, UserID NUMBER(10), TaskStartTime DATE");

        // Commit once after all tables are created; the create calls above do not commit
        // themselves.
        try {
            ch.getConnection().commit();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        try {
            // Close only after the commit, otherwise the commit would have no connection to use.
            ch.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a table that is needed for Jchem database connections
     */
    private static void createPropertyTable(ConnectionHandler ch) {
        try {
            DatabaseProperties.createPropertyTable(ch);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops and then creates a table that is needed for storing structures (molecules)
     */
    private static void dropThenCreateStructureTable(ConnectionHandler ch, String tableName,
                                                     String extraColumnDefinitions) {
        // Drop errors are swallowed so a first run, where the table does not exist yet, still goes
        // on to create it.
        try {
            UpdateHandler.dropStructureTable(ch, tableName);
        } catch (SQLException e) {
        }

        // The extra columns string must begin with a comma, because it is appended after the
        // standard structure columns.
        StructureTableOptions sto = new StructureTableOptions();
        sto.name = tableName;

        sto.extraColumnDefinitions = extraColumnDefinitions;
        // DB-specific data type to use as structure column type
        sto.structureColumnType = 0;

        // enumeration value that specifies the type of the table
        sto.tableType = 0;

        // no standardizer configuration
        sto.standardizerConfig = null;

        // Fingerprint length given in ints; 8 ints hold 8 * 32 = 256 bits.
        sto.fp_numberOfInts = 8;

        try {
            // A failed create is printed and not rethrown, so the remaining tables are still
            // attempted.
            UpdateHandler.createStructureTable(ch, sto);
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    /**
     * Drops and then creates a table that is needed for storing relational information
     */
    private static void dropThenCreateRelationalTable(ConnectionHandler ch, String tableName,
                                                      String columnsOptions) {
        Statement st;
        try {
            st = ch.getConnection().createStatement();
            // If dropping the table throws, the sequence drop on the next line is skipped because
            // both share one try block.
            st.executeUpdate("DROP TABLE " + tableName);
            st = ch.getConnection().createStatement();
            // The sequence is named after the table with a "_SEQ" suffix, e.g. "Components_SEQ".
            st.executeUpdate("DROP SEQUENCE " + tableName + "_SEQ");
        } catch (SQLException e) {
        }
        try {
            st = ch.getConnection().createStatement();
            // The table name and column text are concatenated into the SQL unchanged, so they must
            // be valid Oracle identifiers and column definitions.
            st.executeUpdate("CREATE TABLE " + tableName + "(" + columnsOptions + ")");
            st = ch.getConnection().createStatement();
            // If the table create fails, this sequence create is skipped as well.
            st.executeUpdate("CREATE SEQUENCE " + tableName + "_SEQ");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
