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

    /** Indole without CONECT records and without hydrogens. */
    private static final String INDOLE =
          "HETATM    1  C   UNK     0      -0.753   4.031   0.000  0.00  0.00           C+0\n"
        + "HETATM    2  C   UNK     0      -1.883   3.180   0.000  0.00  0.00           C+0\n"
        + "HETATM    3  C   UNK     0      -1.725   1.776   0.000  0.00  0.00           C+0\n"
        + "HETATM    4  C   UNK     0      -0.419   1.250   0.000  0.00  0.00           C+0\n"
        + "HETATM    5  N   UNK     0       0.014  -0.023  -0.000  0.00  0.00           N+0\n"
        + "HETATM    6  C   UNK     0       1.361  -0.026  -0.000  0.00  0.00           C+0\n"
        + "HETATM    7  C   UNK     0       1.820   1.288   0.000  0.00  0.00           C+0\n"
        + "HETATM    8  C   UNK     0       0.691   2.096   0.000  0.00  0.00           C+0\n"
        + "HETATM    9  C   UNK     0       0.552   3.493   0.000  0.00  0.00           C+0\n"
        + "END\n";

    private static final String BENZENE_XYZ =
          "6\n"
        + "\n"
        + "  C       -0.69498        1.20378       -0.00000\n"
        + "  C        0.00001       -0.00002        0.00000\n"
        + "  C        1.39001       -0.00002       -0.00000\n"
        + "  C        2.08498        1.20376       -0.00000\n"
        + "  C        1.38999        2.40756        0.00000\n"
        + "  C       -0.00000        2.40756       -0.00000\n";

    /** The guessed double bonds form a Kekule structure; the N of the five ring keeps its H. */
    @Test
    public void aromaticRingsGetAKekuleStructure() throws Exception {
        assertEquals("c1ccc2[nH]ccc2c1", MolImporter.importMol(INDOLE, "pdb:b").toFormat("smiles:a"));
        assertEquals("C1=CC=CC=C1", MolImporter.importMol(BENZENE_XYZ, "xyz:b").toFormat("smiles"));
    }

    @Test
    public void bondOrdersAreGuessedOnlyWithTheBOption() throws Exception {
        assertEquals("CC(O)=O", MolImporter.importMol(ACETIC_ACID, "pdb:b").toFormat("smiles"));
        assertEquals("C~C(~O)~O", MolImporter.importMol(ACETIC_ACID, "pdb").toFormat("smiles"));
    }
}
