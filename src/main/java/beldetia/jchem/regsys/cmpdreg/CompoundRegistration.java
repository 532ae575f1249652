package beldetia.jchem.regsys.cmpdreg;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.regsys.RegistrationException;
import beldetia.jchem.regsys.cmpdreg.admin.CompoundRegistrationOptions;
import beldetia.jchem.regsys.cmpdreg.result.CompoundNotRegisteredDuplicateError;
import beldetia.jchem.regsys.cmpdreg.result.CompoundNotRegisteredOther;
import beldetia.jchem.regsys.cmpdreg.result.CompoundNotRegisteredSuspended;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistered;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistrationResult;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 *  The compound registration class.
 *  Structure type codes: 0 primary, 1 salt, 2 solvent, 3 auxiliary, 4 unknown.
 */
public class CompoundRegistration {

	/**
	 * A filter string used in database searches for detecting the
	 * salt structures.
	 */
	private static final String SALT_FILTER = " SALTFLAG = 1";

	/**
	 * A filter string used in database searches for detecting the
	 * solvent structures.
	 */
	private static final String SOLVENT_FILTER = " SOLVENTFLAG = 1";

	/**
	 * A filter string used in database searches for detecting the
	 * primary structures.
	 */
	private static final String PRIMARY_FILTER = " PRIMARYFLAG = 1";

	/**
	 * A filter string used in database searches for detecting the
	 * auxiliary structures.
	 */
	private static final String AUX_FILTER = " AUXFLAG = 1";

	/**
	 * This flag indicates that the suspended compound has been processed
	 * with {@link CompoundRegistration#setManuallyChecked()}.
	 */
	private boolean manuallyChecked = false;
	
	/** The compound registration options. */
	private CompoundRegistrationOptions cropts = null;
	
	/** The connection handler. */
	private ConnectionHandler ch = null;
	
	/**
	 * Reuse update handler.
	 */
	private UpdateHandler insertIntoStructuralUnitsTempHandler = null;

	/**
	 * Reuse update handler.
	 */
	private UpdateHandler insertIntoCompoundsTempHandler = null;
	
	/**
	 * Holds the system time of the registration start.
	 */
	private long curtime;
	
	/** Sole constructor.
	 * 
	 * @param ch	the connection handler
	 * @param options	the compound registration options
	 */
	public CompoundRegistration(ConnectionHandler ch,
                                CompoundRegistrationOptions options)
    {
		cropts = options;
		this.ch = ch;
    }
	
	
	/**
	 * Main method to register a compound.
	 *
	 * @param registrationRecord the compound and its context information to be registered
	 * @return the result of registration
	 */
	public CompoundRegistrationResult register(RegistrationInputRecord registrationRecord)
			throws RegistrationException 
	{
		// Records the start time of this call; each registration overwrites it.
		curtime = System.currentTimeMillis();
		
		RegistrationInputRecordWithTypes rirwt = null;

		/**
		 * validity checks
		 */

		//check if the molecule is a query molecule
		if (registrationRecord.getCompound().isQuery())
		{
			//if yes, do not register it into the compounds table
			return (new CompoundNotRegisteredOther("Query molecule cannot be inserted."));
		}


		// A record that already carries types is used as given; any other record is split into
		// fragments with every fragment typed 4 (unknown) before the checks below.
		if (registrationRecord instanceof RegistrationInputRecordWithTypes)
		{
			rirwt = (RegistrationInputRecordWithTypes) registrationRecord;
		} else
		{
			//compute the disjunct fragments and their quantities in the compound
			rirwt = addTypes(registrationRecord);
		}


				
		//check for unknowns in the types. if any - we have a problem.
		//for example if all types are unknown and there is only one disjunct fragment
		//then we dont have a problem if it turns out primary
		boolean allTypesGiven = true;
		// The loop stops at the first type 4, so allTypesGiven is false as soon as one fragment is
		// unknown.
		for (int i = 0; (i < rirwt.getTypes().length) && allTypesGiven; i++)
		{
			if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE)
			{
				allTypesGiven = false;
			}
		}//for i


		//check if the compound registration options have not been checked by a user
		if (manuallyChecked)
		{
			// The flag is cleared before registering so it applies to exactly one call; the
			// automatic type checks are skipped for that call.
			manuallyChecked = false;
			return (registerToDatabase(rirwt));
		}//if

