/*
 * Carries index-creation settings on top of the shared IndexingInfo fields: tablespace,
 * standardizer and structural fingerprint configuration, fingerprint properties, an
 * absolute-stereo flag, storage clause text and two lists of auto-calculated columns. The
 * constructor hands the common index and table identifiers and the duplicate filtering mode to
 * IndexingInfo, then stores its own values. skipAutoCalcCt is never set here, so it stays false.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * Contains information regarding index create operation.
 */
public class IndexCreateInfo extends IndexingInfo{

	private String tablespaceName;
	private String stndzerConfig;
	/**
	 * The array is kept by reference, not copied, so later changes by the caller, or through the
	 * array returned by getFpProperties, show up in this object.
	 */
	private int[] fpProperties;
	private boolean absoluteStereo;
	private String storageClose;
	private String structFpConfig;
	private String[] autoCalcCts;
	/**
	 * Has a getter but, unlike autoCalcCts, no setter, so it keeps the value passed to the
	 * constructor.
	 */
	private String[] autoCalcCtsWcn;
	
	public String[] getAutoCalcCtsWcn() {
		return autoCalcCtsWcn;
	}

	/**
	 * Parameter order differs from the superclass: duplicateFiltering comes right after
	 * indexedColumnName here but is the last argument passed to IndexingInfo.
	 */
	public IndexCreateInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartition,
			String indexTableQName, String jcpropTableName, UserInfo userInfo,
			String indexedColumnName, int duplicateFiltering, String tablespaceName,
			String stndzerConfig, int[] fpProperties, String tablePartition, 
			String structFpConfig, boolean absoluteStereo, String storageClose,
			boolean haltOnBadFormat, String subtype, String[] autoCalcCts, String[] autoCalcCtsWcn) {
		super(baseSchemaName, baseTableName, indexSchemaName, indexName,
				indexPartition, indexTableQName, jcpropTableName, userInfo,
				indexedColumnName, tablePartition,
				haltOnBadFormat, subtype, duplicateFiltering);
		this.tablespaceName = tablespaceName;
		this.stndzerConfig = stndzerConfig;
		this.fpProperties = fpProperties;
		this.structFpConfig = structFpConfig;
		this.absoluteStereo = absoluteStereo;
		this.storageClose = storageClose;
		this.autoCalcCts = autoCalcCts;
		this.autoCalcCtsWcn = autoCalcCtsWcn;
	}

	public String getStndzerConfig() {
		return stndzerConfig;
	}

	public void setStndzerConfig(String stndzerConfig) {
		this.stndzerConfig = stndzerConfig;
	}

	public int[] getFpProperties() {
		return fpProperties;
	}

	public void setFpProperties(int[] fpProperties) {
		this.fpProperties = fpProperties;
	}

	public String getTablespaceName() {
		return tablespaceName;
	}

	public void setTablespaceName(String tablespaceName) {
		this.tablespaceName = tablespaceName;
	}

	public boolean isAbsoluteStereo() {
		return absoluteStereo;
	}

	public void setAbsoluteStereo(boolean absoluteStereo) {
		this.absoluteStereo = absoluteStereo;
	}

	public String getStorageClose() {
		return storageClose;
	}

	public void setStorageClose(String storageClose) {
		this.storageClose = storageClose;
	}

	public String getStructFpConfig() {
		return structFpConfig;
	}

	public void setStructFpConfig(String structFpConfig) {
		this.structFpConfig = structFpConfig;
	}

	public String[] getAutoCalcCts() {
		return autoCalcCts;
	}

	public void setAutoCalcCts(String[] autoCalcCts) {
		this.autoCalcCts = autoCalcCts;
	}
}
