package beldetia.jchem.cartridge.tunnel;

/**
 * Contains information needed for evaluating chemical terms in table scan like
 * functions or procedures.
 */
public class EvalChemTermInfo extends TableScanInfo {
	private String evalOptions;

	/**
	 * @param baseSchemaName
	 * @param baseTableName
	 * @param indexSchemaName
	 * @param indexName
	 * @param indexPartition
	 * @param indexTableName
	 * @param jcpropTableName
	 * @param userInfo
	 * @param evalOptions
	 * @param operationAttribs
	 * @param jchemTable
	 * @param indexColName
	 */
	public EvalChemTermInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartition,
			String indexTableName, String jcpropTableName, UserInfo userInfo,
			String evalOptions, String operationAttribs, boolean jchemTable,
			String indexColName) {
		// The superclass takes jchemTable and indexColName ahead of operationAttribs and userInfo,
		// unlike the order of this constructor's parameters.
		super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartition,
				indexTableName, jcpropTableName, jchemTable, indexColName,
				operationAttribs, userInfo);
		this.evalOptions = evalOptions;
	}
	
	public String getEvalOptions() {
		return evalOptions;
	}

}
