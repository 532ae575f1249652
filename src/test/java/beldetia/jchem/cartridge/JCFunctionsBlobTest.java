package beldetia.jchem.cartridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.cartridge.dbsession.DBSession;
import beldetia.jchem.cartridge.dbsession.DbContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The LOB writes of the stored procedures, through a session whose table holds one row.
 */
public class JCFunctionsBlobTest {

    private final List<Object> log = new ArrayList<Object>();

    private static Object proxy(Class<?> c, InvocationHandler h) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, h);
    }

    private void session(final boolean rowExists) {
        final Blob blob = (Blob) proxy(Blob.class, (p, m, a) -> {
            log.add(m.getName());
            if (m.getName().equals("setBytes")) {
                log.add(a[0]);
                log.add(a[1]);
                return ((byte[]) a[1]).length;
            }
            return null;
        });
        final ResultSet rs = (ResultSet) proxy(ResultSet.class, (p, m, a) ->
                m.getName().equals("next") ? rowExists : m.getName().equals("getBlob") ? blob : null);
        DbContext.setSession((DBSession) proxy(DBSession.class, (p, m, a) -> {
            if (m.getName().equals("prepareStatement")) {
                log.add(a[0]);
                return proxy(PreparedStatement.class, (p2, m2, a2) -> {
                    if (m2.getName().equals("setObject")) log.add(a2[1]);
                    return m2.getName().equals("executeQuery") ? rs : null;
                });
            }
            if (m.getName().equals("releaseStatement")) log.add("released");
            return null;
        }));
    }

    @After
    public void clear() {
        DbContext.setSession(null);
    }

    @Test
    public void updateRewritesTheLobOfTheRow() throws Exception {
        session(true);
        byte[] data = "c1ccccc1".getBytes();

        assertTrue(JCFunctionsBlob.update("JCUSER.IDX_T", "cd_structure", data, 7));

        assertEquals("SELECT cd_structure FROM JCUSER.IDX_T WHERE cd_id = ? FOR UPDATE", log.get(0));
        assertEquals(7, log.get(1));
        assertEquals("truncate", log.get(2));
        assertEquals("setBytes", log.get(3));
        assertEquals(1L, log.get(4));
        assertArrayEquals(data, (byte[]) log.get(5));
        assertEquals("released", log.get(log.size() - 1));
    }

    @Test
    public void missingRowIsReported() throws Exception {
        session(false);
        assertFalse(JCFunctionsBlob.update("JCUSER.IDX_T", "cd_smarts", new byte[1], 7));
        try {
            JCFunctionsBlob.insert("JCUSER.IDX_T", "cd_smarts", new byte[1], "AAAx");
            org.junit.Assert.fail();
        } catch (java.sql.SQLException e) {
            assertEquals("No row with rid AAAx in JCUSER.IDX_T", e.getMessage());
        }
    }
}
