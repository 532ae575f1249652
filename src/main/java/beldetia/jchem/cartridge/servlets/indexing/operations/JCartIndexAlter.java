/*
 * Changes the set of chemical-term columns on an index table and commits all of it as one unit.
 * execute drops the requested columns and their property entries first. It then adds the new
 * columns in one ALTER TABLE statement, records them through setCtColumns, and fills them from the
 * base table. Deletion runs before the existing-name lookup in addCts, so columns dropped in this
 * call are no longer among the existing CHEMTERM names passed to CtColDefList.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Alters index.
 */
public class JCartIndexAlter extends JCartIndexCreate {
    ///CLOVER:OFF
    private static final Logger logger = Logger.getLogger(JCartIndexAlter.class.getName());
    ///CLOVER:ON

    public JCartIndexAlter(AlterIndexInfo ii) {
        super(ii);
    }


    /**
     * Commits only if deletion, addition and regeneration all succeed. On any failure it rolls
     * back, logs and swallows a rollback SQLException so the original failure surfaces, and
     * rethrows Exceptions unchanged while wrapping Errors in RuntimeException. The handler is
     * closed in every case.
     */
    public void execute() throws Exception {
        AlterIndexInfo ii = (AlterIndexInfo) this.ii;
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {
            deleteCts(ch, ii);
            String[] ctColNamesToAdd = addCts(ch, ii);
            // addCts returns null when no definitions result, so regeneration is skipped but the
            // commit still runs.
            if (ctColNamesToAdd != null) {
                regenCtCols(ii, ch, ctColNamesToAdd);
            }
            ch.getConnection().commit();
        } catch (Throwable t) {
            try {
                ch.getConnection().rollback();
            } catch (SQLException sqle) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(sqle.getMessage() + "\n" + LogUtil.stackTrace(sqle));
                }
            }
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new RuntimeException(t);
        } finally {
            ch.close();
        }
    }

    /**
     * Drops two groups from the upper-cased table name. Entries of getDelCts are resolved to
     * column names through the property table, while entries of getDelCtsWcn are used directly as
     * column names.
     */
    public void deleteCts(ConnectionHandler ch, AlterIndexInfo aii)
            throws Exception {
        String tableName = aii.getIndexTableQName().toUpperCase();
        DatabaseProperties dbProperties = new DatabaseProperties(ch, true);
        String[] delCts = aii.getDelCts();
        // Resolution finishes before any drop, so a name with no matching column throws
        // IllegalArgumentException while nothing of this group has been dropped yet.
        String[] ctColNames = getCtColNames(aii.getJcpropTableName(), tableName, delCts);
        deleteCts(ch, dbProperties, tableName, ctColNames);
        ctColNames = aii.getDelCtsWcn();
        deleteCts(ch, dbProperties, tableName, ctColNames);
    }

    /**
     * Drops each column and then deletes its chemical-term property entry; a null or empty array
     * does nothing. An exception midway stops the loop with the earlier columns of this array
     * already processed.
     */
    private void deleteCts(ConnectionHandler ch, DatabaseProperties dbProperties,
                           String tableName, String[] ctColNames)
            throws SQLException {
        if (ctColNames == null || ctColNames.length == 0) {
            return;
        }
        for (int i=0; i<ctColNames.length; ++i) {
            dropColumn(ch.getConnection(), tableName, ctColNames[i]);
            dbProperties.deleteChemTermForColumn(tableName, ctColNames[i]);
        }
    }

    /**
     * Returns column names in the same order as the input, so two entries give a two-element
     * array. A null input returns null, which deleteCts treats as nothing to delete.
     */
    private String[] getCtColNames(String jcptName, String tableName, String[] delCts)
            throws Exception {
        if (delCts == null) {
            return null;
        }
        String[] ctColNames = new String[delCts.length];
        for (int i=0; i<delCts.length; ++i) {
            String delct = delCts[i];
            String ctColName = ChemTermColSupport.getChemTermColumn(
                    jcptName, tableName, false, delct);
            if (ctColName == null) {
                throw new IllegalArgumentException("No autocalc column for " + delct);
            }
            ctColNames[i] = ctColName;
        }
        return ctColNames;
    }

    private void dropColumn(Connection conn, String tableQName, String ctColName)
            throws SQLException {
        // Table and column names are concatenated into the SQL because JDBC cannot bind
        // identifiers as parameters.
        String sql = "alter table " + tableQName + " drop column " + ctColName;
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Builds one statement with an " add (name type)" clause per definition, for example "alter
     * table S.T  add (A t1) add (B t2)" for two definitions. Returns the names in the same order,
     * or null when the list is empty.
     */
    private String[] addCts(ConnectionHandler ch, AlterIndexInfo aii)
            throws Exception {
        Set existingCtColNames = getExistingCtColNames(aii);
        CtColDefList ctColDefList = new CtColDefList(existingCtColNames);
        // getAddCtsWcn entries are added with the flag true before getAddCts entries with false,
        // which fixes their order in the statement and in the returned names.
        ctColDefList.addDefListStrings(aii.getAddCtsWcn(), true);
        ctColDefList.addDefListStrings(aii.getAddCts(), false);
        CtColDefList.CtColDef[] ctColDefs = ctColDefList.toArray();
        if (ctColDefs == null || ctColDefs.length == 0) {
            return null;
        }
        String[] ctColNamesToAdd = new String[ctColDefs.length];
        StringBuffer addClauses = new StringBuffer();
        for (int i=0; i<ctColDefs.length; ++i) {
            CtColDefList.CtColDef ctColDef = ctColDefs[i];
            addClauses
                .append(" add (")
                    .append(ctColDef.getColName())
                .append(" ")
                    .append(ctColDef.getColType())
                .append(")");
            ctColNamesToAdd[i] = ctColDef.getColName();
        } 
        String sql = "alter table " + aii.getIndexTableQName()
                + " " + addClauses.toString();
        // This statement uses the DbContext session connection, not the handler passed in.
        Statement stmt = DbContext.getSession().
                getConnection().createStatement();
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Executing " + sql + "...");
            }
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        // Property records are written only after the ALTER TABLE has succeeded.
        setCtColumns(aii.getJcpropTableName(), aii.getIndexTableQName(), ctColDefList);
        return ctColNamesToAdd;
    }

    /**
     * Collects the index table's column names that start with CHEMTERM from all_tab_columns. Owner
     * is the index schema, and the table is the base name taken from the qualified name.
     */
    private static Set getExistingCtColNames(AlterIndexInfo aii) throws Exception {
        String owner = aii.getIndexSchemaName();
        String tableName = JCartUtil.getTableBaseName(aii.getIndexTableQName());
        Set existingCtColNames = new HashSet();
        String sql = "select column_name from all_tab_columns" +
                " where owner = ? and table_name = ?" +
                " and column_name like 'CHEMTERM%'";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Executing " + sql + " using " + owner + ", " + tableName + "...");
        }
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        int paramIdx = 1;
        pstmt.setString(paramIdx++, owner);
        pstmt.setString(paramIdx++, tableName);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    existingCtColNames.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
        return existingCtColNames;
    }

    /**
     * Fills the given new columns by running CTColumnRegenerator on the index table. The source is
     * the base table as schema.table plus the indexed column. Progress messages go to
     * commons-logging under the JCartIndexCreate category.
     */
    public void regenCtCols(AlterIndexInfo aii, ConnectionHandler ch,
                            String[] addCtCols)
            throws SQLException, PropertyNotSetException {
        final Log log = LogFactory.getLog(JCartIndexCreate.class);
        // The progress range runs from 0 to 100.
        ProgressWriter pw = new ProgressWriter("Alter Index", 0, 100);
        pw.addLogger(new ProgressWriter.Logger() {
            public void addMessage(int severity, String message, Throwable t) {
                // severity: 0 = error, 1 = warning, 2 = info
                switch (severity) {
                    case 0:
                        if (log.isErrorEnabled()) {
                            log.error(message, t);
                        }
                        break;
                    case 1:
                        if (log.isWarnEnabled()) {
                            log.warn(message, t);
                        }
                        break;
                    case 2:
                        if (log.isInfoEnabled()) {
                            log.info(message, t);
                        }
                        break;
                    // Any severity other than 0, 1 or 2 is dropped without logging.
                    default:
                        break;
                }
            }
        });
        CTColumnRegenerator ctregen = new CTColumnRegenerator(
                ch,
                aii.getIndexTableQName(),
                addCtCols,
                pw,
                0,
                aii.getBaseSchemaName() + "." + aii.getBaseTableName(),
                aii.getIndexedColumnName());
        ctregen.run();
    }
}
