package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The converter's job: an SDfile with charges, an isotope and data fields read through
 * MolImporter, written by MolExporter (V2000 and V3000) and read back unchanged.
 */
public class MolConvertSDFileTest {

    private static final String SDF =
        "ethanolate\n  test\n\n"
        + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375    0.7145    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n"
        + "  2  3  1  0  0  0  0\n"
        + "M  CHG  1   3  -1\n"
        + "M  ISO  1   1  13\n"
        + "M  END\n"
        + "> <ID>\n42\n\n"
        + "> <NOTE>\nfirst line\nsecond line\n\n"
        + "$$$$\n"
        + "ammonium\n  test\n\n"
        + "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
        + "M  CHG  1   1   1\n"
        + "M  END\n"
        + "> <ID>\n43\n\n"
        + "$$$$\n";

    private static List<Molecule> read(String s) throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes("US-ASCII")));
        List<Molecule> l = new ArrayList<Molecule>();
        Molecule m;
        while ((m = mi.read()) != null) {
            l.add(m);
        }
        mi.close();
        return l;
    }

    private static String write(List<Molecule> mols, String fmt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(out, fmt);
        for (Molecule m : mols) {
            me.write(m);
        }
        me.close();
        return out.toString("US-ASCII");
    }

    private static void checkMolecules(List<Molecule> l) {
        assertEquals(2, l.size());
        Molecule m = l.get(0);
        assertEquals("ethanolate", m.getName());
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        // 2D V2000 coordinates are scaled to C-C bonds of 1.54 on reading
        assertEquals(1.54, m.getAtom(1).getX() - m.getAtom(0).getX(), 1e-3);
        assertEquals(13, m.getAtom(0).getMassno());
        assertEquals(0, m.getAtom(1).getMassno());
        assertEquals(-1, m.getAtom(2).getCharge());
        assertEquals("42", m.getProperty("ID"));
        assertEquals("first line\nsecond line", m.getProperty("NOTE"));
        Molecule n = l.get(1);
        assertEquals(7, n.getAtom(0).getAtno());
        assertEquals(1, n.getAtom(0).getCharge());
        assertEquals("43", n.getProperty("ID"));
        assertNull(n.getProperty("NOTE"));
    }

    @Test
    public void sdfileRoundTripsThroughV2000AndV3000() throws Exception {
        List<Molecule> l = read(SDF);
        checkMolecules(l);

        String v2 = write(l, "sdf");
        assertTrue(v2.indexOf(" V2000") > 0);
        checkMolecules(read(v2));

        String v3 = write(l, "sdf:V3");
        assertTrue(v3.indexOf(" V3000") > 0);
        assertTrue(v3.indexOf("M  V30 3 O ") > 0);
        checkMolecules(read(v3));

        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(v3.getBytes("US-ASCII")));
        assertEquals("sdf", mis.getFormat());
    }

    /** A title longer than the read buffer: format recognition must put back the unread bytes. */
    @Test
    public void longTitleIsReadWhole() throws Exception {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 10000; i++) {
            name.append('x');
        }
        List<Molecule> l = read(name + SDF.substring(SDF.indexOf('\n')));
        assertEquals(name.toString(), l.get(0).getName());
        l.get(0).setName("ethanolate");
        checkMolecules(l);
    }

    @Test
    public void gzipInBase64RoundTrip() throws Exception {
        String s = write(read(SDF), "base64:gzip:sdf");
        assertTrue(s.startsWith("H4sI"));
        checkMolecules(read(s));
    }

    @Test(expected = MolFormatException.class)
    public void badRecordStopsReading() throws Exception {
        read("bad\n\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  7  1  0  0  0  0\nM  END\n$$$$\n");
    }

    /** Alaninate (wedge), 13C-toluene (aromatic bonds) and E-1-chloro-2-fluoroethene, with fields. */
    private static final String SDF2 =
        "alaninate\n  test\n\n"
        + "  6  5  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.8250    1.4289    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375    0.7145    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.0625    0.7145    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375   -0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000    0.0000    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0\n  2  3  1  6\n  2  4  1  0\n  4  5  2  0\n  4  6  1  0\n"
        + "M  CHG  1   6  -1\nM  END\n"
        + "> <ID>\n1\n\n> <NOTE>\nchiral\nsecond line\n\n$$$$\n"
        + "toluene\n  test\n\n"
        + "  7  7  0  0  0  0  0  0  0  0999 V2000\n"
        + "    1.4289    0.8250    0.0000 C   0  0\n"
        + "    1.4289    0.0000    0.0000 C   0  0\n"
        + "    0.7145   -0.4125    0.0000 C   0  0\n"
        + "    0.0000    0.0000    0.0000 C   0  0\n"
        + "    0.0000    0.8250    0.0000 C   0  0\n"
        + "    0.7145    1.2375    0.0000 C   0  0\n"
        + "    0.7145    2.0625    0.0000 C   0  0\n"
        + "  1  2  4\n  2  3  4\n  3  4  4\n  4  5  4\n  5  6  4\n  1  6  4\n  6  7  1\n"
        + "M  ISO  1   7  13\nM  END\n> <ID>\n2\n\n$$$$\n"
        + "chlorofluoroethene\n  test\n\n"
        + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    1.2375    0.7145    0.0000 F   0  0\n"
        + "    0.8250    0.0000    0.0000 C   0  0\n"
        + "    0.0000    0.0000    0.0000 C   0  0\n"
        + "   -0.4125   -0.7145    0.0000 Cl  0  0\n"
        + "  1  2  1\n  2  3  2\n  3  4  1\nM  END\n> <ID>\n3\n\n$$$$\n";

    private static final String UNIQUE =
        "C[C@@H](C([O-])=O)N\nc1ccc(cc1)[13CH3]\nC(=C/Cl)\\F\n";

    /** Runs the molconvert program on the text with the arguments, returns its output. */
    private static String convert(String in, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolConverter mc = MolConverter.createMolConverter(
            new ByteArrayInputStream(in.getBytes("UTF-8")), out, args, new OutputStream[1], new int[1]);
        while (mc.convert()) {
        }
        return out.toString("UTF-8");
    }

    @Test
    public void molconvertKeepsStructuresAndFieldsThroughTheFormats() throws Exception {
        assertEquals(UNIQUE, convert(SDF2, "smiles:u"));
        String[] fmts = {"sdf", "sdf:V3", "mrv", "cml", "cssdf", "smiles", "cxsmiles"};
        for (String f : fmts) {
            String conv = convert(SDF2, f);
            assertEquals(f, UNIQUE, convert(conv, "smiles:u"));
            if (f.indexOf("smiles") < 0) {
                assertEquals(f, "1\tchiral second line\n2\t\n3\t\n",
                    convert(conv, "-T", "ID:NOTE", "smiles").replaceAll("(?m)^[^\t\n]*\t", "")
                        .substring("ID\tNOTE\n".length()));
            }
        }
        // mol2 has no isotopes and no wedges, pdb no bond orders: atoms and charges stay
        assertEquals("CC(C([O-])=O)N\nCc1ccccc1\nC(=C/Cl)\\F\n", convert(convert(SDF2, "mol2"), "smiles:u"));
        assertEquals(3, convert(convert(SDF2, "pdb"), "smiles").split("\n").length);
    }

    @Test
    public void molconvertOptions() throws Exception {
        assertEquals("CC1=CC=CC=C1\n", convert("Cc1ccccc1", "smiles:-a"));
        assertEquals("Cc1ccccc1\n", convert("CC1=CC=CC=C1", "smiles:a"));
        assertEquals("OC\n", convert("[H]OC([H])([H])[H]", "smiles:-H"));
        assertEquals("OC\n", convert("[H]OC([H])([H])[H]", "-Y", "smiles"));
        assertEquals(4, convert("CO", "smiles:H").split("H", -1).length - 1);
        assertEquals("CCO\n", convert("[Na+].CCO.[Cl-]", "-F", "smiles"));
    }

    @Test
    public void smilesInputGetsCoordinatesUnlessSkipped() throws Exception {
        Molecule m = read(convert("CC", "mol")).get(0);
        assertEquals(1.54, m.getAtom(0).getLocation().distance(m.getAtom(1).getLocation()), 1e-3);
        m = read(convert("CC", "-0", "mol")).get(0);
        assertEquals(0, m.getAtom(0).getLocation().distance(m.getAtom(1).getLocation()), 0);
    }

    @Test
    public void reactionBetweenRxnMrvAndSmiles() throws Exception {
        String smi = "[CH3:1][C:2](=[O:3])[OH:4].[CH3:5][OH:6]>>[CH3:1][C:2](=[O:3])[O:6][CH3:5]\n";
        String rxn = convert(smi, "rxn");
        assertTrue(rxn.startsWith("$RXN"));
        assertEquals(smi, convert(convert(rxn, "mrv"), "smiles"));
        assertEquals(smi, convert(convert(rxn, "rxn:V3"), "smiles"));
    }

    @Test
    public void reactionReadsBackFromCml() throws Exception {
        String smi = "CC(=O)O.OCC>>CC(=O)OCC.O";
        String cml = convert(smi, "cml");
        assertEquals(smi + "\n", convert(cml, "smiles"));
        assertEquals(smi, MolImporter.importMol(cml, "cml").toFormat("smiles"));
    }

    /** Hydrogens that the valence rules cannot give back: aromatic NH, explicit H atoms. */
    @Test
    public void hydrogensKeptThroughCmlMrvAndMol2() throws Exception {
        assertEquals("c1cc[nH]c1\n", convert(convert("c1cc[nH]c1", "cml"), "smiles"));
        assertEquals("c1cc[nH]c1", MolImporter.importMol(convert("c1cc[nH]c1", "cml"), "cml").toFormat("smiles"));
        assertEquals("c1ccc2[nH]ccc2c1\n", convert(convert("c1ccc2[nH]ccc2c1", "mol2"), "smiles"));
        assertEquals("Cn1cccc1\n", convert(convert("Cn1cccc1", "mol2"), "smiles"));
        assertEquals("[H]C(C)(O)CC\n", convert(convert("[H]C(C)(O)CC", "mrv"), "smiles"));
    }

    /** C-O-CH2-N with the OCH2 group contracted, as a reaction product holds it. */
    @Test
    public void contractedGroupComesBackWithItsAtoms() throws Exception {
        Molecule p = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom gc = new MolAtom(6, 3, 0, 0);
        MolAtom go = new MolAtom(8, 1.5, 0, 0);
        MolAtom n = new MolAtom(7, 4.5, 0, 0);
        p.add(c);
        p.add(gc);
        p.add(go);
        p.add(n);
        p.add(new MolBond(c, go));
        p.add(new MolBond(gc, go));
        p.add(new MolBond(gc, n));
        p.setDim(2);
        SuperatomSgroup sg = new SuperatomSgroup(p);
        sg.setSubscript("CH2O");
        p.setSgroupParent(gc, sg, true);
        p.setSgroupParent(go, sg, true);
        sg.contract(2);
        for (String f : new String[] {"mol", "sdf", "mol:V3", "mrv"}) {
            Molecule m = MolImporter.importMol(p.toFormat(f));
            assertEquals(f, "COCN", m.toFormat("smiles"));
            assertEquals(f, 1, m.getSgroupCount());
            // the molfile reader marks the digit as a subscript: CH\s2O
            assertEquals(f, "CH2O", m.getSgroup(0).getSubscript().replace("\\s", ""));
            assertEquals(f, 2, m.getSgroup(0).getAtomCount());
        }
    }

    @Test
    public void badRecordStopsTheRunAndGoesOnWithG() throws Exception {
        String bad = SDF2.replace("  7  7  0", "  7  x  0");
        try {
            convert(bad, "smiles");
            fail();
        } catch (MolFormatException e) {
        }
        String out = convert(bad, "-g", "smiles");
        assertTrue(out, out.startsWith("C[C@H](N)C(=O)[O-]\n"));
        assertTrue(out, out.endsWith("\nF/C=C/Cl\n"));
    }

    @Test
    public void aReusedMoleculeHoldsOnlyTheLastRecord() throws Exception {
        for (String f : new String[] {"mol2", "pdb", "inchi"}) {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(convert(SDF2, f).getBytes("UTF-8")), f);
            Molecule m = new Molecule();
            mi.readMol(m);
            mi.readMol(m);
            assertEquals(f, 7, m.getAtomCount());
        }
    }

    /**
     * A serialized stream gives its molecules also when it is not a file; an object of a class
     * outside the suite is refused before it is built.
     */
    @Test
    public void serializedMoleculesFromAStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(read(SDF).get(0));
        oos.writeObject(new BigInteger("42"));
        oos.close();
        MolImporter mi = new MolImporter(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("ethanolate", mi.read().getName());
        try {
            mi.read();
            fail("a BigInteger was read");
        } catch (InvalidClassException e) {
        }
    }
}
