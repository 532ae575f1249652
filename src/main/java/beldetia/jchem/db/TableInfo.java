/*
 * Describes the columns of one chemical structure table and manages whole structure tables in a
 * relational database. An instance reads the column list of an existing table with a zero-row
 * query and wraps each column in a FieldInfo. As fields are added it keeps references to the
 * special columns, and import and export code pair fields with file field names through each
 * field's other name, which can be saved to settings and read back. The static methods build and
 * run the DDL for a new table, its "_UL" log table, indexes, triggers and sequences, record
 * per-table properties in the property table, and drop all of these again. Other static helpers
 * read those properties back, build Standardizer objects and standardize molecules.
 */
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the ordered FieldInfo list of one table plus direct references to its special columns. The
 * license check is applied only when createTable is asked for table type 3.
 */
public class TableInfo implements Licensable {

    private static final Logger logger = Logger.getLogger(TableInfo.class.getName());
    
    /*
     * An arbitrarily defined application level environment.
     */
    private static String licenseEnvironment = "";

    public static final int IMPORT = 0;
    public static final int EXPORT = 1;
    public static final int DELETE = 2;
    public static final int REGENERATE = 3;
    public static final int OPTIONS = 4;

    /**
     * Widths for the cd_smiles VARCHAR column in createCreateTableStatement: 4000 on Oracle, 1000
     * on other systems that use VARCHAR. MySQL and Access get TEXT and MEMO instead and use
     * neither value.
     */
    private static final int DEFAULT_SMILES_LENGTH = 1000;
    private static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;
    
    /**
     * Molfile-style (V2000) connection table with zero atoms and zero bonds, used as the text of
     * an empty structure; the byte form below is encoded with the platform default charset.
     */
    public static final String EMPTY_STRUCTURE_AS_STRING =
        "\n" +
        "  Empty structure\n" +
        "\n" +
        "  0  0  0  0  0  0            999 V2000\n" +
        "M  END";
    public static final byte[] EMPTY_STRUCTURE_AS_BYTES = EMPTY_STRUCTURE_AS_STRING.getBytes();

    /**
     * Special columns, set by checkFixFields as fields are added. Each stays null if the table has
     * no such column, and a later column that matches the same role replaces an earlier one.
     */
    FieldInfo idField = null;
    FieldInfo structureField = null;
    FieldInfo smilesField = null;
    FieldInfo formulaField = null;
    FieldInfo molWeightField = null;
    FieldInfo hashField = null;
    FieldInfo flagsField = null;
    FieldInfo dateField = null;
    /**
     * Incremented once by each clearValues call.
     */
    int counter = 0;
    /**
     * Columns in table order as FieldInfo objects; fieldAt and insertElementAt use zero-based
     * indexes into this order.
     */
    Vector vector = new Vector(10);
    String tableName;
    Properties settings;
    /**
     * Taken from the ConnectionHandler in the constructor; nothing in this class closes it.
     */
    java.sql.Connection con;
    
    /**
     * Used by getStandardizers when a table has no stored standardizerConfig property. It
     * aromatizes and removes explicit hydrogens; the ID removeexplicith is the task that
     * standardize switches off for queries.
     */
    public static final String DEFAULT_STANDARDIZER_CONFIG =
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<StandardizerConfiguration Version =\"1.0\">\n" +
"\t<Actions>\n" +
"\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n" +
"\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n" +
"\t</Actions>\n" +
"</StandardizerConfiguration>";

    /**
     * Runs SELECT * with WHERE 1=2, which returns no rows but full metadata, so names and types
     * are read without fetching data. tableName is concatenated unquoted into the SQL, so it must
     * already be a valid identifier. Column names are uppercased before use. Columns listed as
     * Chemical Terms columns in the database properties are flagged and get their expression as
     * other name, which connectFieldsForImport then leaves untouched.
     */
    protected TableInfo(String tableName, Properties settings,ConnectionHandler conh) throws SQLException {
        this.tableName = tableName;
        this.settings = settings;
        con = conh.getConnection();
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(
                "SELECT * FROM " + tableName + " WHERE 1=2");
        ResultSetMetaData rsmd = rs.getMetaData();
        // The finally closes the result set and statement even when reading the database
        // properties fails.
        try {
            DatabaseProperties dbProps = new DatabaseProperties(conh);
            String[] ctBasedColNames = dbProps.getChemTermColumns(tableName);
            List ctBasedColNameList = Arrays.asList(ctBasedColNames);
	    
            for (int i=1; i <= rsmd.getColumnCount(); i++) {
                String name = rsmd.getColumnName(i).toUpperCase();
                int type= rsmd.getColumnType(i);
                String typeName= rsmd.getColumnTypeName(i);		
                FieldInfo fi = new FieldInfo(name, type, typeName);
                addElement(fi);
		// The match is against the uppercased name, so stored Chemical Terms column names must be
		// uppercase to be found; saveChemTermColNamesAndExprs stores them that way.
		if (ctBasedColNameList.contains(name)) {
		    fi.setChemTermBased(true);
		    String chemTermExpr = dbProps.getChemTermForColumn(tableName, name);
		    fi.setOtherName(chemTermExpr);
		}
            }	    
	} finally {
	    rs.close();
	    stmt.close();
	}
    }
    
    /**
     * Queries the shared LicenseHandler with the same feature name and the same static environment
     * that checkLicense uses, returning the answer as a boolean.
     */
    public boolean isLicensed() {
	return LicenseHandler.getInstance().isLicensed("Markush Search", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }    
    
    /**
     * Called by createTable only for table type 3, and before any SQL runs for the new table.
     */
    private static void checkLicense() {
	LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment);
    }
    
    /**
     * Appends the field and, through checkFixFields, updates whichever special-column reference it
     * qualifies for.
     */
    public void addElement(FieldInfo fieldInfo) {
        vector.addElement(fieldInfo);
        checkFixFields(fieldInfo);
    }

    /**
     * Same as connectFieldsForImport with pairing by name turned on.
     */
    public void autoConnectFieldsForImport(Vector fileFields, Properties settings) {
        connectFieldsForImport(fileFields, settings, true);
    }

