/*
 * Keeps one MDocument that is being drawn, and an MSelectionDocument whose graph refers to the
 * selected parts of it, and turns pointer commands and numbered edit codes into changes of both.
 * Each public entry point (command, abEdit, the edit overloads that take primitive or MObject
 * arguments, setScreenPointerPos) first writes a binary record to outputStream when one is set,
 * then calls a private twin that does the work; read decodes the same records and calls the same
 * twins, so a recorded stream can be replayed. Pointer events go to the current SketchMode, which
 * calls back into pntAB, putPiece, the bond, chain and arrow drawing methods and the curfrag
 * fields. Edits that change the document call historize, which snapshots it into History for undo
 * and redo and reports through sketchCanvas callbacks. Heavier actions are loaded by module name
 * and called through callBoolean.
 */
package beldetia.marvin.sketch;
import beldetia.marvin.paint.DispOptConsts;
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
import beldetia.struc.CGraph;
import beldetia.struc.MObject;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Color;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.MPoint;
import java.awt.Rectangle;
import java.util.HashSet;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.HourglassHandler;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MarvinModule;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.license.NameLicenser;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MNameTextBox;
import java.io.ObjectInputStream;
import java.util.Arrays;

/**
 * Every public edit overload is synchronized and first records a type tag (11 boolean, 12 int, 13
 * double, 14 String), the command and its argument to outputStream when one is set. A write
 * failure is only printed, and the edit still runs.
 *
 * Editor for an MDocument with a separate selection document. Each public edit(id, MObject, …)
 * turns the object into its document index and may write a record of the call to outputStream. It
 * then applies the edit through a private method keyed by that index, and every applied edit calls
 * historize.
 *
 * Encapsulates molecules created in the sketcher.
 *
 * Control class of the Sketch module.
 *
 * Editing operations on one document and its selection. Transient fields are rebuilt by
 * initTransient after deserialization.
 */
public class MolEditor implements Serializable, StereoConstants {

    // pointed object
    /**
     * Pointed selectable MObject or position.
     */
    private transient PointedObject pntObject;

    /**
     * S-groups whose enlarged screen box contains the pointer, rebuilt by findSgroupAt and sorted
     * there. pntAB reads its length without a null check, so initTransient, reset0,
     * pointerEnterExit0 and removeUngroupedSgroups always replace it with an array, never null.
     */
    public transient Sgroup[] pntSgroups;

    /**
     * Directions for canArrangeCrossingBond and arrangeCrossingBond: ARRANGE_FRONT moves a bond to
     * the end of the edge order, ARRANGE_BACK to its start.
     */
    public static int ARRANGE_FRONT = 0;
    public static int ARRANGE_BACK = 1;
    /**
     * Bit masks for the modifier argument of command. isCopyDrag tests MOD_CTRL on most platforms
     * and MOD_ALT on Mac OS.
     */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 8;
    public static final int MOD_BUTTON1 = 16;

    /**
     * Values for moveMode. moveOrRotateCurfrag, paint and putPiece compare moveMode against the
     * plain numbers 0 to 3 rather than these names, so the values must not change.
     */
    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;

    // move mode: 0 auto, 1 translation, 2 rotation, 3 3D rotation
    private int moveMode = MOV_NONE;
    /**
     * Stored together with moveMode by setMoveMode; here it is only reported by
     * isMoveModePersistent.
     */
    private boolean persistentMoveMode = false;
    // rotation method of the current fragment: 0 none, 1 fixed
    private int rotMethod = MOV_NONE;
    /**
     * Maps a graphical object to a command and that command to a module name; createSM needs it to
     * be set before it can build a sketch mode for a dropped non-chemical object.
     */
    private MObjectPlugger mObjectPlugger;

    /**
     * First byte of a recorded pointer event. read treats 0 as a position record with three floats
     * and the values 1 to 9 as a command followed by one modifier byte.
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
     * Codes for edit(int) and edit0(int). The same numbers are reused by other code groups below;
     * each group is interpreted only by its own overload and by its own record type tag, so the
     * overlap does not mix them.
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
     * Codes for edit(int, boolean), recorded with type tag 11.
     */
    public static final int ENDDRAG = 10;
    public static final int HYDROGENIZE = 11;
    public static final int LP_ADD_OR_REMOVE = 12;
    public static final int ABSSTEREO = 13;

    /**
     * Codes for edit(int, int), recorded with type tag 12. For RMNODE, RGROUP_APO and BRANCH the
     * argument is an atom index in the graph union, for RMEDGE and the ALIGN codes a bond index,
     * and for the RXN_ codes a reaction component type.
     */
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
    /**
     * Codes for edit(int, double), which only store a value in atomSize, bondSpacing, mergedst or
     * stickdst and do not historize.
     */
    public static final int SETBONDSPACING = 11;
    public static final int SETMERGEDST = 12;
    public static final int SETSTICKDST = 13;

    // sgroup
    public static final int SGROUP_CREATE_SUP = 10;
    /**
     * Codes for edit(int, String); the string is a subscript, an R-group label or a packed data
     * S-group record depending on the code.
     */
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
    /**
     * Further S-group creation codes; edit0(int, String) maps them to S-group types through
     * getSgroupType and to subtypes through getSgroupSubType.
     */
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
    /**
     * Codes for edit(int, Molecule). Both replace the document; only SETMOL also clears
     * documentEdited afterwards.
     */
    public static final int SETMOL_CLEANED = 1;

    /**
     * Codes for edit(int, SketchMode): SELSETSKETCHOBJ also lets the new mode act on the current
     * selection.
     */
    public static final int SETSKETCHOBJ = 0;
    public static final int SELSETSKETCHOBJ = 1;
    /**
     * Codes for edit(int, MObject, int). Inside edit0 the arrow head and tail flag codes are
     * matched by the literals 2 and 3, so these values must stay as they are.
     */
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

    /**
     * Codes for edit(int, MObject, Color), recorded with type tag 17.
     */
    public static final int SET_OBJECT_COLOR = 0;
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;

    /**
     * Codes for edit(int, MObject, double). The skip, length and width codes come in adjacent
     * pairs; edit0 subtracts the first code of the pair, giving index 0 for the first member and 1
     * for the second.
     */
    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public static final int SET_OBJECT_FONT_SCALE = 8;

    /**
     * Only code for edit(int, MObject, String), which sets the base font family of a text box.
     */
    public static final int SET_OBJECT_BASE_FONT_FAMILY = 0;

// atom edit codes
    public static final int ATOM_CLEAR_SET_ATNO = 20;
    /**
     * Codes for abEdit. read sends every command byte of 20 or more to abEdit0, so all atom and
     * bond codes must stay at or above 20.
     */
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

