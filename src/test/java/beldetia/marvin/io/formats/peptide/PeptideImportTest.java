package beldetia.marvin.io.formats.peptide;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class PeptideImportTest {

    @Test
    public void residuesJoinNToCarbonyl() throws Exception {
        Molecule m = MolImporter.importMol("AG", "peptide");
        Molecule expected = MolImporter.importMol("[H]N[C@@H](C)C(=O)NCC(O)=O", "smiles");
        assertEquals(expected.toFormat("cxsmiles:u"), m.toFormat("cxsmiles:u")); // no radical on the caps
    }
}
