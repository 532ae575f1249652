package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.rmi.WrongPassword;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JChemCartProperties;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdminImplTest {

    private String oldProperty;
    private String oldFile;

    /** The configuration is a cached singleton: it is pointed at a file of each test's settings. */
    @Before
    public void setUp() throws Exception {
        oldProperty = System.getProperty(JChemCartProperties.CONFIG_FILE_KEY);
        System.setProperty(JChemCartProperties.CONFIG_FILE_KEY, configFile("").getPath());
        oldFile = JChemCartProperties.getInstance().getServerConfigFileName();
    }

    @After
    public void tearDown() throws Exception {
        JChemCartProperties.getInstance().setPropsFileName(oldFile);
        if (oldProperty == null) {
            System.clearProperty(JChemCartProperties.CONFIG_FILE_KEY);
        } else {
            System.setProperty(JChemCartProperties.CONFIG_FILE_KEY, oldProperty);
        }
    }

    private static File configFile(String settings) throws Exception {
        File f = File.createTempFile("jcart", ".properties");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(settings);
        w.close();
        return f;
    }

    private static void configure(String settings) throws Exception {
        JChemCartProperties.getInstance().setPropsFileName(configFile(settings).getPath());
    }

    @Test(timeout = 60000)
    public void startServesTheDirectoryOnItsPortUntilStop() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        configure("jchem.server.host=localhost\njchem.server.port=" + port + "\nadminPassword=s3cret\n");
        Thread server = new Thread() {
            public void run() {
                try {
                    AdminImpl.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        server.start();
        String where = "localhost:" + port;
        String status = AdminImpl.control("status", "s3cret".toCharArray());
        while (status.equals("JChem Server is not running at " + where)) {
            Thread.sleep(100);
            status = AdminImpl.control("status", "s3cret".toCharArray());
        }
        assertEquals("JChem Server " + VersionInfo.JCHEM_VERSION + " is running at " + where, status);
        Directory dir = RmiDirectory.locate(new RmiServerDesc(where));
        ((RmiTunnel) dir.get(Directory.TUNNEL)).flushConnectionCache(new UserInfo("JCUSER", "pw"));
        try {
            AdminImpl.control("stop", "wrong".toCharArray());
            fail();
        } catch (WrongPassword e) {
            // refused
        }
        assertEquals("JChem Server at " + where + " stopped", AdminImpl.control("stop", "s3cret".toCharArray()));
        server.join(10000);
        assertFalse(server.isAlive());
        assertEquals("JChem Server is not running at " + where, AdminImpl.control("status", null));
    }

    @Test
    public void withoutAnAdminPasswordConfiguredNoneIsAskedFor() throws Exception {
        new AdminImpl().execute(null, "status");
        configure("adminPassword=s3cret\n");
        new AdminImpl().execute("s3cret".toCharArray(), "status");
        try {
            new AdminImpl().execute(null, "status");
            fail();
        } catch (WrongPassword e) {
            // refused
        }
    }
}
