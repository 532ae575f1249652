/*
 * Extends the table-scan description with a user-defined class name, a parameter string and the
 * delimiter that separates parameters within it. Every other value is passed on to TableScanInfo.
 */
package beldetia.jchem.cartridge.tunnel;

public class UserDefFuncInfo extends TableScanInfo {
	private String parameters;
	private String paramDelimiter;
	private String userDefClassName;

	public UserDefFuncInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartition,
			String indexTableName, String jcpropTableName, boolean jchemTable,
			String colName, UserInfo userInfo, String userDefClassName,
			String parameters, String paramDelimiter, String opstring) {
		// opstring fills the predicate slot, so getPredicateInfo returns it. userInfo comes before
		// the new fields here but last in the superclass call, so argument order differs between
		// the two constructors.
		super(baseSchemaName, baseTableName, indexSchemaName, indexName,
				indexPartition, indexTableName, jcpropTableName, jchemTable,
				colName, opstring, userInfo);
		this.userDefClassName = userDefClassName;
		this.parameters = parameters;
		this.paramDelimiter = paramDelimiter;
	}

	public String getUserDefClassName() {
		return userDefClassName;
	}

	public void setUserDefClassName(String userDefClassName) {
		this.userDefClassName = userDefClassName;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getParamDelimiter() {
		return paramDelimiter;
	}

	public void setParamDelimiter(String paramDelimiter) {
		this.paramDelimiter = paramDelimiter;
	}

}
