package beldetia.sss.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import org.junit.Test;

public class ScreenMolTest {

    private static int[] fp(String smiles) throws Exception {
        return new MolHandler(MolImporter.importMol(smiles)).generateFingerprintInInts(16, 2, 6);
    }

    private static boolean contains(int[] q, int[] t) {
        for (int i = 0; i < q.length; i++) {
            if ((q[i] & t[i]) != q[i]) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void substructureBitsAreInTheTarget() throws Exception {
        int[] phenol = fp("Oc1ccccc1");
        assertEquals(16, phenol.length);
        assertTrue(contains(phenol, fp("Oc1ccc(CCN)cc1")));
        assertFalse(contains(phenol, fp("C1CCCCC1")));
        assertTrue(contains(fp("CCO"), fp("CCO")));
    }

    /** The aliphatic atoms that the SMARTS reader marks are screened on. */
    @Test
    public void smartsElementsOfKnownAromaticitySetBits() throws Exception {
        Molecule q = MolImporter.importMol("O=C-N", "smarts");
        int[] query = new MolHandler(q).generateFingerprintInInts(16, 2, 6);
        assertTrue(contains(query, fp("CC(=O)Nc1ccc(O)cc1")));
        assertFalse(contains(query, fp("CC(=O)O")));
        assertFalse(contains(new MolHandler(MolImporter.importMol("N", "smarts")).generateFingerprintInInts(16, 2, 6),
                fp("CCO")));
    }

    @Test
    public void queryAtomsSetNoBits() throws Exception {
        byte[] any = ScreenMol.fingerprint(MolImporter.importMol("[#6,#7]", "smarts"), 64, 6, 2, 2, true);
        for (int i = 0; i < any.length; i++) {
            assertEquals(0, any[i]);
        }
        // a property that is no query feature, as the query enumerator's mark, is screened on
        Molecule marked = MolImporter.importMol("c1ccccc1");
        for (int i = 0; i < marked.getAtomCount(); i++) {
            marked.getAtom(i).setQProp("MARKED", 0);
        }
        assertArrayEquals(ScreenMol.fingerprint(MolImporter.importMol("c1ccccc1"), 64, 6, 2, 2, true),
                ScreenMol.fingerprint(marked, 64, 6, 2, 2, true));
    }
}
