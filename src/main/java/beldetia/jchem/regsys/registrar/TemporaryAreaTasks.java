package beldetia.jchem.regsys.registrar;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.regsys.RegistrationException;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>This class contains functions that execute operations on a schema that
 * contains a temporary area where compounds and structures are stored
 * for some temporary period before starting the registration.
 *
 */

public class TemporaryAreaTasks{
	private UpdateHandler insertIntoStructuresHandler = null;
	private UpdateHandler insertIntoCompoundsHandler = null;
	private ConnectionHandler ch;

	public TemporaryAreaTasks(ConnectionHandler conh){this.ch = conh;}

	/* Returns the values of column "nameOfID" of table "tableName", restricted by "filter". */
	private int[] idsInDatabase(String nameOfID, String tableName, String filter) throws SQLException{
		// The column, table and filter text is concatenated straight into the SQL, so callers must
		// pass fixed strings only.
		PreparedStatement st = ch.getConnection().prepareStatement("SELECT " + nameOfID + " FROM " + tableName + " " + filter);
		ResultSet rs = st.executeQuery();
		IntVector iv = new IntVector();
		while (rs.next()) iv.add(rs.getInt(1));
		rs.close();
		st.close();
		iv.trimToSize();
		return iv.toArray();
	}

	/* Deletes an entry with given key value from table "tableName". */
	private void deleteFromTable(String tableName, int ID) throws SQLException{
		Statement st = ch.getConnection().createStatement();
		// The Statement is never closed here; each call leaves one open until the connection
		// closes it.
		st.execute("DELETE FROM " + tableName + " WHERE CD_ID = "+ID);
	}

	/**
	 * Returns IDs of compounds in the temporary area.
	 */
	public int[] getIDOfCompounds() throws SQLException{
		return idsInDatabase("CD_ID", "CompoundsTemp", "");
	}

	/**
	 * Returns IDs of compounds in the temporary area; "username" is not used for filtering.
	 */
	public int[] getIDOfCompoundsOfUser(String username) throws SQLException{
		// Identical to getIDOfCompounds; the username argument is ignored.
		return idsInDatabase("CD_ID", "CompoundsTemp", "");
	}

	/**
	 * Returns IDs of compounds whose format is already checked.
	 */
	public int[] getIDOfCheckedCompounds() throws SQLException{
		return idsInDatabase("CD_ID", "CompoundsTemp", "WHERE STATUS <> 'NEW'");
	}

	/**
	 * Returns IDs of compounds need to be checked.
	 */
	public int[] getIDOfNewCompounds() throws SQLException{
		return idsInDatabase("CD_ID", "CompoundsTemp", "WHERE STATUS = 'NEW'");
	}

	/**
	 * Deletes the compound with database ID ID from the compounds table.
	 */
	public void removeCompound(int ID) throws SQLException{
		// Deletes from CompoundsTemp, the temporary table, not Compounds.
		deleteFromTable("CompoundsTemp", ID);
	}

	/**
	 * Deletes the compounds with database IDs ID from the compounds table.
	 */
	public void removeCompounds(int[] ID) throws SQLException{
		if (ID == null || ID.length < 1) return;
		for (int i = 0; i < ID.length; i++) removeCompound(ID[i]);
	}

	/**
	 * Removes the compounds with database IDs ID.
	 * @param ID IDs of compounds
	 * @param status not used
	 */
	public void sendBackCompounds(int[] ID, String status) throws SQLException{
		removeCompounds(ID);
	}

	/* Returns IDs of the temporary structures that are components of the compound cmpdID
	 * in the temporary area. */
	private int[] getTemporaryComponentsID(int cmpdID) throws SQLException{
		return idsInDatabase("STRID", "COMPONENTSTEMP", "WHERE CMPDID = "+cmpdID+" AND STRTYPE = 'T'");
	}

	private void updateStructure(String flagName, String codeColumnName,String codeColumnTempValue, String defaultValue,
			int newID, int oldID, String type) throws SQLException{
		// A null or empty code in the temporary row falls back to defaultValue, e.g. "" becomes
		// "Saf" for a salt.
		String newRegID = ((codeColumnTempValue != null && codeColumnTempValue.length() >= 1) ? codeColumnTempValue : defaultValue);
		PreparedStatement st = ch.getConnection().prepareStatement("UPDATE Structures SET "+flagName+" = 1, "+codeColumnName+" = ? WHERE CD_ID = "+newID);
		st.setString(1, newRegID);
		st.execute();
		st.close();
		// Repoints only the component rows whose ComponentType matches, so one structure used as
		// several types is updated per type.
		updateComponents(oldID, newID, " AND ComponentType = '"+type+"'");
	}

