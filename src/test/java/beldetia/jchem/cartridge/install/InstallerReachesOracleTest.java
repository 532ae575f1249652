package beldetia.jchem.cartridge.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The command line installer and upgrader read their parameters and go on to the Oracle server,
 * here a closed port on this machine.
 */
public class InstallerReachesOracleTest {

    private static final String CONFIG = "beldetia.jchem.cartridge.config.file";

    private File dir;
    private int port;
    private InputStream in;
    private PrintStream out;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("jccinst").toFile();
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        in = System.in;
        out = System.out;
    }

    @After
    public void tearDown() {
        System.setIn(in);
        System.setOut(out);
        if (ServerCtrl.CONFIG_FILE_PATH.equals(System.getProperty(CONFIG))) {
            System.clearProperty(CONFIG);
        }
    }

    private File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** Answers one line a read, as a terminal does: the installer opens a new reader for each. */
    private static InputStream typed(final String... lines) {
        return new InputStream() {
            private int next;

            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b, int off, int len) {
                if (next == lines.length) {
                    return -1;
                }
                byte[] line = (lines[next++] + "\n").getBytes();
                System.arraycopy(line, 0, b, off, line.length);
                return line.length;
            }
        };
    }

    @Test(timeout = 60000)
    public void unattendedInstallReadsItsParametersAndLooksForTheListener() throws Exception {
        File driver = write(new File(dir, "ojdbc.jar"), "");
        File params = write(new File(dir, "params.properties"),
                "oracle.server.host=127.0.0.1\noracle.server.port=" + port
                + "\noracle.server.instance=ORCL\njdbc.driver.path=" + driver.getPath()
                + "\ndba.login=system\n");
        InstallCmdLine ic = new InstallCmdLine(new String[] {"--unattended-params", params.getPath()});
        ParamProperties createRole = (ParamProperties) ic.ctrl.get("create.baserole");
        assertEquals("y", createRole.getDefaultValue());
        try {
            ic.install();
            fail("no Oracle server here");
        } catch (SQLException e) {
            assertEquals("There appears to be no TNS Listener running at 127.0.0.1:" + port,
                    e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void upgradeTakesTheOldSettingsAndConnectsForTheServerAddress() throws Exception {
        File old = new File(dir, "old");
        write(new File(old, "lib/jchem.jar"), "");
        write(InstallParameters.jchemHomeToCartPropFile(old),
                "oracle.server.host=127.0.0.1\noracle.server.port=" + port
                + "\noracle.server.instance=ORCL\njcartowner.schema=jcart\n");
        System.setIn(typed(old.getPath(), "", "", ""));
        ByteArrayOutputStream prompts = new ByteArrayOutputStream();
        System.setOut(new PrintStream(prompts, true));
        UpgradeCmdLine uc = new UpgradeCmdLine(new String[] {"--jcserver-only"});
        try {
            uc.upgrade();
            fail("no Oracle server here");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("could not establish the connection"));
        }
        String p = prompts.toString();
        assertTrue(p, p.contains("Oracle listener port [" + port + "]: "));
        assertTrue(p, p.contains("Oracle instance name [ORCL]: "));
    }
}
