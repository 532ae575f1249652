package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Importer;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

/**
 * Descriptors stored in a real database. Runs when JCHEM_TEST_JDBC_URL names one (e.g.
 * jdbc:postgresql://127.0.0.1:55432/postgres, user from JCHEM_TEST_JDBC_USER).
 */
public class MDDBReaderTest {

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
            for (String t : UpdateHandler.getStructureTables(conh)) {
                if (t.endsWith(table)) {
                    UpdateHandler.dropStructureTable(conh, table);
                }
            }
            conh.close();
            System.setProperty("user.home", home);
        }
    }

    /** With generated set ids, the molecule of a set read from stored descriptors is its own row's. */
    @Test(timeout = 120000)
    public void generatedIdsKeepTheStructureOfTheRow() throws Exception {
        StructureTableOptions options = new StructureTableOptions();
        options.name = table;
        UpdateHandler.createStructureTable(conh, options);
        String[] smiles = {"CCO", "CCN", "CCC"};
        File f = new File(dir, "in.sdf");
        MolExporter ex = new MolExporter(new FileOutputStream(f), "sdf");
        for (String s : smiles) {
            ex.write(MolImporter.importMol(s));
        }
        ex.close();
        Importer importer = new Importer();
        importer.setConnectionHandler(conh);
        importer.setInput(f.getPath());
        importer.setTableName(table);
        importer.init();
        importer.importMols();
        new MDTableHandler(conh, table).createMDTable("CF", "CF", ChemicalFingerprintTest.CONFIG, "");
        MDDBWriter writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setStructureTable(table);
        writer.setMDNames(new String[] {"CF"});
        for (int i = 0; i < smiles.length; i++) {
            writer.put(MolImporter.importMol(smiles[i]), i + 1);
        }
        writer.close();

        MDDBReader reader = new MDDBReader(conh, table, new String[] {"CF"}, "cd_id > 1");
        reader.setGenerateId(true);
        assertEquals(1, reader.next().getId());
        assertEquals("CCN", reader.getMolecule().toFormat("smiles"));
        reader.close();
    }
}
