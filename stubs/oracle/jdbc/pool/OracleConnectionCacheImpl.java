// Stand-in for the connection cache of the older Oracle JDBC drivers (oracle.jdbc.pool.OracleConnectionCacheImpl),
// which the driver served by Maven Central (ojdbc8) no longer ships: a small working cache of pooled connections.
// The driver jar seals oracle.jdbc.pool, so this class loads only where that driver is not on the class path.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class OracleConnectionCacheImpl {

    private final ConnectionPoolDataSource source;
    private final LinkedList<PooledConnection> idle = new LinkedList<PooledConnection>();
    private final List<PooledConnection> all = new ArrayList<PooledConnection>();

    public OracleConnectionCacheImpl(ConnectionPoolDataSource source) throws SQLException {
        this.source = source;
    }

    /** Hands out a connection of an idle pooled connection, or of a new one; closing it returns it to the cache. */
    public synchronized Connection getConnection() throws SQLException {
        PooledConnection pc = idle.poll();
        if (pc == null) {
            final PooledConnection p = source.getPooledConnection();
            p.addConnectionEventListener(new ConnectionEventListener() {
                public void connectionClosed(ConnectionEvent e) {
                    synchronized (OracleConnectionCacheImpl.this) {
                        idle.add(p);
                    }
                }

                public void connectionErrorOccurred(ConnectionEvent e) {
                    synchronized (OracleConnectionCacheImpl.this) {
                        all.remove(p);
                        idle.remove(p);
                    }
                }
            });
            all.add(p);
            pc = p;
        }
        return pc.getConnection();
    }

    /** Closes every pooled connection of the cache. */
    public synchronized void close() throws SQLException {
        for (PooledConnection pc : all) {
            pc.close();
        }
        all.clear();
        idle.clear();
    }
}
