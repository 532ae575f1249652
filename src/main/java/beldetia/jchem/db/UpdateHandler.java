package beldetia.jchem.db;

import beldetia.calculations.ElementalAnalyser;
import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MdlCompressor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.util.ArrayTools;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;
import beldetia.util.cache.ChemJepCacheMolContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * This class is for maintaining structure tables. It can perform
 * insert / update / delete statements and can create / delete
 * structure tables.
 * <br>
 * See online help for more information.
 */
public class UpdateHandler extends ErrorHandler implements TableTypeConstants {
    /**
     * Update mode.
     */
    static public final int UPDATE = 0;
    /**
     * Insert mode.
     */
    static public final int INSERT = 1;
    /**
     * Insert with ID: means that the ID is set with the
     * setID method rather than chosen by the insert handler.
     */
    static public final int INSERT_WITH_ID = 2;

    /**
     * Mode of the UpdateHandler.
     */
    int mode;

    /**
     * the fourth parameter: other columns (name, age, etc), separated by comma (,), '\n' or space
     */
    String additionalColumnsString = null;
    /**
     * Number of fingerprint bits.
     */
    int numberOfBits;

    /**
     * Basic structure key columns in cd_fp
     */
    int numberOfStrucFPCols;

    /**
     * Structural keys used for the fingerprint
     */
    String structuralKeys;

    /**
     * Extended structure key columns in cd_fp
     */
    int numberOfCFpCols;

    /**
     * Number of ones in the cd_fp
     */
    int numberOfOnes;
    /**
     * Number of edges in the cd_fp
     */
    int numberOfEdges;

    /**
     * Calculates the fingerprint
     */
    CombinedFingerprint cfp = null;

    /**
     * Database options, retrieved from the database
     */
    DatabaseOptions dbOptions;

    /**
     * Connection handler
     */
    ConnectionHandler conh;
    /**
     * The database connection, taken from the connection handler.
     */
    Connection con;
    /**
     * The table this object updates / inserts / deletes from
     */
    String tableName;
    /**
     * The molecule parsed from the structure.
     */
    Molecule mol = null;
    /**
     * The structure source of the molecule.
     * It can be e.g. a MOL structure or an SDF record
     */
    byte[] structure;
    /**
     * The SMILES/SMARTS calculated from the structure.
     */
    String smiles;
    /**
     * The formula of the molecule.
     */
    String formula;

    /**
     * Sortable formula of the molecule.
     */
    String sortableFormula;

    /**
     * The molweight of the molecule.
     */
    Double molWeight;
    /**
     * Fingerprint, used in the fingerprint table.
     */
    int[] fingerprint;
    /**
     * Hash code, used in the hash table.
     */
    int hash;

    /**
     * Flags
     */
    String flags;

    Molecule genericTautomer;

    boolean isMarkush = false;

    boolean noRingInfoInFP = false;

    boolean reactionMappingIncomplete = false;

    byte[] markushData = null;

    Supergraph superGraph = null;

    /**
     * Hash code generator.
     */
    HashCode hc = new HashCode();

    /**
     * user variable 
     */
    ArrayList additionalColumns = new ArrayList();
    /**
     * prepared statement.
     */
    PreparedStatement pstmt = null;
    /**
     * Number of executed inserts / updates.
     */
    private int counter = 0;

	/**
     * The maximum cd_id in the table. Used only if mode is INSERT,
     * and the CD_ID is auto increment is false.
     */
    int max = 0;
    /**
     * If set to true, then always a new prepared statement is created,
     * even if the active fields are the same.
     */
    boolean alwaysCreateNew = false;

    long totalMemoryAt1000 = 0;
    /**
     * Spoiled max: Cycle of calculate max / insert.
     * used for multi user environment.
     */
    boolean spoiledMax = false;

	private int lastId = 0;
	private String timeStamp = null;
	private boolean regenerateMode = false;
    private String inputFormat = null;
    private RowData rowData = null;
    private ArrayList bigLOBs;

    private ActiveFieldList activeFieldList;
	private ActiveFieldList lastActiveFieldList;
	private int tableType = 0;
    private boolean tautomerDuplicateSearch = false;
	
	static final char FLAG_MARKUSH = 'm';
	static final char FLAG_NO_RING_INFO_IN_FP = 'r';
	static final char FLAG_CHIRAL = 'c';
	static final char FLAG_REACTION_MAPPING_INCOMPLETE = 'i';

	
	/**
	 * Generates Elemental Formula strings (normal and sortable)
	 */
	private ElementalAnalyser elemanal = null;
	/**
	 * Minimum digits of the molecular formula in a sortable form,
	 * if there are no more digits.
	 */
	private static final int SORTABLE_FORMULA_MIN_DIGITS = 5;
	private boolean cartridgeMode;
	private String indexedTable;
	private String indexedColumn;
    private boolean firstExecuteCall = true;
	private boolean inputMoleculeSet = false;
    private boolean structureSourceSet = false;

    class Field {
        String name;
        int type;
        Object value;
        boolean bigLOB;
        public int forcedType;
    }

	/**
	 * List of active fields for the insert / update prepared statement.
	 */
	class ActiveFieldList extends ArrayList {
		/**
		 * Adding the same Field twice would emit the column twice in the SQL and misalign the
		 * parameter positions, so it is rejected.
		 */
		public boolean add(Object o) {
			if (this.contains(o)) {
				throw new IllegalArgumentException("Error: attempted to add a field twice to active field list: " + ((Field) o).name);
			}
			return super.add(o);
		}
	}

    class AdditionalColumn {
        String name;
        int forcedType = 0;
        Object value = null;
    }


    /**
     * The columns of the table. The prepared statement
     * is not closed, if it is used with the same active fields again.
     */
    Field[] fields = null;
    /**
     * Database type.
     * 0:unknown, 1:oracle, 2:ms sql server, 3:mysql
     */
    int dbms = 0;
    /**
     * If this field is set to true, then the program will
     * allow the insertion of empty structures.
     */
    boolean emptyStructuresAllowed = false;
    /**
     * Additional descriptors to set.
     */
    String[] descriptorNames = null;


	/**
	 * if the mode is not insert, the cd_id is filled with this value.
	 */
	int cd_id = 0;
	/**
     * Row id, used in cartridge mode.
     */
	String rowID = null;

	/**
	 * Maximum length of cd_smiles. A SMILES longer than this
	 * is not stored.
	 */
	int smilesLength = 254;

	/**
	 * Standardizer, used to standardize the molecules before
	 * substructure search.
	 */
	Standardizer standardizer = null;

    private PreparedStatement lastIdPrepStmt = null;
    private JChemSearch jcsearch = null;
    private boolean duplicateFiltering = false;

    private boolean setChiralFlag = false;

    /**
     * Import is disabled, but hash code and fingerprint
     * is generated. Used to have more threads creating these values.
     */
    private boolean doNotImport = false;
    /**
     * Standardisation of the molecule before structure or substructure
     * search based on the table property settings
     */
	private boolean standardize = true;

	/**
	 * If true, Chemical Terms errors are reported and the column is set to null.
	 */
	private boolean ignoreCTErrors = false;
	/**
	 * Possibility to pass a "manually" processed {@link Molecule} 
	 */
	private Molecule inputMol = null;
	/**
	 * Chemical Terms column configuration (key: column name, value: expression)
	 * Can be null, if there are no Chemical Terms columns in the table
	 */
	private Map chemTermColCfg;
	/**
	 * Calculated values of the Chemical Terms columns for the molecule which is
	 * handled by the {@link UpdateHandler}.
	 */
	private Map chemTermColValues;

	private MolContext molContext = new MolContext();


    public UpdateHandler() {
    }

    /**
     * Creates a new UpdateHandler object. The column information
     * is loaded from the database.
     * @param con    The database connection used to connect to the database.
     * @param mode   Can be either UPDATE, INSERT or INSERT_WITH_ID.
     * In insert with ID mode the CD_ID needs to be set with the
     * setID function.
     * @param tableName The table this object updates / inserts / deletes from
     * @param additionalColumns the other columns (name, age, etc). Can be empty string or null.
     */
    public UpdateHandler(Connection con, int mode, String tableName, String additionalColumns) throws SQLException, PropertyNotSetException {
        ConnectionHandler conh = new ConnectionHandler();
        conh.setConnection(con);
        conh.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        this.mode = mode;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumns;
        initFields();
    }

