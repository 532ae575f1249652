package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;
import beldetia.util.IntArray;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Local implementation of exact search. The targets are iterated in the
 * client JVM, but the execution of the matchCount method is delegated to the
 * MolSearch server.
 * 
 * This implementation may be slow if there are many hits, because it sends a server
 * request for every target whose cd_smiles does not match the query directly.
 */
public class LocalPerfectSearchResult implements TableScanResult {
	private static final JCartLogger logger = JCartLogger.getLogger(LocalPerfectSearchResult.class);

	private JCartIndexDescriptor idxDescriptor;

	/**
	 * If query was canonical SMILES then true, otherwise query was a connection table
	 * and this flag is false.
	 */
	private boolean queryAsCdSmiles;
	
	/**
	 * If an (index wise) unique tautomer should be generated from the given query structure
	 * this variable specifies the tautomer search options to be used to produce it. 
	 */
	private String generTautomer;
	
	/**
	 * Structure matching options needed for MolSearch.matchCount() method.
	 */
	private String options;
	
	/**
	 * If total number of returned hits goes beyond this number the search should be stopped.
	 */
	private int maxHitCount;
	
	/**
	 * Statement for finding targets having the same cd_hash with
	 * the query.
	 */
	private PreparedStatement psTargetsByCdHash;
	
	/**
	 * Result set of psTargetsByCdHash, iterated by getNextHitsUc().
	 */
	private ResultSet rsTargetsByCdHash = null;
	private PreparedStatement psTargetsByCdId;
	private String query;
	
	/**
	 * If the number of hits collected in one call reaches this value then
	 * the collected ids are returned to the caller.
	 */
	private int chunkSize = 100;
	
	/**
	 * Total number of found hits.
	 */
	private int totalHitCount;
	
	private MolSearch molSearch;
	private int cdHashCode;
	
	/**
	 * If the result set is already iterated this flag is true.
	 */
	private boolean done;
	private int hashCodeMatchCount;
	private int uniqueSmilesMatchCount;
	private int abasMatchCount;

	/**
	 * The parameter maxHitCount is stored first, but a "maxHitCount" entry in options replaces it;
	 * options given without that key keep the parameter.
	 */
	public LocalPerfectSearchResult(JCartIndexDescriptor idxDescriptor, String queryStructure,
			String querySmiles, int maxHitCount, String generTautomer, String options, int cdHashCode) throws Exception {
		this.idxDescriptor = idxDescriptor;
		this.cdHashCode = cdHashCode;
		this.generTautomer = generTautomer;
		this.options = options;
		this.maxHitCount = maxHitCount;
		
		if (queryStructure == null) {
			throw new IllegalArgumentException("queryStructure should not be null");
		}
		
		// Exactly one query form is used: the canonical SMILES when given, otherwise the
		// connection table, and queryAsCdSmiles tells isMatch which one it holds.
		this.queryAsCdSmiles = true;
		this.query = querySmiles;
		if (querySmiles == null) { // treat queryStructure as connection table
			this.query = queryStructure;
			this.queryAsCdSmiles = false;
		}
		
		if (options != null) {
			CxOptions jcOptions = new CxOptions(options);
			// "earlyResults" sets how many hits one getNextHits call returns, so it also decides
			// when a short chunk is read as the end of the result set.
			chunkSize = jcOptions.getIntValue("earlyResults", 100);
			
			this.maxHitCount = jcOptions.getIntValue("maxHitCount", this.maxHitCount);
		}
		
		this.molSearch = (MolSearch)RmiDirectory.getServer("MolSearchServer");
	}
	
	private PreparedStatement createPsTargetsByCdHash() throws SQLException {
		StringBuffer stmt = new StringBuffer("");
		stmt.append("select cd_id, cd_smiles from ");
		stmt.append(idxDescriptor.idxTableQName);
		stmt.append(" where cd_hash = ?");
		
		PreparedStatement psTargetsByCdHash = DbContext.getSession().prepareStatement(stmt.toString());
		// The hash is bound once, so every later call of getNextHitsUc iterates the same candidate
		// set.
		psTargetsByCdHash.setInt(1, cdHashCode);
		
		return psTargetsByCdHash;
	}