    /**
     * Sets each field's other name to the file field that should feed it, or to a bracketed
     * marker. Chemical Terms fields are skipped and keep their expression. Structure, SMILES,
     * formula, weight, fingerprint, hash, flags and date columns get fixed markers and ignore
     * settings. Every other column takes its saved setting if that file field exists, else a
     * case-insensitive name match when makePairsByName is true, else stays "[Not connected]".
     * Example: column CD_NAME, file fields {"Name", "MolID"}, no setting, pairing on: other name
     * becomes "Name".
     */
    public void connectFieldsForImport(Vector fileFields, Properties settings,
                                       boolean makePairsByName) {
        Enumeration eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();
	    if (fieldInfo.isChemTermBased()) {
		continue;
	    }
            String capTableField = fieldInfo.getName().toUpperCase();
            // default:
            fieldInfo.setOtherName("[Not connected]");
            if (fieldInfo == getStructureField()) {
                fieldInfo.setOtherName("[Structure]");
            } else if (fieldInfo == getSmilesField()) {
                fieldInfo.setOtherName("[Smiles]");
            } else if (fieldInfo == getFormulaField()) {
                fieldInfo.setOtherName("[Formula]");
            } else if (fieldInfo == getMolWeightField()) {
                fieldInfo.setOtherName("[Molweight]");
            } else if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else if (fieldInfo.isHash()) {
                fieldInfo.setOtherName("[Hash code]");
            } else if (fieldInfo.isFlags()) {
                fieldInfo.setOtherName("[Flags]");
            } else if (fieldInfo.isDate()) {
                fieldInfo.setOtherName("[Timestamp]");
            } else {
                boolean lookForPairs = makePairsByName;
                // The id column is marked and excluded from name pairing, but a saved setting
                // below can still map a file field onto it.
                if (fieldInfo == getIdField()) {
                    fieldInfo.setOtherName("[Auto incrementing]");
                    lookForPairs = false;
                }
                // Check settings:
                String fromSettings = settings.getProperty("import.ConnectFields.Field." +
                                                           fieldInfo.getName());
                // A saved pairing is used only if that file field exists in the current file;
                // otherwise name pairing is tried.
                if (fromSettings != null && fileFields.contains(fromSettings)) {
                    fieldInfo.setOtherName(fromSettings);
                } else
                // Look for a pair
                if (lookForPairs) {
                    Enumeration eFile = fileFields.elements();
                    while (eFile.hasMoreElements()) {
                        String fileField = (String)eFile.nextElement();
                        String capFileField = fileField.toUpperCase();
                        // Both names are uppercased, so matching ignores case, and the first
                        // matching file field wins because of the break.
                        if (capTableField.equals(capFileField)) {
                            fieldInfo.setOtherName(fileField);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs every column with itself by name, except structure and fingerprint columns, which get
     * markers. Unlike import, Chemical Terms columns are not skipped here, so their other name is
     * replaced by the column name.
     */
    public void autoConnectFieldsForExport() {
        Enumeration eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();
            if (fieldInfo.isStructure()) {
                fieldInfo.setOtherName("[Structure]");
            } else if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else {
                fieldInfo.setOtherName(fieldInfo.getName());
            }
        }
    }

    /**
     * The else-if chain gives a field at most one role, tested in this order, so a field that
     * satisfies several predicates takes the first. A field matching none stays only in the list.
     */
    public void checkFixFields(FieldInfo fieldInfo) {
        if (fieldInfo.isId()) {
            idField = fieldInfo;
        } else if (fieldInfo.isStructure()) {
            structureField = fieldInfo;
        } else if (fieldInfo.isSmiles()) {
            smilesField = fieldInfo;
        } else if (fieldInfo.isFormula()) {
            formulaField = fieldInfo;
        } else if (fieldInfo.isMolWeight()) {
            molWeightField = fieldInfo;
        } else if (fieldInfo.isHash()) {
            hashField = fieldInfo;
        } else if (fieldInfo.isFlags()) {
            flagsField = fieldInfo;
        } else if (fieldInfo.isDate()) {
            dateField = fieldInfo;
        }
    }

    /**
     * Sets every field's value to null, ready for the next record, and counts the call.
     */
    public void clearValues() {
        counter++;
        Enumeration eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();
            fieldInfo.setValue(null);
        }
    }

    public Enumeration elements() {
        return vector.elements();
    }

    /**
     * Index is zero-based in table order; an index outside 0..size()-1 makes Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public FieldInfo fieldAt(int index) {
        return (FieldInfo) vector.elementAt(index);
    }

    /**
     * Case-insensitive comparison of column names; returns the first match, or null when no column
     * has that name.
     */
    public FieldInfo getFieldByName(String name) {
        Enumeration e = vector.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = (FieldInfo) e.nextElement();
            if (fieldInfo.getName().equalsIgnoreCase(name)) {
                return fieldInfo;
            }
        }
        return null;
    }

    /**
     * Compares other names exactly, case-sensitive, stopping at the first match; on an empty table
     * the result is null.
     */
    public FieldInfo getFieldByOtherName(String name) {
        FieldInfo fieldInfo = null;
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            fieldInfo = (FieldInfo) e.nextElement();
            if (fieldInfo.getOtherName().equals(name)) {
                break;
            }
        }
        return fieldInfo;
    }

    /**
     * Inserts at index, shifting later fields up by one, and updates the special-column references
     * the same way addElement does.
     */
    public final synchronized void insertElementAt(FieldInfo fieldInfo,
                                                   int index) {
        vector.insertElementAt(fieldInfo, index);
        checkFixFields(fieldInfo);
    }

    /**
     * Writes pairings under the same import.ConnectFields.Field.<name> keys that
     * connectFieldsForImport reads. Structure and fingerprint columns are skipped because their
     * markers are fixed.
     */
    public void save(Properties settings) {
        Enumeration eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();
            // ignore Structure and Fingerprint:
            if (!fieldInfo.isStructure() && !fieldInfo.isFingerprint()) {
                settings.put("import.ConnectFields.Field." +
                             fieldInfo.getName(),
                             fieldInfo.getOtherName());
            }
        }
    }

    public int size() {
        return vector.size();
    }

    /**
     * Empties the field list but leaves the special-column references set.
     */
    public void clear() {
        vector.clear();
    }

    public FieldInfo getIdField() {
        return idField;
    }

    public FieldInfo getStructureField() {
        return structureField;
    }

    public FieldInfo getSmilesField() {
        return smilesField;
    }

    public FieldInfo getFormulaField() {
        return formulaField;
    }

    public FieldInfo getMolWeightField() {
        return molWeightField;
    }

    public FieldInfo getHashField() {
        return hashField;
    }

    public FieldInfo getFlagsField() {
        return flagsField;
    }

    public FieldInfo getDateField() {
        return dateField;
    }

    /**
     * Builds a TableInfo by reading the table's columns through the given connection.
     */
    public static TableInfo getTableInfo(ConnectionHandler conh, Properties settings, String table) throws SQLException {
        return new TableInfo(table, settings, conh);
    }
    
