package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.rmi.UserDefFunc;
import beldetia.jchem.cartridge.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;

import org.junit.Test;

public class DirectoryImplTest {

    @Test
    public void handsOutEachServiceInTheSameJvmAndRefusesAnUnknownName() throws Exception {
        Object[][] services = {{Directory.ADMIN_SERVER, Admin.class}, {Directory.DML_SERVER, Dml.class},
            {Directory.MOLSEARCH_SERVER, MolSearch.class}, {Directory.EVALUATOR_SERVER, Evaluator.class},
            {Directory.MISCELLANIOUS_SERVER, Miscellanious.class},
            {Directory.JCHEMSEARCH_SERVER, JchemSearch.class},
            {Directory.EVALTABLESCANNER_SERVER, EvalTableScanner.class},
            {Directory.REACTOR_SERVER, JcReact.class}, {Directory.TUNNEL, RmiTunnel.class},
            {Directory.PROFILER, JCartProfiler.class}, {Directory.USERDEFFUNC_SERVER, UserDefFunc.class}};
        RmiDirectory.clearRemoteRefCache();
        for (int i = 0; i < services.length; i++) {
            String name = (String) services[i][0];
            assertTrue(name, ((Class) services[i][1]).isInstance(RmiDirectory.getServer(name)));
        }
        try {
            RmiDirectory.getServer("NoSuchServer");
            fail();
        } catch (java.rmi.RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No such service: NoSuchServer"));
        }
    }

    @Test
    public void onlyTheVersionOfThisBuildPasses() throws Exception {
        DirectoryImpl dir = DirectoryImpl.getInstance();
        dir.checkVersion(JFunctions.getJChemVersion());
        try {
            dir.checkVersion("0.9");
            fail();
        } catch (VersionMismatchException e) {
            assertEquals("JChem version mismatch: version in Oracle: 0.9, RMI server version: "
                    + VersionInfo.JCHEM_VERSION, e.getMessage());
        }
    }
}
