/*
 * Turns each (id, SMILES) row into an "id_+smiles__" entry. When the SMILES column is null, it
 * fetches the stored structure by id with a separate query and marks it with a {jc_strd!} prefix.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

public class DefaultBatchEntryFactory extends EntryFactoryBase {
    
    public DefaultBatchEntryFactory(String idxTblQName, String tblSchema, String tblName, String colName, boolean isJChemTable) {
        super(idxTblQName, tblSchema, tblName, colName, isJChemTable);
    }
    
    public String create(ResultSet rset) throws Exception {
        int id = rset.getInt(1);
        String smiles = rset.getString(2);
        if (smiles == null) {
            smiles = "{jc_strd!}" + getStructure(idxTblQName, tblSchema, tblName, colName, id, isJChemTable);
        }
        // Example: id 7 with SMILES CCO gives "7_+CCO__".
        return id + "_+" + smiles + "__";
    }

    /**
     * For JChem tables, reads cd_structure directly by cd_id. Otherwise, it maps cd_id to a ROWID
     * through the index table and reads the named column of that row. Only the first column of the
     * first result row is returned.
     */
    static String getStructure(String idxTblQName, String tblSchema, String tblName, String colName, int id, boolean isJChemTable) throws Exception {
        PreparedStatement ps = null;
        OracleResultSet rset = null;
        String stmt = null;
        if (isJChemTable) {
            stmt = "SELECT cd_structure FROM " + tblSchema + '.' + tblName + " WHERE cd_id = ?";
        } else {
            stmt = "SELECT " + colName + " FROM " + tblSchema + '.' + tblName + " WHERE ROWID = (SELECT rid FROM " + idxTblQName + " WHERE cd_id = ?)";
        }
        ps = DbContext.getSession().prepareStatement(stmt);
        try {
            ps.setInt(1, id);
            rset = (OracleResultSet)ps.executeQuery();
            rset.next();
            if (isJChemTable) {
                // JChem structures are read as bytes and decoded as ASCII, while other tables
                // return the column as a string.
                return new String(JFunctions.readBytes(rset, 1), "ASCII");
            } else {
                return rset.getString(1);
            }
        } finally {
            // Runs whether the query returns or throws, releasing the result set and the
            // statement.
            DbContext.close(rset, ps);
            ps = null;
        }
    }

}
