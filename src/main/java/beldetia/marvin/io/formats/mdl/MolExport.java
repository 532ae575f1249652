package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MdlCompressor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes molecules in the MDL formats read by {@link MolImport}: Molfile, RGfile and Rxnfile
 * (V2000, or V3000 with the "V3" option or when a count does not fit in 3 digits), SDfile and
 * RDfile, and the compressed forms (csmol, csrxn, cssdf, csrdf, through {@link MdlCompressor}).
 * <p>
 * V2000 2D coordinates are written scaled so that a 1.54 bond becomes 0.825 long (the "b" option
 * sets another length); the reader scales them back. V3000 and 3D coordinates are not scaled.
 */
public class MolExport extends MolExportModule {
    /** The largest count that the V2000 format can hold. */
    static final int V2_MAX_COUNT = 999;
    private static final double DEFAULT_BLEN = 0.825;

    private boolean sdf;
    private boolean rdf;
    private boolean compressed;
    private boolean forceV3;
    /** The superatom groups that were contracted in the molecule being written. */
    private List<Sgroup> contracted = new ArrayList<Sgroup>();
    private double blen;

    public MolExport() {
    }

    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        String fmt = fmtopts;
        int i = fmt != null ? fmt.indexOf(':') : -1;
        if (i >= 0) {
            fmt = fmt.substring(0, i);
        }
        fmt = fmt != null ? fmt.toLowerCase(Locale.ENGLISH) : "mol";
        compressed = fmt.startsWith("cs");
        if (compressed) {
            fmt = fmt.substring(2);
        }
        sdf = fmt.equals("sdf");
        rdf = fmt.equals("rdf");
        forceV3 = false;
        blen = DEFAULT_BLEN;
        super.open(fmtopts, props);
        if (rdf) {
            return "$RDFILE 1\n$DATM    " + date("MM/dd/yy HH:mm") + "\n";
        }
        return null;
    }

    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        int j;
        if ((j = nextOpt(opts, i, "V3")) > i) {
            forceV3 = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "V2")) > i) {
            forceV3 = false;
            return j;
        }
        if (opts.charAt(i) == 'b') {
            for (j = i + 1; j < opts.length(); j++) {
                char c = opts.charAt(j);
                if ((c < '0' || c > '9') && c != '.') {
                    break;
                }
            }
            try {
                blen = Double.parseDouble(opts.substring(i + 1, j));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid bond length in option \""
                        + opts.substring(i, j) + "\"");
            }
            return j;
        }
        return i;
    }

    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol, false);
        StringBuffer sb = new StringBuffer();
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        boolean v3 = forceV3 || needsV3(m);
        if (rdf) {
            sb.append(rxn != null ? "$RFMT\n" : "$MFMT\n");
        }
        if (rxn != null) {
            if (sdf) {
                throw new MolExportException("Cannot write a reaction in SDfile format,"
                        + " use the rxn or rdf format");
            }
            if (v3) {
                appendRxnV3(sb, rxn, m);
            } else {
                appendRxnV2(sb, rxn, m);
            }
        } else if (m instanceof RgMolecule && ((RgMolecule) m).getRgroupCount() != 0) {
            if (v3) {
                appendRgfV3(sb, (RgMolecule) m);
            } else {
                appendRgfV2(sb, (RgMolecule) m);
            }
        } else {
            Molecule root = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
            appendHeader(sb, m, root.getDim());
            appendCtab(sb, root, v3, null);
            sb.append("M  END\n");
        }
        if (sdf) {
            appendSDFields(sb, mol);
            sb.append("$$$$\n");
        } else if (rdf) {
            appendRDFields(sb, mol);
        }
        String s = sb.toString();
        if (compressed && !v3) {
            try {
                s = MdlCompressor.convert(s, MdlCompressor.COMPRESS);
            } catch (IOException ex) {
                throw new MolExportException(ex.getMessage());
            }
        }
        return s;
    }

    /**
     * Tells whether the molecule needs the V3000 format: a molecule, R-group member or reaction
     * component has more atoms or bonds than V2000 can count.
     */
    static boolean needsV3(Molecule m) {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null) {
            for (int t = 0; t < 3; t++) {
                for (int i = 0; i < rxn.getComponentCount(t); i++) {
                    if (needsV3(rxn.getComponent(t, i))) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    if (needsV3(rg.getRgroupMember(i, j))) {
                        return true;
                    }
                }
            }
            m = rg.getRoot();
        }
        return m.getAtomCount() > V2_MAX_COUNT || m.getBondCount() > V2_MAX_COUNT;
    }

    // ---------------------------------------------------------------- headers and fields

    private static String date(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /** The three header lines of a molfile: name, program/date/dimension line, comment. */
    private void appendHeader(StringBuffer sb, Molecule m, int dim) {
        sb.append(oneLine(m.getName())).append('\n');
        sb.append("  Beldetia").append(date("MMddyyHHmm"));
        sb.append(dim == 3 ? "3D" : "2D").append('\n');
        sb.append(oneLine(m.getComment())).append('\n');
    }

    private static String oneLine(String s) {
        if (s == null) {
            return "";
        }
        int i = s.indexOf('\n');
        s = i >= 0 ? s.substring(0, i) : s;
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    private void appendSDFields(StringBuffer sb, Molecule mol) {
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = mol.getPropertyKey(i);
            String v = mol.getProperty(key);
            if (v == null) {
                continue;
            }
            sb.append(">  <").append(key).append(">\n");
            // an empty value has no line; a blank line would end the value
            String[] lines = v.length() == 0 ? new String[0] : v.split("\n", -1);
            for (int j = 0; j < lines.length; j++) {
                sb.append(lines[j].length() == 0 ? " " : lines[j]).append('\n');
            }
            sb.append('\n');
        }
    }

    private void appendRDFields(StringBuffer sb, Molecule mol) {
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = mol.getPropertyKey(i);
            String v = mol.getProperty(key);
            if (v == null) {
                continue;
            }
            sb.append("$DTYPE ").append(key).append('\n');
            sb.append("$DATUM ").append(v).append('\n');
        }
    }

    // ---------------------------------------------------------------- reactions

    private double scaleOf(Molecule m, int dim, boolean v3) {
        return (!v3 && dim == 2) ? blen / 1.54 : 1.0;
    }

    private static final int[] RXN_TYPES = {
        RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS
    };

    private void appendRxnV2(StringBuffer sb, RxnMolecule rxn, Molecule m) {
        sb.append("$RXN\n");
        sb.append(oneLine(m.getName())).append('\n');
        sb.append("  Beldetia ").append(date("MMddyyHHmm")).append('\n');
        sb.append(oneLine(rxn.getComment())).append('\n');
        sb.append(pad(rxn.getReactantCount(), 3)).append(pad(rxn.getProductCount(), 3));
        if (rxn.getAgentCount() != 0) {
            sb.append(pad(rxn.getAgentCount(), 3));
        }
        sb.append('\n');
        double scale = scaleOf(rxn, rxn.getDim(), false);
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < rxn.getComponentCount(RXN_TYPES[t]); i++) {
                Molecule c = expandContracted(rxn.getComponent(RXN_TYPES[t], i));
                sb.append("$MOL\n");
                appendHeader(sb, c, rxn.getDim());
                appendCtabV2(sb, c, scale, null);
                sb.append("M  END\n");
            }
        }
    }

    private void appendRxnV3(StringBuffer sb, RxnMolecule rxn, Molecule m) {
        sb.append("$RXN V3000\n");
        sb.append(oneLine(m.getName())).append('\n');
        sb.append("  Beldetia ").append(date("MMddyyHHmm")).append('\n');
        sb.append(oneLine(rxn.getComment())).append('\n');
        String counts = "COUNTS " + rxn.getReactantCount() + " " + rxn.getProductCount();
        if (rxn.getAgentCount() != 0) {
            counts += " " + rxn.getAgentCount();
        }
        v30(sb, counts);
        String[] names = {"REACTANT", "PRODUCT", "AGENT"};
        for (int t = 0; t < 3; t++) {
            int n = rxn.getComponentCount(RXN_TYPES[t]);
            if (n == 0 && t == 2) {
                continue;
            }
            v30(sb, "BEGIN " + names[t]);
            for (int i = 0; i < n; i++) {
                appendCtabV3(sb, expandContracted(rxn.getComponent(RXN_TYPES[t], i)));
            }
            v30(sb, "END " + names[t]);
        }
        sb.append("M  END\n");
    }

    // ---------------------------------------------------------------- R-group files

    private void appendRgfV2(StringBuffer sb, RgMolecule rg) {
        Molecule root = rg.getRoot();
        int dim = rg.getDim();
        double scale = scaleOf(rg, dim, false);
        sb.append("$MDL  REV  1\n$MOL\n$HDR\n");
        appendHeader(sb, rg, dim);
        sb.append("$END HDR\n$CTAB\n");
        appendCtabV2(sb, expandContracted(root), scale, rg);
        sb.append("M  END\n$END CTAB\n");
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            sb.append("$RGP\n").append(pad(rg.getRgroupId(i), 4)).append('\n');
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                sb.append("$CTAB\n");
                appendCtabV2(sb, expandContracted(rg.getRgroupMember(i, j)), scale, null);
                sb.append("M  END\n$END CTAB\n");
            }
            sb.append("$END RGP\n");
        }
        sb.append("$END MOL\n");
    }

    private void appendRgfV3(StringBuffer sb, RgMolecule rg) {
        appendHeader(sb, rg, rg.getDim());
        sb.append("  0  0  0     0  0            999 V3000\n");
        appendCtabV3(sb, expandContracted(rg.getRoot()));
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            int id = rg.getRgroupId(i);
            v30(sb, "BEGIN RGROUP " + id);
            int f = rg.getRlogic(i);
            String range = rg.getRlogicRange(i);
            int then = (f & RgMolecule.RG_ID2_FLAG) != 0
                    ? (f & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF : 0;
            v30(sb, "RLOGIC " + then + " " + ((f & RgMolecule.RG_RESTH) != 0 ? 1 : 0) + " \""
                    + (range != null ? range : "") + "\"");
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                appendCtabV3(sb, expandContracted(rg.getRgroupMember(i, j)));
            }
            v30(sb, "END RGROUP");
        }
        sb.append("M  END\n");
    }

    // ---------------------------------------------------------------- connection tables

    /**
     * Appends the counts line and the connection table of a molecule (not the "M  END" line).
     */
    private void appendCtab(StringBuffer sb, Molecule m, boolean v3, RgMolecule rg) {
        m = expandContracted(m);
        if (v3) {
            sb.append("  0  0  0     0  0            999 V3000\n");
            appendCtabV3(sb, m);
        } else {
            appendCtabV2(sb, m, scaleOf(m, m.getDim(), false), rg);
        }
    }

    /**
     * A contracted superatom group is written with its atoms, as molfiles hold them, and without
     * "M  SDS EXP": returns a copy with those groups expanded and listed in contracted.
     */
    private Molecule expandContracted(Molecule m) {
        contracted = new ArrayList<Sgroup>();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof SuperatomSgroup && !((Expandable) sg).isExpanded()) {
                if (contracted.isEmpty()) {
                    m = (Molecule) m.clone();
                    sg = m.getSgroup(i);
                }
                contracted.add(sg);
            }
        }
        for (int i = 0; i < contracted.size(); i++) {
            ((Expandable) contracted.get(i)).expand(2);
        }
        return m;
    }

    /** The MDL charge code of the atom block: 1-3 for +3..+1, 5-7 for -1..-3. */
    static int chargeCode(int charge) {
        return (charge == 0 || charge < -3 || charge > 3) ? 0 : 4 - charge;
    }

    /** The MDL radical code: 1 singlet, 2 doublet, 3 triplet. */
    static int radicalCode(int r) {
        switch (r) {
        case 0: return 0;
        case 6: return 1;
        case 1: return 2;
        case 10: return 3;
        default: return r >> 14;
        }
    }

    /** The MDL bond stereo code of the bond flags. */
    static int bondStereoCode(int f) {
        switch (f & 0xF0) {
        case MolBond.UP: return 1;
        case MolBond.DOWN: return 6;
        case MolBond.WAVY: return 4;
        case 192: return 3;
        default: return 0;
        }
    }

    /** The MDL reacting center code of the bond flags. */
    static int reactingCenterCode(int f) {
        switch ((f >> 26) & 7) {
        case 1: return 1;
        case 2: return 4;
        case 3: return 8;
        case 4: return 12;
        case 5: return -1;
        case 6: return 2;
        default: return 0;
        }
    }

    private static int parityCode(MolAtom a) {
        int p = a.getFlags() & StereoConstants.PARITY_MASK;
        return p == StereoConstants.PARITY_ODD ? 1 : (p == StereoConstants.PARITY_EVEN ? 2 : 0);
    }

    /** The symbol written for the atom, null for an atom that needs an alias line. */
    private static String symbolOf(MolAtom a) {
        int z = a.getAtno();
        if (z == 117) {
            // an unknown symbol of up to 3 characters is read back as such
            String alias = a.getAliasstr();
            return (alias != null && alias.length() > 0 && alias.length() <= 3
                    && alias.indexOf(' ') < 0 && MolAtom.numOf(alias) == 0) ? alias : null;
        }
        if (a.getRgroup() != 0 || "R".equals(a.getSymbol())) {
            return "R#";
        }
        if (a.getList() != null) {
            return "L";
        }
        String s = a.getSymbol();
        return (s == null || s.length() == 0 || s.length() > 3) ? null : s;
    }

    private void appendCtabV2(StringBuffer sb, Molecule m, double scale, RgMolecule rg) {
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        sb.append(pad(na, 3)).append(pad(nb, 3)).append("  0  0")
                .append(pad(m.isAbsStereo() ? 1 : 0, 3))
                .append("  0  0  0  0  0999 V2000\n");
        List<String> props = new ArrayList<String>();
        List<int[]> chg = new ArrayList<int[]>();
        List<int[]> rad = new ArrayList<int[]>();
        List<int[]> iso = new ArrayList<int[]>();
        List<int[]> rgp = new ArrayList<int[]>();
        List<int[]> apo = new ArrayList<int[]>();
        List<int[]> sub = new ArrayList<int[]>();
        List<int[]> rbc = new ArrayList<int[]>();
        List<int[]> uns = new ArrayList<int[]>();
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            String sym = symbolOf(a);
            appendCoord(sb, a.getX() * scale);
            appendCoord(sb, a.getY() * scale);
            appendCoord(sb, a.getZ() * scale);
            sb.append(' ');
            String s = sym != null ? sym : "A";
            sb.append(s).append("   ".substring(s.length()));
            sb.append(" 0");
            sb.append(pad(chargeCode(a.getCharge()), 3));
            sb.append(pad(parityCode(a), 3));
            sb.append(pad(isImplicitHcountImportant(a) ? a.getImplicitHcount() + 1 : 0, 3));
            sb.append("  0");
            int v = a.getValenceProp();
            sb.append(pad(v < 0 ? 0 : (v == 0 ? 15 : v), 3));
            sb.append("  0  0  0");
            sb.append(pad(a.getAtomMap(), 3));
            sb.append(pad(a.getReactionStereo(), 3));
            sb.append("  0\n");
            if (a.getCharge() != 0) {
                chg.add(new int[] {i + 1, a.getCharge()});
            }
            if (radicalCode(a.getRadical()) != 0) {
                rad.add(new int[] {i + 1, radicalCode(a.getRadical())});
            }
            if (a.getMassno() != 0) {
                iso.add(new int[] {i + 1, a.getMassno()});
            }
            if ("R#".equals(sym) && a.getRgroup() != 0) {
                rgp.add(new int[] {i + 1, a.getRgroup()});
            }
            if (a.getAttach() != 0) {
                apo.add(new int[] {i + 1, a.getAttach()});
            }
            if (sym == null) {
                String alias = a.getAliasstr();
                props.add("A  " + pad(i + 1, 3) + "\n" + (alias != null ? alias : a.getSymbol()));
            }
            String label = a.getExtraLabel();
            if (label != null && label.length() != 0) {
                props.add("V  " + pad(i + 1, 3) + " " + label);
            }
            int s1 = a.getQPropAsInt("s");
            if (s1 >= 0) {
                sub.add(new int[] {i + 1, s1 == 0 ? -1 : s1});
            }
            int rb = a.getQPropAsInt("rb");
            if (rb >= 0) {
                rbc.add(new int[] {i + 1, rb == 0 ? -1 : rb});
            }
            int u = a.getQPropAsInt("u");
            if (u > 0) {
                uns.add(new int[] {i + 1, u});
            }
            if (a.getMaxRepetitions() > 1) {
                StringBuffer l = new StringBuffer("M  LIN  1");
                l.append(pad(i + 1, 4)).append(pad(a.getMaxRepetitions(), 4));
                for (int k = 0; k < 2; k++) {
                    int o = a.getLinkNodeOuterAtom(k);
                    l.append(pad(o >= 0 ? m.indexOf(a.getLigand(o)) + 1 : 0, 4));
                }
                props.add(l.toString());
            }
            int[] list = a.getList();
            if (list != null) {
                StringBuffer l = new StringBuffer("M  ALS");
                l.append(pad(i + 1, 4)).append(pad(list.length, 3));
                l.append(a.getAtno() == 238 ? " T " : " F ");
                for (int k = 0; k < list.length; k++) {
                    String e = MolAtom.symbolOf(list[k]);
                    l.append(e).append("    ".substring(Math.min(e.length(), 4)));
                }
                props.add(l.toString());
            }
        }
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            int f = b.getFlags();
            int type = b.getType();
            sb.append(pad(m.indexOf(b.getAtom1()) + 1, 3));
            sb.append(pad(m.indexOf(b.getAtom2()) + 1, 3));
            sb.append(pad(type == 0 ? 8 : (type > 8 ? 1 : type), 3));
            sb.append(pad(bondStereoCode(f), 3));
            sb.append("  0");
            sb.append(pad((f & MolBond.TOPOLOGY_RING) != 0 ? 1 : ((f & MolBond.TOPOLOGY_CHAIN) != 0 ? 2 : 0), 3));
            sb.append(pad(reactingCenterCode(f), 3));
            sb.append('\n');
        }
        appendPairs(sb, "M  CHG", chg);
        appendPairs(sb, "M  RAD", rad);
        appendPairs(sb, "M  ISO", iso);
        appendPairs(sb, "M  RGP", rgp);
        appendPairs(sb, "M  APO", apo);
        appendPairs(sb, "M  SUB", sub);
        appendPairs(sb, "M  RBC", rbc);
        appendPairs(sb, "M  UNS", uns);
        for (int i = 0; i < props.size(); i++) {
            sb.append(props.get(i)).append('\n');
        }
        if (rg != null) {
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                int f = rg.getRlogic(i);
                int then = (f & RgMolecule.RG_ID2_FLAG) != 0
                        ? (f & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF : 0;
                String range = rg.getRlogicRange(i);
                sb.append("M  LOG  1").append(pad(rg.getRgroupId(i), 4)).append(pad(then, 4))
                        .append(pad((f & RgMolecule.RG_RESTH) != 0 ? 1 : 0, 4)).append("   ")
                        .append(range != null ? range : "").append('\n');
            }
        }
        appendSgroupsV2(sb, m);
    }

    private static void appendPairs(StringBuffer sb, String tag, List<int[]> l) {
        for (int i = 0; i < l.size(); i += 8) {
            int n = Math.min(8, l.size() - i);
            sb.append(tag).append(pad(n, 3));
            for (int j = i; j < i + n; j++) {
                sb.append(pad(l.get(j)[0], 4)).append(pad(l.get(j)[1], 4));
            }
            sb.append('\n');
        }
    }

    private void appendSgroupsV2(StringBuffer sb, Molecule m) {
        int n = m.getSgroupCount();
        if (n == 0) {
            return;
        }
        for (int i = 0; i < n; i += 8) {
            int k = Math.min(8, n - i);
            sb.append("M  STY").append(pad(k, 3));
            for (int j = i; j < i + k; j++) {
                String t = MolfileUtil.getSgroupTypeName(m.getSgroup(j).getType());
                sb.append(pad(j + 1, 4)).append(' ').append(t != null ? t : "GEN");
            }
            sb.append('\n');
        }
        List<int[]> spl = new ArrayList<int[]>();
        List<String> exp = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            Sgroup sg = m.getSgroup(i);
            String num = pad(i + 1, 4);
            Sgroup p = sg.getParentSgroup();
            if (p != null && m.indexOf(p) >= 0) {
                spl.add(new int[] {i + 1, m.indexOf(p) + 1});
            }
            int na = sg.getAtomCount();
            for (int j = 0; j < na; j += 15) {
                int k = Math.min(15, na - j);
                sb.append("M  SAL").append(num).append(pad(k, 3));
                for (int q = j; q < j + k; q++) {
                    sb.append(pad(m.indexOf(sg.getAtom(q)) + 1, 4));
                }
                sb.append('\n');
            }
            if (sg instanceof MultipleSgroup) {
                MultipleSgroup ms = (MultipleSgroup) sg;
                int nr = ms.getRepeatingUnitAtomCount();
                for (int j = 0; j < nr; j += 15) {
                    int k = Math.min(15, nr - j);
                    sb.append("M  SPA").append(num).append(pad(k, 3));
                    for (int q = j; q < j + k; q++) {
                        sb.append(pad(m.indexOf(ms.getRepeatingUnitAtom(q)) + 1, 4));
                    }
                    sb.append('\n');
                }
            }
            if (!(sg instanceof DataSgroup)) {
                MolBond[] xb = sg.findCrossingBonds();
                if (xb != null && xb.length != 0 && !(sg instanceof MultipleSgroup)) {
                    for (int j = 0; j < xb.length; j += 15) {
                        int k = Math.min(15, xb.length - j);
                        sb.append("M  SBL").append(num).append(pad(k, 3));
                        for (int q = j; q < j + k; q++) {
                            sb.append(pad(m.indexOf(xb[q]) + 1, 4));
                        }
                        sb.append('\n');
                    }
                }
                String sub = sg.getSubscript();
                if (sub != null && sub.length() != 0) {
                    sb.append("M  SMT").append(num).append(' ').append(sub).append('\n');
                }
                if (sg.getType() != 0 && sg.getType() != 1 && sg.getConnectivity() != 0) {
                    sb.append("M  SCN  1").append(num).append(' ')
                            .append(sg.getConnectivity() == 1 ? "HH " : "HT ").append('\n');
                }
                if (sg.getSubType() != 0) {
                    String[] st = {null, "ALT", "RAN", "BLO"};
                    if (sg.getSubType() < st.length) {
                        sb.append("M  SST  1").append(num).append(' ')
                                .append(st[sg.getSubType()]).append('\n');
                    }
                }
                if (sg instanceof SuperatomSgroup && !contracted.contains(sg)) {
                    exp.add(num);
                }
            } else {
                DataSgroup ds = (DataSgroup) sg;
                String fn = ds.getFieldName() != null ? ds.getFieldName() : "";
                sb.append("M  SDT").append(num).append(' ').append(fn);
                for (int j = fn.length(); j < 30; j++) {
                    sb.append(' ');
                }
                sb.append("T\n");
                int nl = ds.getDataLineCount();
                for (int j = 0; j < nl; j++) {
                    String d = ds.getDataLine(j);
                    while (d.length() > 69) {
                        sb.append("M  SCD").append(num).append(' ').append(d.substring(0, 69)).append('\n');
                        d = d.substring(69);
                    }
                    sb.append("M  SED").append(num).append(' ').append(d).append('\n');
                }
            }
        }
        appendPairs(sb, "M  SPL", spl);
        for (int i = 0; i < exp.size(); i += 15) {
            int k = Math.min(15, exp.size() - i);
            sb.append("M  SDS EXP").append(pad(k, 3));
            for (int j = i; j < i + k; j++) {
                sb.append(exp.get(j));
            }
            sb.append('\n');
        }
    }

    /** Appends a coordinate in the 10 column V2000 form. */
    private static void appendCoord(StringBuffer sb, double x) {
        String s = String.format(Locale.ENGLISH, "%.4f", x);
        if (s.equals("-0.0000")) {
            s = "0.0000";
        }
        for (int i = s.length(); i < 10; i++) {
            sb.append(' ');
        }
        sb.append(s);
    }

    static String pad(int n, int w) {
        String s = Integer.toString(n);
        StringBuffer sb = new StringBuffer();
        for (int i = s.length(); i < w; i++) {
            sb.append(' ');
        }
        return sb.append(s).toString();
    }

    // ---------------------------------------------------------------- V3000

    /** Appends an "M  V30" line, continued with '-' after 78 characters. */
    private static void v30(StringBuffer sb, String s) {
        while (s.length() > 72) {
            sb.append("M  V30 ").append(s.substring(0, 72)).append("-\n");
            s = s.substring(72);
        }
        sb.append("M  V30 ").append(s).append('\n');
    }

    private static String num(double x) {
        String s = String.format(Locale.ENGLISH, "%.4f", x);
        return s.equals("-0.0000") ? "0" : s;
    }

    private static String quote(String s) {
        if (s.length() != 0 && s.indexOf(' ') < 0 && s.indexOf('"') < 0) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    private void appendCtabV3(StringBuffer sb, Molecule m) {
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        v30(sb, "BEGIN CTAB");
        v30(sb, "COUNTS " + na + " " + nb + " " + m.getSgroupCount() + " 0 "
                + (m.isAbsStereo() ? 1 : 0));
        v30(sb, "BEGIN ATOM");
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            StringBuffer l = new StringBuffer();
            String sym = symbolOf(a);
            int[] list = a.getList();
            if (list != null) {
                l.append(a.getAtno() == 238 ? "NOT[" : "[");
                for (int k = 0; k < list.length; k++) {
                    l.append(k > 0 ? "," : "").append(MolAtom.symbolOf(list[k]));
                }
                l.append(']');
                sym = l.toString();
                l.setLength(0);
            } else if (sym == null) {
                String alias = a.getAliasstr();
                sym = quote(alias != null && alias.length() != 0 ? alias : a.getSymbol());
            }
            l.append(i + 1).append(' ').append(sym).append(' ').append(num(a.getX()))
                    .append(' ').append(num(a.getY())).append(' ').append(num(a.getZ()))
                    .append(' ').append(a.getAtomMap());
            if (a.getCharge() != 0) {
                l.append(" CHG=").append(a.getCharge());
            }
            int r = radicalCode(a.getRadical());
            if (r != 0) {
                l.append(" RAD=").append(r);
            }
            if (a.getMassno() != 0) {
                l.append(" MASS=").append(a.getMassno());
            }
            int p = parityCode(a);
            if (p != 0) {
                l.append(" CFG=").append(p);
            }
            if (isImplicitHcountImportant(a)) {
                int h = a.getImplicitHcount();
                l.append(" HCOUNT=").append(h == 0 ? -1 : h);
            }
            int v = a.getValenceProp();
            if (v >= 0) {
                l.append(" VAL=").append(v == 0 ? -1 : v);
            }
            if ("R#".equals(sym) && a.getRgroup() != 0) {
                l.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
            }
            if (a.getAttach() != 0) {
                l.append(" ATTCHPT=").append(a.getAttach() == 3 ? -1 : a.getAttach());
            }
            if (a.getReactionStereo() != 0) {
                l.append(" RXNSTEREO=").append(a.getReactionStereo());
            }
            v30(sb, l.toString());
        }
        v30(sb, "END ATOM");
        if (nb != 0) {
            v30(sb, "BEGIN BOND");
            for (int i = 0; i < nb; i++) {
                MolBond b = m.getBond(i);
                int f = b.getFlags();
                int type = b.getType();
                StringBuffer l = new StringBuffer();
                l.append(i + 1).append(' ').append(type == 0 ? 8 : type).append(' ')
                        .append(m.indexOf(b.getAtom1()) + 1).append(' ')
                        .append(m.indexOf(b.getAtom2()) + 1);
                int s = bondStereoCode(f);
                int cfg = s == 1 ? 1 : (s == 6 ? 3 : (s == 4 || s == 3 ? 2 : 0));
                if (cfg != 0) {
                    l.append(" CFG=").append(cfg);
                }
                if ((f & MolBond.TOPOLOGY_MASK) != 0) {
                    l.append(" TOPO=").append((f & MolBond.TOPOLOGY_RING) != 0 ? 1 : 2);
                }
                int rc = reactingCenterCode(f);
                if (rc != 0) {
                    l.append(" RXCTR=").append(rc);
                }
                v30(sb, l.toString());
            }
            v30(sb, "END BOND");
        }
        appendSgroupsV3(sb, m);
        v30(sb, "END CTAB");
    }

    private void appendSgroupsV3(StringBuffer sb, Molecule m) {
        int n = m.getSgroupCount();
        if (n == 0) {
            return;
        }
        v30(sb, "BEGIN SGROUP");
        for (int i = 0; i < n; i++) {
            Sgroup sg = m.getSgroup(i);
            String t = MolfileUtil.getSgroupTypeName(sg.getType());
            StringBuffer l = new StringBuffer();
            l.append(i + 1).append(' ').append(t != null ? t : "GEN").append(' ').append(i + 1);
            l.append(" ATOMS=(").append(sg.getAtomCount());
            for (int j = 0; j < sg.getAtomCount(); j++) {
                l.append(' ').append(m.indexOf(sg.getAtom(j)) + 1);
            }
            l.append(')');
            if (sg instanceof MultipleSgroup) {
                MultipleSgroup ms = (MultipleSgroup) sg;
                l.append(" PATOMS=(").append(ms.getRepeatingUnitAtomCount());
                for (int j = 0; j < ms.getRepeatingUnitAtomCount(); j++) {
                    l.append(' ').append(m.indexOf(ms.getRepeatingUnitAtom(j)) + 1);
                }
                l.append(')');
                l.append(" MULT=").append(quote(sg.getSubscript()));
            } else if (sg instanceof DataSgroup) {
                DataSgroup ds = (DataSgroup) sg;
                l.append(" FIELDNAME=").append(quote(ds.getFieldName() != null ? ds.getFieldName() : ""));
                for (int j = 0; j < ds.getDataLineCount(); j++) {
                    l.append(" FIELDDATA=").append(quote(ds.getDataLine(j)));
                }
            } else {
                String sub = sg.getSubscript();
                if (sub != null && sub.length() != 0) {
                    l.append(" LABEL=").append(quote(sub));
                }
                if (sg.getType() != 0 && sg.getConnectivity() != 0) {
                    l.append(" CONNECT=").append(sg.getConnectivity() == 1 ? "HH" : "HT");
                }
            }
            Sgroup p = sg.getParentSgroup();
            if (p != null && m.indexOf(p) >= 0) {
                l.append(" PARENT=").append(m.indexOf(p) + 1);
            }
            v30(sb, l.toString());
        }
        v30(sb, "END SGROUP");
    }
}
