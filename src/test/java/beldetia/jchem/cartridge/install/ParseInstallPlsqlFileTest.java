package beldetia.jchem.cartridge.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseInstallPlsqlFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> executed = new ArrayList<String>();
    private final List<Object> errorQueryParams = new ArrayList<Object>();

    /** A connection whose user_errors holds one row when compileError is set. */
    private Connection connection(final boolean compileError) {
        final ResultSet errors = (ResultSet) proxy(ResultSet.class, (p, m, a) -> {
            switch (m.getName()) {
                case "next": return compileError;
                case "getString": return "PLS-00103: Encountered the symbol";
                case "getInt": return 3;
                default: return null;
            }
        });
        final PreparedStatement ps = (PreparedStatement) proxy(PreparedStatement.class, (p, m, a) -> {
            if (m.getName().equals("setString")) errorQueryParams.add(a[1]);
            return m.getName().equals("executeQuery") ? errors : null;
        });
        final Statement stmt = (Statement) proxy(Statement.class, (p, m, a) -> {
            if (m.getName().equals("execute")) executed.add((String) a[0]);
            return m.getName().equals("execute") ? Boolean.FALSE : null;
        });
        return (Connection) proxy(Connection.class, (p, m, a) ->
                m.getName().equals("createStatement") ? stmt
                : m.getName().equals("prepareStatement") ? ps : null);
    }

    private static Object proxy(Class<?> c, InvocationHandler h) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, h);
    }

    private ParseInstallPlsqlFile installer(boolean compileError) throws Exception {
        File script = tmp.newFile("install.sql");
        Files.write(script.toPath(), ("prompt installing\n"
                + "CREATE OR REPLACE PACKAGE BODY Jc_Pkg IS\n  x number;\nEND;\n/\n"
                + "create function f return number is begin return 1; end;\n/\n").getBytes());
        ParseInstallPlsqlFile p = new ParseInstallPlsqlFile(script.getPath());
        p.setConnection(connection(compileError));
        return p;
    }

    @Test
    public void executesEachCreateBlockAsWritten() throws Exception {
        installer(false).parseAndInstall();

        assertEquals(2, executed.size());
        assertEquals("\nCREATE OR REPLACE PACKAGE BODY Jc_Pkg IS\nx number;\nEND;\n", executed.get(0));
        assertTrue(executed.get(1).startsWith("\ncreate function f return number"));
        assertEquals("jc_pkg", errorQueryParams.get(0));
        assertEquals("package body", errorQueryParams.get(1));
        assertEquals("f", errorQueryParams.get(2));
    }

    @Test
    public void errorsAreLookedUpByTheNameBeforeTheParameterList() throws Exception {
        File script = tmp.newFile("f.sql");
        Files.write(script.toPath(), "create function f(x number) return number is begin return x; end;\n/\n".getBytes());
        ParseInstallPlsqlFile p = new ParseInstallPlsqlFile(script.getPath());
        p.setConnection(connection(false));
        p.parseAndInstall();

        assertEquals("f", errorQueryParams.get(0));
        assertEquals("function", errorQueryParams.get(1));
    }

    @Test
    public void compileErrorStopsTheInstall() throws Exception {
        try {
            installer(true).parseAndInstall();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create object: package body 'jc_pkg'"));
            assertTrue(e.getMessage().endsWith("PLS-00103: Encountered the symbol\n3:3"));
        }
        assertEquals(1, executed.size());
    }
}
