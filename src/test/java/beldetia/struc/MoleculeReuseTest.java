package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MoleculeReuseTest {

    @Test
    public void secondSdfRecordInReusedMoleculeHasOnlyItsOwnBonds() throws Exception {
        String sdf = MolImporter.importMol("CC(=O)Oc1ccccc1", "smiles").toFormat("sdf")
                + MolImporter.importMol("C1CC1", "smiles").toFormat("sdf");
        MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf.getBytes()), "sdf");
        Molecule m = new Molecule();
        assertTrue(mi.read(m));
        assertTrue(mi.read(m));
        assertEquals(3, m.getAtomCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(2, m.getAtom(i).getBondCount());
        }
        assertEquals(3, m.cloneMolecule().getBondCount());
    }

    @Test
    public void expandedSuperatomKeepsHydrogenCounts() throws Exception {
        String mol = "\n  test\n\n"
                + "  5  4  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2375    0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2375   -0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.0625    0.7145    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n"
                + "  2  3  1  0  0  0  0\n"
                + "  2  4  2  0  0  0  0\n"
                + "  3  5  1  0  0  0  0\n"
                + "M  STY  1   1 SUP\n"
                + "M  SAL   1  2   3   5\n"
                + "M  SBL   1  1   2\n"
                + "M  SMT   1 OMe\n"
                + "M  END\n";
        Molecule m = MolImporter.importMol(mol, "mol");
        m.setGUIContracted(false);
        assertEquals(0, m.getAtom(1).getImplicitHcount());
        assertEquals(0, m.getAtom(2).getImplicitHcount());
        assertEquals(3, m.getAtom(4).getImplicitHcount());
    }
}
