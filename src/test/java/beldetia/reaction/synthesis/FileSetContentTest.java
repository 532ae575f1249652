package beldetia.reaction.synthesis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldetia.reaction.ReactionException;

public class FileSetContentTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Tries to make a temporary set on the given existing file, in a VM that then exits. */
    public static void main(String[] args) {
        try {
            new FileSetContent(args[0], "smiles", true);
        } catch (ReactionException e) {
            // refused: the file exists
        }
    }

    /** A temporary set refused on an existing file leaves that file in place at exit. */
    @Test(timeout = 60000)
    public void refusedTemporarySetKeepsTheExistingFile() throws Exception {
        File existing = dir.newFile("1");
        Files.write(existing.toPath(), "CCO\n".getBytes());
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), FileSetContentTest.class.getName(),
                existing.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertEquals("CCO\n", new String(Files.readAllBytes(existing.toPath())));
    }
}
