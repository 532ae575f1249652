package beldetia.pharmacophore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class PharmacophoreFingerprintTest {

    private static final String CONFIG =
        "<PharmacophoreFingerprintConfiguration Version=\"0.1\">" +
        "<Parameters Features=\"a r\" MinDistance=\"1\" MaxDistance=\"4\"/>" +
        "</PharmacophoreFingerprintConfiguration>";

    private static float[] generate(String config, String smiles) throws Exception {
        MolecularDescriptor pf = MolecularDescriptor.newInstanceFromXML(config);
        Molecule m = MolImporter.importMol(smiles);
        m.aromatize();
        pf.generate(m);
        return pf.toFloatArray();
    }

    /** Phenol: the acceptor O is 1, 2, 2, 3, 3, 4 bonds from the ring atoms; the ring pairs
     *  are 6 at distance 1, 6 at 2 and 3 at 3. */
    @Test
    public void distanceHistogramsOfFeaturePairs() throws Exception {
        assertArrayEquals(new float[] {0, 0, 0, 0,  1, 2, 2, 1,  6, 6, 3, 0},
                          generate(CONFIG, "Oc1ccccc1"), 0);
    }

    /** A fuzzy fingerprint spreads each pair over the neighbouring distances, keeping its
     *  count; without symmetrical smoothing nothing goes below the distance. */
    @Test
    public void fuzzySmoothingSpreadsAndKeepsTheCount() throws Exception {
        String config = CONFIG.replace("Features=\"a r\" MinDistance=\"1\" MaxDistance=\"4\"",
            "Features=\"a h\" MinDistance=\"0\" MaxDistance=\"9\" FuzzySmoothingFactor=\"0.5\"");
        // O acceptor, hydrophobic C3, C2, C1 at 2, 3 and 4 bonds; a-h cells are 10..19
        float[] f = generate(config, "CCCCO");
        float sum = 0;
        for (int i = 10; i < 20; i++) {
            sum += f[i];
        }
        assertEquals(3, sum, 1e-5);
        assertEquals(true, f[10 + 1] > 0 && f[10 + 2] < 1);
        f = generate(config.replace("/>", " SymmetricalFuzzy=\"false\"/>"), "CCCCO");
        assertEquals(0, f[10 + 1], 0);
    }
}
