package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class HashCodeTest {

    private static int hash(String smiles) throws Exception {
        return new HashCode().getHashCode(MolImporter.importMol(smiles));
    }

    @Test
    public void sameStructureSameCode() throws Exception {
        assertEquals(hash("OCC"), hash("CCO"));
        // explicit hydrogens count as the hydrogens of their neighbour
        assertEquals(hash("CCO"), hash("[H]OC([H])([H])C"));
        assertNotEquals(hash("CCO"), hash("COC"));
        assertNotEquals(hash("CC[O-]"), hash("CCO"));
    }

    @Test
    public void tanimoto() {
        assertEquals(1.0, Similarity.getTanimoto(new byte[] {0, 0}, new byte[] {0, 0}), 0);
        assertEquals(0.5, Similarity.getTanimoto(new int[] {3, 0}, new int[] {1, 0}, 2), 1e-9);
        assertEquals(0.25, Similarity.getTanimoto(new byte[] {(byte) 0x81, 1}, new byte[] {1, 2}), 1e-9);
    }
}
