package beldetia.jchem.cartridge.tunnel;

/**
 * Contains information that are common in search functions or procedures, as 
 * most of them has parameters in a particular order.
 */
public class SearchInfo extends TableScanInfo {
	private String query;
	private String searchType;
	private String searchOptions;
	private boolean earlyResults;
	private String oldVsn;
	
	/**
	 * Id of the profile to be used, if given.
	 */
	private Long profileId;

	/**
	 * 
	 * @param earlyResults
	 *            true if only the required number of records should be fetched,
	 *            and not all the records
	 * @param profileId id of the profile to be used, if any
	 */
	public SearchInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartition,
			String indexTableName, String jcpropTableName, UserInfo userInfo,
			String indexedColumnName, String query, String searchType,
			String searchOptions, String operationAttribs,
			boolean earlyResults, Long profileId, String oldVsn) {
		// Searches always pass jchemTable as false to the superclass.
		super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartition, indexTableName, 
				jcpropTableName, false, indexedColumnName, operationAttribs, userInfo);
		this.query = query;
		this.searchType = searchType;
		this.searchOptions = searchOptions;
		this.earlyResults = earlyResults;
		this.profileId = profileId;
		this.oldVsn = oldVsn;
	}


	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getSearchOptions() {
		return searchOptions;
	}

	public void setSearchOptions(String searchOptions) {
		this.searchOptions = searchOptions;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}


	public boolean isEarlyResults() {
		return earlyResults;
	}

	public void setEarlyResults(boolean earlyResults) {
		this.earlyResults = earlyResults;
	}


	@Override
	public String toString() {
		// The earlyResults label has no '=' sign, and profileId and oldVsn are left out of this
		// text.
		return "SearchInfo[super=" + super.toString() + ", query=" + query + ", searchType=" + searchType
				+ ",searchOptions=" + searchOptions + ",  earlyResults" + earlyResults + "]";
	}


	public String getOldVsn() {
		return oldVsn;
	}


	public Long getProfileId() {
		return profileId;
	}

}
