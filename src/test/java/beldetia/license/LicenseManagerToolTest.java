package beldetia.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.util.DotfileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installRefusesLicenseWithBadSignature() throws Exception {
        String home = System.getProperty("user.home");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setProperty("user.home", tmp.newFolder("home").getPath());
            File lic = tmp.newFile("license.cxl");
            FileWriter w = new FileWriter(lic);
            w.write("<BeldeTia><License>"
                    + "<Field name=\"Software\">Screen</Field>"
                    + "<Field name=\"License Term\">Annual</Field>"
                    + "<Field name=\"Expiration Date\">Never</Field>"
                    + "<Signature>MCwCFEJhZCBzaWduYXR1cmUgdmFsdWUCFEJhZCBzaWduYXR1cmUgdmFsdWU=</Signature>"
                    + "</License></BeldeTia>");
            w.close();
            System.setErr(new PrintStream(out, true));

            LicenseManagerTool.main(new String[] {lic.getPath()});

            assertTrue(out.toString().contains("Invalid license signature: Screen"));
            assertFalse(DotfileUtil.getDotFile("license.cxl").exists());
        } finally {
            System.setErr(err);
            System.setProperty("user.home", home);
        }
    }
}
