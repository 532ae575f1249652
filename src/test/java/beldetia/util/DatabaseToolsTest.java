package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import beldetia.jchem.db.DatabaseProperties;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DatabaseToolsTest {

    private static final String URL = System.getenv("JCHEM_TEST_JDBC_URL");
    private static final String USER = System.getenv("JCHEM_TEST_JDBC_USER");
    private static final String DRIVER = System.getenv("JCHEM_TEST_JDBC_DRIVER") == null
            ? "org.postgresql.Driver" : System.getenv("JCHEM_TEST_JDBC_DRIVER");

    private static Object proxy(Class<?> c, InvocationHandler h) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, h);
    }

    @Test
    public void livenessCheckClosesItsStatement() {
        final boolean[] closed = {false};
        final Statement stmt = (Statement) proxy(Statement.class, (p, m, a) -> {
            if (m.getName().equals("close")) {
                closed[0] = true;
            }
            return null;
        });
        Connection con = (Connection) proxy(Connection.class, (p, m, a) ->
                m.getName().equals("createStatement") ? stmt : null);
        assertTrue(DatabaseTools.isConnectionAlive(con));
        assertTrue(closed[0]);
    }

    /** Runs when JCHEM_TEST_JDBC_URL names a database (user from JCHEM_TEST_JDBC_USER). */
    @Test
    public void fieldTypesCloseTheirStatements() throws Exception {
        assumeTrue(URL != null);
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriver(DRIVER);
        conh.setUrl(URL);
        conh.setLoginName(USER);
        conh.setPassword("");
        conh.connect();
        final Connection con = conh.getConnection();
        String table = "jdt" + Long.toString(System.nanoTime(), 36);
        final List<Statement> statements = new ArrayList<Statement>();
        try {
            if (!DatabaseProperties.propertyTableExists(conh)) {
                DatabaseProperties.createPropertyTable(conh);
            }
            Statement create = con.createStatement();
            create.executeUpdate("CREATE TABLE " + table + " (id INTEGER, name VARCHAR(20))");
            create.close();
            conh.setConnection((Connection) proxy(Connection.class, (p, m, a) -> {
                try {
                    Object r = m.invoke(con, a);
                    if (r instanceof Statement) {
                        statements.add((Statement) r);
                    }
                    return r;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }));
            assertArrayEquals(new int[] {Types.INTEGER, Types.VARCHAR},
                    DatabaseTools.getFieldTypes(conh, table));
            assertFalse(statements.isEmpty());
            for (Statement s : statements) {
                assertTrue(s.isClosed());
            }
        } finally {
            Statement drop = con.createStatement();
            drop.executeUpdate("DROP TABLE " + table);
            drop.close();
            con.close();
        }
    }
}
