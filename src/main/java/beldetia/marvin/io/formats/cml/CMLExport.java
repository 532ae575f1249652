/*
 * Turns molecules, R-group roots and reactions into CML XML text. A document comes from calling
 * open, which returns the XML declaration and the cml start tag, then convert once per structure,
 * then close for the end tag. open resets the molecule counter, so molecule ids "m1", "m2" and so
 * on are unique within that document. convert routes each structure through appendMolecule to the
 * reaction or molecule writers, which append to a StringBuffer with beginTag, writeAttr and
 * endTag; beginTag must come before the attribute writers because it sets the column used to wrap
 * long attribute lines. Atom ids are given out lazily from a map made for each molecule and shared
 * by the atom, parity and bond writers, while empty protected hooks let subclasses add attributes
 * and elements at fixed points.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * CML exporter.
 */
public class CMLExport extends MolExportModule implements StereoConstants {
    /**
     * Flag bits for wrarr: the ALIGNMENT bits pick whether padding goes after (LEFT) or before
     * (RIGHT) each value.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGNMENT = LEFT | RIGHT; // horizontal

    /**
     * In wrarr, SIGNED puts a '+' before positive ints.
     */
    public static final int SIGNED = 4; // '+' or '-'

    /**
     * Indexed by position in REACTION_LIST_IDS, not by component flag: entry i names the list for
     * flag REACTION_LIST_IDS[i], so flag 0 gives reactantList, flag 2 gives agentList and flag 1
     * gives productList.
     */
    protected static String[] REACTION_LIST_STRINGS = {
        "reactantList", "agentList", "productList" };
    /**
     * Lookup for chars 0 to 255, filled in the static block; writeData wraps any value holding a
     * flagged char in CDATA.
     */
    private static final boolean[] NEEDS_CDATA;

    /**
     * Order in which appendReactionStep visits component flags: 0 first, then 2, then 1.
     */
    protected static int[] REACTION_LIST_IDS = {0, 2, 1};

    /**
     * When false, the properties of a molecule or reaction step that has a self-referring property
     * are left out and its structure is written instead; set by the "selfrefprops" option.
     */
    private boolean writeSelfRefProps = true;
    /**
     * Chooses the compact atomArray form with one attribute per quantity; set by the 'A' option
     * and cleared at each open.
     */
    protected boolean useAtomArray = false;
    /**
     * Width of "<tag " set by beginTag and read by writeEscapedAttr to line up wrapped attributes,
     * so it always refers to the most recent beginTag.
     */
    private int attrExtraIndent = 0;

    /**
     * Running count behind molecule ids "m1", "m2" and so on; reset in open.
     */
    protected int currentMoleculeCount = 0;

    /**
     * Format name passed to MProp.convertToString when property values are rendered.
     */
    protected String theFormat = "cml";

