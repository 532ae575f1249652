/*
 * Describes one table scan. The base and index identifiers, the property table name and the user
 * info go to TableOpInfo through the constructor, and this class adds a jchemTable flag, the
 * indexed column name and a predicate string, each with a getter and setter.
 */
package beldetia.jchem.cartridge.tunnel;

public class TableScanInfo extends TableOpInfo {

    private String predicateInfo;
	private boolean jchemTable;

	private String indexedColumn;

    public TableScanInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName,
            String indexPartition, String indexTableName,
            String jcpropTableName, boolean jchemTable, String colName, String predicateInfo,
            UserInfo userInfo) {
        super(baseSchemaName, baseTableName, indexSchemaName, indexName,
        		indexPartition, indexTableName, jcpropTableName, userInfo);
        this.jchemTable = jchemTable;
		indexedColumn = colName;
		this.predicateInfo = predicateInfo;
    }

	public boolean isJchemTable() {
		return jchemTable;
	}

	public void setJchemTable(boolean jchemTable) {
		this.jchemTable = jchemTable;
	}

	public String getIndexedColumn() {
		return indexedColumn;
	}

	public void setIndexedColumn(String indexedColumn) {
		this.indexedColumn = indexedColumn;
	}

	public String toString() {
		// The predicate string is printed under the label operationAttribs, so that label in log
		// output is the value getPredicateInfo returns.
		return "TableScanInfo[super="+super.toString()+", indexedColumn="+
			indexedColumn+",  operationAttribs="+predicateInfo+"]";

	}

	public String getPredicateInfo() {
		return predicateInfo;
	}

	public void setPredicateInfo(String operationAttribs) {
		this.predicateInfo = operationAttribs;
	}
}