    /**
     * Creates a new UpdateHandler object. The column information
     * is loaded from the database.
     * @param conh    The database connection used to connect to the database.
     * @param mode   Can be either UPDATE, INSERT or INSERT_WITH_ID.
     * In insert with ID mode the CD_ID needs to be set with the
     * setID function.
     * @param tableName The table this object updates / inserts / deletes from
     * @param additionalColumns the other columns (name, age, etc). Can be empty string or null.
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns) throws SQLException, PropertyNotSetException {
        this.mode = mode;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumns;
        initFields();
    }

    /**
     * Creates a new UpdateHandler, which is specific to a cartridge
     * database engine. 
     * 
     * @param conh    The database connection used to connect to the database.
     * @param mode   Can be either UPDATE, INSERT or INSERT_WITH_ID.
     * In insert with ID mode the CD_ID needs to be set with the
     * setID function.
     * @param tableName The table this object updates / inserts / deletes from
     * @param additionalColumns the other columns (name, age, etc). Can be empty string or null.
     * @param indexedTable
     * @param indexedColumn
     * @throws SQLException
     * @throws PropertyNotSetException
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns, String indexedTable, String indexedColumn) throws SQLException, PropertyNotSetException {
        this(conh, mode, tableName, additionalColumns, false, indexedTable, indexedColumn);
    }

    /**
     * Package private, not for public usage
     * 
     * @param conh    The database connection used to connect to the database.
     * @param mode   Can be either UPDATE, INSERT or INSERT_WITH_ID.
     * In insert with ID mode the CD_ID needs to be set with the
     * setID function.
     * @param tableName The table this object updates / inserts / deletes from
     * @param additionalColumns the other columns (name, age, etc). Can be empty string or null.
     * @param regenerateMode Regenerated table. 
     * @throws SQLException Problem with the database, e.g. table does not exist.
     * @throws PropertyNotSetException
     */
    UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns, boolean regenerateMode, String indexedTable, String indexedColumn) throws SQLException, PropertyNotSetException {
        this.mode = mode;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumns;
        this.regenerateMode = regenerateMode;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        checkCartridgeMode(indexedTable, indexedColumn);
        initFields();
    }

    private void checkCartridgeMode(String indexedTable, String indexedColumn) {
		if (indexedTable != null && indexedColumn == null
				|| indexedTable == null && indexedColumn != null) {
			throw new IllegalArgumentException(
					"indexedTable=" + indexedTable
					+ ", indexedColumn=" + indexedColumn
					+ ". Both indexedTable and indexedColumn "
					+ "must either be null or not null.");
		}
		cartridgeMode = indexedTable != null;
	}

    /**
     * Initializes the handler after creation with the default constructor.
     * 
     * @param conHandler
     * @param mode
     * @param tableName
     * @param additionalColumns
     * @throws SQLException
     * @throws PropertyNotSetException
     */
    public void init(ConnectionHandler conHandler, int mode, String tableName, String additionalColumns) throws SQLException, PropertyNotSetException {
        this.mode = mode;
        this.conh = conHandler;
        this.con = conHandler.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumns;
        initFields();
    }

    /**
     * Same as init, but does not throw exceptions; the error is
     * stored in the exception field.
     */
    public void init_CISSNE(ConnectionHandler conHandler, int mode, String tableName, String additionalColumns) {
        try {
            init(conHandler, mode, tableName, additionalColumns);
        } catch (Throwable e) {
            exception = e;
        }
    }

    /**
     * Finds out what kind of table is favourable to store a structure. For a
     * molecule a regular table is good, but a reaction table can also save the data.
     */
    public static int getPreferredTableType(Molecule m) {
        final boolean isReaction = m.isReaction();
        final boolean isMarkush = Supergraph.isMarkushMolecule(m);
        final boolean canBeSupergraph = Supergraph.canSupergraphCreated(m);
        final boolean isQuery = m.isQuery();
        int type;
        if (isReaction) {
            if (isQuery || isMarkush) {
                type = 2; // query reaction
            } else {
                type = 1; // reaction
            }
        } else {
            if (isMarkush && canBeSupergraph) {
                type = 3; // Markush
            } else if (isQuery) {
                type = 4; // enumerable query
            } else {
                type = 0; // ordinary
            }
        }
        return type;
    }

    /**
     * Indicates whether a Molecule can be inserted in a table with
     * given type.
     * 
     * @param m Molecule (structure)
     * @param tableType One of the types: <p>ordinary (= 0), <p>reaction (= 1), <p>query reaction (= 2), 
     *        <p>Markush (= 3), <p>enumerable query (= 4)
     */
    public static boolean isInsertable(Molecule m, int tableType, boolean isEmptyStructuresAllowed) {
        String error = testIfInsertable(m, tableType, null, isEmptyStructuresAllowed);
        return error == null;
    }

    void initFields() throws SQLException, PropertyNotSetException {
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
        if (this.additionalColumnsString == null) {
            this.additionalColumnsString = "";
        }
        dbms = DatabaseOptions.getDBMSType(con);
        timeStamp = DatabaseOptions.getTimestamp(dbms);
        DatabaseProperties dbProp = new DatabaseProperties(conh, cartridgeMode);
        tableType = dbProp.getTableType(tableName);
        tautomerDuplicateSearch = dbProp.isTautomerDuplicateFilteringEnabled(tableName);
        if (tableType != TABLE_TYPE_QUERY_STRUCTURES) {
            this.smilesLength = getSmilesSize(con, tableName);
        }
        dbOptions = DatabaseOptions.getFromDatabase(conh);
        try {
            standardizer = getStandardizer();
        } catch (UpdateHandlerException e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
        numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, cartridgeMode);
        numberOfStrucFPCols = FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, cartridgeMode);
        structuralKeys = FingerprintHandler.getStructuralKeys(conh, tableName, cartridgeMode);
        // Integer.MIN_VALUE means the table has no fingerprint properties.
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new SQLException(
                "No fingerprint information for " + tableName + "\n" +
                " Run \"jcman -t\" or check the JChemProperties table" +
                " for structure tables");
        }
        numberOfCFpCols = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
        numberOfOnes = FingerprintHandler.getNumberOfOnes(conh, tableName, cartridgeMode);
        numberOfEdges = FingerprintHandler.getNumberOfEdges(conh, tableName, cartridgeMode);
        try {
            cfp = new CombinedFingerprint(numberOfStrucFPCols, structuralKeys, standardizer, numberOfCFpCols, numberOfEdges, numberOfOnes, tableType == TABLE_TYPE_REACTIONS);
        } catch (IOException e) {
            e.printStackTrace();
            cfp = null;
        }
        int regen = RegenerationChecker.isRegenerationNeeded(tableName, new DatabaseProperties(conh, cartridgeMode));
        // Obsolete data blocks only INSERT, while newer data blocks every mode.
        if (regen == 1)
            if(mode==INSERT)
                throw new SQLException("The structure table contains obsolete data. Please regenerate the table.");
        if (regen == 2)
            throw new SQLException("The structure table contains newer data version that this program version can handle. Please use a later version.");
        StringTokenizer st = new StringTokenizer(this.additionalColumnsString, " ,\n");
        while (st.hasMoreTokens()) {
            AdditionalColumn addCol = new AdditionalColumn();
            addCol.name = st.nextToken().toUpperCase();
            additionalColumns.add(addCol);
        }
        initChemTermColumns();
        getFieldsFromDB();
        getMolecularDescriptorNames();
    }

    private void getMolecularDescriptorNames() throws SQLException {
		if (!cartridgeMode) {
			MDTableHandler mdth = new MDTableHandler(conh, tableName);
			descriptorNames = mdth.getMolecularDescriptors();
			if (mode == INSERT || mode == INSERT_WITH_ID) {
				ArrayList descriptors = new ArrayList();
				for (int x = 0; x < descriptorNames.length; x++) {
					String name = descriptorNames[x];
					if (mdth.getMDUpdateOnInsert(name)) {
						descriptors.add(name);
					}
				}
				descriptorNames = new String[descriptors.size()];
				for (int x = 0; x < descriptorNames.length; x++) {
					descriptorNames[x] = (String) descriptors.get(x);
				}
			}
		} else {
			descriptorNames = new String[] {};
		}
	}

    private void getFieldsFromDB() throws SQLException {
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName +
                    " WHERE cd_id=0");
        ResultSetMetaData rmd = rs.getMetaData();
        int cols = rmd.getColumnCount();
        fields = new Field[cols];
        for (int i = 0; i < cols; i++) {
            Field field = new Field();
            field.name = rmd.getColumnName(i+1).toUpperCase();
            field.type = rmd.getColumnType(i+1);
            fields[i] = field;
        }
        rs.close();
        stmt.close();
    }

	/**
     * Gets the maximum cd_id from the table. It is used for the cd_id generator
     * when it is used in insert mode. The "max" variable is set to the current
     * max. The CD_ID field is set to max+1.
     */
    void readMax() throws SQLException {
        max = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");
        sb.append("MAX(");
        sb.append("cd_id");
        sb.append(")");
        sb.append(" FROM ");
        sb.append(tableName);
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sb.toString());
        try {
            rs.next();
            max = rs.getInt(1);
            fields[0].value = new Integer(max+1);
        } finally {
            rs.close();
            stmt.close();
        }
    }

    int getMax() throws SQLException {
        int max = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");
        sb.append("MAX(");
        sb.append("cd_id");
        sb.append(")");
        sb.append(" FROM ");
        sb.append(tableName);
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sb.toString());
        try {
            rs.next();
            max = rs.getInt(1);
        } finally {
            rs.close();
            stmt.close();
        }
        return max;
    }

	private void initChemTermColumns() throws SQLException {
		DatabaseProperties dbProps = new DatabaseProperties(conh, cartridgeMode);
		String[] ctColNames = dbProps.getChemTermColumns(tableName);
		if (ctColNames != null && ctColNames.length != 0) {
			this.chemTermColCfg = new HashMap();
			for (int i=0; i<ctColNames.length; i++) {
    			String colName = ctColNames[i];
    			for (int x=0; x<additionalColumns.size(); x++) {
    				AdditionalColumn addCol = (AdditionalColumn) additionalColumns.get(x);
    				// Chemical Terms columns are filled automatically, so they cannot also be
    				// listed as user columns.
    				if (addCol.name.equals(colName.toUpperCase())) {
							throw new IllegalArgumentException("additionalColumnsString cannot contain columns which will be assigned pre-computed values based on Chemical Terms expressions. (Offending column name: "+colName+".)");
    				}
    			}
    		}
			try {
	    		for (int i=0; i<ctColNames.length; i++) {
	    			String colName = ctColNames[i];
	    			String expression = dbProps.getChemTermForColumn(tableName, colName);
	        		// Each expression is parsed once here so that syntax errors fail at
	        		// construction, and the parser is returned to the cache.
	        		ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
	        		ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
	        		this.chemTermColCfg.put(colName, expression);
	    		}
			} catch (ParseException parseException) {
    			throw new IllegalArgumentException("An exception occurred while initializing Chemical Term expressions: "+parseException.getMessage());
    		} catch (Exception e) {
            	throw new IllegalArgumentException("An exception occurred while initializing Chemical Term expressions: "+e.getMessage());
            }
        }
	}

    PreparedStatement getPstmtForUpdate() throws SQLException {
        StringBuffer sb = new StringBuffer(1000);
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET \n");
        int count = 0;
        for (int x=0; x<activeFieldList.size(); x++) {
            Field field = (Field) activeFieldList.get(x);
            if (count++ != 0) {
                sb.append(",\n");
            }
            sb.append(field.name);
            if (field.name.equals("CD_TIMESTAMP"))
                sb.append("="+timeStamp);
            else
                sb.append("=?");
        }
        sb.append("\n WHERE cd_id=?");
        return con.prepareStatement(sb.toString());
    }

    PreparedStatement getPstmtForInsert() throws SQLException {
		StringBuffer sb = new StringBuffer(1000);
		sb.append("INSERT INTO ");
		sb.append(tableName);
		sb.append(" (\n");
		String values = "";
		int count = 0;
		for (int x=0; x<activeFieldList.size(); x++) {
			Field field = (Field) activeFieldList.get(x);
			if (count++ != 0) {
				sb.append(",\n");
				values += ",";
			}
			sb.append(field.name);
			if (field.name.equals("CD_TIMESTAMP"))
				values += timeStamp;
			else
				values += "?";
		}
		sb.append(") ");
		sb = sb.append("VALUES ("+values+")");
		return con.prepareStatement(sb.toString());
	}

	public Molecule getMolecule() {
		return mol;
	}

	/**
	 * Sets the input Molecule which is used by {@link UpdateHandler} 
	 * instead of the molecule parsed from the structure source.
	 * @param mol input Molecule
	 */
	public void setInputMolecule(Molecule mol) {
		this.inputMol = mol;
		this.inputMoleculeSet  = true;
	}

    String getSmilesOrSmarts(Molecule mol) {
        if (isMarkush) {
            return null;
        }
        String cd_smiles = null;
        if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
            return getSmarts(mol);
        } else {
            cd_smiles = getSmiles(mol);
            // A SMILES longer than the cd_smiles column width is stored as null instead of being
            // truncated.
            if (cd_smiles == null || cd_smiles.length() > smilesLength) {
                return null;
            }
            return cd_smiles;
        }
    }

    static String getSmiles(Molecule mol) {
        if (mol.getAtomCount() == 0) {
            // An empty molecule is stored as a single space rather than null.
            return " ";
        } else {
            if (!CxsmilesExport.canBeDescribedByCxsmiles(mol)) {
                return null;
            }
            String smiles = null;
            try {
                smiles = mol.toFormat("cxsmiles");
            } catch (IllegalArgumentException e) {
            }
            return smiles;
        }
    }

    static String getSmarts(Molecule mol) {
        if (mol.getAtomCount() == 0) {
            return " ";
        } else {
            if (!canBeDescribedByCxsmarts(mol)) {
                return null;
            }
            String smarts = null;
            try {
                smarts = mol.toFormat("cxsmarts");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return smarts;
        }
    }

    private static boolean canBeDescribedByCxsmarts(Molecule mol) {
        boolean isDaylightFormat = MolHandler.isDaylightFormat(mol.getInputFormat());
        if (!isDaylightFormat) {
            if (containsMisleadingDaylightFeatures(mol))
                return false;
        }
        int ac = mol.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isLinkNode() || atom.getQPropAsInt("s") != -1 || 
                    atom.getQPropAsInt("u") != -1 || 
                    atom.getQPropAsInt("rb") != -1) {
                return false;
            }
        }
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) mol;
            if (rgm.getRgroupCount() > 0)
                return false;
        }
        int bondCount = mol.getBondCount();
        for (int i=0; i<bondCount; i++) {
            MolBond bond = mol.getBond(i);
            // cis/trans flag bits
            if ((bond.getFlags() & 0x3c000000) != 0) {
                return false;
            }
        }
        int sgroupCount = mol.getSgroupCount();
        for (int i=0; i<sgroupCount; i++) {
            Sgroup sgroup = mol.getSgroup(i);
            int t = sgroup.getType();
            switch (t) {
            case 8:
            case 9:
            case 13:
                return false;
            }
        }
        return true;
    }

    private static boolean containsMisleadingDaylightFeatures(Molecule mol) {
        int an = mol.getAtomCount();
        for (int i = 0; i < an; i++) {
            MolAtom ma = mol.getAtom(i);
            switch (ma.getAtno()) {
            case 112:
                return true;
            case 238:
                if (ArrayTools.indexInArray(ma.getList(), 1) ==
                      -1) {
                      return true;
                }
                break;
            }
            if (ma.getQPropAsInt("H") != -1) {
                return true;
            }
        }
        int bondCount = mol.getBondCount();
        for (int i=0; i<bondCount; i++) {
            MolBond bond = mol.getBond(i);
            if (bond.getType() == 2 && hasCisTrans(mol, bond)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCisTrans(Molecule mol, MolBond bond) {
        int ct = 0;
        MolAtom atom2 = bond.getAtom1();
        MolAtom atom3 = bond.getAtom2();
        MolAtom atom1 = getOtherNeighbour(atom2, atom3);
        MolAtom atom4 = getOtherNeighbour(atom3, atom2);
        if (atom1 != null && atom4 != null) {
            ct = mol.getStereo2(bond, atom1, atom4, false);
        }
        // Only stereo values other than 0, 192 and 448 count as cis/trans here.
        return ct != 0 && ct != 192 && ct != 448;
    }
    
    private static MolAtom getOtherNeighbour(MolAtom a, MolAtom n) {
        final int bondCount = a.getBondCount();
        for (int i=0; i<bondCount; i++) {
            MolAtom n1 = (MolAtom) a.getLigand(i);
            if (n1 != n) {
                return n1;
            }
        }
        return null;
    }

    private Standardizer getStandardizer() throws UpdateHandlerException {
        try {
            standardizer = TableInfo.getStandardizer(conh, tableName, cartridgeMode);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new UpdateHandlerException(sqle.getMessage());
        } catch (StandardizerException e) {
            e.printStackTrace();
            throw new UpdateHandlerException("Invalid standardizer configuration");
        }
        return standardizer;
    }

    /**
     * Standardizes the molecule, if standardization is enabled.
     * Markush structures are aromatized and their supergraph is created.
     * @param mol
     */
    private void standardize(Molecule mol) {
    	if (this.standardize) {
			if (isMarkush) {
				MarkushAromata ma = new MarkushAromata();
				ma.aromatize(mol);
				try {
					superGraph = new Supergraph(mol);
				} catch (SupergraphException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}
			} else {
				boolean optionals = (tableType != TABLE_TYPE_QUERY_STRUCTURES);
                TableInfo.standardize(mol, standardizer, optionals);
            }
        }
    }

    private void calculateMarkushData() {
        if (isMarkush) {
            Molecule sgMol = superGraph.saveStructure();
            MarkushAromata.saveRingProperties(sgMol);
            byte[] source = sgMol.toBinFormat("mrv");
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                gzos.write(source);
                gzos.close();
                markushData = baos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Error: could not compress Markush structure.");
            }
        } else {
            markushData = null;
        }
    }

    private int[][] getFingerprints(Molecule mol, boolean withRings){
        int[][] fingerprints = cfp.getCombinedFingerprints(isMarkush ? superGraph : mol, null, false, false, withRings, tableType != TABLE_TYPE_MARKUSH_LIBRARIES);
        return fingerprints;
    }

    /**
     * Parses the structure and calculates the column values
     * (fingerprint, hash code, SMILES, formula, etc.),
     * or takes them from the precalculated row data.
     */
    private void init() throws UpdateHandlerException, MolFormatException {
        if (rowData != null) {
            structure = rowData.molString;
            smiles = rowData.smiles;
            formula = rowData.formula;
            sortableFormula = rowData.sortableFormula;
            molWeight = rowData.molWeight;
            hash = rowData.hashCode;
            flags = rowData.flags;
            fingerprint = rowData.fingerprint;
            isMarkush = rowData.isMarkush;
            noRingInfoInFP = rowData.noRingInfoInFP;
            reactionMappingIncomplete = rowData.reactionMappingIncomplete;
            markushData = rowData.markushData;
            mol = rowData.molecule;
	    chemTermColValues = rowData.chemTermColValues;
	    genericTautomer = rowData.genericTautomer;

            // The precalculated row is used once; the next execute parses the structure again.
            rowData = null;
            return;
        }
        readMolecule(structure);
        if (setChiralFlag) {
            mol.setAbsStereo(true);
        }
        // Markush handling applies only in type 3 tables, even if the molecule is Markush.
        isMarkush = tableType == TABLE_TYPE_MARKUSH_LIBRARIES && Supergraph.isMarkushMolecule(mol);
        Molecule molToEnumerate = null;
        int enumeratedFeatures = SearchUtil.DEFAULT_ENUMERATION;
        boolean enumeration = tableType == TABLE_TYPE_QUERY_STRUCTURES && EnumeratorFactory.isEnumerable(mol, enumeratedFeatures);
        if (enumeration) {
            // The enumerator works on a clone, so mol stays intact for hashing, the formula and
            // storage.
            molToEnumerate = (Molecule) mol.clone();
            calcEnumeratedQueryFingerprintAndSmarts(molToEnumerate, enumeratedFeatures);
        }
        if (tautomerDuplicateSearch) {
            TautomerizationPlugin plugin = new TautomerizationPlugin();
            plugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
            plugin.setTakeGenericTautomer(true);
            try {
                plugin.setMolecule(mol);
                plugin.run();
                genericTautomer = plugin.getStructure(0);
                standardize(genericTautomer);
                hash = hc.getHashCode(genericTautomer);
            } catch (PluginException e) {
                e.printStackTrace();
                throw new UpdateHandlerException(e);
            }
        }
        // The tautomer hash above comes from its own standardized copy. mol is standardized only
        // afterwards, before its fingerprint and SMILES are calculated.
        standardize(mol);
        calculateMarkushData();
        if (!enumeration) {
            int[][] fingerprints = getFingerprints(mol, true);
            noRingInfoInFP = cfp.isRingInfoIncomplete();
            reactionMappingIncomplete = cfp.isReactionMappingIncomplete();
            // When ring info is incomplete, the no-ring fingerprint is used, and calcFlags records
            // this with 'r'.
            fingerprint = noRingInfoInFP ? fingerprints[0] : fingerprints[1];
            smiles = getSmilesOrSmarts(mol);
        }
        // With tautomer duplicate search the hash was already taken from the generic tautomer and
        // must not be overwritten.
        if (!tautomerDuplicateSearch) {
            boolean withKekuleInc = tableType == TABLE_TYPE_MARKUSH_LIBRARIES || tableType == TABLE_TYPE_REACTIONS; 
            if (withKekuleInc) {
                hash = hc.getHashCode(mol);
            } else {
                hash = hc.getHashCode(mol, fingerprint);            
            }
        }
        boolean noWeightAndFormula = false;
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            if (rgmol.getRgroupCount()!=0 || (rgmol.getRoot() instanceof RxnMolecule)) {
                noWeightAndFormula = true;
            }
        }
        if (mol instanceof RxnMolecule || isMarkush || enumeration) {
            noWeightAndFormula = true;
        }
        if (!noWeightAndFormula) {
            if (elemanal==null) {
                elemanal = new ElementalAnalyser();
            }
            elemanal.setMolecule(mol);
            formula = elemanal.formula();
            sortableFormula = elemanal.formula(SORTABLE_FORMULA_MIN_DIGITS);
            molWeight = new Double(elemanal.mass());
        } else {
            formula = null;
            sortableFormula = null;
            molWeight = null;
        }
	calcChemTermColValues();
        if (!cartridgeMode && !regenerateMode && !dbOptions.doNotCompressStructureField) {
            int format = -1;
            if (inputFormat != null) {
                format = FileInfo.getFormat(inputFormat);
            }
            // Only formats 1, 2 and 7 go through the MDL compressor. If compression fails, the
            // uncompressed bytes are kept.
            if (format == 1 || format == 7 || format == 2) {
                try {
                    structure = MdlCompressor.convert(structure, MdlCompressor.COMPRESS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        calcFlags();
    }
    
    private void calcEnumeratedQueryFingerprintAndSmarts(Molecule molToEnumerate, int enumeratedFeatures) throws UpdateHandlerException {
        MolEnumerator enumerator = EnumeratorFactory.createEnumerator(enumeratedFeatures, molToEnumerate);
        enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        StringBuffer concatenatedSmarts = new StringBuffer();
        ArrayList fingerprints = new ArrayList();
        boolean withRings = true;
        int count = 0;
        boolean cannotDescribeInSmarts = false;
        while (enumerator.hasMoreElements()) {
            // At most 500 enumerated queries are accepted; the 501st throws.
            if (++count>500) {
                throw new UpdateHandlerException("The number of enumerations for the input structure exceed the allowed limit (" + 500 + ")");
            }
            Molecule enumeratedQuery = (Molecule) enumerator.nextElement();
            standardize(enumeratedQuery);
            // After one enumeration fails in SMARTS, the concatenation stops and the smiles is
            // stored as null.
            if (!cannotDescribeInSmarts) {
                if (count > 1) {
                    concatenatedSmarts.append(StructureCache.SMARTS_SEPARATOR);
                }
                String smarts = getSmilesOrSmarts(enumeratedQuery);
                if (smarts == null) {
                    cannotDescribeInSmarts = true;
                } else {
                    concatenatedSmarts.append(smarts);
                }
            }
            fingerprints.add(getFingerprints(enumeratedQuery, withRings));
            if (cfp.isRingInfoIncomplete()) {
                noRingInfoInFP = true;
                // Once one enumeration lacks ring info, the later ones are computed without it,
                // and fps[0] is used for all of them in the merge.
                withRings = false;
            }
        }
        // Starting from all ones (-1) and AND-ing gives the bits common to every enumeration. For
        // example, 0b1101 & 0b0111 gives 0b0101.
        int[] enumFp = new int[numberOfStrucFPCols+numberOfCFpCols];
        Arrays.fill(enumFp, -1);
        for (int x=0; x<count; x++) {
            int[][] fps = (int[][]) fingerprints.get(x);
            int[] fp = noRingInfoInFP ? fps[0] : fps[1];
            for (int y=0; y<fp.length; y++) {
                enumFp[y] &= fp[y];
            }
        }
        this.fingerprint = enumFp;
        this.smiles = (cannotDescribeInSmarts) ? null : concatenatedSmarts.toString();
    }

    public void setROWID(String rowID) {
        this.rowID = rowID;
    }

    /**
     * Sets the structure field, and parses it to a molecule.
     */
    void readMolecule(byte[] structure) throws MolFormatException, UpdateHandlerException {
        rowData = null;
        // A null or empty source is replaced by the empty-structure bytes, so the emptiness check
        // below decides whether it is accepted.
        if (structure == null || structure.length==0) {
            structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
        }
        try {
        	structure = StringUtil.convertToUNIXStyle(new String(structure, "ASCII")).getBytes("ASCII");
        } catch (UnsupportedEncodingException e){}

		if (this.inputMol == null) {
        	this.mol = new MolHandler(structure, tableType == TABLE_TYPE_QUERY_STRUCTURES).getMolecule();
        	this.inputFormat = this.mol.getInputFormat();
		} else {
			ByteArrayInputStream bais = new ByteArrayInputStream(structure);
			try {
				MolInputStream mis = new MolInputStream(bais);
                this.inputFormat = mis.getFormat();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        	// The supplied molecule is consumed once and then cleared, so the next record is
        	// parsed from its source.
        	this.mol = this.inputMol;
        	this.inputMol = null;
        }
        String error = testIfInsertable(mol, tableType, tableName, emptyStructuresAllowed);
        if (error != null) {
            throw new UpdateHandlerException(error);
        }
		this.structure = structure;
    }

    private static String testIfInsertable(Molecule mol, int tableType, String tableName, boolean emptyStructuresAllowed) {
		boolean emptyStructure = isEmptyStructure(mol);
		boolean markush = Supergraph.isMarkushMolecule(mol);
        if (!emptyStructuresAllowed && emptyStructure) {
            return "Empty structure";
        }
        // Ordinary (0) and reaction (1) tables reject query and Markush structures.
        if ((tableType == TABLE_TYPE_MOLECULES || tableType == TABLE_TYPE_REACTIONS) && (mol.isQuery() || markush)) {
            return "Inserting a query or Markush structure is not allowed for table: \"" + tableName + "\"";
        }
        boolean isReaction = mol.isReaction();
        if (isReaction && !(tableType == TABLE_TYPE_REACTIONS || tableType == TABLE_TYPE_ANY_STRUCTURES
                || tableType == TABLE_TYPE_QUERY_STRUCTURES)) {
            return "Inserting reactions is not allowed for table: \"" + tableName + "\". The table is not a reaction table.";
        } else if (tableType == TABLE_TYPE_REACTIONS && !isReaction && !emptyStructure) {
            return "Only reactions can be stored in reaction table: \"" + tableName
                    + "\". The structure is not a reaction.";
        } else if (tableType == TABLE_TYPE_MARKUSH_LIBRARIES) {
            String errorText = Supergraph.errorInSupergraphRepresentation(mol);
            return errorText == null ? null : ("Structure is not valid for table: \"" + tableName 
                	 	+ "\" of type Markush.\n" + errorText);
        } else {
        	return null;
        }
    }

    private static boolean isEmptyStructure(Molecule mol) {
		return mol.getNodeCount() == 0;
	}

    private int lastPstmtMode = 0;

    void closeAndPrepareIfNeeded() throws SQLException {
        boolean pstmtNeeded = false;
        if (activeFieldListChanged()) {
            pstmtNeeded = true;
        }
        // The statement is rebuilt when the column set, the mode or the computed max may differ
        // from the previous call. Otherwise it is reused across executes.
        if (pstmt==null || alwaysCreateNew || spoiledMax || this.lastPstmtMode != mode) {
            pstmtNeeded = true;
        }
        this.lastPstmtMode = mode;
        if (pstmt != null && pstmtNeeded) {
            pstmt.close();
        }
        // The explicit cd_id comes from MAX(cd_id)+1 only when the table has no auto increment.
        // readMax also writes that value into fields[0].
        if (!dbOptions.isAutoIncrementProperty && mode == INSERT &&
                    (pstmtNeeded || spoiledMax)) {
            readMax();
        }
        if (pstmtNeeded) {
            if (mode == UPDATE) {
                pstmt = getPstmtForUpdate();
            } else {
                pstmt = getPstmtForInsert();
            }
        }
    }

	private boolean activeFieldListChanged() {
		boolean change = false;
		if ((lastActiveFieldList != null)
			&& (!lastActiveFieldList.equals(activeFieldList))
		) {
			change = true;
		}
		// A copy is kept so that later changes to activeFieldList cannot alter the snapshot used
		// for the next comparison. The first call never reports a change, because
		// lastActiveFieldList is still null.
		lastActiveFieldList = (ActiveFieldList) activeFieldList.clone();
		return change;
	}
    
    /**
     * Sets the structure field, from a string.
     * Converts the string to a byte[].
     * If string is null, then sets it to null, for easy error handling
     * @param source Structure file, as a string.
     */
    public void setStructure(String source) {
        try {
        	if (source != null) {
	            this.structure = source.getBytes("ASCII");
	            this.structureSourceSet = true;
        	} else {
            	this.structure = null;
        	}
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Sets the structure field, from a byte[].
     * @param source Structure file, as a byte array.
     */
    public void setStructure(byte[] source) {
        this.structure = source;
    }
    
    /**
     * Sets the ID of the molecule to be updated.
     * Useful for UPDATE mode, or in INSERT_WITH_ID mode.
     * @param id ID of the molecule.
     */
    public void setID(int id) {
        cd_id = id;
    }

	/**
	 * This option should be set to true when importers want to ignore any Chemical Terms 
	 * related failures (e.g. syntax or run-time errors). In the latter case the Chemical 
	 * Terms columns with the corresponding errors will be set to NULL rather than an 
	 * exception will be thrown upon the evaluation of Chemical Terms expressions.  
	 */
	public void setIgnoreChemicalTermsExceptions(boolean ignore) {
		this.ignoreCTErrors = ignore;
	}

	private void calcChemTermColValues() throws ChemicalTermsUpdateHandlerException {
	    if (this.chemTermColCfg == null) {
	        return;
	    }
	    this.chemTermColValues = new HashMap();
	    Iterator iterator = this.chemTermColCfg.keySet().iterator();
	    while (iterator.hasNext()) {
	        Throwable expressionError = null;
	        String ctColName = null;
	        String expression = null;
	        try {
	            ctColName = (String) iterator.next();
	            expression = (String) this.chemTermColCfg.get(ctColName);
	            ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
	            this.molContext.setMolecule(this.mol);
	            Object ctValue = chemJep.evaluate(this.molContext);
	            ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
	            Object result = checkChemTermColValue(ctValue);
	            chemTermColValues.put(ctColName, result);
	        } catch (ParseException parseException) {
	            expressionError = parseException;
	        } catch (IllegalArgumentException illegalArgumentException) {
	            expressionError = illegalArgumentException;
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw new RuntimeException(e.getMessage());
            }
	        if (expressionError != null) {
	        	String errorString = "Error for column "+ctColName+" with structure "+structRef()
	        		+": "+ expressionError.getMessage() + ", expression: "+expression;
	        	if (this.ignoreCTErrors) {
	        		System.err.println(errorString);
	        		this.chemTermColValues.put(ctColName, null);
	        	} else {
	        		throw new ChemicalTermsUpdateHandlerException(errorString, expressionError);
	        	}
	        }
	    }
	}

	private String structRef() {
		String structRef = null;
		if (this.cd_id != 0) {
			structRef = "cd_id=" + String.valueOf(this.cd_id);
		} else if (this.structure != null) {
			structRef = "structure=" + new String(this.structure); 
		} else if (this.mol != null) {
			structRef = "mol=" + this.mol.toFormat(this.mol.getInputFormat());
		}
		return structRef;
	}

    private void setChemTermColFields() throws SQLException {
        if (this.chemTermColValues == null) {
            return;
        }
        String ctColName = null;
        try {
            Iterator iterator = this.chemTermColValues.keySet().iterator();
            while (iterator.hasNext()) {
                ctColName = (String) iterator.next();
                Object ctValue = this.chemTermColValues.get(ctColName);
                Field field = getField(ctColName);
                field.value = ctValue;
                activeFieldList.add(field);
            }
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Error with Chemical Terms evaluation for column "+ctColName+": "+iae.getMessage());
        }
    }

    /**
     * NaN results are stored as NULL, molecules as MRV text, and arrays other than byte[] are
     * rejected.
     */
    public static Object checkChemTermColValue(Object result) {
        if (result == null) {
            return null;
        }
        boolean supportedResultType = true;
        if (result instanceof Float) {
            Float fltResult = (Float) result;
            if (Float.isNaN(fltResult.floatValue())) {
                return null;
            }
        } else if (result instanceof Double) {
            Double dblResult = (Double) result;
            if (Double.isNaN(dblResult.doubleValue())) {
                return null;
            }
        } else if (result instanceof Molecule) {
            Molecule mol = (Molecule) result;
            result = mol.toFormat("mrv");
        } else if (result instanceof byte[]) {
            // supportedResultType unchanged (true)
        } else if (result.getClass().isArray()) {
            supportedResultType = false;
        }
        if (!supportedResultType) {
        	throw new IllegalArgumentException("Chemical Terms expression evaluates to an unsupported type: "+result.getClass().getName()); 
        }
        return result;
    }

    /**
     * Sets the value of the fields using the database properties.
     */
    private void setFields() throws SQLException {
        resetFields();

        setFieldCdId();

        setFieldRowId();

        setFieldCdStructure();
        
        setFieldCdMarkush();
        
        setFieldCdSmilesOrCdSmarts();
        
        setFieldCdFormula();
        
        setFieldCdSortableFormula();
        
        setFieldCdMolweight();
        
        setFieldCdHash();
        
        setFieldCdFlags();
        
        setFieldCdTimestamp();
        
        setFieldFingerprintFields();
        
        setAdditionalColumns();

	setChemTermColFields();

        fieldTypeCheck();

        checkBigLOBs();
    }

    private void setFieldCdMarkush() throws SQLException {
        if (isMarkush) {
            Field field = getField("CD_MARKUSH");
            field.value = markushData;
            activeFieldList.add(field);
        }
    }

    private void fieldTypeCheck() {
        for (int x=0; x<activeFieldList.size(); x++) {
            Field field = (Field) activeFieldList.get(x);
            int type = field.type;
            if (field.forcedType != 0) {
                type = field.forcedType;
            }
            if (dbms == DatabaseOptions.ACCESS) {
                // Only for dbms 4: untyped columns are bound as LONGVARCHAR, and LONGVARBINARY
                // columns are forced to that type.
                if (field.type == Types.NULL) {
                    field.forcedType = Types.LONGVARCHAR;
                }
                if (field.type == Types.LONGVARBINARY) {
                    field.forcedType = Types.LONGVARBINARY;
                }
            }
            if (type == Types.LONGVARBINARY || type == Types.BLOB) {
                if (field.value instanceof String) {
                    try {
                        field.value = ((String)field.value).getBytes("ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
            if (type == Types.CLOB || type == Types.VARCHAR) {
                if (field.value instanceof byte[]) {
                    try {
                        field.value = new String((byte[])field.value, "ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
            // For non-string columns, blank strings become NULL and other strings are trimmed.
            if (field.value instanceof String && !isStringType(type)) {
                field.value = ((String)field.value).trim();
                if (((String)field.value).length() == 0) {
                    field.value = null;
                }
            }
        }
    }

	private void resetFields() {
		activeFieldList = new ActiveFieldList();
        for (int x=0; x<fields.length; x++) {
            Field field = fields[x];
            field.bigLOB = false;
            field.forcedType = 0;
            field.value = null;
        }
	}

	private void setAdditionalColumns() throws SQLException {
        for (int x=0; x<additionalColumns.size(); x++) {
            AdditionalColumn addCol = (AdditionalColumn) additionalColumns.get(x);
            Field field = getField(addCol.name);
            field.value = addCol.value;
            field.forcedType = addCol.forcedType;
            activeFieldList.add(field);
        }
	}

	private void setFieldCdTimestamp() throws SQLException {
        if (!(cartridgeMode || regenerateMode)) {
			Field field = getField("CD_TIMESTAMP");
			activeFieldList.add(field);
		}
	}

	private void setFieldFingerprintFields() throws SQLException {
        for (int i=0; i<numberOfCFpCols + numberOfStrucFPCols; i++) {
            Field field = getField("CD_FP"+(i+1));
            field.value = new Integer(fingerprint[i]);
			activeFieldList.add(field);
        }
	}

    private void calcFlags() {
		flags = "";
		if (reactionMappingIncomplete) {
			flags += FLAG_REACTION_MAPPING_INCOMPLETE;
		}
		if (noRingInfoInFP) {
			flags += FLAG_NO_RING_INFO_IN_FP;
		}
		if (isMarkush) {
			flags += FLAG_MARKUSH;
		}
        if (this.setChiralFlag) {
            flags += FLAG_CHIRAL;
        }
		if (flags.length() == 0) {
			flags = null;
		}
	}

	private void setFieldCdFlags() throws SQLException {
		Field field = getField("CD_FLAGS");
		field.value = flags;
		activeFieldList.add(field);
	}

	private void setFieldCdHash() throws SQLException {
		Field field = getField("CD_HASH");
		field.value = new Integer(hash);
		activeFieldList.add(field);
	}

	private void setFieldCdMolweight() throws SQLException {
		Field field = getField("CD_MOLWEIGHT");
		field.value = molWeight;
		activeFieldList.add(field);
	}

	private void setFieldCdFormula() throws SQLException {
		Field field = getField("CD_FORMULA");
		field.value = formula;
		activeFieldList.add(field);
	}
	
	private void setFieldCdSortableFormula() throws SQLException {
		Field field = getField("CD_SORTABLE_FORMULA");
		field.value = sortableFormula;
		activeFieldList.add(field);
	}

	private void setFieldCdSmilesOrCdSmarts() throws SQLException {
		Field field = null;
		if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
			field = getField("CD_SMARTS");
        } else {
			field = getField("CD_SMILES");
		}
		field.value = smiles;
		activeFieldList.add(field);
	}

	private void setFieldRowId() throws SQLException {
        if (cartridgeMode && mode != UPDATE) {
			Field field = getField("RID");
			// The RID column is bound as a long string whatever its declared type.
			field.type = Types.LONGVARCHAR;
			field.value = rowID;
			activeFieldList.add(field);
		}
	}

	private void setFieldCdId() throws SQLException {
        Field field = getField("CD_ID");
        if (mode == INSERT && !dbOptions.isAutoIncrementProperty) {
            field.value = new Integer(max+1);
            field.type = Types.INTEGER;
            activeFieldList.add(field);
        } else if (mode == INSERT_WITH_ID) {
            field.value = new Integer(cd_id);
            field.type = Types.INTEGER;
            activeFieldList.add(field);
        }
	}

	private void setFieldCdStructure() throws SQLException {
        if (!(cartridgeMode || regenerateMode)) {
			Field field = getField("CD_STRUCTURE");
			if (field.type == Types.CLOB) {
				String struc = null;
				try {
					struc = new String(structure, "ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				field.value = UpdateHandlerOracle.getCLOB(con, struc);
			} else {
				field.value = structure;
			}
			activeFieldList.add(field);
		}
	}

	private Field getField(String name) throws SQLException {
		name = name.toUpperCase();
        for (int x=0; x<fields.length; x++) {
            Field field = fields[x];
            if (field.name.equals(name)) {
                return field;
            }
        }
        throw new SQLException("ERROR: field \""+name+"\" is not "+
                "present in table \""+tableName+"\".");
    }

    /**
     * Sets the value of an additionalColumn with one of the Types.xxx constants.
     * The additionalColumns are set in mode INSERT, UPDATE and INSERT_WITH_ID.
     * @param index index of the value from left (one based)
     * @param value the value
     * @param sqlType one of the Types.xxx constants
     * 
     * @see java.sql.Types
     */
    public void setValueForAdditionalColumn(int index, Object value, int sqlType) throws SQLException {
        AdditionalColumn addCol = (AdditionalColumn) additionalColumns.get(index-1);
        addCol.value = value;
        addCol.forcedType = sqlType;
    }

	public void setValueForAdditionalColumn_ISINE(int index, String value, int sqlType) {
		try {
			this.setValueForAdditionalColumn(index, TypeConverter.convert(value, sqlType), sqlType);
		} catch(Throwable e) {
			exception = e;
		}
	}

    /**
     * Sets the value of an additionalColumn.
     * The additionalColumns are set in mode INSERT, UPDATE and INSERT_WITH_ID.
     * @param index The index of the value from left (one based)
     * @param value The value
     */
    public void setValueForAdditionalColumn(int index, Object value) throws SQLException {
    	this.setValueForAdditionalColumn(index, value, 0);
    }

    /**
     * Sets the values for pstmt, depending on the active fields.
	 * The timestamp is not set at this point, because it is specified
	 * at activeField creation. (hardcoded to the insert statement string).
     */
    void setValuesForPstmt() throws SQLException {
		int pos = 0;
        for (int x=0; x<activeFieldList.size(); x++) {
            Field field = (Field) activeFieldList.get(x);
            String name =  field.name;
			// CD_TIMESTAMP is written into the SQL text as the dbms timestamp expression and has
			// no '?' placeholder. Skipping it here keeps pos aligned with the placeholders.
			if (name.equals("CD_TIMESTAMP"))
				continue;
            pos++;
            Object value = field.value;
            int type = field.type;
            if (field.forcedType != 0) {
                type = field.forcedType;
            }
            if (value == null)  {
                pstmt.setNull(pos, type);
            } else if (type == Types.BLOB) {
				// Big LOBs get a placeholder here and are written after the insert.
                byte[] bytes = (byte[])value;
                // A big LOB gets a one-byte placeholder here. The real content is written by
                // updateBigLOBs after the row exists, keyed by lastId.
                if (field.bigLOB) {
                    bytes = new byte[1];
                }
                pstmt.setBytes(pos,bytes);
            } else if (type == Types.CLOB && dbms == DatabaseOptions.ORACLE) {
				// oracle specific
                Clob clob = null;
                if (field.bigLOB) {
                    clob = UpdateHandlerOracle.getCLOB(con, "a");
                } else if (value instanceof String) {
                    clob = UpdateHandlerOracle.getCLOB(con, (String)value);
                } else {
                    clob = (Clob)value;
                }
				pstmt.setClob(pos, clob);
           	} else if (type == Types.LONGVARBINARY || type == Types.BINARY) {
				byte[] data = null;
				if (value instanceof String) {
                    try {
						data = ((String)value).getBytes("ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
				} else {
					data = (byte[])value;
				}
				if (dbms == DatabaseOptions.POSTGRESQL) {
					pstmt.setBytes(pos, data);
				} else {
					pstmt.setBinaryStream(pos,new ByteArrayInputStream(data),
                        data.length);
				}
            } else if (field.forcedType != 0) {
                pstmt.setObject(pos, value, type);
            } else {
                pstmt.setObject(pos, value);
            }
        }
        // In UPDATE mode the final placeholder is the WHERE cd_id=? added by getPstmtForUpdate.
        if (mode == UPDATE) {
        	pstmt.setInt(++pos, cd_id);
        }
    }

    /**
     * Is the type of the field a string type (char, varchar, longvarchar or clob) ?
     */
    private boolean isStringType(int type) {
        return type == Types.CHAR || type == Types.VARCHAR ||
               type == Types.LONGVARCHAR || type == Types.CLOB;
    }

    /**
     * Is this field an Oracle BLOB / CLOB longer than 2000.
     * Such LOBs are set to something smaller in setValuesForPstmt
     * and written after the insert / update.
     */
    private boolean isBigLOB(Field field) throws SQLException {
        if (dbms == DatabaseOptions.ORACLE && (field.type == Types.BLOB || field.type == Types.CLOB)) {
            Object value = field.value;
            long length = 0;
            if (value instanceof byte[]) {
                length = ((byte[])value).length;
            } else if (value instanceof Clob) {
                length = ((Clob)value).length();
            } else if (value instanceof String) {
                length = ((String)value).length();
            }
            // Both branches use the same 2000 limit, so a LOB longer than 2000 bytes or chars
            // counts as big in every mode.
            return mode == UPDATE ? (length>2000) : (length>2000);
        }
        return false;
    }

    public void setEmptyStructuresAllowed(boolean allowed) {
		this.emptyStructuresAllowed  = allowed;
    }

	public void setDuplicateFiltering(boolean filtering) {
		this.duplicateFiltering = filtering;
	}

    /**
     * Chiral flag is only set if this flag is true. If set to true, a molecule
     * is considered as absolutely stereo, thus the 'c' flag is added to CD_FLAGS.
     * 
     * @param setChiralFlag true means that the chiral flag will be set
     * 
     * @see UpdateHandler.FLAG_CHIRAL
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
    	this.setChiralFlag = setChiralFlag; 
    }
    
    public boolean getSetChiralFlag() {
        return this.setChiralFlag;
    }
    
	/**
	 * Set to false means that the molecule will not be standardized 
	 * before the structure and substructure search. 
	 * 
     * @param allowed true means the molecule will be standardized
     */
    public void setStandardizationEnabled(boolean allowed) {
        this.standardize = allowed;
    }

	/**
	 * Should we import the records into the database ? If this flag is
	 * set to true, the records are ignored after calculating the hashcode
	 * and the fingerprint. Useful for multiple thread importing,
	 * when different threads calculate hash code / fingerprints on different
	 * CPUs. At this time the fingerprint and hash columns will not be set !
     */
    void setImportDisabled(boolean disabled) {
        this.doNotImport = disabled;
    }

	/**
	 * Searches the table for a duplicate of the current molecule.
	 * Returns the cd_id of the duplicate, or -1 if there is none.
	 */
	private int searchDuplicateID() throws SQLException {
        if (jcsearch == null) {
			if (cartridgeMode) {
				jcsearch = new JChemSearch(indexedTable, indexedColumn);
			} else {
				jcsearch = new JChemSearch();
			}
			jcsearch.setConnectionHandler(conh);
			jcsearch.setSearchType(SearchConstants.DUPLICATE);
			jcsearch.setStructureTable(tableName);
			jcsearch.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
			// In UPDATE the row itself will match, so two hits are needed to find a different
			// duplicate.
			int hitsNeeded = mode == UPDATE ? 2 : 1;
			jcsearch.setMaxResultCount(hitsNeeded);
			// we already standardized the molecule, here we feed the search
			// with that structure. The same standardizer will be used for searching
			// and for storing in the table.
			jcsearch.setStandardizationDisabled(true);
			jcsearch.setUsePreparedStatements(true);
		}
		jcsearch.setQueryStructure(mol);
		jcsearch.setPreCalculatedHashCode(this.hash);
		jcsearch.setPreCalculatedGenericTautomer(this.genericTautomer);
		jcsearch.setPreCalculatedSmiles(this.smiles);
		try {
			jcsearch.run();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
		int foundItemsCount = jcsearch.getResultCount();
    	if (this.mode == UPDATE) {
			// UPDATE mode: duplicate does not means identical id
			// when we perform an update operation.
			for (int i=0; i<foundItemsCount; i++) {
				int hit = jcsearch.getResult(i);
				if (hit != this.cd_id) {
					return hit;
				}
			}
			return -1;
		} else {
			// INSERT and INSERT_WITH_ID: every duplicate is a duplicate
			if (foundItemsCount > 0) {
				return jcsearch.getResult(0);
			} else {
				return -1;
			}
		}
	}

	/**
	 * Executes the update / insert statement.
	 */
    public void execute() throws SQLException {
        execute(false);
    }
	/**
	 * Executes the update / insert statement.
	 * It can return an ID from the database.
	 * @param returnLastId If true, the last inserted ID is returned. Default value is
	 * false. 
	 * @return Returns the last inserted ID (only if parameter is true), or zero.
	 * A negative ID means: the inserted molecule is a duplicate of that molecule.
	 */
    public int execute(boolean returnLastId) throws SQLException {
        // The first execute after construction or close always fetches the id.
        // saveUpdateAndGetUpdateCounter uses it to log "Insert:<id>" for a single insert.
        if (firstExecuteCall) {
            returnLastId = true;
            firstExecuteCall = false;
        }
        // Descriptors are written for the new row's id, so the id has to be known.
        if (mode == INSERT && descriptorNames.length>0) {
            returnLastId = true;
        }

	// With an input molecule, the source text is still needed for the stored structure and its
	// format.
	if (this.inputMoleculeSet && !this.structureSourceSet) {
	    throw new IllegalArgumentException("You must call setStructure(String) with the source of the molecule which is set with setInputMolecule(Molecule)");
	}

        try {
        	init();
		} catch (UpdateHandlerException e) {
        	e.printStackTrace();
        	throw new SQLException(e.getMessage());
	    } catch (MolFormatException e) {
		    e.printStackTrace();
		    throw new SQLException(e.getMessage(), e);
	    }
	    if (reactionMappingIncomplete) {
            returnLastId = true;
        }
	    boolean emptyStrucutre = (mol == null || isEmptyStructure(mol));
        if (duplicateFiltering && !emptyStrucutre) {
			int id = searchDuplicateID();
			if (id != -1) {
				// A duplicate is reported as the negated cd_id, and nothing is written. For
				// example, duplicate 42 returns -42.
				return -id;
			}
		}

        if (doNotImport) {
            return 0;
        }
        setFields();
        // Big LOBs must be located again by id after the insert, so the id is needed.
        if (bigLOBs.size() > 0) {
            returnLastId = true;
        }

        boolean prevCommit = true;
        // dbms 6 reads the identity value in a separate query, so autocommit is turned off until
        // getLastId has run. The previous autocommit state is restored at the end.
        if (mode == INSERT && returnLastId && dbms == DatabaseOptions.DB2) {
            prevCommit = con.getAutoCommit();
            con.setAutoCommit(false);
        }

        try {
        lastId = (mode == INSERT_WITH_ID || mode == UPDATE) ? this.cd_id : 0;

        if (mode == INSERT && !dbOptions.isAutoIncrementProperty) {
            spoiledMax = false;
            int maxTest = 10;
            // Retries the insert up to 10 times when a concurrent writer takes the same cd_id.
            // Each failure sets spoiledMax, so closeAndPrepareIfNeeded re-reads MAX(cd_id) before
            // the next attempt; the tenth failure is rethrown.
            for (int i=0; i==0 || (spoiledMax && i<maxTest); i++) {
                closeAndPrepareIfNeeded();
                setValuesForPstmt();
                try {
                    pstmt.executeUpdate();
                    spoiledMax = false;
                } catch (SQLException e) {
                    if (i == maxTest-1) {
                        throw e;
                    }
                    spoiledMax = true;
                }
            }
            // max is advanced locally after a successful insert, so the next row gets max+1
            // without another MAX query while the prepared statement is reused.
            max++;
            lastId = max;

        } else if (mode == INSERT && (returnLastId && dbms == DatabaseOptions.ORACLE &&
                    dbOptions.isAutoIncrementProperty ||
                (dbms == DatabaseOptions.INTERBASE && !regenerateMode))) {
            Field field = getField("CD_ID");
            lastId = getNextId(dbms);
            /**
             * The value for the next cd_id is set on the
             * client side. field.value is set here, thus when pstmt
             * is created, cd_id is set too.
             */
            field.value = new Integer(lastId);
            // The client-side id from the sequence is added as an active column, which changes the
            // field list and forces a new statement.
            this.activeFieldList.add(field);
            closeAndPrepareIfNeeded();
            setValuesForPstmt();
            pstmt.executeUpdate();
		} else {
            closeAndPrepareIfNeeded();
            setValuesForPstmt();
            pstmt.executeUpdate();
			if (dbms == DatabaseOptions.POSTGRESQL && mode == INSERT_WITH_ID) {
				updatePostgreSequence();
			}
		}

		if (mode == INSERT && returnLastId &&
                (dbms == DatabaseOptions.MYSQL || dbms == DatabaseOptions.DB2 ||
                dbms == DatabaseOptions.POSTGRESQL || dbms == DatabaseOptions.MSSQLSERVER ||
                dbms == DatabaseOptions.HSQLDB || dbms == DatabaseOptions.DERBY)) {
            lastId = getLastId(dbms);
		}

		if (bigLOBs.size() > 0) {
            try {
			UpdateHandlerOracle.updateBigLOBs(con, bigLOBs, tableName, lastId);
            } catch (IOException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
		}

		if (descriptorNames.length>0 && !regenerateMode) {
            int id = 0;
            if (mode==UPDATE || mode==INSERT_WITH_ID) {
                id = cd_id;
            } else {
                id = lastId;
            }
            updateDescriptors(id);
        }

		if (mode == INSERT && returnLastId && dbms == DatabaseOptions.DB2) {
			if (prevCommit) {
				con.commit();
			}
			con.setAutoCommit(prevCommit);
		}
        } catch (SQLException e) {
            if (mode == INSERT && returnLastId && dbms == DatabaseOptions.DB2) {
                if (prevCommit) {
                    con.rollback();
                }
                con.setAutoCommit(prevCommit);
            }
            throw e;
        }

        counter++;
        if (reactionMappingIncomplete) {
            System.err.println("WARNING: Reaction with cd_id "+lastId+" could not be fully mapped.");
        }
        return lastId;
    }

    private void checkBigLOBs() throws SQLException {
        bigLOBs = new ArrayList();
        for (int x=0; x<fields.length; x++) {
            if (isBigLOB(fields[x])) {
                fields[x].bigLOB = true;
                bigLOBs.add(fields[x]);
            } else {
                fields[x].bigLOB = false;
            }
        }
	}

	private void updateDescriptors(int id) {
		MDDBWriter writer = new MDDBWriter();
		writer.setConnectionHandler(conh);
		writer.setStructureTable(tableName);
		writer.setMDNames(descriptorNames);
		if (mode == UPDATE) {
			writer.setUpdateMode(true);
		}
		try {
			try {
				writer.put(new MolHandler(structure).getMolecule(), id);
			} catch (MolFormatException e) {
				e.printStackTrace();
			}
			writer.close();
		} catch (MDWriterException e) {
			e.printStackTrace();
		}
	}

    private int getNextId(int dbms) throws SQLException {
        if (lastIdPrepStmt == null) {
            String sql = null;
            if (dbms == DatabaseOptions.ORACLE) {
                sql = "SELECT "+tableName+"_SQ.NEXTVAL FROM DUAL";
            } else if (dbms == DatabaseOptions.INTERBASE) {
                sql = "SELECT gen_id(GEN_"+tableName+"_CD_ID, 1) FROM rdb$database";
            } else {
                return 0;
            }
            lastIdPrepStmt = con.prepareStatement(sql);
        }
        ResultSet rs = lastIdPrepStmt.executeQuery();
        int nextVal = 0;
        if (rs.next()) {
            nextVal = rs.getInt(1);
        }
        rs.close();
        return nextVal;
    }

    private int getLastId(int dbms) throws SQLException {
        if (lastIdPrepStmt == null) {
            String sql = null;
            if (dbms == DatabaseOptions.MYSQL) {
                sql = "SELECT LAST_INSERT_ID() AS id";
            } else if (dbms == DatabaseOptions.DB2) {
                sql = "SELECT IDENTITY_VAL_LOCAL() AS ID FROM "+tableName;
            } else if (dbms == DatabaseOptions.POSTGRESQL) {
                sql = "SELECT CURRVAL('"+tableName+"_cd_id_seq')";
            } else if (dbms == DatabaseOptions.MSSQLSERVER) {
                sql = "SELECT @@IDENTITY AS NewID";
            } else if (dbms == DatabaseOptions.HSQLDB) {
                sql = "CALL IDENTITY()";
            } else if (dbms == DatabaseOptions.DERBY) {
                sql = "values IDENTITY_VAL_LOCAL()";
            } else {
                return 0;
            }
            lastIdPrepStmt = con.prepareStatement(sql);
        }
        ResultSet rs = lastIdPrepStmt.executeQuery();
        int id = 0;
        if (rs.next()) {
            id = rs.getInt(1);
        }
        rs.close();
        return id;
    }

    /**
     * Same as execute, but the error is stored in the exception field.
     */
    public void execute_NE() {
        try {
            execute();
        } catch (Throwable e) {
            exception = e;
        }
    }

    /**
     * Same as execute, but the error is stored in the exception field.
     */
    public int execute_NE(boolean returnLastId) {
        int id = 0;
        try {
            id = execute(returnLastId);
        } catch (Throwable e) {
            exception = e;
        }
        return id;
    }

    /**
     * Closes the prepared statements and logs the update.
     */
    public void close() throws SQLException {
        if (lastIdPrepStmt != null) {
            lastIdPrepStmt.close();
            lastIdPrepStmt = null;
        }
        if (jcsearch != null) {
            jcsearch.close();
            jcsearch = null;
        }
        if (pstmt != null) {
            pstmt.close();
            pstmt = null;
            saveUpdateAndGetUpdateCounter();
        }
        firstExecuteCall = true;
    }

    private void saveUpdateAndGetUpdateCounter() throws SQLException {
		String updateType = null;
	    if (mode == INSERT) {
            // A single insert with a known id is logged as "Insert:<id>". Several inserts, or an
            // unknown id, are logged as "Inserts".
            if (counter <= 1 && lastId != 0) {
                updateType = "Insert:"+lastId;
            } else {
                updateType = "Inserts";
            }
        } else if (mode == INSERT_WITH_ID) {
            if (counter > 1) {
                updateType = "Inserts";
            } else {
                updateType = "Insert:"+cd_id;
            }
	    } else if (mode == UPDATE) {
            if (counter > 1) {
                updateType = "Updates";
	        } else {
                updateType = "Update:"+cd_id;
            }
	    }
        storeUpdate(conh, updateType, dbms, tableName);
    }

    private static void storeUpdate(ConnectionHandler conh, String update, int dbms, String tableName) throws SQLException {
        Connection con = conh.getConnection();
        String logTableName = tableName+"_UL";
        if (dbms == DatabaseOptions.ORACLE) {
            String sql = "INSERT INTO "+logTableName+" VALUES ("+
                tableName+"_USQ.NEXTVAL , '"+update+"')";
            Statement stmt = con.createStatement();
            stmt.execute(sql);
            stmt.close();
        } else if (dbms == DatabaseOptions.INTERBASE) {
            String sql = "INSERT INTO "+logTableName+" VALUES (gen_id(GEN_"+
                logTableName + "_UPDATE_ID, 1), '"+update+"')";
            Statement stmt = con.createStatement();
            stmt.execute(sql);
            stmt.close();
        } else {
            String sql = "INSERT INTO "+logTableName+" (update_info) VALUES ('"+update+"')";
            Statement stmt = con.createStatement();
            stmt.execute(sql);
            stmt.close();
        }
    }

    /**
     * Same as close, but the error is stored in the exception field.
     */
    public void close_NE() {
        try {
            close();
        } catch (Throwable e) {
            exception = e;
        }
    }

    /**
     * Deletes the rows in the statement from the table.
     * @param conh DB connection.
     * @param tableName Name of the structure table.
     * @param where Where statement to filter which records to delete.
     * Should be Formatted as WHERE cd_id=1 AND mrn LIKE '%a%'
     * If null or empty, then it deletes all records.
     * @throws SQLException
     */
    public static void deleteRows(ConnectionHandler conh, String tableName, String where) throws SQLException {
        deleteRows(conh, tableName, where, false, 0);
    }

    /**
     * Deletes a single row from the table.
     * @param conh DB connection.
     * @param tableName Name of the structure table.
     * @param cd_id The cd_id to delete. 
     * @throws SQLException
     */
    public static void deleteRow(ConnectionHandler conh, String tableName, int cd_id) throws SQLException {
        String where = "WHERE cd_id = "+cd_id;
        deleteRows(conh, tableName, where, true, cd_id);
    }

    private static void deleteRows(ConnectionHandler conh, String tableName, String where, boolean singleRow, int cd_id) throws SQLException {
        Connection con = conh.getConnection();
        int dbms = DatabaseOptions.getDBMSType(con);
        if (where == null) {
            where = "";
        }
        boolean toCommit = false;
        try {
            toCommit = con.getAutoCommit();
            // Without dbms 7, the descriptor-row deletes, the main delete and the log entry run in
            // one transaction and are rolled back together on error.
            if (toCommit && dbms != DatabaseOptions.POSTGRESQL) {
                con.setAutoCommit(false);
            }
        } catch (SQLException e) {
            // do nothing
        }
        MDTableHandler mdth = new MDTableHandler(conh, tableName);
        String[] mdTables = mdth.getMDTables();
        try {
            boolean byDeleteOnCascade = DatabaseOptions.usesForeignKey(dbms);
            // Descriptor rows are deleted by hand only when the dbms has no cascading foreign key.
            // An empty where clause clears the descriptor tables completely.
            if (mdTables.length > 0 && ! byDeleteOnCascade) {
                // descriptor rows are deleted by hand
                if (where.length() > 0) {
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT cd_id"+
                        " FROM "+tableName+" "+where);
                    PreparedStatement[] ps = new PreparedStatement[mdTables.length];
                    for (int x=0; x<mdTables.length; x++) {
                        String sql = "DELETE FROM "+mdTables[x]+" WHERE cd_id=?";
                        ps[x] = con.prepareStatement(sql);
                    }
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        for (int x=0; x<ps.length; x++) {
                            ps[x].setInt(1, id);
                            ps[x].execute();
                        }
                    }
                    for (int x=0; x<ps.length; x++) {
                        ps[x].close();
                    }
                    rs.close();
                    stmt.close();
                } else {    // no where clause: all descriptor rows are deleted
                    for (int x=0; x<mdTables.length; x++) {
                        String sql = "DELETE FROM "+mdTables[x];
                        Statement stmt = con.createStatement();
                        stmt.execute(sql);
                        stmt.close();
                    }
                }
            }
            Statement stmt = con.createStatement();
            String sql = "DELETE FROM "+tableName+" "+where;
            stmt.execute(sql);
            stmt.close();
            String updateString = null;
            if (singleRow) {
                updateString = "Deleted:"+cd_id;
            } else {
                updateString = "Deletes";
            }
            storeUpdate(conh, updateString, dbms, tableName);
            if (toCommit && dbms != DatabaseOptions.POSTGRESQL) {
                con.commit();
                try {
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                }
            }
        } catch (SQLException e) {
            if (toCommit && dbms != DatabaseOptions.POSTGRESQL) {
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch (SQLException e2) {
                }
            }
            throw e;
        }
    }

    public static String[] getStructureTables(ConnectionHandler conh) throws SQLException {
        Vector tables = new DatabaseProperties(conh).getStructureTableNames();
        String[] ret = new String[tables.size()];
        for (int i=0; i<ret.length; i++) {
            ret[i] = (String) tables.elementAt(i); 
        }
        return ret;
    }

    /**
     * Creates a new structure table.
     *
     * @param conh Database handler.
     * @param options Structure table properties.
     * 
     * @throws SQLException
     * 
     * @see StructureTableOptions
     */
    public static void createStructureTable(ConnectionHandler conh, StructureTableOptions options) throws SQLException {
        TableInfo.createTable(conh, options);
    }

    /**
     * Creates a new structure table.
     *
     * @param conh Database handler.
     * @param tableName Name of the new table.
     * @param numberOfInts Length of the FP bitfield.
     * @param numberOfOnes Number of one bits in the FP.
     * @param numberOfEdges Maximum Number of edges.
     * @param columnDefs Column definitions, other columns besides cd_id,
     * cd_struc and FPs. Format: cas varchar(20), mrn int
     *
     * @throws SQLException
     */
    public static void createStructureTable(ConnectionHandler conh, String tableName, int numberOfInts, int numberOfOnes, int numberOfEdges, String columnDefs) throws SQLException, PropertyNotSetException {
        createStructureTable(conh, tableName, numberOfInts, numberOfOnes, numberOfEdges, columnDefs, null, true, null, 0);
    }

    /**
     * Creates a new structure table.
     *
     * @param conh Database handler.
     * @param tableName Name of the new table.
     * @param numberOfInts Length of the FP bitfield.
     * @param numberOfOnes Number of one bits in the FP.
     * @param numberOfEdges Maximum Number of edges.
     * @param columnDefs Column definitions, other columns besides cd_id,
     * cd_struc and FPs. Format: cas varchar(20), mrn int
     *
     * @throws SQLException
     */
    public static void createStructureTable(ConnectionHandler conh, String tableName, int numberOfInts, int numberOfOnes,
            int numberOfEdges, String columnDefs, String standardizerConfig, boolean absoluteStereo)
            throws SQLException, PropertyNotSetException {
        createStructureTable(conh, tableName, numberOfInts, numberOfOnes, numberOfEdges, columnDefs, standardizerConfig,
                absoluteStereo, null, 0);
    }

    /**
     * Creates a new structure table.
     *
     * @param conh Database handler.
     * @param tableName Name of the new table.
     * @param numberOfInts Length of the FP bitfield.
     * @param numberOfOnes Number of one bits in the FP.
     * @param numberOfEdges Maximum Number of edges.
     * @param columnDefs Column definitions, other columns besides cd_id,
     * cd_struc and FPs. Format: cas varchar(20), mrn int
     *
     * @throws SQLException
     */
    public static void createStructureTable(ConnectionHandler conh, String tableName, int numberOfInts, int numberOfOnes,
            int numberOfEdges, String columnDefs, String standardizerConfig, boolean absoluteStereo, Map chemTermColsCfg, int tableType)
            throws SQLException, PropertyNotSetException {
		StructureTableOptions options = new StructureTableOptions();
		options.name = tableName;
		options.fp_numberOfInts = numberOfInts;
		options.fp_numberOfOnes = numberOfOnes;
		options.fp_numberOfEdges = numberOfEdges;
		options.extraColumnDefinitions = columnDefs;
		options.standardizerConfig = standardizerConfig;
		options.absoluteStereo = absoluteStereo;
		options.chemTermColsConfig = chemTermColsCfg;
		options.tableType = tableType;
		createStructureTable(conh, options);
    }

    /**
     * Deletes a structure table.
     *
     * @param conh Database handler.
     * @param tableName Name of the table.
     *
     * @throws SQLException
     */
    public static void dropStructureTable(ConnectionHandler conh, String tableName) throws SQLException {
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        String[] synthesisTables = dbProp.getSynthesisStructureTableNames();
        for (int x=0; x<synthesisTables.length; x++) {
            if (synthesisTables[x].equals(tableName)) {
                throw new SQLException("Cannot drop table "+tableName+"."+
                    " It is a synthesis structure table.\n"+
                    "Please delete it with Synthesizer (cmd line: synthesize)");
            }
        }
        TableInfo.deleteTable(conh, tableName);
    }

    /**
	 * After a cd_id is inserted manually, the sequence has to be
	 * moved forward, otherwise a later insertion could fail.
	 */
	private void updatePostgreSequence() throws SQLException {
        // fields[0] is taken to be CD_ID. The sequence is moved up only when it is behind the
        // manually inserted id.
        int cd_id = ((Integer)fields[0].value).intValue();
		Statement stmt = con.createStatement();
		int curr_id = 0;
		try {
		    ResultSet rs = stmt.executeQuery(
			    "SELECT currval('"+tableName+"_cd_id_seq')");
		    rs.next();
			curr_id = rs.getInt(1);
			rs.close();
        } catch (SQLException e) {
			// currval is not defined yet in this session
		}
		if (curr_id < cd_id) {
		    stmt.execute("SELECT setval('"+tableName+"_cd_id_seq', "+cd_id+")");
		}
		stmt.close();
	}

    /**
	 * To get the length of the SMILES field.
	 */
    private static int getSmilesSize(Connection con, String tableName) throws SQLException {
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT cd_smiles FROM "+tableName+" WHERE 1=2");
		ResultSetMetaData rsmd = rs.getMetaData();
		int size = rsmd.getColumnDisplaySize(1);
		rs.close();
		stmt.close();
		return size;
	}

	/**
	 * Regenerates the structure table.
	 */
	public static void regenerateTable(ConnectionHandler ch,
            String tableName, ProgressWriter pw) throws SQLException, UpdateHandlerException {
		regenerateTable(ch, tableName, false, null, null, pw);
	}

	/**
	 * Regenerates the structure table.
	 */
	public static void regenerateTable(ConnectionHandler ch,
                                       String tableName, 
                                       boolean changeStandardization,
                                       String standardizerConfig, 
                                       ProgressWriter pw)
                                        throws SQLException, UpdateHandlerException {
		regenerateTable(ch,  tableName, changeStandardization, standardizerConfig, null, pw);
	}

	/**
	 * Regenerates the structure table.
	 */
	public static void regenerateTable(ConnectionHandler ch,
                                       String tableName, 
                                       boolean changeStandardization,
                                       String standardizerConfig, 
                                       Map chemTermColCfg, 
                                       ProgressWriter pw)
                                        throws SQLException, UpdateHandlerException {
		recalculateTable(ch, tableName, changeStandardization, standardizerConfig, chemTermColCfg, null, pw);
	}

    /**
     * Recalculates column values in the structure table.
     */
    public static void recalculateTable(ConnectionHandler ch, String tableName,
            boolean changeStandardization, String standardizerConfig,
            Map chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw) throws UpdateHandlerException {
        int dbms = DatabaseOptions.getDBMSType(ch);
        int threads = 0;
        // dbms 4 regenerates with a single thread, while 0 leaves the thread count to the
        // regenerator.
        if (dbms == DatabaseOptions.ACCESS) {
            threads = 1;
        }
        
        Regenerator regen = new Regenerator(ch, tableName, changeStandardization, standardizerConfig, chemTermColCfg, tautomerDuplicateFiltering, pw, threads);
        try {
            regen.run();
        } catch (Exception e) {
            e.printStackTrace();
            throw new UpdateHandlerException(e);
        }
    }

	public static void recalculateCTColumns(	ConnectionHandler ch, 
												String tableName,
            									String[] columns, 
            									ProgressWriter pw
            						) throws UpdateHandlerException {
		int dbms = DatabaseOptions.getDBMSType(ch);
		int threads = 0;
		if (dbms == DatabaseOptions.ACCESS) {
			threads = 1;
		}
		CTColumnRegenerator ctRegen = new CTColumnRegenerator(ch, tableName, columns, pw, threads);
		try {
			ctRegen.run();
		} catch (Exception e) {
			e.printStackTrace();
			throw new UpdateHandlerException(e);
		}
	}

    public RowData createRowData(String molString) throws UpdateHandlerException, MolFormatException {
        try {
            return createRowData(molString.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public RowData createRowData(byte[] molString) throws UpdateHandlerException, MolFormatException {
        this.structure = molString;
        init();
        RowData rd = new RowData();
        this.rowData = null;
        rd.molString = this.structure;
        rd.smiles = smiles;
        rd.formula = formula;
        rd.sortableFormula = sortableFormula;
        rd.molWeight = molWeight;
        rd.hashCode = hash;
        rd.flags = flags;
        rd.fingerprint = fingerprint;
        rd.isMarkush = isMarkush;
        rd.noRingInfoInFP = noRingInfoInFP;
        rd.reactionMappingIncomplete = reactionMappingIncomplete;
        rd.markushData = markushData;
        rd.molecule = mol;
		rd.chemTermColValues = chemTermColValues;
		rd.genericTautomer = this.genericTautomer;
        return rd;
    }

    public void setRowData(RowData rowData) throws SQLException {
        this.rowData = rowData;
    }

    /*******************************************************
     * public class for precalculated data.
     *******************************************************/
     public class RowData {
        public byte[] molString = null;
        public int[] fingerprint = null;
        public int hashCode = 0;
        public Double molWeight = null;
        public String formula = null;
        public String sortableFormula = null;
        public String smiles = null;
        public MolRecord molRecord = null;

        public boolean isMarkush = false;
        public boolean noRingInfoInFP = false;
        public boolean reactionMappingIncomplete = false;
        public byte[] markushData = null;
        public Molecule molecule = null;
        public Map chemTermColValues = null;
	public Molecule genericTautomer = null;
		/**
		 * Optional flags: m, i, r, c
		 */
		public String flags = "";
    }

}
