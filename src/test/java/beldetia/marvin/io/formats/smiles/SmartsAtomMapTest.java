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

    /**
     * Written as SMARTS, an atom list or an atom with query properties keeps its map, an atom
     * keeps its query aromaticity, and the output reads back as the same query.
     */
    @Test
    public void smartsOutputKeepsMapsAndAromaticity() throws Exception {
        String[][] cases = {
            {"[N,O:4]C", "[N,O:4]C"},
            {"[n,o]C", "[n,o]C"},
            {"[c]C", "cC"},
            {"[cH:2]C", "[c;H1:2]C"},
            {"[a:3]C", "[a:3]C"},
            {"[C:1](=[O:2])[OH:3].[N,O:4]>>[C:1](=[O:2])[N:4]",
             "[C:1](=[O:2])[O;H1:3].[N,O:4]>>[C:1](=[O:2])[N:4]"},
            // [#n] is the element aromatic or not, a bare R or r any ring, v the valence
            {"[#6]1[#6][#6][#6][#6][#6]1", "[#6]1[#6][#6][#6][#6][#6]1"},
            {"[C;R:1].[C;r]", "[C;R:1].[C;r]"},
            {"[N;v3:1]>>[N+:1]", "[N;v3:1]>>[N+:1]"},
        };
        for (String[] c : cases) {
            String out = MolImporter.importMol(c[0], "smarts").toFormat("smarts");
            assertEquals(c[1], out);
            assertEquals(c[1], MolImporter.importMol(out, "smarts").toFormat("smarts"));
        }
        Molecule back = MolImporter.importMol("[N,O:4]C.cC", "smarts");
        assertEquals(4, back.getAtom(0).getAtomMap());
        assertEquals(2, back.getAtom(0).getQueryAromaticity());
        assertEquals(1, back.getAtom(2).getQueryAromaticity());
        assertEquals(256, MolImporter.importMol("[CR]", "smarts").getAtom(0).getQPropAsInt("R"));
    }
}
