/*
 * Holds the base context for table operations: base schema and table, index schema, name and
 * partition, the qualified index table, the jcprop table, and the user info. An instance can be
 * built from separate names, from a JCartIndexDescriptor, or by copying another instance, and
 * subclasses such as IndexingInfo chain to these constructors. Every field except indexPartition
 * has a setter.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.io.Serializable;

/**
 * Contains contextual information for any kind of table operations. Does not contain
 * extended information if needed for a certain operation, like index attributes, search query/options, etc.
 */
public class TableOpInfo implements Serializable{
	private String baseSchemaName;
	private String baseTableName;
	private String indexSchemaName;
	private String indexPartition;
	private String indexName;
	private String indexTableQName;
	private String jcpropTableName;
	private UserInfo userInfo;
	
	/**
	 * The indexTableName argument is stored as indexTableQName, which getIndexTableQName returns.
	 */
	public TableOpInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartition,
			String indexTableName, String jcpropTableName,
			UserInfo userInfo) {
		this.baseSchemaName = baseSchemaName;
		this.baseTableName = baseTableName;
		this.indexSchemaName = indexSchemaName;
		this.indexName = indexName;
		this.indexPartition = indexPartition;
		this.indexTableQName = indexTableName;
		this.jcpropTableName = jcpropTableName;
		setUserInfo(userInfo);
	}

	/**
	 * Reads idesc's fields directly, so a null descriptor throws NullPointerException. The
	 * descriptor itself is not kept, so later changes to it are not seen.
	 */
	public TableOpInfo(String baseSchemaName, String baseTableName,
			JCartIndexDescriptor idesc, UserInfo userInfo) {
		this.baseSchemaName = baseSchemaName;
		this.baseTableName = baseTableName;
		this.indexSchemaName = idesc.indexSchemaName;
		this.indexName = idesc.indexName;
		this.indexPartition = idesc.indexPartitionName;
		this.indexTableQName = idesc.idxTableQName;
		this.jcpropTableName = idesc.jcptName;
		// All three constructors route userInfo through setUserInfo, so a subclass override of it
		// runs during construction, before the subclass's own fields are assigned.
		setUserInfo(userInfo);
	}
	
	/**
	 * Makes a shallow copy: the strings and the same UserInfo instance are shared with the source,
	 * and a null source throws NullPointerException.
	 */
	public TableOpInfo(TableOpInfo tableOpInfo){
		this.baseSchemaName = tableOpInfo.baseSchemaName;
		this.baseTableName = tableOpInfo.baseTableName;
		this.indexSchemaName = tableOpInfo.indexSchemaName;
		this.indexName = tableOpInfo.indexName;
		this.indexPartition = tableOpInfo.indexPartition;
		this.indexTableQName = tableOpInfo.getIndexTableQName();
		this.jcpropTableName = tableOpInfo.jcpropTableName;
		setUserInfo(tableOpInfo.userInfo);
	}

	public String getBaseSchemaName() {
		return baseSchemaName;
	}

	public void setBaseSchemaName(String baseSchemaName) {
		this.baseSchemaName = baseSchemaName;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public void setBaseTableName(String baseTableName) {
		this.baseTableName = baseTableName;
	}

	public String getIndexSchemaName() {
		return indexSchemaName;
	}

	public void setIndexSchemaName(String indexSchemaName) {
		this.indexSchemaName = indexSchemaName;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexTableQName() {
		return indexTableQName;
	}

	public void setIndexTableQName(String indexTableName) {
		this.indexTableQName = indexTableName;
	}

	public String getJcpropTableName() {
		return jcpropTableName;
	}

	public void setJcpropTableName(String jcpropTableName) {
		this.jcpropTableName = jcpropTableName;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Unlike the other accessors this one is synchronized; indexPartition has no setter and is
	 * assigned only in the constructors.
	 */
	public synchronized String getIndexPartition() {
		return indexPartition;
	}

	/**
	 * Prints indexTableQName under the label indexTableName.
	 */
	@Override
	public String toString() {
		return "TableOpInfo[baseSchemaName=" + baseSchemaName + ", baseTableName=" + baseTableName
				+ ", indexSchemaName=" + indexSchemaName + ", indexName=" + indexName + ", indexPartition="
				+ indexPartition + ", indexTableName=" + indexTableQName + ", jcpropTableName=" + jcpropTableName + ", userInfo=" 
				+ userInfo + "]";
	}	
	
}
