package beldetia.marvin.io.formats.tripos;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SybylExportTest {

    @Test
    public void exportIsReadBackBySybylImport() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("ClC1=CC=CC=C1C#N", m);
        m.setName("chlorobenzonitrile");
        SybylExport exp = new SybylExport();
        exp.open("sybyl");
        String text = (String) exp.convert(m);
        SybylImport imp = new SybylImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(text.getBytes()), "sybyl"));
        Molecule m2 = imp.createMol();
        imp.readMol(m2);
        assertEquals("chlorobenzonitrile", m2.getName());
        assertEquals(m.getAtomCount(), m2.getAtomCount());
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertEquals(m.getAtom(i).getAtno(), m2.getAtom(i).getAtno());
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(m.getBond(i).getType(), m2.getBond(i).getType());
        }
    }
}
