package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

/**
 * MDReader class for reading MolecularDescriptor data from
 * a JChem database.
 */
public class MDDBReader extends MDReader{
	
	/**
	 * Connection taken from the handler on the first call to next(); statements and result sets
	 * below are created on it.
	 */
	private	Connection con;
	private ConnectionHandler conh;
	Statement stmt = null;
	private ResultSet rs;
	private String sql;
	private String strucTableName = null;
	private int lastId = -1;
	private String[] mdNames = null;
	private int descriptorCount = 0;
	private boolean initialized = false;
	private String query = null;
	private IntVector filter = null;
    private int[] filterIDList   = null;
    private boolean filterIDsSorted = false;
    private int dbms;
    /**
     * MySQL only: every matching cd_id, collected up front and then queried in batches starting at
     * mysqlPos.
     */
    private IntVector mysql_id;
    private int mysqlPos = 0;
    /**
     * Upper bound on the number of ids placed in one "cd_id IN (...)" list when reading from
     * MySQL.
     */
    private final static int MYSQL_BATCH_SIZE = 500;

    /**
     * Creates a new MDDBReader object that reads all compound from
     * <code>structure table</code> that meet the condition set 
     * by the <code>sqlCondition</code> parameter.
     * The function generates the molecular descriptors whose
     * parameters are defined in <code>mdSet</code> passed as a parameter.
     *
     * @param ch 			connection handler for accessing the database
     * @param strucTableName 	name of the structure table
     * @param mdSet			preinitialized MDSet that defines the descriptors
     * 						to be generated
     * @param sqlCondition	sql condition for selecting the subset of records
     * 						that will be read
     * @see MDSet
     */
    public MDDBReader(ConnectionHandler ch, String strucTableName, MDSet mdSet, String sqlCondition) {
        // An empty or null condition gives a null query, so every row of the structure table is
        // read.
        this(strucTableName, ch, mdSet, sqlCondition != null && sqlCondition.length() > 0 ? "SELECT cd_id from " + strucTableName + " where " + sqlCondition : null);
    }

    /**
     * Creates a new MDDBReader object that reads the result
     * of the <code>query</code> specified. 
     * The function generates the molecular descriptors whose
     * parameters are defined in <code>mdSet</code> passed as a parameter.
     * @param strucTableName    name of the structure table
     * @param ch		connection handler for accessing the database
     * @param mdSet			preinitialized MDSet that defines the descriptors
     * 						to be generated
     * @param query SQL query to be evaluated
     * @see MDSet
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, MDSet mdSet, String query) {
        generateDescriptor = true;
        this.conh = ch;
        this.strucTableName = strucTableName;
        this.mdSet = mdSet;
        this.query = query;
    }

    /**
     * Creates a new MDDBReader object that reads all compound from
     * <code>structure table</code> that meet the condition set 
     * by the <code>sqlCondition</code> parameter.
     * The function reads the molecular descriptor defined by 
     * <code>mdNames</code> parameter.
     *
     * @param ch 			connection handler for accessing the database
     * @param strucTableName 	name of the structure table
     * @param mdNames			array of descriptor names
     * @param sqlCondition	sql condition for selecting the subset of records
     * 						that will be read
     * @see StructureTable
     * @see MoleculeTable
     */
    public MDDBReader(ConnectionHandler ch, String strucTableName, String[] mdNames, String sqlCondition) {
        // Same rule as the MDSet constructor: no condition means no filtering query.
        this(strucTableName, ch, mdNames, sqlCondition != null && sqlCondition.length() > 0 ? "SELECT cd_id from " + strucTableName + " where " + sqlCondition : null);
    }

    /**
     * Creates a new MDDBReader object that reads the result
     * of the <code>query</code> specified. 
     * The function reads the molecular descriptors whose
     * names are defined by <code>mdNames</code>.
     * @param ch		connection handler for accessing the database
     * @param strucTableName    name of the structure table
     * @param mdNames			array of descriptor names
     * @param query SQL query to be evaluated
     * @see StructureTable
     * @see MoleculeTable
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, String[] mdNames, String query) {
        this(strucTableName, ch, mdNames, query, null);
    }

    /**
     * Creates a new MDDBReader object that reads the result
     * of the <code>query</code> specified. 
     * The function reads the molecular descriptors whose
     * names are defined by <code>mdNames</code>.
     * @param ch		connection handler for accessing the database
     * @param strucTableName    name of the structure table
     * @param mdNames			array of descriptor names
     * @param query SQL query to be evaluated
     * @param filterIDList array of structure IDs to read
     * @see StructureTable
     * @see MoleculeTable
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, String[] mdNames, String query, int[] filterIDList) {
        generateDescriptor = false;
        this.conh = ch;
        this.strucTableName = strucTableName;		
        this.mdNames = mdNames;
        this.query = query;
        this.filterIDList = filterIDList;
    }

    /* appends sql text for filtering structure IDs
     * to the select statement
     */
    private void initFiltering(StringBuffer sb) throws SQLException {
        // No query means no filtering: neither a subselect nor an in-memory filter is set up.
        if(query == null || query.length() == 0) return;
        boolean subselect = DatabaseOptions.isSubselectSupported(con);
        if(subselect) {
            // The generating select has no WHERE clause yet, while the stored-data select already
            // ends in join conditions, so this must be " and ".
            if(generateDescriptor) sb.append(" where ");
            else sb.append(" and ");
            sb.append(strucTableName+".cd_id in ("+query+")");
        } else {
            // Without subselect support the query is run once and its ids are checked row by row
            // in next().
            fillFilter();
        }
    }
        
        
    private void fillFilter() throws SQLException {
        filter = new IntVector();
        Statement stmt = con.createStatement();
        DatabaseOptions.setFetchSize( stmt, 2000, dbms );
        ResultSet rs = stmt.executeQuery(query);
        while (rs.next()) {
            filter.addElement(rs.getInt(1));
        }
        rs.close();
        stmt.close();
    }
    
    
    private void init() throws SQLException {
        con = conh.getConnection();
        dbms   = DatabaseOptions.getDBMSType( con );
        // MySQL
        if(dbms == 3) {
            initMySQL();
            return;
        }
        StringBuffer select = null;
        select = getSelect(true);
                
        initFiltering(select);
        
        // binarySearch in next() needs the array sorted; the caller's array is sorted in place,
        // once.
        if(filterIDList != null && !filterIDsSorted) {
            Arrays.sort(filterIDList);
            filterIDsSorted = true;
        }
        
        sql = select.toString();
    }
    
