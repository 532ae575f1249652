package beldetia.marvin.io.formats.smiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SmilesImportExportTest {

    private static Molecule read(String smiles, String fmt) throws Exception {
        SmilesImport imp = new SmilesImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(smiles.getBytes()), fmt));
        Molecule m = imp.createMol();
        assertTrue(imp.readMol(m));
        return m;
    }

    private static String write(Molecule m, String fmtopts) throws Exception {
        SmilesExport exp = new SmilesExport();
        exp.open(fmtopts);
        return ((String) exp.convert(m)).trim();
    }

    @Test
    public void chargedIsotopicAtomsSurviveRoundTrip() throws Exception {
        Molecule m = read("[13CH3][NH3+].[O-]C(=O)C", "smiles");
        String s = write(m, "smiles");
        Molecule m2 = read(s, "smiles");
        assertEquals(m.getAtomCount(), m2.getAtomCount());
        MolAtom c = m2.getAtom(0);
        assertEquals(13, c.getMassno());
        assertEquals(3, c.getImplicitHcount());
        assertEquals(1, m2.getAtom(1).getCharge());
        assertEquals(3, m2.getAtom(1).getImplicitHcount());
        assertEquals(-1, m2.getAtom(2).getCharge());
        assertEquals(0, m2.getTotalCharge());
    }

    @Test
    public void aromaticRingClosureGivesAromaticBondsAndHydrogens() throws Exception {
        Molecule m = read("c1ccccc1O", "smiles");
        assertEquals(7, m.getAtomCount());
        assertEquals(7, m.getBondCount());
        int arom = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() == MolBond.AROMATIC) {
                arom++;
            }
        }
        assertEquals(6, arom);
        assertEquals(1, m.getAtom(6).getImplicitHcount());
        assertEquals("c1ccccc1O", write(m, "smiles"));
    }

    @Test
    public void bracketHydrogenOfPyrroleIsKept() throws Exception {
        Molecule m = read("c1cc[nH]c1", "smiles");
        assertEquals(1, m.getAtom(3).getImplicitHcount());
        assertEquals("c1cc[nH]c1", write(m, "smiles"));
    }

    @Test
    public void tetrahedralStereoRoundTrip() throws Exception {
        String lAla = "N[C@@H](C)C(=O)O";
        Molecule m = read(lAla, "smiles");
        int p = m.getAtom(1).getFlags() & StereoConstants.PARITY_MASK;
        assertTrue(p == StereoConstants.PARITY_ODD || p == StereoConstants.PARITY_EVEN);
        assertEquals(lAla, write(m, "smiles"));
        Molecule d = read("N[C@H](C)C(=O)O", "smiles");
        assertTrue((d.getAtom(1).getFlags() & StereoConstants.PARITY_MASK) != p);
    }

    /** Valences that the H count of a bracket leaves free are a radical, kept through sdf and mrv. */
    @Test
    public void bracketHydrogenCountGivesRadical() throws Exception {
        Molecule m = read("[CH2]C", "smiles");
        assertEquals(1, m.getAtom(0).getRadical());
        assertEquals(0, m.getAtom(1).getRadical());
        for (String fmt : new String[] {"sdf", "mrv"}) {
            Molecule back = beldetia.formats.MolImporter.importMol(m.toFormat(fmt));
            assertEquals(fmt, "[CH2]C", write(back, "smiles"));
        }
        assertEquals(0, read("[NH4+].[O-]C=O", "smiles").getAtom(0).getRadical());
    }

    /**
     * A bracket without H leaves its free valences a radical; metals and ions without H get none,
     * nor does a valence that a CXSMILES attachment point takes.
     */
    @Test
    public void bracketWithoutHydrogenGivesRadical() throws Exception {
        Molecule m = read("CC[O].C[N]C", "smiles");
        assertEquals(1, m.getAtom(2).getRadical());
        assertEquals(1, m.getAtom(4).getRadical());
        for (String fmt : new String[] {"sdf", "mrv"}) {
            Molecule back = beldetia.formats.MolImporter.importMol(m.toFormat(fmt));
            assertEquals(fmt, "CC[O].C[N]C", write(back, "smiles"));
        }
        Molecule ions = read("[Na+].[Cl-].[Pt].[Cu+2]", "smiles");
        for (int i = 0; i < ions.getAtomCount(); i++) {
            assertEquals(0, ions.getAtom(i).getRadical());
        }
        Molecule nitro = beldetia.formats.MolImporter.importMol("[N+](=O)[O-] |AP_1:0|");
        assertEquals(0, nitro.getAtom(0).getRadical());
    }

    @Test
    public void doubleBondDirectionsGiveCisTrans() throws Exception {
        Molecule t = read("F/C=C/F", "smiles");
        MolBond b = t.getBond(1);
        assertEquals(StereoConstants.TRANS, t.getStereo2(b, t.getAtom(0), t.getAtom(3)) & 0xc0);
        Molecule c = read("F/C=C\\F", "smiles");
        assertEquals(StereoConstants.CIS, c.getStereo2(c.getBond(1), c.getAtom(0), c.getAtom(3)) & 0xc0);
        assertEquals("F/C=C/F", write(t, "smiles"));
    }

    /** F/C=C/C(Cl)=C/F with the Cl bond listed before the shared bond: the C gets no clashing marks. */
    @Test
    public void conjugatedDoubleBondsKeepTheirStereoWhenAnotherLigandIsListedFirst() throws Exception {
        String mol = "\n\n\n  7  6  0  0  0  0  0  0  0  0999 V2000\n"
            + "    2.4750    1.4289    0.0000 F   0  0\n    2.0625    0.7145    0.0000 C   0  0\n"
            + "    1.2375    0.7145    0.0000 C   0  0\n    0.8250    0.0000    0.0000 C   0  0\n"
            + "    1.2375   -0.7145    0.0000 Cl  0  0\n    0.0000    0.0000    0.0000 C   0  0\n"
            + "   -0.4125   -0.7145    0.0000 F   0  0\n"
            + "  1  2  1  0\n  2  3  2  0\n  4  5  1  0\n  3  4  1  0\n  4  6  2  0\n  6  7  1  0\nM  END\n";
        Molecule m = MolImporter.importMol(mol, "mol");
        Molecule back = read(write(m, "smiles"), "smiles");
        for (int[] e : new int[][] {{0, 1, 2, 3}, {2, 3, 5, 6}}) {
            MolBond b = (MolBond) m.getAtom(e[1]).getEdgeTo(m.getAtom(e[2]));
            MolBond b2 = (MolBond) back.getAtom(e[1]).getEdgeTo(back.getAtom(e[2]));
            assertEquals(m.getStereo2(b, m.getAtom(e[0]), m.getAtom(e[3])) & 0xc0,
                         back.getStereo2(b2, back.getAtom(e[0]), back.getAtom(e[3])) & 0xc0);
        }
    }

    @Test
    public void reactionSmilesFillsComponents() throws Exception {
        Molecule m = read("CC=O.O>>CC(O)O", "smiles");
        RxnMolecule rxn = (RxnMolecule) ((RgMolecule) m).getRoot();
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals("CC=O.O>>CC(O)O", write(m, "smiles"));
    }

    @Test
    public void fragmentGroupsJoinTheListedComponents() throws Exception {
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol("[Na+].C.[Cl-].O>>CO |f:0.2,1.3|", "cxsmiles");
        assertEquals(2, rxn.getReactant(0).getAtomCount()); // [Na+].[Cl-]
        assertEquals(0, rxn.getReactant(0).getTotalCharge());
        assertEquals(2, rxn.getReactant(1).getAtomCount()); // C.O
    }

    @Test
    public void smartsPrimitivesBecomeQueryProperties() throws Exception {
        Molecule q = read("[N;X3][C;X4]", "smarts");
        assertEquals(7, q.getAtom(0).getAtno());
        assertEquals(Integer.valueOf(3), q.getAtom(0).getQProp("X"));
        assertEquals(Integer.valueOf(4), q.getAtom(1).getQProp("X"));
    }

    @Test
    public void nameOptionWritesTheNameThatIsReadBack() throws Exception {
        Molecule m = read("CCO ethanol", "smiles");
        assertEquals("CCO", write(m, "smiles"));
        assertEquals("ethanol", read(write(m, "smiles:n"), "smiles").getName());
    }

    @Test
    public void stringReadWithoutAStreamMayHoldSmartsAtoms() throws Exception {
        Molecule q = new Molecule();
        new SmilesImport().readMol("[N;X3][C;X4]", q); // as the peptide writer reads its query
        assertEquals(2, q.getAtomCount());
        assertEquals("[N;X3]", q.getAtom(0).getQuerystr());
    }

    @Test(expected = MolFormatException.class)
    public void unclosedRingIsAnError() throws Exception {
        read("C1CC", "smiles");
    }

    @Test
    public void noStereoOptionDropsChirality() throws Exception {
        Molecule m = read("N[C@@H](C)C(=O)O", "smiles");
        assertEquals("NC(C)C(=O)O", write(m, "smiles:0"));
    }
    @Test
    public void atomListInSmilesBecomesListAtom() throws Exception {
        Molecule m = read("c1ccc2[n,as,p]c3ccccc3cc2c1", "smiles");
        MolAtom a = m.getAtom(4);
        assertEquals(110, a.getAtno());
        assertTrue(java.util.Arrays.equals(new int[] {7, 33, 15}, a.getList()));
        assertEquals(MolBond.AROMATIC, a.getBond(0).getType());
        assertEquals(238, read("[!#6;!#7]C", "smiles").getAtom(0).getAtno());
    }

    @Test(expected = MolFormatException.class)
    public void queryExpressionIsNoSmilesAtom() throws Exception {
        read("[N,O;H1]C", "smiles");
    }

    @Test
    public void aromaticSulfurTakesNoHydrogen() throws Exception {
        Molecule m = read("c1ccsc1", "smiles");
        assertEquals(0, m.getAtom(3).getImplicitHcount());
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        assertEquals("c1ccsc1", write(m, "smiles"));
        assertEquals(0, read("c1ccncc1", "smiles").getAtom(3).getImplicitHcount());
    }

    @Test
    public void signedOptionFollowedByAnotherOption() throws Exception {
        Molecule m = read("c1ccccc1", "smiles");
        assertEquals(write(m, "smiles:u,-a,0"), write(m, "smiles:u-a0"));
        assertEquals(-1, write(m, "smiles:u-a0").indexOf('c'));
    }

    /**
     * A meso compound, a symmetric diene and a cis/trans ring have one unique SMILES whichever
     * way they are written; enantiomers keep two.
     */
    @Test
    public void uniqueSmilesOfSymmetricStereoDoesNotFollowTheWriting() throws Exception {
        String[][] same = {{"C[C@H](O)[C@H](O)C", "C[C@@H](O)[C@@H](O)C"},
                           {"C/C=C/C=C\\C", "C\\C=C/C=C/C"},
                           {"O[C@H]1CC[C@@H](O)CC1", "O[C@@H]1CC[C@H](O)CC1"}};
        for (String[] p : same) {
            assertEquals(p[0], write(read(p[0], "smiles"), "smiles:u"), write(read(p[1], "smiles"), "smiles:u"));
        }
        assertNotEquals(write(read("C[C@H](O)[C@@H](O)C", "smiles"), "smiles:u"),
                        write(read("C[C@@H](O)[C@H](O)C", "smiles"), "smiles:u"));
    }

    /**
     * The middle carbon of pentane-2,3,4-triol is a stereo centre (pseudo-asymmetric) between an
     * R and an S end, and none between two R ends.
     */
    @Test
    public void middleOfPentanetriolIsStereoCentreBetweenEnantiomorphicEndsOnly() throws Exception {
        String meso = "C[C@@H](O)[C@H](O)[C@@H](O)C";
        assertEquals(meso, write(read(meso, "smiles"), "smiles"));
        assertEquals("C[C@@H](O)C(O)[C@H](O)C", write(read("C[C@@H](O)[C@H](O)[C@H](O)C", "smiles"), "smiles"));
    }

    /** Every centre of 1,3,5-trimethylcyclohexane keeps its mark: the three make the diastereomer. */
    @Test
    public void allCentresOfTrimethylcyclohexaneKeepTheirMarks() throws Exception {
        String s = "C[C@H]1C[C@@H](C)C[C@H](C)C1";
        assertEquals(s, write(read(s, "smiles"), "smiles"));
    }

    @Test
    public void blankLinesOfSmilesFileAreSkipped() throws Exception {
        beldetia.formats.MolImporter imp = new beldetia.formats.MolImporter(
                new ByteArrayInputStream("CCO\n\nCCN\n".getBytes()), "smiles");
        assertEquals(3, imp.read().getAtomCount());
        assertEquals(7, imp.read().getAtom(2).getAtno());
        assertEquals(null, imp.read());
    }
}
