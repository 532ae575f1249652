package beldetia.reaction;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class ConcurrentReactorProcessorTest {

    /** A reaction picked by name is found past an unnamed reaction before it. */
    @Test(timeout = 60000)
    public void namedReactionAfterUnnamedOne() throws Exception {
        File f = File.createTempFile("alch", ".rdf");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("$RDFILE 1\n$DATM    01/01/24 00:00\n$RFMT\n"
                    + MolImporter.importMol("CC(=O)O>>CC(=O)Cl").toFormat("rxn")
                    + "$RFMT\n" + MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC").toFormat("rxn")
                    + "$DTYPE NAME\n$DATUM ester\n");
        }
        Method m = ConcurrentReactorProcessor.class.getDeclaredMethod("getReactionFromLibrary", String.class, String.class);
        m.setAccessible(true);
        Molecule rx = (Molecule) m.invoke(null, f.getPath(), "ester");
        assertEquals("ester", rx.getProperty("name"));
    }
}
