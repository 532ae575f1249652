/*
 * Re-indexes the base-table rows named in a per-session update-log table. It builds a query that
 * selects rowid and the indexed column for rows whose rowid appears in the log with the given DML
 * type and session id, optionally limited to one table partition. The query goes to the inherited
 * indexBySql, which binds its parameters through parametrizeSql; rows are handled by the
 * DataUpdater from createStructIndexer. The connection is committed at the end or rolled back on
 * any failure.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.DataUpdater;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JCartIndexUpdate extends JCartIndexCreate {

    private static final Logger logger =
                    Logger.getLogger(JCartIndexUpdate.class.getName());
    /**
     * Copy of the update info that holds the DML type bound into the query.
     */
    private IndexUpdateLocalInfo idxUpdateLocalInfo;

    public JCartIndexUpdate(IndexUpdateInfo ii) {
        super(ii);
        idxUpdateLocalInfo = new IndexUpdateLocalInfo(ii);
    }

    @Override
    public void execute() throws Exception {
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {
            Connection conn = ch.getConnection();
            // Autocommit is turned off so that the commit and rollback below decide the outcome.
            conn.setAutoCommit(false);

            // Generate query string:
            final String idxUpdSuspLogTblName =
                Indexing.generateSuspUpdateTableQName(
                    ii.getIndexSchemaName(),
                    ii.getIndexName(),
                    ii.getIndexPartition());

            // For base S.T, column MOL, partition P1 and log table L, the query becomes "SELECT
            // rowid, MOL FROM S.T PARTITION (P1) WHERE rowid IN (SELECT rid FROM L WHERE dmltype =
            // ? AND jcsessionid = ?)".
            String stmt =
                    "SELECT rowid, " + ii.getIndexedColumnName() +
                   " FROM " + ii.getBaseSchemaName() + "." + ii.getBaseTableName();
            final String tablePartition = ii.getTablePartition();
            if (tablePartition != null) {
                stmt += " PARTITION (" + tablePartition + ")";
            }
            stmt +=
                    " WHERE rowid IN " +
                    "(SELECT rid FROM " + idxUpdSuspLogTblName +
                    " WHERE dmltype = ? AND jcsessionid = ?)";

            // Process the query:
            indexBySql(ch, stmt);
            ch.getConnection().commit();
        } catch (Throwable throwable) {
            try {
        	    ch.getConnection().rollback();
            } catch (SQLException e) {
        	    if (logger.isLoggable(Level.SEVERE)) {
        		    logger.severe(e.getMessage() + "\n" + LogUtil.stackTrace(e));
        	    }
            }
            if (throwable instanceof Exception) throw (Exception) throwable;
            throw new RuntimeException(throwable);
        } finally {
            ch.close();
        }
    }

    @Override
    protected void parametrizeSql(PreparedStatement ps) throws SQLException {
        // Parameter positions 1 and 2 follow the order of the two placeholders in the WHERE clause
        // built in execute. dmlType starts at 0 and this class never assigns it, so 0 is bound.
        ps.setInt(1, idxUpdateLocalInfo.getDmlType());
        ps.setString(2, idxUpdateLocalInfo.getJcSessionId());
    }

    @Override
    protected StructHandler createStructIndexer() throws Exception {
        // The updater gets the inherited info object, not the local copy.
        return new DataUpdater(ii);
    }

    /**
     * Rebuilds an IndexUpdateInfo field by field from the given one through the superclass
     * constructor, and adds a synchronized dmlType that starts at 0.
     */
    private class IndexUpdateLocalInfo extends IndexUpdateInfo {

        private int dmlType = 0;

        public  IndexUpdateLocalInfo(IndexUpdateInfo ui) {
    	    super(ui.getBaseSchemaName(),
    		  ui.getBaseTableName(),
    		  ui.getIndexSchemaName(),
    		  ui.getIndexName(),
    		  ui.getIndexPartition(),
    		  ui.getIndexTableQName(),
    		  ui.getJcpropTableName(),
    		  ui.getUserInfo(),
    		  ui.getIndexedColumnName(),
    		  ui.getTablePartition(),
    		  ui.getDuplicateFiltering(),
    		  ui.getReportProcedure(),
    		  ui.getJcSessionId(),
    		  ui.getUserString());
        }

        public synchronized int getDmlType() {
    	    return dmlType;
        }
    }
}
