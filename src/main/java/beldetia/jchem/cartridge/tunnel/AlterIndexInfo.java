package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Contains information related to index alter operations. 
 */
public class AlterIndexInfo extends IndexingInfo{
	/**
	 * The four arrays are kept as given, not copied, so a caller that changes an array after
	 * construction also changes what this object carries.
	 */
	private String[] delCts;
	private String[] addCts;
	private String[] delCtsWcn;
	private String[] addCtsWcn;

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
	 * @param duplicateFiltering
	 * @param tablePartition
	 * @param haltOnBadFormat
	 * @param subtype
	 * @param delCts the ids of custom types to be dropped
	 * @param addCts descriptions of custom types to be created
	 */
	public AlterIndexInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartion,
			String indexTblName, String jcpropTableName, UserInfo userInfo,
			String indexedColumnName, int duplicateFiltering, String tablePartition,
			boolean haltOnBadFormat, String subtype,
			String[] delCts, String[] addCts, 
			String[] delCtsWcn, String[] addCtsWcn) {
		// The superclass constructor takes the subtype before duplicateFiltering, so the argument
		// order differs from this constructor's own parameter list.
		super(baseSchemaName, baseTableName,
				indexSchemaName, indexName, indexPartion,
				indexTblName, jcpropTableName, userInfo,
				indexedColumnName, tablePartition,
				haltOnBadFormat, subtype, duplicateFiltering);
		this.delCts = delCts;
		this.addCts = addCts;
		this.delCtsWcn = delCtsWcn;
		this.addCtsWcn = addCtsWcn;
	}
	
	/**
	 * This constructor has no duplicateFiltering parameter, so that value stays 0
	 * (DUPLICATE_FILTERING_NONE).
	 */
	public AlterIndexInfo(String baseSchemaName, String baseTableName,
			JCartIndexDescriptor idesc, String indexedColumnName, UserInfo userInfo,
			String tablePartition,
			boolean haltOnBadFormat, String subtype,
			String[] delCts, String[] addCts, 
			String[] delCtsWcn, String[] addCtsWcn) {
		super(baseSchemaName, baseTableName, idesc, indexedColumnName, userInfo,
				tablePartition,
				haltOnBadFormat, subtype);
		this.delCts = delCts;
		this.addCts = addCts;
		this.delCtsWcn = delCtsWcn;
		this.addCtsWcn = addCtsWcn;
	}

	public String[] getDelCts() {
		return delCts;
	}

	public void setDelCts(String[] delCts) {
		this.delCts = delCts;
	}

	public String[] getAddCts() {
		return addCts;
	}

	public void setAddCts(String[] addCts) {
		this.addCts = addCts;
	}

	/**
	 * The Wcn arrays have getters but no setters, so they are fixed once the object is
	 * constructed.
	 */
	public String[] getDelCtsWcn() {
		return delCtsWcn;
	}

	public String[] getAddCtsWcn() {
		return addCtsWcn;
	}
	
	
	
}