		//check the unknown fields in rir
		//do auto-processing at this point
		boolean manualInteractionRequired = checkAndUseCompoundRegistrationOptions(rirwt);

		// A suspended result carries the record with whatever types were filled in so far, so it
		// can be registered later after setManuallyChecked().
		if (manualInteractionRequired)
		{
			return (new CompoundNotRegisteredSuspended(rirwt));
		}//if (manualChecks)
		
		//do the database work and give back the result		
		return (registerToDatabase(rirwt));
	}//register()


	/**
	 * Not implemented; always returns null.
	 * @param registrationRecord the compound and its context information to be registered
	 * @return the result of registration
	 */
	public CompoundRegistrationResult mockRegister(RegistrationInputRecord registrationRecord)
			throws RegistrationException 
	{
		return null;
	}//mockRegister()


	/**
	 * Meant to let the user modify a suspended compound; not implemented,
	 * always returns null.
	 * @param ID the compound ID of the suspended compound
	 * @param modification information about the modification of the compound
	 * @return the result of registration
	 */
	public CompoundRegistrationResult modifyCompound(int ID, String modification)
	{
		return null;
	}//modifyCompound()


	/**
	 * The registration options to be used in the compound registration process.
	 * @param options the registration options
	 */
	public void setCompoundRegistrationOptions(CompoundRegistrationOptions options)
	{
		cropts = options;
	}//setCompoundRegistrationOptions()


	/**
	 * This method has to be called before the registration of a compound
	 * that was previously suspended by the compound registration server.
	 */
	public void setManuallyChecked()
	{
		manuallyChecked = true;
	}//setManuallyChecked()
	
	
	//----------------------------------------PRIVATE METHODS-------------------------------

	/**
	 * Do the database side of the registration after all user/automated workflow checks.
	 * 
	 * @param rirwt the registration record with types
	 * @return the result of registration
	 */
	private CompoundRegistrationResult registerToDatabase(RegistrationInputRecordWithTypes rirwt)
	{		
		try {
			int[] strID = new int[rirwt.getTypes().length];
			String[] structureType = new String[rirwt.getTypes().length];	
			String[] componentType = new String[rirwt.getTypes().length];
			int[] componentQuantity = new int[rirwt.getTypes().length];		
			int all = 0;
			// Sum of all fragment quantities, for example quantities {2, 1} give 3.
			for (int i = 0; i < rirwt.getQuantities().length; i++) {
				all += rirwt.getQuantities()[i];
			}
			// Each fragment is looked up in order: StructuralUnits with the type filter, then
			// StructuralUnitsTemp with the filter, then StructuralUnitsTemp with no filter, and it
			// is inserted only if all three miss. Types 0 and 4 use the primary filter, type 3 the
			// auxiliary filter.
			for (int i = 0; i < rirwt.getTypes().length; i++) {
				String filter;
				if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SOLVENT_TYPE)
					filter = SOLVENT_FILTER;
				else if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SALT_TYPE)
					filter = SALT_FILTER;
				else if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.AUXILARY_TYPE)
					filter = AUX_FILTER;
				else
					filter = PRIMARY_FILTER;
				String strType;
				if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SOLVENT_TYPE)
					strType = "Solvent";
				else if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SALT_TYPE)
					strType = "Salt";
				else
					strType = "Primary";
				structureType[i] = strType;
				int[] strIndexes = idsInDatabase(rirwt.getStructures()[i], "StructuralUnits", filter);
				if (isNoIndexes(strIndexes)) {
					strIndexes = idsInDatabase(rirwt.getStructures()[i], "StructuralUnitsTemp", filter);
					if (isNoIndexes(strIndexes)) {
						strIndexes = idsInDatabase(rirwt.getStructures()[i], "StructuralUnitsTemp",
								null);
						if (isNoIndexes(strIndexes)) {
							// The handler is created once and reused for every later insert on
							// this instance, so all ten additional columns are reset on each use
							// to keep values from leaking from the previous fragment.
							if (insertIntoStructuralUnitsTempHandler == null) {
								insertIntoStructuralUnitsTempHandler =
									new UpdateHandler(ch, UpdateHandler.INSERT, "StructuralUnitsTemp",
											"PrimaryRegistrationID, PrimaryFlag, SaltFlag, SolventFlag, AuxFlag, " +
											"ReagentFlag, SaltCode, SolventCode, AuxCode, ReagentCode");
								insertIntoStructuralUnitsTempHandler.setDuplicateFiltering(true);
							}

							// Columns are numbered from 1 in the order of the column list: 1
							// PrimaryRegistrationID, 2 PrimaryFlag, 3 SaltFlag, 4 SolventFlag, 5
							// AuxFlag, 6 ReagentFlag, 7 SaltCode, 8 SolventCode, 9 AuxCode, 10
							// ReagentCode.
							insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(1, "PRIMARY");
							if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.PRIMARY_TYPE) {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(2, "1");
							} else {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(2, "0");
							}
							if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SALT_TYPE) {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(3, "1");
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(7, "SALT");
							} else {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(3, "0");
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(7, null);
							}
							if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SOLVENT_TYPE) {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(4, "1");
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(8, "SOLV");
							} else {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(4, "0");
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(8, null);
							}
							if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.AUXILARY_TYPE) {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(5, "1");
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(9, "AUX");
							} else {
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(5, "0");
								insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(9, null);
							}
							insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(6, "0");
							insertIntoStructuralUnitsTempHandler.setValueForAdditionalColumn(10, null);
							insertIntoStructuralUnitsTempHandler.setInputMolecule(rirwt.getStructures()[i]);
							insertIntoStructuralUnitsTempHandler.setStructure(rirwt.getStructures()[i].toFormat("mrv"));
							int lastStrID;
							try {
								lastStrID = insertIntoStructuralUnitsTempHandler.execute(true);
								insertIntoStructuralUnitsTempHandler.checkException();
							} catch (Throwable e) {
								throw e;
							}
							// The value returned by execute(true) is kept as the structure ID of
							// this fragment.
							strID[i] = lastStrID;

							// "T" marks a component whose structure lies in the temporary table;
							// "R" marks one found in StructuralUnits.
							componentType[i] = "T";
							componentQuantity[i] = rirwt.getQuantities()[i];

						}//if isNoIndexes
						else {
							// The structure exists in StructuralUnitsTemp only under another role,
							// so the flag for this fragment's role is set on its first hit.
							String flag;
							if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SOLVENT_TYPE)
								flag = "SolventFlag = 1, SolventCode = 'Solvent'";
							else if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.SALT_TYPE)
								flag = "SaltFlag = 1, SaltCode = 'Salt'";
							else if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.AUXILARY_TYPE)
								flag = "AuxFlag = 1, AuxCode = 'AUX'";
							else
								flag = "PrimaryFlag = 1, PrimaryRegistrationID = 'Primary'";
							Statement st = ch.getConnection()
							.createStatement();
							try {
								st
								.execute("UPDATE StructuralUnitsTemp SET " + flag +
										" WHERE CD_ID = " + strIndexes[0]);
							} finally {
								try {
									st.close();
								} catch (SQLException ex) {}
							}
							strID[i] = strIndexes[0];
							componentType[i] = "T";							
							componentQuantity[i] = rirwt.getQuantities()[i];
						}
					}//if isNoIndexes
					else {
						strID[i] = strIndexes[0];
						componentType[i] = "T";
						componentQuantity[i] = rirwt.getQuantities()[i];
					}
				}//if isNoIndexes
				else {
					strID[i] = strIndexes[0];
					componentType[i] = "R";
					componentQuantity[i] = rirwt.getQuantities()[i];
				}
			}//for each structure
			// Builds one condition per fragment, for example IDs {7, 9} with quantities {1, 2}
			// give "StructuralUnitID = 7 AND ComponentQuantity = 1 OR StructuralUnitID = 9 AND
			// ComponentQuantity = 2"; AND binds tighter than OR in SQL. Components refers to
			// StructuralUnits only, so a fragment found in StructuralUnitsTemp ("T") matches no row.
			String andOrQuery = "";
			for (int j = 0; j < componentQuantity.length; j++) {
				if (j != 0) {
					andOrQuery += " OR ";
				}
				andOrQuery += (componentType[j].equals("R") ? "StructuralUnitID = " + strID[j] : "1 = 0") + " AND " +
				"ComponentQuantity = " + componentQuantity[j];
			}
			// A CompoundID counts as a duplicate only if it matches every (structure, quantity)
			// pair and has no other rows, that is, the same count of rows as this compound has
			// fragments.
			String query = "SELECT DISTINCT CompoundID FROM Components WHERE " +
			"CompoundID IN (SELECT CompoundID FROM Components WHERE " + andOrQuery +
			" GROUP BY CompoundID HAVING COUNT(*) = " + componentQuantity.length + ") AND " +
			"CompoundID IN (SELECT CompoundID FROM Components " +
			"GROUP BY CompoundID HAVING COUNT(*) = " +
			componentQuantity.length + ")";
			PreparedStatement st = ch.getConnection().prepareStatement(query);
			ResultSet rs = st.executeQuery();			
			// The first matching CompoundID is returned as the existing duplicate.
			if (rs.next()) {
				return (new CompoundNotRegisteredDuplicateError(rs.getInt(1)));
			}
			rs.close();
			st.close();

			int lastCmpdID = 0;
			try {
				PreparedStatement ps = ch.getConnection().
				prepareStatement( "INSERT INTO CompoundsTemp " +
				"(CD_ID, CD_STRUCTURE) VALUES (CompoundsTemp_SEQ.NEXTVAL,?)");
				
				// The stream length is the String length of the MRV text, while the stream holds
				// its bytes in the default charset.
				ps.setBinaryStream( 1,
						new ByteArrayInputStream(rirwt.getCompound().toFormat("mrv").getBytes()),
						rirwt.getCompound().toFormat("mrv").length());
				ps.executeUpdate();
				ps.close();
				PreparedStatement psId = ch.getConnection().
				prepareStatement("SELECT CompoundsTemp_SEQ.CURRVAL FROM DUAL");
				ResultSet rsId = psId.executeQuery();
				if (rsId.next()) {
					lastCmpdID = rsId.getInt(1);
				}
				rsId.close();
				psId.close();
				
				// The same sequence is used for both inserts, so the two rows take consecutive
				// values rather than one shared ID.
				PreparedStatement ps2 = ch.getConnection().
				prepareStatement( "INSERT INTO OriginalStructuresTemp " +
				"(CD_ID, CD_STRUCTURE) VALUES (CompoundsTemp_SEQ.NEXTVAL,?)");
				
				ps2.setBinaryStream( 1,
						new ByteArrayInputStream(rirwt.getCompound().toFormat("mrv").getBytes()),
						rirwt.getCompound().toFormat("mrv").length());
				ps2.executeUpdate();
				ps2.close();
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}

			// lastCmpdID holds the compound ID read from CompoundsTemp_SEQ after the compound
			// insert; the component rows and result use it.
			
			if (lastCmpdID < 0) {
				return (new CompoundNotRegisteredDuplicateError(-lastCmpdID));
			}
			
			for (int j = 0; j < strID.length; j++) {				
				insertIntoComponents(lastCmpdID, strID[j], componentType[j],
						structureType[j], componentQuantity[j], "ComponentsTemp");
			}
			CompoundRegistered cr = new CompoundRegistered(lastCmpdID);
			int primCount = 0;
			// More than one primary fragment marks the result as a mixture.
			for (int j = 0; j < rirwt.getTypes().length; j++) {
				if (rirwt.getTypes()[j] == RegistrationInputRecordWithTypes.PRIMARY_TYPE)
					primCount++;
			}
			if (primCount > 1) {
				cr.setMixture(true);
			}
			return (cr);
		} catch (Exception e) {
			try {
				ch.getConnection().rollback();
			} catch (SQLException sex) {

			}
			return (new CompoundNotRegisteredOther(e.getMessage()));
		}
	} //registerToDatabase()

	/** 
	 * This method checks whether any field in the
	 * compound registration record is unspecified.
	 * If defaults has to be set
	 * this is done automatically here. If manual interaction is still needed,
	 * the things are returned back in the RegistrationInputRecordWithTypes object.<br>
	 * If manual interaction is not needed, the types are automatically determined
	 * by the application for unspecified fields:
	 * <ul>
	 * <li>the smallest structure is salt</li>
	 * <li>if there are known salts in the unspecified structures then they are considered as salts</li>
	 * <li>if there are known auxiliaries the they are considered as auxiliaries</li>
	 * <li>the biggest structure is primary</li>
	 * </ul>
	 * @param rirwt the registration record with types
	 * @return true if manual interaction is needed
	 */
	private boolean checkAndUseCompoundRegistrationOptions(
			RegistrationInputRecordWithTypes rirwt) {

		// sort holds fragment indexes ordered by ascending atom count, so sort[0] is the smallest
		// and the last entry the largest.
		int[] sort = new int[rirwt.getTypes().length];
		for (int i = 0; i < sort.length; i++) {
			sort[i] = i;
		}

		for (int i = 0; i < sort.length; i++) {
			for (int j = 0; j < sort.length - 1 - i; j++) {
				if (rirwt.getStructures()[sort[j]].getAtomCount() >
				rirwt.getStructures()[sort[j + 1]].getAtomCount()) {
					int tmp = sort[j];
					sort[j] = sort[j + 1];
					sort[j + 1] = tmp;
				}
			}
		}

		int primaryCount = 0;
		int unknownCount = 0;
		for (int i = 0; i < rirwt.getTypes().length; i++) {
			if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.PRIMARY_TYPE)
				primaryCount++;
			else
				if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE)
					unknownCount++;
		}

		if (unknownCount > 0) {
			// Unknown fragments are checked from largest to smallest; a known structure takes the
			// first of its flags in the order aux, solvent, salt, primary. Failed lookups are
			// printed and the fragment stays unknown.
			for (int i = sort.length - 1; i > -1; i--) {
				if (rirwt.getTypes()[sort[i]] ==
					RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
					try {
						int[] ids = idsInDatabase(rirwt.getStructures()[sort[i]],
								"StructuralUnits", null);
						if (!isNoIndexes(ids)) {

							PreparedStatement st = ch.getConnection().
							prepareStatement("SELECT SaltFlag, SolventFlag, PrimaryFlag," +
									" AuxFlag FROM StructuralUnits WHERE CD_ID = " + ids[0]);
							ResultSet rs = st.executeQuery();
							if (rs.next()) {
								if (rs.getInt("AuxFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.AUXILARY_TYPE;
									unknownCount--;
								} else if (rs.getInt("SolventFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.SOLVENT_TYPE;
									unknownCount--;
								} else if (rs.getInt("SaltFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.SALT_TYPE;
									unknownCount--;
								} else if (rs.getInt("PrimaryFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
									unknownCount--;
									primaryCount++;
								}
							}
						}
					} catch (MolFormatException e) {
						e.printStackTrace();
					} catch (DatabaseSearchException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (PropertyNotSetException e) {
						e.printStackTrace();
					}
				}
			}
		}


		// With no primary or some unknowns left: the largest unknown becomes primary and the
		// smallest unknown becomes salt.
		if (!(primaryCount > 0 && unknownCount == 0)) {
			if (unknownCount == 0) {
				rirwt.getTypes()[sort[sort.length -
				                      1]] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
				primaryCount++;
			} else {
				if (rirwt.getTypes()[sort[sort.length -
				                          1]] == RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
					rirwt.getTypes()[sort[sort.length -
					                      1]] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
					unknownCount--;
					primaryCount++;
					if (unknownCount > 0) {
						if (rirwt.getTypes()[sort[0]] ==
							RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
							rirwt.getTypes()[sort[0]] = RegistrationInputRecordWithTypes.SALT_TYPE;
						}
						unknownCount--;
					}
				} else if (unknownCount == 1 && primaryCount == 0) {
					for (int i = 0; i < sort.length && unknownCount > 0; i++) {
						if (rirwt.getTypes()[i] ==
							RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
							rirwt.getTypes()[i] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
							unknownCount--;
							primaryCount++;
						}
					}
				}
				// Here every remaining unknown becomes primary, so this method always returns
				// false once this block runs.
				for (int i = 0; i < sort.length; i++) {
					if (rirwt.getTypes()[i] ==
						RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
						rirwt.getTypes()[i] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
						unknownCount--;
						primaryCount++;
					}
				}
			}
		}
		// True means at least one type is still unknown and the registration is suspended.
		return (unknownCount > 0);
	} //checkAndUseCompoundRegistrationOptions()

	/**
	 * Tells whether the given id array is null or empty.
	 * @param indexes the ids
	 * @return true if there are no ids
	 */
	private boolean isNoIndexes(int[] indexes) {
		return (indexes == null || indexes.length == 0);
	} //isNoIndexes()

	//------------------------------computing the types----------------------------------------------


	/**
	 * This method adds the types to the registration input record if it does not have them, that is,
	 * a RegistrationInputRecord object was given as parameter.
	 * It also adds PRIMARY type to the biggest structure and SALT to the other part(s).
	 * @param rir the registration record
	 * @return the registration record with types
	 */
	public RegistrationInputRecordWithTypes addTypes(RegistrationInputRecord rir) {

		RegistrationInputRecordWithTypes rirwt = new RegistrationInputRecordWithTypes(rir);
		Molecule m = rir.getCompound();
		// Fragments are grouped by their unique SMARTS text, and each distinct fragment gets the
		// count of its copies; for example two equal water fragments and one other give quantities
		// {2, 1}.
		Object[] fragments = m.findFrags(Molecule.class);
		Vector frags = new Vector();
		int[] count = new int[fragments.length];
		for (int i = 0; i < count.length; i++) {
			count[i] = 0;
		}
		for (int i = 0; i < fragments.length; i++) {
			boolean match = false;
			for (int j = 0; j < frags.size(); j++) {
				if (((Molecule)fragments[i]).toFormat("smarts:u").equals(
						((Molecule)frags.elementAt(j)).toFormat("smarts:u"))) {
					match = true;
					count[j]++;
					// pushes j past the end to leave the loop
					j += j + i + 2;
				}
			}
			if (!match) {
				// frags.size() is the index the new distinct fragment is about to take.
				count[frags.size()]++;
				frags.add(fragments[i]);
			}
		}
		Molecule[] mfragments = new Molecule[frags.size()];
		int[] types = new int[mfragments.length];
		int[] quantities = new int[mfragments.length];
		for (int i = 0; i < mfragments.length; i++) {
			mfragments[i] = (Molecule)frags.elementAt(i);
			types[i] = RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE;
			quantities[i] = count[i];
		}
		rirwt.setTypes(mfragments, quantities, types);


		int[] sort = new int[rirwt.getTypes().length];
		for (int i = 0; i < sort.length; i++) {
			sort[i] = i;
		}

		for (int i = 0; i < sort.length; i++) {
			for (int j = 0; j < sort.length - 1 - i; j++) {
				if (rirwt.getStructures()[sort[j]].getAtomCount() >
				rirwt.getStructures()[sort[j + 1]].getAtomCount()) {
					int tmp = sort[j];
					sort[j] = sort[j + 1];
					sort[j + 1] = tmp;
				}
			}
		}

		int primaryCount = 0;
		int unknownCount = 0;
		for (int i = 0; i < rirwt.getTypes().length; i++) {
			if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.PRIMARY_TYPE)
				primaryCount++;
			else
				if (rirwt.getTypes()[i] == RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE)
					unknownCount++;
		}

		if (unknownCount > 0) {
			for (int i = sort.length - 1; i > -1; i--) {
				if (rirwt.getTypes()[sort[i]] ==
					RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
					try {
						int[] ids = idsInDatabase(rirwt.getStructures()[sort[i]],
								"StructuralUnits", null);
						if (!isNoIndexes(ids)) {

							PreparedStatement st = ch.getConnection().
							prepareStatement("SELECT SaltFlag, SolventFlag, PrimaryFlag," +
									" AuxFlag FROM StructuralUnits WHERE CD_ID = " + ids[0]);
							ResultSet rs = st.executeQuery();
							if (rs.next()) {
								if (rs.getInt("AuxFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.AUXILARY_TYPE;
									unknownCount--;
								} else if (rs.getInt("SolventFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.SOLVENT_TYPE;
									unknownCount--;
								} else if (rs.getInt("SaltFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.SALT_TYPE;
									unknownCount--;
								} else if (rs.getInt("PrimaryFlag") == 1) {
									rirwt.getTypes()[sort[i]] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
									unknownCount--;
									primaryCount++;
								}
							}
						}
					} catch (MolFormatException e) {
						e.printStackTrace();
					} catch (DatabaseSearchException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (PropertyNotSetException e) {
						e.printStackTrace();
					}
				}
			}
		}


		// Unlike the check method, leftover unknowns here become salt (type 1), and with several
		// unknowns and no primary the largest becomes primary.
		if (!(primaryCount > 0 && unknownCount == 0)) {
			if (unknownCount == 0) {
				rirwt.getTypes()[sort[sort.length -
				                      1]] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
				primaryCount++;
			} else {
				if (rirwt.getTypes()[sort[sort.length -
				                          1]] == RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
					rirwt.getTypes()[sort[sort.length -
					                      1]] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
					unknownCount--;
					primaryCount++;
					if (unknownCount > 0) {
						if (rirwt.getTypes()[sort[0]] ==
							RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
							rirwt.getTypes()[sort[0]] = RegistrationInputRecordWithTypes.SALT_TYPE;
						}
						unknownCount--;
					}
				} else if (unknownCount == 1 && primaryCount == 0) {
					for (int i = 0; i < sort.length && unknownCount > 0; i++) {
						if (rirwt.getTypes()[i] ==
							RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
							rirwt.getTypes()[i] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
							unknownCount--;
							primaryCount++;
						}
					}
				} else if (unknownCount > 1 && primaryCount == 0) {
					rirwt.getTypes()[sort[sort.length -1]] = RegistrationInputRecordWithTypes.PRIMARY_TYPE;
					primaryCount++;
				}

				for (int i = 0; i < sort.length; i++) {
					if (rirwt.getTypes()[i] ==
						RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE) {
						rirwt.getTypes()[i] = RegistrationInputRecordWithTypes.SALT_TYPE;
						unknownCount--;
						// Counts a primary although the type set is salt; primaryCount is not read
						// after this.
						primaryCount++;
					}
				}
			}
		}
		
		return (rirwt);
	} //addTypes()

	//-----------------------------HELPER METHODS FOR DATABASE WORK-------------------------------

	/**
	 * Searches the given table for the structure and optionally narrows the hits
	 * with the given SQL filter.
	 * @param mol the structure to look up
	 * @param tableName the structure table
	 * @param filter an SQL condition or null
	 * @return the matching CD_IDs
	 */
	private int[] idsInDatabase(Molecule mol, String tableName, String filter)
	throws MolFormatException, DatabaseSearchException,
	SQLException, IOException, PropertyNotSetException 
	{
		JChemSearch s = new JChemSearch();

		s.setQueryStructure(mol.toFormat("mrv"));
		s.setConnectionHandler(ch);
		s.setStructureTable(tableName);
		JChemSearchOptions so = new JChemSearchOptions();
		// Search type 5 is passed as the numeric constant of JChemSearchOptions.
		so.setSearchType(SearchConstants.DUPLICATE);
		s.setSearchOptions(so);
		s.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
		try {
			s.run();
		} catch (Exception e2) {
			// Any search failure is passed to the caller as an SQLException.
			throw new SQLException(e2.getMessage(), e2);
		}
		int[] res = s.getResults();
		// Without a filter, or with no hits, the raw search result is returned unchanged.
		if (res != null && res.length >= 1 && filter != null) {
			String idString = "(" + res[0];
			for (int i = 1; i < res.length; i++) {
				idString += "," + res[i];
			}
			idString += ")";
			// The hit IDs are narrowed by the filter condition in SQL; for example hits {3, 8}
			// give "CD_ID IN (3,8) AND SALTFLAG = 1".
			PreparedStatement pst = ch.getConnection().prepareStatement("SELECT CD_ID " +
					"FROM " + tableName + " WHERE CD_ID IN " + idString + " AND " + filter);
			ResultSet rs = pst.executeQuery();
			IntVector iv = new IntVector();
			for (; rs.next();) {
				iv.add(rs.getInt("CD_ID"));
			}
			rs.close();
			pst.close();

			return iv.toArray();
		}
		return res;
	} //idsInDatabase()

	/**
	 * Inserts one component row; the column order depends on the table layout, with the ID from
	 * the table's own sequence first.
	 */
	private void insertIntoComponents(int cmpdID, int strID, String type,
			String componentType, int quantity, String tableName)
			throws SQLException {
		Statement st = ch.getConnection().createStatement();
		st.executeUpdate("INSERT INTO " + tableName + " VALUES(" + tableName +
				"_SEQ.NEXTVAL, " + cmpdID + ", " + strID + ", '" + type +
				"', '" + componentType + "', " + quantity + ")");
		st.close();
	}//insertIntoComponents()
}//class CompoundRegistration
