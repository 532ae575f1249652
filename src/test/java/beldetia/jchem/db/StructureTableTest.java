package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.Command;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

/**
 * Structure tables in a real database. Runs when JCHEM_TEST_JDBC_URL names one (e.g.
 * jdbc:postgresql://127.0.0.1:55432/postgres, user from JCHEM_TEST_JDBC_USER).
 */
public class StructureTableTest {

    private static final String URL = System.getenv("JCHEM_TEST_JDBC_URL");
    private static final String USER = System.getenv("JCHEM_TEST_JDBC_USER");
    private static final String DRIVER = System.getenv("JCHEM_TEST_JDBC_DRIVER") == null
            ? "org.postgresql.Driver" : System.getenv("JCHEM_TEST_JDBC_DRIVER");

    private ConnectionHandler conh;
    private String table;
    private File dir;
    private String home;

    @Before
    public void connect() throws Exception {
        assumeTrue(URL != null);
        dir = Files.createTempDirectory("jchemdb").toFile();
        home = System.getProperty("user.home");
        System.setProperty("user.home", dir.getPath());
        conh = new ConnectionHandler();
        conh.setDriver(DRIVER);
        conh.setUrl(URL);
        conh.setLoginName(USER);
        conh.setPassword("");
        conh.connect();
        if (!DatabaseProperties.propertyTableExists(conh)) {
            DatabaseProperties.createPropertyTable(conh);
        }
        table = "jct" + Long.toString(System.nanoTime(), 36);
    }

    @After
    public void close() throws Exception {
        if (conh != null) {
            if (UpdateHandler.getStructureTables(conh).length > 0) {
                for (String t : UpdateHandler.getStructureTables(conh)) {
                    if (t.endsWith(table)) {
                        UpdateHandler.dropStructureTable(conh, table);
                    }
                }
            }
            conh.close();
            System.setProperty("user.home", home);
        }
    }

    private File sdf(String... smiles) throws Exception {
        File f = new File(dir, "in.sdf");
        MolExporter ex = new MolExporter(new FileOutputStream(f), "sdf");
        for (String s : smiles) {
            ex.write(MolImporter.importMol(s));
        }
        ex.close();
        return f;
    }

    /** The database job: jcman creates a structure table and imports an SDfile into it. */
    @Test(timeout = 120000)
    public void commandCreatesTableAndImportsFile() throws Exception {
        File f = sdf("c1ccccc1Cl", "CCO", "c1ccncc1");
        String[] conn = {"--driver", DRIVER, "--dburl", URL, "-l", USER, "-p", ""};
        Command.mainWithoutExit(concat(new String[] {"c", table}, conn));
        Command.mainWithoutExit(concat(new String[] {"a", table, f.getPath()}, conn));
        assertEquals(3, DBUtil.getRowCount(conh.getConnection(), table));
    }

    /** Duplicate filtering searches the table, so without a search license no structure goes in. */
    @Test(timeout = 120000)
    public void duplicateFilteringKeepsTheLicenseCheck() throws Exception {
        StructureTableOptions options = new StructureTableOptions();
        options.name = table;
        UpdateHandler.createStructureTable(conh, options);
        Importer importer = new Importer();
        importer.setConnectionHandler(conh);
        importer.setInput(sdf("CCO", "CCN").getPath());
        importer.setTableName(table);
        importer.setDuplicateImportAllowed(false);
        importer.init();
        assertEquals(0, importer.importMols());
        assertEquals(2, importer.getStructCount());
        assertEquals(0, DBUtil.getRowCount(conh.getConnection(), table));
    }

    /** A table of another table version has to be regenerated (older) or refused (newer). */
    @Test(timeout = 120000)
    public void tableVersionDecidesRegeneration() throws Exception {
        StructureTableOptions options = new StructureTableOptions();
        options.name = table;
        UpdateHandler.createStructureTable(conh, options);
        DatabaseProperties dp = new DatabaseProperties(conh);
        String name = TableInfo.getTableNameWithSchema(conh.getConnection(), table);
        assertEquals(0, RegenerationChecker.isRegenerationNeeded(name, dp));
        dp.setProperty("table." + name + ".version", "" + (VersionInfo.JCHEM_TABLE_VERSION - 1));
        assertEquals(1, RegenerationChecker.isRegenerationNeeded(name, dp));
        assertTrue(RegenerationChecker.getTablesToRegenerate(conh, 0).contains(name));
        dp.setProperty("table." + name + ".version", "" + (VersionInfo.JCHEM_TABLE_VERSION + 1));
        assertEquals(2, RegenerationChecker.isRegenerationNeeded(name, dp));
    }

    /** The update adds cd_hash to a table of an older version that already holds rows. */
    @Test(timeout = 120000)
    public void updateAddsHashColumnToTableWithRows() throws Exception {
        StructureTableOptions options = new StructureTableOptions();
        options.name = table;
        UpdateHandler.createStructureTable(conh, options);
        Importer importer = new Importer();
        importer.setConnectionHandler(conh);
        importer.setInput(sdf("CCO", "CCN").getPath());
        importer.setTableName(table);
        importer.init();
        importer.importMols();
        String name = TableInfo.getTableNameWithSchema(conh.getConnection(), table);
        Statement st = conh.getConnection().createStatement();
        st.executeUpdate("ALTER TABLE " + name
                + " DROP COLUMN cd_hash, DROP COLUMN cd_flags, DROP COLUMN cd_timestamp");
        st.close();
        Updater updater = new Updater(conh, Arrays.asList(name));
        while (updater.getNextUpdateInfo() != null) {
            updater.performCurrentUpdate();
        }
        assertTrue(TableInfo.containsColumn(conh, name, "cd_hash"));
        assertEquals(2, DBUtil.getRowCount(conh.getConnection(), table));
    }

    /** Type names come from the database: the plain varchar, and bytea standing in for binary. */
    @Test
    public void localTypeNamesOfTheDatabase() throws Exception {
        assumeTrue(DRIVER.equals("org.postgresql.Driver"));
        TypeConverter tc = new TypeConverter(conh.getConnection());
        assertEquals("varchar", tc.getLocalTypeByCode(Types.VARCHAR));
        assertEquals("bytea", tc.getLocalTypeByCode(Types.LONGVARBINARY));
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
