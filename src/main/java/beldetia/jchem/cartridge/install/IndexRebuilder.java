package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexRebuilder {


	private static final Logger logger = Logger.getLogger(IndexRebuilder.class.getName());
	

	// index rebuild modes
	public static final int IDXREBUILD_NONE = 0;

	public static final int IDXREBUILD_ASK = 1;

	public static final int IDXREBUILD_ALL = 2;


	/**
	 * One of the IDXREBUILD_* modes; it is not read within the methods here.
	 */
	private int idxRebuild = IDXREBUILD_NONE;
	

	private Schema schema;

	
	private Iterator idxIterator;

	
	/**
	 * Creates <code>IndexRebuilder</code> object 
	 */
	public IndexRebuilder(Schema schema) throws Exception {
		this.schema = schema;
		// The index list is fetched once at construction, so indexes added later are not seen by
		// next().
		idxIterator = schema.getJcIndexes().iterator();
	} // end of IndexRebuilder()


	
	/**
	 * Goes to the next beldetia index whose version is older than the current index version.
	 * 
	 * @return Descriptor of next beldetia index or null.
	 * @throws Exception
	 */
	public JCartIndexDescriptor next() throws Exception {
		// Advances past indexes whose compatibility is not 1, logging each one. After null is
		// returned the iterator is exhausted and stays so.
		while ( idxIterator.hasNext() ) {
			final JCartIndexDescriptor idxDesc = (JCartIndexDescriptor)idxIterator.next();
			final int idxCompatibility = idxDesc.getIdxCompatibility();
			if (idxCompatibility == 1) {
				return idxDesc;
			} else if (logger.isLoggable(Level.INFO)) {
					logger.info("Version of index " + idxDesc.indexSchemaName + "." + idxDesc.indexName 
					+ " is newer than or same as the current index version.");
			}
		}
		return null;
	}


	/**
	 * Rebuilds an index.
	 * 
	 * @param idxName Full name of index.
	 * @param skipAutoCalcCt true when AutoCalcCt properties 
	 * 			shall not be filled during rebuild.
	 * @throws SQLException
	 */
	public void rebuildIndex(String idxName, boolean skipAutoCalcCt) throws SQLException {
		// Reconnects before each rebuild so that every ALTER INDEX runs on a fresh session.
		schema.reconnect();
		final String sql = "alter index " + idxName 
			+ " rebuild" 
			+ (skipAutoCalcCt ? " parameters('skipAutoCalcCt=y')" : "");
		schema.executeSql(sql);
	}

	
	/**
	 * Returns list of properties which is automatically calculated during index OPERATION.
	 * 
	 * @param idxDesc 
	 * @return List of properties which is automatically calculated during index OPERATION.
	 * @throws SQLException
	 */
	public List getAutoCalcCts(JCartIndexDescriptor idxDesc) throws SQLException {
		final ArrayList l = new ArrayList();
		// The names are placed inside quotes as given, so a name holding a single quote breaks the
		// statement. Only the first column of each row is collected.
		final String sql = "select * from TABLE(jchem_core_pkg.jctf_autocalccts('"
			+ idxDesc.indexSchemaName + "', '" + idxDesc.indexName + "'))";
		final Statement stmt = schema.getConnection().createStatement(); 
		try {
			final ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				l.add(rs.getString(1));
			}		
		} finally {
			// Closing the statement also closes its ResultSet.
			stmt.close();
		}
		return l;
	}


}