    /**
     * Same as the three-argument form for a normal table, reading the table. prefix.
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh,String table) throws SQLException {
	return isAbsoluteStereo(conh,table,false);
    }
    
    /**
     * A missing property counts as true; only a stored value other than "true", compared without
     * case, gives false. Example: "FALSE" or "no" gives false, while null or "True" gives true.
     * indexTable selects the idxtable. key prefix instead of table.
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh,String table,boolean indexTable) throws SQLException {
	DatabaseProperties dbprop = new DatabaseProperties(conh);	
	String prefix=indexTable?"idxtable.":"table.";
	String key=prefix+table+".absoluteStereo";
	String value=dbprop.getProperty(key);
	if (value!=null && !value.equalsIgnoreCase("true")) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Judges emptiness from an aggregate over cd_id: the table counts as non-empty only when the
     * aggregate is a positive number. With no rows the aggregate is NULL, so the result stays
     * true. The value's text is parsed as an int first and, if that fails (for example "12.0"), as
     * a float.
     */
    private static boolean isTableEmpty2(Connection con, String tableName,String funcName) throws SQLException {
	boolean isEmpty = true;
	Statement stmt = con.createStatement();
	// cd_id is fixed in the query, so the table must have that column.
	String s = "SELECT "+funcName+"("+"cd_id"+") FROM " + tableName;
	try {
	    ResultSet rs = stmt.executeQuery(s);
	    try {
		boolean b = rs.next();
		if (b) {
		    Object x = rs.getObject(1);
		    if (x!=null) {
            		try {
    	    		    // the result is either an int or a float
	    		    if (Integer.parseInt(x.toString())>0) {
		    	    	isEmpty=false;
		    	    }	
		    	} catch (NumberFormatException ex) {
		    	    if (Float.valueOf(x.toString()).floatValue()>0) {
			        isEmpty=false;
		    	    }	
		        }
		    }
		}
	    } finally {
		rs.close();
	    }
	} finally {
	    stmt.close();
	}
	return isEmpty;
    }

    /**
     * Uses MAX, so the result is false as soon as any row has a positive cd_id.
     */
    public static boolean isTableEmpty(Connection con, String tableName) throws SQLException {
	return isTableEmpty2(con,tableName,"MAX");
    }

    /**
     * Builds the definition of an auto-increment integer key column. PostgreSQL gets serial, which
     * increments by itself, so the DBMS auto-increment keyword is added only for other systems and
     * only when the DBMS uses a column property rather than a trigger. Example: local INTEGER type
     * "INT", property name "AUTO_INCREMENT", no trigger, no constraint gives "INT AUTO_INCREMENT
     * NOT NULL PRIMARY KEY".
     */
    public static String getAutoIncrementIntDefinition(int dbmsType, DatabaseOptions dbOptions,TypeConverter tc, String tableName) {
	StringBuffer sb = new StringBuffer();
	String idType = null;
	if (dbmsType==DatabaseOptions.POSTGRESQL) {
	    idType="serial";
	} else {
            idType=tc.getLocalTypeByCode(Types.INTEGER);
	}
	sb.append(idType+" ");
	if (dbOptions.isAutoIncrementProperty) {
	    if (!dbOptions.isAutoIncrementByTrigger) {
		if (dbmsType!=DatabaseOptions.POSTGRESQL) {
		    sb.append(dbOptions.autoIncrementPropertyName+" ");
		}
	    }
	}
	boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
	if (constraintNeeded) {
	    // Dots in a schema-qualified name become underscores so the constraint name is one
	    // identifier, e.g. s.mols gives Costraint_s_mols_PK.
	    sb.append("CONSTRAINT Costraint_"+tableName.replace('.', '_')+"_PK ");
	}
	sb.append(" NOT NULL ");
	sb.append("PRIMARY KEY");
	return sb.toString();
    }

