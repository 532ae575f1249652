package beldetia.marvin.io.formats.mdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.Test;

/**
 * The rules of the MDL writer: the V2000/V3000 choice and the encoding of charges, isotopes
 * and radicals.
 */
public class MolExportTest {

    private static Molecule chain(int n) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < n; i++) {
            MolAtom a = new MolAtom(6, 1.54 * i, 0, 0);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        m.setDim(2);
        return m;
    }

    private static String export(Molecule m, String fmt) throws Exception {
        MolExport e = new MolExport();
        e.open(fmt);
        return (String) e.convert(m);
    }

    private static String line(String s, int i) {
        return s.split("\n")[i];
    }

    @Test
    public void v3000OnlyWhenAskedOrWhenCountsDoNotFit() throws Exception {
        assertTrue(line(export(chain(3), "mol"), 3).endsWith(" V2000"));
        assertTrue(line(export(chain(3), "mol:V3"), 3).endsWith(" V3000"));
        assertTrue(line(export(chain(999), "mol"), 3).endsWith(" V2000"));
        String big = export(chain(1000), "mol");
        assertTrue(line(big, 3).endsWith(" V3000"));
        assertTrue(big.indexOf("M  V30 COUNTS 1000 999 ") > 0);
    }

    @Test
    public void chargeIsotopeAndRadicalEncoding() throws Exception {
        Molecule m = chain(4);
        m.getAtom(0).setCharge(2);
        m.getAtom(1).setCharge(-3);
        m.getAtom(2).setMassno(14);
        m.getAtom(3).setRadical(1); // doublet
        String s = export(m, "mol");
        // charge codes of the atom block: 4 - charge
        assertEquals("  2", line(s, 4).substring(36, 39));
        assertEquals("  7", line(s, 5).substring(36, 39));
        assertEquals("  0", line(s, 6).substring(36, 39));
        assertTrue(s.indexOf("M  CHG  2   1   2   2  -3\n") > 0);
        // absolute mass number, not a mass difference
        assertTrue(s.indexOf("M  ISO  1   3  14\n") > 0);
        assertEquals(" 0", line(s, 6).substring(34, 36));
        assertTrue(s.indexOf("M  RAD  1   4   2\n") > 0);

        String v3 = export(m, "mol:V3");
        assertTrue(v3.indexOf(" CHG=2") > 0);
        assertTrue(v3.indexOf(" CHG=-3") > 0);
        assertTrue(v3.indexOf(" MASS=14") > 0);
        assertTrue(v3.indexOf(" RAD=2") > 0);
    }

    @Test
    public void v2000TwoDimensionalCoordinatesUseTheMdlBondLength() throws Exception {
        String s = export(chain(2), "mol");
        assertEquals("    0.8250", line(s, 5).substring(0, 10));
        assertEquals("    1.0000", line(export(chain(2), "mol:b1"), 5).substring(0, 10));
        assertTrue(export(chain(2), "mol:V3").indexOf("M  V30 2 C 1.5400 ") > 0);
    }

    @Test
    public void contractedAbbreviationOfAReactionIsWrittenExpanded() throws Exception {
        String mol = "\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n"
                + "    0.8250    0.0000    0.0000 C   0  0\n"
                + "    1.6500    0.0000    0.0000 N   0  0\n"
                + "  1  2  1  0\n  2  3  3  0\n"
                + "M  STY  1   1 SUP\nM  SAL   1  2   2   3\nM  SBL   1  1   1\n"
                + "M  SMT   1 CN\nM  END\n";
        Molecule m = MolImporter.importMol("$RXN\n\n\n\n  1  0\n$MOL\n" + mol);
        RxnMolecule.getReaction(m).getComponent(RxnMolecule.REACTANTS, 0).contractSgroups();
        String s = export(m, "rxn");
        assertTrue(s, s.indexOf("  3  2  0  0") > 0 && s.indexOf("M  SAL   1  2   2   3\n") > 0);
        assertTrue(s, s.indexOf("M  SDS EXP") < 0);
        assertTrue(export(m, "rxn:V3").indexOf(" ATOMS=(2 2 3)") > 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownOptionIsRejected() throws Exception {
        new MolExport().open("mol:Z9");
    }

    @Test
    public void emptyAndBlankLinesOfDataFields() throws Exception {
        Molecule m = chain(1);
        m.setProperty("E", "");
        m.setProperty("T", "a\n\nb");
        String s = export(m, "sdf");
        assertTrue(s, s.endsWith(">  <E>\n\n>  <T>\na\n \nb\n\n$$$$\n"));
    }
}
