package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Contains information that are common in index creating or altering operations, 
 * as most of them has parameters in a particular order.
 */
public class IndexingInfo extends TableOpInfo {
	
	/****  Duplicate filtering modes ****/
	
	public static final int DUPLICATE_FILTERING_NONE = 0;
	/**
	 * These values are bit flags and may be combined. For example, 1|2|4 = 7 means filtering is
	 * on, unique-like, and tautomer-aware.
	 */
	public static final int DUPLICATE_FILTERING_ON = 1;
	public static final int DUPLICATE_FILTERING_EXCLUSIVE = 2;
	public static final int DUPLICATE_FILTERING_TAUTOMER = 4;
	
	private String indexedColumnName;
	private String tablePartition;
	private boolean haltOnBadFormat;
	private String tableType;
	private int duplicateFiltering;
	
	/**
	 * If it is <code>true</code> no auto-calculation columns will be handled during indexing.
	 */
	protected boolean skipAutoCalcCt;
	
	/**
	 * @param baseSchemaName
	 * @param baseTableName
	 * @param indexSchemaName
	 * @param indexName
	 * @param indexPartion
	 * @param indexTblName the index table name
	 * @param jcpropTableName the jcprop table name
	 * @param userInfo
	 * @param indexedColumnName
	 * @param tablePartition 
	 * @param haltOnBadFormat
	 * @param subtype
	 * @param duplicateFiltering
	 */
	public IndexingInfo(String baseSchemaName, String baseTableName, String indexSchemaName, String indexName,
			String indexPartion, String indexTblName, String jcpropTableName,
			UserInfo userInfo, String indexedColumnName, String tablePartition, 
			boolean haltOnBadFormat, String subtype, int duplicateFiltering) {
		super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartion,
				indexTblName, jcpropTableName, userInfo);
		this.indexedColumnName = indexedColumnName;
		this.haltOnBadFormat = haltOnBadFormat;
		this.tablePartition = tablePartition;
		this.tableType = subtype;
		this.duplicateFiltering = duplicateFiltering;
	}

	/**
	 * Convenience constructor to copy information from a {@link TableOpInfo} object.
	 * @param tableOpInfo the source object
	 * @param indexedColumnName
	 * @param tablePartition 
	 * @param haltOnBadFormat
	 * @param subtype
	 */
	public IndexingInfo(TableOpInfo tableOpInfo, String indexedColumnName,
			 String tablePartition, boolean haltOnBadFormat, String subtype) {
		// This constructor does not set duplicateFiltering, so its value stays 0.
		super(tableOpInfo);
		this.indexedColumnName = indexedColumnName;
		this.tablePartition = tablePartition;
		this.haltOnBadFormat = haltOnBadFormat;
		this.tableType = subtype;
	}
	
	public IndexingInfo(String baseSchemaName, String baseTableName, JCartIndexDescriptor idesc, 
			String indexedColumnName, UserInfo userInfo, String tablePartition, 
			boolean haltOnBadFormat, String subtype) {
		super(baseSchemaName, baseTableName, idesc, userInfo);
		this.indexedColumnName = indexedColumnName;
		this.haltOnBadFormat = haltOnBadFormat;
		this.tablePartition = tablePartition;
		this.tableType = subtype;
	}

	public String getIndexedColumnName(){
		return indexedColumnName;
	}

	public String getTablePartition(){
		return tablePartition;
	}

	public boolean isHaltOnBadFormat(){
		return haltOnBadFormat;
	}

	public String getTableType(){
		return tableType;
	}

	/**
	 * @return the duplicateFiltering
	 */
	public int getDuplicateFiltering() {
		return duplicateFiltering;
	}
	
	public boolean isDuplicateFiltering() {
		// The ON check tests only bit 1, so a value of 2 or 4 with bit 1 clear counts as no
		// filtering.
		return ((duplicateFiltering & DUPLICATE_FILTERING_ON) == DUPLICATE_FILTERING_ON);
	}
	
	public boolean isTautomerDuplicateFiltering() {
		// The tautomer bit is checked on its own, so a value of 4 returns true here even when
		// isDuplicateFiltering is false.
		return ((duplicateFiltering & DUPLICATE_FILTERING_TAUTOMER) == DUPLICATE_FILTERING_TAUTOMER);
	}

	public boolean isUniqueLikeDuplicateFiltering() {
		// The EXCLUSIVE bit counts only together with ON. A value of 2 returns false, and 3
		// returns true.
		return isDuplicateFiltering() && 
				((duplicateFiltering & DUPLICATE_FILTERING_EXCLUSIVE) == DUPLICATE_FILTERING_EXCLUSIVE);
	}

	public boolean isSkipAutoCalcCt() {
		return skipAutoCalcCt;
	}
}
