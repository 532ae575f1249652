/*
 * Generates each named molecular descriptor for a molecule and stores its serialized data in that
 * descriptor's own table, whose name MDTableHandler derives from the structure table and
 * descriptor name. Callers must set the connection handler, structure table and descriptor names
 * before the first put, because descriptors and statements are built lazily from them. Rows are
 * inserted, or updated by CD_ID when update mode is on. close commits pending work and releases
 * the cached statements.
 */
package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MDDBWriter extends MDWriter {
		
	private String strucTableName = null;
	private Connection con = null;
	private ConnectionHandler conh = null;
	/**
	 * Slot i caches the statement for descriptor i; it is created on first use and reused
	 * afterwards, so its kind (insert or update) is whatever updateMode was when the slot was
	 * filled.
	 */
	private PreparedStatement psmt[] = new PreparedStatement[20];
	private boolean updateMode = false;
	
	/**
	 * Built once from the types and settings stored for mdNames; index x matches mdNames[x] and
	 * the statement slots.
	 */
	MolecularDescriptor[] descriptors = null;
		
	public MDDBWriter() {
	}
	/**
	* Sets the ConnectionHandler used for database connection.
	*
	*@param	ch	The ConnectionHandler object
	*/
	public void setConnectionHandler(ConnectionHandler ch) {
		conh = ch;
		// The connection is taken once here and shared by every statement, so this must precede
		// put and close.
		con = conh.getConnection();
	}

	public ConnectionHandler getConnectionHandler() {
		return conh;
	}

	public void setStructureTable(String strucTableName) {
		this.strucTableName = strucTableName;
	}

	public String getStructureTable() {
		return strucTableName;
	}

	public void setMDNames(String[] mdNames) {
		this.mdNames = mdNames;
	}

	public String[] getMDNames() {
		return mdNames;
	}
	
	/**
	 * Returns the parameters of the descriptor with the given index,
	 * or null if the descriptors could not be initialized.
	 */
	public MDParameters getMDParameters(int id) {
		// Lazy setup lets parameters be read before any molecule has been written.
		if (descriptors == null) {
			try {
				initDescriptors();
			} catch (SQLException e) {
				e.printStackTrace();
				return null;
			}
		}
		return descriptors[id].getParameters();
	}
	
	public void setUpdateMode(boolean updateMode) {
		this.updateMode = updateMode;
	}
	
	private PreparedStatement createPreparedStatementForInsert(String tableName) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(tableName).append(" ( CD_ID, MD_DATA ) VALUES")
			.append(" ( ?, ? )");
		
		return con.prepareStatement(sql.toString());
	}
	
	private PreparedStatement createPreparedStatementForUpdate(String tableName) throws SQLException {
		String sql = "UPDATE " + tableName + " SET MD_DATA=? WHERE CD_ID=?";
		return con.prepareStatement(sql);
	}	
	
	/**
	* Generates and puts the MolecularDescriptor data into the table
	* specified for the given structure ID.
	* @param mol Molecule to generate the MolecularDescriptor from
	* @param id structure ID the data is written for
	*/
	public void put(Molecule mol,int id) throws MDWriterException {		
		try {
			if (descriptors == null)
				initDescriptors();
			// All descriptors are generated before any row is written, so a generation failure
			// writes nothing for this molecule.
			for (int x = 0; x < descriptors.length; x++) {
				descriptors[x].generate(mol);
			}
			if (updateMode) {
				update(id);
				return;
			}
			for (int i = 0; i < descriptors.length; i ++) {
				if (psmt[i] == null) {
					psmt[i] = createPreparedStatementForInsert(MDTableHandler.getMDTableName(strucTableName, mdNames[i]));
				}
				// Insert binds the id first and the data second; update reverses them because SET
				// comes before WHERE.
				psmt[i].setInt(1,id);
				byte[] data = descriptors[i].toData();
				psmt[i].setObject(2,data);
				psmt[i].execute();
			}
		} catch (MDGeneratorException e) {
			System.err.println("Descriptor generation error at cd_id: " + id);
			e.printStackTrace();
			throw new MDWriterException(e.getMessage());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MDWriterException(e.getMessage());
		}	
	}

	private void initDescriptors() throws SQLException {
		// Repeated calls keep the existing instances and their configured parameters.
		if (descriptors != null) return;
		MDTableHandler mdth = new MDTableHandler(conh,strucTableName);

		descriptors = new MolecularDescriptor[mdNames.length];

		for (int x = 0; x < descriptors.length; x ++) {
			// Type selects the descriptor class and the stored settings string configures it, so
			// written data matches how the table was defined.
			String type = mdth.getMDType(mdNames[x]);
			String settings = mdth.getMDSettings(mdNames[x]);
			MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
			descriptor.setParameters(settings);
			descriptors[x] = descriptor;
		}

	}

	private void update(int id) throws MDWriterException {
		try {
			for (int i = 0; i < descriptors.length; i++) {
				if (psmt[i] == null) {
					psmt[i] = createPreparedStatementForUpdate(MDTableHandler.getMDTableName(strucTableName, mdNames[i]));
				}
				byte[] data = descriptors[i].toData();
				psmt[i].setObject(1,data);
				psmt[i].setInt(2,id);
				psmt[i].execute();
			}
		} catch (SQLException sqlex) {
			sqlex.printStackTrace();
			throw new MDWriterException(sqlex.getMessage());
		}
	}
	/**
	* Release any resources held (e.g file and database handles)
	*/
	
	public void close() throws MDWriterException {
		try {
			// JDBC rejects commit() in auto-commit mode, so a commit is issued only when rows may
			// still be uncommitted.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			// Unfilled slots stay null and are skipped.
			for (int x = 0; x < psmt.length; x++) {
				if (psmt[x] != null) {
					psmt[x].close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MDWriterException(e.getMessage());
		}
	}
	
}
