package beldetia.marvin.space;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.ArrayList;

import org.junit.Test;

public class MolecularSurfaceComponentTest {

    @Test
    public void newQualityRebuildsTheGridWithItsPrecision() throws Exception {
        Molecule m = MolImporter.importMol("CCO", "smiles");
        m.clean(3, null);
        ArrayList molecules = new ArrayList();
        molecules.add(new MoleculeComponent(m));
        MolecularSurfaceComponent s = new MolecularSurfaceComponent(molecules, "van der Waals");
        s.setSurfacePrecision("low");
        assertEquals(s.getSurfacePrecision(), s.atomGrid.getStepX(), 1e-6);
    }
}
