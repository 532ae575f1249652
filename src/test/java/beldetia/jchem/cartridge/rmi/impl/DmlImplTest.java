package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.junit.Test;

public class DmlImplTest {

    private static void set(UpdateHandler uh, String name, Object value) throws Exception {
        Field f = UpdateHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(uh, value);
    }

    /**
     * A request for an index table, behind the step that reads the table's settings from the
     * database: its handler is set up as UpdateHandler.initFields sets it up for the default
     * settings (default standardizer, 512 bit fingerprint, no structural keys).
     */
    private static InsertReqData request(String structure) throws Exception {
        InsertReqData req = new InsertReqData();
        req.userName = "JCUSER";
        req.tableName = "JCUSER.T_JCX";
        req.tableTimeStamp = "1";
        req.structure = structure;
        UpdateHandler uh = new UpdateHandler();
        Standardizer std = new Standardizer(TableInfo.DEFAULT_STANDARDIZER_CONFIG);
        set(uh, "standardizer", std);
        set(uh, "cfp", new CombinedFingerprint(0, (String) null, std, 16, 6, 2, false));
        set(uh, "cartridgeMode", Boolean.TRUE);
        uh.setEmptyStructuresAllowed(true);
        DmlImpl.handlers.recyclePoolItem(DmlImpl.key(req), uh);
        return req;
    }

    /** The canonical SMILES, formula, hash and fingerprint that JCartDml writes, and the chiral flag. */
    @Test
    public void insertDataOfAStructure() throws Exception {
        InsertRespData kekule = new DmlImpl().createInsertData(request("C1=CC=CC=C1"));
        InsertReqData req = request("c1ccccc1");
        req.flags = "c";
        InsertRespData aromatic = new DmlImpl().createInsertData(req);

        assertEquals("c1ccccc1", kekule.smilesOrSmarts);
        assertEquals("C1=CC=CC=C1", kekule.structure);
        assertEquals("C6H6", kekule.formula);
        assertEquals(78.11, kekule.mass.doubleValue(), 0.01);
        assertEquals(16, kekule.fps.length);
        assertFalse(Arrays.equals(new int[16], kekule.fps));
        assertEquals(kekule.hashCode, aromatic.hashCode);
        assertTrue(Arrays.equals(kekule.fps, aromatic.fps));
        assertEquals(null, kekule.flags);
        assertEquals("c", aromatic.flags);
        assertTrue(kekule.hashCode != new DmlImpl().createInsertData(request("Cc1ccccc1")).hashCode);
    }

    /** Each record of an SDF gives its data, the user defined columns taking its fields. */
    @Test
    public void multiInsertDataOfEachRecord() throws Exception {
        String atom = "    0.0000    0.0000    0.0000 %s   0  0  0  0  0  0  0  0  0  0  0  0\n";
        String sdf = "\n  Mrv\n\n  1  0  0  0  0  0            999 V2000\n"
                + String.format(atom, "C") + "M  END\n> <NAME>\nmethane\n\n$$$$\n"
                + "\n  Mrv\n\n  2  1  0  0  0  0            999 V2000\n"
                + String.format(atom, "C") + String.format(atom, "O")
                + "  1  2  1  0\nM  END\n> <NAME>\nmethanol\n\n$$$$\n";
        InsertReqData req = request(sdf);
        req.userDefinedColMap = "NAME=COL_NAME";
        InsertRespData[] r = new DmlImpl().createMultiInsertData(req);
        assertEquals(2, r.length);
        assertEquals("C", r[0].smilesOrSmarts);
        assertEquals("CO", r[1].smilesOrSmarts);
        assertEquals("[[COL_NAME, methane]]", Arrays.deepToString(r[0].xColNamesAndValues));
        assertEquals("[[COL_NAME, methanol]]", Arrays.deepToString(r[1].xColNamesAndValues));
    }

    /**
     * A format problem is reported as the "Bad structure:" that JCartDml looks for; a table whose
     * settings are not yet read (here: a new time stamp) stops at the database connection.
     */
    @Test
    public void stopsWithTheCodesMessages() throws Exception {
        try {
            new DmlImpl().createInsertData(request("C1CC"));
            fail();
        } catch (RemoteException e) {
            assertTrue(e.detail.getMessage(), e.detail.getMessage().startsWith("Bad structure: C1CC: "));
        }
        InsertReqData req = request("C");
        req.tableTimeStamp = "2";
        try {
            new DmlImpl().createInsertData(req);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No password found for user 'JCUSER'"));
        }
    }
}
