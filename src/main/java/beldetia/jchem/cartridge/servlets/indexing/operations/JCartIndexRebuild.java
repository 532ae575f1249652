/*
 * Rebuilds a chemical index on one connection with manual commit. Unless recalculation is skipped,
 * it first truncates the index table and its update-log table and resets the index table's
 * validity timestamp. It then applies any requested tablespace or storage change and fills in
 * missing JChem properties with defaults. Without the skip, it also records the current table
 * version, reshapes the misc columns and repopulates through the inherited buildIndex. The
 * connection is committed at the end, or rolled back when any step throws.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.IndexTableColSuppport;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JCartIndexRebuild extends JCartIndexCreate {

    private static final Logger logger =
                    Logger.getLogger(JCartIndexRebuild.class.getName());

    public JCartIndexRebuild(IndexRebuildInfo ii) {
        super(ii);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws Exception {
        // The constructor accepts only an IndexRebuildInfo and hands it to the parent, so this
        // downcast of the inherited field holds.
        IndexRebuildInfo ii = (IndexRebuildInfo) this.ii;
        ConnectionHandler conh =
                JCartConnectionManager.getInstance().createConnectionHandler(
                        ii.getUserInfo().getUserName(), ii.getJcpropTableName(), true);
        try {
            // When skipRecalculation is set, the existing index rows are kept and only the storage
            // change and the property defaults are applied.
            boolean skipRecalc = ii.isSkipRecalculation();
            if (!skipRecalc) {
        	    resetMetadataObjects(conh);
            }
            // With recalculation, this runs after the truncation, so a move carries an empty
            // table, and before buildIndex writes the new rows.
            alterIdxTableMaybe(ii);
            addNewProperties(ii);
            if (!skipRecalc) {
        	    // The version is recorded before the column update and the build, so both run
        	    // against a table already marked with the current version.
        	    JcMetaDataFunctions.setJChemPropertyForIndex(ii.getJcpropTableName(),
        			    ii.getIndexTableQName(), false, "version", String.valueOf(VersionInfo.JCHEM_TABLE_VERSION));
        	    updateIndexTableStructure(ii);
        	    buildIndex(conh);
            }
            conh.getConnection().commit();
        } catch (Throwable throwable) {
            try {
        	    conh.getConnection().rollback();
            } catch (SQLException e) {
        	    if (logger.isLoggable(Level.SEVERE)) {
        		    logger.severe(e.getMessage() + "\n" + LogUtil.stackTrace(e));
        	    }
            }
            if (throwable instanceof Exception) throw (Exception) throwable;
            // execute declares only Exception, so any other Throwable is wrapped in a
            // RuntimeException.
            throw new RuntimeException(throwable);
        } finally {
            conh.close();
        }
    }

    /**
     * Writes a default only where the property lookup returns null, so an existing value such as
     * duplicateFiltering=true is preserved and repeated rebuilds change nothing.
     */
    private void addNewProperties(IndexRebuildInfo ii) throws Exception {
        // Handling new properties:
        String[][] newProps = new String[][] {
                {"JChemVersion",                   VersionInfo.JCHEM_VERSION},
                {"duplicateFiltering",             "false"},
                {"tautomerDuplicateFiltering",     "false"},
                {"exclusiveDuplicateFiltering",    "false"},
            };
        for (int i = 0; i < newProps.length; i++) {
            String pn = newProps[i][0];
            String pv = JcMetaDataFunctions.getJChemPropertyForIndex(
                    ii.getJcpropTableName(), ii.getIndexTableQName(), false, pn);
            if (pv == null) {
                pv = newProps[i][1];
                JcMetaDataFunctions.setJChemPropertyForIndex(
                        ii.getJcpropTableName(), ii.getIndexTableQName(), false, pn, pv);
            }
        }
    }

    /**
     * Empties the index table and its update-log table and resets the validity timestamp, using
     * properties read through the rebuild connection.
     */
    private void resetMetadataObjects(ConnectionHandler conh) throws Exception {
        String idxTableQName = ii.getIndexTableQName();
        // Truncate the index table
        JFunctions.execDDLStatement("TRUNCATE TABLE " + idxTableQName);

        DatabaseProperties dbProp = new DatabaseProperties(conh, true);
        TableInfo.resetTableValidityTimestamp(dbProp, idxTableQName, true);

        // Truncate the Update-log table
        JFunctions.execDDLStatement("TRUNCATE TABLE " + Indexing.getUpdateLogTableName(idxTableQName));
    }

    /**
     * Moves the table of the index to the given table space and/or applies the
     * given storage clause to it, then rebuilds the indexes found for it.
     *
     * @param indexRebuildInfo
     * @throws Exception
     */
    private void alterIdxTableMaybe(IndexRebuildInfo indexRebuildInfo)
            throws Exception {
        // Clauses are appended only for non-null settings: tablespace USERS with storage "INITIAL
        // 1M" gives "alter table S.T MOVE TABLESPACE USERS STORAGE (INITIAL 1M)". When both are
        // null, no SQL runs.
        String stmt = "alter table " + indexRebuildInfo.getIndexTableQName();

        boolean doAlterTable = false;
        if (indexRebuildInfo.getTableSpace() != null) {
            stmt += " MOVE TABLESPACE " + indexRebuildInfo.getTableSpace();
            doAlterTable = true;
        }
        if (indexRebuildInfo.getStorage() != null) {
            stmt += " STORAGE (" + indexRebuildInfo.getStorage() + ")";
            doAlterTable = true;
        }
        if (doAlterTable) {
            PreparedStatement ps = null;
            ResultSet rset = null;
            try {
                // In Oracle a MOVE leaves the table's indexes unusable, which is why each index
                // found below is rebuilt with ALTER INDEX … REBUILD.
                ps = DbContext.getSession().prepareStatementNoCache(stmt);
                ps.execute();
                stmt =
                        "SELECT index_name FROM user_indexes WHERE table_owner = ? AND table_name = ?";
                ps = DbContext.prepareStatement(stmt);
                ps.setString(1, indexRebuildInfo.getIndexSchemaName().toUpperCase());
                // The unqualified index table name, upper-cased, is matched against table_name,
                // so this finds the indexes on the moved index table.
                String idxTableQName = indexRebuildInfo.getIndexTableQName();
                ps.setString(2, idxTableQName.substring(idxTableQName.lastIndexOf('.') + 1).toUpperCase());
                rset = ps.executeQuery();
                while (rset.next()) {
                    String stmt1 = "ALTER INDEX " + rset.getString(1) + " REBUILD";
                    PreparedStatement ps1 =
                            DbContext.getSession().prepareStatementNoCache(stmt1);
                    ps1.execute();
                }
            } finally {
                // Closes only the last statement and result set, those of the user_indexes query.
                DbContext.close(rset, ps);
                ps = null;
            }
        }
    }

    /**
     * Compares the misc column definitions required for this table type with the actual ones. Each
     * required definition that is not in the actual list goes into one add clause. If a column of
     * that name already exists, it is also put into one drop clause that runs first. Example: an
     * existing column X with a different definition yields "drop (X)" and then "add (X …)". Values
     * in dropped columns are lost, which execute refills by calling buildIndex right after.
     */
    private void updateIndexTableStructure(TableOpInfo tableInfo)
            throws Exception {
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(tableInfo);
        ArrayList actualColDefList = IndexTableColSuppport.getActualColDefList(idesc);

        int tableType = JcMetaDataFunctions.getTableType(idesc.jcptName, idesc.idxTableQName, false);
        IndexTableColSuppport.ColumnDescriptor[] newColDefs = IndexTableColSuppport.getMiscColumnDefs(tableType);
        // Both buffers collect comma-separated lists. A comma goes in only when the buffer is
        // already non-empty, so neither list starts with a comma.
        StringBuffer dropClauses = new StringBuffer(), addClauses =
                new StringBuffer();
        String sql;

        for (int i = 0; i < newColDefs.length; i++) {
            IndexTableColSuppport.ColumnDescriptor newColDef = newColDefs[i];
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Processing coldef: " + newColDef);
            }
            if (!actualColDefList.contains(newColDef)) {
                if(colDefChanging(newColDef, actualColDefList)) {
                    if (dropClauses.length() > 0) {
                        dropClauses.append(",");
                    }
                    dropClauses.append(newColDef.colName);
                }
                if (addClauses.length() > 0) {
                    addClauses.append(",");
                }
                addClauses.append(newColDef.toString());
            }
        }

        // Dropping comes before adding so that a column of the same name can be added again with
        // its new definition.
        if (dropClauses.length() > 0) {
            sql =
                    "alter table " + idesc.idxTableQName + " drop (" + dropClauses.toString() + ")";
            if (logger.isLoggable(Level.FINE)) {
                logger.finest("Executing \"" + sql + "\"");
            }
            JFunctions.execDDLStatement(sql);
        }

        if (addClauses.length() > 0) {
            sql =
                    "alter table " + idesc.idxTableQName + " add (" + addClauses.toString() + ")";
            if (logger.isLoggable(Level.FINE)) {
                logger.finest("Executing \"" + sql + "\"");
            }
            JFunctions.execDDLStatement(sql);
        }
    }

    /**
     * Simply compares the colName attribute of the newly introduced column definition
     * with those in use, and returns true if a column with the same name already exists.
     */
    private boolean colDefChanging(IndexTableColSuppport.ColumnDescriptor newColDef, ArrayList actualColDefList) {
        // Linear scan by column name only, returning true on the first match.
        Iterator iterator = actualColDefList.iterator();
        while (iterator.hasNext()) {
            IndexTableColSuppport.ColumnDescriptor cd = (IndexTableColSuppport.ColumnDescriptor)iterator.next();
            if (cd.colName.equals(newColDef.colName)) {
        	    if (logger.isLoggable(Level.FINE)) {
        		    logger.fine("Column definition changed: actual: " + cd + ", new: " + newColDef);
        	    }
        	    return true;
            }
        }
        return false;
    }

    /**
     * Overridden with an empty body, so any sequence step the parent runs does nothing during a
     * rebuild.
     */
    @Override
    protected void recreateSequence() {
    }

}
