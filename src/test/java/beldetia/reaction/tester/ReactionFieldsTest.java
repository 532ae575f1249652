package beldetia.reaction.tester;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class ReactionFieldsTest {

    private static final String RXN = "[C:1](=[O:2])[OH:3].[O:4][C:5]>>[C:1](=[O:2])[O:4][C:5]";

    private static String count(String name, String text) throws Exception {
        File in = File.createTempFile("examples", name);
        File out = File.createTempFile("counts", ".txt");
        try {
            Files.write(in.toPath(), text.getBytes());
            ExampleCounter.main(new String[] {in.getPath(), "-o", out.getPath()});
            return new String(Files.readAllBytes(out.toPath())).trim();
        } finally {
            in.delete();
            out.delete();
        }
    }

    /** The NAME and EXAMPLE fields of reactions read from RDF and from SMILES with fields reach the counter. */
    @Test(timeout = 60000)
    public void examplesOfReactionsWithDataFields() throws Exception {
        String rxn = MolImporter.importMol(RXN, "smarts").toFormat("rxn");
        String rdf = "$RDFILE 1\n$DATM    01/01/24 00:00\n$RFMT\n" + rxn
            + "$DTYPE NAME\n$DATUM ester\n$DTYPE EXAMPLE\n$DATUM CC(=O)O.CCO>>CCOC(C)=O\n";
        assertEquals("ester: 1", count(".rdf", rdf));
        String smi = "#smiles\tNAME\tEXAMPLE\n" + RXN + "\tester\tCC(=O)O.CCO>>CCOC(C)=O\n";
        assertEquals("ester: 1", count(".smi", smi));
    }
}
