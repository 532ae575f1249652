package beldetia.marvin.io.formats.tripos;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class Mol2ExportTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    public void atomTypesFollowHybridization() throws Exception {
        // acetamide, acetate, benzene carbon
        Molecule m = smiles("CC(=O)N.CC(=O)[O-].c1ccccc1");
        assertEquals("C.3", Mol2Export.getAtomType(m.getAtom(0)));
        assertEquals("C.2", Mol2Export.getAtomType(m.getAtom(1)));
        assertEquals("O.2", Mol2Export.getAtomType(m.getAtom(2)));
        assertEquals("N.am", Mol2Export.getAtomType(m.getAtom(3)));
        assertEquals("O.co2", Mol2Export.getAtomType(m.getAtom(7)));
        assertEquals("C.ar", Mol2Export.getAtomType(m.getAtom(8)));
        assertEquals("am", Mol2Export.getBondType(m.getBond(2)));
    }

    @Test
    public void neutralAcidOxygensAreHydroxylAndCarbonyl() throws Exception {
        // acetic acid and phosphoric acid: the OH oxygens are O.3, the double-bonded one O.2
        Molecule m = smiles("CC(=O)O.OP(=O)(O)O");
        assertEquals("O.2", Mol2Export.getAtomType(m.getAtom(2)));
        assertEquals("O.3", Mol2Export.getAtomType(m.getAtom(3)));
        assertEquals("O.3", Mol2Export.getAtomType(m.getAtom(4)));
        assertEquals("O.2", Mol2Export.getAtomType(m.getAtom(6)));
    }

    @Test
    public void chargesAndAromaticBondsSurviveRoundTrip() throws Exception {
        Molecule m = smiles("c1ccccc1[N+](C)(C)C");
        Mol2Export exp = new Mol2Export();
        exp.open("mol2");
        String text = (String) exp.convert(m);
        Mol2Import imp = new Mol2Import();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(text.getBytes()), "mol2"));
        Molecule m2 = imp.createMol();
        imp.readMol(m2);
        assertEquals(m.getAtomCount(), m2.getAtomCount());
        assertEquals(1, m2.getAtom(6).getCharge());
        assertEquals(MolBond.AROMATIC, m2.getBond(0).getType());
        assertEquals("N.4", Mol2Export.getAtomType(m2.getAtom(6)));
    }
}