    static {
        // Marks every code below 256 except ASCII letters, digits and the listed punctuation, so
        // space, quotes, '<', '>', '&', control chars and all codes from 128 up are flagged.
        NEEDS_CDATA = new boolean[256];
        for (int c = 0; c < 256; c++) {
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') &&
                (c < '0' || c > '9') && "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) < 0) {
                NEEDS_CDATA[c] = true;
            }
        }
    }

    /**
     * Adds the descriptors of the export options supported by this class.
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
        // The parent descriptors are fetched with a null format name, then this class's resource
        // bundle adds the ones for fmtname and optnames.
        super.getOptionDescriptors(null, optnames, l);
        ResourceBundle rc = LocaleUtil.getResourceBundle(CMLExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, optnames, l);
    }

    /**
     * Returns the XML declaration and the opening cml tag.
     */
    public Object open(String fmtopts, MPropertyContainer props)
    throws MolExportException {
        // Cleared before super.open, so useAtomArray is true afterwards only if set during that
        // call and never left over from an earlier export.
        useAtomArray = false;
        super.open(fmtopts, props);
        // Restarting the count here makes molecule ids begin at "m1" in each document.
        currentMoleculeCount = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"");
        // The encoding attribute is written only when getEncoding returns non-null, e.g.
        // encoding="UTF-8".
        String str = getEncoding();
        if (str != null) {
            sb.append(" encoding=\"");
            sb.append(str);
            sb.append("\"");
        }
        sb.append(" ?>\n");
        sb.append("<cml>\n");
        return sb.toString();
    }

    public Object close() throws MolExportException {
        // Closes the root element that open started; it belongs after the last convert output.
        return "</cml>\n";
    }

    /**
     * Converts a Molecule to a CML fragment, without the
     * &lt;?xml?&gt; and &lt;cml&gt; elements.
     * The first atom of the MoleculeGraph object will map to the first node in the CML
     * document, the second atom to the second node, etc. Bonds will map to CML edges
     * in the order they appear in the getBond(i) method.
     * @throws MolExportException The export has failed.
     */
    public Object convert(Molecule mol) throws MolExportException {
        MPropertyContainer props = mol.properties();
        // Hierarchic properties are flattened so appendPropertyList sees each one under a flat
        // key, and the finally block restores the hierarchy even when conversion throws.
        boolean hierarchic = props.isHierarchic();
        if (hierarchic) {
            props.flatten();
        }
        try {
            return convert0(mol);
        } finally {
            if (hierarchic) {
                props.hierarchize();
            }
        }
     }

    private Object convert0(Molecule mol) throws MolExportException {
        // The inherited buffer is cleared on every call and the result returned as a new String.
        StringBuffer sbuf = stringBuffer;
        sbuf.setLength(0);
        // expandSgroups runs on the clone made by expandBeforeWrite, not on the argument.
        mol = mol == null ? mol : expandBeforeWrite(mol);
        appendMolecule(sbuf, mol, 0);
        return sbuf.toString();
    }

    protected Molecule expandBeforeWrite(Molecule mol) {
        Molecule newM = (Molecule) mol.clone();
        newM.expandSgroups();
        return newM;
    }

    protected void appendMolecule(StringBuffer s, Molecule mol, int indent) throws MolExportException  {
        // RxnMolecule is tested before RgMolecule; any other Molecule is written as one molecule
        // element with its own properties.
        if (mol instanceof RxnMolecule) {
            appendReaction(s, (RxnMolecule) mol, indent);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule(s, (RgMolecule) mol, indent);
        } else {
            appendMolecule0(s, mol, mol.properties(), indent);
        }
    }

    private void appendRgMolecule(StringBuffer s, RgMolecule rmol, int indent) throws MolExportException {
        // For an R-group molecule only the root structure is written, but with the properties of
        // the RgMolecule rather than those of the root.
        Molecule root = rmol.getRoot();
        if (root instanceof RxnMolecule) {
            appendReaction(s, (RxnMolecule) root, indent);
        } else {
            appendMolecule0(s, root, rmol.properties(), indent);
        }
    }

    private void appendReaction(StringBuffer s, RxnMolecule rxn, int indent) throws MolExportException {
        // Multi-step reactions are wrapped in reactionScheme, titled by the reaction name when
        // non-empty; a single step is written as a bare reaction element at the same indent.
        if (!rxn.isSingleStepReaction()) {
            beginTag(s, "reactionScheme", indent);
            String schemeTitle = rxn.getName();
            if (schemeTitle.length() != 0) {
                writeAttr(s, "title", schemeTitle);
            }
            extendReactionSchemeTag(s, rxn);
            s.append(">\n");
        }

        // Shared by all steps of this reaction and filled by appendMolecule0 with the "m" id of
        // each molecule it writes; a component already present as a key is written as a molID
        // placeholder instead.
        Hashtable writtenRxns = new Hashtable();

        if (rxn.isSingleStepReaction()) {
            appendReactionStep(s, rxn, writtenRxns, indent);
        } else {
            ArrayList steps = rxn.getReactionSteps();
            Iterator iter = steps.iterator();
            while (iter.hasNext()) {
                RxnMolecule singleStep = (RxnMolecule) iter.next();
                appendReactionStep(s, singleStep, writtenRxns, indent + 1);
            }
        }
        if (!rxn.isSingleStepReaction()) {
            endTag(s, "reactionScheme", indent);
        }
    }

    public void appendArrow(StringBuffer s, RxnMolecule step, int indent) throws MolExportException {
        // Marks the propertyList holding the arrow with dictRef="marvin:arrow". If the arrow
        // property container is empty, nothing at all is written.
        MPropertyContainer tagProps = new MPropertyContainer();
        tagProps.set("dictRef", new MStringProp("marvin:arrow"));

        appendPropertyList(s, tagProps, step.getArrowAsProperty(), indent);
    }

    /**
     * Appends xml of one reaction step to the StringBuffer s. Note that the more
     * general appendMolecule(...) method calls this method for writing all
     * reactions.
     */
    protected void appendReactionStep(StringBuffer s, RxnMolecule step,
        Hashtable writtenRxns, int indent) throws MolExportException {

        // Element order inside reaction: the arrow propertyList, the step properties, then
        // reactant, agent and product lists.
        beginTag(s, "reaction", indent);
        String title = step.getName();
        if (title.length() != 0) {
            writeAttr(s, "title", title);
        }
        extendReactionTag(s, step);
        s.append(">\n");
        appendArrow(s, step, indent + 1);

        boolean rxnwritten = false;
        // If properties are written and the step has a self-referring property, the component
        // lists are skipped; with writeSelfRefProps false such a step skips its properties and
        // writes the lists.
        if (writeSelfRefProps || !step.hasSelfReferringProperty()) {
            appendPropertyList(s, step.properties(), indent + 1);
            rxnwritten = step.hasSelfReferringProperty();
        }
        if (!rxnwritten) {
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                int n = step.getComponentCount(f);
                // Only flag 2 is skipped when empty, so reactantList and productList are always
                // written, even as empty elements.
                if (n == 0 && f != 0 && f != 1) {
                    continue;
                }
                //normal list
                if (f != 2) {
                    beginTag(s, REACTION_LIST_STRINGS[i], indent + 1);
                    s.append(">\n");
                    for (int j = 0; j < n; j++) {
                        Molecule m = step.getComponent(f, j);
                        if (writtenRxns.containsKey(m)) {
                            String ref = (String) writtenRxns.get(m);
                            appendMoleculePlaceholder(s, ref, indent + 2);
                        } else {
                            appendMolecule0(s, m, m.properties(),
                                            writtenRxns, indent + 2);
                        }
                    }
                    endTag(s, REACTION_LIST_STRINGS[i], indent + 1);
                } else {
                    // Flag 2 never goes through the normal list writer; reactionListExtension gets
                    // the step, indent and component count instead.
                    reactionListExtension(s, step, indent, n);
                }
            }
        }
        endTag(s, "reaction", indent);
    }

    protected void appendMoleculePlaceholder(StringBuffer s, String ref, int indent) {
        // Writes a self-closed molecule element whose molID names an earlier molecule, e.g.
        // <molecule molID="m2"/>.
        beginTag(s, "molecule", indent);
        writeAttr(s, "molID", ref);
        s.append("/>\n");
    }

    /**
     * These hooks run while the start tag is still open, before ">" is appended, so an override
     * may only add attributes.
     */
    protected void extendReactionSchemeTag(StringBuffer s, RxnMolecule rxn) {
    }

    protected void extendReactionTag(StringBuffer s, RxnMolecule rxn) {
    }

    /**
     * Empty here, so flag 2 components are written only by a subclass that overrides this.
     */
    protected void reactionListExtension(StringBuffer s, RxnMolecule rxn, int indent, int sCount)
    throws MolExportException {
    }

    protected void appendMolecule0(StringBuffer sb, Molecule mol,
                                   MPropertyContainer props, int indent) throws MolExportException {
        appendMolecule0(sb, mol, props, null, indent);
    }

    protected void appendMolecule0(StringBuffer sb, Molecule mol,
        MPropertyContainer props, Hashtable writtenRxnFragments, int indent)
    throws MolExportException {

        // preconvert may return mol itself; cloning first keeps setGUIContracted off the caller's
        // object in that case.
        Molecule mol2 = preconvert(mol, false);
        if (mol.getSgroupCount() != 0) {
            if (mol2 == mol) {
                mol2 = (Molecule) mol.clone();
            }
            mol2.setGUIContracted(true);
        }
        mol = mol2;

        beginTag(sb, "molecule", indent);
        String title = mol.getName();
        if (title.length() != 0) {
            writeAttr(sb, "title", title);
        }
        // The count rises before use, so the first molecule after open gets "m1"; the attribute
        // name comes from getMolIDString.
        currentMoleculeCount++;
        String molCount = "m" + currentMoleculeCount;
        writeAttr(sb, getMolIDString(), molCount);

        if (writtenRxnFragments != null) {
            // Nothing is recorded when the map is null, as for molecules written outside a
            // reaction.
            writtenRxnFragments.put(mol, molCount);
        }

        extendMoleculeTag(sb, mol);
        sb.append(">\n");

        boolean molwritten = false;

        // write properties of the molecule
        if (writeSelfRefProps || !mol.hasSelfReferringProperty()) {
            appendPropertyList(sb, props, indent + 1);
            molwritten = mol.hasSelfReferringProperty();
        }
        // Fresh for each molecule, so atom ids restart at "a1" in every molecule and bond
        // references resolve only against this molecule's atoms.
        HashMap atomHash = new HashMap();
        if (!molwritten) {
            // When properties were written and the molecule has a self-referring property, the
            // atom and bond arrays and the sgroup hook are skipped.
            appendMoleculeGraph(sb, mol, null, atomHash, indent + 1);
            // sgroupExtension runs after bondArray with the molecule's own indent and the atomHash
            // already filled, so it can reuse the ids given out.
            sgroupExtension(sb, mol, atomHash, indent);
        }
        endTag(sb, "molecule", indent);
    }

    /**
     * Subclasses may return another attribute name for the molecule id; "id" is the default.
     */
    protected String getMolIDString() {
        return "id";
    }

    protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
    }

    protected void sgroupExtension(StringBuffer sb, Molecule mol, HashMap atomHash, int indent)
            throws MolExportException {
    }

    protected void appendPropertyList(StringBuffer sb, MPropertyContainer props, int indent) throws MolExportException {
        appendPropertyList(sb, null, props, indent);
    }

    protected void appendPropertyList(StringBuffer sb, MPropertyContainer tagProps, MPropertyContainer props, int indent)
            throws MolExportException {
        // An empty container writes nothing, not even an empty propertyList.
        int nprop = props.size();
        if (nprop == 0) {
            return;
        }
        beginTag(sb, "propertyList", indent);

        // Only valid tag properties of string type become attributes of propertyList; others are
        // ignored.
        if (tagProps != null && tagProps.size() > 0) {
            int nTagProps = tagProps.size();
            for (int i = 0; i < nTagProps; i++) {
                String key = tagProps.getKey(i);
                MProp val = tagProps.get(key);
                if (!tagProps.isValid(val)) {
                    continue;
                }
                String xsdtype = val.getPropXSDType();
                if (xsdtype.equalsIgnoreCase("string")) {
                    writeAttr(sb, key, ((MStringProp) val).stringValue());
                }
            }
        }
        sb.append(">\n");

        for (int i = 0; i < nprop; i++) {
            String key = props.getKey(i);
            MProp val = props.get(key);
            if (props.isValid(val)) {
                beginTag(sb, "property", indent + 1);
                // dictRef is identical to title here
                writeAttr(sb, "dictRef", key);
                writeAttr(sb, "title", key);
                String xsdtype = val.getPropXSDType();
                sb.append(">\n");
                // A negative array size means a scalar; otherwise the value string is split on
                // spaces and each item written through writeData, e.g. size 3 with "1 2 3".
                int arrsize = val.getPropArraySize();
                if (arrsize >= 0) {
                    beginTag(sb, "array", indent + 2);
                    writeAttr(sb, "size", String.valueOf(arrsize));
                    writeAttr(sb, "dataType", "xsd:" + val.getPropXSDType());
                    sb.append('>');
                    writeArrayData(sb, propertyToString(val, props), ' ');
                    // Indent 0 keeps the closing tag on the same line as the data.
                    endTag(sb, "array", 0);
                } else {
                    beginTag(sb, "scalar", indent + 2);
                    // String scalars omit dataType; others get "xsd:" plus the type, e.g.
                    // "xsd:double" when getPropXSDType returns "double".
                    if (!xsdtype.equals("string")) {
                        writeAttr(sb, "dataType", "xsd:" + val.getPropXSDType());
                    }
                    sb.append('>');
                    writeData(sb, propertyToString(val, props));
                    endTag(sb, "scalar", 0);
                }
                endTag(sb, "property", indent + 1);
            }
        }
        endTag(sb, "propertyList", indent);
    }

    protected String propertyToString(MProp p, MPropertyContainer props) throws MolExportException {
        String xsdtype = p.getPropXSDType();
        // f is 1 when props.isSelfReference(p) holds, else 0, and is passed on to convertToString.
        int f = props.isSelfReference(p) ? 1 : 0;
        if (xsdtype.equals("ENTITY")) {
            // ENTITY values carry their property type in front, as "MProp:" + type + ":" + value.
            return "MProp:" + p.getPropType() + ":" + p.convertToString(theFormat, f);
        } else {
            String s = p.convertToString(theFormat, f);
            if (s != null) {
                return s;
            }
            // Other types must convert to a non-null string; null raises NullPointerException
            // naming the property.
            throw new NullPointerException(p + " contains null");
        }
    }

    protected void appendMoleculeGraph(StringBuffer sb, MoleculeGraph molg,
                                       Sgroup psg, HashMap atomHash, int indent) {
        beginTag(sb, "atomArray", indent);
        // The compact form needs useAtomArray and no atom that would call for a parity child;
        // otherwise each atom gets its own element.
        if (useAtomArray && !areAtomParitiesWritten(molg)) {
            sb.append('\n');
            writeAtomArrayAttributes(sb, molg, psg, atomHash, indent + 2);
            appendIndentSpaces(sb, indent + 2);
            sb.append("/>\n");
        } else {
            int na = molg.getAtomCount();
            sb.append(">\n");
            for (int i = 0; i < na; i++) {
                writeAtom(sb, molg, psg, i, atomHash, indent + 1);
            }
            endTag(sb, "atomArray", indent);
        }
        beginTag(sb, "bondArray", indent);
        sb.append(">\n");
        molg.getBondCount();
        // Bonds are written for indexes 0 to getEdgeCount() - 1, in getBond order.
        for (int i = 0; i < molg.getEdgeCount(); i++) {
            writeBond(sb, molg, i, atomHash, indent + 1);
        }
        endTag(sb, "bondArray", indent);
    }

    private static boolean areAtomParitiesWritten(MoleculeGraph molg) {
        // 3D structures never force the expanded atom form; in other dimensions any atom with
        // parity other than 0 or PARITY_EITHER does.
        if (molg.getDim() == 3) {
            return false;
        }
        for (int i = 0; i < molg.getAtomCount(); i++) {
            int p = molg.getParity(i);
            if (p != 0 && p != PARITY_EITHER) {
                return true;
            }
        }
        return false;
    }

    private void writeAtomArrayAttributes(StringBuffer sb, MoleculeGraph molg,
                                          Sgroup psg, HashMap atomHash, int indent) {
        int na = molg.getAtomCount();
        int dim = molg.getDim();

        // Each attribute holds one space-separated value per atom in atom index order, e.g.
        // atomID="a1 a2 a3".
        appendIndentSpaces(sb, indent);
        sb.append("atomID=\"");
        for (int i = 0; i < na; i++) {
            MolAtom a = molg.getAtom(i);
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(a, atomHash));
        }
        sb.append("\"\n");

        appendIndentSpaces(sb, indent);
        sb.append("elementType=\"");
        for (int i = 0; i < na; i++) {
            String sym = getElementType(molg.getAtom(i));
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(sym);
        }
        sb.append('"');

        // One pass decides which optional arrays to write; an array appears only if at least one
        // atom needs it, and then lists every atom including zeros.
        boolean hasIsotope = false;
        boolean hasFormalCharge = false;
        boolean hasHydrogenCount = false;
        for (int i = 0; i < na; i++) {
            MolAtom a = molg.getAtom(i);
            hasIsotope |= a.getMassno() != 0;
            hasFormalCharge |= a.getCharge() != 0;
            hasHydrogenCount |= isImplicitHcountImportant(a);
        }
        if (hasIsotope) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("isotope=\"");
            for (int j = 0; j < na; j++) {
                int iso = molg.getAtom(j).getMassno();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(iso);
            }
            sb.append('"');
        }
        if (hasFormalCharge) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("formalCharge=\"");
            for (int j = 0; j < na; j++) {
                int chg = molg.getAtom(j).getCharge();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(chg);
            }
            sb.append('"');
        }
        if (hasHydrogenCount) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("hydrogenCount=\"");
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int h = a.getImplicitHcount() + a.getExplicitHcount();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(h);
            }
            sb.append('"');
        }

        extendAtomArrayAttributes(molg, sb, indent, psg, atomHash);
        // Names are built from 'x' + i and the dimension, so dim 2 gives x2 and y2 and dim 3 gives
        // x3, y3 and z3; values use Java's double-to-string form.
        if (dim == 2 || dim == 3) {
            for (int i = 0; i < dim; i++) {
                sb.append('\n');
                appendIndentSpaces(sb, indent);
                sb.append((char) ('x' + i));
                sb.append(String.valueOf(dim));
                sb.append("=\"");
                for (int j = 0; j < na; j++) {
                    MolAtom a = molg.getAtom(j);
                    double coord = (i == 0 ? a.getX() : i == 1 ? a.getY() : a.getZ());
                    if (j > 0) {
                        sb.append(' ');
                    }
                    sb.append(coord);
                }
                sb.append('"');
            }
        }
        // The caller appends the closing "/>" on the next line.
        sb.append('\n');
    }

    protected void extendAtomArrayAttributes(MoleculeGraph molg, StringBuffer sb, int indent,
                                             Sgroup psg, HashMap atomHash) {
    }

    private void writeAtom(StringBuffer sb, MoleculeGraph molg, Sgroup psg, int i, HashMap atomHash, int indent) {
        MolAtom a = molg.getAtom(i);
        int dim = molg.getDim();
        String elemtyp = getElementType(a);
        int formalCharge = a.getCharge();
        int isotope = a.getMassno();
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();

        beginTag(sb, "atom", indent);
        writeAttr(sb, "id", getAtomId(a, atomHash));
        writeAttr(sb, "elementType", elemtyp);
        // Isotope and charge attributes are omitted when zero.
        if (isotope != 0) {
            writeAttr(sb, "isotope", String.valueOf(isotope));
        }
        if (formalCharge != 0) {
            String sc = String.valueOf(formalCharge);
            writeAttr(sb, "formalCharge", sc);
        }

        writeAtomExtensions(molg, sb, indent, psg, i, atomHash);
        // Coordinates start a new line; the literal six spaces plus two per indent level set their
        // column.
        if (dim == 2 || dim == 3) {
            if (dim == 2) {
                sb.append("\n      ");
                appendIndentSpaces(sb, indent);
                writeAttr(sb, "x2", String.valueOf(x));
                writeAttr(sb, "y2", String.valueOf(y));
            } else if (dim == 3) {
                sb.append("\n      ");
                appendIndentSpaces(sb, indent);
                writeAttr(sb, "x3", String.valueOf(x));
                writeAttr(sb, "y3", String.valueOf(y));
                writeAttr(sb, "z3", String.valueOf(z));
            }
        }
        // Parity is written only for 0-dimensional molecules and only at atoms with 3 or 4 bonds,
        // with PARITY_EITHER counted as none; then the atom element stays open for the atomParity
        // child.
        if (molg.getDim() == 0) {
            int nb = a.getBondCount();
            int parity = (nb != 3 && nb != 4) ? 0 : molg.getParity(i);
            parity = parity == PARITY_EITHER ? 0 : parity;
            if (parity != 0) {
                sb.append(">\n");
                writeAtomParity(sb, molg, i, atomHash, parity, indent + 1);
                endTag(sb, "atom", indent);
            } else {
                sb.append(" />\n");
            }
        } else {
            sb.append(" />\n");
        }
    }

    /**
     * Writes the hydrogen count (implicit plus explicit) where a reader could not get it back
     * from the valence rules. MrvExport writes it with its own extensions.
     */
    protected void writeAtomExtensions(MoleculeGraph molg, StringBuffer sb, int indent,
                                       Sgroup psg, int i, HashMap atomHash) {
        MolAtom a = molg.getAtom(i);
        if (isImplicitHcountImportant(a)) {
            writeAttr(sb, "hydrogenCount", String.valueOf(a.getImplicitHcount() + a.getExplicitHcount()));
        }
    }

    private void writeAtomParity(StringBuffer sb, MoleculeGraph molg, int i, HashMap atomHash, int parity, int indent) {
        MolAtom a = molg.getAtom(i);
        beginTag(sb, "atomParity", indent);
        writeAttr(sb, "atomRefs4", getAtomParityAtomRefs(a, atomHash), indent);
        sb.append('>');
        // The value is -1 for PARITY_ODD and 1 for any other parity that reaches here.
        sb.append(parity == PARITY_ODD ? "-1" : "1");
        endTag(sb, "atomParity", 0);
    }

    private String getAtomParityAtomRefs(MolAtom a, HashMap atomHash) {
        StringBuffer sb = new StringBuffer();
        int nb = a.getBondCount();
        // With three bonds the atom itself fills the fourth reference and comes first, e.g. atom
        // a1 with ligands a2, a3, a4 gives "a1 a2 a3 a4"; with four bonds only the ligands are
        // listed, in getLigand order.
        if (nb == 3) {
            sb.append(getAtomId(a, atomHash));
            sb.append(' ');
        }
        for (int i = 0; i < nb; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            // Asking for a ligand's id can number it before its own atom element is written, so
            // ids follow first request rather than atom index.
            sb.append(getAtomId((MolAtom) a.getLigand(i), atomHash));
        }
        return sb.toString();
    }

    private void writeBond(StringBuffer sb, MoleculeGraph molg, int i, HashMap atomHash, int indent) {
        MolBond b = molg.getBond(i);
        String ref1 = getAtomId(b.getAtom1(), atomHash);
        String ref2 = getAtomId(b.getAtom2(), atomHash);
        beginTag(sb, "bond", indent);
        writeAttr(sb, "atomRefs2", ref1 + " " + ref2);
        int flags = b.getFlags();
        int type = b.getType();
        // Types 1 to 3 write the numeric order and 4 writes "A"; type 9 writes only
        // convention="cxn:coord" with no order.
        if ((type >= 1 && type <= 3) || type == 4) {
            String s = (type == 4) ? "A" : String.valueOf(type);
            writeAttr(sb, "order", s);
        } else if (type == 9) {
            writeAttr(sb, "convention", "cxn:coord");
        } else { // not a simple bond
            // Other types write an order (2 for type 7, else 1) and a query code passed only to
            // writeBondExtension0: 5 gives "SD", 6 "SA", 7 "DA", anything else "Any".
            String so, sq;
            switch (type) {
            case 5: so = "1"; sq = "SD"; break;
            case 6: so = "1"; sq = "SA"; break;
            case 7: so = "2"; sq = "DA"; break;
            default: so = "1"; sq = "Any";
            }
            writeAttr(sb, "order", so, indent);
            writeBondExtension0(sb, indent, b, sq);
        }

        writeBondExtension1(sb, b);
        int stereo1 = flags & MolBond.STEREO1_MASK;
        // stereo2 keeps bits 0x3c0, which include the 0xc0 pair tested below.
        int stereo2 = flags & 0x3c0;
        // The bond element is left open whenever either stereo field is nonzero and is then closed
        // with an end tag, even if no bondStereo branch matches.
        boolean extrastuff = stereo1 != 0 || stereo2 != 0;
        if (extrastuff) {
            sb.append(">\n");
        } else {
            sb.append(" />\n");
        }

        if (stereo1 != 0) {
            // UP becomes element text "W" and DOWN "H"; WAVY has no text value and uses MDL
            // convention value 4.
            if (stereo1 == MolBond.UP) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('W');
                endTag(sb, "bondStereo", 0);
            } else if (stereo1 == MolBond.DOWN) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('H');
                endTag(sb, "bondStereo", 0);
            } else if (stereo1 == MolBond.WAVY) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "4");
                sb.append(" />\n");
            }
        }
        if (stereo2 != 0) {
            // CARE (0x200) is checked first, so it wins over plain cis or trans. Only 192 with no
            // other stereo2 bit gives MDL value 3; 0x1c0 falls through to the BeldeTia form "C,T".
            if ((stereo2 & MolBond.STEREO2_CARE) != 0) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                writeAttr(sb, "conventionValue", s);
                sb.append(" />\n");
            } else if ((stereo2 & 0xc0) == CIS) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('C');
                endTag(sb, "bondStereo", 0);
            } else if ((stereo2 & 0xc0) == TRANS) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('T');
                endTag(sb, "bondStereo", 0);
            } else if (stereo2 == 192) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "3");
                sb.append(" />\n");
            } else if ((stereo2 & CTUNSPEC) != 0) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                writeAttr(sb, "conventionValue", s);
                sb.append(" />\n");
            }
        }
        if (extrastuff) {
            endTag(sb, "bond", indent);
        }
    }

    protected void writeBondExtension0(StringBuffer sb, int indent, MolBond b, String sq) {
    }

    protected void writeBondExtension1(StringBuffer sb, MolBond b) {
    }

    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // A sign read by parseCharIfOptionSign applies to "selfrefprops": writeSelfRefProps
        // becomes false only when getOptionSign() is negative, and parsing goes on from the new
        // position in the same call.
        i = parseCharIfOptionSign(opts, i);
        if (i + 12 <= opts.length() && opts.substring(i, i + 12).equals("selfrefprops")) {
            writeSelfRefProps = getOptionSign() >= 0;
            i += 12;
        }
        if (i >= opts.length()) {
            return i;
        }
        // The parent parser is tried before 'A', and any advance by it ends this call; i comes
        // back unchanged when nothing matches.
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        if (i >= opts.length()) {
            return i;
        }
        char c = opts.charAt(i);

        if (c == 'A') {
            useAtomArray = true;
            ++i;
        }
        return i;
    }

    protected static void beginArrayBuiltin(StringBuffer sb, String tag, String type, int indent) {
        // Unlike beginTag this closes the start tag itself and leaves attrExtraIndent untouched.
        appendIndentSpaces(sb, indent);
        sb.append('<');
        sb.append(tag);
        sb.append(" builtin=\"");
        sb.append(type);
        sb.append("\">\n");
    }

    protected void beginTag(StringBuffer sb, String tag, int indent) {
        appendIndentSpaces(sb, indent);
        sb.append('<');
        sb.append(tag);
        // For "bond" this is 6, the width of "<bond " ('<', four letters and a space).
        attrExtraIndent = tag.length() + 2;
    }

    /**
     * Pass indent 0 when the closing tag follows inline content on the same line.
     */
    protected static void endTag(StringBuffer sb, String tag, int indent) {
        appendIndentSpaces(sb, indent);
        sb.append("</");
        sb.append(tag);
        sb.append(">\n");
    }

    protected static void appendIndentSpaces(StringBuffer sb, int indent) {
        for (int i = 0; i < indent; i++) {
            // Each level is two spaces.
            sb.append("  ");
        }
    }

    /**
     * Formats to width 15 with nine decimals and the sign just before the digits, e.g. 1.5 gives "
     * 1.500000000" and -1.5 gives "   -1.500000000"; longer results keep only their last 15 chars.
     */
    private static String fmt(double t) {
        double y = Math.abs(t);
        // b is the fraction scaled by 1e9 and rounded half up; the zero prefix and substring pad
        // it to nine digits.
        int b = (int) (1e9 * (y - Math.floor(y)) + 0.5);
        String sb = "000000000" + b;
        int l = sb.length();
        String r = String.valueOf((int) y) + ".";
        r += sb.substring(l - 9, l);
        r = (t < 0 ? "    -" : "     ") + r;
        l = r.length();
        return r.substring(l - 15, l);
    }

    private static String getElementType(MolAtom a) {
        int atno = a.getAtno();
        // These atom numbers are checked before symbolOf, so they never reach it.
        if (atno == 118) {
            return "X";
        } else if (atno == 115 || atno == 116) {
            return "R";
        } else if (atno == 112 || atno == 113 || atno == 238 ||
                   atno == 117) {
            return "C";
        } else if (atno == 110) {
            // atom list: first element of the list
            int[] list = a.getList();
            // A null or empty list falls back to "C".
            return (list != null && list.length != 0 ? MolAtom.symbolOf(list[0]) : "C");
        }
        return MolAtom.symbolOf(atno);
    }

    private static String getStereo2InBeldetiaConvention(int stereo2) {
        StringBuffer sb = new StringBuffer();
        // The cis/trans part comes first and ",CARE" is appended when that bit is set; with no
        // cis/trans part the result is just "CARE".
        if ((stereo2 & 0xc0) == CIS) {
            sb.append("C");
        } else if ((stereo2 & 0xc0) == TRANS) {
            sb.append("T");
        } else if ((stereo2 & 0xc0) == 192) {
            sb.append("C,T");
        } else if ((stereo2 & CTUNSPEC) != 0) {
            sb.append("CTUnspec");
        }
        if ((stereo2 & MolBond.STEREO2_CARE) != 0) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append("CARE");
        }
        return sb.toString();
    }

    /**
     * Adds a leading space only if needed, then the escaped value with spaces kept; sb must be
     * non-empty, since writeAttrName reads its last char.
     */
    protected static void writeAttr(StringBuffer sb, String name, String v) {
        writeAttrName(sb, name);
        appendEscapedString(sb, v, false);
        sb.append('"');
    }

    protected static void writeAttr(StringBuffer sb, String name, double[] x) {
        // Values are joined with single spaces in Double.toString form, then escaped like any
        // string attribute.
        StringBuffer sb2 = new StringBuffer();
        for (int i = 0; i < x.length; i++) {
            if (i != 0) {
                sb2.append(' ');
            }
            sb2.append(String.valueOf(x[i]));
        }
        writeAttr(sb, name, sb2.toString());
    }

    /**
     * v is appended as is, so the caller must pass text that is already escaped.
     */
    protected static void writeEscapedAttr(StringBuffer sb, String name, String v) {
        writeAttrName(sb, name);
        sb.append(v);
        sb.append('"');
    }

    private static void writeAttrName(StringBuffer sb, String name) {
        if (sb.charAt(sb.length() - 1) != ' ') {
            sb.append(' ');
        }
        sb.append(name);
        sb.append("=\"");
    }

    /**
     * Escapes first and then delegates to the wrapping variant, so the escaped length counts
     * toward the line width.
     */
    protected void writeAttr(StringBuffer sb, String name, String v, int indent) {
        StringBuffer sb2 = new StringBuffer();
        appendEscapedString(sb2, v, false);
        writeEscapedAttr(sb, name, sb2.toString(), indent);
    }

    protected void writeEscapedAttr(StringBuffer sb, String name, String v, int indent) {
        // l is the attribute's width: name, value, '=' and two quotes, plus one for a separating
        // space when the buffer does not end in one; n counts chars since the last newline.
        int l = name.length() + v.length() + 3;
        boolean appspace = false;
        if (sb.charAt(sb.length() - 1) != ' ') {
            appspace = true;
            l++;
        }
        int n = 0;
        for (int i = sb.length() - 1; i >= 0 && sb.charAt(i) != '\n'; i--) {
            n++;
        }
        // Example: on a line already 70 chars long, order="1" needs 5 + 1 + 3 + 1 = 10, and 80 ≥
        // 76 moves it to a new line padded by 2 * indent + attrExtraIndent spaces, with no extra
        // separator added.
        if (n + l >= 76) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            for (int i = 0; i < attrExtraIndent; i++) {
                sb.append(' ');
            }
        } else if (appspace) {
            sb.append(' ');
        }
        sb.append(name);
        sb.append("=\"");
        sb.append(v);
        sb.append('"');
    }

    /**
     * The four markup characters become named entities. Letters, digits, the listed punctuation
     * and (unless escapews) space are copied. Everything else becomes a decimal character
     * reference, e.g. a tab becomes "&#9;".
     */
    private static void appendEscapedChar(StringBuffer sb, char c, boolean escapews) {
        if (c == '>') {
            sb.append("&gt;");
        } else if (c == '<') {
            sb.append("&lt;");
        } else if (c == '"') {
            sb.append("&quot;");
        } else if (c == '&') {
            sb.append("&amp;");
        } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                   (c >= '0' && c <= '9') ||
                   "!@#$%()[]{}.,:/\\?|-+*^_~=".indexOf(c) >= 0 ||
                   (c == ' ' && !escapews)) {
            sb.append(c);
        } else {
            // With escapews true a space also lands here as "&#32;"; chars from 128 up are written
            // as the decimal value of their UTF-16 unit, so a surrogate pair gives two references.
            sb.append("&#");
            sb.append(Integer.toString(c));
            sb.append(';');
        }
    }

    protected static void appendEscapedString(StringBuffer sb, String v, boolean escapews) {
        // Each char is escaped on its own, with no look-ahead.
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            appendEscapedChar(sb, c, escapews);
        }
    }

    /**
     * Writes values into the shared stringBuffer, cols per line, each padded to width fw; e.g. int
     * {1, -2}, fw 3, cols 2, RIGHT|SIGNED gives " +1  -2" and a newline. Padding comes from a
     * ten-space literal, so fw minus a value's length must not exceed 10.
     */
    private void wrarr(Object arr, int fw, int cols, int flags) {
        String[] sarr = null; int[] iarr = null;
        int n = 0;
        if (arr instanceof String[]) {
            sarr = (String[]) arr;
            n = sarr.length;
        } else if (arr instanceof int[]) {
            iarr = (int[]) arr;
            n = iarr.length;
        }
        for (int i = 0; i < n; i++) {
            if (i % cols == 0) {
                if (i != 0) {
                    stringBuffer.append("\n");
                }
            } else {
                stringBuffer.append(' ');
            }
            String s = null;
            if (sarr != null) {
                s = sarr[i];
            } else if (arr instanceof int[]) {
                s = String.valueOf(iarr[i]);
                // Only positive ints get '+'; zero and negatives keep their plain form.
                if ((flags & SIGNED) != 0 && iarr[i] > 0) {
                    s = "+" + s;
                }
            }
            if (s != null) {
                if ((flags & ALIGNMENT) == LEFT) {
                    stringBuffer.append(s);
                }
                if (s.length() < fw) {
                    stringBuffer.append("          ".substring(0, fw - s.length()));
                }
                if ((flags & ALIGNMENT) == RIGHT) {
                    stringBuffer.append(s);
                }
            }
        }
        stringBuffer.append('\n');
    }

    protected void writeArrayData(StringBuffer s, String v, char delim) {
        // StringTokenizer skips empty tokens, so runs of delimiters collapse, e.g. "1  2" with ' '
        // is written as "1 2".
        StringTokenizer st = new StringTokenizer(v, String.valueOf(delim));
        int i = 0;
        while (st.hasMoreTokens()) {
            if (i != 0) {
                s.append(delim);
            }
            writeData(s, st.nextToken());
            i++;
        }
    }

    protected void writeData(StringBuffer s, String v) {
        boolean needscdata = false;
        v = EncodingUtil.escape(v, 0);
        // Short values are tested char by char; any value of 64 or more chars goes to CDATA
        // without testing.
        if (v.length() < 64) {
            for (int i = 0; i < v.length() && !needscdata; i++) {
                char c = v.charAt(i);
                // Chars from 256 up also need CDATA, since the table covers only 0 to 255.
                needscdata = (c < 0 || c >= NEEDS_CDATA.length ||
                    NEEDS_CDATA[c]);
            }
        } else {
            needscdata = true;
        }
        if (needscdata) {
            int i = 0;
            while (i < v.length()) {
                // CDATA cannot contain "]]>", so each occurrence is split out and written as
                // "]]&gt;" outside any section. For example, "a]]>b" becomes
                // "<![CDATA[a]]>]]&gt;<![CDATA[b]]>"; writeCdata skips the empty pieces, so "]]>"
                // alone becomes just "]]&gt;".
                int j = v.indexOf("]]>", i);
                if (j >= 0) {
                    writeCdata(s, v.substring(i, j));
                    s.append("]]&gt;");
                    i = j + 3;
                } else {
                    j = v.length();
                    writeCdata(s, i > 0 ? v.substring(i) : v);
                    i = j;
                }
            }
        } else {
            // Because '<', '&' and spaces are flagged, plain output holds only letters, digits and
            // the table's punctuation.
            s.append(v);
        }
    }

    private static void writeCdata(StringBuffer sb, String s) {
        // Empty pieces produce no section at all.
        if (s.length() != 0) {
            sb.append("<![CDATA[");
            sb.append(s);
            sb.append("]]>");
        }
    }

    protected static String getAtomId(MolAtom a, HashMap h) {
        // Ids are handed out on first request as "a" plus the map size plus one, so the first atom
        // asked for is "a1" and later requests return the same id.
        String id = (String) h.get(a);
        if (id == null) {
            id = "a" + (h.size() + 1);
            h.put(a, id);
        }
        return id;
    }
}
