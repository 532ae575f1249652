package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one model of a Protein Data Bank file (up to ENDMDL or END) into a MacroMolecule.
 * ATOM and HETATM records give the atoms with their residue data; CONECT records give bonds.
 * Bonds that no CONECT record gives (those inside standard residues and between them) are
 * worked out from the coordinates for the ATOM records, or for every atom if the file has
 * no CONECT record or they are omitted. The HEADER, TITLE, COMPND, SOURCE, KEYWDS, EXPDTA,
 * AUTHOR and REVDAT records become the properties pdb.classfication, pdb.idcode, pdb.title,
 * ... that PDBExport writes.
 */
public class PDBReader {

    private MolInputStream input;
    private boolean omitConnect = false;
    private boolean fixBondTypes = true;
    private int hydrogenize = 0;
    /** the last model read: its pdb.* properties that the MacroMolecule does not hold */
    private Molecule last;

    /** Flag of {@link #setHydrogenize(int)}: remove the explicit hydrogens. */
    private static final int REMOVE_H = 16;

    public void setInput(MolInputStream is) {
        input = is;
    }

    /** Ignores the CONECT records: every bond is worked out from the coordinates. */
    public void setOmitConnect(boolean b) {
        omitConnect = b;
    }

    /**
     * Sets whether the bonds worked out from coordinates keep the fixed type ANY (true, the
     * default) or get orders guessed from their lengths (false, the "b" import option).
     */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /**
     * Sets the hydrogen handling: 0 keeps the atoms of the file, a value with the 16 bit
     * removes the explicit hydrogens, other values are the flags of
     * MoleculeGraph.addExplicitHydrogens(int) to add them.
     */
    public void setHydrogenize(int h) {
        hydrogenize = h;
    }

    /**
     * Reads the next model. Returns null at the end of the input.
     */
    public MacroMolecule read() throws IOException, MacroMolecule.BadMoleculeException {
        Molecule mol = new Molecule();
        if (!readMolecule(mol)) {
            return null;
        }
        last = mol;
        return new MacroMolecule(mol);
    }

    /**
     * Copies the macromolecule into the molecule.
     */
    public void convert(MacroMolecule mm, Molecule mol) {
        mol.endReuse(0); // the atoms of a reused molecule go
        mm.toMolecule(mol);
        for (int i = 0; last != null && i < last.getPropertyCount(); i++) {
            String key = last.getPropertyKey(i);
            if (key.startsWith("pdb.") && mol.getProperty(key) == null) {
                mol.setProperty(key, last.getProperty(key));
            }
        }
    }

