/*
 * Carries a request to insert one row. Table-level fields name the target table. reset clears only
 * the row-specific fields, which lets one instance be reused for further rows of the same table.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * Data object that can be traversed through the client-server tunnel and contains data for
 * inserting into tables.
 */
public class InsertReqData extends RequestData {
	public String tableName;
	public boolean isJChemTable;
	public String propTableName;
	public String tableTimeStamp;
	
	//Row-specific data
	public String structure;
	public String userDefinedColMap;
	public boolean haltOnBadFormat;
	public int[] fingerPrintProps;
	public String flags;
	public int structuralFpColCount;

	/**
	 * Leaves tableName, isJChemTable, propTableName, tableTimeStamp and the inherited userName
	 * untouched.
	 */
	public void reset() {
		structure = null;
		userDefinedColMap = null;
		haltOnBadFormat = false;
		fingerPrintProps = null;
		structuralFpColCount = 0;
		flags = null;
	}

	/**
	 * Omits fingerPrintProps, flags, structuralFpColCount and the inherited userName.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("tableName=").append(tableName);
		sb.append(", isJChemTable=").append(isJChemTable);
		sb.append(", propTableName=").append(propTableName);
		sb.append(", tableTimeStamp=").append(tableTimeStamp);
		sb.append(", structure=").append(structure);
		sb.append(", userDefinedColMap=").append(userDefinedColMap);
		sb.append(", haltOnBadFormat=").append(haltOnBadFormat);
		return sb.toString();
	}
	
}
