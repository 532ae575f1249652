package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.reaction.OriginCodeHandler;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Synthesizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * This class is responsible for handling synthesis information.
 */
public class SynthesisHandler
{
    private ConnectionHandler conh;
    private Connection con;
    private DatabaseProperties dbProp;

    /**
     * Constructor.
     */
    public SynthesisHandler(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
        // The connection is taken once here and used by createSynthesis and getStructure;
        // deleteSynthesis asks the handler for it again.
        this.con = conh.getConnection();
        dbProp = new DatabaseProperties(conh);
    }

    /**
     * Returns the data table name from synthesis name.
     */
    public static String getDataTableName(String synthesisName) {
        // All three table names share the prefix "SYNTH_" plus the name, so "abc" gives
        // SYNTH_abc_DATA, SYNTH_abc_STRUC and SYNTH_abc_TREE. The index names built in
        // createSynthesis use the same prefix.
        return "SYNTH_" + synthesisName + "_DATA";
    }

    /**
     * Returns the structure table name from synthesis name.
     */
    public static String getStructureTableName(String synthesisName) {
        return "SYNTH_" + synthesisName + "_STRUC";
    }

    /**
     * Returns the compound tree table name from synthesis name.
     */
    public static String getTreeTableName(String synthesisName) {
        return "SYNTH_" + synthesisName + "_TREE";
    }

    /**
     * Creates a synthesis without standardizer configuration.
     */
    public void createSynthesis(String synthesisName, String settings, String comment) throws SQLException {
        createSynthesis(synthesisName, settings, null, comment);
    }

    /**
     * Creates the structure, compound tree and data tables of a synthesis.
     * @param standardizerConfig standardizer configuration or <code>null</code>
     */
    public void createSynthesis(String synthesisName, String settings, String standardizerConfig, String comment) throws SQLException {
        final String strucTableName = getStructureTableName(synthesisName);
        final String treeTableName = getTreeTableName(synthesisName);
        final String dataTableName = getDataTableName(synthesisName);
        int dbmsType = DatabaseOptions.getDBMSType(conh);

        // The length check runs before any property or table is written, so a rejected name leaves
        // nothing behind to clean up.
        if (dbmsType == DatabaseOptions.ORACLE &&
            synthesisName.length() > 15) {
            throw new SQLException(
                "Synthesis name too long: " + synthesisName + "\n" +
                "The maximum length of synthesis name is 15 characters.");
        }

        TypeConverter tc = new TypeConverter(con);
        String intType = tc.getLocalTypeByCode(Types.INTEGER);

        try {
            //set table properties
            String prefix = "synthesis." + synthesisName;
            // Properties are written before any table, and the catch below removes them again if
            // any later statement fails.
            dbProp.setProperty(prefix + ".Settings", settings);
            dbProp.setProperty(prefix + ".Comment", comment);

            //create structure table
            try {
                // A PropertyNotSetException from structure table creation is swallowed, so the
                // tree and data tables are still created.
                UpdateHandler.createStructureTable(conh, strucTableName,
                    16,
                    2,
                    5, "", standardizerConfig, true /*synthesis*/);
            }
            catch (PropertyNotSetException e) {
                //property exceptions are ignored
            }

            //create structure tree table
            String sql = "CREATE ";
            if (dbmsType == DatabaseOptions.HSQLDB) {
                sql += "CACHED ";
            }
            // Every column of the tree table is NOT NULL. GENERIC_REACTION_ID holds at most 200
            // characters and COMPONENT_TYPE exactly one.
            sql += "TABLE "+treeTableName+" ( COMPOUND_ID "+intType+" NOT NULL ";
            sql += ", REACTION_ID "+intType+" NOT NULL ";
            sql += ", GENERIC_REACTION_ID " + tc.getLocalTypeByCode(Types.VARCHAR) + "(200) NOT NULL";
            sql += ", COMPONENT_TYPE " + tc.getLocalTypeByCode(Types.CHAR) + "(1) NOT NULL";
            sql += ", COMPONENT_INDEX " + intType + " NOT NULL)";
            Statement stmt = con.createStatement();
            try {
                stmt.execute(sql);
            }
            finally {
                stmt.close();
            }

            //create indexes on compound tree table
            stmt = con.createStatement();
            try {
                sql = "CREATE INDEX SYNTH_" + synthesisName + "_comp_id ON " + treeTableName + " (compound_id)";
                stmt.execute(sql);
                sql = "CREATE INDEX SYNTH_" + synthesisName + "_r_id ON " + treeTableName + " (reaction_id)";
                stmt.execute(sql);
            }
            finally {
                stmt.close();
            }

            //create data table
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE ");
            if (dbmsType == DatabaseOptions.HSQLDB) {
                sb.append("CACHED ");
            }
            sb.append(" TABLE " + dataTableName + "(\n");

            // Only DBMS type 7 gets a "serial" compound_id; all others get the plain local integer
            // type.
            String idType = null;
            if (dbmsType == DatabaseOptions.POSTGRESQL) {
                idType = "serial";
            }
            else {
                idType = tc.getLocalTypeByCode(Types.INTEGER);
            }
            sb.append(" compound_id " + idType + " NOT NULL ");
            sb.append("PRIMARY KEY,\n");
            // cd_id links a data row to its structure table row; getStructure joins the two tables
            // on it.
            sb.append("cd_id " + intType + " NOT NULL,\n");
            sb.append("set_id " + tc.getLocalTypeByCode(Types.VARCHAR) + "(100) NOT NULL,\n");

            //explicit size of the LONGVARBINARY origin_code column for some databases
            String size = "";
            // Only DBMS type 6 gets an explicit size on origin_code; the others use the bare
            // LONGVARBINARY type.
            if (dbmsType == DatabaseOptions.DB2) {
                size = "(1M)";
            }
            sb.append(" origin_code " + tc.getLocalTypeByCode(Types.LONGVARBINARY) + size + " NOT NULL )");

            stmt = con.createStatement();
            try {
                stmt.execute(sb.toString());
            }
            finally {
                stmt.close();
            }

            //create indexes on data table
            stmt = con.createStatement();
            try {
                sql = "CREATE INDEX SYNTH_" + synthesisName + "_set_id ON " + dataTableName + " (set_id)";
                stmt.execute(sql);
                sql = "CREATE INDEX SYNTH_" + synthesisName + "_cd_id ON " + dataTableName + " (cd_id)";
                stmt.execute(sql);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            // deleteSynthesis prints its own drop failures rather than throwing them, and anything
            // thrown during cleanup is dropped, so the caller always receives the original
            // SQLException.
            try {
                deleteSynthesis(synthesisName);
                dbProp.deleteSynthesisProperties(synthesisName);
            }
            catch (Exception ex) {}

            throw e;
        }
    }

    /**
     * Deletes the tables and properties of a synthesis
     */
    public void deleteSynthesis(String synthesisName) throws SQLException {
        final String treeTableName = getTreeTableName(synthesisName);
        final String dataTableName = getDataTableName(synthesisName);
        String sql;

        //delete compound tree table
        sql = "DROP TABLE " + treeTableName;
        // Each drop is attempted even if an earlier one failed, so this can be used on a synthesis
        // that was only partly created.
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.execute(sql);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            stmt.close();
        }

        //delete data table
        sql = "DROP TABLE " + dataTableName;
        stmt = conh.getConnection().createStatement();
        try {
            stmt.execute(sql);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            stmt.close();
        }

        //dropping structure table
        String strucTableName = getStructureTableName(synthesisName);
        // Only the structure table name is qualified with its schema before it is dropped; the
        // tree and data tables are dropped by their bare names.
        strucTableName = TableInfo.getTableNameWithSchema(
            conh.getConnection(), strucTableName);
        try {
            TableInfo.deleteTable(conh, strucTableName);
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }

        // Unlike the drops above, a failure here is thrown to the caller.
        dbProp.deleteSynthesisProperties(synthesisName);
    }

