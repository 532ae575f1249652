package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.UpdateHandler;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataUpdaterTest {

    /** An update whose structure cannot be read is written to the failure report. */
    @Test
    public void unreadableStructureIsReported() throws Exception {
        final List<Object> report = new ArrayList<Object>();
        IndexUpdateInfo ui = new IndexUpdateInfo("JCUSER", "T", "JCUSER", "IDX", null, "JCUSER.IDX_T",
                "JC_IDX_PROPERTY", new UserInfo("JCUSER", "pw"), "STRUC", null, 0, "JCUSER.REPORT", "S1", "U1");
        DataUpdater du = new DataUpdater(ui) {
            @Override
            protected void setUpUpdateHandler() {
                uh = new UpdateHandler();
                pstmtRecordFailure = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {PreparedStatement.class}, (p, m, a) -> {
                            if (m.getName().startsWith("set")) report.add(a[1]);
                            return m.getName().equals("execute") ? true : null;
                        });
            }
        };
        assertFalse(du.index("AAAR1", "C1CC(X".getBytes()));
        assertEquals(Arrays.asList("AAAR1", DataUpdater.FAIL_STATUS_MOLFORMAT), report.subList(0, 2));
        assertEquals(Arrays.asList("U1", "S1"), report.subList(3, 5));
    }
}
