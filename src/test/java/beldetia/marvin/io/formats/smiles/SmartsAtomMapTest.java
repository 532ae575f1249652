package beldetia.marvin.io.formats.smiles;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class SmartsAtomMapTest {

    /** A complex SMARTS atom, a query expression or an atom list, keeps its map number. */
    @Test
    public void complexAtomKeepsItsMap() throws Exception {
        Molecule query = MolImporter.importMol("[N;!H0:4]C", "smarts");
        assertEquals(4, query.getAtom(0).getAtomMap());
        Molecule list = MolImporter.importMol("[N,O:5]C", "smarts");
        assertEquals(5, list.getAtom(0).getAtomMap());
        assertEquals(110, list.getAtom(0).getAtno());
    }
}
