package beldetia.marvin.io.formats.pdb;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class PDBBondOrderOptionTest {

    /** Acetic acid without CONECT records: its bonds come from the coordinates. */
    private static final String ACETIC_ACID =
          "HETATM    1  C   UNK     0       1.105   1.056   0.242  0.00  0.00           C+0\n"
        + "HETATM    2  C   UNK     0      -0.103   0.310   0.073  0.00  0.00           C+0\n"
        + "HETATM    3  O   UNK     0      -1.270   0.896   0.255  0.00  0.00           O+0\n"
        + "HETATM    4  O   UNK     0      -0.052  -0.868  -0.238  0.00  0.00           O+0\n"
        + "END\n";

    @Test
    public void bondOrdersAreGuessedOnlyWithTheBOption() throws Exception {
        assertEquals("CC(O)=O", MolImporter.importMol(ACETIC_ACID, "pdb:b").toFormat("smiles"));
        assertEquals("C~C(~O)~O", MolImporter.importMol(ACETIC_ACID, "pdb").toFormat("smiles"));
    }
}
