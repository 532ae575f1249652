package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDWriterException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 *
 * Handles the structure table of molecular descriptor results.
 * Contains convenient helper functions for creating and updating the tables, and
 * for generating the MDSet for a given structure table.
 */
public class MDTableHandler {
	
	private ConnectionHandler conh;
	private Connection con;
	private String strucTableName;
	private DatabaseProperties dbProp;
	
	/**
	 * @param conh conh
	 * @param strucTableName strucTableName
	 * @throws SQLException if database related problem occurs
	 */
	public MDTableHandler(ConnectionHandler conh, String strucTableName) 
		throws SQLException {
		this.conh = conh;
		this.con = conh.getConnection();
		// The name is qualified with its schema before the property-table check, so every MD table
		// name and property key built later carries the same schema prefix.
		strucTableName = TableInfo.getTableNameWithSchema(con, strucTableName);
		this.strucTableName = strucTableName;
		dbProp = new DatabaseProperties(conh);
		Vector tableNames = dbProp.getStructureTableNames();
		Vector tableNamesWithUpperCase = new Vector();
		// table names are compared case-insensitively
		for(int k = 0; k < tableNames.size(); ++k) {
				tableNamesWithUpperCase.add(((String) tableNames.elementAt(k)).
							toUpperCase());
		}
		// Construction fails unless the structure table is registered in the property table; both
		// sides are upper-cased, so "mols" matches "MOLS".
		if(!tableNamesWithUpperCase.contains(strucTableName.toUpperCase())) {
			throw new SQLException("Error: Table \"" + strucTableName + 
					"\" is not " +
					"defined in property table \"" + conh.getPropertyTable() +
					"\".");
		}		
	}
	
	/**
	 * @param strucTableName strucTableName
	 * @param descriptorName descriptorName
	 * @return the name of the table containing MD descriptor
	 *  values with the given strucTableName and descriptorName
	 */
	public static String getMDTableName(String strucTableName,
	                                    String descriptorName) {
		// For strucTableName "S.MOLS" and descriptorName "PF" this gives "S.MOLS_MD_PF"; every
		// other method derives the MD table name this way.
		return strucTableName + "_MD_" + descriptorName;
	}
	
	/**
	 * Creates the table containing the MDimages, without automatic
	 * update on insert.
	 * @param descriptorName descriptorName 
	 * @param descType descType
	 * @param descSettings descSettings
	 * @param descComment descComment
	 * @throws SQLException if the tableName cannot be created
	 */
	public void createMDTable( String descriptorName, String descType, 
	                           String descSettings, String descComment) 
   		throws SQLException {
		createMDTable(descriptorName, descType, descSettings, 
                descComment, false);
	}
	
