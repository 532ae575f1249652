/*
 * Builds the same entries as the default factory, but first throws a DuplicateEntryException
 * carrying the row id when a row's SMILES equals the query SMILES.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.DuplicateEntryException;

import java.sql.ResultSet;

public class DupCheckEntryFactory extends DefaultBatchEntryFactory {
    private String querySmiles;
    
    public DupCheckEntryFactory(String idxTblQName, String tblSchema, String tblName, String colName, boolean isJChemTable, String querySmiles) {
        super(idxTblQName, tblSchema, tblName, colName, isJChemTable);
        this.querySmiles = querySmiles;
    }
    
    @Override
    public String create(ResultSet rset) throws Exception {
        int id = rset.getInt(1);
        String smiles = rset.getString(2);
        // The comparison happens before the null fallback, so only rows with stored SMILES text
        // can match. querySmiles must be non-null for this call.
        if (querySmiles.equals(smiles)) {
            throw new DuplicateEntryException(id);
        }
        if (smiles == null) {
            smiles = "{jc_strd!}" + getStructure(idxTblQName, tblSchema, tblName, colName, id, isJChemTable);
        }
        return id + "_+" + smiles + "__";
    }
}
