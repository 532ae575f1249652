package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ChemicalFingerprintTest {

    static final String CONFIG =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<ChemicalFingerprintConfiguration Version=\"0.3\">\n" +
        "<Parameters Length=\"512\" BondCount=\"5\" BitCount=\"2\"/>\n" +
        "<ScreeningConfiguration><ParametrizedMetrics>\n" +
        "<ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\" Metric=\"Tanimoto\" Threshold=\"0.3\"/>\n" +
        "<ParametrizedMetric Name=\"NormEucl\" ActiveFamily=\"Generic\" Metric=\"Euclidean\" Threshold=\"10\" Normalized=\"true\"/>\n" +
        "</ParametrizedMetrics></ScreeningConfiguration>\n" +
        "</ChemicalFingerprintConfiguration>\n";

    private static ChemicalFingerprint fingerprint(CFParameters p, String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.aromatize();
        ChemicalFingerprint cf = new ChemicalFingerprint(p);
        cf.generate(m);
        return cf;
    }

    @Test
    public void generatesAndComparesFingerprints() throws Exception {
        CFParameters p = new CFParameters(CONFIG);
        assertEquals(512, p.getLength());
        ChemicalFingerprint phenol = fingerprint(p, "Oc1ccccc1");
        ChemicalFingerprint cresol = fingerprint(p, "Cc1ccc(O)cc1");
        ChemicalFingerprint hexane = fingerprint(p, "CCCCCC");
        assertTrue(phenol.getBrightness() > 0);
        assertEquals(0f, phenol.getDissimilarity(fingerprint(p, "c1ccccc1O"), 0), 0f);
        float near = phenol.getDissimilarity(cresol, 0);
        float far = phenol.getDissimilarity(hexane, 0);
        assertTrue(near > 0f && near < far && far <= 1f);

        ChemicalFingerprint copy = new ChemicalFingerprint(p);
        copy.fromString(cresol.toString());
        assertEquals(0f, cresol.getDissimilarity(copy, 0), 0f);
    }

    @Test
    public void readsParametrizedMetrics() throws Exception {
        ChemicalFingerprint cf = new ChemicalFingerprint(CONFIG);
        MDParameters p = cf.getParameters();
        assertEquals(2, cf.getNumberOfMetrics());
        assertEquals(1, cf.getMetricIndex("NormEucl"));
        assertEquals(0.3f, p.getThreshold(0), 0f);
        p.setCurrentParametrizedMetric(1);
        assertEquals(1, p.getInternalMetricIndex());
        assertTrue(p.isNormalized());
        // the written configuration reads back to the same metrics
        CFParameters again = new CFParameters(p.toString());
        assertEquals("NormEucl", again.getMetricName(1));
        assertEquals(10f, again.getThreshold(1), 0f);
    }

    @Test(expected = MDParametersException.class)
    public void rejectsLengthNotMultipleOf32() throws Exception {
        new CFParameters(CONFIG.replace("Length=\"512\"", "Length=\"100\""));
    }

    @Test
    public void createsDescriptorFromConfiguration() {
        MolecularDescriptor md = MolecularDescriptor.newInstanceFromXML(CONFIG);
        assertTrue(md instanceof ChemicalFingerprint);
        assertEquals(512, md.getParameters().getLength());
    }
}
