/*
 * Works like the default factory but keys rows by Oracle ROWID. Each row's ROWID and SMILES become
 * a "rowid_+smiles__" entry. A null SMILES is replaced by the stored structure fetched by that
 * ROWID, with a {jc_strd!} prefix.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ROWID;

public class UserFuncBatchEntryFactory extends EntryFactoryBase {
    public UserFuncBatchEntryFactory(String idxTblQName, String tblSchema, String tblName, String colName, boolean isJChemTable) {
        super(idxTblQName, tblSchema, tblName, colName, isJChemTable);
    }
    
    public String create(ResultSet rset) throws Exception {
        ROWID rid = ((OracleResultSet)rset).getROWID(1);
        String smiles = rset.getString(2);
        if (smiles == null) {
            smiles = "{jc_strd!}" + getStructure(rid);
        }
        // stringValue gives the ROWID's text form, so the entry starts with that text instead of a
        // numeric id.
        return rid.stringValue() + "_+" + smiles + "__";
    }
    

    
    /**
     * For JChem tables, reads cd_structure of the row with this ROWID. Otherwise, it selects the
     * named column where ROWID equals the index table's rid matching the given ROWID. Only the
     * first result row is read.
     */
    public String getStructure(ROWID rowid) throws Exception {
        PreparedStatement ps = null;
        OracleResultSet rset = null;
        String stmt = null;
        if (isJChemTable) {
            stmt = "SELECT cd_structure FROM " + tblSchema + '.' + tblName + " WHERE ROWID = ?";
        } else {
            stmt = "SELECT " + colName + " FROM " + tblSchema + '.' + tblName + " WHERE ROWID = (SELECT rid FROM " + idxTblQName + " WHERE rid = ?)";
        }
        ps = DbContext.getSession().prepareStatement(stmt);
        try {
            ((OraclePreparedStatement)ps).setROWID(1, rowid);
            rset = (OracleResultSet)ps.executeQuery();
            rset.next();
            if (isJChemTable) {
                return new String(JFunctions.readBytes(rset, 1), "ASCII");
            } else {
                return rset.getString(1);
            }
        } finally {
            // Only the statement is closed here. Under JDBC, closing a statement also closes its
            // current result set.
            ps.close();
        }
    }
}