    private void initMySQL() throws SQLException {
        StringBuffer select = null;
        if (generateDescriptor) {
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id FROM " + strucTableName);
        } else {
            // Only cd_id is selected here; descriptor data columns are added per batch in
            // getNextRSForMySQL().
            select = getSelect(false);
        }
        initFiltering(select);
        String sql = select.toString();
        
        Statement stmt = con.createStatement();
        DatabaseOptions.setFetchSize( stmt, 1000, dbms );
        ResultSet rs = stmt.executeQuery(sql);
        mysql_id = new IntVector();
        while(rs.next()) {
            mysql_id.addElement(rs.getInt(1));
        }
        rs.close();
        stmt.close();
    }
    
    /**
     * Sets descriptorCount as a side effect. With stored descriptors, each descriptor table is
     * joined on CD_ID, so a structure missing any descriptor row is skipped. MD_DATA columns
     * appear in mdNames order starting at column 2.
     */
    private StringBuffer getSelect(boolean includeData) {
        StringBuffer select = new StringBuffer();
        if (generateDescriptor) {
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id, cd_structure FROM " + strucTableName);
        } else {
            descriptorCount = mdNames.length;

            //select database.mdtableName*.md_data from database, mdtable1, mdtable2... where database.cd_id = mdtable1.cd_id
            //  and database.cd_id = mdtable2.cd_id ...
            select.append("select ").append(strucTableName).append(".CD_ID"); 
            if(includeData) {
                for (int i = 0; i < descriptorCount; i++) {
                    String tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                    select.append(',').append(tableName).append(".MD_DATA");
                }
            }
            select.append(" from ").append(strucTableName);
            for (int i = 0; i < descriptorCount; i++) {
                String tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(',').append(tableName);
            }
            // With an empty mdNames this leaves a trailing " where " and no condition after it.
            select.append(" where ");
            for (int i = 0; i < descriptorCount; i++) {
                if (i != 0)
                    select.append(" and ");
                String tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(strucTableName).append(".CD_ID=").append(tableName).append(".CD_ID");
            }
        }
        return select;
    }

    /**
     * Returns the MDSet used by the DBReader. If
     * it is not yet defined then it is created.
     * @return	The MDSet
     */
    public MDSet getMDSet() {
        if (mdSet == null) {
            try {
                createMDSet();
            } catch (SQLException e) {
                mdSet = null;
            }
        }
        return mdSet;
    }