	/* Upon calling this function, the structure gets registered and the new database ID is returned.
	 * The structure is added to the structures table.*/
	private int registerStructure(int ID, int cmpdID) throws SQLException, PropertyNotSetException, MolFormatException{
		// The join fixes both CD_ID and StrID to ID, so only the component row for this structure
		// in compound cmpdID is read.
		PreparedStatement stTemp = ch.getConnection().prepareStatement("SELECT RegistrationID, PrimaryFlag, SaltFlag, SolventFlag, AuxFlag, ReagentFlag, SaltCode, SolventCode, AuxCode, ReagentCode, Name, "+
				"CD_STRUCTURE, ComponentType FROM StructuresTemp, ComponentsTemp WHERE CD_ID = "+ID+" AND StrID = "+ID+" AND CmpdID = "+cmpdID);
		ResultSet rsTemp = stTemp.executeQuery();
		int lastID = 0;
		if (!rsTemp.next()) throw new SQLException("No such structure");
		// The handler is created once and reused, so every column value is set again below on each
		// call.
		if (insertIntoStructuresHandler == null){
			insertIntoStructuresHandler = new UpdateHandler(ch, UpdateHandler.INSERT, "Structures", "RegistrationID, PrimaryFlag, SaltFlag, SolventFlag, AuxFlag, ReagentFlag, SaltCode, SolventCode, AuxCode, ReagentCode, Name");
			insertIntoStructuresHandler.setDuplicateFiltering(true);
		}
		insertIntoStructuresHandler.setValueForAdditionalColumn(1, "");
		for (int i = 2; i <= 5; i++) insertIntoStructuresHandler.setValueForAdditionalColumn(i, "0");
		for (int i = 6; i <= 11; i++) insertIntoStructuresHandler.setValueForAdditionalColumn(i, "");
		// Column 12 is CD_STRUCTURE in the SELECT list above.
		String s = DatabaseTools.readString(rsTemp, 12);
		insertIntoStructuresHandler.setInputMolecule(MolImporter.importMol(s));
		insertIntoStructuresHandler.setStructure(s);
		lastID = insertIntoStructuresHandler.execute(true);
		// A negative result means duplicate filtering found the structure already stored; its
		// absolute value is that existing ID, e.g. -57 gives 57.
		if (lastID < 0) 
			lastID = -lastID;
		String tempType = rsTemp.getString("ComponentType");
		// Component types other than primary, salt or solvent leave the new row's flags at "0" and
		// its component rows unchanged.
		if (tempType.equalsIgnoreCase("primary")) updateStructure("PrimaryFlag","RegistrationID",rsTemp.getString("RegistrationID"),"PrimaryFinal",lastID,ID, "Primary");
		else if (tempType.equalsIgnoreCase("salt")) updateStructure("SaltFlag","SaltCode",rsTemp.getString("SaltCode"),"Saf",lastID,ID,"Salt");
		else if (tempType.equalsIgnoreCase("solvent")) updateStructure("SolventFlag","SolventCode",rsTemp.getString("SolventCode"),"SoF",lastID,ID,"Solvent");
		PreparedStatement st = ch.getConnection().prepareStatement("SELECT RegistrationID, PrimaryFlag, SaltFlag, SolventFlag, AuxFlag, ReagentFlag, SaltCode, SolventCode, AuxCode, ReagentCode, Name, CD_STRUCTURE"+
				" FROM Structures WHERE CD_ID = "+lastID);
		ResultSet rs = st.executeQuery();
		if (!rs.next()){
			rs.close();
			st.close();
			throw new SQLException("Database error");
		}
		boolean isSaltTemp = (rsTemp.getInt("SaltFlag") == 1);
		boolean isSolventTemp = (rsTemp.getInt("SolventFlag") == 1);
		boolean isPrimaryTemp = (rsTemp.getInt("PrimaryFlag") == 1);
		boolean isSalt = (rs.getInt("SaltFlag") == 1);
		boolean isSolvent = (rs.getInt("SolventFlag") == 1);
		boolean isPrimary = (rs.getInt("PrimaryFlag") == 1);
		rs.close();
		st.close();
		// The temporary row is deleted only when all three flags match; otherwise it stays and its
		// ID remains in StructuresTemp.
		if (isSalt == isSaltTemp && isPrimary == isPrimaryTemp && isSolvent == isSolventTemp) UpdateHandler.deleteRow(ch, "StructuresTemp", ID);
		rs.close();
		st.close();
		rsTemp.close();
		stTemp.close();
		return lastID;
	}

	/* Upon calling this function, the compound gets registered and the new database ID is returned.
	 * The compound is added to the compound table.*/
	private int registerCompound0(int ID) throws SQLException, PropertyNotSetException, MolFormatException{
		PreparedStatement st = ch.getConnection().prepareStatement("SELECT DisplayedRegistrationID, UserID, RegistrationTaskID, RegistrationTimestamp, CD_STRUCTURE FROM CompoundsTemp WHERE CD_ID = "+ID);
		ResultSet rs = st.executeQuery();
		int lastID = 0;
		if (!rs.next()) throw new SQLException("No such structure");
		if (insertIntoCompoundsHandler == null){
			insertIntoCompoundsHandler = new UpdateHandler(ch, UpdateHandler.INSERT, "Compounds", "DisplayedRegistrationID, UserID, RegistrationTaskID, RegistrationTimestamp, Registrar");
			insertIntoCompoundsHandler.setDuplicateFiltering(true);
		}
		// Columns 1 to 4 are copied as text, so null stays null and other values pass through
		// toString.
		for (int i = 1; i <= 4; i++){Object o = rs.getObject(i); insertIntoCompoundsHandler.setValueForAdditionalColumn(i, o == null ? null : o.toString());}
		insertIntoCompoundsHandler.setValueForAdditionalColumn(5, "Registrar");
		String s = DatabaseTools.readString(rs, 5);
		insertIntoCompoundsHandler.setInputMolecule(MolImporter.importMol(s));
		insertIntoCompoundsHandler.setStructure(s);
		lastID = insertIntoCompoundsHandler.execute(true);
		// Unlike structures, an existing compound is an error here; the temporary row is kept
		// because the delete below is not reached.
		if (lastID < 0) throw new SQLException("Duplication");
		rs.close();
		st.close();
		UpdateHandler.deleteRow(ch, "CompoundsTemp", ID);
		return lastID;
	}

