// Stand-in for the SQLJ runtime (sqlj.runtime), which no registry serves. The default connection
// exists only inside a database's own Java VM, whose SQLJ runtime provides it; here there is none.
package sqlj.runtime;

import java.sql.Connection;

public class RuntimeContext {

    private static final RuntimeContext RUNTIME = new RuntimeContext();

    public static RuntimeContext getRuntime() {
        return RUNTIME;
    }

    /**
     * @return the connection of the database session the code runs in; null outside a database
     */
    public Connection getDefaultConnection() {
        return null;
    }
}
