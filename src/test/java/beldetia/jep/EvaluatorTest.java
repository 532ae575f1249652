package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.nfunk.jep.ParseException;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;

public class EvaluatorTest {

    /** The program's job: chemical terms evaluated on a molecule with the built-in functions. */
    @Test
    public void evaluatesChemicalTerms() throws Exception {
        Evaluator ev = new Evaluator();
        MolContext context = new MolContext();
        context.setMolecule(MolImporter.importMol("OCC(=O)[O-]"));
        assertEquals(-1.0, ((Number) ev.compile("formalCharge()", MolContext.class).evaluate(context)).doubleValue(), 0);
        assertEquals("0;3;4", Evaluator.toString(ev.compile("filter(\"atno() == 8\")", MolContext.class).evaluate(context)));
        assertEquals(true, ev.compile("hCount(0) == 1", MolContext.class).evaluate_boolean(context));
    }

    /** An unknown function is a syntax error at compile time. */
    @Test
    public void unknownFunctionIsRejected() throws Exception {
        try {
            new Evaluator().compile("noSuchFunction()");
            fail("compiled an unknown function");
        } catch (ParseException e) {
            // expected
        }
    }

    /** With two molecules, a first argument that names no descriptor is an error, not the default one. */
    @Test(expected = ParseException.class)
    public void dissimilarityRejectsAnUnknownDescriptor() throws Exception {
        MolContext context = new MolContext();
        context.setMolecule(MolImporter.importMol("CCO"));
        new Evaluator().compile("dissimilarity(\"PF\", \"CCO\", \"c1ccccc1O\")", MolContext.class).evaluate(context);
    }

    /** A context of another class than the expression was compiled for is refused. */
    @Test(expected = ParseException.class)
    public void wrongContextIsRejected() throws Exception {
        new Evaluator().compile("formalCharge()", beldetia.jep.context.AtomContext.class).evaluate(new MolContext());
    }
}
