package beldetia.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;

public class CreateViewTest {

    private static String mol(String name) {
        return name + "\n\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n" +
               "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
               "M  END\n$$$$\n";
    }

    private static void write(File f, String s) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(s);
        w.close();
    }

    /** Runs main, which ends with System.exit, and returns the exit status. */
    private static int run(String[] args) {
        SecurityManager old = System.getSecurityManager();
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int s) {
                // main catches the first exit and exits again, so the first status counts
                if (status[0] == -1) {
                    status[0] = s;
                }
                throw new SecurityException("exit");
            }
        });
        try {
            CreateView.main(args);
        } catch (SecurityException e) {
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }

    @Test
    public void addsTableColumnsToSelectedRecords() throws Exception {
        File dir = Files.createTempDirectory("crview").toFile();
        File sdf = new File(dir, "in.sdf");
        File table = new File(dir, "table.txt");
        File out = new File(dir, "out.sdf");
        write(sdf, mol("a") + mol("b") + mol("c"));
        write(table, "cid cls size\n1 0 3\n2 0 1\n3 1 2\n");
        int rc = run(new String[] {"-s", sdf.getPath(), "-t", table.getPath(), "-i", "cid",
                                   "-d", "cls:size", "-c", "size>=2", "-o", out.getPath()});
        assertEquals(0, rc);
        String s = new String(Files.readAllBytes(out.toPath()));
        assertTrue(s.startsWith("a\n"));
        assertFalse(s.contains("\nb\n"));
        assertTrue(s.contains("> <cls>\n1\n"));
        assertTrue(s.endsWith("> <size>\n2\n\n$$$$"));
    }

    @Test
    public void failsOnMissingIdColumn() throws Exception {
        File dir = Files.createTempDirectory("crview").toFile();
        File sdf = new File(dir, "in.sdf");
        File table = new File(dir, "table.txt");
        write(sdf, mol("a"));
        write(table, "x y\n1 2\n");
        assertEquals(1, run(new String[] {"-s", sdf.getPath(), "-t", table.getPath(), "-i", "cid",
                                          "-o", new File(dir, "o.sdf").getPath()}));
    }
}