	/**
	 * Expects valid rsTargetsByCdHash, in case match returns the current cd_id, 
	 * otherwise returns -1.
	 */
	private int isMatch() throws Exception {
		// Counts every candidate sharing the query's cd_hash; the three counters are only logged
		// in dispose.
		hashCodeMatchCount++;
		
		int id = rsTargetsByCdHash.getInt(1);
		String smiles = rsTargetsByCdHash.getString(2);
		
		// A direct cd_smiles string match accepts the target without a server round trip; a null
		// or differing cd_smiles falls through to matchCount.
		if (queryAsCdSmiles && query.equals(smiles)) {
			uniqueSmilesMatchCount++;
			return id;
		}
		String target = smiles;
		boolean targetStdrNeeded = false;
		// With no stored SMILES the raw structure is fetched by cd_id and must be standardized on
		// the server, which targetStdrNeeded signals.
		if (smiles == null) {
			targetStdrNeeded = true;
			
			// get cd_structure from target table
			
			if (psTargetsByCdId == null) {
				psTargetsByCdId = DbContext.prepareStatement(createSqlForGettingTargetByCdId());
			}
			
			psTargetsByCdId.setInt(1, id);
			ResultSet rsTargets = psTargetsByCdId.executeQuery();
				try {
					if (rsTargets.next()) {
						byte[] targetCdStructure = JFunctions.readBytes(rsTargets, 1);
						// The structure bytes are decoded as US-ASCII before being sent as the
						// target.
						target = new String(targetCdStructure, "US-ASCII");
					}
					else {
						throw new RuntimeException("No such cd_id found by " + createSqlForGettingTargetByCdId() + ": " + id);
					}
				}
				catch (Throwable e) {
					throw e;
				}
		}
		
		// This overwrites the query field, so every later candidate is matched against the
		// tautomer options string rather than the original query.
		if (generTautomer != null) {
			query = generTautomer;
		}
		
		
		// Defaulting also writes the field, so later calls reuse "t:p".
		if (options == null) {
			options = "t:p";
		}
		
		int isMatching = molSearch.matchCount("generic", query,
				idxDescriptor.standardizerConfig, !queryAsCdSmiles, options, idxDescriptor.absoluteStereo, target, targetStdrNeeded, generTautomer != null);
		
		if (isMatching > 0) {
			abasMatchCount++;
			return id;
		}
		
		return -1;
	}


	/**
	 * Builds the query fetching a target structure by its cd_id.
	 */
	private String createSqlForGettingTargetByCdId() {
		StringBuffer stmt = new StringBuffer("");
		// JChem tables keep cd_structure in the index table itself; other tables are joined to the
		// base table through rowid = rid to read the structure column.
		if (idxDescriptor.isJChemTable) {
			stmt.append("select cd_structure from ");
			stmt.append(idxDescriptor.idxTableQName);
			stmt.append(" where cd_id = ?");
		}
		else { // non-JChem table
			
			String baseTableQName = idxDescriptor.baseTableSchema + "." + idxDescriptor.baseTableName;
			stmt.append("select ").append(idxDescriptor.colName);
			stmt.append(" from ");
			stmt.append(baseTableQName).append(" bt, ");
			stmt.append(idxDescriptor.idxTableQName).append(" it ");
			stmt.append(" where bt.rowid = it.rid and it.cd_id = ?");
		}
		
		return stmt.toString();
	}
	
	public int[] getNextHits() throws RemoteException {
		try {
			return getNextHitsUc();
		}
		catch (Throwable t) {
			throw new RemoteException("Error while getting the next hits", t);
		}
	}

	/**
	 * Returns the next chunk of matching target cd_ids. If no more hits are found, then null is returned.
	 */
	private int[] getNextHitsUc() throws Exception {
		if (done) {
			return null;
		}
		
		// The hash query runs lazily on the first call and its result set is then kept open across
		// calls until dispose.
		if (psTargetsByCdHash == null) {
			psTargetsByCdHash = createPsTargetsByCdHash();
			rsTargetsByCdHash = psTargetsByCdHash.executeQuery();
		}
		
		IntArray ia = new IntArray();
		// The checks run left to right, so the hit-count and chunk limits are tested before
		// next() advances the cursor.
		while (!done && totalHitCount < maxHitCount && ia.size() < chunkSize && rsTargetsByCdHash.next()) {
			int id = isMatch();
			// isMatch returns -1 for a miss, so only positive cd_ids count as hits.
			if (id > 0) {	// exact match found
				ia.add(id);
				totalHitCount++;
			}
		}
		
		// A short chunk ends the iteration; a full chunk leaves done false even if no rows remain,
		// and the next call then returns null.
		if (ia.size() < chunkSize) {	// recordset is exhausted
			done = true;
			if (ia.size() == 0) {
				return null;
			}
			
		}
		
		return ia.toArray();
	}

	public void dispose() throws RemoteException {
		try {
			// Both statements are closed here; they stay open between getNextHits calls.
			DbContext.close(rsTargetsByCdHash, psTargetsByCdHash);
			DbContext.closeStatement(psTargetsByCdId);
			
			if (logger.isDebugEnabled()) {
				logger.debug("hashCodeMatchCount=" + hashCodeMatchCount + 
						   ", uniqueSmilesMatchCount=" + uniqueSmilesMatchCount + 
						   ", abasMatchCount=" + abasMatchCount);
			}
		}
		catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}
}
