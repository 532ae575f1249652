/*
 * Streams reactants from the rows of an SQL query. Column 1 holds the structure bytes, and when
 * the result has more than one column, column 2 holds a reactant id read as US-ASCII text. The
 * statement is prepared and first run in the constructor, and restart reruns it from the first
 * row. The producer owns the connection and closes it, together with the statement and result set,
 * in cleanup.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.cartridge.servlets.react.Reactant;
import beldetia.struc.Molecule;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlReactantProducer implements ReactantProducer {
    private static final Log log = LogFactory.getLog(SqlReactantProducer.class);

    private Connection conn;
    private PreparedStatement ps;
    private ResultSet rs;
    private boolean hasReactantIdCol;

    public SqlReactantProducer(Connection conn, String sql)
            throws Exception {
        this.conn = conn;
        ps = conn.prepareStatement(sql);
        // Runs the query immediately, so a bad query fails at construction.
        restart();
    }

    public Reactant nextReactant() throws Exception {
        if (rs == null) {
            return null;
        }
        // At the end of the rows the result set is closed and dropped, and further calls return
        // null until restart.
        if (!rs.next()) {
            rs.close();
            rs = null;
            return null;
        }

        byte[] struct = DatabaseTools.readBytes(rs, 1);
        Molecule mol = SimpleReactantProducer.importStructure(struct);
        String reactantId = null;
        if (hasReactantIdCol) {
            reactantId = new String(DatabaseTools.readBytes(rs, 2), "US-ASCII");
        }
        return new Reactant(mol, reactantId);
    }

    public void restart() throws Exception {
        if (rs != null) {
            rs.close();
            rs = null;
        }
        rs = ps.executeQuery();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        // Checked again on every run because the id column is optional.
        hasReactantIdCol = rsMetaData.getColumnCount() > 1;
    }

    public void cleanup() {
        if(log.isDebugEnabled()) {
            log.debug("Starting cleanup on " + this);
        }
        // Each resource is closed in its own try, so one failure does not skip the others. Only
        // the first error is rethrown, wrapped in a RuntimeException.
        Throwable error = null;
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (Throwable tbl) {
            if (error == null) { error = tbl; }
        }
        try {
            if (ps != null) {
                ps.close();
                ps = null;
            }
        } catch (Throwable tbl) {
            if (error == null) { error = tbl; }
        }
        try {
            if (conn != null) {
                conn.close();
                conn = null;
                if(log.isDebugEnabled()) {
                    log.debug("Connection closed");
                }
            }
        } catch (Throwable tbl) {
            if (error == null) { error = tbl; }
        }
        if (error != null) {
            throw new RuntimeException(error);
        }
    }
}