	/**
	 * Creates an empty MDImage table with the specified
	 * settings.
	 * @param descriptorName descriptorName
	 * @param descType descType
	 * @param descSettings descSettings
	 * @param descComment descComment
	 * @param updateOnInsert if true, for every data insert operation the
	 *  descriptor file will be updated automatically
	 * @throws SQLException if database related problem occurs
	 */
	public void createMDTable( String descriptorName, String descType, 
	                         String descSettings, String descComment,
	                         boolean updateOnInsert) 
		throws SQLException {
		//create table
		String tableName = getMDTableName(strucTableName, descriptorName);
		DatabaseOptions dbOptions = new DatabaseOptions(conh);
		int dbmsType = DatabaseOptions.getDBMSType(conh);
		// The size suffix stays empty for every DBMS type except 6.
		String size = "";
		/* this DBMS needs an explicit size for the binary column */
		if (dbmsType==DatabaseOptions.DB2) {
				size = "(1M)";
		}
		
		TypeConverter tc = new TypeConverter(con);
		String idType = tc.getLocalTypeByCode(Types.INTEGER);
		boolean constraintNeeded = 
			dbOptions.constraintNeededForPrimaryKey;
		String sql = "CREATE ";
		if (dbmsType==DatabaseOptions.HSQLDB){
				sql+="CACHED ";
		}
		sql += " TABLE " + tableName + 
			" ( CD_ID " +
			idType + " NOT NULL " ;
       // The constraint name is built from the table name, so it is unique per MD table.
       if (constraintNeeded){
            sql += "CONSTRAINT Costraint_" + tableName.replace('.', '_') + "_PK ";
		}
		sql += "PRIMARY KEY";
        // With a foreign key, deleting a structure row also deletes its MD row, which keeps both
        // tables in step.
        if (DatabaseOptions.usesForeignKey(dbmsType)) {
                sql += " REFERENCES " + strucTableName + "(cd_id)" +
				" ON DELETE CASCADE";
        }
		sql += ", MD_DATA "  + tc.getLocalTypeByCode(Types.LONGVARBINARY)+
            size 
			+ " NOT NULL)";

		Statement stmt = con.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
		// Properties are written only after the table exists. If any write fails, the table and
		// its properties are removed and the first SQLException is rethrown.
		try {
		//put properties 
		String prefix = "table." + strucTableName + ".MD." + 
		                descriptorName ;
		dbProp.setProperty(prefix + ".Settings", descSettings);
		dbProp.setProperty(prefix + ".Type", descType);
		dbProp.setProperty(prefix + ".Comment", descComment);
		dbProp.setProperty(prefix + ".UpdateOnInsert", "" + updateOnInsert);
		} catch(SQLException e) {
			try {
				deleteMDTable(descriptorName);
				dbProp.deleteMDProperties(tableName, descriptorName);
			} catch(Exception exc) {
			}
			throw e;
		}
	}
	
