package beldetia.marvin.modelling.struc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

public class Substructure3DSearchTest {

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(1.5 * i, (i % 2) * 1.2, 0.1 * i);
        }
        m.aromatize();
        return m;
    }

    @Test
    public void findsTheQueryOnlyInTargetsHoldingIt() throws Exception {
        Substructure3DSearch ss = new Substructure3DSearch();
        ss.setIgnoreHybridization(true);
        ss.setQuery(mol("CCO"));
        ss.setTarget(mol("CCCO"));
        assertTrue(ss.findFirst());
        ss.setTarget(mol("CCN"));
        assertFalse(ss.findFirst());
    }
}
