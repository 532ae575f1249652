package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.jchem.Command;
import beldetia.jchem.cartridge.JChemCartEvalModule;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

public class EvalTableScannerImplTest {

    private static final String URL = System.getenv("JCHEM_TEST_JDBC_URL");
    private static final String USER = System.getenv("JCHEM_TEST_JDBC_USER");

    /** The term's value is matched with the predicate start/stop/operator (12: both ends in). */
    @Test
    public void chemTermYieldsHitWhenItsValueMatchesThePredicate() throws Exception {
        ScannerCalculator calc = new EvalChemTermCalculator("mass()", "40/50/12", null);
        assertTrue(calc.yieldsHit("CCO"));
        assertFalse(calc.yieldsHit("c1ccccc1"));
        assertTrue(new EvalChemTermCalculator("mass()", "50/null/4", null).yieldsHit("c1ccccc1"));
    }

    /** A term that yields no number is an error, not a silent non-hit. */
    @Test
    public void termNotYieldingANumberIsAnError() throws Exception {
        try {
            new EvalChemTermCalculator("array(1, 2)", "1/null/4", null).yieldsHit("CCO");
            fail("an array was taken for a number");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("must yield one single number"));
        }
    }

    /** A user defined operator is evaluated with the operator's predicate. */
    @Test
    public void userDefinedOperatorGetsThePredicateOfTheOperator() throws Exception {
        ScannerCalculator calc = new UserDefFuncCalculator(new UserDefFuncInfo(null, "T", null, null,
                null, "T", "JChemProperties", true, "cd_structure", null, AtomCount.class.getName(),
                "", null, "3/null/4"));
        assertTrue(calc.yieldsHit("CCO"));
        assertFalse(calc.yieldsHit("CC"));
    }

    /** A user defined function set up without a parameter string gets only the structure. */
    @Test
    public void userDefinedFunctionWithoutParameters() throws Exception {
        ScannerCalculator calc = new UserDefFuncCalculator(new UserDefFuncInfo(null, "T", null, null,
                null, "T", "JChemProperties", true, "cd_structure", null, AtomCount.class.getName(),
                null, null, "3/null/4"));
        assertTrue(calc.yieldsHit("CCO"));
    }

    public static class AtomCount implements JChemCartModule {
        public Object doFunc(String[] args) throws Exception {
            return MolImporter.importMol(args[0]).getAtomCount();
        }
    }

    public static class AtomCount_eval implements JChemCartEvalModule {
        public boolean eval(Object value, String predInfo) {
            return new CardinalPredicat(predInfo).isMatching((Integer) value);
        }
    }

    /** The scan reads the structures of a jchem table and hands out the hit cd_ids in blocks. */
    @Test(timeout = 120000)
    public void scanHandsOutTheHitsOfAJchemTableInBlocks() throws Exception {
        assumeTrue(URL != null);
        File dir = Files.createTempDirectory("jcscan").toFile();
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.getPath());
        String table = "jcscan" + Long.toString(System.nanoTime(), 36);
        File in = new File(dir, "in.smi");
        Files.write(in.toPath(), "CCO\nc1ccccc1\nCCN\nCCC\nCCCCCCCC\n".getBytes());
        ConnectionHandler ch = new ConnectionHandler();
        try {
            Command.mainWithoutExit(new String[] {"c", table, "--driver", "org.postgresql.Driver",
                "--dburl", URL, "-l", USER, "-p", "", "-s"});
            Command.mainWithoutExit(new String[] {"a", table, in.getPath()});
            ch.setDriver("org.postgresql.Driver");
            ch.setUrl(URL);
            ch.setLoginName(USER);
            ch.setPassword("");
            ch.connect();
            EvalChemTermInfo info = new EvalChemTermInfo(null, table, null, null, null, table,
                    "JChemProperties", null, "mass()", "40/50/12", true, "cd_structure");
            TableScanResultImpl result = EvalTableScannerImpl.scan(ch, info, 2);
            assertArrayEquals(new int[] {1, 3}, result.getNextHits());
            assertArrayEquals(new int[] {4}, result.getNextHits());
            assertNull(result.getNextHits());
            result.dispose();
            assertNull(ch.getConnection());
        } finally {
            ch.connect();
            UpdateHandler.dropStructureTable(ch, table);
            ch.close();
            System.setProperty("user.home", home);
        }
    }
}
