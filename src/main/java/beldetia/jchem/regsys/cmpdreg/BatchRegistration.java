/*
 * Writes a temporary batch row for a compound registration result. register accepts a result that
 * is either a successful registration or a duplicate rejection, and in both cases inserts one
 * BatchesTemp row for its compound ID with fixed label, method and quantities. The insert goes
 * through a statement opened on the shared ConnectionHandler's connection. Afterwards register
 * calls insertIntoDataTemp three times with batch ID 0, then returns null.
 */
package beldetia.jchem.regsys.cmpdreg;

import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.regsys.cmpdreg.result.CompoundNotRegisteredDuplicateError;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistered;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistrationResult;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;

public class BatchRegistration {

	
	/**
	 * Set only by the constructor and used by every insert.
	 */
	private ConnectionHandler ch = null;	
	
	public BatchRegistration(ConnectionHandler conh){
		ch = conh;		
	}
	
	public String register(CompoundRegistrationResult crr) throws java.sql.SQLException,
	PropertyNotSetException{
		// Both branches build the same row; a result of neither type adds no batch row but still
		// reaches the data calls.
		if (crr instanceof CompoundRegistered){
			insertIntoBatchesTemp(
	                        ((CompoundRegistered)crr).getCompoundID(),
	                        "BLABEL",
	                        0,
	                        0,
	                        0,
	                        1, 
	                        0, 
	                        "ANMETHOD");
		}
		if (crr instanceof CompoundNotRegisteredDuplicateError){
			insertIntoBatchesTemp(
	                        ((CompoundNotRegisteredDuplicateError)crr).getCompoundID(),
	                        "BLABEL",
	                        0,
	                        0,
	                        0,
	                        1, 
	                        0, 
	                        "ANMETHOD");
		}
		
		insertIntoDataTemp(0,"DataName", "Data");
		insertIntoDataTemp(0,"DataName1", "Data1");
		insertIntoDataTemp(0,"DataName2", "Data2");
		
		return null;
	}
	
	private void insertIntoBatchesTemp(
			int compoundID,
			String batchLabel,
			int projectID,
			int producerID,
			int labNotebookID, 
			int amount, 
			int purity, 
			String analythicalMethod
	)throws java.sql.SQLException{
			
		Statement st;
		// A new statement is opened for each insert and closed after it.
		st = ch.getConnection().createStatement();
		// Values follow the table's column order, with the key taken from the sequence. Compound
		// 42 gives VALUES(BatchesTemp_SEQ.NEXTVAL, '42', 'BLABEL', 0, 0, 0,1, 0, 'ANMETHOD').
		st.executeQuery(
						"INSERT INTO BatchesTemp VALUES("
						+ "BatchesTemp_SEQ.NEXTVAL, " 
						+ "'"+compoundID+"', " + "'"+batchLabel+"', " 
						+ projectID + ", " + producerID + ", " 
						+ labNotebookID + "," + amount + ", " + purity + ", '" + analythicalMethod +"')"
					  );
		st.close();
		
		
	}
	
	private void insertIntoDataTemp(int batchID, String dataName, String data) throws java.sql.SQLException{
		
	}
	
}