    /**
     * Reads the records of one model into the molecule. Returns false if the input holds no
     * more atoms.
     */
    boolean readMolecule(Molecule mol) throws IOException, MacroMolecule.BadMoleculeException {
        Map<Integer, MolAtom> serials = new HashMap<Integer, MolAtom>();
        List<int[]> conect = new ArrayList<int[]>();
        Map<String, StringBuffer> texts = new HashMap<String, StringBuffer>();
        List<MolAtom> polymerAtoms = new ArrayList<MolAtom>();
        String line;
        int lineno = 0;
        boolean any = false;
        while ((line = input.readLine()) != null) {
            lineno++;
            String rec = line.length() >= 6 ? line.substring(0, 6) : line;
            if (rec.startsWith("ENDMDL") || rec.trim().equals("END")) {
                if (any) {
                    break;
                }
                continue;
            }
            if (rec.equals("ATOM  ") || rec.equals("HETATM")) {
                MolAtom a = readAtom(line, lineno);
                mol.add(a);
                any = true;
                int serial = parseInt(line, 6, 11, -1);
                if (serial >= 0) {
                    serials.put(serial, a);
                }
                if (rec.equals("ATOM  ")) {
                    polymerAtoms.add(a);
                }
            } else if (rec.equals("CONECT")) {
                int from = parseInt(line, 6, 11, -1);
                for (int c = 11; c + 5 <= Math.min(line.length(), 31); c += 5) {
                    int to = parseInt(line, c, c + 5, -1);
                    if (from >= 0 && to >= 0) {
                        conect.add(new int[] {from, to});
                    }
                }
            } else if (rec.equals("HEADER")) {
                put(texts, "classfication", field(line, 10, 50));
                put(texts, "idcode", field(line, 62, 66));
            } else if (rec.equals("REVDAT")) {
                // kept with its leading blanks: the modification number stands in columns 8-10
                String v = line.length() > 7 ? line.substring(7) : "";
                int e = v.length();
                while (e > 0 && v.charAt(e - 1) == ' ') {
                    e--;
                }
                put(texts, "revdat", v.substring(0, e));
            } else {
                String key = rec.trim().toLowerCase();
                if (key.equals("title") || key.equals("compnd") || key.equals("source")
                        || key.equals("keywds") || key.equals("expdta") || key.equals("author")) {
                    put(texts, key, field(line, 10, 80));
                }
            }
        }
        if (!any) {
            return false;
        }
        for (Map.Entry<String, StringBuffer> e : texts.entrySet()) {
            mol.setProperty("pdb." + e.getKey(), e.getValue().toString());
        }
        StringBuffer compnd = texts.get("compnd");
        if (compnd != null) {
            String c = compnd.toString();
            int k = c.indexOf("MOLECULE:");
            if (k >= 0) {
                String name = c.substring(k + 9);
                int e = name.indexOf(';');
                name = (e >= 0 ? name.substring(0, e) : name).trim();
                int nl = name.indexOf('\n');
                mol.setName(nl >= 0 ? name.substring(0, nl).trim() : name);
            }
        }
        boolean bonded = false;
        if (!omitConnect) {
            for (int[] c : conect) {
                MolAtom a1 = serials.get(c[0]);
                MolAtom a2 = serials.get(c[1]);
                if (a1 == null || a2 == null) {
                    throw new MacroMolecule.BadMoleculeException(
                            "CONECT record refers to a missing atom: " + c[0] + "-" + c[1]);
                }
                if (a1 != a2 && !a1.isBoundTo(a2)) {
                    mol.add(new MolBond(a1, a2, 1));
                }
                bonded = true;
            }
        }
        mol.setDim(3);
        BondsFromCoords bfc = new BondsFromCoords();
        bfc.initParser();
        if (!fixBondTypes) {
            bfc.parseOption("b", 0);
        }
        if (!bonded) {
            bfc.calc(mol);
        } else if (!polymerAtoms.isEmpty()) {
            bondPolymerAtoms(mol, polymerAtoms, bfc);
        }
        mol.valenceCheck();
        if ((hydrogenize & REMOVE_H) != 0) {
            mol.implicitizeHydrogens(hydrogenize & ~REMOVE_H);
        } else if (hydrogenize != 0) {
            mol.addExplicitHydrogens(hydrogenize);
        }
        return true;
    }

    /**
     * Works out the bonds of the ATOM records from their coordinates on a copy of those atoms,
     * and adds the bonds found to the molecule.
     */
    private static void bondPolymerAtoms(Molecule mol, List<MolAtom> atoms, BondsFromCoords bfc) {
        Molecule tmp = new Molecule();
        for (MolAtom a : atoms) {
            MolAtom c = new MolAtom(a.getAtno());
            c.setXYZ(a.getX(), a.getY(), a.getZ());
            tmp.add(c);
        }
        tmp.setDim(3);
        bfc.calc(tmp);
        for (int i = 0; i < tmp.getBondCount(); i++) {
            MolBond b = tmp.getBond(i);
            MolAtom a1 = atoms.get(tmp.indexOf(b.getAtom1()));
            MolAtom a2 = atoms.get(tmp.indexOf(b.getAtom2()));
            if (!a1.isBoundTo(a2)) {
                mol.add(new MolBond(a1, a2, b.getType()));
            }
        }
    }

