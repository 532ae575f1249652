package beldetia.marvin.io.formats.mdl;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class MolImportAromaticHydrogenTest {

    private static String throughMolfile(String smiles) throws Exception {
        String sdf = MolImporter.importMol(smiles).toFormat("sdf");
        return MolImporter.importMol(sdf, "sdf").toFormat("smiles");
    }

    /** The hydrogen count of the V2000 atom block stays when the valence field is read after it. */
    @Test
    public void aromaticNHSurvivesTheV2000Molfile() throws Exception {
        assertEquals("c1cc[nH]c1", throughMolfile("c1cc[nH]c1"));
        assertEquals("c1ccc2[nH]ccc2c1", throughMolfile("c1ccc2[nH]ccc2c1"));
        assertEquals("N[C@@H](Cc1c[nH]cn1)C(O)=O", throughMolfile("N[C@@H](Cc1c[nH]cn1)C(O)=O"));
    }
}
