package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The readers of {@link MolImport} for Rxnfiles (V2000 and V3000), RGfiles and the V3000
 * connection table (atom, bond, S-group and R-group blocks).
 * <p>
 * V3000 lines are read with the "M  V30 " prefix removed and continuation lines (ending with
 * '-') joined, into {@link MolImport#currentLine}.
 */
final class MolImportX {
    private static final String V30 = "M  V30 ";

    private MolImportX() {
    }

    /** Checks the valences of the reaction components after reading a reaction. */
    static void reCalcRxn(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            for (int t = 0; t < 3; t++) {
                for (int i = 0; i < rxn.getComponentCount(t); i++) {
                    rxn.getComponent(t, i).valenceCheck();
                }
            }
        }
    }

    /** Clears the molecule and gives it an empty reaction root, with the data fields of the record. */
    private static RxnMolecule initRxn(Molecule mol, String fmt) throws MolFormatException {
        MPropertyContainer props = mol.properties(); // on the old root
        mol.clearForImport(fmt);
        if (mol instanceof RxnMolecule) {
            return (RxnMolecule) mol;
        }
        if (mol instanceof RgMolecule) {
            RxnMolecule rxn = new RxnMolecule();
            ((RgMolecule) mol).setRoot(rxn);
            for (int i = 0; i < props.size(); i++) {
                rxn.properties().set(props.getKey(i), props.get(props.getKey(i)));
            }
            return rxn;
        }
        throw new MolFormatException("Reaction cannot be read into " + mol.getClass().getName());
    }

    /**
     * Reads a V2000 Rxnfile.
     * @return the format flags, or -1 if the input ended
     */
    static int readRxnV2(MolImport mi, Molecule mol) throws MolFormatException, IOException {
        String l = mi.readLine(); // $RXN
        if (l == null) {
            return -1;
        }
        String name = mi.readLine();
        mi.readLine(); // program line
        String comment = mi.readLine();
        l = mi.readLine();
        if (name == null || comment == null || l == null) {
            throw new MolFormatException("Unexpected end of Rxnfile header");
        }
        int nr = parseField(l, 0, 3);
        int np = parseField(l, 3, 6);
        int na = parseField(l, 6, 9);
        RxnMolecule rxn = initRxn(mol, "rxn");
        mol.setName(name);
        rxn.setComment(comment);
        int format = 0;
        boolean first = true;
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
        int[] counts = {nr, np, na};
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < counts[t]; i++) {
                l = first ? mi.readLine() : mi.currentLine;
                first = false;
                if (l == null || !l.startsWith("$MOL")) {
                    throw new MolFormatException("\"$MOL\" expected in Rxnfile");
                }
                Object[] hinfo = mi.readHeader();
                if (hinfo == null) {
                    throw new MolFormatException("Unexpected end of Rxnfile");
                }
                Molecule m = new Molecule();
                int f = mi.readCtab(m, hinfo, null, null, null);
                if (f < 0) {
                    throw new MolFormatException("Unexpected end of Rxnfile");
                }
                if ((f & MolImport.FMT_V3) != 0) {
                    mi.checkEnd();
                    format |= MolImport.FMT_V3;
                }
                rxn.addComponent(m, types[t], true);
            }
        }
        String c = mi.currentLine;
        if (!first && c != null && !c.startsWith("$MOL") && !c.startsWith("$RXN")) {
            mi.molInputStream.putBackLine(); // a line that follows the reaction
        }
        mol.setInputFormat("rxn");
        return format;
    }

    /**
     * Reads a V3000 Rxnfile.
     * @return the format flags, or -1 if the input ended
     */
    static int readRxnV3(MolImport mi, Molecule mol) throws MolFormatException, IOException {
        String l = mi.readLine(); // $RXN V3000
        if (l == null) {
            return -1;
        }
        String name = mi.readLine();
        mi.readLine();
        String comment = mi.readLine();
        if (comment == null) {
            throw new MolFormatException("Unexpected end of Rxnfile header");
        }
        RxnMolecule rxn = initRxn(mol, "rxn:V3");
        mol.setName(name);
        rxn.setComment(comment);
        mi.molfileVersion = 3;
        l = readV3Line(mi);
        if (l == null || !l.startsWith("COUNTS")) {
            throw new MolFormatException("\"M  V30 COUNTS\" expected in Rxnfile");
        }
        while ((l = readV3Line(mi)) != null && !l.startsWith("M  END")) {
            int type;
            if (l.startsWith("BEGIN REACTANT")) {
                type = RxnMolecule.REACTANTS;
            } else if (l.startsWith("BEGIN PRODUCT")) {
                type = RxnMolecule.PRODUCTS;
            } else if (l.startsWith("BEGIN AGENT")) {
                type = RxnMolecule.AGENTS;
            } else {
                continue;
            }
            l = readV3Line(mi);
            while (l != null && l.startsWith("BEGIN CTAB")) {
                Molecule m = new Molecule();
                m.clearForImport("mol:V3");
                readCtabV3Body(mi, m);
                rxn.addComponent(m, type, true);
                l = mi.currentLine;
            }
            if (l == null || !l.startsWith("END ")) {
                throw new MolFormatException("\"M  V30 END\" of the reaction component block expected");
            }
        }
        if (l == null) {
            throw new MolFormatException("Rxnfile does not end with M  END");
        }
        mol.setInputFormat("rxn:V3");
        return MolImport.FMT_V3;
    }

    /**
     * Reads a V2000 RGfile ("$MDL" ... "$END MOL").
     */
    static boolean readRgfV2(MolImport mi, Molecule mol, boolean trySDF)
            throws MolFormatException, IOException {
        String l = mi.readLine(); // $MDL
        if (l == null) {
            return false;
        }
        if (!"$MOL".equals(trim(mi.readLine())) || !"$HDR".equals(trim(mi.readLine()))) {
            throw new MolFormatException("\"$MOL\" and \"$HDR\" expected in RGfile");
        }
        Object[] hinfo = mi.readHeader();
        if (hinfo == null || !"$END HDR".equals(trim(mi.readLine()))
                || !"$CTAB".equals(trim(mi.readLine()))) {
            throw new MolFormatException("Bad RGfile header");
        }
        if (!(mol instanceof RgMolecule)) {
            throw new MolFormatException("RGfile cannot be read into " + mol.getClass().getName());
        }
        RgMolecule rgmol = (RgMolecule) mol;
        Object[] rlogic = new Object[2];
        List rlogicFlags = new ArrayList();
        List rlogicRanges = new ArrayList();
        int format = mi.readCtab(mol, hinfo, rlogic, rlogicFlags, rlogicRanges);
        if (format < 0) {
            return false;
        }
        l = mi.currentLine;
        while (l != null && !l.startsWith("$END MOL")) {
            if (l.startsWith("$RGP")) {
                String s = mi.readLine();
                int rg = Integer.parseInt(trim(s));
                l = mi.readLine();
                while (l != null && l.startsWith("$CTAB")) {
                    Molecule m = new Molecule();
                    Object[] h = {"", new Integer(-1), "", null};
                    if (mi.readCtab(m, h, null, null, null) < 0) {
                        throw new MolFormatException("Unexpected end of RGfile");
                    }
                    rgmol.addRgroup(rg, m);
                    l = mi.currentLine; // $END CTAB
                    if (l != null && l.startsWith("$END CTAB")) {
                        l = mi.readLine();
                    }
                }
                if (l == null || !l.startsWith("$END RGP")) {
                    throw new MolFormatException("\"$END RGP\" expected in RGfile");
                }
            }
            l = mi.readLine();
        }
        if (l == null) {
            throw new MolFormatException("RGfile does not end with \"$END MOL\"");
        }
        for (int i = 0; i < rlogicFlags.size(); i++) {
            int f = ((Integer) rlogicFlags.get(i)).intValue();
            int k = rgmol.findRgroupIndex(f & RgMolecule.RG_ID_MASK);
            if (k >= 0) {
                rgmol.setRlogic(k, f);
                String range = (String) rlogicRanges.get(i);
                if (range != null && range.length() != 0) {
                    rgmol.setRlogicRange(k, range);
                }
            }
        }
        mol.setInputFormat("mol");
        if (mi.readLine() != null) {
            if (trySDF) {
                mi.tryReadingSDF(mol, format & ~MolImport.FMT_V3);
            } else {
                mi.molInputStream.putBackLine();
            }
        }
        return true;
    }

    /**
     * Reads the V3000 connection table; the current line is "M  V30 BEGIN CTAB". At return the
     * current line is the one after "M  V30 END CTAB".
     */
    static void readCtab2V3(MolImport mi, Molecule mol) throws MolFormatException, IOException {
        readCtabV3Body(mi, mol);
    }

    private static void readCtabV3Body(MolImport mi, Molecule mol)
            throws MolFormatException, IOException {
        mi.molfileVersion = 3;
        String l = readV3Line(mi);
        if (l == null || !l.startsWith("COUNTS")) {
            throw new MolFormatException("\"M  V30 COUNTS\" expected");
        }
        String[] c = tokenize(l);
        int na = c.length > 1 ? Integer.parseInt(c[1]) : 0;
        int nb = c.length > 2 ? Integer.parseInt(c[2]) : 0;
        if (c.length > 5) {
            mol.setAbsStereo(!c[5].equals("0"));
        }
        int[] atomIndex = new int[0];
        boolean atomsRead = false;
        while ((l = readV3Line(mi)) != null && !l.startsWith("END CTAB")) {
            if (l.startsWith("BEGIN ATOM")) {
                atomIndex = readAtomBlockV3(mi, mol, na);
                atomsRead = true;
            } else if (l.startsWith("BEGIN BOND")) {
                readBondBlockV3(mi, mol, nb, atomIndex);
            } else if (l.startsWith("BEGIN SGROUP")) {
                readSgroupBlockV3(mi, mol, atomIndex);
            } else if (l.startsWith("BEGIN ")) {
                skipBlock(mi, l.substring(6).trim());
            }
        }
        if (l == null) {
            throw new MolFormatException("\"M  V30 END CTAB\" expected");
        }
        if (!atomsRead) {
            mol.endReuse(0);
        }
        readV3Line(mi);
    }

    private static void skipBlock(MolImport mi, String name) throws MolFormatException, IOException {
        String l;
        while ((l = readV3Line(mi)) != null && !l.startsWith("END " + name)) {
        }
        if (l == null) {
            throw new MolFormatException("\"M  V30 END " + name + "\" expected");
        }
    }

    /**
     * Reads an "M  LOG" line (V2000, the current line) or the "RLOGIC" line of an R-group
     * block (V3000) into <code>rlogic</code>: the R-logic flags (R-group ID, the "then" R-group,
     * rest H) as Integer and the occurrence range.
     * @param r1 the R-group ID of a V3000 block
     */
    static void readRlogicLine(MolImport mi, int r1, boolean v3, Object[] rlogic)
            throws MolFormatException, IOException {
        int rg, then, resth;
        String range;
        if (v3) {
            String[] t = tokenize(mi.currentLine);
            rg = r1;
            then = t.length > 1 ? Integer.parseInt(t[1]) : 0;
            resth = t.length > 2 ? Integer.parseInt(t[2]) : 0;
            range = t.length > 3 ? unquote(t[3]) : "";
        } else {
            mi.currentColumn = 6;
            mi.atoiV2(3);
            rg = mi.atoiV2(4);
            then = mi.atoiV2(4);
            resth = mi.atoiV2(4);
            String l = mi.currentLine;
            range = mi.currentColumn < l.length() ? l.substring(mi.currentColumn).trim() : "";
        }
        int f = rg & RgMolecule.RG_ID_MASK;
        if (then > 0) {
            f |= RgMolecule.RG_ID2_FLAG | ((then << RgMolecule.RG_ID2_OFF) & RgMolecule.RG_ID2_MASK);
        }
        if (resth != 0) {
            f |= RgMolecule.RG_RESTH;
        }
        rlogic[0] = new Integer(f);
        rlogic[1] = range;
    }

    /**
     * Reads the V3000 atom block up to "END ATOM".
     * @return the atom positions by atom index of the file (-1 where there is no atom)
     */
    static int[] readAtomBlockV3(MolImport mi, Molecule mol, int na)
            throws MolFormatException, IOException, NumberFormatException {
        int[] index = new int[na + 1];
        java.util.Arrays.fill(index, -1);
        boolean allInOrigin = true;
        String l;
        int k = 0;
        while ((l = readV3Line(mi)) != null && !l.startsWith("END ATOM")) {
            String[] t = tokenize(l);
            if (t.length < 6) {
                throw new MolFormatException("Line too short in V3000 atom block");
            }
            int id = Integer.parseInt(t[0]);
            if (id >= index.length) {
                int[] x = new int[id + 1];
                java.util.Arrays.fill(x, -1);
                System.arraycopy(index, 0, x, 0, index.length);
                index = x;
            }
            index[id] = k;
            String sym = t[1];
            int[] list = null;
            boolean notList = false;
            if (sym.startsWith("NOT[") || sym.startsWith("[")) {
                notList = sym.startsWith("NOT");
                String s = sym.substring(sym.indexOf('[') + 1, sym.length() - 1);
                String[] e = s.split(",");
                list = new int[e.length];
                for (int i = 0; i < e.length; i++) {
                    list[i] = MolAtom.numOf(e[i].trim());
                }
                sym = "L";
            } else if (sym.startsWith("\"") && sym.endsWith("\"") && sym.length() > 1) {
                sym = sym.substring(1, sym.length() - 1);
            }
            int atno = MolAtom.numOf(sym);
            if (atno == 0 && sym.length() > 0) {
                atno = MolAtom.numOf(sym.substring(0, 1).toUpperCase() + sym.substring(1).toLowerCase());
            }
            MolAtom a = mol.reuseAtom(atno == 0 ? 117 : atno, k);
            if (atno == 0) {
                a.setAliasstr(MolImport.convertMDL2Short(sym));
            }
            if (list != null) {
                if (notList) {
                    a.setAtno(238);
                }
                a.setList(list);
            }
            double x = Double.parseDouble(t[2]);
            double y = Double.parseDouble(t[3]);
            double z = Double.parseDouble(t[4]);
            a.setXYZ(x, y, z);
            boolean inOrigin = x > -5e-05 && x < 5e-05 && y > -5e-05 && y < 5e-05;
            if (z < -5e-05 || z > 5e-05) {
                mol.setDim(3);
                inOrigin = false;
            }
            allInOrigin &= inOrigin;
            a.setAtomMap(Math.max(Integer.parseInt(t[5]), 0));
            a.setCharge(0);
            for (int i = 6; i < t.length; i++) {
                int eq = t[i].indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = t[i].substring(0, eq);
                String v = t[i].substring(eq + 1);
                if (key.equals("CHG")) {
                    a.setCharge(Integer.parseInt(v));
                } else if (key.equals("RAD")) {
                    MolImport.setRadical(a, Integer.parseInt(v));
                } else if (key.equals("MASS")) {
                    a.setMassno((int) Math.round(Double.parseDouble(v)));
                } else if (key.equals("CFG")) {
                    int p = Integer.parseInt(v);
                    a.setFlags(p == 1 ? StereoConstants.PARITY_ODD : (p == 2 ? StereoConstants.PARITY_EVEN : 0), StereoConstants.PARITY_MASK);
                } else if (key.equals("HCOUNT")) {
                    int h = Integer.parseInt(v);
                    if (h != 0) {
                        a.setImplicitHcount(h < 0 ? 0 : h);
                    }
                } else if (key.equals("VAL")) {
                    int val = Integer.parseInt(v);
                    a.setValenceProp(val == -1 ? 0 : val);
                } else if (key.equals("RGROUPS")) {
                    String[] r = tokenize(unparen(v));
                    if (r.length > 1) {
                        a.setRgroup(Integer.parseInt(r[1]));
                    }
                } else if (key.equals("ATTCHPT")) {
                    int ap = Integer.parseInt(v);
                    a.setAttach(ap == -1 ? 3 : ap);
                } else if (key.equals("SUBST") || key.equals("RBCNT")) {
                    int q = Integer.parseInt(v);
                    if (q != 0) {
                        a.setQProp(key.equals("SUBST") ? "s" : "rb", q == -1 ? 0 : q);
                    }
                } else if (key.equals("UNSAT")) {
                    int q = Integer.parseInt(v);
                    if (q != 0) {
                        a.setQProp("u", q);
                    }
                } else if (key.equals("RXNSTEREO") || key.equals("INVRET")) {
                    a.setReactionStereo(Integer.parseInt(v));
                }
            }
            ++k;
        }
        if (l == null) {
            throw new MolFormatException("\"M  V30 END ATOM\" expected");
        }
        mol.endReuse(k);
        if (k > 0) {
            if (allInOrigin) {
                mol.setDim(0);
            } else if (mol.getDim() < 2) {
                mol.setDim(2);
            }
        }
        return index;
    }

    /**
     * Reads the V3000 bond block up to "END BOND".
     * @param atomIndex the atom positions by file index
     */
    static void readBondBlockV3(MolImport mi, Molecule mol, int nb, int[] atomIndex)
            throws MolFormatException, IOException, NumberFormatException {
        String l;
        while ((l = readV3Line(mi)) != null && !l.startsWith("END BOND")) {
            String[] t = tokenize(l);
            if (t.length < 4) {
                throw new MolFormatException("Line too short in V3000 bond block");
            }
            int type = Integer.parseInt(t[1]);
            if (type == 8) {
                type = 0;
            } else if (type < 1 || type > 10) {
                throw new MolFormatException("Bad bond type " + type);
            }
            MolAtom a1 = atomOf(mol, atomIndex, t[2]);
            MolAtom a2 = atomOf(mol, atomIndex, t[3]);
            int f = type;
            for (int i = 4; i < t.length; i++) {
                int eq = t[i].indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = t[i].substring(0, eq);
                int v = Integer.parseInt(t[i].substring(eq + 1));
                if (key.equals("CFG")) {
                    if (v == 1) {
                        f |= MolBond.UP;
                    } else if (v == 3) {
                        f |= MolBond.DOWN;
                    } else if (v == 2) {
                        f |= type == 2 ? 192 : MolBond.WAVY;
                    }
                } else if (key.equals("TOPO")) {
                    f |= v == 1 ? MolBond.TOPOLOGY_RING : (v == 2 ? MolBond.TOPOLOGY_CHAIN : 0);
                } else if (key.equals("RXCTR")) {
                    f |= mi.parseReactingCenterBlock(v);
                } else if (key.equals("STBOX") && v != 0 && type == 2) {
                    f |= MolBond.STEREO2_CARE;
                }
            }
            if (!a1.isBoundTo(a2)) {
                mol.add(new MolBond(a1, a2, f));
            }
        }
        if (l == null) {
            throw new MolFormatException("\"M  V30 END BOND\" expected");
        }
    }

    private static MolAtom atomOf(Molecule mol, int[] atomIndex, String s) throws MolFormatException {
        int i = Integer.parseInt(s);
        if (i < 1 || i >= atomIndex.length || atomIndex[i] < 0) {
            throw new MolFormatException("Invalid atom index " + s + " in bond definition");
        }
        return mol.getAtom(atomIndex[i]);
    }

    /**
     * Reads the V3000 S-group block: the type, atoms, label (subscript), connectivity, multiplier
     * and data field of each S-group.
     */
    private static void readSgroupBlockV3(MolImport mi, Molecule mol, int[] atomIndex)
            throws MolFormatException, IOException {
        String l;
        List<Sgroup> sgs = new ArrayList<Sgroup>();
        List<Integer> ids = new ArrayList<Integer>();
        List<Integer> parents = new ArrayList<Integer>();
        while ((l = readV3Line(mi)) != null && !l.startsWith("END SGROUP")) {
            String[] t = tokenize(l);
            if (t.length < 3) {
                throw new MolFormatException("Line too short in V3000 S-group block");
            }
            Integer type = MolfileUtil.getSgroupType(t[1]);
            if (type == null) {
                throw new MolFormatException("Unknown S-group type \"" + t[1] + "\"");
            }
            Sgroup sg = mi.createSgroup(mol, type.intValue());
            int parent = 0;
            String fieldData = null;
            for (int i = 3; i < t.length; i++) {
                int eq = t[i].indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = t[i].substring(0, eq);
                String v = t[i].substring(eq + 1);
                if (key.equals("ATOMS") || key.equals("PATOMS")) {
                    String[] a = tokenize(unparen(v));
                    for (int j = 1; j < a.length; j++) {
                        MolAtom atom = atomOf(mol, atomIndex, a[j]);
                        if (key.equals("ATOMS")) {
                            mol.setSgroupParent(atom, sg, true);
                        } else if (sg instanceof MultipleSgroup) {
                            ((MultipleSgroup) sg).setRepeatingUnitAtom(atom, true);
                        }
                    }
                } else if (key.equals("LABEL")) {
                    MolImport.setSgroupSubscript(sg, unquote(v));
                } else if (key.equals("MULT")) {
                    sg.setSubscript(unquote(v));
                } else if (key.equals("CONNECT")) {
                    sg.setConnectivity(MolImport.readSgroupConnectivity(v));
                } else if (key.equals("SUBTYPE")) {
                    Integer st = MolImport.readSubtype(v);
                    if (st != null) {
                        sg.setSubType(st.intValue());
                    }
                } else if (key.equals("PARENT")) {
                    parent = Integer.parseInt(v);
                } else if (key.equals("FIELDNAME") && sg instanceof DataSgroup) {
                    ((DataSgroup) sg).setFieldName(unquote(v));
                } else if (key.equals("FIELDDATA")) {
                    fieldData = fieldData == null ? unquote(v) : fieldData + "\n" + unquote(v);
                } else if (key.equals("FIELDDISP") && sg instanceof DataSgroup) {
                    mi.readSDDValue((DataSgroup) sg, unquote(v));
                }
            }
            if (fieldData != null && sg instanceof DataSgroup) {
                String[] dl = fieldData.split("\n");
                for (int j = 0; j < dl.length; j++) {
                    ((DataSgroup) sg).addDataLine(dl[j]);
                }
            }
            sgs.add(sg);
            ids.add(new Integer(t[0]));
            parents.add(new Integer(parent));
        }
        if (l == null) {
            throw new MolFormatException("\"M  V30 END SGROUP\" expected");
        }
        for (int i = 0; i < sgs.size(); i++) {
            int p = parents.get(i).intValue();
            if (p != 0) {
                int k = ids.indexOf(new Integer(p));
                if (k >= 0) {
                    sgs.get(k).addChildSgroup(sgs.get(i));
                }
            }
        }
        for (int i = 0; i < sgs.size(); i++) {
            Sgroup sg = sgs.get(i);
            if (sg.getParentSgroup() == null) {
                MolImport.setResidues(sg, i);
            }
            mi.correctSgroup(sg);
        }
    }

    /**
     * Corrects a multiple S-group after reading: its subscript is the multiplier.
     */
    static void correctMUL(MultipleSgroup sg) {
        String s = sg.getSubscript();
        try {
            sg.setMultiplier(Integer.parseInt(s.trim()));
        } catch (NumberFormatException ex) {
            // not a number: the subscript stays as it is
        }
    }

    /**
     * Reads a V3000 R-group block; the current line is "BEGIN RGROUP n". At return the current
     * line is the one after "END RGROUP".
     */
    static void readRgroupBlockV3(MolImport mi, RgMolecule mol) throws MolFormatException, IOException {
        String[] t = tokenize(mi.currentLine);
        int rg = Integer.parseInt(t[2]);
        Object[] rlogic = null;
        String l = readV3Line(mi);
        while (l != null && !l.startsWith("END RGROUP")) {
            if (l.startsWith("RLOGIC")) {
                rlogic = new Object[2];
                readRlogicLine(mi, rg, true, rlogic);
                l = readV3Line(mi);
            } else if (l.startsWith("BEGIN CTAB")) {
                Molecule m = new Molecule();
                m.clearForImport("mol:V3");
                readCtabV3Body(mi, m);
                mol.addRgroup(rg, m);
                l = mi.currentLine;
            } else {
                l = readV3Line(mi);
            }
        }
        if (l == null) {
            throw new MolFormatException("\"M  V30 END RGROUP\" expected");
        }
        if (rlogic != null) {
            int k = mol.findRgroupIndex(rg);
            if (k >= 0) {
                mol.setRlogic(k, ((Integer) rlogic[0]).intValue());
                String range = (String) rlogic[1];
                if (range.length() != 0) {
                    mol.setRlogicRange(k, range);
                }
            }
        }
        readV3Line(mi);
    }

    /**
     * Reads the next line into the current line of the reader. A V3000 line loses its
     * "M  V30 " prefix and is joined with its continuation lines.
     */
    private static String readV3Line(MolImport mi) throws IOException {
        String l = mi.readLine();
        if (l == null || !l.startsWith(V30)) {
            return l;
        }
        StringBuffer sb = new StringBuffer(l.substring(V30.length()));
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
            sb.setLength(sb.length() - 1);
            String c = mi.molInputStream.readLine();
            if (c == null) {
                break;
            }
            sb.append(c.startsWith(V30) ? c.substring(V30.length()) : c);
        }
        mi.currentLine = sb.toString();
        mi.currentColumn = 0;
        return mi.currentLine;
    }

    /**
     * Splits a V3000 line into words; parenthesized lists and quoted strings stay in one word.
     */
    static String[] tokenize(String l) {
        List<String> words = new ArrayList<String>();
        int n = l.length();
        int i = 0;
        while (i < n) {
            while (i < n && l.charAt(i) == ' ') {
                i++;
            }
            if (i >= n) {
                break;
            }
            int j = i;
            int depth = 0;
            boolean quoted = false;
            while (j < n) {
                char c = l.charAt(j);
                if (c == '"') {
                    if (quoted && j + 1 < n && l.charAt(j + 1) == '"') {
                        j += 2;
                        continue;
                    }
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')') {
                    depth--;
                } else if (c == ' ' && !quoted && depth <= 0) {
                    break;
                }
                j++;
            }
            words.add(l.substring(i, j));
            i = j;
        }
        return words.toArray(new String[words.size()]);
    }

    private static String unparen(String s) {
        if (s.startsWith("(") && s.endsWith(")")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s;
    }

    private static int parseField(String l, int b, int e) {
        if (l.length() <= b) {
            return 0;
        }
        String s = l.substring(b, Math.min(e, l.length())).trim();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    private static String trim(String s) {
        return s != null ? s.trim() : null;
    }
}
