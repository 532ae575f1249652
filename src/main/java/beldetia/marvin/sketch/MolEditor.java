package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MolEditor implements Serializable, StereoConstants {

    private transient PointedObject pntObject;

    public transient Sgroup[] pntSgroups;

    public static int ARRANGE_FRONT = 0;
    public static int ARRANGE_BACK = 1;
    /**
     * The modifiers are bit flags and can be combined; for example, SHIFT together with CTRL gives
     * 3.
     */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 8;
    public static final int MOD_BUTTON1 = 16;

    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;

    private int moveMode = MOV_NONE;
    private boolean persistentMoveMode = false;
    private int rotMethod = MOV_NONE;
    private MObjectPlugger mObjectPlugger;

    /**
     * Pointer and button events occupy 0 to 9, the range that read() sends to command0.
     */
    public static final int POINTERPOS = 0;
    public static final int POINTERMOVE = 1;
    public static final int POINTERDRAG = 2;
    public static final int POINTERENTER = 3;
    public static final int POINTEREXIT = 4;
    public static final int BUTTONDOWN = 5;
    public static final int BUTTONDOWN2 = 6;
    public static final int BUTTONUP = 7;
    public static final int MODKEYCHANGE = 8;

    /**
     * These share numbers with other code groups below. Each group is interpreted only by the
     * method that receives it, so equal values do not clash.
     */
    public static final int RESET0 = 10;
    public static final int RESET1 = 11;
    public static final int RESET = 12;
    public static final int SELECTALL = 13;
    public static final int UNSELECTALL = 14;
    public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;
    public static final int HFLIP = 16;
    public static final int VFLIP = 17;
    public static final int HMIRROR = 18;
    public static final int VMIRROR = 19;
    public static final int DELSEL = 20;
    public static final int CLEAR = 21;
    public static final int GROUP_CONTRACT_ALL = 22;
    public static final int GROUP_EXPAND_ALL = 23;
    public static final int GROUP_UNGROUP_ALL = 24;
    public static final int MAPATOMS = 25;
    public static final int UNMAPATOMS = 26;
    public static final int MAPATOMS_COMPLETE = 27;
    public static final int MAPATOMS_CHANGING = 28;
    public static final int MAPATOMS_MATCHING = 29;
    public static final int FLIP_GROUP = 30;

    /**
     * These numbers overlap with RESET0 to RESET and other groups; they are read only as edit0
     * arguments.
     */
    public static final int ENDDRAG = 10;
    public static final int HYDROGENIZE = 11;
    public static final int LP_ADD_OR_REMOVE = 12;
    public static final int ABSSTEREO = 13;

    public static final int RMNODE = 10;
    public static final int RMEDGE = 11;
    public static final int RGROUP_APO = 12;
    public static final int HALIGNTOBOND = 13;
    public static final int VALIGNTOBOND = 14;
    public static final int RXN_GROUPFRAGS = 15;
    public static final int BRANCH = 16;
    public static final int SGROUP_CONTRACT = 17;
    public static final int SGROUP_EXPAND = 18;
    public static final int SGROUP_UNGROUP = 19;
    public static final int SGROUP_REMOVE = 20;
    public static final int AROMATIZE = 21;
    public static final int DEAROMATIZE = 22;
    public static final int RXN_GROUPSPLIT = 23;

    // Settings
    public static final int SETATOMSIZE = 10;
    public static final int SETBONDSPACING = 11;
    public static final int SETMERGEDST = 12;
    public static final int SETSTICKDST = 13;

    // sgroup
    public static final int SGROUP_CREATE_SUP = 10;
    public static final int SGROUP_CREATE_MUL = 11;
    public static final int SGROUP_CREATE_DAT = 12;
    public static final int SGROUP_EDIT_DAT = 13;
    public static final int RGROUP_CREATE = 14;
    public static final int SGROUP_CREATE_COM = 15;
    public static final int SGROUP_CREATE_MIX = 16;
    public static final int SGROUP_CREATE_FOR = 17;
    public static final int SGROUP_CREATE_SRU = 18;
    public static final int SGROUP_CREATE_RSRU = 19;

// polymer type
    public static final int SGROUP_CREATE_ANYPOLYMER = 20;
    public static final int SGROUP_CREATE_COPOLYMER = 21;
    public static final int SGROUP_CREATE_ALTERNATING_COPOLYMER = 22;
    public static final int SGROUP_CREATE_BLOCK_COPOLYMER = 23;
    public static final int SGROUP_CREATE_RANDOM_COPOLYMER = 24;
    public static final int SGROUP_CREATE_CROSSLINK = 25;
    public static final int SGROUP_CREATE_GENERIC = 26;
    public static final int SGROUP_CREATE_GRAFT = 27;
    public static final int SGROUP_CREATE_MER = 28;
    public static final int SGROUP_CREATE_MODIFICATION = 29;
    public static final int SGROUP_CREATE_MONOMER = 30;

// sketch object edit codes
    public static final int SETMOL = 0;
    public static final int SETMOL_CLEANED = 1;

    public static final int SETSKETCHOBJ = 0;
    public static final int SELSETSKETCHOBJ = 1;
    public static final int MOVEOBJECTINSTACK = 0;
    public static final int REMOVEOBJECT = 1;
    public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public static final int SET_OBJECT_LINE_FLAGS = 4;
    public static final int SET_OBJECT_BASE_FONT_STYLE = 5;
    public static final int SET_RECT_TOPTION = 6;
    public static final int SET_RECT_TCENTER = 7;
    public static final int SET_OBJECT_HALIGN = 8;
    public static final int SET_OBJECT_VALIGN = 9;

    public static final int SET_OBJECT_COLOR = 0;
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;

    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public static final int SET_OBJECT_FONT_SCALE = 8;

    public static final int SET_OBJECT_BASE_FONT_FAMILY = 0;

// atom edit codes
    public static final int ATOM_CLEAR_SET_ATNO = 20;
    public static final int ATOM_MASSNO = 21;
    public static final int ATOM_CHARGE = 22;
    public static final int ATOM_RADICAL = 23;
    public static final int ATOM_RGROUP = 24;
    public static final int ATOM_STEREO = 25;
    public static final int ATOM_MAP = 26;
    public static final int ATOM_LINKNODE_MINREP = 27;
    public static final int ATOM_LINKNODE_MAXREP = 28;
    public static final int ATOM_RXNSTEREO = 29;
    public static final int ATOM_ENHANCEDSTEREO = 30;
    public static final int ATOM_VALENCE_PROP = 31;
    public static final int ATOM_QPROP_X = 32;
    public static final int ATOM_QPROP_D = 33;
    public static final int ATOM_QPROP_H = 34;
    public static final int ATOM_QPROP_IMP_H = 35;
    public static final int ATOM_QPROP_RINGS = 36;
    public static final int ATOM_QPROP_SRS = 37;
    public static final int ATOM_QPROP_AROM = 38;
    public static final int ATOM_MDL_SUBST = 39;
    public static final int ATOM_MDL_RBCOUNT = 40;
    public static final int ATOM_MDL_UNSAT = 41;
// bond edit codes
    public static final int BOND_FLAGS = 42;
/////////////////////////////////////////////////////////////

    public static final int SPEC_ISOTOPE_SYMBOL_FLAG = 4096;

    private static Map<String, Molecule> bondMolNameHash;
    private static Map<Integer, Molecule> bondMolFlagsHash;
    private static Map<String, String> bondLabelHash;
    static {

        // Each entry is a label:name:flags triple separated by colons, so a label or name must
        // never contain a colon, and the last triple has no trailing colon. Both Coordinative and
        // Conjugated carry flags 9, so in the flags map the later triple replaces the earlier one,
        // while the name and label maps keep both.
        StringTokenizer st = new StringTokenizer(
                "Single:kot1:1:"
                + "Double:kot2:2:"
                + "Triple:kot3:3:"
                + "Single/Double/Triple:kot123:1:"
                + "Aromatic:kot4:4:"
                + "Coordinative:coord:9:"
                
                + "Single Up:kotup:17:"
                + "Single Down:kotdn:33:"
                + "Single Up or Down:kotei:49:"
                + "Double Cis or Trans:kotct:194:"
                + "Double C/T or Unspec:kotctu:450:"
                
                + "Single or Double:kot5:5:"
                + "Single or Aromatic:kot6:6:"
                + "Double or Aromatic:kot7:7:"
                + "Any:kot0:0:"
                + "Conjugated:conjugated:9", ":");
        bondMolNameHash = new HashMap<String, Molecule>();
        bondMolFlagsHash = new HashMap<Integer, Molecule>();
        bondLabelHash = new HashMap<String, String>();
        while (st.hasMoreTokens()) {
            String label = st.nextToken();
            String name = st.nextToken();
            String val = st.nextToken();
            int flags = Integer.parseInt(val);
            Molecule mol = BondSM.createBondMol(flags);
            bondMolNameHash.put(name, mol);
            bondMolFlagsHash.put(new Integer(flags), mol);
            bondLabelHash.put(name, label);
        }
    }

    /**
     * Keyed by the short bond name (the second field of each triple); the result is null for an
     * unknown name.
     */
    public static String getBondLabel(String name) {
        return bondLabelHash.get(name);
    }

    public static Molecule getBondMol(String name) {
        return bondMolNameHash.get(name);
    }

    /**
     * Looks up the molecule built for the given bond flags. When two entries share flags, this
     * returns the one registered last.
     */
    public static Molecule getBondMol(int flags) {
        return bondMolFlagsHash.get(new Integer(flags));
    }

    private static final long serialVersionUID = 2463379690025911142L;
    private MDocument document; // The main document
    private MSelectionDocument selectionDoc; // Reference of selection contents the main document
    /**
     * These allow lists stay null until initAllowedSyms is called, and null means everything is
     * accepted.
     */
    private List<Integer> elements = null;
    private List<Integer> queryAtoms = null;
    private List<Integer> extraBonds = null;
    private List<Integer> atomStrings = null;
    /** reaction is supported or not */
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;

    /**
     * Parses a comma list in which "a-b" stands for a range. A null parameter gives null, which
     * isAllowed reads as "no restriction"; an empty string gives an empty list, which allows
     * nothing.
     */
    private static List<Integer> readsyms(String param, boolean isatom, boolean elem) {
        if (param == null) {
            return null;
        }
        List<Integer> v = new ArrayList<Integer>();
        // The delimiters are returned as tokens so that a "-" can be seen and turned into a range
        // flag for the next value.
        StringTokenizer st = new StringTokenizer(param, ",-", true);
        int preva = 0;
        boolean sh = false;
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("-")) {
                sh = true;
                continue;
            }
            if (t.equals(",")) {
                continue;
            }
            int a = 0;
            // With elem set, only numeric element lookup is used and symbolic names are never
            // matched.
            if (!elem) {
                // symbol name and code pairs
                StringTokenizer syms = new StringTokenizer(
                        isatom
                        ? "any,112,hetero,113,list,110,notlist,238,Rgroup,115,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207,alias,208,value,209,mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,imp_hs,214,exp_conn,215,pseudo,117"
                        : "arom,4,any,0,wedge,17,wedge,33,either,49,either,194,ctu,450,1or2,5,aromany,6,aromany,7,coordinate,9,topology,1025,topology,2049", ",");
                while (syms.hasMoreTokens()) {
                    String sym = syms.nextToken();
                    int asym = Integer.parseInt(syms.nextToken());
                    // A name can appear more than once in the table, and every match is added. For
                    // atoms, "arom" adds both 205 and 206; for bonds, "wedge" adds both 17 and 33.
                    if (t.equals(sym)) {
                        v.add(new Integer(a = asym));
                    }
                }
            }
            if (a == 0) {
                a = MolAtom.numOf(t);
                if (sh) {
                    // The range starts after the previous value, because that value was already
                    // added. If the previous token gave 6 and this one gives 8, then 7 and 8 are
                    // added.
                    for (int i = preva + 1; i <= a; i++) {
                        v.add(new Integer(i));
                    }
                    sh = false;
                } else {
                    v.add(new Integer(a));
                }
            }
            preva = a;
        }
        return v;
    }

    /**
     * Atoms with atomic number 0 are first mapped onto the same codes that readsyms uses for named
     * query symbols, so that one set of lists can decide every case. Sgroups, chains and any other
     * kind of molecule are always allowed.
     */
    public final boolean isAllowed(Molecule m) {
        if (m.isSgroup()) {
            return true;
        }
        if (m.isAtom()) {
            MolAtom a = m.getAtom(0);
            int atno = a.getAtno();
            String aliasstr = a.getAliasstr();
            String valueString = a.getExtraLabel();
            String querystr = a.getQuerystr();
            // query properties are mapped to the codes used in readsyms
            if (atno == 0) {
                int arom = a.getQueryAromaticity();
                if (a.getCharge() != 0) {
                    return true;
                }
                if (a.getElectronProp() != -3) {
                    return true;
                }
                if (a.getRadical() == 1 || a.getRadical() == 0) {
                    return true;
                }
                if (a.getQProp("H") != null) {
                    atno = 200;
                } else if (a.getValenceProp() >= 0) {
                    atno = 201;
                } else if (a.getQProp("X") != null) {
                    atno = 202;
                } else if (a.getQProp("R") != null) {
                    atno = 203;
                } else if (a.getQProp("r") != null) {
                    atno = 204;
                } else if (a.getQProp("u") != null) {
                    atno = 213;
                } else if (a.getQProp("s") != null) {
                    atno = 211;
                } else if (a.getQProp("rb") != null) {
                    atno = 212;
                } else if (a.getQProp("h") != null) {
                    atno = 212;
                } else if (a.getQProp("D") != null) {
                    atno = 212;
                } else if (arom == 2) {
                    atno = 205;
                } else if (arom == 1) {
                    atno = 206;
                } else if (aliasstr != null) {
                    atno = 208;
                } else if (valueString != null) {
                    atno = 209;
                } else if (a.getStereoGroupType() != 0) {
                    return true;
                }
            } else if (atno == 6 && querystr != null) {
                atno = 207;
            } else {
                if (atno == 111) {
                    return true;
                }
                if (atno == 114) {
                    return true;
                }
            }
            Integer i = new Integer(atno);
            // Real elements 1 to 109 are checked only against the elements list.
            if (atno > 0 && atno < 110) {
                return elements == null || elements.contains(i);
            }
            // Codes of 110 and above are checked against queryAtoms only when the atom has no
            // alias, query or value string; otherwise they are checked against atomStrings.
            if (aliasstr == null && querystr == null && valueString == null) {
                if (atno == 209) {
                    return true;
                }
                if (atno == 210) {
                    return true;
                }
                return queryAtoms == null || queryAtoms.contains(i);
            }
            return atomStrings == null || atomStrings.contains(i);
        }
        if (m.isBond()) {
            MolBond bond = m.getBond(0);
            int f = bond.getFlags();
            // A bond passes if any one of the conditions holds. Flags 1 to 3 always pass, and with
            // no extraBonds list every bond passes.
            return (f & 0x40000000) != 0 && reactionSupported || f >= 1 && f <= 3 || extraBonds == null
                    || extraBonds.contains(new Integer(f)) || (f & 0x3c000000) != 0 || (f & 0x200) != 0;
        }
        if (ChainSM.isChain(m)) {
            return true;
        }
        return true;
    }

    public void initAllowedSyms(String elementsStr, String extraBondsStr, String queryAtomsStr, String anyatomStr,
            String atomStringsStr) {
        elements = readsyms(elementsStr, true, true);
        extraBonds = readsyms(extraBondsStr, false, false);
        // The any and hetero codes are prepended only when a query atom list is also given. If
        // queryAtomsStr is null, the list stays null and every query atom is allowed.
        if (queryAtomsStr != null && anyatomStr != null) {
            queryAtomsStr = "any,hetero," + queryAtomsStr;
        }
        queryAtoms = readsyms(queryAtomsStr, true, false);
        atomStrings = readsyms(atomStringsStr, true, false);
    }

    private double atomSize; // Width of highlighted atoms
    private double bondSpacing; // Bond spacing
    private double stickdst; // Stick distance
    private double mergedst; // Merge distance
    boolean mouseInside;
    boolean dragged;
    private int modifiers;
    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;
    private transient List<Sgroup> pntSgroupsV;
    private transient int ptrHistLen;
    private transient double ptrPhi = 0;
    private transient double[] ptrHist;
    private transient int[] atomAtomMaps = null;
    private History history = new History();
    private MolPainter painter;
    private CallbackIface sketchCanvas;
    private transient CTransform3D transformMatrix;
    // current fragment editing
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private double rotateZPhi;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    Molecule atomBranchPiece;
    private Molecule piece;
    // Integral orig. piece when editing is requested
    private Molecule pieceOriginalObject;
    private SketchMode sketchMode;
    public boolean bondrawMode;
    private double thisBondlen;
    private int lastBondFlags; // last bond flags
    private String lastQueryBondString = null;
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private boolean bondDraggedAlong = true;
    private transient DataInputStream inputStream;
    private transient DataOutputStream outputStream;
    private boolean historizeEnabled = true;
    private boolean documentEdited = false;
    private transient boolean deserializing = false;
    private boolean isDataSgroupLabelPointed = false;
    private boolean dataSgroupLabelMoving = false;
    private DataSgroup dataSgroupObject = null;
    private transient CallbackIface objectOverwriter = null;
    private boolean hadSelection = true;
    private transient double[] cachedMolBounds = null;
    private transient long cachedMolBoundsInvCC = -1L;

    /**
     * The painter and canvas are set before the first edit, and curfrag is assigned only after
     * edit(SETMOL) has run.
     */
    public MolEditor(MolPainter p, CallbackIface c) {
        sketchCanvas = c;
        painter = p;
        initTransient();
        edit(SETMOL, new RgMolecule());
        curfrag = new MSelectionDocument(new SelectionMolecule()); // Assign non-null value until 1st render
    }

    public Point getCorner() {
        return painter.getCorner();
    }

    public MObjectPlugger getMObjectPlugger() {
        return mObjectPlugger;
    }

    public void setMObjectPlugger(MObjectPlugger plugger) {
        mObjectPlugger = plugger;
    }

    /**
     * History takes the corner read back from the painter after it is set, not the argument
     * itself.
     */
    public void setCorner(Point p) {
        painter.setCorner(p);
        history.setCorner(getCorner());
    }

    public MolPainter getPainter() {
        return painter;
    }

    public void setPainter(MolPainter p) {
        painter = p;
    }

    public void setReactionSupported(boolean r) {
        reactionSupported = r;
    }

    public boolean isReactionSupported() {
        return reactionSupported;
    }

    public void setChiralitySupport(int r) {
        chiralitySupport = r;
    }

    public int getChiralitySupport() {
        return chiralitySupport;
    }

    public int getLastBondFlags() {
        return lastBondFlags;
    }

    /**
     * A pending query bond string takes precedence over the stored flags.
     */
    public MolBond getLastBond(MolAtom a1, MolAtom a2) {
        MolBond b = null;
        if (lastQueryBondString == null) {
            b = new MolBond(a1, a2, getLastBondFlags());
        } else {
            b = new QueryBond(a1, a2, lastQueryBondString);
        }
        return b;
    }

    public synchronized void setInput(InputStream in) {
        inputStream = new DataInputStream(in);
    }

    public synchronized void setOutput(OutputStream out) {
        outputStream = new DataOutputStream(out);
    }

    /**
     * The index is taken in the graph union while the molecule's lock is held, so it stays
     * consistent with concurrent edits.
     */
    public final int indexOf(MolAtom a) {
        Molecule m = getMol();
        synchronized (m.getLock()) {
            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(a);
        }
    }

    /**
     * Same locking as for atoms, applied to the bond index in the graph union.
     */
    public final int indexOf(MolBond b) {
        Molecule m = getMol();
        synchronized (m.getLock()) {
            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(b);
        }
    }

    /**
     * The first byte selects how the rest of the record is read: 0 is a pointer position, 1 to 9
     * go to command0 with a modifier byte, 10 to 19 go to edit0, and anything from 20 up goes to
     * abEdit0 with an index and a value. The reads must match the writer's order exactly, or the
     * stream loses its framing.
     */
    public void read(DataInputStream in) throws IOException {
        int cmd = in.readByte();
        int mod;
        int cmdArg;
        if (cmd == POINTERPOS) {
            float x = in.readFloat();
            float y = in.readFloat();
            float z = in.readFloat();
            setScreenPointerPos0(x, y, z);
        } else if (cmd < 10) { // command0
            mod = in.readByte();
            command0(cmd, mod);
        } else if (cmd < 20) { // edit0
            cmdArg = in.readByte();
            // Within 10 to 19 the command byte chooses the argument type (none, boolean, int,
            // double or string), and cmdArg carries the edit code. Codes 15 to 19 consume cmdArg
            // and do nothing else.
            switch (cmd) {
                case 10: edit0(cmdArg);
                    break;
                case 11: edit0(cmdArg, in.readBoolean());
                    break;
                case 12: edit0(cmdArg, in.readInt());
                    break;
                case 13: edit0(cmdArg, in.readDouble());
                    break;
                // A string is sent as an int count followed by that many chars. A negative count
                // is rejected before any chars are read.
                case 14: int l = in.readInt();
                    if (l < 0) {
                        throw new IOException("Invalid string length: " + l);
                    }
                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < l; i++) {
                        s.append(in.readChar());
                    }
                    edit0(cmdArg, s.toString());
                    break;
            } // switch(cmd)
        } else { // abEdit0
            int index = in.readInt();
            int val = in.readInt();
            abEdit0(cmd, index, val);
        }
    }

/////////////////////////////////////////////////////////////
}
