package beldetia.marvin.io.formats.mdl;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MolImportAromaticHydrogenTest {

    private static String throughMolfile(String smiles) throws Exception {
        String sdf = MolImporter.importMol(smiles).toFormat("sdf");
        return MolImporter.importMol(sdf, "sdf").toFormat("smiles");
    }

    /** The hydrogen count of the V2000 atom block stays when the valence field is read after it. */
    @Test
    public void aromaticNHSurvivesTheV2000Molfile() throws Exception {
        assertEquals("c1cc[nH]c1", throughMolfile("c1cc[nH]c1"));
        assertEquals("c1ccc2[nH]ccc2c1", throughMolfile("c1ccc2[nH]ccc2c1"));
        assertEquals("N[C@@H](Cc1c[nH]cn1)C(O)=O", throughMolfile("N[C@@H](Cc1c[nH]cn1)C(O)=O"));
    }

    private static Molecule withPageWidth(String value) throws Exception {
        return MolImporter.importMol("\n  test\n\n"
            + "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  STY  1   1 DAT\nM  SAL   1  1   1\nM  SDT   1 MRV_PAGE_WIDTH\n"
            + "M  SDD   1     0.0000    0.0000    DA    ALL  1       5\n"
            + "M  SED   1 " + value + "\nM  END\n", "mol");
    }

    /** A page-setting data S-group sets the page when its value is a number, else it stays a data S-group. */
    @Test(timeout = 20000)
    public void pageSettingDataSgroups() throws Exception {
        Molecule m = withPageWidth("12.5");
        assertEquals(0, m.getSgroupCount());
        assertEquals(12.5, m.getDocument().getPageSettings().getWidth(), 0);
        assertEquals(1, withPageWidth("wide").getSgroupCount());
    }
}
