package beldetia.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class AromaticValenceCheckerTest {

    private static boolean valid(String smiles) throws Exception {
        ValenceChecker checker = new ValenceChecker();
        checker.setMolecule(MolImporter.importMol(smiles));
        return checker.check();
    }

    /** Lone pair donors of aromatic rings and ring C=O take no share of the ring double bonds. */
    @Test
    public void aromaticLonePairDonorsHaveNoValenceError() throws Exception {
        assertTrue(valid("c1ccoc1"));
        assertTrue(valid("c1cc[nH]c1"));
        assertTrue(valid("Cn1cccc1"));
        assertTrue(valid("O=c1cc[nH]cc1"));
        assertTrue(valid("c1ccc2[nH]ccc2c1"));
        assertFalse(valid("C(C)(C)(C)(C)C"));
    }

    /** Without a given hydrogen count, ring atoms get the hydrogens of their Kekule form. */
    @Test
    public void aromaticAtomsOfAMolfileGetTheirHydrogens() throws Exception {
        Molecule m = MolImporter.importMol(MolImporter.importMol("c1ccsc1").toFormat("mol"), "mol");
        int[] h = new int[m.getAtomCount()];
        for (int i = 0; i < h.length; i++) {
            h[i] = m.getAtom(i).getImplicitHcount();
        }
        assertEquals("[1, 1, 1, 0, 1]", java.util.Arrays.toString(h));
        m = MolImporter.importMol(MolImporter.importMol("c1ccncc1").toFormat("mol"), "mol");
        assertEquals(0, m.getAtom(3).getImplicitHcount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
    }
}
