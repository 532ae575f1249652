package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryConverterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Names that the reader builds are dropped; the others are written with their structure. */
    @Test
    public void keepsTheNamesTheReaderCannotBuild() throws Exception {
        File dict = dir.newFile("dict.smi");
        Files.write(dict.toPath(), "CCO ethanol;spirit\nCC(C)=O acetone\n".getBytes("UTF-8"));
        String out = new File(dir.getRoot(), "out.txt").getPath();
        DictionaryConverter.main(new String[] {dict.getPath(), out});
        List<String> lines = Files.readAllLines(new File(out).toPath());
        assertEquals(2, lines.size());
        assertEquals("spirit", lines.get(0).split("\t")[1]);
        assertEquals("C2H6O", beldetia.marvin.io.formats.name.nameexport.Util
                .moleculeFromSmiles(lines.get(0).split("\t")[0]).getFormula());
        assertEquals("acetone", lines.get(1).split("\t")[1]);
    }
}