    /** Builds the atom of an ATOM or HETATM record. */
    private static MolAtom readAtom(String line, int lineno) throws MacroMolecule.BadMoleculeException {
        if (line.length() < 54) {
            throw new MacroMolecule.BadMoleculeException(lineno + ": atom record too short");
        }
        String name = field(line, 12, 16);
        String resName = field(line, 17, 20);
        int resSeq = parseInt(line, 22, 26, 0);
        double x, y, z;
        try {
            x = Double.parseDouble(field(line, 30, 38));
            y = Double.parseDouble(field(line, 38, 46));
            z = Double.parseDouble(field(line, 46, 54));
        } catch (NumberFormatException ex) {
            throw new MacroMolecule.BadMoleculeException(lineno + ": invalid coordinates");
        }
        int atno = 0;
        String el = field(line, 76, 78);
        if (el.length() > 0) {
            atno = MolAtom.numOf(el.length() == 2 ? el.charAt(0) + el.substring(1).toLowerCase() : el);
        }
        if (atno <= 0) {
            atno = elementOfName(line.length() >= 16 ? line.substring(12, 16) : name);
        }
        if (atno <= 0) {
            throw new MacroMolecule.BadMoleculeException(lineno + ": unknown element of atom \"" + name + "\"");
        }
        MolAtom a = new MolAtom(atno);
        a.setXYZ(x, y, z);
        a.setCharge(parseCharge(field(line, 78, 80)));
        int resType = MolAtom.residueTypeOf(resName);
        if (resType > 0) {
            a.setResidueType(resType);
            a.setResidueSeq(resSeq);
            a.setResidueAtomId(ResidueInfo.getAtomId(resType, name));
        }
        return a;
    }

    /**
     * The element of a PDB atom name (columns 13-16): a two-letter symbol starts in column 13,
     * a one-letter symbol in column 14; digits before it (as in "1HB2") are skipped.
     */
    static int elementOfName(String n) {
        String s = n.length() > 4 ? n.substring(0, 4) : n;
        if (s.length() >= 2 && Character.isLetter(s.charAt(0)) && Character.isLetter(s.charAt(1))
                && s.charAt(0) != ' ') {
            int z = MolAtom.numOf(s.charAt(0) + s.substring(1, 2).toLowerCase());
            if (z > 0 && !(s.charAt(0) == 'H' || s.charAt(0) == 'C' || s.charAt(0) == 'N'
                    || s.charAt(0) == 'O')) {
                return z;
            }
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                return MolAtom.numOf(String.valueOf(Character.toUpperCase(c)));
            }
        }
        return 0;
    }

    /** Reads "2+", "1-" or the "+1", "-2" form; anything else is 0. */
    static int parseCharge(String s) {
        if (s.length() != 2) {
            return 0;
        }
        char a = s.charAt(0), b = s.charAt(1);
        if (Character.isDigit(a) && (b == '+' || b == '-')) {
            return (b == '+' ? 1 : -1) * (a - '0');
        }
        if (Character.isDigit(b) && (a == '+' || a == '-')) {
            return (a == '+' ? 1 : -1) * (b - '0');
        }
        return 0;
    }

    private static void put(Map<String, StringBuffer> texts, String key, String v) {
        StringBuffer sb = texts.get(key);
        if (sb == null) {
            texts.put(key, new StringBuffer(v));
        } else {
            sb.append('\n').append(v);
        }
    }

    /** The trimmed text of columns [from, to) (0-based), shorter lines give what they hold. */
    private static String field(String line, int from, int to) {
        if (from >= line.length()) {
            return "";
        }
        return line.substring(from, Math.min(to, line.length())).trim();
    }

    private static int parseInt(String line, int from, int to, int def) {
        String s = field(line, from, to);
        try {
            return s.length() == 0 ? def : Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
