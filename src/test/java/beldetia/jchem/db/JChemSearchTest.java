package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import beldetia.jchem.Command;
import beldetia.jchem.Search;
import beldetia.util.ConnectionHandler;

/**
 * Searches in a structure table of a real database. Runs when JCHEM_TEST_JDBC_URL names one
 * (e.g. jdbc:postgresql://127.0.0.1:55432/postgres, user from JCHEM_TEST_JDBC_USER).
 */
public class JChemSearchTest {

    private static final String URL = System.getenv("JCHEM_TEST_JDBC_URL");
    private static final String USER = System.getenv("JCHEM_TEST_JDBC_USER");
    private static final String DRIVER = System.getenv("JCHEM_TEST_JDBC_DRIVER") == null
            ? "org.postgresql.Driver" : System.getenv("JCHEM_TEST_JDBC_DRIVER");

    private String table;
    private File dir;
    private String home;

    @Before
    public void saveConnection() throws Exception {
        assumeTrue(URL != null);
        dir = Files.createTempDirectory("jchemdb").toFile();
        home = System.getProperty("user.home");
        System.setProperty("user.home", dir.getPath());
        table = "jcs" + Long.toString(System.nanoTime(), 36);
    }

    @After
    public void dropTable() throws Exception {
        if (home == null) {
            return;
        }
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriver(DRIVER);
        conh.setUrl(URL);
        conh.setLoginName(USER);
        conh.setPassword("");
        conh.connect();
        for (String t : UpdateHandler.getStructureTables(conh)) {
            if (t.endsWith(table)) {
                UpdateHandler.dropStructureTable(conh, table);
            }
        }
        conh.close();
        System.setProperty("user.home", home);
    }

    /**
     * A screening-only search ("-t:na") lists the rows whose fingerprint holds the query's, also
     * for a query searched as several variants (single and aromatic for each chain bond of the
     * SMARTS query: phenol passes C:C-O), whose aliphatic atoms are screened on (toluene has no
     * oxygen). (One search: an unlicensed search runs once a minute.)
     */
    @Test(timeout = 120000)
    public void screeningSearchListsTheRowsPassingTheScreen() throws Exception {
        File in = new File(dir, "in.smi");
        Files.write(in.toPath(), "CCO\nCC(=O)O\nOc1ccccc1\nCc1ccccc1\nCC(=O)Nc1ccc(O)cc1\n".getBytes());
        Command.mainWithoutExit(new String[] {"c", table, "--driver", DRIVER, "--dburl", URL,
            "-l", USER, "-p", "", "-s"});
        Command.mainWithoutExit(new String[] {"a", table, in.getPath()});
        File out = new File(dir, "hits.smi");
        Search.mainWithoutExit(new String[] {"-q", "CCO", "-t:na", "-o", out.getPath(),
            "DB:" + table});
        assertEquals(Arrays.asList("CCO", "CC(=O)O", "Oc1ccccc1", "CC(=O)Nc1ccc(O)cc1"),
                Files.readAllLines(out.toPath()));
    }
}
