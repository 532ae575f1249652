package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.license.LicenseException;

public class RegisteredFunctionsTest {

    private static Object evaluate(String expr, String smiles) throws Exception {
        MolContext context = new MolContext();
        context.setMolecule(MolImporter.importMol(smiles));
        return new Evaluator().compile(expr, MolContext.class).evaluate(context);
    }

    /** mass() of the built-in configuration, as in the program's help example. */
    @Test
    public void mass() throws Exception {
        assertEquals(46.07, ((Number) evaluate("mass()", "CCO")).doubleValue(), 0.005);
        assertEquals(0.0, ((Number) evaluate("mass() > 200", "CCO")).doubleValue(), 0);
    }

    /** dissimilarity() by the chemical fingerprint: none to itself, some to another molecule. */
    @Test
    public void dissimilarity() throws Exception {
        assertEquals(0.0, ((Number) evaluate("dissimilarity(\"c1ccccc1O\")", "Oc1ccccc1")).doubleValue(), 1e-9);
        assertTrue(((Number) evaluate("dissimilarity(\"CF:Tanimoto\", \"c1ccccc1O\")", "CCO")).doubleValue() > 0.5);
    }

    /** match() runs into the structure search, which is licensed. */
    @Test
    public void matchReachesTheSearch() throws Exception {
        try {
            evaluate("match(\"C=O\")", "CC=O");
            fail("no license check");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Structure search"));
        }
    }
}
