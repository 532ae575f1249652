package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.struc.Molecule;

public class PluginRegistrationTest {

    private static final String[][] PLUGINS = {
        {"geometry", "Geometry Plugin Group"},
        {"conformers", "Conformation Plugin Group"},
        {"moleculardynamics", "Conformation Plugin Group"},
        {"frameworks", "Structural Frameworks Plugin"},
    };

    /** The calculator lists each plugin and runs it on a file up to its license check. */
    @Test(timeout = 120000)
    public void listedAndRunOnAFile() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        System.setOut(new PrintStream(list));
        try {
            Calculator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        File f = File.createTempFile("mols", ".smi");
        try (FileWriter w = new FileWriter(f)) {
            w.write("CCO\n");
        }
        try {
            for (String[] p : PLUGINS) {
                assertTrue(list.toString(), list.toString().contains(p[0]));
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                System.setOut(new PrintStream(new ByteArrayOutputStream()));
                System.setErr(new PrintStream(msg));
                try {
                    Calculator.main(new String[] {f.getPath(), p[0]});
                } catch (Exception e) {
                    // the run stops at the license check
                } finally {
                    System.setOut(out);
                    System.setErr(err);
                }
                assertTrue(msg.toString(), msg.toString().contains("LicenseException")
                        && msg.toString().contains(p[1]));
            }
        } finally {
            f.delete();
        }
    }

    /** A plugin set up from its entry, run from the step after its license check. */
    private static CalculatorPluginOutput behindLicense(String name, String args, String smiles)
            throws Exception {
        CalculatorPluginOutput output = Calculator.getPluginOutput(name, args, false);
        CalculatorPlugin plugin = output.getPlugin();
        plugin.setParameters(output.getPluginParameters());
        output.setOutputParameters(plugin.getResultTypes());
        plugin.setMolecule(MolImporter.importMol(smiles));
        return output;
    }

    /** The geometry entry's defaults give the Dreiding energy of the lowest energy conformer. */
    @Test(timeout = 120000)
    public void geometryDefaults() throws Exception {
        CalculatorPluginOutput output = behindLicense("geometry", "", "c1ccccc1");
        Method step = output.getPlugin().getClass().getDeclaredMethod("calculateLowestEnergyConformer");
        step.setAccessible(true);
        assertEquals(Boolean.TRUE, step.invoke(output.getPlugin()));
        assertEquals("Dreiding energy", output.getHeader());
        Double.parseDouble(output.getResult(null));
    }

    /** The frameworks entry's defaults give the Bemis-Murcko framework. */
    @Test(timeout = 120000)
    public void frameworksDefaults() throws Exception {
        Molecule target = MolImporter.importMol("CC(=O)Nc1ccc(Oc2ccccc2)cc1");
        CalculatorPluginOutput output = behindLicense("frameworks", "-f smiles", target.toFormat("smiles"));
        Method host = output.getPlugin().getClass().getDeclaredMethod("getHost", boolean.class);
        host.setAccessible(true);
        Object h = host.invoke(output.getPlugin(), true);
        Method run = h.getClass().getMethod("run");
        run.setAccessible(true);
        run.invoke(h);
        assertEquals("C1CCC(CC2CCCCC2)CC1", output.getResult(target));
    }
}
