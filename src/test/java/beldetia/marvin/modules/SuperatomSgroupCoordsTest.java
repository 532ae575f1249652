package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class SuperatomSgroupCoordsTest {

    /** Benzoic acid with the COOH group (atoms 7-9) as a superatom S-group. */
    public static final String MOLFILE = String.join("\n", new String[] {
            "",
            "  test",
            "",
            "  9  9  0  0  0  0            999 V2000",
            "    0.0000    1.5400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
            "   -1.3337    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
            "   -1.3337   -0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
            "    0.0000   -1.5400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
            "    1.3337   -0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
            "    1.3337    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
            "    2.6674    1.5400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
            "    4.0011    0.7700    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0",
            "    2.6674    3.0800    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0",
            "  1  2  2  0  0  0  0",
            "  2  3  1  0  0  0  0",
            "  3  4  2  0  0  0  0",
            "  4  5  1  0  0  0  0",
            "  5  6  2  0  0  0  0",
            "  6  1  1  0  0  0  0",
            "  6  7  1  0  0  0  0",
            "  7  8  1  0  0  0  0",
            "  7  9  2  0  0  0  0",
            "M  STY  1   1 SUP",
            "M  SAL   1  3   7   8   9",
            "M  SBL   1  1   7",
            "M  SMT   1 COOH",
            "M  END",
            ""});

    @Test
    public void contractedGroupSitsOnItsAttachmentAtomAndExpandsBack() throws Exception {
        Molecule m = MolImporter.importMol(MOLFILE);
        double ax = m.getAtom(6).getX(), ay = m.getAtom(6).getY();
        double ox0 = Math.max(m.getAtom(7).getX(), m.getAtom(8).getX());
        m.contractSgroups();
        assertEquals(7, m.getAtomCount());
        MolAtom sup = m.getAtom(6);
        assertEquals(ax, sup.getX(), 1e-6);
        assertEquals(ay, sup.getY(), 1e-6);
        m.expandSgroups(0);
        assertEquals(9, m.getAtomCount());
        double ox = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 8) {
                ox = Math.max(ox, m.getAtom(i).getX());
            }
        }
        assertEquals(ox0, ox, 1e-6);
    }
}
