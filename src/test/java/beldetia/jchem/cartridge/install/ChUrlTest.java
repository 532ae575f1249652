package beldetia.jchem.cartridge.install;

import static org.junit.Assert.assertEquals;

import beldetia.jchem.VersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChUrlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void prepareSqlScriptReplacesPlaceHolderLines() throws Exception {
        File in = tmp.newFile("install.sql");
        Files.write(in.toPath(), "begin\n  &1 -- owner\n  &2\n  &3\nend;\n".getBytes());
        File out = new File(tmp.getRoot(), "install.sql_");

        ChUrl.prepareSqlScript("JCUSER", in, out);

        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("begin", lines.get(0));
        assertEquals("return 'JCUSER';", lines.get(1));
        assertEquals("return '" + VersionInfo.JCHEM_VERSION + "';", lines.get(2));
        assertEquals("return " + VersionInfo.JCHEM_TABLE_VERSION + ";", lines.get(3));
        assertEquals("end;", lines.get(4));
    }
}
