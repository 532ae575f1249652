package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.CalculatorPluginOutput;

public class CalculatorTest {

    /** The program's job: "cxcalc tpsa CCO" prints the table with the polar surface area. */
    @Test(timeout = 60000)
    public void tpsaTable() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            Calculator.main(new String[] {"tpsa", "CCO", "OC(=O)C"});
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().trim().split("\\r?\\n");
        assertEquals("id\tPolar surface area", lines[0]);
        assertEquals("1\t20.23", lines[1]);
        assertEquals("2\t37.30", lines[2]);
    }

    /** A molecule the plugin refuses (a query) leaves its cell empty; the run goes on. */
    @Test(timeout = 60000)
    public void refusedMoleculeLeavesEmptyCell() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            Calculator.main(new String[] {"tpsa", "[#6]~[#8]", "CCN"});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String[] lines = buf.toString().trim().split("\\r?\\n");
        assertEquals("1\t", lines[1]);
        assertEquals("2\t26.02", lines[2]);
    }

    /** A licensed plugin without a license refuses to run. */
    @Test(timeout = 60000)
    public void chargeWithoutLicenseIsRefused() throws Exception {
        CalculatorPluginOutput output = Calculator.getPluginOutput("charge", "", false);
        try {
            Calculator.runPlugin(output.getPlugin(), MolImporter.importMol("CC(=O)O"));
            fail("charge ran without a license");
        } catch (LicenseException e) {
            // expected
        }
    }
}
