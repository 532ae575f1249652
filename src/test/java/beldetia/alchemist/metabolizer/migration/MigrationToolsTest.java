package beldetia.alchemist.metabolizer.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MigrationToolsTest {

    private static File file(String name, String content) throws Exception {
        File f = File.createTempFile("migration", name);
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    private static String mol(String atoms, String props) {
        String[] a = atoms.split(",");
        StringBuilder sb = new StringBuilder("\n  test\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", a.length, a.length - 1));
        for (int i = 0; i < a.length; i++) {
            sb.append(String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n", i * 1.5, 0.0, 0.0, a[i]));
        }
        for (int i = 1; i < a.length; i++) {
            sb.append(String.format("%3d%3d  1  0  0  0  0\n", i, i + 1));
        }
        return sb.append("M  END\n").append(props).append("$$$$\n").toString();
    }

    @Test
    public void tabbedTextGetsReactionNames() throws Exception {
        File mols = file(".sdf", mol("C", "> <PARENT>\nP1\n\n> <CHILD>\nC1\n\n> <REACTION NAME>\nhydroxylation\n\n"));
        File tab = file(".txt", "P1\ta\tb\tc\td\tC1\nP9\ta\tb\tc\td\tC9\n");
        File out = file(".out", "");
        TabbedTextMigrator.main(new String[] {"-m", mols.getPath(), "-t", tab.getPath(), "-o", out.getPath()});
        assertEquals("hydroxylation\tP1\ta\tb\tc\td\tC1\n\tP9\ta\tb\tc\td\tC9\n",
                new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void exporterMatchesLibraryReaction() throws Exception {
        File mols = file(".sdf", mol("C,C", "> <ID_MOL>\nM1\n\n") + mol("C,C,O", "> <ID_MOL>\nM2\n\n"));
        File mapping = file(".txt", "M1\tx\tx\tx\tx\tM2\n");
        File library = file(".smi", "[CH3:1][CH3:2]>>[CH3:1][CH2:2]O\n");
        File out = file(".mrv", "");
        File tabbed = file(".tab", "");
        File log = file(".log", "");
        ReactionExporter.main(new String[] {"-m", mols.getPath(), "-M", mapping.getPath(), "-o", out.getPath(),
                "-O", tabbed.getPath(), "-r", library.getPath(), "-l", log.getPath()});
        String line = new String(Files.readAllBytes(tabbed.toPath()));
        assertTrue(line, line.startsWith("1\t") && line.endsWith("\tM1\tx\tx\tx\tx\tM2\n"));
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("PARENT"));
    }
}
