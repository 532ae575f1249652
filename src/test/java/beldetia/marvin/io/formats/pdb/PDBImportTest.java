package beldetia.marvin.io.formats.pdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PDBImportTest {

    private static final String PDB =
          "HEADER    HYDROXIDE                               01-JAN-07   1ABC\n"
        + "HETATM    1  O   HOH     1       0.000   0.000   0.000  1.00  0.00           O1-\n"
        + "HETATM    2  H   HOH     1       0.960   0.000   0.000  1.00  0.00           H\n"
        + "CONECT    1    2\n"
        + "CONECT    2    1\n"
        + "END\n";

    @Test
    public void hetatmRecordsWithConectGiveAtomsBondsAndCharges() throws Exception {
        PDBImport imp = new PDBImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(PDB.getBytes()), "pdb"));
        Molecule m = imp.createMol();
        assertTrue(imp.readMol(m));
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        assertEquals(8, m.getAtom(0).getAtno());
        assertEquals(-1, m.getAtom(0).getCharge());
        assertEquals("1ABC", m.getProperty("pdb.idcode"));
        assertFalse(imp.readMol(new Molecule()));
    }
}
