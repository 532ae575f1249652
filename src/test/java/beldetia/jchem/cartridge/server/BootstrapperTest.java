package beldetia.jchem.cartridge.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapperTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Run as the README says but without -D, the Bootstrapper reads its settings from the work
     * directory's conf/jcart.properties, not from the home directory.
     */
    @Test(timeout = 120000)
    public void statusUsesTheWorkDirectorysSettings() throws Exception {
        File home = dir.newFolder("home");
        File work = dir.newFolder("jch", "cartridge");
        File conf = new File(work, "conf");
        conf.mkdir();
        new File(work.getParentFile(), "lib").mkdir();
        Files.write(new File(work.getParentFile(), "lib/jchem.jar").toPath(), new byte[0]);
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        Files.write(new File(conf, "logging.properties").toPath(), "handlers=\n".getBytes());
        String settings = "jchem.server.host=localhost\njchem.server.port=" + port + "\njcserver.maxmem=64m\n"
                + "logging.config.file=" + new File(conf, "logging.properties") + "\n"
                + "logging.output.dir=" + new File(work, "log") + "\n"
                + "xclasspath=" + System.getProperty("java.class.path") + "\n";
        Files.write(new File(conf, "jcart.properties").toPath(), settings.replace("\\", "\\\\").getBytes());

        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                Bootstrapper.class.getName(), "--srv-work-dir", work.getPath(), "status");
        pb.environment().remove("JAVA_HEAP_SIZE");
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("JChem Server is not running at localhost:" + port));
    }
}
