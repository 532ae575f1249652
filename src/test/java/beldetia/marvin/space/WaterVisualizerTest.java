package beldetia.marvin.space;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.MacroMolecule;

import org.junit.Test;

public class WaterVisualizerTest {

    @Test
    public void selectingBeforeTheFirstRenderDoesNotThrow() throws Exception {
        String pdb = "ATOM      1  N   GLY A   1       0.000   0.000   0.000  1.00 10.00           N\n"
            + "ATOM      2  CA  GLY A   1       1.458   0.000   0.000  1.00 10.00           C\n"
            + "ATOM      3  C   GLY A   1       2.009   1.420   0.000  1.00 10.00           C\n"
            + "ATOM      4  O   GLY A   1       1.251   2.390   0.000  1.00 10.00           O\n"
            + "ATOM      5  N   GLY A   2       3.332   1.536   0.000  1.00 10.00           N\n"
            + "ATOM      6  CA  GLY A   2       3.988   2.839   0.000  1.00 10.00           C\n"
            + "HETATM    7  O   HOH A 101       8.000   0.000   0.000  1.00 20.00           O\n"
            + "END\n";
        MacroMoleculeComponent c = new MacroMoleculeComponent(
            new MacroMolecule(MolImporter.importMol(pdb, "pdb")));
        assertEquals(2, c.getComponents().size());
        c.select();
    }
}
