package beldetia.marvin.io.formats.inchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class InchiProgramTest {

    /** The InChI of an aromatic structure read from a molfile, as molconvert writes it. */
    @Test
    public void indoleFromAMolfileGetsItsInchi() throws Exception {
        Molecule m = MolImporter.importMol(MolImporter.importMol("c1ccc2[nH]ccc2c1").toFormat("sdf"), "sdf");
        assertEquals("InChI=1S/C8H7N/c1-2-4-8-7(3-1)5-6-9-8/h1-6,9H", m.toFormat("inchi:AuxNone").trim());
    }

    @Test
    public void withoutArgumentsTheProgramPrintsItsUsage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buf, true));
            Inchi.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().startsWith("Usage: Inchi <input SDfile>"));
    }
}
