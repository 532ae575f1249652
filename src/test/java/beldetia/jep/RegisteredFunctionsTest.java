package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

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

    /**
     * stereoisomers(): both configurations of the centre times both of the double bond; the
     * isomers are written as the program's -f option does (no cached result rides along).
     */
    @Test
    public void stereoisomers() throws Exception {
        Molecule[] isomers = (Molecule[]) evaluate("stereoisomers()", "CC(O)C=CC");
        assertEquals(4, isomers.length);
        assertTrue(isomers[0].toFormat("sdf").contains("M  END"));
        // tartaric acid: R,R, S,S and the meso form once
        assertEquals(3, ((Molecule[]) evaluate("stereoisomers()", "OC(=O)C(O)C(O)C(O)=O")).length);
        // ring cis/trans and a pseudo-asymmetric centre: centres only by the others' configuration
        assertEquals(2, ((Molecule[]) evaluate("stereoisomers()", "CC1CCC(C)CC1")).length);
        assertEquals(4, ((Molecule[]) evaluate("stereoisomers()", "CC(O)C(O)C(O)C")).length);
    }

    /** markushEnumerations() takes the R-group molecule and runs into the licensed enumeration. */
    @Test
    public void markushEnumerationsReachTheEnumeration() throws Exception {
        Molecule root = MolImporter.importMol("C");
        MolAtom r = new MolAtom(115);
        r.setRgroup(1);
        root.add(r);
        root.add(new MolBond(root.getAtom(0), r, 1));
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        Molecule o = MolImporter.importMol("O");
        o.getAtom(0).setAttach(1);
        rg.addRgroup(1, o);
        MolContext context = new MolContext();
        context.setMolecule(rg);
        try {
            new Evaluator().compile("markushEnumerations()", MolContext.class).evaluate(context);
            fail("no license check");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Markush Enumeration"));
        }
    }
}
