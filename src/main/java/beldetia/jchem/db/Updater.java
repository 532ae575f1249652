package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A class for finding and fixing tables created with older versions
 * of JChem.<br>
 * Usage: use {@link #getNextUpdateInfo()} to find the next recommended
 * update, display the relevant message to the user, and if
 * he agrees, call {@link #performCurrentUpdate()} or
 * {@link #performCurrentUpdate(ProgressWriter)} (in case the update
 * is resource-consuming) to handle the update.
 */
public class Updater
{
    /**
     * Object of this class describes the type of update suggested by
     *  the Updater. To perform the suggested update, call
     * {@link Updater#performCurrentUpdate()}. To suppress the
     * update, call {@link Updater#getNextUpdateInfo()}, which will
     * change the current update type.
     */
    public class UpdateInfo implements Serializable
    {
        /**
         * The message to display to the user before executing
         * the update.
         */
        public String message = null;
        /**
         * Table names this update is applicable to. May be null.
         */
        public String[] entityList = null;
        /**
         * The message to display to the user when
         *  the update is executed.
         */
        public String processingMessage = null;
        /**
         * true if the current update is a table regeneration,
         * false otherwise.
         */
        public boolean isRegeneration = false;
        /**
         * true if the current update supports
         * progress monitoring, false otherwise.
         */
         public boolean isProgressMonitoringSupported = false;
    }

    /**
     * Connection information handed to the constructor.
     */
    private ConnectionHandler conh = null;
    /**
     * Current update step.
     */
    private int currentStep = 0;

    private static final int MAX_STEPS = 30;

    private String[] lastEntityList = null;

    private List tablesToLookAt;

    /**
     * Creates a new instance of Updater with the given connection data.
     * When update methods are called, this Updater will modify all
     * applicable tables of the connected database.
     * @param conh connection information.
     */
    public Updater(ConnectionHandler conh)
    {
        this.conh = conh;
        currentStep = 0;
    }

    /**
     * tablesToConsider limits every update except step 2, which works on the property table, and
     * step 7, which does not apply this filter.
     */
    public Updater(ConnectionHandler conh, List tablesToConsider){
        this(conh);
        this.tablesToLookAt = tablesToConsider;
    }

    /**
     * Runs a series of checks on the data to determine the type
     * of the next earlier update possible. If the returned
     * <code>UpdateInfo</code> is not null, this means the
     * user should be notified about the update. After that,
     * call {@link #performCurrentUpdate()} to actually perform
     * the update.
     * @return update info to pass on to the user.
     * @exception SQLException error occured while running the checks.
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException
    {
        UpdateInfo ui = null;
        // Steps are tried in fixed order until one reports work. Steps 9 to MAX_STEPS match no
        // case and only use up the counter. Once it reaches MAX_STEPS, every later call returns
        // null.
        while (ui == null &&
                currentStep < MAX_STEPS)
        {
            // The step is advanced before its check runs, so currentStep ends up naming the step
            // whose info was returned. performCurrentUpdate() relies on this to run the same step.
            // A later call starts after that step, so a declined update is skipped rather than
            // offered again.
            switch (++currentStep)
            {
            case 1:
                ui = getUpdateInfoForMissingPgSchemaPrefix();
                break;
            case 2:
                ui = getUpdateInfoForPropertyTableUpdate();
                break;
            case 3:
                ui = getUpdateInfoForAddingHashColumn();
                break;
            case 4:
                ui = getUpdateInfoForCreatingLogTables();
                break;
            case 5:
                ui = getUpdateInfoForAddingSortableFormulaColumn();
                break;
            case 6:
                ui = getUpdateInfoForUpdatingSortableFormulaColumn();
                break;
            case 7:
                ui = getUpdateInfoForRegeneratingCTColumns();
                break;
            case 8:
                ui = getUpdateInfoForRegeneratingTables();
                break;
            default:
                break;
            }
        }
        // The table list is captured here because performCurrentUpdate() acts on this list, not on
        // a fresh check. A null result clears it, so a stale list is never reused.
        this.storeEntityList(ui);
        return ui;
    }

    /**
     * Performs the current update.
     * @return result message of the update, or null if there is no current update
     * @throws SQLException
     */
    public String performCurrentUpdate() throws SQLException
    {
        return performCurrentUpdate(null);
    }

    /**
     * Performs the current update, reporting progress to the given writer.
     * @param pw ProgressWriter to send progress info to (can be null).
     * @return result message of the update, or null if there is no current update
     * @throws SQLException
     */
    public String performCurrentUpdate(ProgressWriter pw) throws SQLException
    {
        // This dispatches on the step last chosen by getNextUpdateInfo(). Calling it before any
        // check, or after the checks are exhausted, does nothing and returns null.
        switch (currentStep)
        {
        case 1:
            return addPgSchemaPrefix(conh, lastEntityList);
        case 2:
            return updatePropertyTable(conh);
        case 3:
            return addHashColumn(conh, lastEntityList);
        case 4:
            return createLogTables(conh, lastEntityList);
        case 5:
            return addSortableFormulaColumn(conh, lastEntityList);
        case 6:
            return dropSortableFormulaColumn(conh, lastEntityList);
        case 7:
            return regenerateAllCTColumns(conh, lastEntityList, pw);
        case 8:
            return regenerateTables(conh, lastEntityList, pw);
        default:
            break;
        }
        return null;
    }
    
    /**
     * This keeps only the tables found by a check that are also in the list passed to the
     * constructor. A null filter keeps every table. It returns null, not an empty array, when
     * nothing remains, and callers treat that as "no update needed".
     */
    private String[] intersectTables( List oldTables){
        if (oldTables.isEmpty())
            return null;
        
        ArrayList l = new ArrayList();
        int count = oldTables.size();
        for (int x = 0; x < count; x ++)
        {
            String table = (String) oldTables.get(x);
            // contains() compares names exactly, so a filter entry that differs in case or schema
            // prefix from the stored name will not match.
            if(this.tablesToLookAt == null || this.tablesToLookAt.contains(table)){
                l.add( table);
            }
        }
        
        if(l.size() == 0){
            return null;
        }
        
        String[] tables = new String[l.size()];
        l.toArray(tables);
        
        return tables;
    }
    
    private void storeEntityList(UpdateInfo ui){
        if(ui == null){
            this.lastEntityList = null;
        }
        else{
            this.lastEntityList = ui.entityList;
        }
    }

    /**
     * Gets update info for property table update.
     * @throws SQLException
     * @return update info for property table update.
     */
    private UpdateInfo getUpdateInfoForPropertyTableUpdate() throws SQLException
    {
        if (!propertyTableUpdateNeeded(conh))
            return null;
        String propTable = conh.getPropertyTable();
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that property table \"" +
            propTable + "\" was created with an older version of JChem.\n" +
            "Do you want JChem to update the table now?\n" +
            "Before you select YES, please stop all other JChem applications.\n" +
            "NOTE: You must have the sufficient rights to " +
            "ALTER this table.";
        ui.processingMessage = "Updating property table \"" +
            propTable + "\"";
        return ui;
    }

    /**
     * Gets update info for adding the cd_hash column.
     * @throws SQLException
     * @return update info for adding cd_hash
     */
    private UpdateInfo getUpdateInfoForAddingHashColumn() throws SQLException
    {
        ArrayList oldTables = getTablesWithColumnMissing(conh, "cd_hash");
        String[] tables = intersectTables( oldTables);
        if(tables == null){
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
            "JChem has detected that some tables were created with an older "+
            "version of JChem, and should be altered to be usable with "+
            "this version.\n"+
            "Do you want JChem to update these tables now?\n"+
            "Before you select YES, please stop all other JChem applications.\n"+
            "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = tables;
        return ui;
    }

    /**
     * Checks tables which need the column "cd_sortable_formula" to be
     * recreated.
     * @param conh Connection data.
     * @return List of table names needing the change.
     * @throws SQLException Database error.
     */
    private static ArrayList getTablesWithWrongSortableFormulaColumn(
            ConnectionHandler conh) throws SQLException
    {
        ArrayList oldTables = new ArrayList();
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        if (dbmsType == DatabaseOptions.MYSQL)
        {
            DatabaseMetaData metaData = con.getMetaData();
            int dataBaseVersion = 0;
            // Drivers that don't implement getDatabaseMajorVersion() throw AbstractMethodError,
            // not SQLException, so it has to be caught separately.
            try {
                dataBaseVersion = metaData.getDatabaseMajorVersion();
            }
            catch (AbstractMethodError e) {
                // The driver does not implement this method,
                // so no table is reported
                return new ArrayList();
            }
            // Only servers of DBMS type 3 older than major version 5 are checked, and only tables
            // at table version 107 are reported.
            if (dataBaseVersion < 5)
            {
                DatabaseProperties dp = new DatabaseProperties(conh);
                Vector tables = dp.getStructureTableNames();
                for (int x = 0; x < tables.size(); x ++)
                {
                    String tName = (String) tables.get(x);
                    int version = TableInfo.getTableVersion(conh, tName);
                    if (version == 107)
                    {
                        oldTables.add(tName);
                    }
                }
            }
        }
        return oldTables;
    }

    /**
     * Gets update info for changing the type of the cd_sortable_formula column
     * @throws SQLException
     * @return update info for the change mentioned above
     */
    private UpdateInfo getUpdateInfoForUpdatingSortableFormulaColumn()
    throws SQLException
    {
        ArrayList oldTables = getTablesWithWrongSortableFormulaColumn(conh);
        String[] tables = intersectTables(oldTables);
        if(tables == null){
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
            "JChem has detected that some tables were created with an older "+
            "version of JChem, and the column type \"of cd_sortable_formula\" "+
            "has changed in this version.\n"+
            "Do you want JChem to update these tables now?\n"+
            "Before you select YES, please stop all other JChem applications.\n"+
            "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = tables;
        return ui;
    }

    /**
     * Gets update info for adding the cd_sortable_formula column.
     * @throws SQLException
     * @return update info for adding the cd_sortable_formula column
     */
    private UpdateInfo getUpdateInfoForAddingSortableFormulaColumn()
        throws SQLException
    {
        ArrayList oldTables =
            getTablesWithColumnMissing(conh, "cd_sortable_formula");
        String[] tables = intersectTables(oldTables);
        if(tables == null){
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
        "JChem has detected that some tables were created with an older "+
        "version of JChem, and the column \"cd_sortable_formula\" "+
        "should be added to be usable with this version.\n"+
        "Do you want JChem to update these tables now?\n"+
        "Before you select YES, please stop all other JChem applications.\n"+
        "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = tables;
        return ui;
    }

    /**
     * Gets update info for creating log tables
     * @throws SQLException
     * @return update info for creating log tables
     */
    private UpdateInfo getUpdateInfoForCreatingLogTables() throws SQLException
    {
        ArrayList oldTables = getTablesWithNoLogTables(conh);
        String[] tables = intersectTables(oldTables);
        if (tables == null)
            return null;

        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older "+
            "version of JChem, and log tables should be created for them to "+
            "be usable with this version.\n"+
            "Do you want JChem to create these log tables now?\n"+
            "Before you select YES, please stop all other JChem applications.\n"+
            "NOTE: You must have the CREATE TABLE right for this.";
        ui.processingMessage = "Creating log tables";
        ui.entityList = tables;
        return ui;
    }

    /**
     * Gets update info for regenerating structure tables.
     * @throws SQLException
     * @return update info for the regeneration of structure tables.
     */
    private UpdateInfo getUpdateInfoForRegeneratingTables() throws SQLException
    {
        Vector oldTables = RegenerationChecker.
                    getTablesToRegenerate(conh, 0);
        String[] tables = intersectTables(oldTables);
        if(tables == null){
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older version of JChem,\n"+
            "and may contain obsolete data that need full regeneration.\n" +
            "Do you want JChem to regenerate these tables ?\n"+
            "(this may take some time, possibly hours, depending on the size of" +
            " your database)\n"+
            "If you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Regenerating structure tables";
        ui.entityList = tables;
        ui.isRegeneration = true;
        ui.isProgressMonitoringSupported = true;
        return ui;
    }

    /**
     * Gets update info for regenerating CHEMTERM columns.
     * @throws SQLException
     * @return update info for the regeneration.
     */
    private UpdateInfo getUpdateInfoForRegeneratingCTColumns()
        throws SQLException
    {
        // Unlike the other checks, this step does not pass its result through intersectTables().
        // It therefore ignores the table filter given to the constructor.
        Vector oldTables =
            RegenerationChecker.getTablesToRegenerate(conh, 1);
        if (oldTables.isEmpty())
            return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older version of JChem,\n"+
            "and may contain obsolete Chemical Terms data that need to be regenerated.\n" +
            "Do you want JChem to regenerate these tables ?\n"+
            "(this may take some time, possibly hours, depending on the size of" +
            " your database)\n"+
            "If you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage =
            "Regenerating chemical terms in structure tables";
        int count = oldTables.size();
        String[] tables = new String[count];
        for (int i = 0; i < count; i ++)
            tables[i] = (String) oldTables.get(i);
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        return ui;
    }

    /**
     * Gets update info for prefixing table names in the
     * JChemProperties table with schema names.
     * @throws SQLException
     * @return update info for prefixing the name of structure tables in JChemProperties table with the schema names.
     */
    private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix()
        throws SQLException
    {
        // Only PostgreSQL databases are considered here,
        // because this database type can have schema names.
        if (DatabaseOptions.getDBMSType(conh.getConnection()) 
        		!= 7)
            return null;

        ArrayList tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh);
        String[] tables = intersectTables(tablesToProcess);
        if (tables == null)
            return null;

        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older version of JChem,\n"+
            "and their names in the JChemProperties table are not schema-prefixed.\n" +
            " In order for these tables to work properly with the current version of JChem, \n" +
            "the names of these tables must be prefixed with the proper schema name.\n" +
            "Do you want JChem to add the schema-prefixes now?\n" +
            "Before you select YES, please stop all other JChem applications.\n";
        ui.processingMessage = "Prefixing names of structure tables";
        ui.entityList = tables;
        return ui;
    }

    /**
     * Tells whether update is needed for the property table.
     * @param conh Connection data.
     * @return true if the table is missing a needed column,
     * false otherwise.
     * @throws SQLException
     */
    private static boolean propertyTableUpdateNeeded(ConnectionHandler conh)
        throws SQLException
    {
        String propTable = conh.getPropertyTable();
        Connection con = conh.getConnection();
        String sql = "SELECT * FROM " + propTable + " WHERE 1=2";
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean result = true;
        // A probe query with an always-false condition reads the column metadata without fetching
        // any rows. Any column count other than 3, fewer or more, is reported as needing the
        // update.
        if (rsmd.getColumnCount() == 3)
        {
            result = false;
        }
        rs.close();
        stmt.close();
        return result;
    }

    /**
     * Method to add prop_value_ext to the properties table.
     * @param conh Connection data.
     * @return Message to communicate the result to the user.
     * @throws SQLException
     */
    private static String updatePropertyTable(ConnectionHandler conh)
        throws SQLException
    {
        Connection con = conh.getConnection();
        String propTable = conh.getPropertyTable();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        if (dbmsType == DatabaseOptions.DB2)
        {
            // DBMS type 6 needs an explicit size for this binary type, for example "(1M)". Types 5
            // and 6 also get no explicit NULL clause below.
            typeName += "(1M)";
        }
        String sql = "ALTER TABLE " + propTable + " ADD " +
            "prop_value_ext" +
            " " + typeName;
        if ((dbmsType != DatabaseOptions.DB2) &&
            (dbmsType != DatabaseOptions.INTERBASE))
        {
            sql += " NULL";
        }
        Statement stmt = con.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();
        return "Property table " + propTable +" was updated sucessfully";
    }

    /**
     * Gets a list containing structure table names which lack the specified
     * column.
     * @param conh Connection data.
     * @param colName Name of the column to look for.
     * @return list containing structure table names which lack the specified
     * column.
     * @throws SQLException Database error.
     */
    private static ArrayList getTablesWithColumnMissing(ConnectionHandler conh,
        String colName)
    throws SQLException
    {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector tables = dp.getStructureTableNames();
        ArrayList oldTables = new ArrayList();
        for (int x = 0; x < tables.size(); x ++)
        {
            String tName = (String) tables.get(x);
            boolean containsColumn = false;
            try {
                containsColumn =
                    TableInfo.containsColumn(conh, tName, colName);
            } catch (SQLException e) {
                System.err.println("Error for table " + tName);
                e.printStackTrace();
                continue;
            }
            if (!containsColumn)
            {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }

    /**
     * Adds the cd_hash, cd_flags and cd_timestamp columns to structure tables.
     * @param conh Connection information.
     * @param oldTables String array containing table names to update.
     * @return String for the update result message.
     * @throws SQLException Database error.
     */
    private static String addHashColumn(ConnectionHandler conh,
        String[] oldTables)
    throws SQLException
    {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        String timeStamp = DatabaseOptions.getTimestamp(dbmsType);
        Statement stmt = con.createStatement();
        // Each table is altered with separate statements and there is no rollback. An error
        // partway through leaves the earlier tables, and part of the current one, already changed.
        for (int x = 0; x < oldTables.length; x ++)
        {
            String tableName = oldTables[x];

            // Compose command for adding hash column:
            TypeConverter tc = new TypeConverter(con);
            String typeName = tc.getLocalTypeByCode(Types.INTEGER);
            String hashDef = "cd_hash " + typeName;
            // For type 7 the columns are added without NOT NULL. The existing rows are filled
            // first and the constraint is set further down. Type 4 gets NOT NULL with no DEFAULT.
            if (dbmsType != DatabaseOptions.POSTGRESQL)
            {
                if (dbmsType != DatabaseOptions.ACCESS)
                {
                    hashDef += " DEFAULT 0 ";
                }
                hashDef += " NOT NULL";
            }

            // Compose command for adding flags column:
            String flagsDef = "cd_flags " +
                tc.getLocalTypeByCode(Types.VARCHAR) +
                "(" + 20 + ")";
            if ((dbmsType != DatabaseOptions.DB2) &&
                (dbmsType != DatabaseOptions.INTERBASE))
            {
                flagsDef += " NULL";
            }

            // Compose command for adding timestamp column:
            String timeStampDef = "cd_timestamp " +
                tc.getLocalTypeByCode(Types.TIMESTAMP);
            if (dbmsType != DatabaseOptions.POSTGRESQL)
            {
                // Types 3 and 4 get no DEFAULT for the timestamp. Their existing rows are filled
                // by the UPDATE below instead.
                if ((dbmsType != DatabaseOptions.MYSQL)
                    && (dbmsType != DatabaseOptions.ACCESS))
                {
                    timeStampDef += " DEFAULT " + timeStamp;
                }
                timeStampDef += " NOT NULL";
            }

            String sql = null;
            if ((dbmsType != DatabaseOptions.ACCESS)
                && (dbmsType != DatabaseOptions.INTERBASE)
                && (dbmsType != DatabaseOptions.DB2)
                && (dbmsType != DatabaseOptions.POSTGRESQL))
            {
                sql = "ALTER TABLE " + tableName + " ADD ";
                // Type 2 lists several columns after ADD without parentheses. The other types in
                // this branch wrap the column list in parentheses.
                if (dbmsType != DatabaseOptions.MSSQLSERVER)
                    sql += "(";
                        sql += hashDef + ", " + flagsDef + ", " + timeStampDef;
                if (dbmsType != DatabaseOptions.MSSQLSERVER)
                    sql += ")";
                stmt.executeUpdate(sql);
            }
            else {
                String column = (dbmsType == DatabaseOptions.ACCESS ?
                        "COLUMN " : "");
                sql = "ALTER TABLE " + tableName + " ADD " + column + hashDef;
                stmt.executeUpdate(sql);

                // Add cd_flags:
                sql = "ALTER TABLE " + tableName + " ADD " + column + flagsDef;
                stmt.executeUpdate(sql);

                // Add cd_timestamp:
                sql = "ALTER TABLE " + tableName + " ADD " + column +
                    timeStampDef;
                stmt.executeUpdate(sql);
            }

            // Depending on the database type, update cd_timestamp column:
            if ((dbmsType == DatabaseOptions.MYSQL)
                || (dbmsType == DatabaseOptions.ACCESS)
                || (dbmsType == DatabaseOptions.POSTGRESQL)
                || (dbmsType == DatabaseOptions.INTERBASE))
            {
                sql = "UPDATE " + tableName +
                    " SET " + "cd_timestamp" + "=" + timeStamp;
                stmt.executeUpdate(sql);
            }

            // This runs only after cd_timestamp has been filled above, so adding the NOT NULL
            // constraint does not fail on existing rows. On type 7 cd_hash is first filled with 0,
            // the value other types get through DEFAULT.
            if (dbmsType == DatabaseOptions.POSTGRESQL)
            {
                sql = "UPDATE " + tableName +
                    " SET " + "cd_hash" + "=0";
                stmt.executeUpdate(sql);
                // Set cd_hash and cd_timestamp to NOT NULL
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " +
                    "cd_hash" + " " + "SET NOT NULL";
                stmt.executeUpdate(sql);
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " +
                    "cd_timestamp" + " " + "SET NOT NULL";
                stmt.executeUpdate(sql);
            }

            // Drop fingerprint index:
            try {
                // The syntax for dropping the index depends on the database type. Type 2 qualifies
                // the index with the table name, and types 3 and 4 add an ON clause. A failure
                // here is only logged, so tables without a "_fp" index still get the update.
                sql = "DROP INDEX ";
                if (dbmsType == DatabaseOptions.MSSQLSERVER) {
                    sql += tableName + ".";
                }
                sql += tableName + "_fp";
                if ((dbmsType == DatabaseOptions.MYSQL)
                    || (dbmsType == DatabaseOptions.ACCESS)) {
                    sql += " ON " + tableName;
                }
                stmt.execute(sql);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }

            // Create new hash index:
            sql = TableInfo.createCreateIndexOnHashStatement(con,
                tableName);
            stmt.execute(sql);

            // Create new unique sequence:
            if (dbmsType == DatabaseOptions.ORACLE)
            {
                // This sequence is created only for DBMS type 1. The statement fails if a sequence
                // with this name already exists.
                sql = "CREATE SEQUENCE " + tableName +
                    "_USQ\n" + "INCREMENT BY 1 START WITH 1";
                stmt.execute(sql);
            }
        } // for (loop to update tables)
        stmt.close();
        return "New columns were successfully added to structure tables";
    }

    /**
     * Drops columns cd_sortable_formula and adds them again.
     * @param conh Connection information.
     * @param oldTables String array containing table names to update.
     * @return String for the update result message.
     * @throws SQLException Database error.
     */
    private static String dropSortableFormulaColumn(ConnectionHandler conh,
        String[] oldTables)
    throws SQLException
    {
        String message = "";
        if (oldTables.length != 0)
        {
            Connection con = conh.getConnection();
            Statement stmt = con.createStatement();
            for (int x = 0; x < oldTables.length; x ++)
            {
                String tableName = oldTables[x];
                String sql = null;
                sql = "ALTER TABLE " + tableName + " DROP COLUMN " +
                "cd_sortable_formula";
                stmt.executeUpdate(sql);
            }
            stmt.close();
            // The column is re-created with the current type and its index by reusing the add
            // step. Its result message is returned, and an empty list returns "".
            message = addSortableFormulaColumn( conh, oldTables);
        }
        return message;
    }

    /**
     * Adds column cd_sortable_formula
     * @param conh Connection information.
     * @param oldTables String array containing table names to update.
     * @return String for the update result message.
     * @throws SQLException Database error.
     */
    private static String addSortableFormulaColumn(ConnectionHandler conh,
        String[] oldTables)
    throws SQLException
    {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        Statement stmt = con.createStatement();
        // The column is 255 characters long, or 500 on DBMS type 1.
        int sortableFormulaLength = 255;
        if (dbmsType == DatabaseOptions.ORACLE)
        {
            sortableFormulaLength = 500;
        }
        for (int x = 0; x < oldTables.length; x ++)
        {
            String tableName = oldTables[x];

            // Compose command for adding cd_sortable_formula column:
            TypeConverter tc = new TypeConverter(con);
            String fieldDef = "cd_sortable_formula " +
                tc.getLocalTypeByCode(Types.VARCHAR) +
                "(" + sortableFormulaLength + ")";

            String sql = null;
            String column = (dbmsType == DatabaseOptions.ACCESS ?
                    "COLUMN " : "");
            sql = "ALTER TABLE " + tableName + " ADD " + column + fieldDef;
            stmt.executeUpdate(sql);

            // Create sortable formula index:

            sql = TableInfo.createCreateIndexOnSortableFormulaStatement( con,
                tableName);
            stmt.execute(sql);
        }
        stmt.close();
        return "Column \"cd_sortable_formula\" were successfully added to "+
                "structure tables";
    }

    /**
     * Selects tables with no corresponding log tables.
     * @param conh Connection data.
     * @return List of table names missing log tables.
     * @throws SQLException Database error.
     */
    private static ArrayList getTablesWithNoLogTables(ConnectionHandler conh)
        throws SQLException
    {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector tables = dp.getStructureTableNames();
        ArrayList oldTables = new ArrayList();

        for (int x = 0; x < tables.size(); x ++)
        {
            String tName = (String) tables.get(x);
            if (!TableInfo.hasLogTable(conh, tName))
            {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }

    /**
     * Creates the log tables for the given structure tables.
     * @param conh Connection data.
     * @param oldTables List of structure tables.
     * @return Message to communicate the process result to the user.
     * @throws SQLException Database error.
     */
    private static String createLogTables(ConnectionHandler conh, String[] oldTables)
    throws SQLException
    {
        Connection con = conh.getConnection();

        for (int x = 0; x < oldTables.length; x ++)
        {
            String tableName = oldTables[x];

            // A new DatabaseOptions is built for every table. Log tables are created one by one,
            // so an error stops the loop and leaves the earlier ones in place.
            DatabaseOptions dbOptions = new DatabaseOptions(conh);
            TableInfo.createLogTable( con, dbOptions, tableName, null);
        }

        // Delete all update counters and update flags from the
        // property table.
        String propTable = conh.getPropertyTable();
        Statement stmt = con.createStatement();
        // The stored update counters and update flags refer to change tracking from before the log
        // tables existed, so they are all removed from the property table.
        String sql = "DELETE FROM " +
                propTable + " WHERE " +
                "prop_name LIKE 'table.%.updateCounter'" +
                " OR " +
                "prop_name LIKE 'update.%'";
        stmt.execute(sql);
        stmt.close();
        return "Log tables were created successfully";
    }

    /**
     * Regenerates tables with possibly wrong fingerprint or chemical
     * terms column values.
     * @param conh Connection data.
     * @param oldTables List of table names to regenerate.
     * @param pw ProgressWriter to send progress info to (can be null).
     * @return Message to communicate the process result to the user.
     * @throws SQLException Database error.
     */
    private static String regenerateTables(ConnectionHandler conh, String[] oldTables,
        ProgressWriter pw)
    throws SQLException
    {
        for (int x = 0; x < oldTables.length; x ++)
        {
            String tableName = oldTables[x];
            if (pw != null)
            {
                pw.reset();
                pw.setText("Regenerating " + tableName + "...\n");
            }
            try
            {
                // No update counters are used here
                UpdateHandler.recalculateTable(conh, tableName, false,
                    null, null, null, pw);
                // Cancellation is checked only after a whole table finishes. The tables already
                // done stay regenerated, and the rest are left untouched.
                if (pw != null)
                {
                    if (pw.isCanceled())
                        return "Regeneration cancelled";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure is rethrown as an SQLException that keeps only the message. The
                // original exception type and cause are lost, and only the printed stack trace
                // shows them.
                throw new SQLException(e.getMessage());
            }
        }
        return "Tables were regenerated successfully";
    }

    /**
     * Regenerates possibly obsolete Chemical Terms
     * columns of the given tables.
     * @param conh Connection data.
     * @param oldTables Table names to process.
     * @param pw ProgressWriter receiving progress info (can be null).
     * @return Message to communicate the process result to the user.
     * @throws SQLException Database error.
     */
    private static String regenerateAllCTColumns(ConnectionHandler conh,
        String[] oldTables, ProgressWriter pw)
    throws SQLException
    {
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        for (int x = 0; x < oldTables.length; x ++)
        {
            String tableName = oldTables[x];

            if (pw != null)
            {
                pw.reset();
                pw.setText("Regenerating Chemical Terms of " + tableName + "...\n");
            }
            try
            {
                UpdateHandler.recalculateCTColumns(conh, tableName,
                        dbProp.getChemTermColumns(tableName), pw);
                if (pw != null)
                {
                    if (pw.isCanceled())
                        return "Chemical Terms regeneration cancelled";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        return "Chemical Terms columns were regenerated successfully";
    }

    /**
     * Gets all of the structure tables of PostgreSQL connection
     * stored without schema names.
     * @param conh Database information.
     * @return ArrayList containing table names which have no schema prefix.
     * @throws SQLException Database error.
     */
    private static ArrayList getTablesWithMissingPgSchemaPrefix(ConnectionHandler conh)
    throws SQLException
    {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector tables = dp.getStructureTableNames();
        ArrayList tablesWithMisingPrefix = new ArrayList();
        for (int x = 0; x < tables.size(); x ++)
        {
            String tName = (String) tables.get(x);
            // A dot in the stored name means it already carries a schema prefix. A table is listed
            // only when a schema name can be found for it.
            if (tName.indexOf('.') != -1) {
                continue;
            }
            String schemaName = TableInfo.getPgSchemaName(conh.getConnection(), tName);
            if (schemaName != null)
            {
                tablesWithMisingPrefix.add(tName);
            }
        }
        return tablesWithMisingPrefix;
    }

    /**
     * Adds schema prefix to PostgreSQL structure tables in
     * JChemProperties table.
     * @param conh Connection data.
     * @param tables Names of tables to process.
     * @return Message to communicate the process result to the user.
     * @throws SQLException Database error.
     */
    private static String addPgSchemaPrefix(ConnectionHandler conh, String[] tables)
    throws SQLException {

        Connection con = conh.getConnection();
        // Prepare query for checking keys with table names:
        String sqlSelect =
            "select prop_name from " +
            conh.getPropertyTable() +
            " where upper(prop_name) like ?";
        PreparedStatement psSelect = con.prepareStatement(sqlSelect);
        try {
            String sqlUpdate =
                "update " + conh.getPropertyTable() +
                " set prop_name = ? where prop_name = ?";
            PreparedStatement psUpdate = con.prepareStatement(sqlUpdate);
            try {
                // Get schema name for each table:
                for (int x = 0; x < tables.length; x ++)
                {
                    String tableName = tables[x];
                    // If the schema name lookup returns null, the literal text "null." would be
                    // inserted into the key.
                    String schemaName = TableInfo.getPgSchemaName(con, tableName);

                    // Select keys which contain tableName:
                    String propNamePattern = "table." + tableName + "%";
                    // Convert to upper case to match upper(prop_name)
                    // in the query:
                    propNamePattern = propNamePattern.toUpperCase();
                    // The pattern has been upper-cased to match upper(prop_name) in the query, so
                    // the key lookup ignores case. An underscore in a table name also acts as a
                    // LIKE wildcard and can match other tables' keys.
                    psSelect.setString(1, propNamePattern);
                    // Each matching key is renamed right away through psUpdate while this result
                    // set is still open.
                    ResultSet rs = psSelect.executeQuery();
                    try {
                        while (rs.next()) {
                            String oldPropName = rs.getString(1);
                            StringBuffer propName = new StringBuffer(oldPropName);
                            // The stored key starts with "table.", so the schema name goes right
                            // after the first dot: "table.x.y" becomes "table.s.x.y" for schema
                            // "s". A key without a dot would give -1 here and insert at position
                            // 0.
                            int firstDotPos = propName.indexOf(".");
                            propName.insert(firstDotPos + 1, schemaName + ".");
                            psUpdate.setString(1, propName.toString());
                            psUpdate.setString(2, oldPropName);
                            psUpdate.execute();
                        }
                    }
                    finally {
                        rs.close();
                    }
                }
                // A single commit after all tables are renamed, so the renames are only made
                // permanent once every table has been handled. This relies on the connection not
                // being in auto-commit mode; otherwise each update is already committed.
                con.commit();
            }
            finally {
                psUpdate.close();
            }
        }
        finally {
            psSelect.close();
        }
        return "Schema-prefixes were added successfully";
    }
}
