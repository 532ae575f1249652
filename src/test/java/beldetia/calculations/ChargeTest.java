package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class ChargeTest {

    private static double totalCharge(String smiles, int atom) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.aromatize();
        Charge c = new Charge();
        c.setMolecule(m);
        c.calcCharges();
        return c.getTotalCharge(atom);
    }

    /** A vinyl ether O keeps its own pi parameters next to an aryl ether O, in either atom order. */
    @Test
    public void arylEtherLeavesOtherOxygenAlone() throws Exception {
        double alone = totalCharge("COC=C", 1);
        assertEquals(alone, totalCharge("COC=C.COc1ccccc1", 1), 1e-9);
        assertEquals(alone, totalCharge("COc1ccccc1.COC=C", 9), 1e-9);
    }
}
