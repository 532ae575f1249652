package beldetia.marvin.io.formats.smiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SmilesFileReadTest {

    @Test
    public void linesReadIntoOneMoleculeReplaceItAndNameIt() throws Exception {
        String file = "CCO ethanol\nc1ccccc1\tbenzene\t12.5\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(file.getBytes()), "smiles");
        Molecule m = new Molecule();
        assertTrue(mi.read(m));
        assertEquals(3, m.getAtomCount());
        assertEquals("ethanol", m.getName());
        assertTrue(mi.read(m));
        assertEquals(6, m.getAtomCount());
        assertEquals(6, m.getBondCount());
        assertEquals("benzene", m.getName());
        assertEquals("12.5", m.getProperty("field_1"));
        assertEquals(6, m.cloneMolecule().getBondCount());
    }

    @Test
    public void stereoKeptInPlainMoleculesAndReactionComponents() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("N[C@@H](C)C=O", m);
        assertEquals("N[C@@H](C)C=O", m.toFormat("smiles").trim());
        String rxn = "N[C@@H](C)C=O.C/C=C/C>>C/C=C\\C";
        assertEquals(rxn, MolImporter.importMol(rxn, "smiles").toFormat("smiles").trim());
    }
}