    /**
     * Builds, without executing, the CREATE TABLE text for a structure table. It adds the key
     * column, the structure column, an optional extra structure column, then the fixed chemistry
     * columns, one INTEGER column per fingerprint int and structural-key int, and finally the
     * caller's extra definitions. Column types come from TypeConverter so they suit the connected
     * DBMS. Invalid options throw IllegalArgumentException and return no text.
     */
    public static String createCreateTableStatement(
            ConnectionHandler conh,
            StructureTableOptions options,
            DatabaseOptions dbOptions) throws SQLException {
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
	// Oracle gets a longer sortable formula column: 500 characters instead of 255.
	int sortableFormulaLength = 255;
	if (dbmsType==DatabaseOptions.ORACLE) {
	    sortableFormulaLength = 500;
	}
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE ");
        // HSQLDB CACHED tables keep their rows on disk instead of holding them all in memory.
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");
        }
        sb.append("TABLE " + options.name + "(\n");
        sb.append("\tcd_id ");
        sb.append(getAutoIncrementIntDefinition(dbmsType,dbOptions,tc, options.name));
        sb.append(",\n");
        int structureColumnType = options.structureColumnType;
        // 0 means no type was chosen: BLOB on Oracle, LONGVARBINARY elsewhere. Only BLOB, CLOB and
        // LONGVARBINARY are accepted; any other code throws.
        if (structureColumnType == 0) {
            if (dbmsType == DatabaseOptions.ORACLE) {
                structureColumnType = Types.BLOB;
            } else {
                structureColumnType = Types.LONGVARBINARY;
            }
        }
        if (structureColumnType == Types.BLOB ||
                structureColumnType == Types.CLOB ||
                structureColumnType == Types.LONGVARBINARY) {
            String size = "";
            // DB2 alone gets an explicit maximum size for the large-object column.
            if (dbmsType == DatabaseOptions.DB2) {
                size = "(1M)";
            }
            String type = tc.getLocalTypeByCode(structureColumnType);
            sb.append("\tcd_structure " +
                      type + size + " NOT NULL,\n");
        } else {
            throw new IllegalArgumentException(
                    "Unsupported SQL type: " + structureColumnType);
        }
        // Table type 3 adds cd_markush and still gets cd_smiles below; type 4 gets cd_smarts in
        // place of cd_smiles.
        if (options.tableType == 3) {
            String type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\tcd_markush " + type + ",\n");
        }
        if (options.tableType == 4) {
            String type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\tcd_smarts " + type + ",\n");
        } else {
            // MySQL and Access use their unbounded text types, so no length is appended for them.
            if (dbmsType == DatabaseOptions.MYSQL) {
                sb.append("\tcd_smiles TEXT");
            } else if (dbmsType == DatabaseOptions.ACCESS) {
                sb.append("\tcd_smiles MEMO");
            } else {
                sb.append("\tcd_smiles " +
                          tc.getLocalTypeByCode(Types.VARCHAR));
                if (dbmsType == DatabaseOptions.ORACLE) {
                    sb.append("(" + DEFAULT_ORACLE_SMILES_LENGTH + ")");
                } else {
                    sb.append("(" + DEFAULT_SMILES_LENGTH + ")");
                }
            }
            sb.append(",\n");
        }
        sb.append("\tcd_formula " +
                  tc.getLocalTypeByCode(Types.VARCHAR) + "(" +
                  100 + ")");
        sb.append(",\n");
        sb.append("\tcd_sortable_formula " +
                  tc.getLocalTypeByCode(Types.VARCHAR) + "(" +
                  sortableFormulaLength+ ")");
	 sb.append(",\n");
        sb.append("\tcd_molweight " +
                  tc.getLocalTypeByCode(Types.DOUBLE));
        sb.append(",\n");
        sb.append("\tcd_hash " +
                  tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL" +
                  ",\n");
        sb.append("\tcd_flags " +
                  tc.getLocalTypeByCode(Types.VARCHAR) + "(" +
                  20 + ")");
        sb.append(",\n");
        sb.append("\tcd_timestamp " +
                  tc.getLocalTypeByCode(Types.TIMESTAMP) + " NOT NULL" +
                  ",\n");
        // Checked after most of the statement is built, so invalid counts throw before anything is
        // returned.
        if (options.fp_numberOfInts <= 0 ||
                options.fp_numberOfEdges <= 0 ||
                options.fp_numberOfOnes <= 0) {
            throw new IllegalArgumentException(
                    "fp_number options must be greater than 0 in StructureTableOptions");
        }
	// Structural keys add their own integer columns after the fingerprint ones. Example: 16
	// fingerprint ints plus a key configuration needing 3 ints gives cd_fp1 through cd_fp19.
	int fpCount = options.fp_numberOfInts; 
	if (options.structuralKeyConfig!=null) {
	    fpCount+=options.structuralKeyConfig.getNumberOfIntegersNeeded();
	}
        // Columns are numbered from 1; the separator goes before each column but the first because
        // the timestamp line already ended with ",\n".
        for (int i = 1; i <= fpCount; i++) {
            if (i > 1) {
                sb.append(",\n");
            }
            sb.append("\tcd_fp" + i + " " +
                      tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL");
        }

        {
            // Extra definitions are appended as given after the fingerprint columns. A comma is
            // added only when the trimmed text lacks one, so ", note VARCHAR(10)" and "note
            // VARCHAR(10)" give the same result.
            String extraCols = options.extraColumnDefinitions;
            if (extraCols != null) {
                extraCols = extraCols.trim();
                if (extraCols.length() > 0) {
                    if (!extraCols.startsWith(",")) {
                        sb.append(',');
                    }
                    sb.append(extraCols);
                }
            }
        }

        sb.append("\n)\n");
        // The MySQL storage engine clause is written only when a non-default table type is
        // requested.
        if (dbmsType == DatabaseOptions.MYSQL &&
                options.mysqlTableType != TableTypeConstants.MYSQL_DEFAULT_TABLE_TYPE) {
            sb.append("TYPE=");
            switch (options.mysqlTableType) {
                case TableTypeConstants.MYSQL_FORCE_INNO_DB:
                    sb.append("INNODB;");
                    break;
                case TableTypeConstants.MYSQL_FORCE_MYISAM:
                    sb.append("MyISAM;");
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Builds the two-column log table: an auto-increment update_id key and a 20-character
     * update_info. Access gets its own counter type in place of getAutoIncrementIntDefinition.
     * options may be null, in which case no MySQL engine clause is added.
     */
    private static String createCreateLogTableStatement(String tableName, DatabaseOptions dbOptions,
            Connection con, StructureTableOptions options) throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE ");
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");
        }
        sb.append("TABLE " + tableName + " (" +
                  "update_id" + " ");
	if (dbmsType==DatabaseOptions.ACCESS) {
	    sb.append("counter NOT NULL PRIMARY KEY");
	} else {
	    sb.append(getAutoIncrementIntDefinition(dbmsType,dbOptions,tc,tableName));
	}
        sb.append(", " + 
        	  "update_info" + " " +
                  tc.getLocalTypeByCode(Types.VARCHAR) + "(" +
                  20 + ") NOT NULL)");
        if (dbmsType == DatabaseOptions.MYSQL &&
                options != null && options.mysqlTableType != TableTypeConstants.MYSQL_DEFAULT_TABLE_TYPE) {
            sb.append(" TYPE=");
            switch (options.mysqlTableType) {
                case TableTypeConstants.MYSQL_FORCE_INNO_DB:
                    sb.append("INNODB;");
                    break;
                case TableTypeConstants.MYSQL_FORCE_MYISAM:
                    sb.append("MyISAM;");
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Builds CREATE INDEX <name>_hx on cd_hash. On PostgreSQL the schema part is dropped from the
     * index name only, e.g. s.mols gives "CREATE INDEX mols_hx ON s.mols (cd_hash)". Other systems
     * keep the full name in both places.
     */
    public static String createCreateIndexOnHashStatement(Connection con, String tableName) throws SQLException {
	String indexName = tableName; // Index name cannot contain schema name
	if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.POSTGRESQL) {
	    int dotPos = tableName.indexOf('.');
	    if (dotPos != -1) {
		indexName = tableName.substring(dotPos + 1);
	    }
	}
	StringBuffer sb = new StringBuffer();
	sb.append("CREATE INDEX " + indexName + "_hx ON " + tableName +
		" (" + "cd_hash" + ")");
	return sb.toString();
    }

    /**
     * Same naming rule as the hash index, with suffix _fx on cd_sortable_formula.
     */
    public static String createCreateIndexOnSortableFormulaStatement(Connection con, String tableName) throws SQLException {
	String indexName = tableName; // Index name cannot contain schema name
	if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.POSTGRESQL) {
	    int dotPos = tableName.indexOf('.');
	    if (dotPos != -1) {
		indexName = tableName.substring(dotPos + 1);
	    }
	}
	StringBuffer sb = new StringBuffer();
	sb.append("CREATE INDEX " + indexName + "_fx ON " + tableName +
		" (" + "cd_sortable_formula" + ")");
	return sb.toString();
    }

    /**
     * Runs one DDL or DML string through executeUpdate on a new Statement.
     */
    protected static void executeSql(Connection con, String sql)
            throws SQLException {
        Statement stmt = con.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();
    }

    /**
     * Same as the five-argument form with a start value of 1.
     */
    public static void decipherAndExecute(Connection con,String sqls, String tableName, String colName) throws SQLException {
	decipherAndExecute(con,sqls,tableName,colName,1);
    }
	

    /**
     * Fills the {TABLE}, {START_VALUE} and {COLUMN} placeholders, then runs each ";;"-separated
     * piece as its own statement. Null or blank input does nothing. Example: "CREATE SEQUENCE
     * {TABLE}_SQ;;DROP X" with table T runs "CREATE SEQUENCE T_SQ" and then "DROP X". A text
     * ending in ";;" runs no empty statement, because beginIndex then equals the length and the
     * loop stops.
     */
    public static void decipherAndExecute(Connection con,String sqls, String tableName, String colName, int startValue) throws SQLException {
	if (sqls == null || sqls.trim().equals("")) {
	    return;
	}
	sqls = StringUtil.replaceString(sqls, "{TABLE}", tableName);
	sqls = StringUtil.replaceString(sqls, "{START_VALUE}", startValue + "");
	sqls = StringUtil.replaceString(sqls, "{COLUMN}", colName + "");
	// To execute more SQLs, give them after eachother separated by ;; (like ";;"):
	String query = ";;";
	int beginIndex = 0;
	do {
	    int endIndex = sqls.indexOf(query, beginIndex);
	    if (endIndex == -1) {
		endIndex = sqls.length();
	    }
	    String sql = sqls.substring(beginIndex, endIndex);
	    executeSql(con,sql);
	    beginIndex = endIndex + query.length();
	} while (beginIndex < sqls.length());
    }    
    
    /**
     * Qualifies an unqualified name with a schema when the DBMS supports schemas in data
     * manipulation: on PostgreSQL the schema the name resolves to, elsewhere the connection's user
     * name. The qualified name is kept only if TableNames.isTable finds it; otherwise the bare
     * name stays. The result is then cased the way the DBMS stores identifiers. Example: "mols"
     * with user "u", table u.mols present, uppercase storage gives "U.MOLS".
     */
    public static String getTableNameWithSchema(Connection con, String tableName) throws SQLException {
	tableName=tableName.trim();
	if (tableName.indexOf('.')==-1
		&& con.getMetaData().supportsSchemasInDataManipulation()) {
	    String schemaPrefix = null;
	    if (DatabaseOptions.getDBMSType(con)==DatabaseOptions.POSTGRESQL) {
		schemaPrefix = TableInfo.getPgSchemaName(con, tableName);
		if (schemaPrefix == null) {
		    throw new SQLException("No schema name found. "
			    + "Please, contact support@vendor.example");
		}
	    } else {
		try {
		    schemaPrefix = con.getMetaData().getUserName().trim();
		} catch (Exception e) {}
	    }
	    
	    String fullName = tableName;
	    if (schemaPrefix != null) {
	        fullName = schemaPrefix + "." + fullName;
	    }
	    if (TableNames.isTable(con, fullName)) {
		tableName = fullName;
	    }
	}
	
	DatabaseMetaData dbmd = con.getMetaData();
	String tName;
	if (dbmd.storesUpperCaseIdentifiers()) {
	    tName = tableName.toUpperCase();
	} else if (dbmd.storesLowerCaseIdentifiers()) {
	    tName = tableName.toLowerCase();
	} else {
	    tName = tableName;
	}
	return tName;
    }
    
    /**
     * Resolves the name with PostgreSQL's regclass cast, which follows the search path, and
     * returns the namespace of that relation. A name that does not resolve makes the cast fail
     * with SQLException. No row gives null, and a second row throws.
     */
    public static String getPgSchemaName(Connection con, String tableName) throws SQLException {
	String sql = "SELECT nspname FROM pg_class c, pg_namespace n "+
    		 "WHERE relnamespace = n.oid AND " +
    		     "c.oid = (select ?::regclass::oid)";
	PreparedStatement stmt = con.prepareStatement(sql);
	try {
	    stmt.setString(1, tableName);
	    ResultSet rs = stmt.executeQuery();
	    if (!rs.next()) {
		return null;
	    }
	    String schemaPrefix = rs.getString(1).trim();
	    if (rs.next()) {
		// More than one schema name. To be on the safe side throw exception
		throw new SQLException("Too many schema names returned. "
			+ "Please, contact support@vendor.example");
	    }
	    return schemaPrefix;
	} finally {
	    stmt.close();
	}
    }
    
    /**
     * Records the new table's settings under table.<name>.* keys in the property table, clears any
     * update.<name>.* entries and stores the fingerprint parameters. The name is first passed
     * through getTableNameWithSchema, so the keys use the schema-qualified, case-adjusted form.
     * fp_numberOfInts * 32 turns an int count into bits, e.g. 16 ints give 512 bits.
     */
    private static void saveCreationProperties(ConnectionHandler conh,
            StructureTableOptions options) throws SQLException {
        Connection con = conh.getConnection();

	String tableName = getTableNameWithSchema(con,options.name);

        int structuralKeyColumnCount = 0;
        String structuralKeyConfig = null;
        if (options.structuralKeyConfig != null) {
            structuralKeyColumnCount = options.structuralKeyConfig.getNumberOfKeys();
            structuralKeyConfig = options.structuralKeyConfig.getConfig();
        }

	DatabaseProperties prop = new DatabaseProperties(conh);

	    // indexTable affects only the creation and validity timestamp keys; the remaining keys
	    // below use the table. prefix.
	    boolean indexTable = options.cartridgeIndexTable;
            setTableCreationTimestamp(conh, tableName,indexTable);
            resetTableValidityTimestamp(prop, tableName, indexTable);            
	    prop.setProperty("table." + tableName + ".version", "" + VersionInfo.JCHEM_TABLE_VERSION);
	    prop.setProperty("table." + tableName + ".standardizerConfig", options.standardizerConfig);
	    prop.setProperty("table." + tableName + ".absoluteStereo", "" + options.absoluteStereo);
	    prop.setProperty("table." + tableName + ".tableType", "" + options.tableType);
	    prop.setProperty("table." + tableName + ".tautomerDuplicateFiltering", "" + options.tautomerDuplicateChecking);
	    prop.setProperty("table." + tableName + ".JChemVersion", "" + VersionInfo.JCHEM_VERSION);
        
            saveChemTermColNamesAndExprs(conh, prop, tableName, options.chemTermColsConfig);

	    // Deletes update.<name>.* properties so that none from an earlier table of the same name
	    // remain.
	    String sql = "DELETE FROM " + conh.getPropertyTable() +
		" WHERE " + "prop_name" + " LIKE 'update." + tableName +
		".%'";
	    Statement stmt = con.createStatement();
	    stmt.executeUpdate(sql);
	    stmt.close();
	
	FingerprintHandler.save(conh, tableName,
		options.fp_numberOfInts * 32, options.fp_numberOfOnes,
		options.fp_numberOfEdges,
		structuralKeyColumnCount, structuralKeyConfig);
    }

    /**
     * Validates and stores each column-to-expression pair. Each column must be selectable from the
     * table and must not be a reserved name. Each expression must compile and give an accepted
     * value on a test molecule; only then is it stored with the column name uppercased. A null or
     * empty map does nothing. Validation stops at the first bad entry, and entries stored before
     * it stay stored.
     */
    public static void saveChemTermColNamesAndExprs(
            ConnectionHandler conh, DatabaseProperties prop,
            String tableName, Map chemTermColsCfg) throws SQLException {
        String colName = null;
        String expression = null;
        if(chemTermColsCfg == null || chemTermColsCfg.size() == 0 ) {
            return;
        }
        Iterator iter = chemTermColsCfg.keySet().iterator();
        try {
            Evaluator evaluator = new Evaluator();
            MolContext context = new MolContext();
            // A one-carbon molecule parsed from SMILES "C" is the sample input each expression is
            // evaluated on before it is saved.
            context.setMolecule(new MolHandler("C").getMolecule());
            while(iter.hasNext()) {
                colName = (String) iter.next();
                expression = (String) chemTermColsCfg.get(colName);
                String sql = "SELECT "+colName+" FROM " + tableName;
	        ResultSet rs = null;
                Statement stmt = conh.getConnection().createStatement();
                try {
                    rs = stmt.executeQuery(sql);
                } catch (SQLException sqlE) {
		    throw new IllegalArgumentException(
			"Column '"+colName+"' (to hold values for the Chemical Terms" + 
			" expression "+expression+") does not seem to exist.");
		} finally {
	            if (rs != null) {
		        rs.close();
		    }
		    stmt.close();
                }
                if(FieldInfo.isReservedColumnName(colName)) {
                    throw new IllegalArgumentException(
                        colName + " is name of a JChem table column "+
                        "reserved for internal use by JChem");
                }
                ChemJEP jep = evaluator.compile(expression, MolContext.class);
                UpdateHandler.checkChemTermColValue(jep.evaluate(context));

                prop.setChemTermForColumn(tableName, colName.toUpperCase(), expression);
            }
        } catch (ParseException pe) {
            // colName is still null only if the failure came before the first map entry was read.
            if(colName == null) {
               throw new RuntimeException(
                    "Error creating Evaluator instance: "  + pe.getMessage(),pe);
            }            
            throw new IllegalArgumentException(
                "Error while testing Chemical Terms '" + expression + "' for " +
                "column '" + colName + "': " + pe.getMessage(),pe);
        } catch(MolFormatException mfe) {
            // A failure to parse the sample molecule is rethrown unchecked with its message only.
            throw new RuntimeException(mfe.getMessage());
        } catch(IllegalArgumentException iae) {
            throw new IllegalArgumentException(
               "Error with Chemical Terms evaluation for column " +colName+
               ": " + iae.getMessage(),iae);
        }
    }

    /**
     * The log table is named <table>_UL, the same suffix deleteTable and hasLogTable use. On
     * InterBase the update_id generator is created separately, and only when trigger-based
     * auto-increment applies.
     */
    public static void createLogTable(Connection con,
                                      DatabaseOptions dbOptions,
                                      String tableName,StructureTableOptions options) throws SQLException {

	tableName=tableName.trim();
        String logTableName = tableName + "_UL";
        String sqlCreateLogTable =
            createCreateLogTableStatement(logTableName, dbOptions,con,options);
        executeSql(con, sqlCreateLogTable);
        if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.INTERBASE) {
            createTriggerIfNeeded(con,dbOptions, logTableName, "update_id");
        }
    }

    public static void createTable(ConnectionHandler conh,
            StructureTableOptions options) throws SQLException {
        createTable(conh, options, null);
    }

    /**
     * Creates the main and log tables, then indexes, triggers, the Oracle sequence and the stored
     * properties. A failure in the first phase is rethrown as SQLException with no cleanup; on
     * PostgreSQL in manual-commit mode the transaction is rolled back first. Any failure in the
     * second phase drops everything through deleteTable and is rethrown wrapped in
     * RuntimeException.
     */
    public static void createTable(ConnectionHandler conh,
            StructureTableOptions options,
            String createTableSQL)
            throws SQLException,LicenseException {
	if (options.tableType==3) {
	   checkLicense();
	}
	
	// Table type 1 needs a positive multiple of 16 ints: 16 ints at 32 bits each are 512 bits,
	// while 24 ints are rejected.
	if (options.tableType == 1 &&
                (options.fp_numberOfInts <= 0 ||
                options.fp_numberOfInts % 16 != 0)) {
            throw new IllegalArgumentException("Fingerprint length must be multiple of 16 integers (512 bits).");
        }

	DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
	Connection con = conh.getConnection();
	boolean isAutoCommit = con.getAutoCommit();
	int dbmsType = DatabaseOptions.getDBMSType(conh);
	// The trimmed name is written back into options, so the DDL builders and
	// saveCreationProperties all see the same name.
	options.name=options.name.trim();
	String tableName = options.name;
	if (dbmsType == DatabaseOptions.ACCESS && options.tableType == 3) {
	    throw new IllegalArgumentException("Markush table type is not allowed for Access dbms system");
	}
	// Create main table
        if (createTableSQL==null) {
	    createTableSQL = createCreateTableStatement(conh, options,dbOptions);
        }
        try {
    	    executeSql(con, createTableSQL);
	    createLogTable(con,dbOptions,options.name,options);
        } catch (SQLException e) {
            // PostgreSQL refuses further statements in a transaction after an error, so the
            // rollback makes the connection usable again.
            if (dbmsType == DatabaseOptions.POSTGRESQL && !isAutoCommit) {
                con.rollback();
            }
            throw e;
        }
	// Autocommit is on from here until the finally, so each index, trigger, sequence and property
	// write commits by itself; a failure therefore cannot be rolled back and is undone by
	// deleteTable instead.
	try {
	    // using nonTransactional connection
	    con.setAutoCommit(true);
	    // Create index for cd_hash
	    String sqlCreateIndexOnHash = createCreateIndexOnHashStatement(conh.getConnection(),tableName);
	    executeSql(con, sqlCreateIndexOnHash);
	    // Create index for cd_sortable_formula
	    String sqlCreateIndexOnSortableFormula = createCreateIndexOnSortableFormulaStatement(conh.getConnection(),tableName);
	    executeSql(con, sqlCreateIndexOnSortableFormula);

	    // Create trigger if needed
	    createTriggerIfNeeded(con,dbOptions,tableName, "cd_id");
	    
	    // Oracle gets an extra <table>_USQ sequence starting at 2; deleteTable drops it.
	    if (dbmsType == DatabaseOptions.ORACLE) {
		String sql =
		    "CREATE SEQUENCE " + tableName + "_USQ" + " " +
		    "INCREMENT BY 1 START WITH " + 2;
		Statement stmt = con.createStatement();
		stmt.execute(sql);
		stmt.close();
	    }
	    
	    saveCreationProperties(conh, options);
        } catch (Throwable ex) {
            ex.printStackTrace();
            try {
        	deleteTable(conh, tableName);
            } catch (Exception e) {
            }
        	throw new RuntimeException(ex);
        } finally {
	    // Returns a connection that was in manual-commit mode to that mode; one that was already
	    // in autocommit stays there.
	    if (!isAutoCommit) {
                con.setAutoCommit(false);
	    }
	}
    }

    /**
     * Acts only when the DBMS auto-increments through a trigger. Oracle gets a sequence <table>_SQ
     * and a trigger; InterBase gets a generator GEN_<table>_<column>; other systems run the
     * trigger SQL configured in DatabaseOptions. Placeholders are filled by decipherAndExecute
     * with a start value of 1.
     */
    public static void createTriggerIfNeeded(Connection con,DatabaseOptions dbOptions, String tableName, String column) throws SQLException {
	if (dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
	    try {
            	int dbmsType = DatabaseOptions.getDBMSType(con);
            	String sql;
            	if (dbmsType == DatabaseOptions.ORACLE) {
            	    // The ";;" splits the sequence and trigger into separate statements. On insert
            	    // a null id takes NEXTVAL, and an explicit id above the current value advances
            	    // the sequence up to it so later generated ids come after it. Example: current
            	    // 5, explicit id 8: NEXTVAL returns 6, 7 and 8, so the next generated id is 9.
            	    // Changing the id on update raises application error -20000.
            	    sql =
			"CREATE SEQUENCE {TABLE}_SQ\n" +
			"INCREMENT BY 1 START WITH {START_VALUE};;\n" +
			"\n" +
			"CREATE TRIGGER {TABLE}_TR\n" +
			"   BEFORE INSERT OR UPDATE ON {TABLE}\n" +
			"   FOR EACH ROW\n" +
			"   DECLARE\n" +
			"       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n" +
			"       ICURRENT {TABLE}.{COLUMN}%TYPE;\n" +
			"       CANNOT_CHANGE_VALUE EXCEPTION;\n" +
			"   BEGIN\n" +
			"       IF INSERTING THEN\n" +
			"           IF :NEW.{COLUMN} IS NULL THEN\n" +
			"               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
			"               :NEW.{COLUMN} := ICOUNTER;\n" +
			"           ELSE\n" +
			"               BEGIN\n" +
			"                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n" +
			"               EXCEPTION\n" +
			"                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n" +
			"                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n" +
			"               END;\n" +
			"               IF :NEW.{COLUMN} > ICURRENT THEN\n" +
			"                   LOOP\n" +
			"                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
			"                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n" +
			"                   END LOOP;\n" +
			"               END IF;\n" +
			"           END IF;\n" +
			"       END IF;\n" +
			"       IF UPDATING THEN\n" +
			"           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n" +
			"               RAISE CANNOT_CHANGE_VALUE;\n" +
			"           END IF;\n" +
			"       END IF;\n" +
			"   EXCEPTION\n" +
			"       WHEN CANNOT_CHANGE_VALUE THEN\n" +
			"           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n" +
			"   END;\n";
            	} else if (dbmsType == DatabaseOptions.INTERBASE) {
            	    sql = "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
            	} else {
            	    sql = dbOptions.autoIncrementTriggerCreation;
		}
        	decipherAndExecute(con,sql,tableName, column);
            } catch (SQLException e) {
		// Prints a notice and rethrows the same exception unchanged.
		System.err.println("Auto-increment trigger creation failed");
		throw e;
            }
        }
    }

    /**
     * Drops descriptor tables, the trigger, the Oracle _USQ sequence, the log table with its
     * InterBase generator, the main table, the table.* and update.* properties, and on PostgreSQL
     * the serial sequence. Each step before the main drop only records an error message and
     * continues. A failed main drop propagates, leaving the properties in place and the collected
     * messages unprinted.
     */
    public static void deleteTable(ConnectionHandler conh, String tableName)
            throws SQLException {
        Connection con = conh.getConnection();
        String propertyTableName = conh.getPropertyTable();
        boolean isAutoCommit = con.getAutoCommit();
        String errorText = "";
        try {
            // Autocommit on, so each drop commits separately and a later failure does not undo
            // earlier steps.
            con.setAutoCommit(true);
            try {
                MDTableHandler mdth = new MDTableHandler(conh, tableName);
                String[] mdTables = mdth.getMDTables();
                for (int x = 0; x < mdTables.length; x++) {
                    DBUtil.dropTable(con, mdTables[x]);
                }
	    } catch (SQLException e) {
		errorText+="Descriptor table cleanup failed for table "+tableName+" .\n";
	    }
	    try {
		cleanupTrigger(conh, tableName,"cd_id");
	    } catch (Exception ex) {
		errorText+="Trigger cleanup failed for table "+tableName+" .\n";
	    }
            try {
		int dbmsType = DatabaseOptions.getDBMSType(conh);
		if (dbmsType == DatabaseOptions.ORACLE) {
		    String sql = "DROP SEQUENCE " + tableName + "_USQ";
		    Statement stmt = con.createStatement();
		    stmt.execute(sql);
		    stmt.close();
		}
	    } catch (Exception ex) {
		errorText+="Sequence cleanup failed for table "+tableName+" .\n";		
	    }
	    try {
		String logTableName = tableName + "_UL";
		DBUtil.dropTable(con, logTableName);
		if (DatabaseOptions.getDBMSType(con)==DatabaseOptions.INTERBASE) {
		    cleanupTrigger(conh, logTableName, "update_id");
		}
	    } catch(Exception e) {
    		errorText+="Log table cleanup failed for table "+tableName+" .\n";	    	    
	    }
	    // Drop the table (if this fails, the cleanup above is in vain)
	    DBUtil.dropTable(con, tableName);
	    if (errorText!=null && errorText.length()>0) {
		System.err.println(errorText);
	    }
            // Clean up properties as late as possible.
            String sql = "DELETE FROM " + propertyTableName +
                         " WHERE " + "prop_name" +
                         " LIKE 'table." + tableName + ".%'";
            Statement stmt = con.createStatement();
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
            sql = "DELETE FROM " + propertyTableName +
                  " WHERE " + "prop_name" +
                  " LIKE 'update." + tableName + ".%'";
            stmt = con.createStatement();
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
            // serial columns create a <table>_cd_id_seq sequence; dropping it is attempted and any
            // error ignored, since the table drop may already have removed it.
            if (DatabaseOptions.getDBMSType(con)==DatabaseOptions.POSTGRESQL) {
        	try {
            	    Statement s = con.createStatement();
            	    s.executeUpdate("drop sequence "+tableName+"_cd_id_seq");
            	    s.close();
        	} catch (SQLException ignore) {}
            }           
            
        } finally {
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
        }
    }
    
    /**
     * Returns the version string stored at creation, or an empty string instead of null when none
     * is recorded.
     */
    public static String getJChemVersion(ConnectionHandler ch, String tableName) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch);
        String version=dp.getProperty("table." + tableName + ".JChemVersion");
        if (version==null) {
            version="";
        }
	return version;
    }

    /**
     * Same as the three-argument form with the table. prefix.
     */
    public static int getTableVersion(ConnectionHandler ch,
				      String tableName) throws SQLException {
	return getTableVersion(ch, tableName, false);
    }
    
    /**
     * Returns -1 when no version property is stored; a stored value that is not an integer throws
     * NumberFormatException.
     */
    public static int getTableVersion(ConnectionHandler ch,
				      String tableName,
				      boolean indexTable) throws SQLException {
	DatabaseProperties dp = new DatabaseProperties(ch);
	String prefix=indexTable?"idxtable.":"table.";
	String versionString=dp.getProperty(prefix + tableName + ".version");
	int version=0;
	if(versionString==null) {
	    // no version property stored
	    version = -1;
	} else {
	    version=Integer.parseInt(versionString);
	}
	return version;
    }
    
    /**
     * Returns the stored validity timestamp text, or whatever the property reader returns when
     * none is stored.
     */
    public static String getTableValidityTimestamp(DatabaseProperties dbProp,
                                          String tableName,
                                          boolean indexTable) throws SQLException {
	String prefix = indexTable ? "idxtable." : "table.";
        return dbProp.getProperty(prefix + tableName + ".validityTimestamp");
    }
    
    /**
     * Stores the current time in java.sql.Timestamp text form; callers holding an earlier value
     * can compare it with checkTimeStamp.
     */
    public static void resetTableValidityTimestamp(DatabaseProperties dbProp,
                                          String tableName,
                                          boolean indexTable) throws SQLException {
	String prefix = indexTable ? "idxtable." : "table.";
        String timeString = new java.sql.Timestamp(System.currentTimeMillis()).toString();
        dbProp.setProperty(prefix + tableName + ".validityTimestamp", timeString);
    }

    /**
     * Stores the creation time in the same text form, under the prefix chosen by indexTable.
     */
    public static void setTableCreationTimestamp(ConnectionHandler ch,
            String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch);
        String prefix = indexTable ? "idxtable." : "table.";
        String timeString = new java.sql.Timestamp(System.currentTimeMillis()).toString();
        dp.setProperty(prefix + tableName + ".creationTime", timeString);
    }
    
    /**
     * Null-tolerant equality: two nulls are equal, a single null is not, and otherwise
     * String.equals decides.
     */
    public static final boolean checkTimeStamp(String s1, String s2){
        if (s1 == null) {
            if (s2 == null) {
                return true;
            } else {
                return false;
            }
        }
        if (s2 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    public static String getStandardizerConfig(ConnectionHandler ch,
					      String tableName) throws SQLException {
	return getStandardizerConfig(ch, tableName, false);
    }
    
    /**
     * Returns the stored standardizer XML; a table without one yields the property reader's result
     * for a missing key, which getStandardizers treats as null.
     */
    public static String getStandardizerConfig(ConnectionHandler ch,
					      String tableName,
					      boolean indexTable) throws SQLException {
	DatabaseProperties dp = new DatabaseProperties(ch);
	String prefix = indexTable ? "idxtable." : "table.";
	String propName = prefix + tableName + ".standardizerConfig";
	return dp.getProperty(propName);
    }	    

    public static Standardizer getStandardizer(ConnectionHandler ch,
			String tableName)
		    throws SQLException, StandardizerException {
	return getStandardizer(ch, tableName, false);
    }

    
    /**
     * Takes the first element of a one-element array from getStandardizers.
     */
    public static Standardizer getStandardizer(ConnectionHandler ch,
			String tableName, boolean indexTable)
		    throws SQLException, StandardizerException {
	return getStandardizers(ch, tableName, indexTable, 1)[0];
    }

    /**
     * Builds count separate Standardizer instances from one configuration, falling back to the
     * default configuration when none is stored. A count of 0 returns an empty array, and a
     * negative count throws NegativeArraySizeException.
     */
    public static Standardizer[] getStandardizers(ConnectionHandler ch,
			String tableName, boolean indexTable, int count)
		    throws SQLException, StandardizerException {
	Standardizer[] standardizers = new Standardizer[count];
	String standardizerConfig = getStandardizerConfig(ch, tableName, indexTable);
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("standardizerConfig="+standardizerConfig);
	}	
	for (int x = 0; x < count; x++) {
	    if (standardizerConfig != null) {
		standardizers[x] = new Standardizer(standardizerConfig);
	    } else {
		standardizers[x] = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
	    }
	}
	return standardizers;
    }

    /**
     * With a standardizer, optionals selects the "target" group; otherwise the "query" group is
     * used with explicit hydrogen removal switched off, so explicit hydrogens in a query remain.
     * These group settings stay on the Standardizer after the call. Without a standardizer the
     * molecule is always aromatized, and for targets hydrogens are first made implicit.
     * SearchException is rethrown unchecked.
     */
    public static void standardize(Molecule mol, Standardizer standardizer,boolean optionals) {
	if (standardizer != null) {
	    try {
		if (optionals) {
		    standardizer.setActiveGroup("target");
		} else {
		    standardizer.setActiveGroup("query");
		    standardizer.setInactiveTasks("removeexplicith");
		}
		standardizer.standardize(mol);
	    } catch (SearchException e) {
		throw new RuntimeException(e);
	    }
	} else {
	    if (optionals) {
		mol.implicitizeHydrogens(0);
	    }
	    mol.aromatize();
	}
    }
        

    /**
     * Standardizes the molecule held by the handler in place, with the same rules as the Molecule
     * form.
     */
    public static void standardize(MolHandler mh, Standardizer standardizer,boolean optionals) {
	Molecule mol = mh.getMolecule();
	standardize(mol,standardizer,optionals);
    }

    /**
     * Reverses createTriggerIfNeeded under the same conditions. Oracle drops <table>_TR and
     * <table>_SQ; InterBase deletes the generator's row from the RDB$GENERATORS system table;
     * other systems run the configured cleanup SQL.
     */
    private static void cleanupTrigger(ConnectionHandler conh, String tableName,String columnName) throws SQLException {
	Connection con = conh.getConnection();
	DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
	if (dbOptions.isAutoIncrementProperty) {
	    if (dbOptions.isAutoIncrementByTrigger) {
		String sql;
		int dbmsType = DatabaseOptions.getDBMSType(con);
		if (dbmsType==DatabaseOptions.ORACLE) {
		    sql="DROP TRIGGER {TABLE}_TR;;\n" +
			"DROP SEQUENCE {TABLE}_SQ\n";
		} else if (dbmsType == DatabaseOptions.INTERBASE) {
		    sql = "DELETE FROM RDB$GENERATORS\n" +
                          " WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";
		} else {
		    sql = dbOptions.autoIncrementTriggerCleanup;
		}
		decipherAndExecute(con,sql,tableName,columnName);
	    }
	}
    }

    /**
     * Uses the same zero-row query as the constructor and compares names without case; JDBC column
     * indexes start at 1, hence x+1.
     */
    public static boolean containsColumn(ConnectionHandler conh,String tName,String colName) throws SQLException{
	Connection con = conh.getConnection();
	String sql = "SELECT * from " + tName + " where 1=2";
	Statement stmt = con.createStatement();
	ResultSet rs = stmt.executeQuery(sql);
	ResultSetMetaData rsmd = rs.getMetaData();
	int count=rsmd.getColumnCount();
	boolean found=false;
	for (int x=0;x<count;x++) {
	    String name=rsmd.getColumnName(x+1);
	    if (name.equalsIgnoreCase(colName)) {
		found=true;
		break;
	    }
	}
	rs.close();
	stmt.close();
	return found;
    }

    /**
     * Selects zero rows from <table>_UL and treats any SQLException as the log table being absent.
     */
    public static boolean hasLogTable(ConnectionHandler conh,String tName) throws SQLException {
	Connection con = conh.getConnection();
	String logTableName=tName+"_UL";
	String sql = "SELECT * from " + logTableName + " where 1=2";
	Statement stmt = con.createStatement();
	boolean success=true;
	try {	
	    stmt.executeQuery(sql);
	} catch (SQLException e) {
	    success=false;
	}
	stmt.close();	
	return success;
    }
}
