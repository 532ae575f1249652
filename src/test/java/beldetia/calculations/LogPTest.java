package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * The logP and logD jobs, started where the plugins go on after their license check.
 */
public class LogPTest {

    private static double logPOf(String smiles, int method) throws Exception {
        logP lp = new logP();
        lp.setlogPMethod(method);
        lp.setMolecule(MolImporter.importMol(smiles));
        return lp.calclogPNeutral();
    }

    /** The default (weighted) method sums the shipped contributions. */
    @Test(timeout = 120000)
    public void builtInParameters() throws Exception {
        assertEquals(-0.3, logPOf("CCO", 5), 0.15);
        assertEquals(2.1, logPOf("c1ccccc1", 5), 0.15);
        assertEquals(1.5, logPOf("Oc1ccccc1", 5), 0.15);
        assertEquals(-0.2, logPOf("CC(O)=O", 5), 0.25);
    }

    /** The acid is mostly ionized at pH 7.4, so its logD lies far below its logP. */
    @Test(timeout = 120000)
    public void logDOfAcidBelowLogP() throws Exception {
        logD d = new logD(MolImporter.importMol("CC(O)=O"));
        d.setpHLowerLimit(7.4);
        d.setpHUpperLimit(7.4);
        d.calclogD();
        double logd = d.getlogD()[0];
        assertFalse(Double.isNaN(logd));
        assertTrue("logD " + logd, logd < logPOf("CC(O)=O", 5) - 2);
    }

    private static double logDOf(String smiles, double pH, double cCl, double cNaK) throws Exception {
        logD d = new logD(MolImporter.importMol(smiles));
        d.setCloridIonConcentration(cCl);
        d.setNaKIonConcentration(cNaK);
        d.setpHLowerLimit(pH);
        d.setpHUpperLimit(pH);
        d.calclogD();
        return d.getlogD()[0];
    }

    /**
     * logD at pI is the top of the logD curve: that of a base's neutral form, and for glycine
     * its zwitterion's (the neutral form's logP less about five units at pH 6).
     */
    @Test(timeout = 120000)
    public void logDAtIsoelectricPoint() throws Exception {
        logP lp = new logP();
        lp.setMolecule(MolImporter.importMol("CCN"));
        assertEquals(lp.calclogPNeutral(), lp.calclogDpI(), 0.001);
        lp.setMolecule(MolImporter.importMol("NCC(O)=O"));
        assertEquals(logDOf("NCC(O)=O", 6, 0.1, 0.1), lp.calclogDpI(), 0.01);
    }

    /** An anion goes into octanol with Na+/K+, not with Cl-: more of them raise its logD. */
    @Test(timeout = 120000)
    public void counterIonsOfTheAnion() throws Exception {
        double logd = logDOf("CC(O)=O", 7.4, 0.1, 0.1);
        assertEquals(logd, logDOf("CC(O)=O", 7.4, 1.0, 0.1), 1e-9);
        assertTrue(logDOf("CC(O)=O", 7.4, 0.1, 1.0) > logd + 0.02);
    }

    private static final String[][] SET = {
        {"CCO", "-0.31"}, {"c1ccccc1", "2.13"}, {"Oc1ccccc1", "1.46"}, {"CC(O)=O", "-0.17"},
        {"CO", "-0.77"}, {"CC#C", "0.94"}, {"CSSC", "1.77"}, {"[O-][N+](=O)c1ccccc1", "1.85"}};

    private static MolImporter trainingSet() throws Exception {
        StringBuilder sdf = new StringBuilder();
        for (String[] r : SET) {
            Molecule m = MolImporter.importMol(r[0]);
            m.setProperty("LOGP", r[1]);
            sdf.append(m.toFormat("sdf:-a"));
        }
        return new MolImporter(new ByteArrayInputStream(sdf.toString().getBytes("UTF-8")));
    }

    /**
     * A set smaller than its count of atom types, trained and saved as the user's parameter file,
     * gives back its own values through the user-defined method.
     */
    @Test(timeout = 120000)
    public void userParametersGiveBackTheTrainingSet() throws Exception {
        String params = logP.calclogPFragmentValueFromUserDataSet(trainingSet(), "LOGP", false);
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("logp").toFile();
        try {
            System.setProperty("user.home", dir.getPath());
            File dot = new File(dir, ".beldetia");
            dot.mkdirs();
            try (FileWriter w = new FileWriter(new File(dot, logP.USER_PARAMETER_FILE))) {
                w.write(params);
            }
            for (String[] r : SET) {
                assertEquals(r[0], Double.parseDouble(r[1]), logPOf(r[0], 4), 1e-6);
            }
        } finally {
            System.setProperty("user.home", home);
            for (File f : new File(dir, ".beldetia").listFiles()) {
                f.delete();
            }
            new File(dir, ".beldetia").delete();
            dir.delete();
        }
    }

    /** With the built-in training set added, types that only it holds get values too. */
    @Test(timeout = 120000)
    public void builtInTrainingSetIsAdded() throws Exception {
        String[] lines = logP.calclogPFragmentValueFromUserDataSet(trainingSet(), "LOGP", true)
                .split("\\r?\\n");
        // ID 86: chlorine on a saturated carbon, absent from the small set
        assertFalse(Double.isNaN(Double.parseDouble(lines[86])));
    }
}
