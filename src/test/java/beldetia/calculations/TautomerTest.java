package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import beldetia.formats.MolImporter;

public class TautomerTest {

    /** The tautomers as unique SMILES, made as the tautomer plugin does right after its license check. */
    private static List<String> tautomerList(String smiles) throws Exception {
        Tautomerization t = new Tautomerization();
        t.setResonantCalc(false);
        t.setMolecule(MolImporter.importMol(smiles));
        t.createDACouples();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < t.getTCount(); i++) {
            result.add(t.getTMolecule(i).toFormat("smiles:u"));
        }
        return result;
    }

    private static Set<String> tautomers(String smiles) throws Exception {
        return new HashSet<String>(tautomerList(smiles));
    }

    private static Set<String> unique(String... smiles) throws Exception {
        Set<String> result = new HashSet<String>();
        for (String s : smiles) {
            result.add(unique(s));
        }
        return result;
    }

    private static String unique(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    /** A keto-enol shift moves a carbon's hydrogen; a ring lactim gives its lactam. */
    @Test
    public void ketoEnolAndLactimShifts() throws Exception {
        Set<String> acac = tautomers("CC(=O)CC(C)=O");
        assertTrue(acac.toString(), acac.contains(unique("CC(O)=CC(C)=O")));
        assertTrue(acac.toString(), acac.contains(unique("C=C(O)CC(C)=O")));
        Set<String> pyridine = tautomers("Oc1ccccn1");
        assertTrue(pyridine.toString(), pyridine.contains(unique("O=C1C=CC=CN1")));
    }

    /**
     * Acetylacetone gives its keto and enol forms only: a latent shift from the central carbon,
     * double bonded in the enol, would make the cumulene CC(O)=C=C(C)O.
     */
    @Test
    public void ketoAndEnolFormsOnly() throws Exception {
        assertEquals(unique("CC(=O)CC(C)=O", "CC(O)=CC(C)=O", "C=C(O)CC(C)=O", "C=C(O)C=C(C)O",
                "C=C(O)CC(=C)O"), tautomers("CC(=O)CC(C)=O"));
    }

    /** Symmetry filtering (on by default) keeps each distinct tautomer once. */
    @Test
    public void symmetricCopiesAreKeptOnce() throws Exception {
        List<String> acac = tautomerList("CC(=O)CC(C)=O");
        assertEquals(acac.toString(), 5, acac.size());
        List<String> acetone = tautomerList("CC(C)=O");
        assertEquals(acetone.toString(), 2, acetone.size());
        assertEquals(unique("C=C(C)O", "CC(C)=O"), new HashSet<String>(acetone));
    }
}