	/**
	 * Deletes the MDTable with the given name . The name of the table will be:
	 * getMDTableName(strucTableName, descriptorName).
	 * @param descriptorName descriptorName
	 * @throws SQLException if database related problem occurs
	 */
	public void deleteMDTable(String descriptorName)
	throws SQLException{
	    dbProp.deleteMDProperties(strucTableName, descriptorName);
		String tableName = getMDTableName(strucTableName, descriptorName);
		//delete the whole table
		String sql = "DROP TABLE " + tableName;
		Statement stmt = conh.getConnection().createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Checks if the MDTable is in a valid state by comparing the maximum
	 * cd_id of the MDTable with the maximum cd_id of strucTableName.
	 * It is quick, but only gives a valid result if no entry has been
	 * removed from the structure table without removing it from the
	 * MDTable as well. Otherwise use the isMDTableValidByAllIDs method,
	 * which is slower.
	 * @param descriptorName descriptorName
	 * @return true if the descriptor is in a valid state.
	 * @throws SQLException if validity cannot be decided
	 */
	public boolean isMDTableValid(String descriptorName) 
	throws SQLException {
		Statement stmt = null;
        // The -1 only survives if a query returns no row at all. MAX over an empty table is SQL
        // NULL, which getInt reads as 0, so two empty tables compare equal.
        int strucMax = -1;
        int mdMax = -1;
		String mdTableName = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
		
			String sql = "SELECT MAX(cd_id) FROM " + strucTableName;
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				strucMax = rs.getInt(1);
			}
		
			mdTableName = getMDTableName(strucTableName, descriptorName);
			sql = "SELECT MAX(cd_id) FROM " + mdTableName;
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				mdMax = rs.getInt(1);
			}
		} finally {
			rs.close();
			stmt.close();
		}
		
		// With structure max 120 and MD max 118 the result is false. With MD max 125 an exception
		// is thrown instead.
		if(strucMax == mdMax) { // valid state
			return true;
		} else if (strucMax < mdMax) { // should not happen
			throw new SQLException("Molecular Descriptor table " +
					mdTableName + " contains some " +
					"rows without pair in structure table " +
					strucTableName);
		} else { // some items are missing from md table	
			return false; 
		}
	}
	
	/**
	 * Returns true if all cd_id's of structure table are found in the
	 * database.
	 * @param descriptorName descriptorName
	 * @return true if all cd_id's of structure table are found in the
	 *   database.
	 * @throws SQLException if database related problem occurs
	 */
	public boolean isMDTableValidByAllIDs(String descriptorName) 
	throws SQLException {
		Statement stmt = con.createStatement();
		try {
		// ORDER BY is required because the scan below stops at the first larger id. The MD ids
		// come back unordered, and each one is searched from the head of the remaining list.
		String sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
		ResultSet rs = stmt.executeQuery(sql);
		LinkedList strucIDs = new LinkedList();
		while(rs.next()) {
			int id = rs.getInt(1);
			strucIDs.add(new Integer(id));
		}
		
		String tableName = getMDTableName(strucTableName, descriptorName);
		sql = "SELECT cd_id FROM " + tableName;
		rs = stmt.executeQuery(sql);
		while(rs.next()) {
			int mdid = rs.getInt(1);			
			boolean found = false;
			for(int x = 0; x < strucIDs.size(); x++) {
				int id = ((Integer) strucIDs.get(x)).intValue(); 
				if(id == mdid) {
					found = true;
					strucIDs.remove(x);
					break;
				} else if(id > mdid) {
					break;
				}
			}
			// An MD id with no structure id throws. So does a repeated MD id, because its
			// structure id was already removed by the first match.
			if(!found) {
				throw new SQLException("Molecular Descriptor table " +
					tableName + " contains some " +
					"rows without pair in structure table " +
					strucTableName);
			}
		}
		// Whatever is left is a structure id that has no MD row.
		if(strucIDs.size() > 0) { // something is missing from md table
			return false;
		} else {
			return true;
		}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Inserts descriptors only into the entries which are not yet in the
	 * database.
	 * this method should be used when inserting more entries into the 
	 * database after they have not been updated along with the structure
	 * table
	 * @param descriptorName descriptorName
	 * @throws SQLException if database related problem occurs
	 */
	public void incRegenerateDescriptorTable(String descriptorName)
	        throws SQLException {
	    
	    //create writer for the given descriptorTable
	    MDDBWriter writer = new MDDBWriter();
	    writer.setConnectionHandler(conh);
	    writer.setStructureTable(strucTableName);
	    String[] mdNames = new String[1];
	    mdNames[0] = descriptorName;
	    writer.setMDNames(mdNames);
	    
	    //determine missing id's
	    List idList = getMissingMDRows(strucTableName, descriptorName);
	    
	    //read the missing entries from structure table and pass to the 
	    //writer
	    String sql = "SELECT cd_structure FROM " + strucTableName + 
	            " WHERE cd_id=?";
	    PreparedStatement pstmt = con.prepareStatement(sql);
	    try {
	        for(int x = 0; x < idList.size(); x++) {
	            int id = ((Integer) idList.get(x)).intValue();
	            pstmt.setInt(1, id);
	            
	            ResultSet rs = pstmt.executeQuery();
	            // A structure row deleted after the ids were listed yields no row and is skipped.
	            if(!rs.next()) {
	                rs.close();
	                continue;
	            }
	            Molecule mol = null;
	            
	            byte[] data = DatabaseTools.readBytes(rs, 1);
	            rs.close();
	            try {
	                // If import fails, mol stays null and is still passed to the writer under its
	                // id.
	                mol = MolImporter.importMol(data);
	            } catch(MolFormatException e) {
	                e.printStackTrace();
	            }                
	            writer.put(mol, id);
	        }
	        // The writer is closed only after every missing id has been passed to it. An
	        // MDWriterException is passed to the caller as an SQLException.
	        writer.close();
	    } catch(MDWriterException e) {
	        SQLException sqle = new SQLException(e.getMessage());
	        sqle.initCause(e);
	        throw sqle;
	    } finally {
	        pstmt.close();
	    }
	}
	
	/**
	 * Returns the names of the molecular descriptors of the structure table.
	 * @return the names of the molecular descriptors.
	 * @throws SQLException if database related problem occurs
	 */
	public String[] getMolecularDescriptors()
   		throws SQLException {
		return dbProp.getMolecularDescriptors(strucTableName);
	}

	
	/**
	 * Reads all the configurations of a given MD.
	 * @param descriptorName descriptorName
	 * @return All the names of configurations of a particular MD.
	 * @throws SQLException if database related problem occurs
	 */
	public String[] getMDConfigs(String descriptorName)
	   		throws SQLException {
		return dbProp.getMDConfigs(strucTableName, descriptorName);
	}
	
	/**
	 * Gives back a configuration by name for the given MD.
	 * @param mdName mdName
	 * @param configName configName
	 * @return the content of the configuration named configName
	 * @throws SQLException if database related problem occurs
	 */
	public String getMDConfig(String mdName, String configName)
   		throws SQLException {
		// Example key: "table.MOLS.MD.PF.CONF.default" for mdName "PF" and configName "default".
		String propsPrefix = "table." + strucTableName + ".MD.";
		String key = propsPrefix + mdName +
	                 ".CONF." + configName;
		return dbProp.getProperty(key);
	}
	
	/**
	 * Sets a configuration associated to the MD.
	 * @param mdName mdName
	 * @param configName configName
	 * @param config config
	 * @throws SQLException if database related problem occurs
	 */
	public void setMDConfig(String mdName, String configName, String config)
   		throws SQLException {
		String propsPrefix = "table." + strucTableName + ".MD.";
		String key = propsPrefix + mdName +
	                 ".CONF." + configName;
		dbProp.setProperty(key, config);
	}
	
	/**
	 * Deletes a configuration associated to the MD.
	 * @param mdName mdName
	 * @param configName configName
	 * @throws SQLException if database related problem occurs
	 */
	public void deleteMDConfig(String mdName, String configName)
   		throws SQLException {
		String propsPrefix = "table." + strucTableName + ".MD.";
		String key = propsPrefix + mdName +
	                 ".CONF." + configName;
		dbProp.deleteProperty(key);
	}
	
	/**
	 * Reads the 'settings' element for a MD property from the database.
	 * @param mdName mdName
	 * @return the settings
	 * @throws SQLException if database related problem occurs
	 */
	public String getMDSettings(String mdName)
   		throws SQLException {
		return getMDProp(mdName, "Settings");
	}
	
	/**
	 * Reads the 'type' element for a MD property from the database.
	 * @param mdName mdName
	 * @return the type
	 * @throws SQLException if database related problem occurs
	 */
	public String getMDType(String mdName)
   		throws SQLException {
		return getMDProp(mdName, "Type");
	}
	
	/**
	 * Reads the 'comment' element for a MD property from the database.
	 * @param mdName mdName
	 * @return the comment
	 * @throws SQLException if database related problem occurs
	 */
	public String getMDComment(String mdName)
   		throws SQLException {
		return getMDProp(mdName, "Comment");
	}
	
	/**
	 * Returns true if the MDImages belonging to the mdName property
	 * are updated automatically.
	 * @param mdName mdName
	 * @return boolean value
	 * @throws SQLException if database related problem occurs
	 */
	public boolean getMDUpdateOnInsert(String mdName) 
	throws SQLException {
		String prop = getMDProp(mdName, "UpdateOnInsert");
		// Only the exact string "true" counts; a missing property (null) or "TRUE" gives false.
		if(prop != null && prop.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Determines the id's which are present in the structure table
	 * and not in the md table.
	 * This method works in two different ways depending on 
	 * the capability to do subselects from the structTableName to the
	 * mdTableName database. If subselect is not supported then it compares
	 * all id-s in ascending order.
	 * @param strucTableName strucTableName
	 * @param descriptorName descriptorName
	 * @return list of id's of absent mol images
	 * @throws SQLException if database related problem occurs
	 */
	private List getMissingMDRows(String strucTableName,
	        String descriptorName) throws SQLException {
	    String mdTableName =
	        getMDTableName(strucTableName, descriptorName);
	    
	    Connection con = conh.getConnection();
		Statement stmt = con.createStatement();
		// The subselect result is returned as it comes from the database. The manual path relies
		// on ORDER BY for the early break in the scan below.
		boolean subSelect = DatabaseOptions.isSubselectSupported(con);
		String sql = null;
	    if(subSelect) { //subselect
	        sql = "SELECT cd_id FROM " + strucTableName +
				" WHERE cd_id NOT IN (SELECT cd_id from " + mdTableName + ")";	      
	    } else { // filter manually
	        sql = "SELECT cd_id FROM " + strucTableName +
				" ORDER BY cd_id";	       
	    }
		
		ResultSet rs = stmt.executeQuery(sql);

		LinkedList strucIDs = new LinkedList();
		while(rs.next()) {
			int id = rs.getInt(1);
			strucIDs.add(new Integer(id));
		}
		rs.close();
		
		if(subSelect) {
		    return strucIDs;
		}
		
		sql = "SELECT cd_id FROM " + mdTableName;
		rs = stmt.executeQuery(sql);
		while(rs.next()) {
			int mdid = rs.getInt(1);			

			// Matched ids are removed, so each MD id consumes at most one structure id. Ids left
			// over are reported as missing.
			for(int x = 0; x < strucIDs.size(); x++) {
				int id = ((Integer) strucIDs.get(x)).intValue(); 
				if(id == mdid) {
					strucIDs.remove(x);
					break;
				} else if(id > mdid) {
					break;
				}
			}
		}
		return strucIDs;
	}
	/**
	 * Creates an MDSet which contains the corresponding descriptors.
	 * @param mdNames mdNames
	 * @throws SQLException if database related problem occurs
	 * @return the created MDSet
	 */
	public MDSet createMDSet(String[] mdNames) 
	throws SQLException {	    
	    int descriptorCount = mdNames.length; 	    
	    // Position x in the set holds the descriptor named mdNames[x].
	    MDSet mdSet = new MDSet(descriptorCount);	    
	    for(int x = 0; x < descriptorCount; x++) {
	        MolecularDescriptor descriptor = createMD(mdNames[x]);
	        mdSet.setDescriptor(x, descriptor);
	    }	    
	    return mdSet;
	}
	
	/**
	 * Creates a MolecularDescriptor of the given descriptor name 
	 * from the properties.
	 * @param mdName mdName
	 * @throws SQLException if database related problem occurs
	 * @return the created MolecularDescriptor
	 */
	public MolecularDescriptor createMD(String mdName) 
	throws SQLException {	    
	    String type = getMDType(mdName);
	    // A missing Type property means the descriptor is not defined, and this is reported as
	    // IllegalArgumentException rather than SQLException.
	    if(type == null) {
	        throw new IllegalArgumentException("The descriptor \"" + mdName + 
	                "\" is not defined for " +
	                "table: \"" + strucTableName + "\"");
	    }
        // Settings are passed on unchanged, even when the property is missing.
        String settings = getMDSettings(mdName);
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
	    descriptor.setParameters(settings);
	    return descriptor;
	}
	
	/**
	 * Returns the names of the MDTables according to the 
	 * getMolecularDescriptors() method.
	 * @throws SQLException if database related problem occurs
	 * @return the names of the MDtables
	 */
	public String[] getMDTables()
	throws SQLException {
	    String[] descriptors = getMolecularDescriptors();
	    String[] mdTables = new String[descriptors.length];
	    // The array follows the order returned by getMolecularDescriptors.
	    for(int x = 0; x < descriptors.length; x++) {
	        mdTables[x] = getMDTableName(strucTableName, descriptors[x]);
	    }
	    return mdTables;
	}
	
	/**
	 * Deletes the properties belonging to the descriptorID MD.
	 * @param descriptorID descriptorID
	 * @throws SQLException if database related problem occurs
	 */
	void deleteMDProperties(String descriptorID)
	    throws SQLException {	    
	    dbProp.deleteMDProperties(strucTableName, descriptorID);
	}
	
	private String getMDProp(String mdName, String propName) 
		throws SQLException{
		// Example key: "table.MOLS.MD.PF.Type" for mdName "PF" and propName "Type"; createMDTable
		// writes keys in the same form.
		String propsPrefix = "table." + strucTableName + ".MD.";
		String key = propsPrefix + mdName +
                    "." + propName;
		return dbProp.getProperty(key);
	}
}
