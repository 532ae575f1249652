package beldetia.marvin.io.formats.inchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class InchiImportTest {

    private static Molecule read(String inchi) throws Exception {
        InchiImport imp = new InchiImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(inchi.getBytes()), "inchi"));
        Molecule m = imp.createMol();
        imp.readMol(m);
        return m;
    }

    @Test
    public void ethanolGetsAtomsAndHydrogens() throws Exception {
        Molecule m = read("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3");
        assertEquals(3, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
        assertEquals("C2H6O", m.getFormula());
    }

    @Test(expected = MolFormatException.class)
    public void invalidInchiIsAnError() throws Exception {
        read("InChI=1S/C2H6O/c1-2-3-9-9/h3H");
    }

    @Test
    public void stereoSurvivesExportAndImport() throws Exception {
        Molecule m = MolImporter.importMol("C[C@H](N)C(=O)O.F/C=C/Cl");
        m.clean(2, null);
        String inchi = m.toFormat("inchi:AuxNone");
        assertEquals("InChI=1S/C3H7NO2.C2H2ClF/c1-2(4)3(5)6;3-1-2-4/h2H,4H2,1H3,(H,5,6);1-2H/b;2-1+/t2-;/m0./s1",
                inchi);
        Molecule back = read(inchi);
        back.implicitizeHydrogens(0);
        assertEquals(MolImporter.importMol("C[C@H](N)C(=O)O.F/C=C/Cl").toFormat("smiles:u"), back.toFormat("smiles:u"));
    }

    @Test
    public void emptyStructureGivesEmptyInchiAndAnyAtomAnError() throws Exception {
        assertEquals("InChI=1S//", new Molecule().toFormat("inchi:AuxNone"));
        try {
            MolImporter.importMol("C*").toFormat("inchi");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Unknown element") >= 0);
        }
    }
}
