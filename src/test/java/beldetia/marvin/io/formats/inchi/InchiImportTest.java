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

    /** The stereo that a structure without coordinates holds gives the InChI that coordinates give. */
    @Test
    public void stereoWithoutCoordinates() throws Exception {
        String t = "InChI=1S/C4H10O/c1-3-4(2)5/h4-5H,3H2,1-2H3/t4-/m1/s1";
        Molecule m = MolImporter.importMol("C[C@@H](O)CC");
        assertEquals(0, m.getDim());
        assertEquals(t, m.toFormat("inchi:AuxNone").trim());
        assertEquals(t, MolImporter.importMol(m.toFormat("sdf"), "sdf").toFormat("inchi:AuxNone").trim());
        assertEquals(t, MolImporter.importMol("[H][C@@](C)(O)CC").toFormat("inchi:AuxNone").trim());
        String[] inchis = {"InChI=1S/C4H8/c1-3-4-2/h3-4H,1-2H3/b4-3+",
            "InChI=1S/C4H4ClF/c5-3-1-2-4-6/h1-4H/b3-1-,4-2+",
            "InChI=1S/C3H8OS/c1-3-5(2)4/h3H2,1-2H3/t5-/m0/s1",
            "InChI=1S/C6H12O6/c7-1-2-3(8)4(9)5(10)6(11)12-2/h2-11H,1H2/t2-,3-,4+,5-,6?/m1/s1"};
        for (String s : inchis) {
            assertEquals(s, read(s).toFormat("inchi:AuxNone").trim());
        }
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
