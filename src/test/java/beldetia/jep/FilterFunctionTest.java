package beldetia.jep;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;

public class FilterFunctionTest {

    /** One compiled expression runs on molecule after molecule, as the Evaluator program runs it:
     *  the inner condition of filter leaves the functions of the outer expression on its own
     *  molecule. */
    @Test
    public void filterAndInOnEachMolecule() throws Exception {
        Evaluator ev = new Evaluator();
        ChemJEP filter = ev.compile("filter(\"atno() == 8\")", MolContext.class);
        ChemJEP in = ev.compile("in(2, filter(\"atno() == 8\"))", MolContext.class);
        String[] smiles = {"CCO", "OCC", "OC(=O)C", "CC(=O)O"};
        String[] oxygens = {"2", "0", "0;2", "2;3"};
        boolean[] twoIsO = {true, false, true, true};
        MolContext context = new MolContext();
        for (int i = 0; i < smiles.length; i++) {
            context.setMolecule(MolImporter.importMol(smiles[i]));
            assertEquals(smiles[i], oxygens[i], Evaluator.toString(filter.evaluate(context)));
            assertEquals(smiles[i], twoIsO[i], in.evaluate_boolean(context));
        }
    }
}