    /**
     * Returns the names of the synthesises in the database.
     */
    public String[] getSynthesisNames() throws SQLException {
        return dbProp.getSynthesisNames();
    }

    /**
     * Returns the settings of a synthesis
     */
    public String getSynthesisSettings(String synthesisName) throws SQLException
    {
        return getSynthesisProp(synthesisName, "Settings");
    }

    /**
     * Returns the comment for the given synthesis.
     */
    public String getSynthesisComment(String synthesisName) throws SQLException
    {
        return getSynthesisProp(synthesisName, "Comment");
    }

    /*
     * Setting the setSeq values of atoms in the input molecule according to the reaction tree
     * @param   setID       the SET_ID of the molecule
     * @param   originCode  specifies the origin of the atoms
     */
    public static void colorMolecule(Molecule mol, String originCode, Synthesizer synthesizer, String setID) throws ReactionException{
        // Atom x receives setIndexes[x], so the array must follow the molecule's atom order and be
        // no longer than its atom count.
        int[] originCodes = OriginCodeHandler.getOriginCodes(originCode);
        int[] setIndexes = synthesizer.getAtomSetIndexes(setID, originCodes);

        for (int x = 0; x < setIndexes.length; x++) {
            mol.getAtom(x).setSetSeq(setIndexes[x]);
        }

    }

    /**
     * Delegates this call to DatabaseProperties.
     */
    void deleteSynhtesisProperties(String synthesisName) throws SQLException {
        dbProp.deleteSynthesisProperties(synthesisName);
    }

    /**
     * Returns a synthesis related property.
     * @param synthesisName name of the synthesis
     * @param propName property name without the 'synthesis.&lt;name&gt;.' prefix
     * @return property value
     */
    private String getSynthesisProp(String synthesisName, String propName) throws SQLException {
        // The key has the form "synthesis.<name>.<prop>", e.g. "synthesis.abc.Settings", matching
        // the keys written by createSynthesis.
        String propsPrefix = "synthesis." + synthesisName + ".";
        String key = propsPrefix + propName;
        return dbProp.getProperty(key);
    }

    /**
     * Returns the structure from the internal tables with its atoms colored by atom sets.
     */
    public Molecule getStructure(int id, String synthesisName, Synthesizer synthesizer) throws SQLException {
        final String strucTableName = getStructureTableName(synthesisName);
        final String dataTableName = getDataTableName(synthesisName);
        Molecule mol = null;

        Statement stmt = con.createStatement();
        // compound_id selects a single data row; if no row matches, null is returned.
        String sql = "SELECT " + dataTableName + ".set_id, " + dataTableName + ".origin_code, "+strucTableName+".cd_structure FROM "+strucTableName +"," +dataTableName
                + " WHERE " + dataTableName + ".CD_ID="+strucTableName+".CD_ID AND " + dataTableName +".compound_id="+id;

        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            try {
                String setID = rs.getString(1);
                // Both the origin code and the structure are read as raw bytes and decoded as
                // ASCII.
                String originCode = new String(DatabaseTools.readBytes(rs, 2), "ASCII");
                String structure = new String(DatabaseTools.readBytes(rs, 3), "ASCII");
                mol = new MolHandler(structure).getMolecule();
                colorMolecule(mol, originCode, synthesizer, setID);
            }
            catch (Exception e) {
                // If parsing fails, null is returned. If coloring fails, the parsed molecule is
                // returned with its atoms only partly colored or not colored at all.
                e.printStackTrace();
            }
        }
        rs.close();
        stmt.close();

        return mol;
    }

}