	/* Updates the temporary configurations of a registered structure.
	 * Sets type to R(egistered) status and STRID to newStructureID. */
	private void updateComponents(int oldStructureID, int newStructureID, String modifier) throws SQLException{
		Statement st = ch.getConnection().createStatement();
		// Only rows still of type 'T' are changed, so a structure that is already 'R' is not
		// repointed twice.
		st.executeUpdate("UPDATE ComponentsTemp SET (StrID, StrType) = ( SELECT "+newStructureID+", 'R' FROM DUAL) WHERE StrID = "+oldStructureID+" AND StrType = 'T'" + (modifier == null ? "" : modifier));
		st.close();
	}

	/* Copies the temporary components of oldCmpdID into the components table under newCmpdID,
	 * then deletes them from the temporary table. */
	private void mergeComponents(int oldCmpdID, int newCmpdID) throws SQLException{
		PreparedStatement pst = ch.getConnection().prepareStatement("SELECT StrID, ComponentType, ComponentPctg FROM ComponentsTemp WHERE CmpdID = "+oldCmpdID);
		ResultSet rs = pst.executeQuery();
		// Components_SEQ.NEXTVAL and the VALUES column order tie this insert to the Components
		// table layout.
		PreparedStatement ins = ch.getConnection().prepareStatement("INSERT INTO Components VALUES(Components_SEQ.NEXTVAL, "+newCmpdID+", ?, ?, ?)");
		while (rs.next()){
			ins.setString(1, rs.getString(1));
			ins.setString(2, rs.getString(2));
			ins.setString(3, rs.getString(3));
			ins.executeUpdate();
		}
		ins.close();
		rs.close();
		pst.close();
		Statement st = ch.getConnection().createStatement();
		st.executeUpdate("DELETE FROM ComponentsTemp WHERE CmpdID = "+oldCmpdID);
		st.close();
	}

	/**
	 * Registers the compound with database ID ID.
	 */
	public void registerCompound(int ID) throws SQLException, RegistrationException, MolFormatException, PropertyNotSetException{
		// All structures must be registered first so their component rows point to final IDs
		// before being copied by mergeComponents.
		int[] structuresToRegister = getTemporaryComponentsID(ID);
		if (structuresToRegister != null && structuresToRegister.length >= 1)
			for (int i = 0; i < structuresToRegister.length; i++){
				int newStrID = registerStructure(structuresToRegister[i], ID);
				if (newStrID < 0) newStrID = -newStrID;
			}
		// mergeComponents needs the new compound ID, so it must run after registerCompound0.
		int newCmpdID = registerCompound0(ID);
		mergeComponents(ID, newCmpdID);
	}

	/**
	 * Registers the compound with database IDs ID.
	 */
	public void registerCompounds(int[] ID) throws SQLException, RegistrationException{
		if (ID == null || ID.length < 1) return;
		// The counter moves only on success; any exception leaves the loop, so no compound is
		// retried.
		for (int i = 0; i < ID.length; ){
			try{
				// Prints progress every 10 compounds, e.g. at 0, 10 and 20.
				if (i % 10 == 0) System.out.println("Ready: " + i);
				registerCompound(ID[i]);
				i++;
			}
			catch (PropertyNotSetException e){throw new SQLException("Corrupted properties\n" + e.getMessage());}
			catch (MolFormatException e){throw new SQLException("Bad format in database\n:" + e.getMessage());}
		}
	}

	/**
	 * Registers all the compounds in the compounds temporary table
	 * whose status is not DUPLICATION.
	 */
	public void registerAllNonDuplicateCompounds() throws SQLException, RegistrationException{
		// Includes compounds still marked NEW as well as checked ones; only DUPLICATION is
		// skipped.
		registerCompounds(idsInDatabase("CD_ID", "CompoundsTemp", "WHERE STATUS <> 'DUPLICATION'"));
	}

	public void setStatus(int ID, String status) throws RegistrationException, SQLException{
		// The status is bound as a parameter, but the ID is concatenated into the SQL.
		PreparedStatement st = ch.getConnection().prepareStatement("UPDATE CompoundsTemp SET Status = ? WHERE CD_ID = "+ID);
		st.setString(1, status);
		st.executeUpdate();
	}
}
