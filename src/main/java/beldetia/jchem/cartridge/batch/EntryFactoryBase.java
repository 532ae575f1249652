/*
 * Holds the table coordinates that entry factories use to look up stored structures: the index
 * table name, schema, table, column, and whether the table is a JChem table.
 */
package beldetia.jchem.cartridge.batch;

public abstract class EntryFactoryBase implements BatchEntryFactory {
    protected String idxTblQName;
    protected String tblSchema;
    protected String tblName;
    protected String colName;
    protected boolean isJChemTable;

    public EntryFactoryBase(String idxTblQName, String tblSchema, String tblName, String colName, boolean isJChemTable) {
        this.idxTblQName = idxTblQName;
        this.tblSchema = tblSchema;
        this.tblName = tblName;
        this.colName = colName;
        this.isJChemTable = isJChemTable;
    }
}
