package beldetia.jchem.cartridge.tunnel;

/**
 * Contains contextual information for collecting index stats.
 */
public class FetchIndexStats extends TableOpInfo {
	private boolean jchemTable;

	/**
	 * @param indexSchemaName
	 * @param indexName
	 * @param indexPartition
	 * @param indexTblName
	 * @param jcpropTableName
	 * @param userInfo
	 * @param jchemTable
	 */
	public FetchIndexStats(String indexSchemaName, String indexName,
			String indexPartition, String indexTblName,
			String jcpropTableName, UserInfo userInfo, boolean jchemTable) {
		// Collecting index stats needs no base table, so the base schema and base table names are
		// null.
		super(null, null, indexSchemaName, indexName, indexPartition, indexTblName,
				jcpropTableName, userInfo);
		this.jchemTable = jchemTable;
	}

	/**
	 * @return the jchemTable
	 */
	public synchronized boolean isJchemTable() {
		return jchemTable;
	}

	/**
	 * @param jchemTable the jchemTable to set
	 */
	public synchronized void setJchemTable(boolean jchemTable) {
		this.jchemTable = jchemTable;
	}
	
	
}
