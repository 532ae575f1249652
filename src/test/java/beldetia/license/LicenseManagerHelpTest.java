package beldetia.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.util.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerHelpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Every help page that the window opens is found as it looks it up, and has a title. */
    @Test
    public void helpPagesOfTheWindowAreShipped() throws Exception {
        int pages = 0;
        for (Field f : LicenseManagerGUI.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getName().endsWith("_DOC")) {
                f.setAccessible(true);
                String path = (String) f.get(null);
                InputStream is = Environment.getResourceAsStream(LicenseManagerGUI.class, path);
                assertNotNull(path, is);
                String html = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
                is.close();
                assertTrue(path, html.contains("<h2>"));
                pages++;
            }
        }
        assertTrue(pages == 7);
    }

    /** The handler's own program refuses an unsigned license file with the reader's message. */
    @Test
    public void handlerProgramRefusesAnUnsignedFile() throws Exception {
        File lic = tmp.newFile("my.cxl");
        FileWriter w = new FileWriter(lic);
        w.write("<BeldeTia><License><Field name=\"Software\">Screen</Field></License></BeldeTia>");
        w.close();
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(buf, true));
            LicenseHandler.main(new String[] {lic.getPath()});
        } finally {
            System.setErr(err);
            // the refused text stays with the reader otherwise, for the later reads of this run
            LicenseReader.getInstance().clear();
        }
        String out = buf.toString();
        assertFalse(out, out.contains("NullPointerException"));
        assertTrue(out, out.contains("LicenseProcessingException"));
        assertFalse(LicenseHandler.getInstance().isLicensed(LicenseHandler.SCREEN));
    }
}
