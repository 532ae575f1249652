package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.nfunk.jep.ParseException;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;

public class ChemJEPTest {

    /** An evaluation error is a ParseException of that evaluation, not a null result, and the
     *  next evaluation is not spoilt by it. */
    @Test
    public void evaluationErrorIsReportedOnce() throws Exception {
        ChemJEP jep = new Evaluator().compile("formalCharge(1)", MolContext.class);
        MolContext context = new MolContext();
        context.setMolecule(MolImporter.importMol("C"));
        try {
            jep.evaluate(context);
            fail("no error for a missing atom");
        } catch (ParseException e) {
            // expected
        }
        context.setMolecule(MolImporter.importMol("C[O-]"));
        assertEquals(-1.0, jep.evaluate_double(context), 0);
    }
}
