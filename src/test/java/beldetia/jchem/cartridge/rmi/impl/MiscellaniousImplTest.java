package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import org.junit.Test;

public class MiscellaniousImplTest {

    private final MiscellaniousImpl misc = new MiscellaniousImpl();

    @Test
    public void standardizesAndConverts() throws Exception {
        assertEquals("c1ccccc1", misc.standardize("C1=CC=CC=C1", "aromatize", false, null, "smiles"));
        assertEquals("c1ccccc1", misc.standardize("C1=CC=CC=C1", "aromatize", "smiles"));
        String mol = new String(misc.molconvertb("CCO".getBytes(), null, "mol"));
        assertTrue(mol, mol.contains("  3  2  0") && mol.endsWith("M  END\n"));
        assertEquals("CCO", new String(misc.molconvertb("CCO".getBytes(), "smiles", "smiles")));
    }

    /** As JcSimilarity calls it without an index: no stored fingerprint, default fingerprint, no standardizer config. */
    @Test
    public void similarityOfTwoStructures() throws Exception {
        assertEquals(1.0, misc.getChemFpSimilarity(2, null, "c1ccccc1", true, "C1=CC=CC=C1", new int[] {-1, -1, -1}, null, null), 0);
        assertEquals(1.0, misc.getChemFpSimilarity(1, null, "CC>>CO", true, "CC>>CO", new int[] {-1, -1, -1}, null, null), 1e-9);
        double sim = misc.getTanimoto("c1ccccc1O", true, null, "c1ccccc1", true, new int[] {512, 2, 6}, null, true);
        assertTrue("" + sim, sim > 0 && sim < 1);
    }

    @Test
    public void molPropertyOfTheStandardizedStructure() throws Exception {
        assertEquals("C2H6O", misc.getMolProperty("OCC", null, "molformula"));
        assertEquals("46.0684", misc.getMolProperty("OCC", "aromatize", "molweight"));
        try {
            misc.getMolProperty("C1CC", null, "molformula");
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unclosed ring"));
        }
    }
}