    /**
     * Drops the open result set so the next call to next() runs the query again; MySQL batching
     * restarts from the first id.
     */
    public void reset() throws MDReaderException {
        super.reset();
        if (rs != null) {
            try {
                rs.close();
                stmt.close();
                rs = null;
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
        }
        mysqlPos    = 0;
        return;
    }
    	
    private void createMDSet() throws SQLException {
        MDTableHandler mdth = new MDTableHandler(conh,strucTableName);
        mdSet = mdth.createMDSet(mdNames);
    }
    
    
    /**
     * Returns the next MDSet from the database. If
     * the end of the data was reached it returns <b>null</b>
     */
    public MDSet next() throws MDReaderException {
        // Setup is lazy: the connection, select and filters are made on the first call, not in a
        // constructor.
        try {
            if (!initialized) {
                init();
                initialized = true;
            }

            if (mdSet == null)
                createMDSet();
            if (rs == null) {
                if(dbms != 3) {
                    stmt = con.createStatement();
                    DatabaseOptions.setFetchSize( stmt, 2000, dbms );
                    rs = stmt.executeQuery(sql);
                } else {
                    // With no ids at all there is no first batch, so the reader is empty at once.
                    if(!getNextRSForMySQL()) return null;
                }
            }
            
            int currentId = -1;
            
            while(true) {	
                
                
                // With MySQL, an exhausted batch moves on to the next one. An empty batch result
                // ends reading even if more batches remain.
                if(!rs.next())	{
                    //last row of the current resultset has been reached
                    
                    if(dbms != 3) return null;
                    
                    if(!getNextRSForMySQL()) return null;
                    if(!rs.next()) return null;
                }
                
                currentId = rs.getInt(1);
                //if a structure ID filter exists, check if the ID is in the filter
                if((filter != null && !filter.contains(currentId)) ||
                   ((filterIDList != null ) && (Arrays.binarySearch(filterIDList, currentId) < 0 ))) continue;
                else break;
            }
            
            
            // lastId keeps the database id, which getMolecule() looks up
            lastId = currentId;

            //write the structure id, generating it if requested
            if (generateId) {
                // A generated id replaces the database id as the set id only.
                currentId = id;
                id++;
            }
            mdSet.setId(currentId);
            
            //either read the stored descriptor data or read the molecule
            //structure that is needed for descriptor generation
            if (!generateDescriptor) {
                byte[][] data = new byte[descriptorCount][];
                for (int x = 0; x < descriptorCount; x++)
                    data[x] = (byte[]) rs.getObject(x + 2);
                for (int i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    md.fromData(data[i]);
                    lastReadMolecule = null;
                }
            } else {
                Molecule mol = new RgMolecule();
                try{
                    mol = MolImporter.importMol(DatabaseTools.readBytes(rs, 2));
                    // Kept as a copy so later descriptor generation on mol cannot change the
                    // molecule returned by getMolecule().
                    lastReadMolecule = (Molecule)mol.clone();
                } catch(MolFormatException e) {
                    e.printStackTrace();
                    throw new MDReaderException(e.getMessage());
                }
                for (int i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    try {
                        md.generate(mol);
                    } catch (MDGeneratorException e) {
                        e.printStackTrace();
                        throw new MDReaderException(e.getMessage());
                    }
                }
            }
            // With cloneResult false the same MDSet is returned every call and is overwritten by
            // the next read.
            return cloneResult?(MDSet) mdSet.clone():mdSet;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

    private boolean getNextRSForMySQL() throws SQLException {
        StringBuffer select = getSelect(true);
        if(!appendNextBatch(select)) return false;
        if(rs   != null) rs.close();
        if(stmt != null) stmt.close();
        stmt = con.createStatement();
        rs   = stmt.executeQuery(select.toString());
        return true;
    }
    
    private boolean appendNextBatch(StringBuffer select) {
        int max = mysql_id.size();
        // False once every collected id has been placed in a batch.
        if(mysqlPos == max) return false;
        if (generateDescriptor) {
            select.append(" WHERE ");
        } else {
            select.append(" AND ");
        }
        select.append(strucTableName+".cd_id IN (");
        // For example, with 1200 ids the batches cover positions 0-499, 500-999 and 1000-1199.
        int end = mysqlPos+MYSQL_BATCH_SIZE;
        if(end > max) end = max;
        while(mysqlPos < end) {
            select.append(mysql_id.elementAt(mysqlPos)+",");
            mysqlPos++;
        }
        // Removes the trailing comma after the last id.
        select.setLength(select.length()-1);
        select.append(")");
        return true;
    }
    
    /**
     * Returns with a molecule belonging to the MDSet just read by the reader
     * @return	The current molecule
     */
    public Molecule getMolecule() throws MDReaderException{
        // When descriptors were generated, the structure is already held. Otherwise it is fetched
        // again by lastId.
        if(lastReadMolecule != null) return lastReadMolecule;
        if(lastId != -1) 
            return getMolecule(lastId);
        return null;
    }
    
    public int getLastID() throws MDReaderException {
        return lastId;
    }
    
    private Molecule getMolecule(int id) throws MDReaderException{
        String sql = "SELECT * FROM "+strucTableName+" WHERE cd_id="+id;
        try{
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (!rs.next())	return null;
            Molecule mol = new RgMolecule();
            try{
                byte data[] = DatabaseTools.readBytes(rs,"cd_structure"); 
                mol = MolImporter.importMol(data);
                ResultSetMetaData rsmd = rs.getMetaData();
                String columnName;
                int columnCount = rsmd.getColumnCount();
                for (int x = 0; x < columnCount; x ++) {
                    columnName = rsmd.getColumnName(x+1);
                    columnName = columnName.toUpperCase();
                    // Copies the id and user columns as properties, skipping other CD_ columns and
                    // binary column types.
                    if (!columnName.startsWith("CD_") || columnName.equals("CD_ID")) {
                        int cType = rsmd.getColumnType(x+1);
                        if(cType != Types.BLOB && cType != Types.BINARY &&
                           cType != Types.LONGVARBINARY && cType != Types.VARBINARY) 
                        {
                            Object co = rs.getObject(x+1);
                            if (co != null) {
                                mol.setProperty(columnName, co.toString());
                            }
                        }
                    }
                }
                rs.close();
                stmt.close();
                return mol;
            }
            catch(MolFormatException e){
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }
    

    public void close() throws MDReaderException {
        try{
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

}
