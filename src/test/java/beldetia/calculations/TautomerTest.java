package beldetia.calculations;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import beldetia.formats.MolImporter;

public class TautomerTest {

    /** The tautomers as unique SMILES, made as the tautomer plugin does right after its license check. */
    private static Set<String> tautomers(String smiles) throws Exception {
        Tautomerization t = new Tautomerization();
        t.setResonantCalc(false);
        t.setMolecule(MolImporter.importMol(smiles));
        t.createDACouples();
        Set<String> result = new HashSet<String>();
        for (int i = 0; i < t.getTCount(); i++) {
            result.add(t.getTMolecule(i).toFormat("smiles:u"));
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
}
