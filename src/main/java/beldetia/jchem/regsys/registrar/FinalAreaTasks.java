/*
 * Inserts single-fragment salt or solvent structures into the StructuralUnits table through an
 * UpdateHandler built on the shared connection handler, and clears rows from the final and
 * temporary structure, compound and component tables. addSalt and addSolvent differ only in which
 * flag column is set to 1 and which code column gets a fixed code. Each returns 0 for null input,
 * -1 for a multi-fragment molecule, and otherwise the value returned by execute(true). Each call
 * creates and closes its own handler.
 */
package beldetia.jchem.regsys.registrar;

import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>This class contains functions that execute operations on a schema that
 * contains final areas where compounds and structures are stored only
 * in final ("registered") form.
 *
 */

public class FinalAreaTasks{
	private ConnectionHandler ch;

	public FinalAreaTasks(ConnectionHandler conh){this.ch = conh;}

	public int addSalt(Molecule mol) throws SQLException, PropertyNotSetException{
		if (mol == null) return 0;
		// A molecule made of two disconnected parts gives two fragments, so it is rejected with -1
		// before any database work.
		if (mol.findFrags().length > 1){
			System.err.println("Not a single fragment molecule: " + mol.toFormat("smarts"));
			return -1;
		}
		UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, "StructuralUnits", "PrimaryRegistrationID, PrimaryFlag, SaltFlag, SolventFlag, AuxFlag, ReagentFlag, SaltCode, SolventCode, AuxCode, ReagentCode");
		uh.setDuplicateFiltering(true);
		// Indexes follow the column list given to the constructor, starting at 1: here 3 is
		// SaltFlag, set to "1", and 7 is SaltCode, set to "SALT"; every other flag is "0" and
		// every other code is null.
		uh.setValueForAdditionalColumn(1, null);
		uh.setValueForAdditionalColumn(2, "0");
		uh.setValueForAdditionalColumn(3, "1");
		uh.setValueForAdditionalColumn(7, "SALT");
		uh.setValueForAdditionalColumn(4, "0");
		uh.setValueForAdditionalColumn(8, null);
		uh.setValueForAdditionalColumn(5, "0");
		uh.setValueForAdditionalColumn(9, null);
		uh.setValueForAdditionalColumn(6, "0");
		uh.setValueForAdditionalColumn(10, null);
		uh.setInputMolecule(mol);
		uh.setStructure(mol.toFormat("mrv"));
		int lastStrID = uh.execute(true);
		uh.close();
		return lastStrID;
	}

	public int addSolvent(Molecule mol) throws SQLException, PropertyNotSetException{
		System.out.println("OK1");
		if (mol == null) return 0;
		System.out.println("OK2");
		if (mol.findFrags().length > 1){
			System.err.println("Not a single fragment molecule: " + mol.toFormat("smarts"));
			return -1;
		}
		System.out.println("OK3");
		UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, "StructuralUnits", "PrimaryRegistrationID, PrimaryFlag, SaltFlag, SolventFlag, AuxFlag, ReagentFlag, SaltCode, SolventCode, AuxCode, ReagentCode");
		uh.setDuplicateFiltering(true);
		uh.setValueForAdditionalColumn(1, null);
		uh.setValueForAdditionalColumn(2, "0");
		// Same layout as addSalt, except that 4 (SolventFlag) is "1" and 8 (SolventCode) is
		// "SOLV".
		uh.setValueForAdditionalColumn(3, "0");
		uh.setValueForAdditionalColumn(7, null);
		uh.setValueForAdditionalColumn(4, "1");
		uh.setValueForAdditionalColumn(8, "SOLV");
		uh.setValueForAdditionalColumn(5, "0");
		uh.setValueForAdditionalColumn(9, null);
		uh.setValueForAdditionalColumn(6, "0");
		uh.setValueForAdditionalColumn(10, null);
		System.out.println("OK4");
		uh.setInputMolecule(mol);
		System.out.println("OK5");
		uh.setStructure(mol.toFormat("mrv"));
		System.out.println("OK6");
		int lastStrID = uh.execute(true);
		uh.close();
		System.out.println("Yes: " + lastStrID);
		return lastStrID;
	}
	
	public void clearAll() throws SQLException{
		UpdateHandler.deleteRows(ch, "Structures", "");
		UpdateHandler.deleteRows(ch, "StructuresTemp", "");
		UpdateHandler.deleteRows(ch, "Compounds", "");
		UpdateHandler.deleteRows(ch, "CompoundsTemp", "");
		// The two Components tables are emptied with plain DELETE statements, each on a fresh
		// Statement that is closed before the next one is created.
		Statement st = ch.getConnection().createStatement();
		st.executeUpdate("DELETE FROM ComponentsTemp");
		st.close();
		st = ch.getConnection().createStatement();
		st.executeUpdate("DELETE FROM Components");
		st.close();
	}	
}
