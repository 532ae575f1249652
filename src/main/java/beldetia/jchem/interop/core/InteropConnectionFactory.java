/*
 * Accepts the ConnectionHandler to work with and may throw SQLException.
 */
package beldetia.jchem.interop.core;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

public interface InteropConnectionFactory {

    void setConnection(ConnectionHandler connection) throws SQLException;
}
