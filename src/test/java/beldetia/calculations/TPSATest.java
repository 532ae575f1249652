package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import beldetia.formats.MolImporter;

public class TPSATest {

    private static double tpsa(String smiles) throws Exception {
        return new TPSA().getTPSA(MolImporter.importMol(smiles));
    }

    /**
     * Ertl's increments (paracetamol 49.33); the terminal N of an azide and a sulfonium S match
     * none of their element's fragments and add nothing.
     */
    @Test
    public void unmatchedAtomsAddNothing() throws Exception {
        assertEquals(49.33, tpsa("CC(=O)Nc1ccc(O)cc1"), 1e-6);
        assertEquals(12.36, tpsa("CN=[N+]=[N-]"), 1e-6);
        assertEquals(0.0, tpsa("C[S+](C)C"), 1e-6);
    }

    /** Isotope labels change no increment: 15N-aniline and O-deuterated ethanol as the plain ones. */
    @Test
    public void isotopesKeepTheirElementsIncrement() throws Exception {
        assertEquals(26.02, tpsa("[15NH2]c1ccccc1"), 1e-6);
        assertEquals(20.23, tpsa("[2H]OCC"), 1e-6);
    }
}