    /**
     * Three lookup tables filled once by the static block below: short name to bond molecule, bond
     * flags to bond molecule, short name to display label.
     */
    private static Map<String, Molecule> bondMolNameHash;
    private static Map<Integer, Molecule> bondMolFlagsHash;
    private static Map<String, String> bondLabelHash;
    static {

        // The table is one colon-separated string read three tokens at a time: label, short name,
        // flags. A flags value that appears twice keeps the molecule of its later entry in
        // bondMolFlagsHash; flags 9 is given for both the Coordinative and the Conjugated entries,
        // so getBondMol(9) returns the one made for Conjugated.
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
            // A token that is not an integer would throw NumberFormatException here and make class
            // initialization fail.
            int flags = Integer.parseInt(val);
            // One molecule per entry from BondSM.createBondMol; the same instance is stored in
            // both molecule maps, so callers of either getBondMol overload share it.
            Molecule mol = BondSM.createBondMol(flags);
            bondMolNameHash.put(name, mol);
            bondMolFlagsHash.put(new Integer(flags), mol);
            bondLabelHash.put(name, label);
        }
    }

    /**
     * Returns null for a short name that is not in the table.
     */
    public static String getBondLabel(String name) {
        return bondLabelHash.get(name);
    }

    public static Molecule getBondMol(String name) {
        return bondMolNameHash.get(name);
    }

    /**
     * Looks the molecule up by exact flags value; any flags value not listed in the table gives
     * null.
     */
    public static Molecule getBondMol(int flags) {
        return bondMolFlagsHash.get(new Integer(flags));
    }

    private static final long serialVersionUID = 2463379690025911142L;
    /**
     * The drawn contents.
     */
    private MDocument document; // The main document
    /**
     * The selected part of the drawn contents.
     * Components of selectionDoc are references to components or part of components
     * of the drawn contents.
     * This is why changes made in selectionDoc are reflected also in document.
     *
     * Document holding the selected objects.
     */
    private MSelectionDocument selectionDoc; // Reference of selection contents the main document
    /**
     * Allowed-symbol lists parsed by readsyms. A null list means no restriction for that category
     * in isAllowed.
     */
    private List<Integer> elements = null;
    private List<Integer> queryAtoms = null;
    private List<Integer> extraBonds = null;
    private List<Integer> atomStrings = null;
    /** reaction is supported or not */
    private boolean reactionSupported = true;
    /**
     * Only stored and returned by the accessors shown here.
     */
    private int chiralitySupport = 1;

    /**
     * Parses a comma list into codes. Delimiters are returned as tokens, so "-" only raises a flag
     * and the next symbol adds a range. With elem false each token is first matched against a
     * fixed symbol table; unmatched tokens go through MolAtom.numOf. Example: if numOf gives 6 for
     * "C" and 8 for "O", "C-O" yields 6, then the range 7, 8. A null parameter returns null, which
     * callers treat as unrestricted.
     */
    private static List<Integer> readsyms(String param, boolean isatom, boolean elem) {
        if (param == null) {
            return null;
        }
        List<Integer> v = new ArrayList<Integer>();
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
            // a stays 0 unless a table symbol matched, so a value of 0 means "fall back to numOf"
            // below.
            int a = 0;
            if (!elem) {
                // symbol name and code pairs
                StringTokenizer syms = new StringTokenizer(
                        isatom
                        ? "any,112,hetero,113,list,110,notlist,238,Rgroup,115,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207,alias,208,value,209,mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,imp_hs,214,exp_conn,215,pseudo,117"
                        : "arom,4,any,0,wedge,17,wedge,33,either,49,either,194,ctu,450,1or2,5,aromany,6,aromany,7,coordinate,9,topology,1025,topology,2049", ",");
                // Every pair of the table is scanned, so a symbol listed twice adds both codes and
                // leaves a at the last one: bond "wedge" adds 17 and 33, atom "arom" adds 205 and
                // 206.
                while (syms.hasMoreTokens()) {
                    String sym = syms.nextToken();
                    int asym = Integer.parseInt(syms.nextToken());
                    if (t.equals(sym)) {
                        v.add(new Integer(a = asym));
                    }
                }
            }
            // A table symbol whose own code is 0 (bond "any") leaves a at 0, so it is also passed
            // to numOf and that result is added too.
            if (a == 0) {
                a = MolAtom.numOf(t);
                if (sh) {
                    // Adds every number after the previous token up to this one, and not the
                    // previous one itself, which was added before. A descending range such as
                    // "O-C" adds nothing, not even C.
                    for (int i = preva + 1; i <= a; i++) {
                        v.add(new Integer(i));
                    }
                    sh = false;
                } else {
                    v.add(new Integer(a));
                }
            }
            // Remembered so that a later "-" can start its range after this value; table symbols
            // set it too, but their ranges are only expanded when the next token goes through
            // numOf.
            preva = a;
        }
        return v;
    }

    /**
     * Decides whether a template molecule may be used under the lists set by initAllowedSyms.
     * S-groups, chains and anything that is neither a single atom nor a single bond are accepted.
     * An atom is mapped to one code and checked against elements, queryAtoms or atomStrings; a
     * bond is checked by its flags.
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
                if (a.getRadical() != 0) {
                    return true;
                }
                // The keys are tested in a fixed order and the first present one wins; "rb", "h"
                // and "D" all give code 212.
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
                    // An atom with only a stereo group type is accepted; with none of these
                    // properties atno stays 0 and is checked against queryAtoms below.
                    atno = 209;
                } else if (a.getStereoGroupType() != 0) {
                    return true;
                }
            } else if (atno == 6 && querystr != null) {
                atno = 207;
            } else {
                // Codes 111 and 114 are accepted without consulting any list.
                if (atno == 111) {
                    return true;
                }
                if (atno == 114) {
                    return true;
                }
            }
            Integer i = new Integer(atno);
            // Ordinary elements 1 to 109 only consult elements; a null list accepts every element.
            if (atno > 0 && atno < 110) {
                return elements == null || elements.contains(i);
            }
            // Without any alias, query string or extra label, codes 209 and 210 pass
            // unconditionally and every other code goes to queryAtoms.
            if (aliasstr == null && querystr == null && valueString == null) {
                if (atno == 209) {
                    return true;
                }
                if (atno == 210) {
                    return true;
                }
                return queryAtoms == null || queryAtoms.contains(i);
            }
            // An atom carrying an alias, a query string or an extra label is judged by
            // atomStrings, whatever code it was given.
            return atomStrings == null || atomStrings.contains(i);
        }
        if (m.isBond()) {
            MolBond bond = m.getBond(0);
            int f = bond.getFlags();
            // A bond passes if it is an arrow while reactions are supported, has flags 1 to 3,
            // extraBonds is null or lists its exact flags value, or it has reacting-center or
            // STEREO2_CARE bits set.
            return (f & MolBond.ARROW) != 0 && reactionSupported || f >= 1 && f <= 3 || extraBonds == null
                    || extraBonds.contains(new Integer(f)) || (f & MolBond.REACTING_CENTER_MASK) != 0 || (f & MolBond.STEREO2_CARE) != 0;
        }
        // Both remaining returns accept, so chains and every other molecule shape are allowed.
        if (ChainSM.isChain(m)) {
            return true;
        }
        return true;
    }

    /**
     * Parses the four lists. A null string leaves its list null, meaning unrestricted.
     */
    public void initAllowedSyms(String elementsStr, String extraBondsStr, String queryAtomsStr, String anyatomStr,
            String atomStringsStr) {
        elements = readsyms(elementsStr, true, true);
        extraBonds = readsyms(extraBondsStr, false, false);
        // The content of anyatomStr is not used; only its presence makes "any" and "hetero" (codes
        // 112 and 113) part of the query atom list.
        if (queryAtomsStr != null && anyatomStr != null) {
            queryAtomsStr = "any,hetero," + queryAtomsStr;
        }
        queryAtoms = readsyms(queryAtomsStr, true, false);
        atomStrings = readsyms(atomStringsStr, true, false);
    }

    /**
     * Set through edit(int, double). stickdst and mergedst are multiplied by 1.54 wherever they
     * serve as pick or join radii.
     */
    private double atomSize; // Width of highlighted atoms
    private double bondSpacing; // Bond spacing
    private double stickdst; // Stick distance
    private double mergedst; // Merge distance
    /**
     * The mouse is inside the canvas.
     */
    boolean mouseInside;
    // true if dragged
    /**
     * The mouse is being dragged.
     */
    boolean dragged;
    /**
     * Last modifier value given to command0 with MODKEYCHANGE.
     */
    private int modifiers;
    // location of the mouse pointer
    private double ptrX;
    private double ptrY;
    private double ptrZ;
    /**
     * The previous screen coordinates of the pointer.
     */
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;
    /**
     * Scratch list reused by findSgroupAt to collect hits before they are copied into pntSgroups.
     */
    private transient List<Sgroup> pntSgroupsV;
    /**
     * Length of the pointer history.
     */
    private transient int ptrHistLen;
    /**
     * Direction of the recent pointer movement.
     */
    private transient double ptrPhi = 0;
    /**
     * Screen positions of the recent pointer locations.
     */
    private transient double[] ptrHist;
    /**
     * Counts of atoms per map number, reused by findFreeAtomMap; its length of 1024 means map
     * values must stay below 1024.
     */
    private transient int[] atomAtomMaps = null;
    /**
     * Editable undo/redo history.
     */
    private History history = new History();
    /**
     * Draws the documents and owns the view rotation; getRTransformRef maps molecule to screen
     * coordinates and getInvRTransformRef back.
     */
    private MolPainter painter;
    /**
     * Receives named callbacks: fireMolPropertyChange, fireSelectionPropertyChange, internalError
     * and createMsm.
     */
    private CallbackIface sketchCanvas;
    /**
     * Scratch transform shared by alignToBond and moveOrRotateCurfrag; setIdentityTransform resets
     * it, so it must exist before the first setDocument.
     */
    private transient CTransform3D transformMatrix;
    // current fragment editing
    /**
     * The current fragment (set and used by the fragment dialog)
     */
    private MDocument curfrag;
    /**
     * Clone of the bond or chain being drawn. Unlike curfrag, its far end is regularized to
     * snapped angles and lengths; endBondOrChainDrawing and paintBondWhileDrawing fall back to it
     * when the free-drawn curfrag does not join usefully.
     */
    public MoleculeGraph flyingBondMol;
    /**
     * The current fragment has been moved since the last buttonDown event.
     */
    boolean curfragMoved;
    /**
     * Restriction for the translation/rotation of the current fragment.
     */
    boolean canRotCurfrag;
    /**
     * Set by pntAB from the pointer's distance to the selection center; maybeDnDDrag and paint
     * read these two flags.
     */
    boolean canMovCurfrag;
    /**
     * Radius of the move or rotate indicator drawn by paint, taken from calcRotGeom's spread
     * value.
     */
    private double curfragR;
    // center of rotation
    /**
     * The pivot point of interactive rotation.
     */
    private DPoint3 rotO = new DPoint3();
    /**
     * Accumulated rotation angle about z shown by the indicator; reset to 0 whenever a new
     * rotation center is chosen.
     */
    private double rotateZPhi;
    /**
     * Smoothed 3D rotation axis components and total angle, used only to draw the 3D indicator.
     */
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    /**
     * Piece saved while a bond is drawn from an atom template; endBondOrChainDrawing moves it to
     * the pointer and makes it the piece again.
     */
    Molecule atomBranchPiece;
    // hydrogenized too when nothing is selected
    /**
     * The molecule at the mouse pointer position.
     * This is either a single atom or a substructure such as a bond or a chain.
     */
    private Molecule piece;
    // Integral orig. piece when editing is requested
    private Molecule pieceOriginalObject;
    /**
     * Current interaction mode; most pointer handling is delegated to it.
     */
    private SketchMode sketchMode;
    /**
     * True from beginBondDrawing or beginChainDrawing until drawing ends or initAtNewPos cancels
     * it.
     */
    public boolean bondrawMode;
    /**
     * Length passed to regularize for the drawn bond: a desired length from the molecule, doubled
     * for arrows.
     */
    private double thisBondlen;
    /**
     * Remembered by setSketchMode from the last bond template; getLastBond builds a QueryBond when
     * lastQueryBondString is set, else a MolBond with these flags.
     */
    private int lastBondFlags; // last bond flags
    private String lastQueryBondString = null;
    // atom joining fragments
    /**
     * Joint atom of a "flying bond".
     */
    MolAtom jointAtom = null;
    /**
     * The current fragment joining (set and used by the fragment dialog). null for multiply joined.
     */
    private MolJoin curfragJoin = null;
    /**
     * This is true iff bond is dragged along (rotated around atom atom(0))
     */
    private boolean bondDraggedAlong = true;
    /**
     * Stored by setInput; read takes its stream as a parameter.
     */
    private transient DataInputStream inputStream;
    /**
     * When set, each recording entry point writes its record here before applying the change; a
     * write failure is only printed.
     */
    private transient DataOutputStream outputStream;
    /**
     * The state of {@link #historize()} calls. If <code>true</code>,
     * the calls are effective, otherwise calls are not done.
     */
    private boolean historizeEnabled = true;
    /**
     * True when history has undo or redo steps; cleared by SETMOL and savePerformed.
     */
    private boolean documentEdited = false;
    /**
     * Deserialization was performed and initialization was not done.
     */
    private transient boolean deserializing = false;
    /**
     * Set by findSgroupAt when the pointer is inside a data S-group label; pntAB copies it onto
     * the SgroupPO it creates.
     */
    private boolean isDataSgroupLabelPointed = false;
    // DataSgroup label moving
    /**
     * Whether the data Sgroup label or label line is being currently moved.
     */
    private boolean dataSgroupLabelMoving = false;
    /**
     * The DataSgroup object, for which we are moving the label or label line.
     */
    private DataSgroup dataSgroupObject = null;
    /**
     * ObjectOverwriter module loaded on first use and kept; a failed load leaves it null so the
     * next call tries again.
     */
    private transient CallbackIface objectOverwriter = null;
    // whether there was a selection when the last selection event was fired
    private boolean hadSelection = true;
    /**
     * Bounds cached by calcMolBoundingRectangle, valid only while the molecule's getGrinvCC still
     * equals cachedMolBoundsInvCC.
     */
    private transient double[] cachedMolBounds = null;
    private transient long cachedMolBoundsInvCC = -1L;

    /**
     * initTransient runs first because setDocument, called through edit(SETMOL), resets
     * transformMatrix, and reset0 assigns pntSgroups. sketchMode is still null here, which reset0
     * checks for.
     */
    public MolEditor(MolPainter p, CallbackIface c) {
        sketchCanvas = c;
        painter = p;
        initTransient();
        // Historizes the empty R-group molecule, so the first undo step starts from an empty
        // document.
        edit(SETMOL, new RgMolecule());
        // setCurfrag clears the previous fragment, so curfrag must be non-null before the first
        // setCurfrag call.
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
     * The corner is also stored in history so undo and redo can restore the scroll position with
     * each snapshot.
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
     * Builds the bond the last bond template described: a QueryBond from its query string when
     * there was one, otherwise a MolBond with the remembered flags.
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

    /**
     * Once set, every recording method writes here; nothing shown in this class clears it.
     */
    public synchronized void setOutput(OutputStream out) {
        outputStream = new DataOutputStream(out);
    }

    /**
     * Index in the graph union, computed under the molecule lock; these union indices are what
     * abEdit and edit(int, int) expect.
     */
    public final int indexOf(MolAtom a) {
        Molecule m = getMol();
        synchronized (m.getLock()) {
            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(a);
        }
    }

    public final int indexOf(MolBond b) {
        Molecule m = getMol();
        synchronized (m.getLock()) {
            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(b);
        }
    }

    /**
     * Reads one record and applies it through the private twins, without writing a new record. The
     * first byte selects the format: 0 pointer position, 1 to 9 pointer command, 10 to 19 edit
     * with typed argument, 20 and above abEdit.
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
            // double or string), and cmdArg carries the edit code. Codes 15 and 17 to 19 edit the
            // object at the index that follows cmdArg.
            int index;
            switch (cmd) {
                case 10: edit0(cmdArg);
                    break;
                case 11: edit0(cmdArg, in.readBoolean());
                    break;
                case 12: edit0(cmdArg, in.readInt());
                    break;
                case 13: edit0(cmdArg, in.readDouble());
                    break;
                // Length first, then that many two-byte chars, matching writeChars in edit(int,
                // String); a negative length is rejected before any char is read.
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
                case 15: index = in.readInt();
                    edit0(cmdArg, index, in.readInt());
                    break;
                case 17: index = in.readInt();
                    // A presence byte distinguishes a null color; the ARGB int is read back with
                    // alpha, matching getRGB on the writing side.
                    edit0(cmdArg, index, in.readByte() == 0 ? null : new Color(in.readInt(), true));
                    break;
                case 18: index = in.readInt();
                    edit0(cmdArg, index, in.readDouble());
                    break;
                case 19: index = in.readInt();
                    l = in.readInt();
                    s = new StringBuilder();
                    for (int i = 0; i < l; i++) {
                        s.append(in.readChar());
                    }
                    editMObject0(cmdArg, index, s.toString());
                    break;
            } // switch(cmd)
        } else { // abEdit0
            // abEdit records have no tag byte of their own: the atom or bond code itself is the
            // first byte, followed by index and value.
            int index = in.readInt();
            int val = in.readInt();
            abEdit0(cmd, index, val);
        }
    }

/////////////////////////////////////////////////////////////

	public synchronized boolean abEdit(int cmd, int index, int val)
	{
		// Record: code byte, index int, value int. The code byte also serves as the record type,
		// which is why these codes start at 20.
		if (outputStream != null)
		{
			try
			{
				outputStream.writeByte(cmd);
				outputStream.writeInt(index);
				outputStream.writeInt(val);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return abEdit0(cmd, index, val);
	}

	/**
	 * Changes a certain attribute of atoms or bonds.
	 */
	private boolean abEdit0(int cmd, int index, int val)
	{
		// Index -1 edits atom or bond 0 of the piece in hand instead of the document, while the
		// lock taken is still that of the document molecule.
		Molecule editedMol = getMol();
		Molecule mol = editedMol;
		if (index == -1)
		{
			mol = getPiece();
			index = 0;
		}
		boolean changed = false;
		synchronized (editedMol.getLock())
		{
			MoleculeGraph umol = mol.getGraphUnion();
			// Atom and bond are both looked up with the same index, each null when the index is
			// beyond its count; the code decides which of the two is meant.
			MolAtom atom = index < umol.getAtomCount() ? umol.getAtom(index)
					: null;
			MolBond bond = index < umol.getBondCount() ? umol.getBond(index)
					: null;
			switch (cmd)
			{
				case ATOM_CLEAR_SET_ATNO:
					if (atom != null)
					{
						// Replaces every property with those of a fresh atom of element val, then
						// ungroups the atom's removable S-groups and its multicenter S-group.
						atom.set(new MolAtom(val));
						ungroupSgroupOf(atom, true);
						changed = true;
						atom.valenceCheck();
					}
					break;
				case ATOM_MASSNO:
					if (atom != null)
					{ //val contains mass number and flag of prepended isotope symbol
						// val packs the mass number with SPEC_ISOTOPE_SYMBOL_FLAG (4096): val 4109
						// sets mass 13 and prefers the isotope symbol, val 13 sets mass 13 without
						// it.
						atom.setMassno(val & ~SPEC_ISOTOPE_SYMBOL_FLAG);
						atom.setSpecIsotopeSymbolPreferred((val & SPEC_ISOTOPE_SYMBOL_FLAG) != 0);
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case ATOM_CHARGE:
					if (atom != null)
					{
						// Charge changes pass false to ungroupSgroupOf, so a multicenter S-group
						// containing the atom is kept, unlike the other atom edits.
						atom.setCharge(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, false);
						changed = true;
					}
					break;
				case ATOM_RADICAL:
					if (atom != null)
					{
						atom.setRadical(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case ATOM_RGROUP:
					if (atom != null)
					{
						// The link-node repetition counts survive the clear; the atom then becomes
						// atno 115, listed as "Rgroup" in readsyms, with mass 0 and R-group number
						// val.
						int lnkmin = atom.getMinRepetitions();
						int lnkmax = atom.getMaxRepetitions();
						atom.clear();
						atom.setMinRepetitions(lnkmin);
						atom.setMaxRepetitions(lnkmax);
						atom.setAtno(115);
						atom.setMassno(0);
						atom.setRgroup(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case ATOM_STEREO:
					// val 0 is ignored; changed comes from setChirality, so a value it rejects
					// leaves history untouched.
					if (atom != null && val != 0)
					{
						ungroupSgroupOf(atom, true);
						changed = umol.setChirality(index, val);
					}
					break;
				case ATOM_MAP:
					// Only a map value different from the current one counts as a change.
					if (atom != null && atom.getAtomMap() != val)
					{
						atom.setAtomMap(val);
						changed = true;
					}
					break;
				case ATOM_LINKNODE_MINREP:
					// createLinkNode historizes on its own when it changes something, so changed
					// stays false to avoid a second snapshot; it can also throw
					// IllegalArgumentException.
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case ATOM_LINKNODE_MAXREP:
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case ATOM_RXNSTEREO:
					if (atom != null && atom.getReactionStereo() != val)
					{
						ungroupSgroupOf(atom, true);
						atom.setReactionStereo(val);
						changed = true;
					}
					break;
				case ATOM_ENHANCEDSTEREO:
					if (atom != null)
					{
						// The current state is packed like val: group type in the low 16 bits and,
						// for types 2 and 3, the group number shifted up 16 bits. Type 2 with
						// group 3 packs to 196610, so only a value different from that is applied.
						int old = atom.getStereoGroupType() & 0xffff;
						if (old == 2 || old == 3)
						{
							old |= atom.getStereoGroupNumber() << 16;
						}
						if (old != val)
						{
							ungroupSgroupOf(atom, true);
							int g = val & 0xffff;
							atom.setStereoGroupType(g);
							if (g == 2 || g == 3)
							{
								atom.setStereoGroupNumber(val >> 16);
							}
							changed = true;
						}
					}
					break;
				case ATOM_VALENCE_PROP:
					// Each of these query-property codes sets one property key and always counts
					// as a change, even when the value is the same as before.
					atom.setValenceProp(val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_QPROP_X:
					atom.setQProp("X", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_QPROP_D:
					atom.setQProp("D", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_QPROP_H:
					atom.setQProp("H", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_QPROP_IMP_H:
					atom.setQProp("h", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_QPROP_RINGS:
					atom.setQProp("R", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_QPROP_SRS:
					atom.setQProp("r", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_QPROP_AROM:
					atom.setQProp("a", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_MDL_SUBST:
					atom.setQProp("s", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_MDL_RBCOUNT:
					atom.setQProp("rb", val);
					atom.valenceCheck();
					changed = true;
					break;
				case ATOM_MDL_UNSAT:
					atom.setQProp("u", val);
					atom.valenceCheck();
					changed = true;
					break;
				case BOND_FLAGS:
					// setBondFlags replaces the bond object, so the end atoms are read from the
					// new bond before their valences are checked.
					if (bond != null && bond.getFlags() != val)
					{
						ungroupSgroupOf(bond);
						bond = setBondFlags(bond, val);
						MolAtom a1 = bond.getAtom1();
						MolAtom a2 = bond.getAtom2();
						a1.valenceCheck();
						a2.valenceCheck();
						changed = true;
					}
					break;
			}
		}
		// One history snapshot for the whole edit, and only when something changed.
		if (changed)
		{
			historize();
		}
		return changed;
	}

	/**
	 * Record: tag 10, then the code byte.
	 */
	public synchronized boolean edit(int cmd)
	{
		if (outputStream != null)
		{
			try
			{
				outputStream.writeByte(10);
				outputStream.writeByte(cmd);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return edit0(cmd);
	}

	/**
	 * Applies a no-argument command under the current molecule's lock. The reset and selection
	 * codes return true without historizing; the other codes historize only when changed is set.
	 */
	public boolean edit0(int cmd)
	{
		MDocument doc = document;
		Molecule mol = getMol();
		boolean changed = false;
		synchronized (mol.getLock())
		{
			switch (cmd)
			{
				case RESET0:
					reset0();
					return true;

				case RESET1:
					clearCurfrag();
					bondrawMode = false;
					return true;

				// Clears the fragment and drawing mode, unselects, then resets pointer state.
				// edit0 is called directly so no extra record is written for the nested step.
				case RESET:
					clearCurfrag();
					bondrawMode = false;
					// Runs the unselect step inline, which also fires a selection event before the
					// final one below.
					edit0(UNSELECTALL);
					reset0();
					invokeSelectionChangedEvent();
					return true;

				case SELECTALL:
					// Rebuilds the selection from scratch: the whole graph union of the current
					// molecule, then every other connected object.
					selectionDoc.clear();
					sketchMode.reset();
					// mol is the current editable item
					MoleculeGraph umol = mol.getGraphUnion();
					// The graph union includes R-group members, so they are selected with the
					// root.
					selectionDoc.getMainMoleculeGraph().fuse(umol);
					// The MChemicalStruct that holds mol itself is skipped because its atoms were
					// fused in above; other chemical structures and all graphical objects are
					// added whole.
					for (int i = 0; i < doc.getConnectedObjectCount(); i++)
					{
						MObject o = doc.getConnectedObject(i);
						if (o instanceof MChemicalStruct)
						{
							MChemicalStruct mcs = (MChemicalStruct)o;
							if (mcs.getMoleculeGraph() != mol)
							{
								selectionDoc.addObject(o);
							}
						}
						else
						{
							selectionDoc.addObject(o);
						}
					}
					select();
					invokeSelectionChangedEvent();
					return true;

				case UNSELECTALL:
					unselect();
					select();
					invokeSelectionChangedEvent();
					return true;

				case UNSELECTALL_EXCEPT_SUBSELECTION:
					{
						// Keeps only a single selected text box and the document's object
						// containing a text selection; everything else is dropped and the flags
						// are resynchronized.
						MObject t = getTheSelectedMTextBox();
						selectionDoc.clear();
						selectionDoc.setObjectContainingSelection(getDocument()
								.getObjectContainingSelection());
						if (t != null)
						{
							selectionDoc.addObject(t);
						}
						// document should unselect all objects
						getDocument().selectAllObjects(false);
						selectionDoc.selectAllObjects(true);
						rationalizeSelectionWithoutUpdateFocus();
					}
					return true;

				case HFLIP:
				case VFLIP:
				case HMIRROR:
				case VMIRROR:
					// Works on the selection when there is one, else on the whole document.
					if (!selectionDoc.isEmpty())
					{
						doc = selectionDoc;
					}
					if (!doc.isEmpty())
					{
						// The flip matrix is composed with the view rotation and its inverse so
						// that the negated axes are screen axes, and with translations by the
						// center so the content stays in place.
						CTransform3D t = new CTransform3D();
						DPoint3 o = doc.calcCenter(null);
						t.setTranslation(-o.x, -o.y, -o.z);
						CTransform3D flip = new CTransform3D();
						// HFLIP and HMIRROR negate the screen x axis, VFLIP and VMIRROR the y
						// axis.
						if (cmd == HFLIP || cmd == HMIRROR)
						{
							flip.m00 = -1;
						}
						else
						{
							flip.m11 = -1;
						}
						// FLIP codes also negate z. Negating two axes, such as x and z for HFLIP,
						// is a half-turn about the screen's vertical axis, while negating only one
						// axis, as the MIRROR codes do, gives a true mirror image.
						if (cmd == HFLIP || cmd == VFLIP)
						{
							flip.m22 = -1;
						}
						flip.setTranslation(o);
						flip.mul(t);
						flip.mul(painter.getRTransformRef());
						painter.getInvRTransform(t);
						t.mul(flip);
						doc.transform(t);
						changed = true;
					}
					break;

				// The selection event is fired even when nothing was selected; historize follows
				// only when something was deleted.
				case DELSEL:
					if (!selectionDoc.isEmpty())
					{
						deleteSelection();
						changed = true;
					}
					invokeSelectionChangedEvent();
					break;

				// Clears both documents, drops an emptied reaction back to a plain molecule, and
				// resets the view transform.
				case CLEAR:
					doc.clear();
					selectionDoc.clear();
					restoreNonReactionIfPossible();
					reset0();
					setIdentityTransform();
					changed = true;
					invokeSelectionChangedEvent();
					break;

				case GROUP_CONTRACT_ALL:
					// Work is done by a module loaded by name; a missing module or a null result
					// counts as no change.
					changed = callBoolean("SgroupUtil.contractAll",null);
					break;

				case GROUP_EXPAND_ALL:
				case GROUP_UNGROUP_ALL:
					changed = callBoolean("SgroupUtil.expandOrUngroupAll",new Integer(cmd));
					break;

				case MAPATOMS:
				case UNMAPATOMS:
					changed = callBoolean("AtomMapper.mapAtoms",new Integer(cmd));
					break;
                    
				case MAPATOMS_COMPLETE:
				case MAPATOMS_CHANGING:
				case MAPATOMS_MATCHING:
					changed = callBoolean("AtomMapper.atomMappingMethod",new Integer(cmd));
					break;

				// Half-turn of the selection about its single outgoing bond; false when there is
				// no single such bond.
				case FLIP_GROUP:
					changed = flipSelection();
					break;
			}
		}
		if (changed)
		{
			historize();
		}
		return changed;
	}

	/**
	 * Deletes everything selected. Atoms are collected first and removed one by one afterwards,
	 * because ungrouping S-groups around a removed atom can expose atoms that must be removed in
	 * the same pass. Reaction components that were a single fragment are remembered so they can be
	 * split if the deletion breaks them apart.
	 */
	private void deleteSelection()
	{
		MDocument doc = document;
		Molecule mol = getMol();
		RxnMolecule rxn = RxnMolecule.getReaction(mol);
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		List<Molecule> conncomps = new ArrayList<Molecule>();

		// Backwards, because graphical objects are removed from selectionDoc inside the loop.
		for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--)
		{
			MObject o = selectionDoc.getObject(i);
			if (o instanceof MChemicalStruct)
			{
				MChemicalStruct mcs = (MChemicalStruct)o;
				MoleculeGraph s = mcs.getMoleculeGraph();
				for (int j = s.getAtomCount() - 1; j >= 0; j--)
				{
					MolAtom a = s.getAtom(j);
					atoms.add(a);
					if (rxn != null)
					{
						long rxnid = rxn.getComponentID(a);
						if (rxnid != -1)
						{
							Molecule m = rxn.getComponent(rxnid);
							if (!conncomps.contains(m) && m.getFragCount() == 1)
							{
								conncomps.add(m);
							}
						}
					}
				}
				// Only empties the selected graph; the atoms stay in the document until
				// doc.removeAtom below.
				s.removeAll();
			}
			else
			{
				// Removing a reaction arrow turns the reaction back into a molecule and rebuilds
				// its structures before the next object is handled.
				if (rxn != null && o instanceof MRArrow)
				{
					doc.removeObject(o);
					simplifyToMolecule();
					restoreNonReactionIfPossible();
					rebuildReaction();
					selectionDoc.removeObject(o);
				}
				else
				{
					doc.removeObject(o);
					selectionDoc.removeObject(o);
				}
			}
		}
		// Node list snapshot; after an ungroup, atoms not in this snapshot and not yet listed are
		// the newly exposed ones and are appended, so the same loop removes them too.
		Vector atoms2 = getMol().getNodeVector();
		for (int i = 0; i < atoms.size(); i++)
		{
			MolAtom a = atoms.get(i);
			// A multicenter S-group left with only this atom is ungrouped before the atom goes.
			removeBrokenSgroup(a);
			if (ungroupSgroupOf(a, true))
			{
				Vector atoms3 = getMol().getNodeVector();
				for (int j = 0; j < atoms3.size(); j++)
				{
					MolAtom aa = (MolAtom)atoms3.elementAt(j);
					if (!atoms2.contains(aa) && !atoms.contains(aa))
					{
						atoms.add(aa);
					}
				}
				atoms2 = atoms3;
			}
			doc.removeAtom(a);
		}
		// Only components that were one fragment before deletion are split into their disconnected
		// parts.
		for (int i = conncomps.size() - 1; i >= 0 && rxn != null; i--)
		{
			Molecule m = conncomps.get(i);
			long rxnid = rxn.getComponentID(m);
			if (rxnid != -1)
			{
				rxn.splitDisconnectedComponent(rxnid);
			}
		}
		restoreNonReactionIfPossible();
		rebuildReaction();
		// An emptied document also resets the view transform.
		if (doc.isEmpty())
		{
			setIdentityTransform();
		}
		reset0();
	}

	/**
	 * For an atom with atno 118, its containing multicenter S-group is ungrouped; for any other
	 * atom a multicenter S-group is ungrouped only when it is the atom's smallest S-group and this
	 * atom is its single member.
	 */
	public void removeBrokenSgroup(MolAtom a)
	{
		CGraph cg = a.getParent();
		if (cg != null && cg instanceof Molecule)
		{
			Molecule mol = (Molecule)cg;
			if (a.getAtno() == 118)
			{
				MulticenterSgroup sg = mol.findContainingMulticenterSgroup(a);
				mol.ungroupSgroup(sg);
			}
			else
			{
				Sgroup sg = mol.findSmallestSgroupContaining(a);
				if (sg instanceof MulticenterSgroup && sg.getAtomCount() == 1)
				{
					mol.ungroupSgroup(sg);
				}
			}
		}
	}

	/**
	 * Looks at the selection, or at the current molecule when nothing is selected, and stops at
	 * the first atom with a map number above 0.
	 */
	public boolean hasMappedAtom()
	{
		boolean enable = false;
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		MoleculeGraph m = sel == null || sel.isEmpty() ? getMol() : sel;
		for (int i = 0; !enable && i < m.getAtomCount(); i++)
		{
			if (m.getAtom(i).getAtomMap() > 0)
			{
				enable = true;
			}
		}
		return enable;
	}

	/**
	 * With contract true, asks whether something can be contracted; with false, whether something
	 * can be expanded. cg collects expandable and xg contractable states. Without a selection the
	 * molecule is asked directly; with one, only the selected atoms' S-groups count.
	 */
	public boolean hasContractableOrExpandableSgroup(boolean contract)
	{
		boolean enable = false;
		Molecule mol = getMol();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		if (mol.getSgroupCount() != 0)
		{
			// Uses the selection graph even though hasSelection also counts graphical objects, so
			// a selection of only graphics goes to the selected-atoms branch and finds nothing.
			if (sel.isEmpty())
			{
				boolean cg = mol.findExpandableSgroup() != null;
				boolean xg = mol.findContractableSgroup() != null;
				enable = cg && !contract || xg && contract;
			}
			else
			{
				boolean cg = false;
				boolean xg = false;
				for (int j = 0; j < sel.getAtomCount(); j++)
				{
					MolAtom a = sel.getAtom(j);
					// A visible S-group atom stands for a contracted group, so it can be expanded.
					if (a instanceof SgroupAtom)
					{
						cg = true;
					}
					else
					{
						Sgroup g = mol.findSgroupContaining(a);
						if (g != null)
						{
							if (g instanceof Expandable)
							{
								cg |= !((Expandable)g).isExpanded();
							}
							if (g instanceof Expandable)
							{
								xg |= ((Expandable)g).isExpanded();
							}
						}
					}
				}
				enable = cg && !contract || xg && contract;
			}
		}
		return enable;
	}

	public boolean hasUngroupableGroup()
	{
		Set set = getSetOfAllOrSelectedAtoms();
		return hasUngroupableGroup(set);
	}

	/**
	 * True if an R-group lies within the atoms, any atom is an S-group atom, or any atom lies in
	 * an S-group other than a data or multicenter one.
	 */
	public boolean hasUngroupableGroup(Set atoms)
	{
		Molecule mol = getMol();
		if (mol instanceof RgMolecule
				&& ((RgMolecule)mol).hasRgroupContainedBy(atoms))
		{
			return true;
		}
		for (Iterator it = atoms.iterator(); it.hasNext();)
		{
			MolAtom a = (MolAtom)it.next();
			if (a instanceof SgroupAtom)
			{
				return true;
			}
			Sgroup sg = mol.findSgroupContaining(a);
			if (sg != null && !(sg instanceof DataSgroup)
					&& !(sg instanceof MulticenterSgroup))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires exactly two selected bonds crossing an S-group boundary. The end of the first bond
	 * that is not a "*" atom must have a repeating-unit S-group as its smallest S-group.
	 */
	public boolean isBracketMergePossible()
	{
		MolBond[] bonds = getOutgoingBonds();
		int z = MolAtom.numOf("*");
		if (bonds.length == 2)
		{
			MolBond b0 = bonds[0];
			MolBond b1 = bonds[1];
			MolAtom a = b0.getAtom1().getAtno() == z ? b0.getAtom2() : b0
					.getAtom1();
			Sgroup sg = getMol().findSmallestSgroupContaining(a);
			if (!(sg instanceof RepeatingUnitSgroup))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Selected bonds whose two ends have different smallest S-groups, at least one of them
	 * non-null; for a bond leaving a repeating unit that is the unit's group on one side and
	 * another or none on the other.
	 */
	private MolBond[] getOutgoingBonds()
	{
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		List<MolBond> bondList = new ArrayList<MolBond>();
		for (int i = 0; i < sel.getBondCount(); i++)
		{
			MolBond b = sel.getBond(i);
			Sgroup sg1 = getMol().findSmallestSgroupContaining(b.getAtom1());
			Sgroup sg2 = getMol().findSmallestSgroupContaining(b.getAtom2());
			if (sg1 != null || sg2 != null)
			{
				if (sg1 != sg2)
				{
					bondList.add(sel.getBond(i));
				}
			}
		}
		MolBond[] bonds = new MolBond[bondList.size()];
		bondList.toArray(bonds);
		return bonds;
	}

	/**
	 * Needs a non-empty selection whose atoms all have the same parent graph; atoms from two
	 * different parent graphs fail.
	 */
	public boolean isSgroupCreationPossible()
	{
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		int n = sel.getAtomCount();
		boolean enable = n != 0;
		CGraph parent = null;
		for (int j = 0; j < n && enable == true; j++)
		{
			MolAtom a = sel.getAtom(j);
			CGraph p = a.getParent();
			if (parent == null)
			{
				parent = p;
			}
			if (parent != p)
			{
				enable = false;
			}
		}
		return enable;
	}

	/**
	 * Mirrors SGROUP_CREATE_DAT, which also falls back to the whole molecule when nothing is
	 * selected.
	 */
	public boolean isDataSgroupCreationPossible()
	{
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		int n = sel.getAtomCount();
		if (n == 0)
		{
			n = getMol().getAtomCount();
		}
		return n != 0;
	}

	public boolean isAutoAtomMappingPossible()
	{
		return getMol().isReaction();
	}

	public boolean hasDataSgroup()
	{
		DataSgroup dsg = getCurrentDataSgroup();
		return dsg != null;
	}

	/**
	 * A data S-group touching the selection wins; only without one is the pointer consulted.
	 */
	public DataSgroup getCurrentDataSgroup()
	{
		DataSgroup result = getSelectedDataSgroup();
		if (result == null)
		{
			result = getPointedDataSgroup();
		}
		return result;
	}

	/**
	 * Order: the data S-group under the pointer, then a data S-group of the pointed atom, of the
	 * pointed S-group itself, or of either end of the pointed bond. findSgroupAt also rebuilds
	 * pntSgroups as a side effect.
	 */
	private DataSgroup getPointedDataSgroup()
	{
		Molecule mol = getMol();
		DPoint3 pointerPos = getPointerPos();
		Sgroup s = findSgroupAt(pointerPos.x, pointerPos.y);
		if (s instanceof DataSgroup)
		{
			return (DataSgroup)s;
		}
		else
		{
			PointedObject po = getPointedObject();
			if (po instanceof AtomPO)
			{
				AtomPO apo = (AtomPO)po;
				MolAtom ma = apo.getAtom();
				DataSgroup dsg = getDataSgroupOfAtom(ma, mol);
				if (dsg != null)
				{
					return dsg;
				}
			}
			else if (po instanceof SgroupPO)
			{
				SgroupPO sgpo = (SgroupPO)po;
				if (sgpo.getSgroup() instanceof DataSgroup)
				{
					return (DataSgroup)sgpo.getSgroup();
				}
			}
			else if (po instanceof BondPO)
			{ // even not selected
				BondPO bpo = (BondPO)po;
				// check its ends
				DataSgroup dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(),
						mol);
				if (dsg != null)
				{
					return dsg;
				}
				dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
				if (dsg != null)
				{
					return dsg;
				}
			}
		}
		return null;
	}

	public DataSgroup getSelectedDataSgroup()
	{
		Molecule mol = getMol();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		for (int j = 0; j < sel.getAtomCount(); j++)
		{
			DataSgroup dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
			if (dsg != null)
			{
				return dsg;
			}
		}
		return null;
	}

	/**
	 * First data S-group that lists the atom; an S-group atom never matches.
	 */
	private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol)
	{
		if (!(a instanceof SgroupAtom))
		{
			for (int i = 0; i < mol.getSgroupCount(); i++)
			{
				Sgroup sgroup = mol.getSgroup(i);
				if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
				{
					return (DataSgroup)sgroup;
				}
			}
		}
		return null;
	}

	/**
	 * Exactly one or three selected atoms, all in one fragment; the three-atom case is what
	 * createLinkNode expects with index -1.
	 */
	public boolean isLinkNodeCreationPossible()
	{
		getMol();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		int n = sel.getAtomCount();
		return (n == 1 || n == 3) && sel.getFragCount() == 1;
	}

	/**
	 * Record: tag 11, code byte, then the boolean.
	 */
	public synchronized boolean edit(int cmd, boolean arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(11);
				outputStream.writeByte(cmd);
				outputStream.writeBoolean(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		return edit0(cmd, arg);
	}

	/**
	 * Codes other than ENDDRAG historize once after a successful change.
	 */
	private boolean edit0(int cmd, boolean arg) {
		boolean changed = false;
		Molecule mol = getMol();
		switch (cmd) {
		// arg false cancels the drag: the document is replaced by a clone of the last history
		// snapshot, dropping every change made while dragging. Either way true is returned without
		// historizing.
		case ENDDRAG:
            sketchMode.buttonUp(0, arg);
			dragged = false;
			mouseInside = true;
			if (! arg) {
				MDocument doc = history.getDocument().cloneDocument();
				setDocument(doc, false);
				sketchMode.reset();
			}
			return true;
		// Any throwable restores the last history state through internalError and reports no
		// change.
		case HYDROGENIZE:
			try {
				synchronized (mol.getLock()) {
					if (! hydrogenize(arg)) return(false);
				}
			} catch (java.lang.Throwable ex) {
				internalError(ex);
				return(false);
			}
			break;
		// Works on the selection graph when something is selected, else on the current molecule.
		case LP_ADD_OR_REMOVE:
			try {
				synchronized (mol.getLock()) {
					MoleculeGraph m = mol;
					if (hasSelection()) {
						m = getSelectionMolecule();
					}
                    int na = m.getAtomCount();
					if (arg) {
						m.addExplicitLonePairs();
					} else {
						m.removeExplicitLonePairs();
					}
                    // Success is judged by a change in the edited graph's atom count; equal counts
                    // return false without historizing.
                    if (m.getAtomCount() == na) return false;
				}
			} catch (java.lang.Throwable ex) {
				internalError(ex);
				return(false);
			}
			break;
		// Historizes even when the flag was already at the requested value.
		case ABSSTEREO:
			synchronized (mol.getLock()) {
				getSelectionMolecule();
				setAbsStereo(mol, arg);
			}
			break;
		default:
			return(false);
		}
		historize();
		return (true);
	}
	
	/**
	 * An empty selection sets the flag on the whole current molecule.
	 */
	private void setAbsStereo(Molecule mol, boolean abs) {
		SelectionMolecule sel = getSelectionMolecule();
		if (sel.isEmpty()) {
			mol.setAbsStereo(abs);
		} else {
			setAbsStereoInSelection(mol, sel, abs);
		}
	}
	
    /**
     * True when at least one affected graph has a flag different from abs; a null selection passed
     * to the helper means every graph counts as selected.
     */
    public boolean canSetAbsStereo(boolean abs) {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();
        return canSetAbsStereoInSelection(mol, sel.isEmpty() ? null : sel, abs);
    }
	
	/**
	 * For an R-group molecule with R-groups, reaction components or the root, and then each
	 * R-group member contained in the selection, are set. A plain reaction sets its contained
	 * components; otherwise only a fully contained molecule is set.
	 */
	private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		RgMoleculeGraphIface rgmol = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface)mol : null;
		if (rgmol != null && rgmol.getRgroupCount() > 0) {
			MoleculeGraph rootmol = rgmol.getRootG();
			if (rxmol != null) {
				setAbsStereoForReactionComponent(rxmol, sel, abs);
			} else if (sel.contains(rootmol)) {
				rootmol.setAbsStereo(abs);
			}
			int n = rgmol.getRgroupCount();
			for (int i = 0; i < n; ++i) {
				int k = rgmol.getRgroupMemberCount(i);
				for (int j = 0; j < k; ++j) {
					MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
					if (sel.contains(rgroup)) {
						rgroup.setAbsStereo(abs);
					}
				}
			}
		} else if (rxmol != null) {			
			setAbsStereoForReactionComponent(rxmol, sel, abs);
		} else if (sel.contains(mol)) {
			mol.setAbsStereo(abs);
		}
	}
	
    /**
     * Same case split as setAbsStereoInSelection, answering whether any graph it would touch
     * currently differs from abs.
     */
    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rgmol = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface)mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            MoleculeGraph rootmol = rgmol.getRootG();
            if (rxmol != null) {
                if (canSetAbsStereoForReactionComponent(rxmol, sel, abs)) {
                    return true;
                }
            } else if ((sel == null || sel.contains(rootmol)) && rootmol.isAbsStereo() != abs) {
                return true;
            }
            int n = rgmol.getRgroupCount();
            for (int i = 0; i < n; ++i) {
                int k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; ++j) {
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                    if ((sel == null || sel.contains(rgroup)) && rgroup.isAbsStereo() != abs) {
                        return true;
                    }
                }
            }
            return false;
        } else if (rxmol != null) {           
            return canSetAbsStereoForReactionComponent(rxmol, sel, abs);
        } else if (sel != null && ! sel.contains(mol)) {
            return false;
        }
        return mol.isAbsStereo() != abs;
    }	
	
	/**
	 * Iterates the three component lists of the reaction, indexed 0 to 2, and sets the flag on
	 * each component contained in the selection.
	 */
	private void setAbsStereoForReactionComponent(RxnMolecule rxmol, SelectionMolecule sel, boolean abs) {
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < rxmol.getComponentCount(i); ++j) {
				Molecule m = rxmol.getComponent(i, j);
				if (sel.contains(m)) {
					m.setAbsStereo(abs);
				}
			}
		}
	}
	
    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxmol, SelectionMolecule sel, boolean abs) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxmol.getComponentCount(i); ++j) {
                Molecule m = rxmol.getComponent(i, j);
                if ((sel == null || sel.contains(m)) && m.isAbsStereo() != abs) {
                    return true;
                }
            }
        }
        return false;
    }	
	/**
	 * With a selection only the selection changes. Without one, the piece in hand is hydrogenized
	 * too, but the return value reports only the document.
	 */
	private boolean hydrogenize(boolean arg) {
		MoleculeGraph m = getMol();
		if (hasSelection()) {
			m = getSelectionMolecule();
		} else if (piece != null) {
			piece.hydrogenize(arg);
		}
		return m.hydrogenize(arg);
	}

	/**
	 * Record: tag 12, code byte, then the int.
	 */
	public synchronized boolean edit(int cmd, int arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(12);
				outputStream.writeByte(cmd);
				outputStream.writeInt(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		return edit0(cmd, arg);
	}

	/**
	 * Successful codes historize once at the end; BRANCH returns early without historizing.
	 */
	private boolean edit0(int cmd, int arg) {
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		Object molLock = mol.getLock();
		switch (cmd) {
		case RMNODE: // atom
			{
				// Removal is delegated to the AtomActions module; if it reports false, nothing is
				// historized.
				MolAtom a = umol.getAtom(arg);
				ungroupSgroupOf(a, true);
				if (! callBoolean("AtomActions.remove", a)) return(false);
			}
			break;
		// Removal goes through removeEdge so reaction components broken by it are split.
		case RMEDGE: // bond
			synchronized (molLock) {
				removeEdge(umol, arg);
			}
			break;
		// Attachment point
		case RGROUP_APO: // atom
			// Ungroups only when the atom's smallest S-group has type 1, then cycles the atom's
			// attachment point.
			ungroupSgroupOfAPO(umol.getAtom(arg), true);
			changeAttach(arg);
			break;
		case HALIGNTOBOND: // bond
			alignToBond(arg, false);
			break;
		case VALIGNTOBOND: // bond
			alignToBond(arg, true);
			break;
		case RXN_GROUPFRAGS:
			rxnGroupFrags(arg, true);
			break;
		case BRANCH: // atom
			// The branch module's result decides the return; no history snapshot is taken here.
			return branch(umol.getAtom(arg)) != 0;
		case SGROUP_CONTRACT:
		case SGROUP_EXPAND:
		case SGROUP_UNGROUP:
		case SGROUP_REMOVE:
			// The S-group module receives the code and the argument together as an int array.
			if (! callBoolean("SgroupUtil.editSgroup", new int[] { cmd, arg })) {
				return false;
			}
			break;
		// AROMATIZE passes arg to aromatize; DEAROMATIZE calls aromatize(false). Works on the
		// selection when there is one.
		case AROMATIZE:
		case DEAROMATIZE:
			try {
				synchronized (mol.getLock()) {
					MoleculeGraph m = mol;
					if (hasSelection()) {
						m = getSelectionMolecule();
					}
					if (cmd == AROMATIZE) {
						m.aromatize(arg);
					} else {
						m.aromatize(false);
					}
				}
			} catch (java.lang.Throwable ex) {
				internalError(ex);
				return(false);
			}
			break;
		case RXN_GROUPSPLIT:
			rxnGroupFrags(arg, false);
			break;
		default: return(false);
		}
		historize();
		return(true);
	}

	/**
	 * Removes the bond from selection and molecule. An arrow bond also takes both its end atoms
	 * out. Otherwise a reaction component that was a single fragment is split if the removal
	 * disconnected it.
	 */
	private void removeEdge(MoleculeGraph umol, int arg) {
		Molecule mol = getMol();
		MDocument doc = getDocument();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		MolBond b = umol.getBond(arg);
		RxnMolecule rxn = RxnMolecule.getReaction(mol);
		long rxnid = -1;
		// A component already made of several fragments sets rxnid back to -1, so it is not split
		// afterwards.
		if (rxn != null && (rxnid = rxn.getComponentID(b)) != -1) {
			Molecule frag = rxn.getComponent(rxnid);
			if (frag.getFragCount() > 1) {
				rxnid = -1;
			}
		}
		ungroupSgroupOf(b);
		sel.removeEdge(b);
		mol.removeEdge(b);
		// Arrow bonds exist only with their two end atoms, so those atoms leave selection and
		// document with the bond.
		if (b.isArrow()) {
			MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            sel.removeNode(a1);
            sel.removeNode(a2);
			doc.removeAtom(a1);
			doc.removeAtom(a2);
		} else if (rxnid != -1) {
			rxn.splitDisconnectedComponent(rxnid);
		}
	}

	/**
	 * Regroups selected fragments between reaction components. merge true adds a copy of the whole
	 * selection as a new component of the given type. merge false keeps the fragment nearest to
	 * the original component's center in that component and adds every other selected fragment as
	 * a new component. The selection graph is emptied at the end.
	 */
	private void rxnGroupFrags(int type, boolean merge) {
		Molecule mol = getMol();
		synchronized (mol.getLock()) {
			RxnMolecule rxmol = RxnMolecule.getReaction(mol);
			if (rxmol != null) {
				MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
				Molecule m = new Molecule();
				sel.clonelesscopy(m);
				// The type argument is the component type passed to addComponent.
				if (merge) {
					rxmol.addComponent(m, type, true);
				} else if (sel.getAtomCount() != 0) {
					long id = rxmol.getComponentID(sel.getAtom(0));
					// fuse the fragment closest to the component, add the others as new components
					CGraph frags[] = m.findFrags(Molecule.class);
					// An empty component has no center, so nothing is regrouped then.
					if (! rxmol.getComponent(id).isEmpty()) {
                        DPoint3 center =  rxmol.getComponent(id).calcCenter();
                        double min = ((Molecule) frags[0]).calcCenter().distance(center);
                        int nearest = 0;
                        for (int i = 1; i < frags.length; i++) {
                            double d = ((Molecule) frags[i]).calcCenter().distance(center);
                            if (d < min) {
                                min = d;
                                nearest = i;
                            }
                        }

						// Example: fragment centers at distances 2.0, 0.5 and 3.1 make index 1 the
						// nearest; fragments 0 and 2 become new components and fragment 1 is fused
						// back.
						for (int i = 0; i < frags.length; i++) {
							if (i != nearest) {
								rxmol.addComponent((Molecule) frags[i], type, true);
							}
						}
						rxmol.getComponent(id).fuse(frags[nearest]);
					}
				}
				// An R-group molecule's root is set to the reaction again after its components
				// changed.
				if (mol instanceof RgMolecule) ((RgMolecule) mol).setRoot(rxmol);
				sel.removeAll();
			}
		}
	}

	// Attachment point
	private void changeAttach(int atomIndex) {
		// Cycles R-group attachment values within one fragment. Example: an atom at 1 goes to 3
		// and every other attached atom of the fragment goes to 0; an atom at 2 goes to 0 and
		// another atom at 2 becomes 1; an atom at 0 takes max+1 when the highest value among the
		// others is below 2, else takes that value's slot (2 stays 2, 3 gives 1) while that atom
		// drops to 0.
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		int[] fragIds = umol.getFragIds();
		int fragId = fragIds[atomIndex];

		MolAtom atom = umol.getAtom(atomIndex);

		Sgroup psg = mol.findSgroupContaining(atom);

		//Save old apo and store atoms which will need to be checked
		int apo = atom.getAttach();
		List<MolAtom> tocheck = new ArrayList<>();
		tocheck.add(atom);
		// tocheck collects every atom whose attachment changes, for valence checks at the end.
		if (apo != 0) {
			// 1 becomes 3; 2 and 3 become 0.
			atom.setAttach(apo = (apo == 1) ? 3 : 0, psg);

			//adjust all apo attached to same fragment (Check from the end for ascending ordering)
			for (int i = fragIds.length - 1; i >= 0; i--) {
				if (fragIds[i] == fragId && i != atomIndex) {
					psg = mol.findSgroupContaining(atom);
					MolAtom a = umol.getAtom(i);
					int aapo = a.getAttach();
					// Clearing moves other 2s down to 1; setting 3 removes all other attachment
					// values.
					if (aapo > 0) {
						if (apo == 0) {
							if (aapo == 2) aapo = 1;
						} else {
							aapo = 0;
						}
						a.setAttach(aapo, psg);
						tocheck.add(a);
					}
				}
			}
		} else {
			//Find the highest Attach Point among the other atoms of the fragment
			int max = 0;
			// Among atoms sharing the highest value, the one with the highest index is kept, since
			// only a strictly greater value replaces max in this backward scan.
			MolAtom amax = null;

			for (int i = fragIds.length - 1; i >= 0; i--) {
				if (fragIds[i] == fragId && i != atomIndex) {
					MolAtom a = umol.getAtom(i);
					apo = a.getAttach();
					if (apo > max) {
						max = apo;
						amax = a;
					}
				}
			}

			//Remove the explicit Hydrogen
			if (atom.getImplicitHcount() == 0) {
				MolAtom h = getHLigand(atom);
				if (h != null) mol.removeNode(h);
			}
			if (max < 2) { //add atom to above that
				atom.setAttach(max + 1, psg);
			} else { //remove that from the top and add atom to the middle
				// The previous holder of the highest value gives it up and is rechecked.
				amax.setAttach(0);
				if (max == 2) {
					atom.setAttach(2, psg);
				} else {
					atom.setAttach(1, psg);
				}
				tocheck.add(amax);
			}
		}

		//Fix atom attributes
		atom.setImplicitHcount(0);
		// Runs after setImplicitHcount(0) on the clicked atom, so valenceCheck sees the new
		// attachment values.
		for (int i = 0; i < tocheck.size(); i++) {
			tocheck.get(i).valenceCheck();
		}
	}

	/**
	 * Last ligand in bond order that isImplicitizableH(0) accepts; null when there is none.
	 */
	private static MolAtom getHLigand(MolAtom a) {
		for (int i = a.getBondCount() - 1; i >= 0; i--) {
			MolAtom h = (MolAtom) a.getLigand(i);
			if (h.isImplicitizableH(0)) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Rotates the fragment holding the bond, plus every fragment containing a selected atom, about
	 * the bond's midpoint so the bond becomes horizontal or vertical.
	 */
	private void alignToBond(int bondIndex, boolean vertical) {
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		synchronized (umol.getLock()) {
			MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
			MolBond bond = umol.getBond(bondIndex);
			MolAtom a1 = bond.getAtom1();
			MolAtom a2 = bond.getAtom2();
			SelectionMolecule frag = new SelectionMolecule();
			// findFrag adds the atom's whole fragment to frag; repeated calls accumulate several
			// fragments.
			umol.findFrag(umol.indexOf(a1), frag);
			for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
				MolAtom a = sel.getAtom(i);
				umol.findFrag(umol.indexOf(a), frag);
			}

			double bondlength = bond.getLength();
			// cf and sf are chosen so that atan2 gives the angle undoing the bond's direction,
			// picking the orientation that turns by less than 90 degrees. Horizontal example: a1
			// at (0,0), a2 at (1,1) gives cf 1, sf -1 and phi -45 degrees, which lays the bond
			// flat.
			double cf, sf;
			double dx = a2.getX() - a1.getX();
			double dy = a2.getY() - a1.getY();
			if (vertical) {
				if (dy > 0) {
					cf = dy;
					sf = dx;
				} else {
					cf = -dy;
					sf = -dx;
				}
			} else {
				if (dx > 0) {
					cf = dx;
					sf = -dy;
				} else {
					cf = -dx;
					sf = dy;
				}
			}
			// Vertical example: the same bond gives cf 1, sf 1 and phi 45 degrees, which stands
			// the bond upright.
			double phi = Math.atan2(sf, cf);
			DPoint3 o = new DPoint3((a1.getX() + a2.getX()) / 2, (a1.getY() + a2.getY()) / 2, 0);
			// Reuses the shared transformMatrix, overwriting its previous rotation and center.
			CTransform3D T = transformMatrix;
			T.setRotation(0, 0, 1, phi);
			T.setRotationCenter(o);
			frag.transform(T);
		}
	}

	/**
	 * Record: tag 13, code byte, then the double; these settings are not historized.
	 */
	public synchronized void edit(int cmd, double arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(13);
				outputStream.writeByte(cmd);
				outputStream.writeDouble(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		edit0(cmd, arg);
	}

	/**
	 * Grows the selection graph in place to whole fragments of the graph union. It reads the
	 * parent from selected atom 0, so it needs a non-empty selection.
	 */
	private MoleculeGraph expandSelectionMol() {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		Molecule p = (Molecule) sel.getAtom(0).getParent();
		MoleculeGraph umol = p.getGraphUnion();
		for (int i = 0; i < sel.getAtomCount(); i++) {
			umol.findFrag(umol.indexOf(sel.getAtom(i)), sel);
		}
		return sel;
	}

	/**
	 * Record: tag 14, code byte, char count, then two bytes per char.
	 */
	public synchronized boolean edit(int cmd, String arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(14);
				outputStream.writeByte(cmd);
				outputStream.writeInt(arg.length());
				outputStream.writeChars(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		return edit0(cmd, arg);
	}

    //----------------------------------------------------

    private boolean edit0(int id, String value) {
        // Each creation code builds an S-group from the selection under the molecule lock, places
        // it in the S-group hierarchy, assigns the selected atoms, clears the selection and
        // historizes. The parent graph comes from selected atom 0, so a non-empty selection is
        // required, except for data S-groups, which fall back to the whole molecule.
        Molecule mol = getMol();
        Object molLock = mol.getLock();
        switch (id) {
            case SGROUP_CREATE_SUP:
                synchronized (molLock) {
                    // The superatom subscript is the whole string value.
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    Sgroup sg = new SuperatomSgroup(p);
                    // Hierarchy placement runs before the atoms are assigned, while the selection
                    // still describes them.
                    addToSgroupHierarchy(p, sg);
                    sg.setSubscript(value);

                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        p.setSgroupParent(a, sg, true);
                    }
                    unselect();
                    historize();
                }
                return true;

            case SGROUP_CREATE_MUL:
                synchronized (molLock) {
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    MultipleSgroup sg = new MultipleSgroup(p, false);
                    addToSgroupHierarchy(p, sg);
                    sg.setSubscript(value);

                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        p.setSgroupParent(a, sg, true);
                    }

                    // mark the selected atoms as the repeating unit
                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        sg.setRepeatingUnitAtom(a, true);
                    }

                    unselect();
                    historize();
                }
                return true;

            case SGROUP_CREATE_DAT:
                synchronized (molLock) {
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    if (sel.getAtomCount() == 0) {
                        sel = getMol();
                    }
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    DataSgroup sg = new DataSgroup(p);
                    // value is a packed record of data S-group fields, parsed by
                    // fillDataSgroupFromString.
                    fillDataSgroupFromString(sg, value);

                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        p.setSgroupParent(a, sg, true);
                    }

                    // A detached label starts at the middle of the group's objects, offset by +1
                    // in x and y.
                    if (sg.isDataDetached()) {
                        DPoint3 middle = new DPoint3();
                        sg.getObjectsMiddle(middle);
                        middle.x += 1.0;
                        middle.y += 1.0;
                        sg.setAbsoluteXY(middle);
                    }
                    unselect();
                    historize();
                }
                return true;

            // Edits dataSgroupObject, which must have been set through setDataSgroupObject. A
            // label that was detached keeps its position; one that just became detached is placed
            // at the middle +1,+1. Only a real change is historized.
            case SGROUP_EDIT_DAT:
                synchronized (molLock) {
                    DPoint3 origPosition = null;
                    DataSgroup sg = dataSgroupObject;
                    if (sg.isDataDetached()) {
                        origPosition = sg.getAbsoluteXY();
                    }

                    boolean changed = fillDataSgroupFromString(sg, value);

                    // A change that turns detachment off leaves the label position alone.
                    if (changed && sg.isDataDetached()) {
                        if (origPosition == null) {
                            origPosition = new DPoint3();
                            sg.getObjectsMiddle(origPosition);
                            origPosition.x += 1.0;
                            origPosition.y += 1.0;
                        }
                        sg.setAbsoluteXY(origPosition);
                    }

                    unselect();
                    if (changed) historize();
                    return changed;
                }

            // The selection is widened to whole fragments, then the ChangeSelection module is
            // given a one-atom molecule of atno 115 with the parsed R-group number.
            case RGROUP_CREATE:
                synchronized (molLock) {
                    expandSelectionMol();
                    MolAtom a = new MolAtom(115);
                    int rgid = 0;
                    // "R" alone means group 0; "R3" and "3" both give 3. Text that is not a number
                    // after the optional R throws NumberFormatException.
                    if (!value.equals("R")) {
                        String s = value.startsWith("R") ? value.substring(1) : value;
                        rgid = Integer.parseInt(s);
                    }
                    a.setRgroup(rgid);
                    Molecule m = new Molecule(null, a);
                    // Selection clearing and history follow only when the module reports a change.
                    boolean changed = callBoolean("ChangeSelection.changeSelection", m);
                    if (changed) {
                        unselect();
                        historize();
                    }
                    return changed;
                }

            // The last character of value is the charge location and the rest is the subscript;
            // only this code reads the charge. The types used are 13 here, 8 and 9 below.
            case SGROUP_CREATE_COM:
                synchronized (molLock) {
                    createComponentSgroup(13, value, true);
                }
                return true;

            case SGROUP_CREATE_MIX:
                synchronized (molLock) {
                    createComponentSgroup(8, value, false);
                }
                return true;
            case SGROUP_CREATE_FOR:
                synchronized (molLock) {
                    createComponentSgroup(9, value, false);
                }
                return true;
            case SGROUP_CREATE_SRU:
            case SGROUP_CREATE_RSRU:
            case SGROUP_CREATE_ANYPOLYMER:
            case SGROUP_CREATE_COPOLYMER:
            case SGROUP_CREATE_ALTERNATING_COPOLYMER:
            case SGROUP_CREATE_BLOCK_COPOLYMER:
            case SGROUP_CREATE_RANDOM_COPOLYMER:
            case SGROUP_CREATE_CROSSLINK:
            case SGROUP_CREATE_GRAFT:
            case SGROUP_CREATE_MODIFICATION:
                // The first three characters of value become the connectivity and the rest the
                // subscript; a value shorter than three characters throws
                // StringIndexOutOfBoundsException.
                synchronized (molLock) {
                    int lenght = value.length();
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    String connectivity = value.substring(0,3);
                    RepeatingUnitSgroup sg = new RepeatingUnitSgroup(p, connectivity, getSgroupType(id));
                    addToSgroupHierarchy(p, sg);
                    if (id == SGROUP_CREATE_MER || id == SGROUP_CREATE_MONOMER) {
                        sg.setSubscript(value.substring(3, lenght-1));
                    } else {
                        sg.setSubscript(value.substring(3));
                    }
                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        p.setSgroupParent(a, sg, true);
                    }

                    // add star atoms at the crossing bonds
                    sg.addStarAtoms();
                    // Subtype 1, 2 or 3 for the alternating, random and block copolymer codes, 0
                    // for the others.
                    sg.setSubType(getSgroupSubType(id));
                    if (id == SGROUP_CREATE_MER || id == SGROUP_CREATE_MONOMER) {
                        Integer charge = new Integer(value.substring(lenght-1, lenght));
                        sg.setChargeLocation(charge.intValue());
                    }
                    unselect();
                    historize();
                }
                return true;

            // These groups get no subscript; only a charge location from the last character of
            // value, which must be a digit.
            case SGROUP_CREATE_GENERIC:
            case SGROUP_CREATE_MER:
            case SGROUP_CREATE_MONOMER:
                synchronized (molLock) {
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    Sgroup sg = new Sgroup(p, getSgroupType(id));
                    addToSgroupHierarchy(p, sg);

                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        p.setSgroupParent(a, sg, true);
                    }

                    // An empty value makes substring throw, and a non-digit last character throws
                    // NumberFormatException.
                    Integer charge = new Integer(value.substring(value.length() - 1, value.length() ));
                    sg.setChargeLocation(charge.intValue());
                    unselect();
                    historize();
                }
                return true;

        }
        return false;
    }

    /**
     * Subtype per creation code: alternating 1, random 2, block 3, every other code 0.
     */
    private int getSgroupSubType(int id) {
        switch (id) {
            case SGROUP_CREATE_ALTERNATING_COPOLYMER:
                return 1;
            case SGROUP_CREATE_BLOCK_COPOLYMER:
                return 3;
            case SGROUP_CREATE_RANDOM_COPOLYMER:
                return 2;
        }
        return 0;
    }

    /**
     * S-group type number per creation code; codes without a mapping give 0.
     */
    private int getSgroupType(int id) {
        switch (id) {
            case SGROUP_CREATE_SRU:
            case SGROUP_CREATE_RSRU:
                return 2;

            case SGROUP_CREATE_ANYPOLYMER:
                return 11;

            case SGROUP_CREATE_COPOLYMER:
            case SGROUP_CREATE_ALTERNATING_COPOLYMER:
            case SGROUP_CREATE_BLOCK_COPOLYMER:
            case SGROUP_CREATE_RANDOM_COPOLYMER:
                return 5;

            case SGROUP_CREATE_CROSSLINK:
                return 6;

            case SGROUP_CREATE_GENERIC:
                return 12;

            case SGROUP_CREATE_GRAFT:
                return 15;

            case SGROUP_CREATE_MER:
                return 4;

            case SGROUP_CREATE_MODIFICATION:
                return 7;

            case SGROUP_CREATE_MONOMER:
                return 3;

        }
        return 0;
    }

    /**
     * Creates an S-group of the given type from the expanded selection.
     * All but the last character of arg become the subscript; if hasCharge is set,
     * the last character gives the charge location.
     */
    private void createComponentSgroup(int type, String arg, boolean hasCharge) {
        // Component-type S-groups always cover whole fragments, because the selection is widened
        // before the group is built.
        int length = arg.length();

        MoleculeGraph sel = expandSelectionMol();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        Sgroup sg = new Sgroup(p, type);
        addToSgroupHierarchy(p, sg);
        // An empty arg leaves the subscript unset.
        if (length > 0) {
            sg.setSubscript(arg.substring(0, length - 1));
        }
        // With hasCharge, the last character must be a digit; an empty arg makes substring(-1, 0)
        // throw.
        if (hasCharge) {
            Integer charge = new Integer(arg.substring(length - 1, length));
            sg.setChargeLocation(charge.intValue());
        }

        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        unselect();
        historize();
    }

    /**
     * Places a new S-group relative to existing top-level ones. Every fully selected top-level
     * group becomes its child, except when both have type 14; a superatom group covering exactly
     * the selected atom count is ungrouped instead when the new group is multicenter. Scanning
     * stops at the first group that strictly contains the selection, and that enclosing group then
     * becomes the new group's parent, with the same two exceptions.
     */
    private void addToSgroupHierarchy(Molecule p, Sgroup sg) {
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = p.getSgroupCount();
        boolean selected = false;
        // The loop ends early once a partially selected group is found.
        for (int i = 0; (i < n) && !selected; i++) {
            Sgroup psg = p.getSgroup(i);
            // The new group has no parent yet at this point, so this test only limits the children
            // to top-level groups.
            if (sg.getParentSgroup() == null && isSelectedSgroup(psg, sel, true) && psg.getParentSgroup() == null) {
                // a totally selected S-group becomes a child of the new one,
                // unless both are of type 14
                if (!(psg.getType() == 14 && sg.getType() == 14)) {
                    // A superatom group with exactly as many atoms as are selected is dissolved
                    // rather than nested when a multicenter group is being made.
                    if (psg instanceof SuperatomSgroup && sg instanceof MulticenterSgroup &&
                            psg.getAtomCount()  == sel.getAtomCount()) {
                        p.ungroupSgroup(psg);
                        psg = null;
                    } else {
                        sg.addChildSgroup( psg);
                    }
                } 
            }
            // psg is null after an ungroup, which skips the containment test for that group.
            if (psg != null && isSelectedSgroup(psg, sel, false)) {
                selected = true;
            }
        }
        // Nothing more to do without an enclosing group, or with an empty selection.
        if (!selected || sel.getAtomCount() == 0) { // no partially selected S-group or empty selection
            return;
        }
        MolAtom atom = sel.getAtom(0);
        // The smallest group around selected atom 0 is taken as the enclosing one, which assumes
        // all selected atoms share it.
        Sgroup sgroup = p.findSmallestSgroupContaining(atom);
        if (!(sgroup.getType() == 14 && sg.getType() == 14)) {
            // The enclosing superatom group is dissolved instead of becoming the parent of a new
            // multicenter group.
            if (sgroup instanceof SuperatomSgroup && sg instanceof MulticenterSgroup) {
                p.ungroupSgroup(sgroup);
            } else {
                // a partially selected S-group becomes the parent of the new one
                sgroup.addChildSgroup(sg);
            }   
        }
    }

    /**
     * Get whether an S-group is totally selected, or whether the selection is a proper
     * subset of it.
     * A collapsed superatom S-group is totally selected if and only if its super atom is selected.
     * @param total if true, checks whether the S-group is totally selected
     * @param sel the atom selection
     * @param sg the S-group to check
     * @return true if the S-group is totally selected (total) or the selection is a proper
     * subset of it (not total)
     */
    private boolean isSelectedSgroup(Sgroup sg, MoleculeGraph sel, boolean total) {

        // A contracted superatom group counts as fully selected exactly when its super atom is
        // selected, whatever its hidden atoms report.
        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup ssg = (SuperatomSgroup)sg;
            if (total && !ssg.isExpanded()) {
                return sel.indexOf(ssg.getSuperAtom()) != -1;
            }
        }

        // Example with group atoms {1,2,3}: selection {1,2,3,4} is total (nsg 0); selection {1,2}
        // is partial (ins 2 equals the selection size, nsg 1); selection {1,4} is neither.
        int nsg = 0;
        int ins = 0;
        for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sg.getAtom(i);
            if (sel.indexOf(a) == -1) {
                nsg++;
            } else {
                ins++;
            }
        }
        // Total means no group atom lies outside the selection; selected atoms outside the group
        // do not matter.
        if (total) { // no S-group atom outside the selection
            return (nsg == 0);
        }
        // else: all selected atoms are in the S-group, but not all of its atoms are selected
        return ins == sel.getAtomCount() && nsg > 0;
    }


    /**
     * arg carries eleven fields in fixed order: absolute placement, data, detached, displayed
     * chars, displayed lines, field name, query code, query operator, tag, unit displayed, units.
     * Each field is set only when it differs from the current value, so the return tells whether
     * anything changed. A missing field throws NoSuchElementException and a non-numeric count
     * NumberFormatException.
     */
    private boolean fillDataSgroupFromString(DataSgroup dsg, String arg) {
        boolean changed = false;
        boolean b;
        int i;
        // StringTokenizer skips empty fields between delimiters, so an empty value cannot travel
        // directly; "none" and a marker token stand in for it in the query and units fields.
        StringTokenizer st = new StringTokenizer(arg, "\u9999", false);

        String nextValue = st.nextToken(); // absolutePlacment
        b = booleanValue(nextValue);
        if (dsg.isAbsolutePlacement() != b) {
           dsg.setAbsolutePlacement(b);
           changed = true;
        }

        nextValue = st.nextToken(); // data
        // A data S-group with no data yet always counts as changed.
        if (dsg.getData()==null || !dsg.getData().equals(nextValue)) {
            dsg.setData(nextValue);
            changed = true;
        }

        nextValue = st.nextToken(); // dataDetached
        b = booleanValue(nextValue);
        if (dsg.isDataDetached() != b) {
           dsg.setDataDetached(b);
           changed = true;
        }

        nextValue = st.nextToken(); // displayedChars
        i = Integer.parseInt(nextValue);
        if (dsg.getDisplayedChars() != i) {
           dsg.setDisplayedChars(i);
           changed = true;
        }

        nextValue = st.nextToken(); // displayedLines
        i = Integer.parseInt(nextValue);
        if (dsg.getDisplayedLines() != i) {
           dsg.setDisplayedLines(i);
           changed = true;
        }

        nextValue = st.nextToken(); // fieldName
        if (dsg.getFieldName()==null || !dsg.getFieldName().equals(nextValue)) {
            dsg.setFieldName(nextValue);
            changed = true;
        }

        nextValue = st.nextToken(); // queryCode
        // "none" leaves the current query code in place rather than clearing it.
        if (!nextValue.equals("none")) {
            if (dsg.getQueryCode()==null || !dsg.getQueryCode().equals(nextValue)) {
                dsg.setQueryCode(nextValue);
                changed = true;
            }
        }

        nextValue = st.nextToken(); //queryOp 
        // "none" clears the operator to null; since a null current operator always counts as
        // changed, a group without an operator reports a change every time.
        if (nextValue.equals("none")) {
            nextValue = null;
        }
        // Comparing against a null nextValue is false unless the current operator is null too, so
        // a non-null operator is replaced by null and counted as changed.
        if (dsg.getQueryOp()==null || !dsg.getQueryOp().equals(nextValue)) {
            dsg.setQueryOp(nextValue);
            changed = true;
        }

        nextValue = st.nextToken(); // tag
        // Only the first character of the tag field is used.
        if (dsg.getTag() != nextValue.charAt(0)) {
            dsg.setTag(nextValue.charAt(0));
            changed = true;
        }

        nextValue = st.nextToken(); // unitDisplayed
        b = booleanValue(nextValue);
        if (dsg.isUnitDisplayed() != b) {
            dsg.setUnitDisplayed(b);
            changed = true;
        }

        nextValue = st.nextToken(); // units
        // The marker token stands for empty units, since an empty field would be skipped by the
        // tokenizer.
        if (nextValue.equals("\u9998")) {
            nextValue = "";
        }
        if (dsg.getUnits()==null || !dsg.getUnits().equals(nextValue)) {
            dsg.setUnits(nextValue);
            changed = true;
        }

        return changed;
    }

    /**
     * true for "true" (case is insensitive), false in any other case
     */
    private boolean booleanValue(String value) {
        return Boolean.valueOf(value).booleanValue();
    }

    /**
     * Plain setters; unknown codes do nothing.
     */
    private void edit0(int id, double arg) {
        switch (id) {
            case SETATOMSIZE:
                atomSize = arg;
                break;
            case SETBONDSPACING:
                bondSpacing = arg;
                break;
            case SETMERGEDST:
                mergedst = arg;
                break;
            case SETSTICKDST:
                stickdst = arg;
                break;
        }
    }

    /**
     * Replaces the document with the given molecule.
     * @param id editing action id
     * @param arg the new molecule to be displayed; an empty one if <code>null</code>
     */
    
    public synchronized boolean edit(int id, Molecule arg) {
        // Not recorded to outputStream, and returns false on every path even though the document
        // is replaced.
        MoleculeGraph mol = (document == null) ? null : document.getMainMoleculeGraph();
        switch (id) {

            case SETMOL:
            case SETMOL_CLEANED:
                // A null argument gives an empty R-group molecule.
                if (arg == null) {
                    arg = new RgMolecule();
                }

                int olddim = (mol != null) ? mol.getDim() : 0;
                // A molecule that already belongs to a document brings that document, with its
                // graphical objects; otherwise a new document wraps it.
                if (arg.getDocument() != null) {
                    setDocument(arg.getDocument(), false);
                } else {
                    setDocument(new MDocument(arg), false);
                }

                // Pointer state is reset before the snapshot, and a snapshot is taken for both
                // codes.
                reset0();

                // add to / clear redo-undo heap
                historize();
                // SETMOL marks the freshly loaded content as unmodified; SETMOL_CLEANED leaves
                // documentEdited as historize set it.
                if (id == SETMOL) {
                    documentEdited = false;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Sets the sketch mode.
     * @param id editing action id; selects whether the selection is changed
     * @param arg the new sketch mode
     */
    
    public synchronized boolean edit(int id, SketchMode arg) {
        // Not recorded; the selection may change only with SELSETSKETCHOBJ.
        switch (id) {
            case SETSKETCHOBJ:
                return setSketchMode(arg, false);
            case SELSETSKETCHOBJ:
                return setSketchMode(arg, true);
        }
        return false;
    }

    //----------------------------------------------------

    
    public synchronized boolean edit(int id, MObject mo, int arg) {
        // The object is turned into its document index; an object that is not in the document is
        // refused without a record.
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        // Record: tag 15, code byte, index int, value int.
        if (outputStream != null) {
            try {
                outputStream.writeByte(15);
                outputStream.writeByte(id);
                outputStream.writeInt(i);
                outputStream.writeInt(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return edit0(id, i, arg);
    }

    /**
     * Apart from the rectangle codes, the object is cast to the class each code expects, so a
     * mismatched object makes the cast throw. Any other resolved index is historized, whether or
     * not the code matched a case.
     */
    private synchronized boolean edit0(int id, int i, int arg) {
        MObject mo = document.getObject(i);
        if (mo != null) {

            switch (id) {
                case MOVEOBJECTINSTACK:
                    document.moveObject(mo, arg);
                    break;

                // An emptied document also resets the view transform.
                case REMOVEOBJECT:
                    document.removeObject(mo);
                    selectionDoc.removeObject(mo);
                    reset0();

                    if (document.isEmpty())
                        setIdentityTransform();
                    break;

                // Head arrow flags use index 0, tail flags index 1.
                case 2:
                    ((MPolyline)mo).setArrowFlags(0, arg);
                    break;

                case 3:
                    ((MPolyline)mo).setArrowFlags(1, arg);
                    break;

                case SET_OBJECT_LINE_FLAGS:
                    ((MPolyline)mo).setFlags(arg);
                    break;

                case SET_OBJECT_BASE_FONT_STYLE:
                    ((MTextBox)mo).setBaseFontStyle(arg);
                    break;

                // Rectangle settings are ignored for other object types, but the call is still
                // historized.
                case SET_RECT_TOPTION:
                    if (mo instanceof MRectangle) {
                        ((MRectangle)mo).setTOption(arg);
                    }
                    break;

                case SET_RECT_TCENTER:
                    if (mo instanceof MRectangle) {
                        ((MRectangle)mo).setTCenter(arg);
                    }
                    break;

                case SET_OBJECT_HALIGN:
                    ((MTextBox)mo).setHorizontalAlignment(arg);
                    break;

                case SET_OBJECT_VALIGN:
                    ((MTextBox)mo).setVerticalAlignment(arg);
                    break;

            }
            // Historizes for every code, known or not, once the object was found.
            historize();
            return true;
        }
        return false;
    }

    //----------------------------------------------------

    
    public synchronized boolean edit(int id, MObject mo, Color arg) {
        // Record: tag 17, code byte, index int, then a presence byte so that a null color can be
        // replayed, and the ARGB value when present.
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        if (outputStream != null) {
            try {
                outputStream.writeByte(17);
                outputStream.writeByte(id);
                outputStream.writeInt(i);
                // The presence byte makes read pass null instead of a color for absent values.
                if (arg == null) {
                    outputStream.writeByte(0);
                } else {
                    outputStream.writeByte(1);
                    outputStream.writeInt(arg.getRGB());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return edit0(id, i, arg);
    }

    /**
     * The object is fetched by connected-object index; a null color is passed on to the setters as
     * is.
     */
    private synchronized boolean edit0(int id, int i, Color arg) {
        MObject mo = document.getConnectedObject(i);
        if (mo != null) {
            switch (id) {
                case SET_OBJECT_COLOR:
                    mo.setColor(arg);
                    break;

                case SET_OBJECT_LINE_COLOR:
                    mo.setLineColor(arg);
                    break;

                case SET_OBJECT_BG:
                    mo.setBackground(arg);
                    break;
            }
            historize();
            return true;
        }
        return false;
    }

    //----------------------------------------------------

    
    public synchronized boolean edit(int id, MObject mo, double arg) {
        // Record: tag 18, code byte, index int, then the double.
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        if (outputStream != null) {
            try {
                outputStream.writeByte(18);
                outputStream.writeByte(id);
                outputStream.writeInt(i);
                outputStream.writeDouble(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return edit0(id, i, arg);
    }

    /**
     * Index examples: LINE_HEAD_SKIP (3) gives j 1, ARROW_TAIL_LENGTH (5) gives j 1,
     * ARROW_HEAD_WIDTH (6) gives j 0.
     */
    private synchronized boolean edit0(int id, int i, double arg) {
        MObject mo = document.getObject(i);
        if (mo != null) {
            switch (id) {
                case SET_OBJECT_LINE_THICKNESS:
                    ((MPolyline)mo).setThickness(arg);
                    break;

                case SET_OBJECT_LINE_ARC_ANGLE:
                    // The arc angle applies only to polylines of exactly two points; other objects
                    // are left alone but still historized.
                    if (mo instanceof MPolyline) {
                        MPolyline pl = (MPolyline)mo;
                        if (pl.getPointCount() == 2) {
                            pl.setArcAngle(arg);
                        }
                    }
                    break;

                case SET_OBJECT_LINE_TAIL_SKIP:
                case SET_OBJECT_LINE_HEAD_SKIP:
                    // Tail skip gives index 0 and head skip index 1.
                    int j = id - 2;
                    ((MPolyline)mo).setSkip(j, arg);
                    break;

                case 4:
                case 5:
                    // Head length gives index 0 and tail length index 1, the reverse order of the
                    // skip pair.
                    j = id - 4;
                    ((MPolyline)mo).setArrowLength(j, arg);
                    break;

                case 6:
                case 7:
                    j = id - 6;
                    ((MPolyline)mo).setArrowWidth(j, arg);
                    break;

                case SET_OBJECT_FONT_SCALE:
                    ((MTextBox)mo).setFontScale(arg);
                    break;

            }
            historize();
            return true;
        }
        return false;
    }

    //----------------------------------------------------

    /**
     * Selects all atoms, bonds, etc.
     */
    void select() {
        // Resynchronizes flags: clears the selected flag across the document, sets it on
        // everything in the selection document, then rationalizes, which also updates focus.
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            getDocument().selectAllObjects(false);
            selectionDoc.selectAllObjects(true);
            rationalizeSelection();
        }
    }

    //----------------------------------------------------

    
    public synchronized boolean edit(int id, MObject mo, String arg) {
        // An object that is not in the document gives false without writing a record.
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        if (outputStream != null) {
            try {
                // Record: byte 19, id byte, index int, char count int, then writeChars, which
                // writes two bytes per char.
                outputStream.writeByte(19);
                outputStream.writeByte(id);
                outputStream.writeInt(i);
                outputStream.writeInt(arg.length());
                outputStream.writeChars(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return editMObject0(id, i, arg);
    }

    /**
     * Only the base font family code is handled; the object must be a text box.
     */
    private synchronized boolean editMObject0(int id, int i, String arg) {
        MObject mo = document.getObject(i);
        if (mo != null) {
            switch (id) {
                case SET_OBJECT_BASE_FONT_FAMILY:
                    ((MTextBox)mo).setBaseFontFamily(arg);
                    break;
            }
            historize();
            return true;
        }
        return false;
    }

    //----------------------------------------------------

    /** Remove selection. */
    public void unselect() {
        // When the single selected object is the focused text box, focus is dropped first so
        // setFocus can remove it if it is empty or historize its text.
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MTextBox t = getTheSelectedMTextBox();
            // Only a text box that is both the sole selection and the focus is unfocused here.
            if (t != null && t == document.getFocus()) {
                setFocus(null);
            }
            selectionDoc.selectAllObjects(false);
            selectionDoc.clear();
            document.setObjectContainingSelection(null);
        }
    }

    /**
     * Clears the focus.
     */
    public void updateFocus() {
        // setFocus(null) also removes an empty previously focused text box and may historize its
        // text change.
        MTextBox t = null;
        setFocus(t);
    }

   /**
    * Moves focus to o, which may be null. An empty text box losing focus is deleted from both
    * documents. A non-empty one losing focus is historized when its text differs from the object
    * at the same index in the previous history document, or when no text box is there to compare
    * with.
    */
   public void setFocus(MObject o) {
      MDocument doc = document;
      MObject old = doc.getFocus();
      // A text box losing focus to itself is neither removed nor compared.
      if (old != null && old != o && old instanceof MTextBox && old.isEmpty()) {
         /* focus is taken over from an empty textbox: remove it */
         doc.removeObject(old);
         selectionDoc.removeObject(old);
         old = null;
      }
      doc.setFocus(o);
      MTextBox t = (o != null && o instanceof MTextBox) ? (MTextBox)o : null;
      // The document's object containing selection is the new focus only if it is a text box with
      // a text selection.
      doc.setObjectContainingSelection((t != null && t.hasSelection()) ? t : null);

      // old is null after the removal above, so a deleted empty box is not historized here.
      if (old != null && old != o && old instanceof MTextBox) {
         /* focus is moved away from a non-empty textbox: historize only if text
            changed, it is a partly unselection otherwise */
         String s = ((MTextBox)old).getText();
         int i = doc.indexOf(old);
         MDocument prevdoc = history.getPreviousDocument(1);
         // Compared by index, so the previous document must have the same object order for the
         // comparison to find the same box.
         if (prevdoc != null && i < prevdoc.getObjectCount()
                 && prevdoc.getObject(i) instanceof MTextBox) {
            String prevs = ((MTextBox)prevdoc.getObject(i)).getText();
            if (!prevs.equals(s))
               historize();
         }
         else
            historize();
      }
   }

   /**
    * Returns the selected MTextBox if there is exactly one MObject selected in the
    * drawn content, null otherwise.
    */
   private MTextBox getTheSelectedMTextBox() {
      // The single selected object as a text box, or null.
      MObject o = getTheSelectedMObject();
      return (o != null && o instanceof MTextBox) ? (MTextBox)o : null;
   }

   /**
    * Returns the selected MObject if there is exactly one MObject selected in the
    * drawn content, null otherwise.
    */
   MObject getTheSelectedMObject() {
      // Returns the single non-chemical selected object when every chemical structure in the
      // selection is empty and there is at most one of them; a non-empty structure or a second
      // object gives null.
      int nm = 0;
      MObject o = null;
      for (int i = 0; i < selectionDoc.getObjectCount(); i++) {
         MObject mo = selectionDoc.getObject(i);
         // A non-empty chemical structure means chemistry is selected, which rules out a
         // single-object answer.
         if (mo instanceof MChemicalStruct) {
            if (!mo.isEmpty())
               return null;
            nm++;
         }
         else {
            if (o != null)
               return null;
            o = mo;
         }
      }
      // nm counts empty chemical structures; two or more give null.
      return nm < 2 ? o : null;
   }

   /**
    * @return all graphical (non chemistry) MObjects in the selection.
    */
   public MObject[] getSelectedMObjects() {
      return getMObjects(selectionDoc);
   }

   /**
    * @return all graphical (non chemistry) MObjects in the document.
    */
   public MObject[] getMObjects() {
      return getMObjects(document);
   }

   /**
    * @return all graphical (no molecule repesentation) MObjects
    */
   public static MObject[] getMObjects(MDocument document) {
      // Collects connected objects that are neither chemical structures nor internally selectable,
      // in document order.
      List<MObject> v = new ArrayList();
      for (int i = 0; i < document.getConnectedObjectCount(); i++) {
         MObject o = document.getConnectedObject(i);
         if (!(o instanceof MChemicalStruct)
                 && !o.isInternalSelectable()) {
            v.add(o);
         }
      }
      MObject[] objs = new MObject[v.size()];
      v.toArray(objs);
      return objs;
   }

   /**
    * Sums getPointCount over all objects of the selection document.
    */
   public int getSelectedPointCount() {
      MDocument seldoc = getSelectionDocument();
      int npoints = 0;
      for (int i = 0; i < seldoc.getObjectCount(); i++) {
         npoints += seldoc.getObject(i).getPointCount();
      }
      return npoints;
   }

   /**
    * Joins the fragment graph of gdoc into the document through j and wraps the result in a new
    * selection document, together with gdoc's graphical objects. When nothing was joined but gdoc
    * holds more than one object, an empty selection is used so the graphical objects still come
    * through. Returns null when neither applies.
    */
   public MDocument join(MolJoin j, MDocument gdoc, int options) {
      MoleculeGraph g = gdoc == null ? null : gdoc.getMainMoleculeGraph();
      SelectionMolecule sg = j != null ? j.join(g, options) : null;
  
      // A null join result with a single-object gdoc falls through to return null.
      if (sg == null && gdoc.getObjectCount() > 1) {
         /* nothing joined but the fragment has other objects: use an empty selection */
         sg = new SelectionMolecule();
      }
      if (sg != null) {
         MDocument doc = new MSelectionDocument(sg);
         /* add fragment's graphical objects to doc */
         for (int i = 0; i < gdoc.getObjectCount(); i++) {
            MObject o = gdoc.getObject(i);
            if (!(o instanceof MChemicalStruct)
                    && !o.isInternalSelectable()) {
               doc.addObject(o);
            }
         }
         // Afterwards, selected atoms that the join took out of the molecule are dropped from the
         // editor's selection.
         MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
         Molecule mol = getMol();
         // Backwards, because removeNode(i) shifts later indices.
         for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            if (!mol.contains(sel.getAtom(i)))
               sel.removeNode(i);
         }
         return doc;
      }
      return null;
   }

   /** Rationalizes the selection: unselects a lone selected end of a free arrow bond,
    * and clears the object containing selection if anything else is selected. */
   void rationalizeSelection() {
      // Clearing the object containing a text selection happens once anything besides the main
      // chemical structure, or any atom, is selected.
      rationalizeSelectionWithoutUpdateFocus();
      MDocument seldoc = selectionDoc;
      MoleculeGraph sel = seldoc.getMainMoleculeGraph();
      // getObjectCount above 1 means an object beyond the main chemical structure is selected.
      if (seldoc.getObjectCount() > 1 || !sel.isEmpty()) {
         getDocument().setObjectContainingSelection(null);
         selectionDoc.setObjectContainingSelection(null);
      }
      updateFocus();
   }

   private void rationalizeSelectionWithoutUpdateFocus() {
      Molecule mol = getMol();
      MDocument seldoc = selectionDoc;
      MoleculeGraph sel = seldoc.getMainMoleculeGraph();

      MoleculeGraph umol = mol.getGraphUnion();
      // Backwards over all bonds of the union; for an arrow whose two ends have no other bonds, a
      // selection holding exactly one end is reduced to holding neither.
      for (int i = umol.getBondCount() - 1; i >= 0; i--) {
         MolBond b = umol.getBond(i);
         if (b.isArrow()) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // Both ends must have exactly one bond, the arrow itself.
            if (a1.getBondCount() == 1 && a2.getBondCount() == 1) {
               /* arrow edge with ends without other ligands: unselect
                * the selected end if only one of the ends is selected */
               boolean sel1 = a1.isSelected();
               boolean sel2 = a2.isSelected();
               if (sel1 && !sel2) {
                  a1.setSelected(false);
                  sel.removeNode(a1);
               }
               else if (!sel1 && sel2) {
                  a2.setSelected(false);
                  sel.removeNode(a2);
               }
            }
         }
      }
   }

   /**
    * Adds the node, then every edge whose other end is already in sel. Selecting atoms one after
    * another thus builds the induced subgraph: adding A and then B adds bond A-B when B is added.
    */
   public static void selectNode(CNode node, CGraph sel) {
      if (!sel.contains(node))
         sel.add(node);

      // Edges to nodes not yet in sel are left out; they are added when their other end arrives.
      for (int j = 0; j < node.getEdgeCount(); ++j) {
         final CEdge edge = node.getEdge(j);
         final CNode a = edge.getOtherNode(node);
         if (sel.contains(a) && !sel.contains(edge)) {
            sel.add(edge);
         }
      }
   }

   /**
    * Removes the atom from every graph of the selection document and clears its flag.
    */
   void unselectAtom(final MolAtom a) {
      this.selectionDoc.removeNodeFromGraphs(a);
      a.setSelected(false);
   }

   /**
    * Location of the main molecule graph of the document.
    */
   public DPoint3 getO() {
      return document.getMainMoleculeGraph().getLocation();
   }

   /** Returns current pointed MObject, null if none. */
   public Object getObjectAtPointer() {
      // The object contained in the pointed object, or null when nothing is pointed.
      PointedObject so = pntObject;
      return so != null ? so.getContainedObject() : null;
   }

   /**
    * Returns the MPointerPos of pointed containing MObject. MPointer can be
    * a screen coordinate of the <code>MPoint</code> or a sequential selected
    * part of a loop-<code>MPolyline</code>.
    *
    * @param objectOnly calculate it only in case of a containing MObject if true, in any case otherwise
    * @return pointer position or null if no MObject under the pointer and objectOnly is true.
    */
   public MPoint getMPointerPos(boolean objectOnly) {
      // With objectOnly false and no pointed object, the pointer position in molecule coordinates
      // is wrapped as a new point.
      PointedObject so = pntObject;
      MPoint p = so != null ? so.getContainedObjectMPointerPos() : null;
      return p == null && !objectOnly ? new MPoint(getPointerPos()) : p;
   }

   /** @return Rgroup number (or -1) of atom */
   public int rgroupIdOf(MolAtom atom) {
      // -1 for a null atom or when the molecule is not an R-group molecule; the lookup runs under
      // the molecule lock.
      Molecule mol = getMol();
      if (mol instanceof RgMolecule && atom != null) {
         RgMolecule rmol = (RgMolecule)mol;
         synchronized (mol.getLock()) {
            return rmol.rgroupIdOf(atom);
         }
      }
      return -1;
   }

   /** @return true if R-groups are enabled in the display options */
   public boolean enableRgroups() {
      // Tests the R-group bit of the painter's display options.
      return (painter.getCommon().getDispopts() & DispOptConsts.RGROUPS_FLAG) != 0;
   }

   /** @return Molecule/RgMolecule */
   public Molecule getMol() {
      // The main graph of the document, cast to Molecule; null without a document.
      Molecule mol;
      MDocument doc = document;
      mol = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
      // With R-group display off, editing works on the root of an R-group molecule, so every
      // method that relies on getMol cannot reach R-group members then.
      if (!enableRgroups() && mol instanceof RgMoleculeGraphIface) {
         mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
      }
      return mol;
   }

   /** @return MDocument */
   public MDocument getDocument() {
      return document;
   }

   /**
    * keepstat true keeps the view transform unless the new document is empty. A different document
    * gets a fresh selection document built from its atoms' selected flags, and the old selection
    * is cleared.
    */
   private void setDocument(MDocument d, boolean keepstat) {
      // With keepstat false the transform is reset whether or not the document changes.
      if (!keepstat || d.isEmpty())
         setIdentityTransform();
      MDocument olddoc = document;
      // Setting the same document again keeps the current selection document.
      if (olddoc != d) {
         MDocument oldsel = selectionDoc;
         document = d;
         MSelectionDocument sel = createSelectionDoc(d);
         selectionDoc = sel;
         if (oldsel != null)
            oldsel.clear();
      }
   }

   /** adds reaction arrows to document */
   private void addReactionArrow(MDocument doc, List<MPolyline> list) {
      // removeReactionArrow collects from the highest index down, and this loop adds from the end
      // of the list, so the arrows come back in their original relative order, appended at the end
      // of the document.
      for (int i = list.size() - 1; i >= 0; i--) {
         MObject o = list.get(i);
         doc.addObject(o);
      }
   }

   /** removes reaction arrow from document, returns the removed reaction arrow list */
   private List<MPolyline> removeReactionArrow(MDocument doc, Molecule mol) {
      // Removes and returns every object that isReactionArrow accepts for mol, highest index
      // first.
      List<MPolyline> list = new ArrayList<MPolyline>();
      for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
         MObject o = doc.getObject(i);
         if (o.isReactionArrow(mol)) {
            doc.removeObject(i);
            list.add((MPolyline)o);
         }
      }
      return list;
   }

   /** 
    * Deselects every MPolyline that is:
    * 1: in the parameter list or reaction's arrow 
    */
   private void deselectReactionArrow(Molecule mol, List<MPolyline> list) {
      // Clears the selected flag on the reaction's own arrow list and on the given list; null
      // entries are skipped.
      if (mol instanceof RxnMolecule) {
         RxnMolecule rxnmol = (RxnMolecule)mol;
         ArrayList arrows = rxnmol.getReactionArrowList();
         Iterator sIter = arrows.iterator();
         while (sIter.hasNext()) {
            MPolyline arrow = (MPolyline)sIter.next();
            if (arrow != null) {
               arrow.setSelected(false);
            }
         }
      }
      Iterator<MPolyline> sIter = list.iterator();
      while (sIter.hasNext()) {
         MPolyline arrow = sIter.next();
         if (arrow != null) {
            arrow.setSelected(false);
         }
      }
   }

   /**
    * @return Molecule representation of selected content
    */
   public Molecule getMolSelection() {
      // Returns a detached molecule of the selected content. The whole molecule is cloned,
      // unselected atoms are removed from the clone, and S-groups of the root that are not fully
      // selected are ungrouped, except types 0 and 1. Reactions are then simplified. Reaction
      // arrows are taken out of selectionDoc during the work and put back at the end.
      if (selectionDoc.isEmpty()) {
         return new Molecule();
      }
      Molecule mol = getMol();
      /* Remove reaction arrow(s) from the selection before cloning */
      List<MPolyline> arrows = removeReactionArrow(selectionDoc, mol);
      // The clone keeps each atom's selected flag, which is how the selection is found again in
      // the copy.
      Molecule s = mol.cloneMolecule();
      if (s instanceof RgMolecule) {
         RgMolecule rgmol = (RgMolecule)s;
         Molecule m = rgmol.getRoot();
         for (int i = m.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = m.getSgroup(i);
            // Types 0 and 1 are kept even when only partly selected; every other partly selected
            // group is dissolved in the copy.
            if (sg.getType() != 1 && sg.getType() != 0 && !isSelectedSgroup(sg))
               m.ungroupSgroup(sg);
         }
      }
  
      /* remove everything out of selection */
      MoleculeGraph us = s.getGraphUnion();
      // Backwards, because unselected atoms are removed from the clone as the loop runs.
      for (int i = us.getAtomCount() - 1; i >= 0; i--) {
         MolAtom a = us.getAtom(i);
         if (a.isSelected()) {
            /* unselect the selected atoms in the cloned molecule */
            a.setSelected(false);
         }
         else {
            s.removeNode(a);
         }
      }
  
      RgMolecule rgmol = null;
      RxnMolecule rxmol = null;
      if (s instanceof RgMolecule) {
         rgmol = (RgMolecule)s;
         CGraph m = rgmol.getRoot();
         if (m instanceof RxnMolecule)
            rxmol = (RxnMolecule)m;
      }
      else if (s instanceof RxnMolecule) {
         rxmol = (RxnMolecule)s;
      }
      
      /* a reaction copy is simplified to a molecule unless it is a single step
       * reaction with its reaction arrow selected */
      if (rxmol != null) {
         // Components emptied by the removal are dropped before the reaction's shape is tested.
         rxmol.removeEmptyComponents();
         // A single-step reaction whose arrow exists but is not selected becomes a plain molecule.
         if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && !rxmol.getReactionArrow(false).isSelected()) {
            /* make a molecule from the reaction's selection */
            Molecule m = new Molecule();
            Molecule mm = rxmol.simplifyToMolecule();
            mm.clonelesscopy(m);
            if (rgmol != null) {
               rgmol.setRoot(m);
            }
            else {
               s = m;
            }
         }
         else if (!rxmol.isSingleStepReaction()) {
            /* make a molecule from the selection */
            Molecule m = rxmol.simplifyToMolecule();
            if (s instanceof RgMolecule) {
               rgmol = (RgMolecule)s;
               if (rgmol.getRoot() instanceof RxnMolecule)
                  rgmol.setRoot(m);
            }
            else if (s instanceof RxnMolecule) {
               s = m;
            }
         }
         else if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && rxmol.getReactionArrow(false).isSelected()) {
            rxmol.getReactionArrow(false).setSelected(false);
         }
      }
      
      /* Create the selection MDocument from cloned MDocument */
      MDocument sdoc = new MDocument(selectionDoc);
      ColorSetUtil.copySets(sdoc, document);
      sdoc.setMainMoleculeGraph(s);
  
      /* Lets remove the select flag of each MObject in the clone */
      for (int i = 0; i < sdoc.getObjectCount(); i++) {
         sdoc.getObject(i).setSelected(false);
      }
      /* unselect reactionArrow if it exists and selected */
      deselectReactionArrow(mol, arrows   );
      // Arrows taken out at the start are returned to the selection document.
      addReactionArrow(selectionDoc, arrows);
      
      return s;
   }

   /**
    * Test whether the aggregate content of the Sgroup is selected.
    *
    * @param sg the sgroup to test.
    * @return true if and only if the aggregate is selected
    */
   private boolean isSelectedSgroup(final Sgroup sg) {
      /* Test whether all the atoms of the Sgroup are selected */
      for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
         // Every atom of the group must be selected, and a multicenter group's central atom as
         // well.
         MolAtom a = sg.getAtom(i);
         if (!a.isSelected())
            return false;
      }
      /* Test whether the multicenter atom of the Sgroup is selected */
      if (sg instanceof MulticenterSgroup) {
         final MolAtom center = ((MulticenterSgroup)sg).getCentralAtom();
         if (center != null)
            return center.isSelected();
      }
      return true;
   }
   
   /** @return MSelectionDocument */
   public MSelectionDocument getSelectionDocument() {
      return selectionDoc;
   }

   /**
    * Compares object counts and then atom counts of the two graph unions; equal counts are taken
    * as everything selected.
    */
   public boolean isAllSelected() {
      MDocument doc = document;
      MDocument sel = selectionDoc;
      if (doc.getConnectedObjectCount() == sel.getObjectCount()) {
         MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
         MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
         return m.getAtomCount() == sm.getAtomCount();
      }
      else
         return false;
   }

   /**
    * The previous fragment document is cleared when replaced, so it must not be one that is still
    * used elsewhere.
    */
   public void setCurfrag(MDocument doc) {
      MDocument old = curfrag;
      if (old != doc) {
         curfrag = doc;
         old.clear();
      }
   }

   /* @return the current fragment */
   public MDocument getCurfrag() {
      return curfrag;
   }

   /* @return the joining of curfrag (or null, if it is multiply joined) */
   public MolJoin getCurfragJoin() {
      return curfragJoin;
   }

   /* sets the joining of curfrag */
   public void setCurfragJoin(MolJoin j) {
      curfragJoin = j;
   }

   public int getMoveMode() {
      return moveMode;
   }

   /**
    * rotMethod is reset so the next rotation recomputes its center.
    */
   public void setMoveMode(int mode, boolean persistent) {
      moveMode = mode;
      persistentMoveMode = persistent;
      rotMethod = 0;
   }

   public boolean isMoveModePersistent() {
      return persistentMoveMode;
   }
   
   /** @return selection molecule (don't clone, just read it out) */
   public SelectionMolecule getSelectionMolecule() {
      return (SelectionMolecule)selectionDoc.getMainMoleculeGraph();
   }
   
   /** @return a referenced set of <MolAtom> of all atoms or the selected atoms if any selected */
   public Set<MolAtom> getSetOfAllOrSelectedAtoms(){
      // Atoms of the selection when anything is selected, else every atom of the graph union; the
      // set holds the atoms themselves, not copies.
      Set<MolAtom> set = new HashSet<MolAtom>();
      
      MoleculeGraph m = hasSelection() ? getSelectionMolecule() : getMol().getGraphUnion();
      for (int i = 0; i < m.getAtomCount(); ++i) {
         set.add(m.getAtom(i));
      }
      
      return set;
   }
   
   /**
    * Returns six numbers, minimum x, y, z then maximum x, y, z, as used by
    * calcMolBoundingRectangle; null for an empty document.
    */
   public double[] calcMolBoundsInMolCoords() {

      Molecule mol = getDocument().getPrimaryMolecule();
      synchronized (mol.getLock()) {
         // Make sure the graph union is built before calculating molecule's bounding box.
         mol.getGraphUnion();

         // Emptiness is checked after the graph union is built, inside the lock.
         if (getDocument().isEmpty()) {
            return null;
         }

         double[] borders = painter.preCalcBounds(mol);

         return borders;
      }
   }

   private synchronized void clearCachedMolBounds() {
      cachedMolBounds = null;
      cachedMolBoundsInvCC = -1L;
   }

   /**
    * @return a copy of cached molecule bounds, if there is one, null otherwise.
    */
   private synchronized double[] getCachedMolBounds() {
      // A cache hit needs the molecule's current getGrinvCC to equal the stored stamp; a copy is
      // returned so callers cannot alter the cache.
      if (cachedMolBounds == null || getMol() == null || getMol().getGrinvCC() != cachedMolBoundsInvCC) {
         return null;
      } 
      return cachedMolBounds.clone();
   }

   private synchronized void setCachedMolBounds(long grinvCC, double[] bounds) {
      cachedMolBoundsInvCC = grinvCC;
      cachedMolBounds = bounds != null ? bounds.clone() : null;
   }

   /**
    * Converts molecule-space bounds through calcGP and adds the corner. Example: bounds mapping to
    * (10,20) and (110,70) with corner (5,5) give Rectangle(15, 25, 100, 50).
    */
   public Rectangle calcMolBoundingRectangle() {
      // Get cached bounds of molecule.
      double[] borders = getCachedMolBounds();
      if (borders == null) {
         // If bounds are not cached then calculate them.
         borders = calcMolBoundsInMolCoords();
         // A null result is stored as no cache, so an empty document is recomputed on every call.
         setCachedMolBounds(getMol().getGrinvCC(), borders);
      }

      // An empty document gives a zero-sized rectangle at the origin.
      if (borders == null) {
         return new Rectangle(0, 0, 0, 0);
      }

      Point corner = getCorner();
      DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
      DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
      painter.calcGP(point1);
      painter.calcGP(point2);
      // Math.round then cast; width and height come from the mapped corners, so a flipped mapping
      // would give negative sizes.
      int xmin = (int)Math.round(point1.x + corner.x);
      int width = (int)Math.round(point2.x - point1.x);
      int ymin = (int)Math.round(point1.y + corner.y);
      int height = (int)Math.round(point2.y - point1.y);
      return new Rectangle(xmin, ymin, width, height);
   }

   /**
    * Returns {center} or {center, spread}, or null when nothing was counted. The center is the
    * mean of atom positions and object centers, except that when exactly one atom has a bond
    * leaving its graph, that atom is returned as the pivot. The spread is the root mean square
    * distance of every point from the center, left out when there is exactly one point. Example:
    * atoms at (0,0,0) and (2,0,0) give center (1,0,0) and spread sqrt((1+1)/2) = 1.
    */
   private Object[] calcRotGeom(MDocument doc) {
      double x = 0, y = 0, z = 0;
      MolAtom aa = null;
      int nrotc = 0;
      int n = 0, n2 = 0;
      // n counts atoms and whole graphical objects for the mean; n2 counts atoms and object points
      // for the spread.
      for (int i = 0; i < doc.getObjectCount(); i++) {
         MObject o = doc.getObject(i);
         if (o instanceof MChemicalStruct) {
            MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
            MoleculeGraph u = m.getGraphUnion();
            for (int j = 0; j < u.getAtomCount(); j++) {
               MolAtom a = u.getAtom(j);
               x += a.getX();
               y += a.getY();
               z += a.getZ();
               // An atom counts as anchored when one of its ligands is outside the union.
               for (int k = a.getBondCount() - 1; k >= 0; k--) {
                  if (!u.contains(a.getLigand(k))) {
                     aa = a;
                     nrotc++;
                     // k = 0 ends the ligand loop after the first outside ligand, so an atom is
                     // counted at most once.
                     k = 0;
                  }
               }
               n++;
               n2++; 
            }
         }
         else {
            DPoint3 p = new DPoint3();
            o.calcCenter(p, null);
            x += p.x;
            y += p.y;
            z += p.z;
            n++;
            n2 += o.getPointCount();
         }
      }
      // Nothing counted: no center can be given.
      if (n == 0)
         return null;
      x /= n;
      y /= n;
      z /= n;
      // A single point has no meaningful spread, so the array then has only the center.
      Object[] g = new Object[n2 == 1 ? 1 : 2];
      // A single anchored atom becomes the pivot, replacing the mean for the spread calculation
      // too.
      if (nrotc == 1) {
         x = aa.getX();
         y = aa.getY();
         z = aa.getZ();
         g[0] = aa;
      } else {
         g[0] = new DPoint3(x, y, z);
      }
      // Spread of every point around the chosen center, whether mean or pivot.
      double x2 = 0, y2 = 0, z2 = 0;
      CTransform3D trot = painter.getRTransformRef();
      CTransform3D tinvrot = painter.getInvRTransformRef();
      for (int i = 0; i < doc.getObjectCount(); i++) {
         MObject o = doc.getObject(i);
         for (int j = 0; j < o.getPointCount(); j++) {
            // Each point is located through the view rotation and mapped back by its inverse
            // before measuring.
            DPoint3 p = o.getPoint(j).getLocation(trot);
            tinvrot.transform(p);
            double dx = p.x - x, dy = p.y - y, dz = p.z - z;
            x2 += dx * dx;
            y2 += dy * dy;
            z2 += dz * dz;
         }
      }
      // g[1] is boxed as a Double; pntAB and putPiece unbox it.
      if (n2 != 1)
         g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
      return g;
   }

   DPoint3 getScreenFromMolPos(DPoint3 p) { // only molpainter-dependent
      painter.getRTransformRef().transform(p);
      return p;
   }

   /**
    * True only when the main graph is empty and the document holds no objects beyond its connected
    * ones.
    */
   public boolean isEmpty() {
      return document.isEmpty() && document.getObjectCount() == document.getConnectedObjectCount();
   }

   public boolean hasSelection() {
      return !selectionDoc.isEmpty();
   }

   public double getAtomSize() {
      return atomSize;
   }

   public double getBondSpacing() {
      return bondSpacing;
   }

   public double getMergedst() {
      return mergedst;
   }

   public double getStickdst() {
      return stickdst;
   }

   /** @return pointer postition in molecule coordinates */
   public DPoint3 getPointerPos() {
      // Screen position mapped back through the inverse view rotation; a new object each call, so
      // callers may modify it.
      DPoint3 p = getScreenPointerPos();
      painter.getInvRTransformRef().transform(p);
      return p;
   }

   /** @return pointer postition in screen coordinates */
   public DPoint3 getScreenPointerPos() {
      return new DPoint3(ptrX, ptrY, ptrZ);
   }

   /** @return previous pointer postition in molecule coordinates */
   public DPoint3 getPrevPointerPos() {
      DPoint3 p = getPrevScreenPointerPos();
      painter.getInvRTransformRef().transform(p);
      return p;
   }

   /** @return previous pointer postition in screen coordinates */
   private DPoint3 getPrevScreenPointerPos() {
      return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
   }

	/**
	 * Pointer movement since the last position event, in molecule coordinates.
	 */
	public DPoint3 getPointerPosDiff()
	{
		DPoint3 p = getPointerPos();
		DPoint3 q = getPrevPointerPos();
		return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
	}

	/**
	 * Angle swept around rotO on screen between the previous and current pointer. The difference
	 * is not wrapped, so crossing the ±π line gives a jump of about 2π; prepareToRotateCurfrag
	 * drops such steps with its 20-degree limit.
	 */
	public double getPointerAngleDiff()
	{
		DPoint3 o = new DPoint3(rotO);
		painter.getRTransformRef().transform(o);
		return Math.atan2(ptrY - o.y, ptrX - o.x) -
		Math.atan2(prevPtrY - o.y, prevPtrX - o.x);
	}

	/**
	* Sets the pointer position given in the
	* coordinate system of the molecule.
	*/
	public boolean setPointerPos(DPoint3 p)
	{
		// Converts a molecule position to the screen and goes through the recording setter.
		DPoint3 q = getScreenFromMolPos(p);
		return setScreenPointerPos((float) q.x, (float) q.y, (float) q.z);
	}

	/**
	* @param x x screen position
	* @param y y screen position
	* @param z z screen position
	*/
	public synchronized boolean setScreenPointerPos(float x, float y, float z)
	{
		// Record: tag byte 0, then x, y and z as floats.
		if (outputStream != null)
		{
			try
			{
				outputStream.writeByte(0);
				outputStream.writeFloat(x);
				outputStream.writeFloat(y);
				outputStream.writeFloat(z);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return setScreenPointerPos0(x, y, z);
	}

	/**
	* See setPointerPos.
	*/
	public boolean setScreenPointerPos0(float x, float y, float z)
	{
		// Shifts the history by one x,y pair, newest first, keeping at most 100 pairs. ptrPhi
		// becomes the direction from the newest stored point lying more than 1 pixel away toward
		// the current pointer. Example: previous (10,10), now (13,14): dx 3, dy 4, squared
		// distance 25, ptrPhi = atan2(4, 3), about 53 degrees.
		System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
		// The length grows until the 200-slot array is full.
		if (ptrHistLen < ptrHist.length / 2)
		{
			ptrHistLen++;
		}
		ptrHist[0] = x;
		ptrHist[1] = y;

		prevPtrX = ptrX;
		prevPtrY = ptrY;
		prevPtrZ = ptrZ;
		ptrX = x;
		ptrY = y;
		ptrZ = z;
		// Slot 0 now holds the current point, so the search starts at pair 1.
		int i = 1;
		for (; i < ptrHistLen; i++)
		{
			double dx = ptrX - ptrHist[2 * i];
			double dy = ptrY - ptrHist[2 * i + 1];
			double r = dx * dx + dy * dy;
			if (r > 1)
			{
				ptrPhi = Math.atan2(dy, dx);
				break;
			}
		}
		// When no stored point is far enough, the angle from the pointer to the oldest stored
		// point is used, provided both of its offsets are non-zero; otherwise ptrPhi keeps its old
		// value.
		if (i == ptrHistLen && ptrHistLen > 1)
		{
			double px = ptrHist[2 * ptrHistLen - 2] - ptrX;
			double py = ptrHist[2 * ptrHistLen - 1] - ptrY;
			if (px != 0 && py != 0)
			{
				ptrPhi = Math.atan2(py, px);
			}
		}
		// Pointing is recomputed under the document molecule's lock.
		synchronized (document.getMainMoleculeGraph().getLock())
		{
			return initAtNewPos();
		}
	}

	public boolean setPointerPos0(DPoint3 p)
	{
		DPoint3 q = getScreenFromMolPos(p);
		return setScreenPointerPos0((float) q.x, (float) q.y, (float) q.z);
	}

	/**
	 * Rebuilds curfragJoin for the new position. With no piece it re-evaluates what is pointed
	 * through pntAB, allowing selection moves. With a piece it moves the piece to the pointer and,
	 * while drawing a bond, keeps the drawn bond's type in step with the piece's bond. Returns
	 * true when something to repaint changed.
	 */
	private boolean initAtNewPos()
	{
		Molecule mol = getMol();
		MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
		CTransform3D trot = painter.getRTransformRef();
		// The join uses the pick and merge radii scaled by 1.54 and the current joint atom; an
		// empty fragment gives no join.
		curfragJoin = curfrag.isEmpty() ? null :
			new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom, trot);
		// Pointing is re-evaluated only without a piece; with a piece the piece replaces pointing.
		if (piece == null)
		{
			return pntAB(true);
		}
		else
			MoleculeSM.moveTo(getPointerPos(), piece);
		canMovCurfrag = false;
		canRotCurfrag = false;
		// While bondrawMode is on, the rotate and move flags are cleared above so the indicators
		// stay off.
		if (bondrawMode)
		{
			// Bond drawing continues only while the piece is a bond, a chain, or an atom branch;
			// otherwise drawing is cancelled.
			if (piece != null && (piece.isBond() || ChainSM.isChain(piece)
					|| (atomBranchPiece != null && atomBranchPiece.isAtom())))
			{
				int t = piece.getBond(0).getType();
				MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
				if (b.getType() != t)
				{
					flyingBondMol.getBond(0).setType(t);
					b.setType(t);
					return true;
				}
			}
			else
			{
				clearCurfrag();
				bondrawMode = false;
			}
		}
		return false;
	}

	/**
	 * Record: command byte then the low 8 bits of mod; modifier bits above 255 are not replayed.
	 */
	public synchronized int command(int cmd, int mod)
	{
		if (outputStream != null)
		{
			try
			{
				outputStream.writeByte(cmd);
				outputStream.writeByte((byte) (mod & 0xFF));
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return command0(cmd, mod);
	}

	/**
	 * Unknown commands return -1. MODKEYCHANGE calls the sketch mode before storing the new
	 * modifiers, so during that call getModifiers still gives the previous ones.
	 */
	private int command0(int cmd, int mod)
	{
		int ret = -1;
		switch (cmd)
		{
			case POINTERMOVE: // pointer move
				ret = pointerMove0(mod);
				break;
			case POINTERDRAG: // pointer drag
				ret = pointerDrag0(mod);
				break;
			case POINTERENTER: // pointer enter
				ret = pointerEnterExit0(true);
				break;
			case POINTEREXIT: // pointer exit
				ret = pointerEnterExit0(false);
				break;
			case BUTTONDOWN: // button down
				ret = buttonDown0(false, mod);
				break;
			case BUTTONDOWN2: // double click
				ret = buttonDown0(true, mod);
				break;
			case BUTTONUP: // button up
				ret = sketchMode.buttonUp(mod, true);
				break;
			// The sketch mode sees the new modifiers as its argument, the old ones through
			// getModifiers.
			case MODKEYCHANGE: // modifier key change
				ret = sketchMode.modkeyChange(mod);
				modifiers = mod;
				break;
			default:
				break;
		}

		return ret;
	}

	/*
	 * Prints the reaction to the standard output.
	 */
	private void printRxn()
	{
		// Prints each step in cxsmiles for multi-step reactions, a single smiles string otherwise.
		if (document.getMainMoleculeGraph() instanceof RxnMolecule)
		{
			RxnMolecule rxmol = (RxnMolecule) document.getMainMoleculeGraph();
			System.out.println("-------------------------");
			if (!rxmol.isSingleStepReaction())
			{

				ArrayList ms = rxmol.getReactionSteps();
				for (int i = 0; i < ms.size(); i++)
				{
					RxnMolecule step = (RxnMolecule) ms.get(i);
					System.out.println(step.toFormat("cxsmiles"));
				}
				System.out.println();
			}
			else
			{
				System.out.println(" " + rxmol.toFormat("smiles"));
			}
		}
	}

	private int pointerMove0(int mod)
	{
		synchronized (document.getMainMoleculeGraph().getLock())
		{
			return sketchMode.pointerMove(mod) ? 1 : 0;
		}
	}

	/**
	 * Applies the pointer movement since the last event to curfrag. moveMode 2 with rotMethod 0
	 * rotates about rotO by the swept screen angle; moveMode 3 rotates in 3D; otherwise it rotates
	 * when preferred and allowed, else translates. Rotations are wrapped in the view rotation and
	 * its inverse so they act about screen axes. Returns false when curfrag is empty or the
	 * pointer did not move in x or y.
	 */
	boolean moveOrRotateCurfrag(boolean preferRotation)
	{
		if (!curfrag.isEmpty())
		{
			DPoint3 dptr = getPointerPosDiff();
			if (dptr.x != 0 || dptr.y != 0)
			{
				CTransform3D t = transformMatrix;
				t.setIdentity();
				// Fixed rotation about rotO with the unfiltered angle difference.
				if (moveMode == 2 && rotMethod == 0)
				{
					double df = getPointerAngleDiff();
					t.setRotation(0, 0, 1, df);
					CTransform3D t2 = painter.getInvRTransform();
					t2.mul(t);
					t2.mul(painter.getRTransformRef());
					t2.setRotationCenter(rotO);
					t = t2;
					rotateZPhi += df;
				}
				else
					if (moveMode == 3)
					{
						getPainter().getScale();
						// The rotation axis is perpendicular to the drag: dragging by (4,0) pixels
						// gives xphi 0, yphi 2, angle 2, axis (0,-2,0).
						double xphi = (ptrY - prevPtrY) / 2.0;
						double yphi = (ptrX - prevPtrX) / 2.0;
						double phi = Math.sqrt(xphi * xphi + yphi * yphi);
						t.setRotation(xphi, -yphi, 0, phi);
						CTransform3D t2 = painter.getInvRTransform();
						t2.mul(t);
						t2.mul(painter.getRTransformRef());
						t2.setRotationCenter(rotO);
						t = t2;
						// Each step keeps 95% of the old indicator value; from 0, a step with xphi
						// 2 gives 0.1.
						rotate3dPhiX = rotate3dPhiX * 0.95 + xphi * 0.05;
						rotate3dPhiY = rotate3dPhiY * 0.95 + yphi * 0.05;
						rotate3dPhi += phi;
						Molecule m = getMol();
						// A 3D rotation promotes a flat molecule to 3D.
						if (m.getDim() < 3)
						{
							m.setDim(3);
						}
					}
					else
						if (moveMode != 1 && preferRotation)
						{
							// Rotation is only taken when moveMode is not 1 (translate); a
							// translation otherwise.
							prepareToRotateCurfrag(t, dptr);
						}
						else
						{
							prepareToMoveCurfrag(t, dptr);
						}
				// Option 1 is passed when curfrag holds exactly one graphical object besides an
				// empty molecule.
				int opts = 0;
				if (curfrag.getObjectCount() == 2 && curfrag.getMainMoleculeGraph().isEmpty())
				{
					opts |= 1;
				}
				// curfragMoved tells later handlers that the fragment moved since the last button
				// down.
				curfrag.transform(t, opts, getPainter().getRTransformRef());
				curfragMoved = true;
				return true;
			}
		}
		return false;
	}

	private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr)
	{

		// The rotation center follows the translation, so a later rotation pivots about the moved
		// fragment.
		t.setTranslation(dptr);
		DPoint3 o = rotO;
		o.x += dptr.x;
		o.y += dptr.y;
		o.z += dptr.z;
	}

	private void prepareToRotateCurfrag(CTransform3D t, DPoint3 dptr)
	{

		// The center is computed once per rotation (rotMethod 1 afterwards). A fragment anchored
		// by a single atom is moved instead of rotated.
		if (rotMethod != 1)
		{
			final Object[] g = calcRotGeom(curfrag);
			if (g[0] instanceof MolAtom)
			{
				prepareToMoveCurfrag(t, dptr);
				return;
			}
			rotMethod = 1;
			rotO = (DPoint3) g[0];
			if (g.length == 2)
			{
				curfragR = 1.5 * ((Double) g[1]).doubleValue();
			}
		}
		// Switches to rotation mode so later steps use the fixed-center branch of
		// moveOrRotateCurfrag.
		moveMode = 2;
		// Distances in units of 1.54.
		double r1 = rotO.distance(getPointerPos()) / 1.54;
		double r2 = rotO.distance(getPrevPointerPos()) / 1.54;
		// Rotation is damped near the center: the angle is scaled by r1*r2, capped at 1. Distances
		// 0.77 and 1.54 give 0.5 × 1.0, halving the step; beyond 1.54 on both sides the full angle
		// applies.
		double df = getPointerAngleDiff() * Math.min(r1 * r2, 1.0);
		// steps of 20 degrees or more are not applied
		if (Math.abs(df) < Math.PI / 9.0)
		{
			// Only steps below π/9 (20 degrees) reach here, which drops the 2π jumps from an
			// unwrapped angle difference.
			t.setRotation(0, 0, 1, df);
			t.setRotationCenter(rotO);
			rotateZPhi += df;
		}
	}

	/**
	 * Sets dragged after the mode handled the drag, so during pointerDrag the first call of a drag
	 * still sees the old value.
	 */
	private int pointerDrag0(int mod)
	{
		MoleculeGraph mol = document.getMainMoleculeGraph();
		boolean dirty = false;
		synchronized (mol.getLock())
		{
			dirty = sketchMode.pointerDrag(mod);
			dragged = true;
		}

		return dirty ? 1 : 0;
	}

	public boolean isCopyDrag(int mod)
	{
		// Ctrl key, or the Option key on Mac OS
		return !Environment.MACOS && (mod & MOD_CTRL) != 0
		|| Environment.MACOS && (mod & MOD_ALT) != 0;
	}

	/**
	 * Starts a copy drag: the selection when the move-without-rotate zone is active, else the
	 * pointed atom, bond or graphical object, is put into a new molecule, wrapped in a sketch mode
	 * and positioned. Returns null when nothing fits, when a point has no parent object, or for a
	 * reaction arrow.
	 */
	public SketchMode ctrlOptDrag(HourglassHandler hourglass, int x, int y)
	{
		PointedObject po = getPointedObject();
		Molecule mol = null;
		MDocument doc = null;
		SketchMode sm = null;
		// The selection takes priority only when maybeDnDDrag is true; otherwise a pointed atom,
		// bond or object is used.
		if ((hasSelection() && maybeDnDDrag()) || (po != null && po instanceof AtomPO) || (po != null && po instanceof BondPO) || (po != null && po instanceof MObjectPO))
		{
			if (hasSelection() && maybeDnDDrag())
			{ // clip everything into a new molecule
				mol = getMolSelection();
				sm = createSM(mol, true, hourglass);
			}
			else
			{ // clip the only atom/bond into a new molecule
				if (po != null && po instanceof AtomPO)
				{
					MolAtom a = ((AtomPO) po).getAtom();
					// The atom is cloned explicitly; for a bond, the pointed bond and its two
					// atoms are passed as they are to the new molecule.
					MolAtom ma = (MolAtom) a.clone();
					ma.valenceCheck();
					mol = new Molecule(null, ma);
					sm = new MoleculeSM(this, mol);
				}
				else
					if (po != null && po instanceof BondPO)
					{
						MolBond pb = ((BondPO) po).getBond();
						MolAtom a1 = pb.getAtom1();
						MolAtom a2 = pb.getAtom2();
						mol = new Molecule(null, pb);
						mol.add(a1);
						mol.add(a2);
						sm = new MoleculeSM(this, mol);
					}
					else
						if (po != null && po instanceof MObjectPO)
						{
							MObject object = ((MObjectPO) po).getMObject();
							// A rectangle corner or a line midpoint stands for its parent shape;
							// any other point is replaced by the first connected object it is a
							// child of.
							if (object instanceof MRectanglePoint)
							{
								object = ((MRectanglePoint) object).getParentRect();
							}
							else
								if (object instanceof MMidPoint)
								{
									object = ((MMidPoint) object).getParentLine();
								}
								else
									if (object instanceof MPoint)
									{ // find the object the point belongs to
										// The search stops at the first connected object that
										// contains the point.
										int n, i;
										MObject parentObject = null;
										n = document.getConnectedObjectCount();
										for (i = 0; i < n && parentObject == null; i++)
										{
											parentObject = object.isChildOf(document.getConnectedObject(i)) ?
												document.getConnectedObject(i) : null;
										}
										if (parentObject == null)
										{
											return null;
										}
										else
										{
											object = parentObject;
										}
									}
							// Highlight, drag and focus are cleared before the object is cloned.
							getDocument().unhighlightAll();
							getDocument().setDraggedObject(null);
							getDocument().setFocus(null);
							// Reaction arrows of the current molecule cannot be copied this way.
							if (object.isReactionArrow(getMol()))
							{
								return null;
							}
							MObject mo = (MObject) object.clone();
							mol = new Molecule();
							MDocument mdoc = new MDocument(mol);
							mdoc.addObject(mo);
							// The sketch mode for a graphical object comes from the canvas through
							// the createMsm callback.
							sm = (SketchMode) sketchCanvas.callback("createMsm", mol);
						}
			}

			doc = mol != null ? mol.getDocument() : null;
			if (mol != null)
			{
				CTransform3D t = new CTransform3D();
				t.setIdentity();

				DPoint3 p;
				// Graphical objects are placed at the pointer's molecule position; chemistry is
				// placed at its own center, so it stays where it is.
				if (po instanceof MObjectPO)
				{
					p = painter.calcMolP(x, y);
				}
				else
				{
					p = doc != null ? doc.calcCenter() : mol.calcCenter();
				}
				// Runs only when a molecule was built; its sketch mode is returned even if it is
				// null.
				mol.setLocation(p);
			}
			return sm;
		}
		return null;
	}

	/**
	 * Clears every pointed state; a bond or chain piece is re-evaluated by pntAB without selection
	 * moves. Always returns 1.
	 */
	private int pointerEnterExit0(boolean enter)
	{
		synchronized (document.getMainMoleculeGraph().getLock())
		{
			mouseInside = enter;
			setPointedObject(null);
			setPntbond(null);
			pntSgroups = new Sgroup[0];
			// pntAB returns early with a bond or chain piece? No: pntAB still runs its atom and
			// bond search only in moveMode 0, so the piece's highlight is refreshed here.
			if (piece != null && (piece.isBond() || ChainSM.isChain(piece)))
			{
				pntAB(false);
			}
		}
		return 1;
	}

	/** See command.  */
	private int buttonDown0(boolean dblClick, int mod)
	{
		// The moved flag is reset at each press so a later release can tell a click from a drag.
		curfragMoved = false;
		return sketchMode.buttonDown(dblClick, mod);
	}

	/**
	 * Rebuilds reaction structures when the current molecule is a reaction or has one as its root.
	 */
	public void rebuildReaction()
	{
		Molecule mol = getMol();
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		if (rxmol != null)
		{
			rxmol.rebuildStructures();
		}
	}

	/**
	 * An S-group atom can take another bond only while its superatom group has a free legal
	 * attachment atom; other atoms always can.
	 */
	public boolean canHaveMoreBonds(MolAtom atom)
	{
		if (atom instanceof SgroupAtom)
		{
			SgroupAtom sa = (SgroupAtom) atom;
			SuperatomSgroup ss = sa.getSgroup();
			MolAtom[] free = ss.getFreeLegalAttachAtoms();
			return free.length != 0;
		}
		return true;
	}

	/**
	 * The AtomActions module's result, or 0 when the module or its result is missing.
	 */
	int branch(MolAtom atom)
	{
		CallbackIface c = loadModule("AtomActions", null);
		if (c != null)
		{
			Integer i = (Integer) c.callback("branch", atom);
			if (i != null)
			{
				return i.intValue();
			}
		}
		return 0;
	}

	/**
	 * False while an arrow is in hand or the atom has no implicit hydrogen; S-group atoms depend
	 * on free attachment atoms. Otherwise rejects an atom with a ligand, or a ligand's other
	 * neighbour, closer than 0.0154.
	 */
	public boolean isBranchable(MolAtom atom)
	{
		boolean arrow = piece != null && piece.isBond()
		&& piece.getBond(0).isArrow();
		if (atom instanceof SgroupAtom)
		{
			return canHaveMoreBonds(atom);
		}
		// No implicit hydrogen means no free position for a branch.
		if (arrow || atom.getImplicitHcount() == 0)
		{
			return false;
		}
		double x0 = atom.getX();
		double y0 = atom.getY();
		double z0 = atom.getZ();
		// Squared once, to 0.00023716, so the loops compare squared distances without square
		// roots.
		double epsilon = 0.0154;
		epsilon *= epsilon;
		// Both the ligands and their other neighbours are tested against the atom's position.
		for (int i = 0; i < atom.getBondCount(); i++)
		{
			MolAtom ligand = (MolAtom) atom.getLigand(i);
			double x1 = ligand.getX();
			double y1 = ligand.getY();
			double z1 = ligand.getZ();
			double dx10 = x1 - x0;
			double dy10 = y1 - y0;
			double dz10 = z1 - z0;
			if (dx10 * dx10 + dy10 * dy10 + dz10 * dz10 < epsilon)
			{
				return false; // too close to a ligand -> bad branching
			}
			for (int j = 0; j < ligand.getBondCount(); j++)
			{
				MolAtom neighbour = (MolAtom) ligand.getLigand(j);
				if (neighbour == atom)
				{
					continue;
				}
				double x2 = neighbour.getX();
				double y2 = neighbour.getY();
				double z2 = neighbour.getZ();
				double dx20 = x2 - x0;
				double dy20 = y2 - y0;
				double dz20 = z2 - z0;
				if (dx20 * dx20 + dy20 * dy20 + dz20 * dz20 < epsilon)
				{
					return false; // too close to a next neighbour -> bad branching
				}
			}
		}
		return true;
	}

	public Molecule getPiece()
	{
		return piece;
	}

	/**
	 * Returns the AtomPO for the popup menu, taken from the selection
	 * or else from the pointed object.
	 **/
	public AtomPO getAtomPO()
	{

		// The selection wins; the pointed object is used only when nothing is selected.
		AtomPO apo = getAtomPOForMenu();
		if (apo == null)
		{
			PointedObject po = selectionDoc.isEmpty() ?
				getPointedObject() : null;
			apo = po instanceof AtomPO ? (AtomPO) po : null;
		}
		return apo;
	}

	/**
	 * Returns the BondPO for the popup menu, taken from the selection
	 * or else from the pointed object.
	 **/
	public BondPO getBondPO()
	{

		BondPO bpo = getBondPOForMenu();
		if (bpo == null)
		{
			PointedObject po = selectionDoc.isEmpty() ?
				getPointedObject() : null;
			bpo = po instanceof BondPO ? (BondPO) po : null;
		}
		return bpo;
	}

	/**
	 * SgroupPO for the S-group findSgroupOf gives for the atom, or null.
	 */
	private SgroupPO getSgroupPOfor(MolAtom atom)
	{
		Sgroup sg = getMol().findSgroupOf(atom);
		if (sg != null)
		{
			return new SgroupPO(sg);
		}
		return null;
	}

	/** 
	 * Returns the S-Group corresponding to the given BondPO.
	 */
	
	public SgroupPO getSgroupPOfor(BondPO bpo)
	{

		// The first end atom's S-group wins; the second end is consulted only when the first has
		// none.
		SgroupPO spo = null;
		MolBond bond = bpo.getBond();
		spo = getSgroupPOfor(bond.getAtom1());
		if (spo == null)
		{
			spo = getSgroupPOfor(bond.getAtom2());
		}
		return spo;
	}

	/**
	 * Returns the SgroupPO for the popup menu. If there is
	 * no selection-related SgroupPO, the S-group of the pointed
	 * object, atom or bond is used.
	 **/
	public SgroupPO getSgroupPO()
	{

		// Selection first; otherwise a pointed S-group, then the S-group of a pointed atom or
		// bond, only when nothing is selected.
		SgroupPO spo = getSgroupPOForMenu();
		if (spo == null)
		{
			PointedObject po = selectionDoc.isEmpty() ?
				getPointedObject() : null;
			spo = po instanceof SgroupPO ? (SgroupPO) po : null;
			if (spo == null && po instanceof AtomPO)
			{
				spo = getSgroupPOfor(((AtomPO) po).getAtom());
			}
			if (spo == null && po instanceof BondPO)
			{
				spo = getSgroupPOfor((BondPO) po);
			}
		}
		return spo;
	}

	/** Returns the AtomPO of the selection for the popup menu. */
	public AtomPO getAtomPOForMenu()
	{
		// Only a selection that is a simple molecule of exactly one atom.
		if (selectionDoc.isSimpleMolecule())
		{
			MoleculeGraph m = selectionDoc.getMainMoleculeGraph();
			if (m.isAtom())
			{
				return new AtomPO(m.getAtom(0));
			}
		}
		return null;
	}

	/** Returns the BondPO of the selection for the popup menu. */
	public BondPO getBondPOForMenu()
	{
		if (selectionDoc.isSimpleMolecule())
		{
			MoleculeGraph m = selectionDoc.getMainMoleculeGraph();
			// A single bond with at most two atoms; its end atoms need not both be selected.
			if (m.getAtomCount() <= 2 && m.getBondCount() == 1)
			{
				return new BondPO(m.getBond(0));
			}
		}
		return null;
	}

	/**
	 * Returns the SgroupPO of the selection for the popup menu.
	 **/
	public SgroupPO getSgroupPOForMenu()
	{
		if (selectionDoc.isSimpleMolecule())
		{
			MoleculeGraph m = selectionDoc.getMainMoleculeGraph();
			return getSgroupPO(m);
		}
		return null;
	}

	/**
	 * Returns the SgroupPO of the S-group that is the smallest one
	 * containing each atom of the given set, or null if there is none.
	 **/
	public SgroupPO getSgroupPO(MoleculeGraph m)
	{
		// Every atom must have the same smallest S-group; an empty graph gives null.
		Sgroup sg = null;
		Molecule mol = getMol();
		for (int i = 0; i < m.getAtomCount(); i++)
		{
			Sgroup g = mol.findSmallestSgroupContaining(m.getAtom(i));
			if (i == 0)
			{
				sg = g;
			}
			else
				if (sg != g)
				{
					return null;
				}
		}
		return sg != null ? new SgroupPO(sg) : null;
	}

	/**
	 * Get MPopupMenu's object: the focused text box, the selected atom, bond
	 * or S-group, or the single selected non-structure object.
	 *
	 * @return input object
	 */
	public PointedObject getObjectForMenu() {
		// With an empty selection only the focused text box counts. A simple-molecule selection
		// gives its atom, bond or S-group, in that order. Exactly two objects with no selected
		// atoms give the non-chemical one.
		MDocument seldoc = this.selectionDoc;
		if (seldoc.isEmpty()) {
			MTextBox tbox = this.getFocusedMTextBox();
			return tbox != null ? new MObjectPO(tbox) : null;
		} else if (seldoc.isSimpleMolecule()) {
			PointedObject po = null;
			if ((po = this.getAtomPOForMenu()) != null) {
				return po;
			}
			if ((po = this.getBondPOForMenu()) != null) {
				return po;
			}
			if ((po = this.getSgroupPOForMenu()) != null) {
				return po;
			}
		} else if (seldoc.getObjectCount() == 2) {
			// Two objects here are the empty main structure and one graphical object.
			if (seldoc.getMainMoleculeGraph().isEmpty()) {
				for (int i = 0; i < 2; ++i) {
					MObject mo = seldoc.getObject(i);
					if (!(mo instanceof MChemicalStruct)) {
						return createMObjectPO(mo);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get object for popup. If not empty selection then that otherwise whatever
	 * under pointer.
	 *
	 * @return arbitrary input object
	 */
	public PointedObject getObjectForPopup() {
		// Falls back to the pointed object only when nothing is selected.
		PointedObject po = this.getObjectForMenu();
		if (po != null) {
			return po;
		}
		return this.selectionDoc.isEmpty() ? this.getPointedObject() : null;
	}

	/**
	 * Render the whole canvas, typically into screen's buffer, not screen itself. 
	 * 
	 * @param g painter
	 * @param d target rectangle
	 * @param dispopts display options to override (due to potential print/export request)
	 * @param popvis true if a popup menu is shown
	 * @param saveImage true if image save is currently going on
	 * @param relScale relative scale, used with saveImage true
	 * @param transBg transparent background, used with saveImage true
	 * @param transImgCreator transparent image creator, used with saveImage true
	 */
	public synchronized void paint(Graphics2D g, Dimension d, int dispopts, boolean popvis,
	                  boolean saveImage, double relScale, Color transBg, Component transImgCreator) {
		// Paints the background, document, multipage frame and header, then pointer-dependent
		// overlays when the pointer is inside or dragging and no image is being saved. For image
		// saving it scales the painter's scale and corner by relScale and restores them at the
		// end.
		MolPainterCommon common = this.painter.getCommon();
		ColorCollection colors = this.painter.getColors();
		// A zero or negative size paints nothing, not even the background.
		if (d.width <= 0 || d.height <= 0) {
			return;
		}
		synchronized (this) {
			Point corner = this.getCorner();
			double origScale = this.painter.getScale();
			if (saveImage) {
				// Scaled copy of the view; both values are restored after painting.
				this.painter.setScale(origScale * relScale);
				// The corner is rounded: (10,7) at relScale 1.5 becomes (15,11).
				this.painter.setCorner(new Point((int) (corner.x * relScale + 0.5),
				                                 (int) (corner.y * relScale + 0.5)));
				common.setTransparentMode(transBg, transImgCreator);
			} else {
				// On screen the background is painted and transparency is off; for saved images
				// the background is left to the transparency settings.
				g.setColor(colors.getBackground());
				g.fillRect(0, 0, d.width, d.height);
				common.setTransparentMode((Color) null, (Component) null);
			}

			// Fields are copied to locals so one frame uses consistent values.
			Molecule mol = this.getMol();
			Molecule piece = this.piece;
			MDocument curfrag = this.curfrag;
			double sr = this.stickdst * 1.54;
			double mr = this.mergedst * 1.54;
			double ptrX = this.ptrX;
			double ptrY = this.ptrY;
			double ptrPhi = this.ptrPhi;
			boolean mouseInside = this.mouseInside;
			boolean dragged = this.dragged;

			// Lets the sketch mode prepare before the document is painted.
			this.sketchMode.prepareMolPaint();

			// The given display options apply only during this paint; the old ones are put back at
			// the end.
			int prevdispopts = common.getDispopts();
			common.setDispopts(dispopts);
			MDocument doc = mol.getDocument();
			this.updateName(g, doc);
			// Without a clip, painting is limited to the target size.
			if (g.getClip() == null) {
				g.setClip(0, 0, d.width, d.height);
			}
			this.painter.paintDocument(g, doc, this.selectionDoc);
			this.painter.paintMultipage( g, doc );
			this.painter.paintMultipageHeader( g, doc );

			// Overlays are drawn only on screen, and only when no MM_MASK display bit is set.
			if ((mouseInside || dragged) && !saveImage && (dispopts & DispOptConsts.MM_MASK) == 0) {
				common.setErrorVisible(false);

				// The fragment to show is curfrag when non-empty, else the piece in hand, else
				// none.
				MoleculeGraph frag = 
					!curfrag.isEmpty() ? curfrag.getMainMoleculeGraph() : 
					piece != null ? piece : null;
				MoleculeGraph curfragmol = curfrag.getMainMoleculeGraph();
				MolJoin j = null;
				// A join is computed only when the mode highlights joins, and with a bond piece
				// only when curfrag is a bond or chain.
				if (frag != null &&
					this.sketchMode.isCurrentJoinHighlighted() &&
					(piece == null || !piece.isBond() || curfragmol.isBond()
					 || ChainSM.isChain(curfragmol))) {
					// The joint atom is passed only while rotating.
					MolAtom joint =
						this.moveMode != 2 && !this.canRotCurfrag
						? null : this.jointAtom;
					// Atom corner values of the fragment are zeroed before the join is computed.
					for (int i = 0; i < frag.getAtomCount(); ++i) {
						frag.getAtom(i).setCorners(0, 0, 0, 0);
					}
					j = new MolJoin(
						mol, frag, sr, mr, joint, this.painter.getRTransformRef());					
				}
				// Without a current fragment the pointed object and floating piece are shown; with
				// one, the bond being drawn or only the joins.
				if (curfrag.isEmpty()) {
					paintAnythingOverSomethingElse(g, frag, j, popvis);
				} else {
					// Bond and chain drawing, and drawing from an atom branch, use
					// paintBondWhileDrawing.
					if (piece != null &&
						((piece.isBond() && curfragmol.isBond()) ||
						ChainSM.isChain(piece) && ChainSM.isChain(curfragmol) ||
						this.atomBranchPiece != null)) {
						paintBondWhileDrawing(g, frag, j, popvis);
					} else {
						if (j != null && !popvis) {
							this.sketchMode.hilitJoins(j, this.painter, mol, frag, sr, g);
						}
					}
				}
				common.setErrorVisible(true);
				if (this.sketchMode.isTemporaryObjectPaintingNeeded()) {
					this.sketchMode.paintTemporaryObject(g);
				}
			}
			if ((mouseInside || dragged) && !saveImage && (dispopts & DispOptConsts.MM_MASK) == 0) {
				// Indicators for moving and rotating.
				MObject mo = null;
				if (this.pntObject != null && this.pntObject instanceof MObjectPO) {
					mo = ((MObjectPO) this.pntObject).getMObject();
				}
				// Indicators are left out while the pointer is over the focused object or an
				// internally selectable one.
				if (mo == null ||
				    mo != this.document.getFocus() &&
				    !mo.isInternalSelectable()) {
					// Rotation indicator in rotation mode or when the pointer is in the rotate
					// zone, 3D indicator in 3D mode, move indicator in translate mode or the move
					// zone.
					if (this.moveMode == 2 ||
					    this.moveMode == 0 && this.canRotCurfrag) {
						this.painter.rot2dPic(this.rotO, this.curfragR, this.rotateZPhi, g);
					} else if (this.moveMode == 3) {
						this.painter.rot3dPic(this.rotO, this.curfragR, this.rotate3dPhiX, this.rotate3dPhiY, this.rotate3dPhi, g);
					} else if (this.moveMode == 1 ||
					    this.moveMode == 0 && this.canMovCurfrag) {
						this.painter.movPic(this.rotO, this.curfragR, g);
					}
				}
				this.sketchMode.paintTemps1(g);
			}
			// Display options and image-save settings restored after all drawing.
			common.setDispopts(prevdispopts);
			if (saveImage) {
				this.painter.setScale(origScale);
				this.painter.setCorner(corner);
				common.setTransparentMode((Color) null, (Component) null);
			}
		}
	}

	public void 
	paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph frag, 
											 	MolJoin j, boolean popvis) {

		// Highlights the pointed chemical item (not graphical objects), then the pointed S-group,
		// then the floating piece, then joins.
		Molecule mol = this.getMol();
		PointedObject po = this.pntObject;
		MolPainterCommon common = this.painter.getCommon();
		
		// The pointed object may replace the join through highlightMe; graphical objects are left
		// alone here.
		if (po != null) {
			if (po.getContainedObject() instanceof MObject) {
			} else {
				j = po.highlightMe(g, this.sketchMode, j, this.piece, this);
			}
		}

		//paint smallest Sgroup
		if (this.pntSgroups != null) {
			// Starts from the first pointed S-group and ends on the lowest-index one without
			// children.
			Sgroup smallest = null;
			smallest = this.pntSgroups.length > 0 ? this.pntSgroups[0] : null;
			// Scanning downwards means the last assignment is the lowest-index childless group.
			for (int i = this.pntSgroups.length - 1; i >= 0; --i) {
				if (this.pntSgroups[i].getChildSgroupCount() == 0) {
					smallest = this.pntSgroups[i];
				}
			}
			if (smallest != null) {
				if (smallest.getType() != 14) {
					this.painter.hilitSgroup(mol, smallest, g);
				}
			}
		}

		// paint the piece to be pasted
		if (piece != null && po == null && !popvis) {
			// The piece is drawn only when nothing is pointed and no popup menu is shown.
			MolBond bond = piece.isBond() ? piece.getBond(0) : null;
			// A bond piece is laid out from its first atom opposite to the pointer's motion
			// direction (ptrPhi + π) with length 1.54, so it trails the pointer.
			if (this.bondDraggedAlong) {
				if (bond != null) {
					double l = 1.54;
					// Uses regularize, which measures the length and angle in screen space.
					regularize(piece.getAtom(0), piece.getAtom(1), l, this.ptrPhi + Math.PI);
				}
				else if (sketchMode instanceof ChainSM 
					&& ChainSM.isChainInHand(piece)) {
					ChainSM sm = (ChainSM) this.sketchMode;
					sm.regularizeChainInHand(piece, ptrPhi);
				}
			}
			// Display options are saved and restored around the piece drawing.
			common = this.painter.getCommon();
			int dispopts = common.getDispopts();
			int o = dispopts;
			// Atoms and bonds are painted with the 0x2a00 display bits cleared.
			if (piece.isAtom() || piece.isBond()) {
				o &= ~0x2a00;
			}
			// The mode decides whether the floating piece is painted at all.
			if (this.sketchMode.isFloatingObjectPainted()) {
				common.setDispopts(o);
				MDocument piecedoc = piece.getDocument();
				if (piecedoc != null) {
					this.painter.paintDocument(g, piecedoc, null);
				} else {
					// Lone pairs are hidden when auto-calculated, shown otherwise, then the
					// previous visibility is restored.
					boolean lpvisible = common.areLonePairsVisible();
					if (common.areLonePairsAutoCalc()) {
						common.setLonePairsVisible(false);
					} else {
						common.setLonePairsVisible(true);
					}
					this.painter.paintMolecule(g, piece);
					common.setLonePairsVisible(lpvisible);
				}
				common.setDispopts(dispopts);
			}
		}

		// hilit the joins
		if (j != null && !popvis) {
			// Joins are highlighted last, over the piece.
			double sr = this.stickdst * 1.54;
			this.sketchMode.hilitJoins(j, this.painter, mol, frag, sr, g);
		}
	}

	private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph frag, 
																				MolJoin j, boolean popvis) {
		// Draws the bond or chain being drawn. Like endBondOrChainDrawing, it shows flyingBondMol
		// instead of curfrag when the curfrag join finds nothing or joins only back to its own
		// start atom.
		Molecule mol = this.getMol();
		double sr = this.stickdst * 1.54;
		double mr = this.mergedst * 1.54;

		// The regularized fallback is only considered when join highlighting is on.
		if (this.sketchMode.isCurrentJoinHighlighted() && this.flyingBondMol != null) {
			MolAtom[] p = null, p2;
			MolJoin j2 = new MolJoin(
				mol, this.flyingBondMol, sr, mr,
				this.jointAtom, this.painter.getRTransformRef());
			p = j.getPrimary();
			p2 = j2.getPrimary();
			// p[1] equal to the first fragment atom means the join would only reattach the start.
			if (p == null || p.length == 2 && p[1] == frag.getAtom(0)) {
				frag = this.flyingBondMol;
				j = j2;
				p = p2;				
			}
		}
		
		// First atom of whichever fragment was chosen, the start of the bond.
		MolAtom a = frag.getAtom(0);

		// test if the pointer is over the first atom:
		DPoint3 pa = a.getLocation();
		// Start position in screen coordinates for the distance test.
		this.painter.getRTransformRef().transform(pa);
		double dx = this.ptrX - pa.x, dy = this.ptrY - pa.y;
		boolean isArrow = false;
		if (this.piece != null && this.piece.isBond()) {
			int bflags = this.piece.getBond(0).getFlags();
			isArrow = ((bflags & MolBond.ARROW) != 0);
		}
		// While the pointer is still within the stick radius of the start (and not drawing an
		// arrow), only the start atom is highlighted and no joins are shown.
		if (dx * dx + dy * dy < sr * sr && !isArrow) {
			this.painter.hilitAtom(a, sr, g);
			j = null;
		}
		else {
			MolPainterCommon common = this.painter.getCommon();
			int dispopts = common.getDispopts();
			// The 0xa00 display bits are cleared while the fragment is painted.
			int o = dispopts & ~0xa00;
			common.setDispopts(o);
			this.painter.paintMolecule(g, frag);
			// Chains longer than two atoms show their atom count at the pointer.
			if (frag.getAtomCount() > 2 && ChainSM.isChain(frag)) {
				paintChainSize(g, frag);
			}
			common.setDispopts(dispopts);
		}
		if (j != null && !popvis) {
			this.sketchMode.hilitJoins(j, this.painter, mol, frag, sr, g);
		}
	}

	private void paintChainSize(Graphics2D g, MoleculeGraph m) {
		// Atom count drawn at the pointer's molecule position.
		DPoint3 p = this.getPointerPos();
		this.painter.drawText(g, p, String.valueOf(m.getAtomCount()));
	}

	/**
	 * What's gonna be the dimension of the molecule: 2 or 3? Matters when
	 * deciding elementary geometry.
	 *
	 * @return molecule dimension
	 */
	public int getMolDim() {
		// Dimensions below 2 are reported as 2; an empty or missing molecule (0) gives 2.
		Molecule mol = this.getMol();
		int d = mol != null ? mol.getDim() : 0;
		return d >= 2 ? d : 2;
	}

	public int getUndo() {
		return this.history.getCapacity();
	}

	/**
	 * Historizes after changing the capacity so the current state is stored.
	 */
	public void setUndo(int l) {
		this.history.setCapacity(l);
		this.historize();
	}

	public void clearHistory() {
		this.history.clear();
	}

	/**
	 * Indicates if the current document's state is different from the last document's state in
	 * the history.
	 *
	 * @return true if changed
	 */
	public boolean hasChanged() {
		return this.history.hasChanged();
	}

	/**
	 * Whether the document was edited since the last save.
	 */
	public boolean isModified() {
		return this.documentEdited;
	}

	public boolean isUndoEnabled() {
		return this.history.isUndoable();
	}
	
	public synchronized boolean isRedoEnabled() {
		return this.history.isRedoable();
	}

	/**
	 * Steps back in the history. A non-empty focused text box is historized first.
	 *
	 * @return true if undo was performed
	 */
	public synchronized boolean undo() {
		// A non-empty focused text box is historized first, so unfinished text can be undone.
		final MObject focusedo = this.document.getFocus();
		if (focusedo != null && focusedo instanceof MTextBox) {
			final MTextBox tbox = (MTextBox) focusedo;
			if (!tbox.isEmpty()) {
				this.historize();
			}
		}
		// propChangeArgs holds the molecule before and after the step for the change callback.
		if (this.history.isUndoable()) {
			final Molecule[] propChangeArgs = new Molecule[2];
			propChangeArgs[0] = this.history.getMolecule();
			MDocument doc = this.history.back();
			this.painter.setCorner(this.history.getCorner());
			this.setDocument(doc, true);
			// RESET0 goes through the recording edit, so a recorded stream gets this reset record;
			// redo does not reset.
			this.edit(RESET0);
			propChangeArgs[1] = this.history.getMolecule();
			fireMolPropertyChange(propChangeArgs);
			return true;
		}
		return false;
	}

	/*
	 * Get the i-th atom of a previous document in the history.
	 */
	public MolAtom getPreviousAtom(final int i, int delta) {
		// Atom i of the graph union of the document delta steps back in history.
		MoleculeGraph m = this.history.getPreviousDocument(delta).getMainMoleculeGraph();
		m = m.getGraphUnion();
		return m.getAtom(i);
	}

	public synchronized boolean redo() {
		// Restores the next snapshot with its corner, keeping the view transform unless the
		// document is empty.
		if (this.history.isRedoable()) {
			final Molecule[] propChangeArgs = new Molecule[2];
			propChangeArgs[0] = this.history.getMolecule();
			MDocument doc = this.history.forward();
			MoleculeGraph m = doc.getMainMoleculeGraph();
			this.painter.setCorner(this.history.getCorner());
			this.setDocument(doc, true);
			propChangeArgs[1] = this.history.getMolecule();
			fireMolPropertyChange(propChangeArgs);
			return true;
		}
		return false;
	}

	private void fireMolPropertyChange(final Molecule[] propChangeArgs) {
		this.clearCachedMolBounds();
		this.sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
	}

	public void internalError(Throwable ex) {
		// Restores a clone of the last history document with the view transform kept, then reports
		// the error through the canvas.
		this.setDocument(this.history.getDocument().cloneDocument(), true);
		this.sketchCanvas.callback("internalError", ex);
	}
	
	/**
	 * @param v 
	 * @return the previous value
	 */
	public boolean setHistorizeEnabled(boolean v) {
		// Returns the previous state so callers can restore it after a batch of edits.
		final boolean old = this.historizeEnabled;
		this.historizeEnabled = v;
		return old;
	}

	public void historize() {
		// Disabled historizing makes every edit skip snapshots until re-enabled.
		if (!this.historizeEnabled) {
			return;
		}
		final Molecule[] propChangeArgs = new Molecule[2];
		propChangeArgs[0] = this.history.getMolecule();
		final MDocument doc = this.document;
		MoleculeGraph mol = doc.getMainMoleculeGraph();
		// The snapshot is taken under the molecule lock, together with the current corner.
		synchronized (mol.getLock()) {
			this.history.historize(doc, this.painter.getCorner(), 0);
			propChangeArgs[1] = this.history.getMolecule();
		}
		// No change event while deserializing.
		if (!this.deserializing) {
			this.fireMolPropertyChange(propChangeArgs);			
		}
		// Any undo or redo step marks the document as edited.
		this.documentEdited = this.history.isUndoable() || this.history.isRedoable();
	}

	/**
	 * Drops the last history snapshot.
	 */
	public void unhistorize() {
		this.history.unhistorize();
	}

	/**
	 * Called whenever a save is performed to set documentEdited false.
	 */
	public void savePerformed() {
		this.documentEdited = false;
	}

	/**
	 * Is the bond dragged along (rotated around atom(0))?
	 */
	public boolean isBondDraggedAlong() {
		return this.bondDraggedAlong;
	}

	/**
	 * Sets whether the bond is dragged along (rotated around atom(0)).
	 */
	public void setBondDraggedAlong(boolean v) {
		this.bondDraggedAlong = v;
	}

	public void setDragged(boolean v) {
		this.dragged = v;
	}

	public boolean isDragged() {
		return this.dragged;
	}

	/**
	 * Modifiers of last pointing event.
	 */
	public int getModifiers() {
		return this.modifiers;
	}

	/**
	 * Whether a drag may be a drag and drop: the current fragment can be
	 * moved but not rotated.
	 *
	 * @return yes or no
	 */
	public boolean maybeDnDDrag() {
		return (this.moveMode == 1 ||
		        this.canMovCurfrag && this.moveMode == 0) && !this.canRotCurfrag;
	}

	/**
	 * Picks a sketch mode by the shape of m when it has no document or only a simple one: one
	 * atom, one bond, or a chain. An empty non-paste molecule whose document holds a non-empty
	 * graphical object gets the mode of that object's module. Everything else uses MoleculeSM.
	 */
	public SketchMode createSM(Molecule m, boolean paste, HourglassHandler hourglass) {
		MDocument doc = m.getDocument();
		final boolean nodoc = doc == null || doc.isSimpleMolecule();
		// S-group atoms are handled on a contracted copy so the original template is not changed.
		if (m.isAtom() && nodoc) {
			if (m.isSgroup()) {
				// work on a copy with contracted sgroups
				m = m.cloneMolecule();
				m.contractSgroups();
			}
			return new AtomSM(this, m.getAtom(0));
		} else if (m.isBond() && nodoc) {
			SketchMode sm = new BondSM(this, m.getBond(0));
			return sm;
		} else if (ChainSM.isChain(m) && nodoc) {
			return new ChainSM(this);
		} else if (m.isEmpty() && doc != null && !paste) {
			// Loads the module named by mObjectPlugger for the first non-empty object, which must
			// therefore be set.
			for (int i = 0; i < doc.getObjectCount(); ++i) {
				MObject mo = doc.getObject(i);
				if (!mo.isEmpty()) {
					// The loaded mode is cast to MObjectSM and initialized with the object.
					String cmd = this.mObjectPlugger.getCommand(mo);
					String mod = this.mObjectPlugger.getModuleName(cmd);
					MObjectSM msm = (MObjectSM) this.loadSM(mod, hourglass);
					msm.initMObject(mo);
					return msm;
				}
			}
		}
		return new MoleculeSM(this, m);
	}

	/**
	 * Load the <code>SketchMode</code> module. If the <code>name</code>
	 * starts with <code>"beldetia."</code> the Java class loading facility
	 * is used to create yielded object. Otherwise <code>sketch.</code> is prepended to
	 * the <code>name</code> and the module is loaded by that name.
	 *
	 * @param name designates that class that becomes instantiated
	 * @param hourglass hourglass handler
	 * @return created new object
	 * @see MarvinModule#load(String, HourglassHandler)
	 */
	public SketchMode loadSM(String name, HourglassHandler hourglass) {
		SketchMode so = null;
		if (name.startsWith("beldetia.")) {
			so = (SketchMode) MarvinModule.loadClass(name, hourglass);
		} else {
			so = (SketchMode) MarvinModule.load("sketch." + name, hourglass);
		}
		if (so != null) {
			so.initSketchMode(this);
		}
		return so;
	}

	public MObjectSM loadSM(String name, MObject mo, HourglassHandler hourglass) {
		// Loads the mode and binds it to the given object when loading succeeds.
		MObjectSM so = (MObjectSM) this.loadSM(name, hourglass);
		if (so != null) {
			so.initMObject(mo);
		}
		return so;
	}
	
	/**
	 * Loaded on first use and cached; a failed load is retried on the next call.
	 */
	private CallbackIface getObjectOverwriter() {
		CallbackIface o = objectOverwriter;
		if (o == null) {
			objectOverwriter = o = loadModule("ObjectOverwriter", null);
		}
		return o;
	}

/**
 * @return CallbackIface loaded
 */	
	private CallbackIface loadModule(String name, HourglassHandler hourglass) {
		// Prefixes "sketch." to the name and sends "init" with this editor on each successful
		// load.
		String modname = "sketch." + name;
		CallbackIface c = (CallbackIface) MarvinModule.load(modname, hourglass);
		if (c != null) {
			c.callback("init", this);
		}
		return c;
	}
	
	private Object callMethod(String modmethod, Object arg) {
		// Splits at the last dot: "SgroupUtil.editSgroup" loads module sketch.SgroupUtil and calls
		// method editSgroup with arg.
		int i = modmethod.lastIndexOf('.');
		String modname = modmethod.substring(0, i);
		CallbackIface mod = this.loadModule(modname, null);
		if (mod != null) {
			String method = modmethod.substring(i + 1);
			return mod.callback(method, arg);
		}
		return null;
	}
	
	public boolean callBoolean(String modmethod, Object arg) {
		// A missing module or null result gives false; a non-Boolean result makes the cast throw
		// ClassCastException.
		Boolean r = (Boolean) callMethod(modmethod, arg);
		return r != null && r.booleanValue();
	}

	public int callInteger(String modmethod, Object arg) {
		// A missing module or null result gives 0.
		Integer r = (Integer) callMethod(modmethod, arg);
		return r != null ? r.intValue() : 0;
	}

	public SketchMode getSketchMode() {
		return this.sketchMode;
	}

	/**
	 * Called when a new mode is set: for example new bond/ring type, new template...
	 * Within this method the editor only creates or clears the piece
	 * and points to the object under the pointer.
	 *
	 * @param so sketch mode or null
	 * @param changeSel if true then selection should be change also
	 * @return true if change happened
	 */
	public boolean setSketchMode(SketchMode so, boolean changeSel) {
		// Installs a new mode. A mode without a template (other than MoleculeSM) drops the piece;
		// a rubber mode with changeSel deletes the selection and returns early; a non-selector
		// mode unselects. With a template, the pointed atom or bond is overwritten if possible;
		// otherwise the template is cloned as the piece, a bond template is laid out horizontally
		// and remembered, and with changeSel the ChangeSelection module applies it to the
		// selection.
		boolean changed = false;
		Molecule m = so != null ? so.getMol() : null;
		MDocument d = m != null ? m.getDocument() : null;
		boolean empty = d != null ? d.isEmpty() : m == null || m.isEmpty();
		// Any bond drawing in progress is cancelled first.
		this.clearCurfrag();
		this.bondrawMode = false;
		this.atomBranchPiece = null;
		// Modes without content; MoleculeSM is excluded even when empty.
		if (m == null || m.isEmpty()) {
			if (!(so instanceof MoleculeSM)) {
				int dispopts = this.painter.getCommon().getDispopts();
				this.sketchMode = so;
				this.setPiece0(null, null);

				// With an MM_MASK display bit set, selection and focus are left untouched.
				if ((dispopts & DispOptConsts.MM_MASK) != 0) {
				} else if (so.isRubber()) {
					// A rubber mode deletes the current selection through edit0 and returns before
					// initAtNewPos runs.
					if (changeSel && !this.selectionDoc.isEmpty()) {
						this.bondrawMode = false;
						this.clearCurfrag();
						this.edit0(DELSEL);
						return true;
					}
				} else if (!so.isSelector()) {
					// Non-selector modes drop the selection.
					this.unselect();
				}
				// Highlight and focus are cleared for every mode without a template.
				this.document.unhighlightAll();
				this.setFocus(null);
			}
		}
		// Templates with content, and every MoleculeSM, try to act on the pointed object first.
		if (m != null && !m.isEmpty() || so instanceof MoleculeSM) {
			// r[0] tells whether the pointed object was handled, r[1] whether it changed.
			boolean[] r = this.pointToObjectAndChangeItsType(m);
			changed |= r[1];
			// Only when nothing was overwritten does the template become the piece.
			if (!r[0]) {
				this.sketchMode = so;
				this.setPiece0(MoleculeSM.cloneMol(m), m);

				MDocument mdoc = m.getDocument();
				// A template from a document with more than a simple molecule is not adjusted.
				boolean dontChange = mdoc != null && !mdoc.isSimpleMolecule();
				m = this.piece;
				// Only single atoms and single bonds are laid out and applied to the selection.
				if (!dontChange && (m.isAtom() || m.isBond())) {
					// lay a bond piece out horizontally in 2D
					if (m.isBond()) {
						// The bond is laid horizontally with length 1.54 from the piece location.
						MolAtom a1 = this.piece.getAtom(0);
						MolAtom a2 = this.piece.getAtom(1);
						DPoint3 p = this.piece.getLocation();
						a1.setXY(p.x, p.y);
						a2.setXY(p.x + 1.54, p.y);
						int f = m.getBond(0).getFlags();
						// Flags 1073741824 do not update the remembered last bond; a query bond
						// stores its query string instead of flags.
						if (f != 1073741824) {
							if (m.getBond(0) instanceof QueryBond) {
								lastQueryBondString = m.getBond(0).getQuerystr();
							}
							else {
								lastQueryBondString = null;
								this.lastBondFlags = f;
							}
						}
					}
					// Only with changeSel and a selection is the template applied to it.
					if (changeSel && this.hasSelection()) {
						changed = this.callBoolean("ChangeSelection.changeSelection", m);
					}
				}
			}
		}
		// Pointing and the piece position are refreshed for the new mode.
		this.initAtNewPos();
		if (changed) {
			this.historize();
		}
		if (this.sketchMode != null) {
			this.sketchMode.setNotifiy();
		}
		return changed;
	}

    /**
     * Acts only when the template is an atom and an atom is pointed, or a bond and a bond, and the
     * template has no document or a simple one; the ObjectOverwriter module then edits the pointed
     * item.
     */
    private boolean[] pointToObjectAndChangeItsType(Molecule m) {
        MDocument mdoc = m.getDocument();
        boolean handled = false;
        boolean changed = false;
        PointedObject pnto = this.pntObject;
        // handled becomes true even when the module returns null or reports no change, so no piece
        // is created.
        if (pnto != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object ret = null;
            if (m.isAtom() && pnto instanceof AtomPO) {
                ret = this.getObjectOverwriter().callback("overwriteAtom", new Object[]{pnto, m.getAtom(0)});
                handled = true;
            } else if (m.isBond() && pnto instanceof BondPO) {
                ret = this.getObjectOverwriter().callback("overwriteBond", new Object[]{pnto, m.getBond(0)});
                handled = true;
            }
            if (ret != null) {
                changed = (Boolean)ret;
            }
        }
        return new boolean[]{handled, changed};
    }

    /**
     * Stores the piece and the template it came from; orig is null for pieces not taken from a
     * template.
     */
    void setPiece0(Molecule p, Molecule orig) {
        if (p != null) {
            // The piece is transformed by the inverse view rotation before it is stored.
            p.transform(this.painter.getInvRTransformRef());
        }
        this.piece = p;
        this.pieceOriginalObject = orig;
    }

    /**
     * Only touches the pointed object when it would change: null clears a pointed bond, a new bond
     * replaces the pointed object.
     */
    public void setPntbond(MolBond b) {
        PointedObject po = this.pntObject;
        BondPO bpo = po instanceof BondPO ? (BondPO)po : null;
        if (b == null && bpo != null) {
            this.setPointedObject(null);
        } else if (b != null && (bpo == null || bpo.getBond() != b)) {
            this.setPointedObject(new BondPO(b));
        }
    }

    public PointedObject getPointedObject() {
        return this.pntObject;
    }

    public void setPointedObject(PointedObject po) {
        this.pntObject = po;
    }

    /**
     * Clears pointing, rotation and move state; the sketch mode is reset when one is set.
     */
    private void reset0() {
        this.setPointedObject(null);
        this.setPntbond(null);
        this.pntSgroups = new Sgroup[0];
        if (this.sketchMode != null) {
            this.sketchMode.reset();
        }
        this.canMovCurfrag = false;
        this.canRotCurfrag = false;
        this.setMoveMode(0, false);
        this.jointAtom = null;
        this.dragged = false;
    }

    /**
     * Empties the current fragment and drops the regularized bond copy.
     */
    public void clearCurfrag() {
        this.curfrag.clear();
        this.flyingBondMol = null;
    }

    /**
     * When the piece is a reaction and the document is not, the document molecule, or the root of
     * an R-group molecule, is turned into a reaction using the piece's arrow and arrow type.
     */
    private void convertBoardMolecule() {
        if (RxnMolecule.getReaction(this.piece) != null && RxnMolecule.getReaction(this.document.getMainMoleculeGraph()) == null) {
            RxnMolecule pieceRxn = RxnMolecule.getReaction(this.piece);
            MoleculeGraph molecule = this.document.getMainMoleculeGraph();
            if (molecule instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule)molecule;
                Molecule m = rgmol.getRoot();
                RxnMolecule rxmol = RxnMolecule.createReaction(m, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                rgmol.setRoot(rxmol);
            } else if (molecule instanceof Molecule) {
                RxnMolecule rxmol = RxnMolecule.createReaction((Molecule)molecule, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                this.document.setMainMoleculeGraph(rxmol);
            }
        }
    }

    /**
     * Turns the piece into curfrag joined into the document. Steps: convert the document to a
     * reaction if needed, clone the piece, apply its sgroupState property, remove attachment
     * points outside R-groups and S-groups, merge color sets, join through MolJoin, correct the
     * bond length of a placed atom, then choose move mode and rotation center.
     */
    void putPiece() {
        // The conversion runs before the lock and before the null-piece check.
        this.convertBoardMolecule();
        Molecule mol = this.getMol();
        Object object = mol.getLock();
        synchronized (object) {
            // No piece: nothing to place.
            if (this.piece == null) {
                return;
            }
            // A non-empty piece moves the main molecule graph to the front of the document.
            if (!this.piece.isEmpty()) {
                this.document.moveMainMoleculeGraphToFront();
            }
            // A piece whose template has S-group ligands is recloned from the template and moved
            // to the pointer.
            if (this.pieceOriginalObject != null && this.pieceOriginalObject.getSgroupLigands() != null) {
                this.piece = MoleculeSM.cloneMol(this.pieceOriginalObject);
                MoleculeSM.moveTo(this.getPointerPos(), this.piece);
                ColorSetUtil.copyDefaultSetColor(this.getDocument(), this.piece);
            }
            // The fragment is always a fresh clone, so the piece itself stays reusable.
            MoleculeGraph mcf = MoleculeSM.cloneMol(this.piece);
            // "expand" expands the clone's S-groups; any other value of the property contracts
            // them.
            String sgrs = ((Molecule)mcf).getProperty("sgroupState");
            if (this.piece.isSgroup() && sgrs != null) {
                if (sgrs.equals("expand")) {
                    ((Molecule)mcf).expandSgroups();
                } else {
                    ((Molecule)mcf).contractSgroups();
                }
            }
            MDocument scf = null;
            MDocument mcfdoc = mcf.getDocument();
            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }
            // The fragment becomes curfrag before the join.
            this.setCurfrag(mcfdoc);
            // Attachment points only make sense inside R-groups and S-groups, so others are
            // cleared from the fragment.
            this.removeSuperfluousAttachmentPoints(mcf);
            if (mol.getDocument() != null && mcf.getDocument() != null) {
                ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
            }
            // The join uses the pick and merge radii scaled by 1.54.
            MolJoin j = new MolJoin(mol, mcf, this.stickdst * 1.54, this.mergedst * 1.54, this.jointAtom, this.painter.getRTransformRef());
            this.curfragJoin = j;
            MolAtom[] pri = j != null ? j.getPrimary() : null;
            // Atom templates need special handling for property atoms and bond lengths.
            boolean isAtom = this.piece.isAtom();
            boolean isProperty = false;
            if (isAtom) {
                MolAtom a = this.piece.getAtom(0);
                int atno = a.getAtno();
                // Atoms with atno 0, 209 or 210 are placed only when they join something; with no
                // join the placement is abandoned.
                if (atno == 0 || atno == 209 || atno == 210) {
                    isProperty = true;
                    if (pri == null) {
                        this.bondrawMode = false;
                        this.clearCurfrag();
                        this.curfragJoin = null;
                        mcf = null;
                        return;
                    }
                }
            }
            MolAtom atom = null;
            MolAtom patom = null;
            // With a join, atom and patom come from the first primary pair; without one both are
            // the fragment's first atom.
            if (mcf != null && isAtom) {
                atom = pri != null ? pri[0] : mcf.getAtom(0);
                patom = pri != null ? pri[1] : mcf.getAtom(0);
            }
            // Option 1 is passed to join.
            scf = this.join(j, this.curfrag, 1);
            if (scf != null) {
                mcf = scf.getMainMoleculeGraph();
                this.setCurfrag(scf);
                this.restoreNonReactionIfPossible();
                // When patom is an R-group atom (115) whose number equals the R-group holding
                // atom, atom's attachment point is cycled.
                if (patom != null && patom.getAtno() == 115 && this.rgroupIdOf(atom) == patom.getRgroup()) {
                    this.changeAttach(mol.getGraphUnion().indexOf(atom));
                }
            } else if (atom != null) {
                atom.valenceCheck();
            }
            if (isAtom) {
                // Picks whichever of the pair ended up in the document; one bond gets its length
                // corrected.
                MolAtom a = this.document.getMainMoleculeGraph().contains(atom) ? atom : patom;
                if (a != null && !isProperty) {
                    int nb = a.getEdgeCount();
                    if (nb == 1) {
                        this.correctBondlen1(a);
                    } else if (nb == 2) {
                        this.correctBondlen2(a);
                    }
                }
                // When another pointed atom sits at exactly the placed atom's position, pointing
                // moves to the placed atom.
                PointedObject po = this.getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO)po).getAtom();
                    if (pa != a && pa.getLocation().equals(a.getLocation())) {
                        this.setPointedObject(new AtomPO(a));
                    }
                }
            }
            // Move mode starts as 0 for every placement.
            this.setMoveMode(0, false);
            // With a join, a single primary pair means rotation about that atom (mode 2), more
            // means translation (mode 1).
            if (pri != null) {
                Object[] g = this.calcRotGeom(this.curfrag);
                // The rotate and move indicators need a spread, so a single-point fragment leaves
                // mode 0.
                if (g.length > 1) {
                    // Rotation mode pivots about the document atom of the pair, which becomes
                    // jointAtom.
                    this.setMoveMode(pri.length == 2 ? 2 : 1, false);
                    if (this.moveMode == 2) {
                        this.rotMethod = 0;
                        MolAtom center = pri[1];
                        this.rotO.x = center.getX();
                        this.rotO.y = center.getY();
                        this.rotO.z = center.getZ();
                        this.rotateZPhi = 0.0;
                        this.jointAtom = center;
                    } else if (g[0] instanceof DPoint3) {
                        DPoint3 p = (DPoint3)g[0];
                        this.rotO.x = p.x;
                        this.rotO.y = p.y;
                        this.rotO.z = p.z;
                    } else if (g[0] instanceof MolAtom) {
                        MolAtom a = (MolAtom)g[0];
                        this.rotO.x = a.getX();
                        this.rotO.y = a.getY();
                        this.rotO.z = a.getZ();
                    }
                    // The spread is unboxed from calcRotGeom's result.
                    this.curfragR = (Double)g[1];
                }
            }
            return;
        }
    }

    /**
     * Clears attachment points of atoms that are in neither an R-group member nor an S-group, and
     * checks their valence.
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
        MoleculeGraph umol = g.getGraphUnion();
        Molecule mol = g instanceof Molecule ? (Molecule)g : null;
        RgMolecule rgmol = g instanceof RgMolecule ? (RgMolecule)g : null;
        for (int i = 0; i < umol.getAtomCount(); ++i) {
            MolAtom a = umol.getAtom(i);
            if (a.getAttach() == 0) continue;
            boolean inRg = rgmol != null && rgmol.rgroupIndexOf(a) >= 0;
            boolean inSg = mol != null && mol.findSgroupContaining(a) != null;
            if (inRg || inSg) continue;
            a.setAttach(0);
            a.valenceCheck();
        }
    }

    /**
     * Scales the atom's position along the bond from its neighbour so the bond gets the desired
     * length. Example: neighbour at (0,0), atom at (3,0), desired length 1.5 give q 0.5 and move
     * the atom to (1.5,0). A zero-length bond gives an infinite factor.
     */
    private void correctBondlen1(MolAtom atom) {
        MolBond bond = atom.getBond(0);
        MolAtom a = bond.getOtherAtom(atom);
        if (a != null) {
            Molecule mol = this.getMol();
            double desired = mol.getDesiredLength(bond);
            double actual = bond.getLength();
            // q is the ratio of desired to actual length.
            double q = desired / actual;
            atom.setXYZ(a.getX() + (atom.getX() - a.getX()) * q, a.getY() + (atom.getY() - a.getY()) * q, a.getZ() + (atom.getZ() - a.getZ()) * q);
        }
    }

    /**
     * Has no body; atoms with two bonds are left unchanged.
     */
    private void correctBondlen2(MolAtom atom) {
    }

    void beginBondDrawing(MolAtom a1, MolAtom a2) {
        this.beginBondDrawing(a1, a2, null);
    }

    void beginBondDrawing(Molecule bondMol) {
        this.beginBondDrawing(bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }

    /**
     * Starts bond drawing from the pointed atom's position if any. The length comes from
     * getDesiredLength for the pointed atom's element (6 when none is pointed) and the far atom's
     * element, doubled for arrows.
     */
    private void beginBondDrawing(MolAtom a1, MolAtom a2, Molecule bondMol) {
        Molecule mol = this.getMol();
        MolBond pb = this.piece.getBond(0);
        int atno2 = a2.getAtno();
        // A far atom with atno 0 is measured as element 6.
        if (atno2 == 0) {
            atno2 = 6;
        }
        PointedObject po = this.pntObject;
        // A pointed atom becomes the starting point.
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO)po).getAtom();
            a1.setLocation(a.getLocation());
            this.thisBondlen = mol.getDesiredLength(a.getAtno(), atno2, pb.getType());
        } else {
            this.thisBondlen = mol.getDesiredLength(6, atno2, pb.getType());
        }
        // Arrows are drawn twice as long.
        if (pb.isArrow()) {
            this.thisBondlen *= 2.0;
        }
        if (bondMol == null) {
            bondMol = BondSM.createMolFromBond(pb, a1, a2);
        }
        // curfrag follows the pointer freely, while flyingBondMol will be regularized.
        this.setCurfrag(new MDocument(bondMol));
        // The two fragments must start with the same atoms so their joins can be compared.
        this.flyingBondMol = bondMol.cloneMolecule();
        this.bondrawMode = true;
        this.doBondDrawing();
    }

    /**
     * Moves the free end of curfrag to the pointer and regularizes flyingBondMol: its direction
     * snaps to 15-degree steps (π/12) and its length is fixed. Example: pointer at 40 degrees from
     * the start gives round(40/15) = 3 steps, 45 degrees. Returns whether the pointer moved.
     */
    boolean doBondDrawing() {
        MolAtom a = this.curfrag.getMainMoleculeGraph().getAtom(1);
        a.setLocation(this.getPointerPos());
        MolAtom a1 = this.flyingBondMol.getAtom(0);
        DPoint3 pa = a.getLocation();
        DPoint3 pa1 = a1.getLocation();
        // A pseudo start atom passes its alias to the free end.
        if (a1.isPseudo()) {
            a.setAliasstr(a1.getAliasstr());
        }
        // Both ends are measured in screen space.
        CTransform3D trot = this.painter.getRTransformRef();
        trot.transform(pa);
        trot.transform(pa1);
        double dx = pa.x - pa1.x;
        double dy = pa.y - pa1.y;
        // A pointer exactly on the start gives angle 0.
        double f = dx == 0.0 && dy == 0.0 ? 0.0 : Math.atan2(dy, dx);
        double df = Math.PI / 12;
        boolean isArrow = this.curfrag.getMainMoleculeGraph().getBond(0).isArrow();
        double l = this.thisBondlen;
        // Arrows take the screen length rounded to a multiple of 0.77, at least one: length 2.0
        // gives n = round(2.0/0.77) = 3 and 2.31.
        if (isArrow) {
            l = Math.sqrt(dx * dx + dy * dy);
            double d = 0.77;
            int n = (int)(l / d + 0.5);
            if (n == 0) {
                n = 1;
            }
            l = (double)n * d;
        }
        // Only flyingBondMol's far end is moved; curfrag keeps the free position.
        this.regularize(a1, this.flyingBondMol.getAtom(1), l, Math.round(f / df) * df);
        // Returns true when the pointer moved in x or y since the last event.
        return this.ptrX != this.prevPtrX || this.ptrY != this.prevPtrY;
    }

    /**
     * Finishes bond or chain drawing under the molecule lock. Two joins are compared and the
     * regularized fragment wins when the free one finds nothing or only reattaches its start.
     * Arrows go to endArrowDrawing; otherwise, when the pointer has gone far enough or no drag
     * happened, empty atoms become carbon, attachment points on joined atoms are adjusted and the
     * bond is joined unless it is corrupt or too short. Drawing state is reset afterwards and
     * atomBranchPiece returns as the piece.
     */
    public boolean endBondOrChainDrawing() {
        boolean changed = false;
        double sr = this.stickdst * 1.54;
        double mr = this.mergedst * 1.54;
        Molecule mol = this.getMol();
        Object object = mol.getLock();
        synchronized (object) {
            MoleculeGraph mcf = this.curfrag.getMainMoleculeGraph();
            CTransform3D trot = this.painter.getRTransformRef();
            int jopts = 0;
            // Join options 0 for both candidates.
            MolJoin j = new MolJoin(mol, mcf, sr, mr, this.jointAtom, trot, jopts);
            MolJoin j2 = new MolJoin(mol, this.flyingBondMol, sr, mr, this.jointAtom, trot, jopts);
            MolAtom[] pri = j.getPrimary();
            MolAtom[] pri2 = j2.getPrimary();
            MolAtom[] atoms = mcf.getAtomArray();
            MolAtom a1 = atoms[0];
            MolAtom a2 = atoms[1];
            // Tells whether the far end is a new atom or already in the molecule.
            boolean a2isnew = !mol.contains(a2);
            // The free fragment is replaced when its join is empty or only attaches its own start
            // atom.
            if (pri == null || pri.length == 2 && pri[1] == a1) {
                this.setCurfrag(new MDocument(this.flyingBondMol));
                mcf = this.flyingBondMol;
                j = j2;
                pri = pri2;
            }
            // A third primary atom that MolJoin.canBeBound rejects stops the drawing at once,
            // returning false before the reset below.
            if (pri != null && pri.length > 2 && !MolJoin.canBeBound(pri[2])) {
                return false;
            }
            atoms = mcf.getAtomArray();
            MolBond b = mcf.getBond(0);
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            DPoint3 pa1 = a1.getLocation();
            DPoint3 pa2 = a2.getLocation();
            trot.transform(pa1);
            trot.transform(pa2);
            // Screen length of the bond, compared with the pointer's squared distance from the
            // start below.
            double lscr = pa1.distance(pa2);
            double dx = this.ptrX - pa2.x;
            double dy = this.ptrY - pa2.y;
            double dx1 = this.ptrX - pa1.x;
            double dy1 = this.ptrY - pa1.y;
            double drsq1 = dx1 * dx1 + dy1 * dy1;
            // Primary atoms come in pairs, so half the array length is the number of joins.
            int connections = pri != null ? pri.length / 2 : 0;
            // True when the bond's far end is one of the joined atoms.
            boolean a2isjoin = connections != 0 && (pri[1] == a2 || connections == 2 && pri[3] == a2);
            boolean isArrow = b.isArrow();
            // Arrows never get carbon atoms or bond joins; they become reactions or atom-map
            // links.
            if (isArrow) {
                changed = this.endArrowDrawing(mol, b, connections, pri);
            } else if (drsq1 > 0.25 * lscr || !this.dragged) {
                // No join: both ends become carbon if empty.
                if (connections == 0) {
                    if (a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }
                    if (a2.getAtno() == 0) {
                        a2.setAtno(6);
                        PointedObject po = this.pntObject;
                        // A click close to the start with no atom pointed places the end at 30
                        // degrees: x back by l − l·cos(π/6) and y up by l·sin(π/6); with l 1.54
                        // that is about −0.206 and +0.77.
                        if (drsq1 < sr * sr && !isArrow && (po == null || !(po instanceof AtomPO))) {
                            pa2.x -= lscr - Math.cos(0.5235987755982988) * lscr;
                            pa2.y += Math.sin(0.5235987755982988) * lscr;
                            this.painter.getInvRTransformRef().transform(pa2);
                            a2.setLocation(pa2);
                        }
                    }
                } else {
                    // Ends that do not join keep or become carbon; joined ends take the atom they
                    // merge with.
                    if (pri[1] != a1 && (connections == 1 || pri[3] != a1) && a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }
                    if (!a2isjoin && a2.getAtno() == 0) {
                        a2.setAtno(6);
                    }
                    // Joined document atoms other than the bond's ends lose attachment values 1
                    // and 2, and value 3 drops to 1.
                    for (int i = 0; i < pri.length; ++i) {
                        MolAtom a = pri[i];
                        if (a == a1 || a == a2) continue;
                        int atc = a.getAttach();
                        if (atc == 1 || atc == 2) {
                            a.setAttach(0);
                            continue;
                        }
                        if (atc != 3) continue;
                        a.setAttach(1);
                    }
                }
                // Chain atoms after the first become carbon if empty.
                if (atoms.length > 2) {
                    for (int i = 1; i < atoms.length; ++i) {
                        if (atoms[i].getAtno() != 0) continue;
                        atoms[i].setAtno(6);
                    }
                }
                // A bond listed as corrupt by the join is not added.
                MolBond[] corrupt = j.getCorrupt();
                boolean okay = true;
                if (corrupt != null) {
                    for (int i = 0; i < corrupt.length; ++i) {
                        if (corrupt[i] != b) continue;
                        okay = false;
                        break;
                    }
                }
                // The bond is joined only when it is not corrupt and longer on screen than the
                // stick radius.
                if (okay && lscr > sr) {
                    // Join options 5.
                    int options = 5;
                    MDocument scf = this.join(j, this.curfrag, options);
                    if (scf != null) {
                        this.setCurfrag(scf);
                    }
                    this.restoreNonReactionIfPossible();
                    for (int i = 0; i < atoms.length; ++i) {
                        atoms[i].valenceCheck();
                    }
                    // A free start atom at z 0 takes the z of a joined far end.
                    if (!j.isJoin(a1) && a1.getZ() == 0.0 && j.isJoin(a2)) {
                        a1.setZ(a2.getZ());
                    }
                    // Joined document atoms, other than the bond ends and atoms of the fragment,
                    // have their implicit hydrogens cleared before the valence check.
                    if (pri != null) {
                        for (int i = 0; i < pri.length; ++i) {
                            MolAtom a = pri[i];
                            if (a == a1 || a == a2 || a.getParent() == mcf) continue;
                            a.setImplicitHcount(0);
                            a.valenceCheck();
                        }
                    }
                    // S-groups cut by the new bond are ungrouped.
                    this.ungroupSgroupOf(b);
                    changed = true;
                }
            }
            // A 3D view promotes the molecule to 3D.
            if (mol.getDim() < 3 && this.isTransform3D()) {
                mol.setDim(3);
            }
        }
        if (changed) {
            this.historize();
        }
        // Pointing, fragment, join and drawing mode are reset whether or not anything changed.
        this.pntAB(false);
        this.clearCurfrag();
        this.curfragJoin = null;
        this.setPntbond(null);
        this.bondrawMode = false;
        // An atom template that started the bond becomes the piece again, at the pointer.
        if (this.atomBranchPiece != null) {
            this.atomBranchPiece.moveTo(this.getPointerPos());
            this.setPiece0(this.atomBranchPiece, null);
            this.atomBranchPiece = null;
        }
        return changed;
    }

    /**
     * A chain starts as a single bond with flags 1 and length 1.54, from the pointed atom's
     * position if any.
     */
    void beginChainDrawing(MolAtom a1) {
        this.getMol();
        PointedObject po = this.pntObject;
        MolAtom a2 = (MolAtom)a1.clone();
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO)po).getAtom();
            a1.setLocation(a.getLocation());
        }
        // Fixed chain step length.
        this.thisBondlen = 1.54;
        // The second atom is a clone of the first, so it starts with the same element.
        Molecule chainMol = BondSM.createBondMol(1, a1, a2);
        this.setCurfrag(new MDocument(chainMol));
        this.flyingBondMol = chainMol.cloneMolecule();
        this.bondrawMode = true;
        this.doChainDrawing();
    }

    /**
     * ChainSM.regenerateChain rebuilds the chain toward the pointer. With the same atom count only
     * positions are copied into flyingBondMol; with a different count it is cloned again. Returns
     * whether the pointer moved.
     */
    boolean doChainDrawing() {
        DPoint3 p = this.getPointerPos();
        Molecule chainMol = (Molecule)this.curfrag.getMainMoleculeGraph();
        int n = chainMol.getAtomCount();
        CTransform3D trot = this.painter.getRTransformRef();
        CTransform3D tinvrot = this.painter.getInvRTransformRef();
        // Uses the view rotation and its inverse so the chain is laid out on screen.
        ChainSM.regenerateChain(chainMol, p, trot, tinvrot);
        // Copying positions keeps the clone's atom objects, which the joins refer to.
        if (chainMol.getAtomCount() == n) {
            for (int i = 0; i < n; ++i) {
                DPoint3 pi = chainMol.getAtom(i).getLocation();
                this.flyingBondMol.getAtom(i).setLocation(pi);
            }
        } else {
            this.flyingBondMol = chainMol.cloneMolecule();
        }
        return this.ptrX != this.prevPtrX || this.ptrY != this.prevPtrY;
    }

    /**
     * Turns the document molecule into a reaction around the arrow's end points, or rebuilds an
     * existing reaction's structures around them. Two branches read the arrow type from the sketch
     * mode, which must then be an ArrowSM. Always returns 2.
     */
    public int endArrowDrawing(MRArrow polyline, DPoint3 startPoint, DPoint3 endPoint) {
        MoleculeGraph mol = this.getDocument().getMainMoleculeGraph();
        RxnMolecule rxmol = null;
        DPoint3[] pos = new DPoint3[]{startPoint, endPoint};
        // An R-group molecule gets the reaction as its root; a plain molecule is replaced in the
        // document.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
                rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
            } else {
                if (mol instanceof RgMolecule) {
                    mol = ((RgMolecule)mol).getRoot();
                }
                rxmol = RxnMolecule.createReaction(mol, pos);
                rxmol.setReactionArrow(polyline);
                rgmol.setRoot(rxmol);
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
            int type = ((ArrowSM)this.sketchMode).getType();
            rxmol.rebuildStructures(pos, type);
        } else {
            rxmol = RxnMolecule.createReaction(mol, pos);
            rxmol.setReactionArrow(polyline);
            rxmol.setReactionArrowType(((ArrowSM)this.sketchMode).getType());
            this.document.setMainMoleculeGraph(rxmol);
        }
        // The constant 2 is returned on every path.
        return 2;
    }

  /**
   * An arrow joined at both ends gives the two joined atoms one atom-map number, reusing the first
   * atom's map or a free one. An unjoined arrow creates or rebuilds the reaction using the arrow's
   * bond type. One join changes nothing.
   */
  private boolean endArrowDrawing(Molecule mol, MolBond b, int connections, MolAtom[] pri) {
    boolean changed = false;

    // Two joins: pri[0] and pri[2] are the atoms linked by the arrow.
    if (connections == 2) {
      int aamap = pri[0].getAtomMap();

      // A map of 0 means unmapped, so a free number is taken.
      if (aamap == 0) {
        aamap = findFreeAtomMap();
      }
      pri[0].setAtomMap(aamap);
      pri[2].setAtomMap(aamap);
      changed = true;
    } else if (connections == 0) {
      // No join: the arrow defines the reaction's reactant and product sides.
      RxnMolecule rxmol = null;
      DPoint3[] arw = new DPoint3[2];

      arw[0] = b.getAtom1().getLocation();
      arw[1] = b.getAtom2().getLocation();

      int btype = b.getType();

      if (mol instanceof RgMolecule) {
        // reaction in an R-group molecule: the reaction becomes its root
        RgMolecule rgmol = (RgMolecule) mol;
        Molecule m = rgmol.getRoot();

        if (m instanceof RxnMolecule) {
          rxmol = (RxnMolecule) m;
          rxmol.rebuildStructures(arw, btype);
        } else {
          rxmol = RxnMolecule.createReaction(m, arw, btype);
          rgmol.setRoot(rxmol);
        }
        changed = true;
      } else {
        if (mol instanceof RxnMolecule) {
          rxmol = (RxnMolecule) mol;
          rxmol.rebuildStructures(arw, btype);
        } else {
          rxmol = RxnMolecule.createReaction(mol, arw, btype);
          document.setMainMoleculeGraph(rxmol);
        }
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Only in 2D. Front asks whether any later bond in the union crosses it, back whether any
   * earlier one does.
   */
  public boolean canArrangeCrossingBond(MolBond b, int how) {
    if (getMolDim() == 2) {
      MoleculeGraph m = getMol().getGraphUnion();

      // The bond's own index is excluded from both ranges.
      if (how == ARRANGE_FRONT) {
        return hasCrossing(b, m, m.indexOf(b) + 1, m.getBondCount());
      } else if (how == ARRANGE_BACK) {
        return hasCrossing(b, m, 0, m.indexOf(b));
      }
    }
    return false;
  }

  /**
   * True at the first bond in [start, end) that MolPainter.crossing reports as crossing b.
   */
  private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
    m.getBondCount();

    for (int i = start; i < end; i++) {
      MolBond bb = m.getBond(i);
      DPoint3 p = MolPainter.crossing(m, b, bb);

      if (p != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the bond to the end (front) or start (back) of the molecule's edge array and re-sorts
   * the edges to that order. Example: edges [a,b,c,d] with b to the front gives [a,c,d,b]; to the
   * back gives [b,a,c,d]. Historizes afterwards.
   */
  public void arrangeCrossingBond(MolBond bond, int how) {
    Molecule mol = getMol();
    MoleculeGraph umol = mol.getGraphUnion();
    int index = umol.indexOf(bond);
    umol.getBond(index);
    // The index from the graph union is applied to the molecule's own edge array.
    CEdge[] edges = mol.getEdgeArray();

    CEdge tmp = edges[index];

    // Front shifts the later edges down one slot; back shifts the earlier ones up one.
    if (how == ARRANGE_FRONT) {
      System.arraycopy(edges, index + 1, edges, index, edges.length - index - 1);
      edges[edges.length - 1] = tmp;
    } else if (how == ARRANGE_BACK) {
      System.arraycopy(edges, 0, edges, 1, index);
      edges[0] = tmp;
    }
    mol.sortEdgesAccordingTo(edges);
    historize();
  }

  /**
   * Updates the pointed object according to the current pointer location.
   * @param sel whether the selection may be rotated or moved
   * @return true if anything pointed has changed
   */
  boolean pntAB(boolean sel) {
    // Pointing priority: atom, bond, atom pair, graphical object, S-group. The pick radius is
    // stickdst × 1.54.
    Molecule mol = getMol();
    double sr = stickdst * 1.54;
    boolean dirty = false;

    synchronized (mol.getLock()) {
      // Snapshot of prior state; any difference at the end marks the result dirty.
      boolean rc = canRotCurfrag;
      boolean mc = canMovCurfrag;
      double rf = rotateZPhi;
      double cfr = curfragR;
      double rox = rotO.x;
      double roy = rotO.y;
      double roz = rotO.z;
      PointedObject prevObject = pntObject;
      // pntSgroups must be non-null here.
      int nPrevSgroups = pntSgroups.length;

      setPointedObject(null);
      document.unhighlightAll();

      MObject pobj = null;
      MObject parent_pobj = null;
      MolAtom patom = null;
      MolBond pbond = null;
      MolAtom[] p2atoms = null;
      Sgroup psgroup = null;

      // Move and rotate flags are recomputed on every call.
      canMovCurfrag = false;
      canRotCurfrag = false;

      // An arrow piece is never pointed at bonds or pairs.
      MolBond bondPiece = piece != null && piece.isBond() ? piece.getBond(0) : null;
      boolean isArrow = bondPiece != null && bondPiece.isArrow();
      SelectUtil selectUtil = sketchMode.getSelectUtil();

      // Searching happens only in moveMode 0 while no rubber-band selection is in progress.
      if (moveMode == 0 && (selectUtil == null || !selectUtil.isSelecting())) {
        CTransform3D trot = painter.getRTransformRef();
        MolAtom patom_nl = null;

        // patom uses flag true and patom_nl flag false; a patom_nl hit skips bond, pair and
        // selection-move checks.
        if (sketchMode.canPointToAtom()) {
          MolAtom[] pa = sketchMode.getPointableAtoms(mol);
          patom = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
          patom_nl = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot);
        }
        // Bonds are searched only when no atom was found.
        if (patom_nl == null && !isArrow) {
          if (patom == null && sketchMode.canPointToBond()) {
            MolBond[] pb = sketchMode.getPointableBonds(mol);
            pbond = MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot);
          }
          // Atom pairs are tried whenever no bond was found.
          if (pbond == null && sketchMode.canPointToAtomPair()) {
            MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
            double c2 = sketchMode.getPointedAtomPairMinDstRatio2();
            MolAtom[] a2 = MolJoin.findNearAtomPair(pp, ptrX, ptrY, sr, c2, trot);

            // A found pair replaces a pointed atom; with no pointed atom the pair result is taken
            // even when it is null.
            if (patom == null || patom != null && a2 != null) {
              patom = null;
              p2atoms = a2;
            }
          }
          // With nothing pointed and no drag, the selection's center decides whether the pointer
          // moves or rotates it.
          if (patom == null && sel && !dragged) {
            Object[] g = calcRotGeom(selectionDoc);

            // A spread value is needed, so a single-point selection is never moved or rotated this
            // way.
            if (g != null && g.length == 2) {
              rotateZPhi = 0.0;
              if (g[0] instanceof DPoint3) {
                DPoint3 p = (DPoint3) g[0];
                rotO.x = p.x;
                rotO.y = p.y;
                rotO.z = p.z;
                jointAtom = null;
              } else if (g[0] instanceof MolAtom) {
                MolAtom p = (MolAtom) g[0];
                rotO.x = p.getX();
                rotO.y = p.getY();
                rotO.z = p.getZ();
                jointAtom = p;
              }

              // The pointer's distance from rotO is compared with g[1]: below half of it moves,
              // below g[1] rotates. Example: g[1] 40 gives move under 20, rotate from 20 up to 40,
              // nothing from 40 on.
              double dx = ptrX - rotO.x;
              double dy = ptrY - rotO.y;
              double rsq = Math.sqrt(dx * dx + dy * dy);
              double Rsq = (Double) g[1];

              curfragR = Math.sqrt(Rsq);
              // A single selected text box is never moved or rotated this way.
              if (getTheSelectedMTextBox() == null) {
                // inner area moves, outer ring rotates the selection
                canMovCurfrag = rsq < 0.5 * Rsq;
                canRotCurfrag = rsq < Rsq && !canMovCurfrag;
              }
              // Moving or rotating overrides a pointed bond or pair.
              if (canRotCurfrag || canMovCurfrag) {
                pbond = null;
                p2atoms = null;
              }
            }
          }
        }

        // Graphical objects are pointed only when nothing is focused or the focus is selected.
        MObject focus = document.getFocus();

        if (sketchMode.canPointToMObject() && (focus == null || focus.isSelected())) {
          double[] dist = new double[1];

          // dist[0] of exactly 0 skips the object.
          if ((pobj = findObjectAt(ptrX, ptrY, dist)) != null && dist[0] != 0.0) {
            MObject o = findPointAt(pobj, ptrX, ptrY);

            // A transformable point of the object within range is pointed instead, its parent kept
            // for highlighting.
            if (o != null && o.isTransformable()) {
              parent_pobj = pobj;
              pobj = o;
            }
            dirty = true;
          }
        }
        // S-groups are pointed only when the selection is not being moved or rotated.
        if (sketchMode.canPointToSgroup() && !canRotCurfrag && !canMovCurfrag) {
          psgroup = findSgroupAt(ptrX, ptrY);
        }
      }
      // The joint atom survives only during rotation.
      if (!canRotCurfrag && moveMode != 2) {
        jointAtom = null;
      }

      PointedObject po = null;

      // Creates the pointed-object wrapper by the priority order above.
      if (patom != null) {
        po = new AtomPO(patom);
      } else if (pbond != null) {
        po = new BondPO(pbond);
      } else if (p2atoms != null) {
        po = new AtomPairPO(p2atoms, sketchMode.getAtomPairLocationWeights());
      } else if (pobj != null) {
        po = createMObjectPO(pobj);
        document.highlight(pobj);
        // A reaction arrow's midpoint points at the whole arrow; the parent is highlighted either
        // way.
        if (parent_pobj != null) {
          if (isReactionArrowMidPoint(pobj)) {
            po = createMObjectPO(parent_pobj);
          }
          document.highlight(parent_pobj);
        }
      } else if (psgroup != null) {
        po = new SgroupPO(psgroup);
        if (isDataSgroupLabelPointed) {
          ((SgroupPO) po).isDataLabelPointed = true;
        }
      }

      // Dirty when the pointed object, the S-group count or any rotate or move value differs from
      // the snapshot.
      if (prevObject == null && po != null
          || prevObject != null && (po == null || prevObject.getContainedObject() != po.getContainedObject())
          || nPrevSgroups != pntSgroups.length || rc != canRotCurfrag || mc != canMovCurfrag
          || rf != rotateZPhi || rox != rotO.x || roy != rotO.y || roz != rotO.z || cfr != curfragR) {
        dirty = true;
      }
      // Only a pointed bond updates the pointed-bond state; anything else clears it.
      setPointedObject(po);
      setPntbond(po != null && po instanceof BondPO ? pbond : null);
    }
    return dirty;
  }

  private MObjectPO createMObjectPO(MObject mo) {
    return new MObjectPO(mo);
  }

  /**
   * Sets a free atom map on the first atom of the piece, of its original
   * object and of the sketch mode's atom.
   */
  public void setFreePieceMap() {
    // Gives the piece's first atom, its template's first atom and the sketch mode's atom the same
    // free map number; the mode must be an AtomSM and the template must be set.
    int map = findFreeAtomMap();
    piece.getAtom(0).setAtomMap(map);
    pieceOriginalObject.getAtom(0).setAtomMap(map);
    ((AtomSM) sketchMode).getAtom().setAtomMap(map);
  }

  /**
   * Finds an unused atom map
   * @return next free atom map
   */
  public int findFreeAtomMap() {
    // Counts map numbers in use and returns the smallest positive one unused; 0 if 1 to 1023 are
    // all taken. Example: maps {1,2,4} give 3. Map values must be below 1024.
    Molecule mol = getMol();
    MoleculeGraph umol = mol.getGraphUnion();

    // The counter array is shared, so it is cleared before each count.
    for (int i = 0; i < atomAtomMaps.length; i++) {
      atomAtomMaps[i] = 0;
    }

    // Map 0 is counted too but never returned.
    for (int i = 0; i < umol.getAtomCount(); i++) {
      MolAtom a = umol.getAtom(i);
      atomAtomMaps[a.getAtomMap()]++;
    }

    // Starts at 1, so 0 is only returned when every slot is used.
    for (int i = 1; i < atomAtomMaps.length; i++) {
      if (atomAtomMaps[i] == 0) {
        return i;
      }
    }
    return 0;
  }

  public MTextBox getFocusedMTextBox() {
    MObject mo = document.getFocus();
    if (mo != null && mo instanceof MTextBox) {
      return (MTextBox) mo;
    }
    return null;
  }
  
  /**
   * Finds object nearest to the mouse.
   * @param x document coordinate system
   * @param y document coordinate system
   * @param dist will store the distance of the object found.
   * @return the object found, or null
   */
  public MObject findObjectAt(double x, double y, double[] dist) {
    // Scans connected objects from last to first within the stick radius. The closest object that
    // is not the dragged one, nor one containing it, wins over the dragged one; dist gets the
    // overall minimum distance, or Double.MAX_VALUE when nothing is in range.
    MDocument doc = getDocument();
    MObject dragged = doc.getDraggedObject();
    MObject closest = null;
    MObject closestNonDragged = null;
    double dmin = Double.MAX_VALUE;
    double dminNonDragged = Double.MAX_VALUE;
    CTransform3D trot = painter.getRTransformRef();

    // Backward scan with strict comparisons, so on equal distance the higher-index object wins.
    for (int i = doc.getConnectedObjectCount() - 1; i >= 0; i--) {
      MObject o = doc.getConnectedObject(i);

      double d = o.distanceFrom(x, y, trot);

      // Objects beyond the pick radius are never taken.
      if (d < dmin && d < stickdst * 1.54) {
        dmin = d;
        closest = o;
        if (doc.getDraggedObject() != o) {
          closestNonDragged = o;
        }
      }
      // check also if the pointer surrounding cuts any other
      // objects, to pick another object than the one dragged along
      if (dragged != null && o != dragged && ! dragged.isChildOf(o) && d < dminNonDragged
          && d < stickdst * 1.54) {
        dminNonDragged = d;
        closestNonDragged = o;
      }
    }
    // The reported distance is that of the closest object, even when a non-dragged one is
    // returned.
    if (dist != null) {
      dist[0] = dmin;
    }
    // A non-dragged object is preferred whenever one was found.
    return closestNonDragged != null ? closestNonDragged : closest;
  }

  /**
   * The last document object that o is a child of, or o itself when none contains it.
   */
  public MObject getContainerMObject(MObject o) {
    MDocument doc = getDocument();

    for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
      MObject p = doc.getObject(i);
      if (o.isChildOf(p)) {
        return p;
      }
    }
    return o;
  }

  /**
   * Ungroups the S-group of the specified atom if the smallest S-group
   * containing it is of type 1.
   * @return <code>true</code> if S-groups were ungrouped,
   * <code>false</code> otherwise.
   */
  public boolean ungroupSgroupOfAPO(MolAtom a, boolean ungroupMC) {
    // Only an atom whose smallest S-group has type 1 is ungrouped.
    CGraph parent = a.getParent();
    if (parent instanceof Molecule) {
      Molecule mol = (Molecule) parent;
      Sgroup sg = mol.findSmallestSgroupContaining(a);
      if (sg != null && sg.getType() == 1) {
        return ungroupSgroupOf(a, ungroupMC);
      }
    }
    return false;
  }

  /**
   * If ungroupMC parameter is true the multi-center Sgroup containing the
   * atom is ungrouped as well.
   * @return <code>true</code> if removable Sgroups were found,
   * <code>false</code> otherwise
   */
  public boolean ungroupSgroupOf(MolAtom a, boolean ungroupMC) {
    // Removable S-groups found by MolJoin are ungrouped, plus the containing multicenter group
    // when ungroupMC is true; then pointed S-group references to removed groups are dropped.
    Molecule mol = getMol();

    // null means no removable S-groups, which is also the false return.
    Sgroup[] removableSgroups = MolJoin.getRemovableSgroups(a, mol);
    if (removableSgroups != null) {
      MolJoin.ungroupSgroupOf(mol, removableSgroups);
    }

    // The multicenter group is ungrouped only with ungroupMC.
    Sgroup sg = mol.findContainingMulticenterSgroup(a);
    if (sg != null && ungroupMC) {
      mol.ungroupSgroup(sg);
    }
    // Clears pointers to S-groups that no longer exist.
    removeUngroupedSgroups();
    return (removableSgroups != null);
  }

  public void ungroupSgroupOf(MolBond b) {
    MolJoin.ungroupSgroupOf(b, getMol());
    removeUngroupedSgroups();
  }

  private void removeUngroupedSgroups() {
    Molecule mol = getMol();
    // A pointed S-group that is no longer in the molecule is unpointed.
    PointedObject po = pntObject;

    if (po != null && po instanceof SgroupPO) {
      Sgroup sg = ((SgroupPO) po).getSgroup();
      if (mol.indexOf(sg) < 0) {
        pntObject = null;
      }
    }

    List<Sgroup> v = new ArrayList<>();

    // Keeps only pointed S-groups still in the molecule, in their order.
    for (int i = 0; i < pntSgroups.length; i++) {
      if (mol.indexOf(pntSgroups[i]) >= 0) {
        v.add(pntSgroups[i]);
      }
    }
    pntSgroups = new Sgroup[v.size()];
    v.toArray(pntSgroups);
  }

  /**
   * Finds the point reference of an object that is closest to the given
   * location, within the stick distance.
   * @param o the parent object of the point
   * @param x doc coords
   * @param y doc coords
   */
  MPoint findPointAt(MObject o, double x, double y) {
    // Closest point reference within the stick radius, compared squared; among equal distances the
    // first one wins.
    double dmaxsq = stickdst * 1.54;

    dmaxsq *= dmaxsq;

    MPoint q = null;
    CTransform3D trot = painter.getRTransformRef();

    // Point references are taken through the view rotation.
    for (int i = 0; i < o.getPointRefCount(); i++) {
      MPoint p = o.getPointRef(i, trot);
      DPoint3 pp = p.getLocation(trot);
      double dx = pp.x - x;
      double dy = pp.y - y;

      double dsq = dx * dx + dy * dy;
      // Each hit narrows the search radius to its own distance.
      if (dsq < dmaxsq) {
        q = p;
        dmaxsq = dsq;
      }
    }
    return q;
  }

  /**
   * Returns the pointed Sgroup, if any.
   * If there are more than 1 Sgroups pointed the one with the smallest area is returned
   * @param   x mouse x
   * @param   y mouse y
   */
  private Sgroup findSgroupAt(double x, double y) {
    // Each visible S-group is tested with a screen box around its atoms grown by the stick radius;
    // a hit adds it to pntSgroups and the smallest box area wins. A pointed data label makes its
    // group win with area 0.
    isDataSgroupLabelPointed = false;
    Molecule mol = getMol();
    double smallestarea = Double.MAX_VALUE;
    Sgroup smallest = null;

    // Cleared on each call so pntSgroups reflects only this position.
    pntSgroupsV.clear();

    synchronized (mol.getLock()) {
      DPoint3 p = new DPoint3();
      CTransform3D trot = painter.getRTransformRef();

      for (int i = 0; i < mol.getSgroupCount(); i++) {
        Sgroup sg = mol.getSgroup(i);

        // Invisible groups are never pointed.
        if (! sg.isVisible()) {
          continue;
        }
        // Superatom groups whose super atom is in the molecule are skipped.
        if (sg instanceof SuperatomSgroup) {
          SuperatomSgroup supsg = (SuperatomSgroup) sg;

          if (mol.contains(supsg.getSuperAtom())) {
            continue;
          }
        }

        // Data Sgroup label checking
        if (sg instanceof DataSgroup) {
          // A label hit sets area 0, which no box can beat; a later label hit replaces it. The
          // same group can be added twice when its box also contains the pointer.
          DataSgroup dsg = (DataSgroup) sg;
          if (isInDataSgroupLabel(dsg, x, y)) {
            smallestarea = 0.0;
            smallest = sg;
            pntSgroupsV.add(sg);
            isDataSgroupLabelPointed = true;
          }
        }

        // Screen bounding box of the group's atoms.
        double minxi = Double.MAX_VALUE;
        double minyi = Double.MAX_VALUE;
        double maxxi = -Double.MAX_VALUE;
        double maxyi = -Double.MAX_VALUE;

        for (int j = 0; j < sg.getAtomCount(); j++) {
          MolAtom a = sg.getAtom(j);

          a.getLocation(p);
          trot.transform(p);

          if (p.x < minxi) {
            minxi = p.x;
          }
          if (p.y < minyi) {
            minyi = p.y;
          }
          if (p.x > maxxi) {
            maxxi = p.x;
          }
          if (p.y > maxyi) {
            maxyi = p.y;
          }
        }

        // Box grown by the pick radius on every side.
        double d = stickdst * 1.54;

        minxi -= d;
        minyi -= d;
        maxxi += d;
        maxyi += d;

        // Strict inequalities: a pointer exactly on the edge misses.
        if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
          pntSgroupsV.add(sg);
          double area = (maxxi - minxi) * (maxyi - minyi);

          if (area < smallestarea) {
            smallestarea = area;
            smallest = sg;
          }
        }
      }

      pntSgroups = new Sgroup[pntSgroupsV.size()];
      pntSgroupsV.toArray(pntSgroups);
      // Sorted with mode 2 before being stored.
      Sgroup.sort(pntSgroups, 2);
    }
    return smallest;
  }

  /**
   * Checks if the mouse tip is within the area of a "dataSgroup" label
   * @param dsg the DataSgroup to be checked
   * @param x mouse x
   * @param y mouse y
   */
  public boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {
    // Detached labels are tested at their absolute position, attached ones at each atom of the
    // group.
    DPoint3 p = new DPoint3();
    boolean isInDsgLabel = false;
    Rectangle labelBounds = MolPainter.getDataLabelBounds(dsg, painter.getNormalFontMetrics());
    // The label bounds come from the painter's normal font metrics.
    if (dsg.isDataDetached()) {
      p = dsg.getAbsoluteXY();
      if(isInThisDataSgroupLabel(p, labelBounds, x, y)) {
        isInDsgLabel = true;
      }
    } else {
      // data is attached to atom set
      for (int j=0; j< dsg.getAtomCount(); j++) {
        MolAtom atom = dsg.getAtom(j);
        atom.getLocation(p);
        if(isInThisDataSgroupLabel(p, labelBounds, x, y)) {
          isInDsgLabel = true;
        }
      }
    }
    return isInDsgLabel;
  }

  private boolean isInThisDataSgroupLabel(DPoint3 p, 
          Rectangle labelBounds, double x, double y) {
    // p is transformed in place to screen space.
    CTransform3D trot = painter.getRTransformRef();
    trot.transform(p);
    // Label bounds in font pixels are converted by dividing by scale/1.54. Example: scale 30.8
    // gives 20, so a label of x 0 and width 40 covers p.x to p.x+2.
    double scale = painter.getScale()/1.54;
    DPoint3 p1 = new DPoint3(p.x+labelBounds.x/scale,
            p.y-labelBounds.y/scale, 0);
    double p2x = p.x+(labelBounds.x+labelBounds.width)/scale;
    double p2y = p.y-(labelBounds.y+labelBounds.height)/scale;
    DPoint3 p2 = new DPoint3(p2x, p2y, 0);
    // y runs upward from p, so p2.y is below p1.y and the test is open on all sides.
    boolean insideLabel = (p1.x<x && x<p2.x) && (p2.y<y && y<p1.y);
    return insideLabel;
  }


  /**
   * Replaces a bond with a newly created one with the same end points,
   * but with the given flags.
   * @param oldb  the bond to replace
   * @param flags the bond flags
   * @return the new created bond
   */
  public MolBond setBondFlags(MolBond oldb, int flags) {
    // A new bond object replaces the old one in both molecule and selection; references to oldb no
    // longer belong to either graph.
    MolAtom a1 = oldb.getAtom1();
    MolAtom a2 = oldb.getAtom2();
    MolBond b = new MolBond(a1, a2, flags);

    Molecule mol = getMol();
    SelectionMolecule sel = getSelectionMolecule();

    // Both replacements keep the bond's position in each edge list.
    mol.replaceEdge(oldb, b);
    sel.replaceEdge(oldb, b);
    return b;
  }

  /**
   * Moves a2 to distance l from a1 in direction phi, measured in the
   * rotated view.
   */
  private void regularize(MolAtom a1, MolAtom a2, double l, double phi) {
    // Moves a2 to distance l from a1 in direction phi, both measured on screen.
    DPoint3 pa1 = a1.getLocation();
    painter.getRTransformRef().transform(pa1);
    DPoint3 pa2 = new DPoint3(pa1.x + l * Math.cos(phi), pa1.y + l * Math.sin(phi), pa1.z);
    // The target is mapped back to molecule space before being set.
    painter.getInvRTransformRef().transform(pa2);
    a2.setLocation(pa2);
  }

    /**
     * Restores a single molecule from a single-step reaction by fusing its
     * products, agents and reactants; multi-step reactions are rebuilt.
     */
    public void restoreMolFromReaction() {
        // Products are fused first, then agents, then reactants; the fused result is cloned before
        // it becomes the root or main graph.
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            if (rxmol.isSingleStepReaction()) {
                Molecule m = new Molecule();
                // properties() is called on the reaction before fusing.
                rxmol.properties();
                for (int i = 0; i < rxmol.getProductCount(); i++) {
                    m.fuse(rxmol.getProduct(i));
                }
                for (int i = 0; i < rxmol.getAgentCount(); i++) {
                    m.fuse(rxmol.getAgent(i));
                }
                for (int i = 0; i < rxmol.getReactantCount(); i++) {
                    m.fuse(rxmol.getReactant(i));
                }
                // The clone is used so the new molecule does not share structure with the
                // reaction's components.
                m = m.cloneMolecule();
                if(rgmol!=null) {
                    rgmol.setRoot(m);
                } else {
                    document.setMainMoleculeGraph(m);
                }
            } else {
                rxmol.rebuildStructures();
            }
           
        }

    }

    /**
     * Only single-step reactions are simplified; multi-step ones are left unchanged.
     */
    public void simplifyToMolecule() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            // The result replaces the R-group root or the document's main graph.
            if (rxmol.isSingleStepReaction()) {
                Molecule m = rxmol.simplifyToMolecule();
                if(rgmol!=null) {
                    rgmol.setRoot(m);
                } else {
                    document.setMainMoleculeGraph(m);
                }
            }
        }

    }

    /**
     * Restores a molecule from a single-step reaction; but
     * only if the reaction has no reactants, products,
     * agents or arrow, i.e., contains no reaction information.
     * This action merges the separate valid molecules
     * of mega-reactions (reactions that consist of multiple
     * reaction steps) into a single independent molecular structure;
     * irrespective of whether they contain reaction information.
     */
    public void restoreNonReactionIfPossible() {
        // Only acts on reactions. A single-step reaction with no reactants, products, agents or
        // arrow becomes a plain molecule; a multi-step reaction that has only one step fuses all
        // its fragments.
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            // Both reaction branches put the result in the R-group root or the document's main
            // graph.
            if (rxmol.isSingleStepReaction()) {
                if (rxmol.getReactantCount() == 0 &&
                        rxmol.getProductCount() == 0 &&
                        rxmol.getAgentCount() == 0 &&
                        rxmol.getReactionArrow(false) == null) {
                    Molecule m = rxmol.simplifyToMolecule();
                    if (rgmol != null) {
                        rgmol.setRoot(m);
                    } else {
                        document.setMainMoleculeGraph(m);
                    }
                }
            } else {
                // A step list of size one becomes a single molecule, whatever the fragments hold.
                if (rxmol.getReactionSteps().size() == 1) {
                    Molecule m = new Molecule();
                    ArrayList frags = rxmol.getAllFragments();
                    Iterator fIter = frags.iterator();
                    while (fIter.hasNext()) {
                        m.fuse((CGraph) fIter.next());
                    }
                    if (rgmol != null) {
                        rgmol.setRoot(m);
                    } else {
                        document.setMainMoleculeGraph(m);
                    }
                }
            }
        }
    }

    /**
     * Sets both the internal and displayed transformations to identity.
     */
    public void setIdentityTransform() {
        // Painter view and the shared scratch transform are both reset.
        getPainter().setIdentityTransform();
        transformMatrix.setIdentity();
    }



    /**
     * Rebuilds a selection from atom flags; bonds are added through selectNode when both ends are
     * flagged.
     */
    static SelectionMolecule createSelectionMol(MoleculeGraph m) {

        // The graph union is used so R-group members are included.
        if (m instanceof Molecule) {
            m = ((Molecule) m).getGraphUnion();
        }

        SelectionMolecule sel = new SelectionMolecule();
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if (a.isSelected()) {
                selectNode(a, sel);
            }
        }
        return sel;
    }


    /**
     * Selection document built from the flags of the document's main graph.
     */
    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule smol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(smol);
    }

    /**
     * Off-diagonal terms that mix z with x or y mean the view is rotated out of the screen plane.
     */
    public boolean isTransform3D() {
        CTransform3D t = getPainter().getRTransformRef();
        return (t.m02 != 0.0 || t.m12 != 0.0 || t.m20 != 0.0 || t.m21 != 0.0);
    }




    /**
     * 200 slots hold 100 x,y pointer pairs; 1024 map counters.
     */
    private void initTransient() {
        ptrHistLen = 0;
        ptrHist = new double[200];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new ArrayList<Sgroup>();
    }

    /**
     * Default fields are read first, then transient state is rebuilt.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {

        in.defaultReadObject();

        // The flag is raised only while transient state is rebuilt.
        deserializing = true;
        initTransient();
        deserializing = false;
    }

    /**
     * Creates a link node from the three atoms involved (two outer atoms and
     * the aggregated atom). The outer atoms are those of the selection, but the
     * aggregated atom is one of the three atoms involved - namely, the one that
     * is bound to the other two. In case more than three atoms are selected,
     * only the mentioned three atoms are taken into account.
     *
     * @param index The aggregated atom; if -1, the selection is taken into account.
     * @param cmd The command representing the given action.
     * @param val The value of MinOccur when cmd is equal to 27,
     * and MaxOccur when cmd is equal to 28. Otherwise it has no effect.
     */
    public void createLinkNode(int cmd, int index, int val) {
        // With index -1 the middle selected atom is the link atom and up to two other selected
        // atoms give its outer ligand indices. With an explicit index and at least two bonds,
        // default outers are set instead; otherwise the configuration is validated and
        // IllegalArgumentException is thrown when isValidLinkNode rejects it.
        MolAtom linkAtom = null;
        MoleculeGraph umol = getMol().getGraphUnion();
        int linkAtomIdx = index;
        int[] outers = new int[]{-1, -1};
        boolean defaultOuters = false;
        int min = 1;
        int max = 1;
        // Selection-based call: the middle atom is the one bound to every other selected atom.
        if (index == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            linkAtom = getMiddleSelectionAtom();

            linkAtomIdx = umol.indexOf(linkAtom);
            // at most two outer atoms are taken, further selected atoms are ignored
            for (int i = 0, k = 0; i < selectionMol.getAtomCount() && k < 2;
                    i++) {
                // Outer atoms are stored as ligand indices of the link atom.
                MolAtom atom = selectionMol.getAtom(i);
                if (atom != linkAtom) {
                    // Outer atoms are recorded in selection order.
                    outers[k] = linkAtom.getLigandIndex(atom);
                    k++;
                }
            }
        } else {
            defaultOuters = true;
            linkAtom = umol.getAtom(index);
        }

        // MINREP keeps the current maximum, MAXREP the current minimum.
        switch (cmd) {
            case ATOM_LINKNODE_MINREP: {
                max = linkAtom.getMaxRepetitions();
                min = val;
                break;
            }
            case ATOM_LINKNODE_MAXREP: {
                max = val;
                min = linkAtom.getMinRepetitions();
                break;
            }
        }

        boolean changed = false;
        // With an explicit index, outers are chosen by the molecule rather than validated.
        if (linkAtom != null && defaultOuters && linkAtom.getBondCount() >= 2) {
            umol.setLinkNodeDefaultOuters(linkAtom);
            changed = true;
        } else {
            // outers left at -1 are passed to the check as they are.
            if (!umol.isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
                throw new IllegalArgumentException(
                        "Link node cannot be created from the specified configuration!");
            }
            // Each outer atom is written only when it differs.
            if (linkAtom != null &&
                    linkAtom.getLinkNodeOuterAtom(0) != outers[0]) {
                linkAtom.setLinkNodeOuterAtom(0, outers[0]);
                changed = true;
            }

            if (linkAtom != null &&
                    linkAtom.getLinkNodeOuterAtom(1) != outers[1]) {
                linkAtom.setLinkNodeOuterAtom(1, outers[1]);
                changed = true;
            }
        }

        // Each repetition count is compared with val, not with the new value. Example: MINREP with
        // val 2 on an atom with min 1 and max 3 rewrites max to 3 (unchanged) and sets min to 2,
        // both counted as changes.
        if (linkAtom != null && linkAtom.getMaxRepetitions() != val) {
            linkAtom.setMaxRepetitions(max);
            changed = true;
        }
        if (linkAtom != null && linkAtom.getMinRepetitions() != val) {
            linkAtom.setMinRepetitions(min);
            changed = true;
        }
        if (changed) {
            historize();
        }
    }

    /**
     * Returns the atom that is situated between the other atoms of the
     * selection. To find the middle atom, the atoms of the selection are
     * iterated over - and if an atom is found from which every other
     * selected atom can be directly reached, this atom plays the role
     * of the central atom and is returned.
     *
     * @return The atom that is bound to all other selected atoms of the
     * editor selection.
     */
    public MolAtom getMiddleSelectionAtom() {
        // First atom bound to every other selected atom; a single selected atom is its own middle;
        // null when none qualifies. Example: chain A-B-C selected gives B.
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom linkAtom = null;
        // find out what is the middle atom of the selected atoms
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom linkAtomCandidate = selectionMol.getAtom(i);

            // A candidate fails at the first selected atom it is not bound to.
            boolean isMiddleAtom = true;
            for (int i1 = 0; i1 < selectionMol.getAtomCount(); i1++) {
                MolAtom atom = selectionMol.getAtom(i1);
                if (atom != linkAtomCandidate &&
                        !(atom.isBoundTo(linkAtomCandidate))) {
                    isMiddleAtom = false;
                    break;
                }
            }
            if (isMiddleAtom) {
                linkAtom = linkAtomCandidate;
                break;
            }
        }
        return linkAtom;
    }

    /**
     * Sets whether the data Sgroup label or label line is being currently moved.
     *
     * @param b Whether the data Sgroup label or label line is being currently
     * moved.
     */
    public void setDataSgroupLabelMoving(boolean b) {
        this.dataSgroupLabelMoving = b;
    }

    /**
     * Gets whether the data Sgroup label or label line is being currently moved.
     *
     * @return Whether the data Sgroup label or label line is being currently
     * moved.
     */
    public boolean isDataSgroupLabelMoving() {
        return this.dataSgroupLabelMoving;
    }

    /**
     * Moves the data Sgroup label or label line of the Sgroup
     * that is stored in {@link #dataSgroupObject}.
     * "historize" must be called.
     *
     * @return {@code true} if moved.
     */
    public boolean moveDataSgroupLabel() {
        // Adds the pointer movement in molecule coordinates to the label's absolute position;
        // false when x and y did not change. dataSgroupObject must be set.
        DPoint3 dptr = getPointerPosDiff();
        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }

        // The position is read, shifted and written back.
        DPoint3 o = dataSgroupObject.getAbsoluteXY();

        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;

        dataSgroupObject.setAbsoluteXY(o);
        return true;
    }

    /**
     * Gets the DataSgroup object, for which we are moving the label or label line.
     *
     * @return The DataSgroup object, for which we are moving the label or label line.
     */
    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    /**
     * Sets the DataSgroup object, for which we are moving the label or label line.
     *
     * @param dataSgroupObject The DataSgroup object, for which we are moving
     * the label or label line.
     */
    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    /**
     * Updates the multipage settings of the painter.
     *
     * @param size the display size
     */
    public void updateMultipage(Dimension size) {
        // Only with multipage enabled.
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }

    /**
     * 1.54 when multipage is off.
     */
    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getHeightFitScale(size, document);
        }
        return 1.54;
    }

    /**
     * Origin when multipage is off.
     */
    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return painter.getSelectedMultipageCell(ps);
        }

        return new DPoint3(0, 0, 0);
    }


    /**
     * 1.54 when multipage is off.
     */
    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getWidthFitScale(size, document);
        }
        return 1.54;
    }


    /**
     * Zero size when multipage is off.
     */
    public Dimension getMultipageCellBounds() {
        Dimension bounds = new Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return painter.getMultipageCellBounds(ps);
        }

        return bounds;
    }


    /**
     * Calculates the bounding rectangle of the structure, including multipage settings
     *
     * @return  a Rectangle whose corners coincide with the upper left and lower right corners of the structure
     */
    public Rectangle calcMultipageBoundingRectangle() {
        // Union of the molecule rectangle and the page grid rectangle. Example: molecule
        // (15,25,100,50) and grid from (0,0) to (200,100) give (0,0,200,100).
        PageSettings ps = document.getPageSettings();

        Rectangle t = calcMolBoundingRectangle();

        // No columns or rows: only the molecule rectangle.
        if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
            return t;
        }

        // Grid corners are mapped like the molecule bounds, through calcGP and the corner.
        Point corner = getCorner();
        DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x, ps.getUpperLeftPoint().y, 0);
        DPoint3 point2 = new DPoint3(
                ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(),
                ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(),
                0);

        painter.calcGP(point1);
        painter.calcGP(point2);

        int xmin = (int) Math.round(point1.x + corner.x);
        int width = (int) Math.round(point2.x - point1.x);
        int ymin = (int) Math.round(point1.y + corner.y);
        int height = (int) Math.round(point2.y - point1.y);

        // The far edges take the larger value, the near ones the smaller.
        int xmax = Math.max(xmin + width, t.x + t.width);
        int ymax = Math.max(ymin + height, t.y + t.height);
        xmin = Math.min(xmin, t.x);
        ymin = Math.min(ymin, t.y);

        return new Rectangle(
                xmin, ymin,
                Math.abs(xmax - xmin), Math.abs(ymax - ymin));
    }

    /**
     * @return if multipage is enabled or not
     */
    public boolean isMultipageEnabled() {
        // False without a document.
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    /**
     * Merge the brackets
     */
    public void mergeBrackets() {
        // Works only with exactly two outgoing selected bonds whose first non-star end lies in a
        // repeating-unit group.
        int z = MolAtom.numOf("*");
        MolBond[] bondList = getOutgoingBonds();
        // Other counts skip the merge, but the selection is still cleared and history snapshotted.
        if (bondList.length == 2) {
            MolBond b0 = bondList[0];
            MolBond b1 = bondList[1];

            MolAtom a = (b0.getAtom1().getAtno() == z) ? b0.getAtom2() : b0.getAtom1();


            Sgroup sg = getMol().findSmallestSgroupContaining(a);

            if (sg instanceof RepeatingUnitSgroup) {
                RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sg;
                sru.mergeBrackets(b0, b1);
            }

        }

        // Clears the selection and historizes whether or not brackets were merged.
        unselect();
        historize();
    }



    /**
     * Creates a multicenter.
     */
    public void createMulticenter() {
        // The parent comes from selected atom 0 before the check, so an empty selection is not
        // allowed here.
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        Molecule p = (Molecule) sel.getAtom(0).getParent();

        if (isSgroupCreationPossible()) {
            MulticenterSgroup sg = new MulticenterSgroup(p);
            addToSgroupHierarchy(p, sg);
            for (int i = 0; i < sel.getAtomCount(); i++) {
                MolAtom a = sel.getAtom(i);
                // Atoms with atno 118 are left out of the group.
                if (a.getAtno() != 118) {
                    p.setSgroupParent(a, sg, true);
                }
            }

            // The central atom is added after the members.
            sg.addCentralAtom();

        }

        unselect();
        historize();
    }


    /**
     * Adds Markush bond
     */
    public void addMarkushBond() {
        // Like createMulticenter but finishes with GroupUtil.addMarkushBond and keeps the
        // selection.
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        Molecule p = (Molecule) sel.getAtom(0).getParent();

        if (isSgroupCreationPossible()) {
            MulticenterSgroup sg = new MulticenterSgroup(p);
            addToSgroupHierarchy(p, sg);
            for (int i = 0; i < sel.getAtomCount(); i++) {
                MolAtom a = sel.getAtom(i);
                if (a.getAtno() != 118) {
                    p.setSgroupParent(a, sg, true);
                }
            }

            // The Markush bond is added after all members are assigned.
            GroupUtil.addMarkushBond(sg);
            
        }

        // Historizes even when the group could not be created.
        historize();
    }


    /**
     * updates the NameTextBox
     *
     * @param g  graphics
     * @param doc the document whose name text boxes are updated
     */
    private void updateName(Graphics2D g, MDocument doc) {
        // Refreshes name text boxes whose stored counter is behind the molecule's getGrinvCC; each
        // refresh regenerates the name and realigns the box.
        if (doc == null) {
            return;
        }
        MoleculeGraph molg = doc.getMainMoleculeGraph();

        if (molg == null || molg instanceof Molecule == false) {
            return;
        }

        Molecule mol = (Molecule) molg;

        // Every name text box in the document is checked, from last to first.
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            if (doc.getObject(i) instanceof MNameTextBox && mol instanceof Molecule) {
                MNameTextBox textBox = (MNameTextBox) doc.getObject(i);

                // The counter comparison avoids regenerating a name for an unchanged structure.
                if (mol.getGrinvCC() > textBox.getGrinv()) {
                    textBox.setGrinv(mol.getGrinvCC());

                    String name;
                    try {
                        // A failed name generation puts a fixed message in the box.
                        name = NameLicenser.getName(mol, "name", "SingleModeLicenseEnvironment");
                    } catch (MolExportException e) {
                        name = "A name cannot be generated for this structure";
                    }
                    textBox.setText(name);

                    // The box is realigned to the molecule after its text changes.
                    painter.alignNameBox(g, mol, textBox);
                }

            }
        }


    }





    /**
     * Find outgoing bond.
     * @return null if missing or multiple outgoing bonds found
     */
    private MolBond findOutgoingBond() {
        // Bond with exactly one end in the selection; null when there is none or more than one.
        if (getMolSelection().isEmpty()) {
            return null;
        }

        MolBond result = null;
        // Selected atoms as a set for membership tests.
        Set atoms = new HashSet(Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray()));

        for (Iterator it = atoms.iterator(); it.hasNext(); ) {
            MolAtom atom = (MolAtom) it.next();
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond b = atom.getBond(i);
                // An outgoing bond has one end outside, so it is visited only from its selected
                // end; bonds inside the selection are skipped.
                if (!atoms.contains(b.getAtom1()) || !atoms.contains(b.getAtom2())) {
                    if (result != null) {
                        return null;
                    }
                    result = b;
                }
            }
        }

        return result;
    }

    /**
     * Fires a selected or unselected event, whether it is needed
     */
    public void invokeSelectionChangedEvent() {
        // Fires only when history shows a change and either something is selected or the selection
        // state flipped. A selection re-marks its objects as selected first.
        boolean hasSelection = !selectionDoc.isEmpty();
        // hadSelection is only updated when an event is fired.
        if (hasChanged() && (hasSelection || hadSelection != hasSelection)) {
            final String s = hasSelection ? "selected" : "unselected";
            hadSelection = hasSelection;
            if (hasSelection) {
                selectionDoc.selectAllObjects(true);
            }
            sketchCanvas.callback("fireSelectionPropertyChange", s);
        }
    }

    /**
     * Checks if the specified object is a reaction arrow's midpoint.
     *
     * @param o The object to check.
     * @return Whether the specified object represents the midpoint of
     * a reaction arrow.
     */
    public boolean isReactionArrowMidPoint(MObject o) {
        // True for a midpoint whose parent line is an MRArrow.
        boolean isRMidPoint = false;
        if (o instanceof MMidPoint) {
            MPolyline parentLine = ((MMidPoint) o).getParentLine();
            if (parentLine != null) {
                MDocument doc = getDocument();
                MoleculeGraph docMol = doc.getMainMoleculeGraph();
                if (docMol instanceof RgMolecule) {
                    docMol = ((RgMolecule) docMol).getRoot();
                }
                isRMidPoint = parentLine instanceof MRArrow;
            }
        }
        return isRMidPoint;
    }

    /**
     * Needs a selection with exactly one outgoing bond.
     */
    public boolean canFlipSelection() {
        if (!hasSelection()) {
            return false;
        }
        // detect outgoing bond (within or to outside)
        return findOutgoingBond() != null;
    }

    /**
     * Performs flip of the selection around the directed outgoing bond
     */
    private boolean flipSelection() {
        // detect outgoing bond (within or to the outside)
        MolBond bond = findOutgoingBond();
        // Rotates the selected atoms and bonds by π about the outgoing bond.
        if (bond == null) {
            return false;
        }

        MoleculeGraph molecule = getDocument().getMainMoleculeGraph();

        // Half-turn rotation about the bond's axis.
        CTransform3D rotation = CleanUtil.createRotationAboutBond(bond, Math.PI);
        // Atoms and bonds are gathered into a new selection graph before the transform.
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < getSelectionMolecule().getAtomCount(); i++) {
            sel.add(getSelectionMolecule().getAtom(i));
        }
        for (int i = 0; i < getSelectionMolecule().getBondCount(); i++) {
            sel.add(getSelectionMolecule().getBond(i));
        }
        // apply the rotation
        sel.transform(rotation);

        // Reapplies the molecule's current dimension after the transform.
        molecule.setDim(molecule.getDim());
        return true;
    }

    /**
     * Returns Sgroup which is the possible parent of both brackets
     *
     * @param atom the atom whose containing Sgroups are examined
     * @return An Sgroup or null.
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
        // For atno 118 the containing multicenter group. Otherwise, when the smallest group's
        // parent is a superatom group: a type-14 group returns that parent if the parent holds all
        // its atoms and its central atom; another non-expandable group returns the parent if the
        // group contains all the parent's atoms.
        Molecule mol = getMol();
        Sgroup hsg = null;
        if (atom.getAtno() == 118) {
            MulticenterSgroup sg = mol.findContainingMulticenterSgroup(atom);
            hsg = sg;
        } else {
            Sgroup sg = mol.findSmallestSgroupContaining(atom);
            if (sg != null) {
                Sgroup psg = sg.getParentSgroup();
                if (psg instanceof SuperatomSgroup) {
                    // Type-14 groups are treated as multicenter groups by the cast below.
                    if (sg.getType() == 14) {
                        if (psg.containsAllAtomsOf(sg) && psg.indexOf(((MulticenterSgroup) sg).getCentralAtom()) > -1) {
                            hsg = sg.getParentSgroup(); // extra Sgroup could be Multicenters parent
                        }
                    } else {
                        // find parent
                        if (!(sg instanceof Expandable) && sg.containsAllAtomsOf(psg)) {
                            // A non-expandable child that contains all of its superatom parent's
                            // atoms returns that parent.
                            hsg = sg.getParentSgroup();
                        }
                    }
                }
            }
        }
        return hsg;
    }
}
