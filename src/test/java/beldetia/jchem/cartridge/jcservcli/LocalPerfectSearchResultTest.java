package beldetia.jchem.cartridge.jcservcli;

import static org.junit.Assert.assertArrayEquals;

import beldetia.jchem.cartridge.dbsession.DBSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

public class LocalPerfectSearchResultTest {

    private static Object proxy(Class<?> c, InvocationHandler h) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, h);
    }

    /** A result set of n targets (cd_id 1..n) whose cd_smiles is CC. */
    private static ResultSet rows(final int n) {
        final int[] i = {0};
        return (ResultSet) proxy(ResultSet.class, (p, m, a) -> m.getName().equals("next") ? ++i[0] <= n
                : m.getName().equals("getInt") ? i[0] : m.getName().equals("getString") ? "CC" : null);
    }

    @After
    public void clear() {
        DbContext.setSession(null);
    }

    @Test
    public void callersHitLimitHoldsWhenTheOptionsDoNotSetOne() throws Exception {
        DbContext.setSession((DBSession) proxy(DBSession.class, (p, m, a) -> m.getName().equals("prepareStatement")
                ? proxy(PreparedStatement.class, (p2, m2, a2) -> m2.getName().equals("executeQuery")
                        ? rows(((String) a[0]).contains("cd_hash") ? 3 : 0) : null)
                : null));
        JCartIndexDescriptor idx = JCartIndexDescriptor.get("JCUSER.T", null);
        LocalPerfectSearchResult r = new LocalPerfectSearchResult(idx, "CC", "CC", 1, null, "earlyResults:100", 7);
        assertArrayEquals(new int[] {1}, r.getNextHits());
    }
}
