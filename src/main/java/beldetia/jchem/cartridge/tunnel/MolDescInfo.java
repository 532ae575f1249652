package beldetia.jchem.cartridge.tunnel;

/**
 * Contains information related to operations with Molecule Descriptors.
 */
public class MolDescInfo extends IndexingInfo{
	
	/**
	 * Operation type option to add one or more descriptors to the table. 
	 */
	public static final int MDDESC_OP_ADD = 0;
	
	/**
	 * Operation type option to delete one or more descriptors from the table.
	 */
	public static final int MDDESC_OP_DEL = 1;
	
	/**
	 * Operation type option to delete all descriptors from the table.
	 */
	public static final int MDDESC_OP_DEL_ALL = 2;
	
	private String mdDescParams;
	
	/**
	 * The operation is 0 when not set, which is the same value as MDDESC_OP_ADD.
	 */
	private int operation;

	/**
	 * @param baseSchemaName
	 * @param baseTableName
	 * @param indexSchemaName
	 * @param indexName
	 * @param indexPartition
	 * @param indexTableName
	 * @param jcpropTableName
	 * @param userInfo
	 * @param indexedColumnName
	 * @param tablePartition
	 * @param haltOnBadFormat
	 * @param mdDescParams
	 * @param op type of operation to execute. One of the MDDESC_OP_XX constants
	 * @param duplicateFiltering
	 */
	public MolDescInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartition,
			String indexTableName, String jcpropTableName, UserInfo userInfo, String indexedColumnName,
			String tablePartition, boolean haltOnBadFormat, String mdDescParams, int op,
			int duplicateFiltering) {
		// Descriptor operations always pass a null subtype to the superclass.
		super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartition,
				indexTableName, jcpropTableName, userInfo,
				indexedColumnName, tablePartition, haltOnBadFormat, null, duplicateFiltering);
		this.mdDescParams = mdDescParams;
		// op is stored unchecked, so any int is accepted, not only the MDDESC_OP_XX constants.
		operation = op;
	}

	/**
	 * @return the operation or 0 if not set
	 */
	public int getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set. Accepts one of the MDDESC_OP_XX constants.
	 */
	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getMdDescParams() {
		return mdDescParams;
	}

	public void setMdDescParams(String mdDescParams) {
		this.mdDescParams = mdDescParams;
	}
	
	
}
