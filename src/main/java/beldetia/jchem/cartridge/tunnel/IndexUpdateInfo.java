/*
 * Holds index update context: the common identifiers go to IndexingInfo with haltOnBadFormat
 * forced to false and no table subtype. It adds a report procedure name, a session id and a user
 * string, all fixed at construction and read through synchronized getters.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * Contains contextual information for index update operations.
 */
public class IndexUpdateInfo extends IndexingInfo {
	private String reportProcedure;
	private String jcSessionId;
	private String userString;
	
	public IndexUpdateInfo(String baseSchemaName, String baseTableName, String indexSchemaName,
			String indexName, String indexPartion, String indexTblQName, String jcpropTableName,
			UserInfo userInfo, String indexedColumnName, String tablePartition,
			int duplicateFiltering, String reportProcedure, String forceResume, String userString) {
		super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartion,
				indexTblQName, jcpropTableName, userInfo, indexedColumnName, tablePartition, 
				false, null, duplicateFiltering);
		this.reportProcedure = reportProcedure;
		// The forceResume argument is stored as the session id that getJcSessionId returns.
		jcSessionId = forceResume;
		this.userString = userString;
	}

	public synchronized String getReportProcedure() {
		return reportProcedure;
	}

	public synchronized String getJcSessionId() {
		return jcSessionId;
	}

	public synchronized String getUserString() {
		return userString;
	}
}
