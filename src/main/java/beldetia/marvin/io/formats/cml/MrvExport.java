/*
 * Writes molecules and whole documents as MRV XML on top of the inherited CML writer. open emits
 * the inherited header and, when the global GUI properties carry a true "saveproperties" flag, an
 * MHead/MarvinGUI block. convert then builds one MDocument element per call: it temporarily
 * flattens hierarchic properties and switches the molecule to GUI-contracted state, restoring both
 * afterwards, while convert0 walks the document objects in order and writes chemical structs,
 * molecule movies and other graphics objects. Atom, bond, S-group, R-group, palette and page
 * details come from the protected methods overridden here. Document-level references such as "o3"
 * or "m2.a5" are 1-based positions taken from document object order, so they stay consistent only
 * while that order is unchanged during the export.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Adds one piece of state of its own, the global GUI property container, to what it inherits.
 * Constants such as STGRP_ABS and REACTION_LIST_IDS are used unqualified and are not declared in
 * this class.
 */
public class MrvExport extends CMLExport implements MrvReservedWords {

    /** Container of the global GUI properties. */
    protected MPropertyContainer globalGUIProperties;

    /** Empty constructor for this format */
    public MrvExport() {
        // Stores the format name in the inherited field. The option descriptors below are still
        // requested under the cml name.
        theFormat = "mrv";
    }

    /**
     * Ignores both the format name and the option names it is given and always asks the superclass
     * for the cml descriptors with this fixed option list, so every caller gets the same set.
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
        super.getOptionDescriptors("cml", "a_gen a_bas -a H -H", l);
    }

    public Object open(String fmtopts) throws MolExportException {
        // The result is used through toString, so the superclass must return a non-null header.
        Object o = super.open(fmtopts);
        // Set after super.open returns, so any value chosen while the options were parsed is
        // overridden and atoms are always written in array form.
        useAtomArray = true;
        StringBuffer sbuf = new StringBuffer(o.toString());
        if (guiPropertiesToBeSaved()) {
            try {
                // The properties are appended to a fresh copy and assigned back only on success.
                // If the export fails partway, sbuf still holds the plain header, the partial
                // MHead is dropped and open continues.
                sbuf = doSaveProperties(new StringBuffer(sbuf.toString()));
            } catch (MolExportException mex) {
                // A failure here is only reported on standard error and never reaches the caller.
                System.err.println("Could not export GUI properties.");
                mex.printStackTrace();
            }
        }
        return sbuf.toString();
    }

    /**
     * Wraps the MarvinGUI list in an MHead element. It is called only after guiPropertiesToBeSaved
     * has returned true, which also guarantees that globalGUIProperties is non-null here.
     */
    private StringBuffer doSaveProperties(StringBuffer sbuf) throws MolExportException {
        beginTag(sbuf, "MHead", 0);
        sbuf.append(">\n");
        appendGlobalPropertyList(sbuf, globalGUIProperties, "marvin", 1);
        endTag(sbuf, "MHead", 0);
        return sbuf;
    }

    /**
     * True only when a container is set and its "saveproperties" entry exists and holds true. A
     * missing container or a missing entry both mean nothing is saved.
     */
    private boolean guiPropertiesToBeSaved() {
        boolean saveProps = false;
        // Are there GUI properties to save?
        if ((globalGUIProperties != null)) {
            // Do we need to save?
            MBooleanProp doSave = (MBooleanProp) globalGUIProperties.get("saveproperties");
            if (doSave != null) {
                saveProps = doSave.booleanValue();
            }
        }
        return saveProps;
    }

    /**
     * Appends the valid properties of a property container to a StringBuffer
     * as mprop elements inside a MarvinGUI element.
     *
     * @param  sb          The StringBuffer to which the dictionary is to be appended.
     * @param  props       The MPropertyContainer object that holds the properties.
     * @param  dictName    The dictRef for the property list element.
     * @param  indent      The indentation level
     * @exception  beldetia.marvin.io.MolExportException
     */
    protected void appendGlobalPropertyList(StringBuffer sb, MPropertyContainer props, String dictName, int indent) throws MolExportException {
        // An empty container writes nothing at all, not even an empty MarvinGUI element.
        int nprop = props.size();
        if (nprop == 0) {
            return;
        }
        beginTag(sb, "MarvinGUI", indent);
        sb.append(">\n");
        // Walks the container by index and looks each value up by its key, so the output order
        // follows the container's key order.
        for (int i = 0; i < nprop; i++) {
            String key = props.getKey(i);
            MProp val = props.get(key);
            // Values the container reports as invalid are skipped silently, so the written list
            // can be shorter than nprop.
            if (props.isValid(val)) {
                beginTag(sb, "mprop", indent + 1);
                writeAttr(sb, "name", key);
                String xsdtype = val.getPropXSDType();
                // String values omit dataType. Any other type gets an "xsd:" prefix: a property
                // whose getPropXSDType returns "boolean" is written with dataType="xsd:boolean".
                if (!xsdtype.equalsIgnoreCase("string")) {
                    writeAttr(sb, "dataType", "xsd:" + xsdtype);
                }
                // The value text comes from the inherited propertyToString, which also receives
                // the container.
                String vals = propertyToString(val, props);
                writeAttr(sb, "value", vals);
                sb.append("/>\n");
            }
        }
        endTag(sb, "MarvinGUI", indent);
    }

    /**
     * Fetch a string representation of this molecule.
     *
     * @param  mol  The molecule containing the data.
     * @return      The string representation
     * @exception  beldetia.marvin.io.MolExportException
     */
    public Object convert(Molecule mol) throws MolExportException {
        // Properties are flattened only if they were hierarchic, and the saved flag restores the
        // hierarchy in the finally block. A failing convert0 therefore still leaves the property
        // layout as it was found.
        MPropertyContainer props = mol.properties();
        boolean hierarchic = props.isHierarchic();
        boolean guicontracted = mol.isGUIContracted();
        if (hierarchic) {
            props.flatten();
        }
        // The S-group crossing-bond sort is not undone afterwards, so the molecule keeps the
        // sorted order after export.
        mol.sortSgroupXBonds();
        // Contraction is switched on only when it was off, and the finally block switches it back
        // only in that case. A molecule that was already contracted stays contracted.
        if (!guicontracted) {
            mol.setGUIContracted(true);
        }
        try {
            return convert0(mol);
        } finally {
            if (!guicontracted) {
                mol.setGUIContracted(false);
            }
            if (hierarchic) {
                props.hierarchize();
            }
        }
    }

    /**
     * Fetch a string representation of this molecule.
     *
     * @param  mol  The molecule containing the data.
     * @return      The string representation
     * @exception  beldetia.marvin.io.MolExportException
     */
    private Object convert0(Molecule mol) throws MolExportException {
        // Reuses the inherited buffer and clears it. The string returned below is a snapshot, but
        // any earlier result still held as the buffer itself would be overwritten.
        StringBuffer sbuf = stringBuffer;
        sbuf.setLength(0);
        MDocument doc = mol.getDocument();
        Vector mols = new Vector();
        beginTag(sbuf, "MDocument", 0);
        // A molecule without a document is written as a single MChemicalStruct, with no palette,
        // page or document-property output.
        if (doc == null) {
            sbuf.append(">\n");
            appendChemicalStruct(sbuf, mol, 1);
        } else {
            // Palette and page settings are attributes of MDocument, so they must be written
            // before the ">" that closes its start tag.
            writeSetPaletteAttrs(sbuf, doc, 0);
            writePageSettingsAttrs(sbuf, doc, 0);
            sbuf.append(">\n");
            appendPropertyList(sbuf, doc.properties(), 1);
            // The loop index doubles as the object id "o(i+1)". Objects written as chemical
            // structs or movies, and skipped arrows, still use up an index, so ids of the other
            // objects keep matching doc.indexOf in appendPoint.
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mo = (MChemicalStruct) o;
                    Molecule m = (Molecule) mo.getMoleculeGraph();
                    // A struct is written unless it has neither atoms nor properties. A
                    // property-only molecule is still written so its data is kept.
                    if (!m.isEmpty() || m.getPropertyCount() != 0) {
                        appendChemicalStruct(sbuf, m, 1);
                    }
                } else if (o instanceof MMoleculeMovie) {
                    MMoleculeMovie mmm = (MMoleculeMovie) o;
                    appendMoleculeMovie(sbuf, mmm, 1);
                } else if (!(o instanceof MRArrow)) {
                    appendMObject(sbuf, doc, o, i, 1);
                }
            }
        }
        endTag(sbuf, "MDocument", 0);
        return sbuf.toString();
    }

    /**
     * Writes one graphics object as an element named after its class. Its attribute keys become
     * XML attributes, its CDATA keys become Field children and its points become point children.
     */
    private void appendMObject(StringBuffer sbuf, MDocument doc, MObject o, int index, int indent) throws MolExportException {
        String s = o.getClass().getName();
        Vector attrs = new Vector();
        // Classes in the graphics package lose their package prefix, so
        // beldetia.struc.graphics.MPolyline becomes the element MPolyline. A class from any other
        // package keeps its full name as the tag.
        if (s.startsWith("beldetia.struc.graphics.")) {
            s = s.substring("beldetia.struc.graphics.".length());
        }
        beginTag(sbuf, s, indent);
        // An index of -1 suppresses the id. convert0 always passes the document index, so the
        // objects it writes always get one.
        if (index != -1) {
            writeAttr(sbuf, "id", "o" + (index + 1));
        }
        { //MObjectAttributes
            // The same vector is cleared and reused for the plain keys and then for the CDATA
            // keys.
            attrs.removeAllElements();
            o.addAttributeKeys(attrs);
            for (int j = 0; j < attrs.size(); j++) {
                String key = (String) attrs.elementAt(j);
                String v = o.getAttribute(key);
                // Keys whose value is null are left out rather than written as empty attributes.
                if (v != null) {
                    writeAttr(sbuf, key, v, indent);
                }
            }
        }
        { //MGraphicsObject
            attrs.removeAllElements();
            o.addCdataAttributeKeys(attrs);
            // CDATA attributes are written as child elements, so they count toward deciding
            // whether the element needs a body.
            int nc = attrs.size();  // cdata attributes are written as elements
            int np = o.getPointCount();
            // With neither points nor fields the element is self-closed. Otherwise a body is
            // opened and closed with the same tag name s.
            if (np == 0 && nc == 0) {
                sbuf.append(" />\n");
            } else {
                sbuf.append(">\n");
                for (int j = 0; j < nc; j++) {
                    String key = (String) attrs.elementAt(j);
                    String v = o.getAttribute(key);
                    beginTag(sbuf, "Field", indent + 1);
                    writeAttr(sbuf, "name", key);
                    sbuf.append('>');
                    writeData(sbuf, v);
                    // The closing Field tag gets indent 0 because it follows the data on the same
                    // line.
                    endTag(sbuf, "Field", 0);
                }
                for (int j = 0; j < np; j++) {
                    MPoint p = o.getPoint(j);
                    // Points need the document so that sticky and atom-set points can be turned
                    // into references to other objects.
                    appendPoint(sbuf, p, doc, indent + 1);
                }
                endTag(sbuf, s, indent);
            }
        }
    }
    
    /** 
     * Indicates that a whole document with MChemicalStruct can be exported. 
     */
    public boolean isDocumentExport() {
        // Tells callers that convert can write a whole document, including its MChemicalStruct
        // objects, rather than only a bare molecule.
        return true;
    }

    /**
     * Writes one point either as a reference or as coordinates. Atom-set points become
     * "m<molecule>.a<atom>" lists. Sticky mid and rectangle points become references to their
     * parent object by its "o" id. Everything else becomes x/y(/z).
     */
    private void appendPoint(StringBuffer sbuf, MPoint p, MDocument doc, int indent) throws MolExportException {
        if (p instanceof MAtomSetPoint) {
            MAtomSetPoint acp = (MAtomSetPoint) p;
            MolAtom[] atoms = acp.getAtoms();
            double[] weights = acp.getWeights();
            beginTag(sbuf, "MAtomSetPoint", indent);
            StringBuffer atomSbuf = new StringBuffer();
            // i advances only after an atom has been resolved, and every failure throws, so the
            // loop ends either with all atoms written or with an exception.
            int i = 0;
            while (i < atoms.length) {
                MolAtom a = atoms[i];
                MoleculeGraph ma = (MoleculeGraph) a.getParent();
                // An atom outside any molecule graph cannot be referenced, so export stops.
                if (ma == null) {
                    throw new MolExportException("atom without parent: " + a);
                }

                // molcount counts the molecules passed over before the one holding the atom. Only
                // containers that report containing the atom take part; the others are skipped
                // without changing molcount.
                int molcount = 0;
                int molId = -1;
                // atomId is the atom's index in its own graph. For example, the fifth atom of the
                // second molecule found gives "m2.a5".
                int atomId = ma.indexOf(a);
                for (int j = 0; j < doc.getObjectCount(); j++) {
                    MObject mo = doc.getObject(j);
                    if (mo instanceof MChemicalStruct) {
                        MChemicalStruct mcs = (MChemicalStruct) mo;
                        MoleculeGraph m = mcs.getMoleculeGraph();
                        if (!mcs.containsAtom(a)) {
                            continue;
                        }
                        // getMoleculeId numbers the sub-molecules of a reaction or R-group
                        // structure. For example, an atom whose graph is the second component of a
                        // reaction struct gets k = 1 and so molId = molcount + 1.
                        int k = getMoleculeId(m, ma);
                        if (k < 0) {
                            molcount += countMolecules(m);
                        } else {
                            molId = molcount + k;
                            break;
                        }
                    } else if (mo instanceof MMoleculeMovie) {
                        MMoleculeMovie mmm = (MMoleculeMovie) mo;
                        if (!mmm.containsAtom(a)) {
                            continue;
                        }

                        // Movie frames are counted in the same order appendMoleculeMovie writes
                        // them, so frame-relative numbering matches the written MChemicalStruct
                        // elements.
                        for (int k = 0; k < mmm.getMoleculeCount(); k++) {
                            Molecule m = mmm.getMolecule(k);
                            int l = getMoleculeId(m, ma);
                            if (l >= 0) {
                                molId = molcount + l;
                                break;
                            }
                            molcount += countMolecules(m);
                        }
                    }
                }
                // Both the molecule and the atom must be located. Otherwise the exception names
                // the atom and its position in the set.
                if (atomId >= 0 && molId >= 0) {
                    if (i > 0) {
                        atomSbuf.append(' ');
                    }
                    atomSbuf.append('m');
                    atomSbuf.append(molId + 1);
                    atomSbuf.append(".a");
                    atomSbuf.append(atomId + 1);
                    ++i;
                } else {
                    throw new MolExportException("document does not contain " + atoms[i] + " (" + i + ") in MAtomSetPoint");
                }
            }
            writeAttr(sbuf, "atomRefs", atomSbuf.toString());
            // Weights are optional and written only when the point has them.
            if (weights != null) {
                writeAttr(sbuf, "weights", weights);
            }
        } else if (p instanceof MMidPoint.Sticky && doc.indexOf(((MMidPoint) p).getParentLine()) > 0) {
            MMidPoint mp = (MMidPoint) p;
            beginTag(sbuf, "MMidPoint", indent);
            int pos = mp.getPositionInPolyline();
            // Position 0 is left out, so only non-zero positions in the polyline are written.
            if (pos != 0) {
                writeAttr(sbuf, "pos", String.valueOf(pos));
            }
            int index = doc.indexOf(mp.getParentLine());
            writeAttr(sbuf, "lineRef", "o" + (index + 1));
        } else if (p instanceof MRectanglePoint.Sticky && doc.indexOf(((MRectanglePoint) p).getParentRect()) > 0) {
            MRectanglePoint rp = (MRectanglePoint) p;
            beginTag(sbuf, "MRectanglePoint", indent);
            // Unlike the mid point, the rectangle position is always written, even when it is 0.
            writeAttr(sbuf, "pos", String.valueOf(rp.getPositionInRect()));
            int index = doc.indexOf(rp.getParentRect());
            writeAttr(sbuf, "rectRef", "o" + (index + 1));
        } else {
            beginTag(sbuf, "MPoint", indent);
            DPoint3 q = p.getLocation();
            writeAttr(sbuf, "x", String.valueOf(q.x));
            writeAttr(sbuf, "y", String.valueOf(q.y));
            // The z coordinate is written only when it is non-zero, which keeps 2D points to x and
            // y.
            if (q.z != 0) {
                writeAttr(sbuf, "z", String.valueOf(q.z));
            }
        }
        // Every branch leaves an open start tag, so each is closed here as an empty element.
        sbuf.append(" />\n");
    }

    /**
     * Each frame becomes its own MChemicalStruct inside the movie element, in frame order, which
     * is the order appendPoint relies on for molecule numbering.
     */
    private void appendMoleculeMovie(StringBuffer sbuf, MMoleculeMovie mmm, int indent) throws MolExportException {
        beginTag(sbuf, "MMoleculeMovie", indent);
        sbuf.append(">\n");
        for (int i = 0; i < mmm.getMoleculeCount(); i++) {
            appendChemicalStruct(sbuf, mmm.getMolecule(i), indent + 1);
        }
        endTag(sbuf, "MMoleculeMovie", indent);
    }

    private void appendChemicalStruct(StringBuffer sbuf, Molecule mol, int indent) throws MolExportException {
        beginTag(sbuf, "MChemicalStruct", indent);
        sbuf.append(">\n");
        // The main molecule comes first. For an RgMolecule its R-group definitions follow as
        // Rgroup siblings inside the same MChemicalStruct.
        appendMolecule(sbuf, mol, indent + 1);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                int k = rgmol.getRgroupId(i);
                beginTag(sbuf, "Rgroup", indent + 1);
                writeAttr(sbuf, "rgroupID", String.valueOf(k));
                { // set rlogic properties
                    // The rlogic word packs flags. Bit 15 says a "then" R-group number is stored
                    // in bits 16-30, and bit 31 enables restH. For example, 0x00038000 has bit 15
                    // set and gives thenR = 3.
                    int f = rgmol.getRlogic(i);
                    if ((f & 0x8000) != 0) {
                        int thenR = (f >> 16) & 0x7fff;
                        writeAttr(sbuf, "thenR", String.valueOf(thenR), indent + 1);
                    }
                    if ((f & 0x80000000) != 0) {
                        writeAttr(sbuf, "restH", "on", indent + 1);
                    }
                }
                { // set range logic
                    String range = rgmol.getRlogicRange(i);
                    // Neither an empty range nor ">0" is written; any other range text is copied
                    // as it stands.
                    if (!range.equals("") && !range.equals(">0")) {
                        writeAttr(sbuf, "rlogicRange", range, indent + 1);
                    }
                }
                sbuf.append(">\n");
                
                // Each member is written as a plain molecule at one level deeper than the Rgroup
                // element.
                int n = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < n; j++) {
                    Molecule m = rgmol.getRgroupMember(i, j);
                    appendMolecule(sbuf, m, indent + 2);
                }
                endTag(sbuf, "Rgroup", indent + 1);
            }
        }
        endTag(sbuf, "MChemicalStruct", indent);
    }

    /**
     * Collects which atom, bond and extra-label set numbers occur across every struct and movie
     * frame, then writes the color, font and thickness of each used set as comma-separated
     * "index:value" lists on the MDocument start tag.
     */
    private void writeSetPaletteAttrs(StringBuffer sb, MDocument doc, int indent) {
        boolean[] atomsets = null, bondsets = null, extraLabelSets = null;
        int i;

        // Runs before any extra-label color is read from the document below.
        doc.setExtraLabelColorsForDocument((Molecule) doc.getMainMoleculeGraph());

        // The three flag arrays start as null and are created only when some graph reports a set,
        // so null later means that no set of that kind was found.
        for (i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct) mo).getMoleculeGraph();
                if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                    if (m.hasAtomSet() || m.hasBondSet()) {
                        boolean[][] s = findAtomAndBondSets(m, atomsets, bondsets);
                        atomsets = s[0];
                        bondsets = s[1];
                    }
                    if (m.hasExtraLabelSet()) {
                        extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                    }
                }
            } else if (mo instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie) mo;
                for (int j = 0; j < mmm.getMoleculeCount(); j++) {
                    Molecule m = mmm.getMolecule(j);
                    if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                        if (m.hasAtomSet() || m.hasBondSet()) {
                            boolean[][] s = findAtomAndBondSets(m, atomsets, bondsets);
                            atomsets = s[0];
                            bondsets = s[1];
                        }
                        if (m.hasExtraLabelSet()) {
                            extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                        }
                    }
                }
            }
        }

        // color modes: 0 = default, 1 = custom color, 2 = none
        if (atomsets != null || doc.getAtomSetColorMode(0) == 1 || doc.getAtomSetFont(0) != null) {
            StringBuffer sb1 = new StringBuffer(), sbf = new StringBuffer();
            if (atomsets != null) {
                boolean first = true;
                boolean firstf = true;
                for (i = 0; i < atomsets.length; i++) {
                    if (atomsets[i]) {
                        int rgb = doc.getAtomSetRGB(i);
                        int cmode = doc.getAtomSetColorMode(i);
                        MFont f = doc.getAtomSetFont(i);
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;
                        // Mode 1 writes the color itself, for example "2:" followed by the color
                        // text. Mode 0 writes "2:D" and mode 2 writes "2:N".
                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else if (cmode == 0) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":D");
                        } else if (cmode == 2) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":N");
                        }
                        // Fonts form a separate list with its own first-item flag, because sets
                        // without a font add nothing to it.
                        if (f != null) {
                            if (!firstf) {
                                sbf.append(',');
                            }
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else {
                int cmode = doc.getAtomSetColorMode(0);
                int rgb = doc.getAtomSetRGB(0);
                MFont f = doc.getAtomSetFont(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            if (sb1.length() > 0) {
                writeAttr(sb, "atomSetRGB", sb1.toString(), indent);
            }
            if (sbf.length() > 0) {
                writeAttr(sb, "atomSetFont", sbf.toString(), indent);
            }
        }
        // Bonds differ from atoms: a bond set not in custom-color mode is written as ":N",
        // whatever its mode.
        if (bondsets != null || doc.getBondSetColorMode(0) == 1 || doc.getBondSetThickness(0) != 0) {
            StringBuffer sb1 = new StringBuffer(), sbt = new StringBuffer();
            if (bondsets != null) {
                boolean first = true;
                boolean firstt = true;
                for (i = 0; i < bondsets.length; i++) {
                    if (bondsets[i]) {
                        int rgb = doc.getBondSetRGB(i);
                        int cmode = doc.getBondSetColorMode(i);
                        double thickness = doc.getBondSetThickness(i);
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;
                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else {
                            sb1.append(String.valueOf(i));
                            sb1.append(":N");
                        }
                        // Thickness is written only when positive. For example, set 0 with
                        // thickness 0.1 gives "0:0.1".
                        if (thickness > 0) {
                            if (!firstt) {
                                sbt.append(',');
                            }
                            sbt.append(String.valueOf(i));
                            sbt.append(":");
                            sbt.append(thickness);
                            firstt = false;
                        }
                    }
                }
            } else {
                int cmode = doc.getBondSetColorMode(0);
                int rgb = doc.getBondSetRGB(0);
                double thickness = doc.getBondSetThickness(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (thickness > 0) {
                    sbt.append(String.valueOf(0));
                    sbt.append(":");
                    sbt.append(thickness);
                }
            }
            if (sb1.length() > 0) {
                writeAttr(sb, "bondSetRGB", sb1.toString(), indent);
            }
            if (sbt.length() > 0) {
                writeAttr(sb, "bondSetLineThickness", sbt.toString(), indent);
            }
        }
        if (extraLabelSets != null || doc.getExtraLabelSetColorMode(0) == 1 || doc.getExtraLabelSetFont(0) != null) {
            StringBuffer sb1 = new StringBuffer(), sbf = new StringBuffer();
            if (extraLabelSets != null) {
                boolean first = true;
                boolean firstf = true;
                for (i = 0; i < extraLabelSets.length; i++) {
                    if (extraLabelSets[i]) {
                        // Extra-label colors are a long that holds two packed colors, so the long
                        // overload of makeColorString is used.
                        long rgb = doc.getExtraLabelSetRGBs(i);
                        int cmode = doc.getExtraLabelSetColorMode(i);
                        MFont f = doc.getExtraLabelSetFont(i);
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;
                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else if (cmode == 0 || rgb == 0) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":D");
                        } else if (cmode == 2) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":N");
                        }
                        if (f != null) {
                            if (!firstf) {
                                sbf.append(',');
                            }
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else {
                int cmode = doc.getExtraLabelSetColorMode(0);
                long rgb = doc.getExtraLabelSetRGBs(0);
                MFont f = doc.getExtraLabelSetFont(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            // A list made only of "0:D" is suppressed, so an untouched default label set adds no
            // attribute.
            if (sb1.length() > 0 && !sb1.toString().equals("0:D")) {
                writeAttr(sb, "extraLabelSetRGB", sb1.toString(), indent);
            }
            if (sbf.length() > 0) {
                writeAttr(sb, "extraLabelSetFont", sbf.toString(), indent);
            }
        }
    }

    /**
     * Gets the boolean flags representing the used extra label sets.
     */
    private static boolean[] findExtraLabelSets(MoleculeGraph m, boolean[] els) {
        // Marks each extra-label set number used by any atom of the union graph in a 64-slot array
        // created on first use. The array passed in is extended, so flags from earlier graphs are
        // kept. A number outside 0-63 throws ArrayIndexOutOfBoundsException.
        MoleculeGraph u = m.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            int seq = u.getAtom(i).getExtraLabelSetSeq();
            if (els == null) {
                els = new boolean[64];
            }
            els[seq] = true;
        }
        return els;
    }

    /**
     * Gets the boolean flags representing the used atom and bond sets.
     */
    private static boolean[][] findAtomAndBondSets(MoleculeGraph m, boolean[] atomsets, boolean[] bondsets) {
        /* Make sure graph of union is checked out! */
        MoleculeGraph u = m.getGraphUnion();
        // Atom and bond set numbers index fixed 64-slot arrays that are created lazily. Arrays
        // from earlier graphs are updated in place and returned as a pair, because Java cannot
        // return two arrays otherwise.
        int seq;
        for (int j = 0; j < u.getAtomCount(); j++) {
            seq = u.getAtom(j).getSetSeq();
            if (atomsets == null) {
                atomsets = new boolean[64];
            }
            atomsets[seq] = true;
        }
        for (int j = 0; j < u.getBondCount(); j++) {
            seq = u.getBond(j).getSetSeq();
            if (bondsets == null) {
                bondsets = new boolean[64];
            }
            bondsets[seq] = true;
        }
        // Slot 0 holds the atom flags and slot 1 the bond flags; either may still be null when the
        // graph has none.
        boolean[][] res = new boolean[2][];
        res[0] = atomsets;
        res[1] = bondsets;
        return res;
    }

    private void writePageSettingsAttrs(StringBuffer sb, MDocument doc, int indent) {
        PageSettings ps = doc.getPageSettings();
        // Nothing is written unless page settings exist and are enabled, so multipageEnabled is
        // always "true" when present.
        if (ps != null && ps.isEnabled()) {
            writeAttr(sb, "multipageEnabled", String.valueOf(ps.isEnabled()), indent);
            // The selected page is stored 0-based and written 1-based.
            writeAttr(sb, "multipageSelectedPage", String.valueOf(ps.getSelectedPage() + 1), indent);
            writeAttr(sb, "multipageColumnCount", String.valueOf(ps.getColumnCount()), indent);
            writeAttr(sb, "multipageRowCount", String.valueOf(ps.getRowCount()), indent);
            writeAttr(sb, "multipageWidth", String.valueOf(ps.getWidth()), indent);
            writeAttr(sb, "multipageHeight", String.valueOf(ps.getHeight()), indent);
            writeAttr(sb, "multipageLeft", String.valueOf(ps.getLeftMargin()), indent);
            writeAttr(sb, "multipageRight", String.valueOf(ps.getRightMargin()), indent);
            writeAttr(sb, "multipageTop", String.valueOf(ps.getTopMargin()), indent);
            writeAttr(sb, "multipageBottom", String.valueOf(ps.getBottomMargin()), indent);
        }
    }

    private static String makeColorString(int i, int rgb) {
        // Produces "index:color", with the color text formatted by ColorParser.
        return String.valueOf(i) + ":" + ColorParser.toString(rgb);
    }

    /**
     * Unpacks the two colors held in the long. The second is appended after "|" only when it is
     * non-zero, giving "i:c1" or "i:c1|c2".
     */
    private static String makeColorString(int i, long rgbs) {
        int rgb1 = MolAtom.getExtraLabelColor(rgbs, 0);
        int rgb2 = MolAtom.getExtraLabelColor(rgbs, 1);
        String res = String.valueOf(i) + ":" + ColorParser.toString(rgb1);
        if (rgb2 != 0) {
            res += ("|" + ColorParser.toString(rgb2));
        }
        return res;
    }

    /**
     * Builds "index:family-STYLE-size". For example, family Dialog, style 1 and size 10.5 give
     * "0:Dialog-BOLD-10". A style outside 0-3 leaves the style part empty, and the size is
     * truncated to an int.
     */
    private static String makeFontString(int i, MFont f) {
        String s = String.valueOf(i) + ":" + f.getFamily() + "-";
        int style = f.getStyle();
        String st = "";
        if (style >= 0 && style <= 3) {
            st = style == 0 ? "PLAIN" : (style == 1 ? "BOLD" : (style == 2 ? "ITALIC" : "BOLDITALIC"));
        }
        s += (st + "-" + (int) f.getSizeDouble());
        return s;
    }

    /**
     * Extends the reaction tag
     * with the absolute stereo flag.
     *
     * @param s         the output string buffer
     * @param rxn       the molecule to output
     */
    protected void extendReactionTag(StringBuffer s, RxnMolecule rxn) {
        writeAbsStereo(s, rxn);
    }

    /**
     * Only a true flag is written; the attribute is absent for molecules without absolute stereo.
     */
    private void writeAbsStereo(StringBuffer sb, Molecule mol) {
        if (mol.isAbsStereo()) {
            writeAttr(sb, "absStereo", "true");
        }
    }

    /**
     * Also exports agents of reaction.
     *
     * @param s         the output string buffer
     * @param rxn       the molecule to output
     * @param indent    depth for pretty indentation
     * @param sCount    the number of agents
     */
    protected void reactionListExtension(StringBuffer s, RxnMolecule rxn, int indent, int sCount) throws MolExportException {
        // Agents are component list 2 of the reaction. sCount comes from the caller, and each
        // agent is written through the inherited molecule writer with its own properties.
        beginTag(s, "agentList", indent + 1);
        s.append(">\n");
        for (int j = 0; j < sCount; j++) {
            Molecule m = rxn.getComponent(2, j);
            appendMolecule0(s, m, m.properties(), indent + 2);
        }
        endTag(s, "agentList", indent + 1);
    }

    /**
     * Extends the molecule tag
     * with the absolute stereo flag.
     *
     * @param sb        the output string buffer
     * @param mol       the molecule to output
     */
    protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
        writeAbsStereo(sb, mol);
    }

    /**
     * Appends data blocks at the end of bond and atoms lines.
     *
     * @param sb            The StringBuffer to which the molecule is to be appended.
     * @param mol           The molecule containing S groups.
     * @param atomHash      Map atoms to string ids.
     * @param indent    depth for pretty indentation
     * @exception  beldetia.marvin.io.MolExportException
     */
    protected void sgroupExtension(StringBuffer sb, Molecule mol, HashMap atomHash, int indent) throws MolExportException {
        // Only top-level S-groups are started here. appendSgroup writes each child inside its
        // parent, so every S-group is written exactly once.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getParentSgroup() != null) { //nested S-group - its already exported by its parent
                continue;
            }
            appendSgroup(sb, sg, atomHash, indent + 1);
        }
    }

    /**
     * Is the sgroup type one of the polymer types.
     * @return true if the sgroup's type is a polymer type.
     */
    private boolean isPolymer(int type) {
        // Type codes that map to polymer element names in getPolymerGroupName.
        return type == 11 || type == 5 || type == 6 ||
                type == 15 || type == 7 || type == 2;
    }

    private String getPolymerGroupName(Sgroup sg) {
        switch (sg.getType()) {
            case 2: return "SruSgroup";
            case 11: return "AnyPolymerSgroup";
            case 5: {
                if (sg.getSubType() == 1) {
                    return "AlternatingCopolymerSgroup";
                }
                if (sg.getSubType() == 3) {
                    return "BlockCopolymerSgroup";
                }
                if (sg.getSubType() == 2) {
                    return "RandomCopolymerSgroup";
                }
                if (sg.getSubType() == 0) {
                    return "CopolymerSgroup";
                }
            }
            case 6: return "CrosslinkSgroup";
            case 7: return "ModificationSgroup";
            case 15: return "GraftSgroup";
            default: return null;
        }
    }

    /**
     * only for COMPONENT, MER, MONOMER and GENERIC sgroups
     * @return true if the sgroup can contain chargeOnAtoms or chargeOnBracket attribute
     */
    private boolean canHaveCharge(int id) {
        // Type codes for which appendSgroup writes a charge attribute.
        return id == 13 || id == 12 || id == 4 || id == 3;
    }

    /**
     * Appends a S group description to the StringBuffer.
     *
     * @param sb            The StringBuffer to which the S group is to be appended.
     * @param sg            The S group.
     * @param atomHash      Map atoms to string ids.
     * @param indent    depth for pretty indentation
     * @exception beldetia.marvin.io.MolExportException
     */
    private void appendSgroup(StringBuffer sb, Sgroup sg, HashMap atomHash, int indent) throws MolExportException {
        // Writes one S-group as a molecule element with id "sg(index+1)" from its position in the
        // parent molecule. The role is chosen first by class and then by type code, and the
        // content form depends on the kind. When children exist, every branch leaves the element
        // open so they can be nested before the closing tag.
        Molecule pmol = sg.getParentMolecule();
        MoleculeGraph m = sg.getSgroupGraph();
        beginTag(sb, "molecule", indent);
        int i = pmol.indexOf(sg);
        writeAttr(sb, "id", "sg" + (i + 1));
        String role = "Sgroup";
        if (sg instanceof SuperatomSgroup) {
            role = "SuperatomSgroup";
        } else if (sg instanceof MultipleSgroup) {
            role = "MultipleSgroup";
        } else if (sg instanceof DataSgroup) {
            role = "DataSgroup";
        } else if (sg.getType() == 13) {
            role = "ComponentSgroup";
        } else if (sg.getType() == 8) {
            role = "MixtureSgroup";
        } else if (sg.getType() == 9) {
            role = "FormulationSgroup";
        } else if (isPolymer(sg.getType())) {
            role = getPolymerGroupName(sg);
        } else if (sg.getType() == 14) {
            role = "MulticenterSgroup";
        } else if (sg.getType() == 12) {
            role = "GenericSgroup";
        } else if (sg.getType() == 4) {
            role = "MerSgroup";
        } else if (sg.getType() == 3) {
            role = "MonomerSgroup";
        }
        writeAttr(sb, "role", role, indent);
        String subscript = sg.getSubscript();
        // Data S-groups never get a title, even when their subscript is non-empty.
        if (subscript.length() != 0 && !(sg instanceof DataSgroup)) {
            writeAttr(sb, "title", subscript, indent);
        }
        if (canHaveCharge(sg.getType())) {
            // Charge location 1 is written as onAtoms; any other value is written as onBracket.
            writeAttr(sb, "charge", sg.getChargeLocation() == 1 ? "onAtoms" : "onBracket", indent);
        }
        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup superSg = (SuperatomSgroup) sg;
            SgroupAtom supat = superSg.getSuperAtom();
            String leftName = supat.getLeftName();
            if (leftName != null) {
                writeAttr(sb, "leftName", leftName, indent);
            }
            String rightName = supat.getRightName();
            if (rightName != null) {
                writeAttr(sb, "rightName", rightName, indent);
            }
            int labelCenter = supat.getLabelCenter();
            if (labelCenter != 0) {
                // A label center of 0 is omitted, -1 is written as AUTO and any other value as its
                // number.
                if (labelCenter == -1) {
                    writeAttr(sb, "labelCenter", "AUTO", indent);
                } else {
                    writeAttr(sb, "labelCenter", String.valueOf(labelCenter), indent);
                }
            }
        }

        // Increments the inherited counter before use, so S-group molIDs continue the same
        // numbering: with the counter at 2, this S-group becomes "m3".
        currentMoleculeCount++;
        writeAttr(sb, "molID", "m" + currentMoleculeCount);
        int nchildren = sg.getChildSgroupCount();
        // Only a contracted superatom group carries its own graph as nested content. An expanded
        // one falls through to the later branches.
        if (sg instanceof SuperatomSgroup && !((Expandable) sg).isExpanded()) {
            sb.append(">\n");
            appendMoleculeGraph(sb, m, sg, atomHash, indent + 1);
            if (nchildren == 0) {
                endTag(sb, "molecule", indent);
            }
        } else if (sg instanceof MultipleSgroup) {
            MultipleSgroup mulsg = (MultipleSgroup) sg;
            // Multiple-group atom references use 1-based indices in the parent molecule, not
            // atomHash, so each atom must belong to pmol.
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);
            sb.append("atomRefs=\"");
            for (int j = 0; j < mulsg.getRepeatingUnitAtomCount(); j++) {
                MolAtom a = mulsg.getRepeatingUnitAtom(j);
                int k = pmol.indexOf(a);
                if (k < 0) {
                    throw new MolExportException("invalid Sgroup atom");
                }
                String id = "a" + (k + 1);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }
            // Without children the element is self-closed here. Otherwise only the start tag is
            // closed and the end tag follows the children.
            if (nchildren == 0) {
                sb.append("\"\n");
                appendIndentSpaces(sb, indent + 1);
                sb.append("/>\n");
            } else {
                sb.append("\">\n");
            }
        } else if (sg instanceof DataSgroup) {
            DataSgroup dsg = (DataSgroup) sg;
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);
            appendAtomRefs(sb, dsg, atomHash);
            sb.append(' ');
            writeAttr(sb, "fieldName", dsg.getFieldName());
            String typeS = "";
            // Field types 1, 2 and 3 become F, N and T; any other value writes no fieldType.
            if (dsg.getFieldType() == 1) {
                typeS = "F";
            } else if (dsg.getFieldType() == 2) {
                typeS = "N";
            } else if (dsg.getFieldType() == 3) {
                typeS = "T";
            }
            if (typeS.length() > 0) {
                writeAttr(sb, "fieldType", typeS);
            }
            String units = dsg.getUnits();
            if (units != null && units.length() > 0) {
                writeAttr(sb, "units", units);
            }
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);
            writeAttr(sb, "x", Double.toString(dsg.getX()));
            writeAttr(sb, "y", Double.toString(dsg.getY()));
            // dataDetached is written only when false, and placement only when it is relative.
            if (!dsg.isDataDetached()) {
                writeAttr(sb, "dataDetached", "false");
            }
            if (!dsg.isAbsolutePlacement()) {
                writeAttr(sb, "placement", "Relative");
            }
            if (dsg.isUnitDisplayed()) {
                writeAttr(sb, "unitsDisplayed", "Unit displayed");
            }
            int dispChars = dsg.getDisplayedChars();
            if (dispChars > 0) {
                writeAttr(sb, "displayedChars", Integer.toString(dispChars));
            }
            if (dsg.getDisplayedLines() != 0) {
                writeAttr(sb, "displayedLines", Integer.toString(dsg.getDisplayedLines()));
            }
            // A blank tag character counts as no tag and is not written.
            if (dsg.getTag() != ' ') {
                Character tag = new Character(dsg.getTag());
                writeAttr(sb, "tag", tag.toString());
            }
            if (dsg.getPos() != 0) {
                writeAttr(sb, "pos", Integer.toString(dsg.getPos()));
            }
            if (dsg.getQueryCode() != null) {
                writeAttr(sb, "queryType", dsg.getQueryCode());
            }
            if (dsg.getQueryOp() != null) {
                writeAttr(sb, "queryOp", dsg.getQueryOp());
            }
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);
            for (int j = 0; j < dsg.getDataLineCount(); j++) {
                // The first line is named fieldData and the following ones fieldData1, fieldData2
                // and so on.
                String lNoS = (j == 0) ? "" : Integer.toString(j);
                writeAttr(sb, "fieldData" + lNoS, dsg.getDataLine(j));
            }
            if (nchildren == 0) {
                sb.append("\n");
                appendIndentSpaces(sb, indent + 1);
                sb.append("/>\n");
            } else {
                // With children the start tag closes with ">" and no newline; the child S-groups
                // follow.
                sb.append(">");
            }
        } else if (sg.getType() == 13 || sg.getType() == 9 ||
                sg.getType() == 8 || sg.getType() == 12 ||
                sg.getType() == 4 || sg.getType() == 3) {
            // These types list their atoms and get bracket child elements computed from their
            // children, so they always have a body.
            sb.append(" ");
            appendAtomRefs(sb, sg, atomHash);
            sb.append(">\n");
            appendDisplayInfo(sb, sg, indent + 1);
            if (nchildren == 0) {
                endTag(sb, "molecule", indent);
            }
        } else if (isPolymer(sg.getType()) && sg instanceof RepeatingUnitSgroup) {
            // Polymer types are written in repeating-unit form only when the object is a
            // RepeatingUnitSgroup; others reach the final fallback.
            writeSruSgroup(sg, sb, indent, pmol, atomHash, nchildren);
        } else if (sg instanceof MulticenterSgroup) {
            writeMulticenterSgroup(sg, sb, indent, atomHash, nchildren);
        } else {
            // Any other S-group is written as a bare element with only the attributes set above.
            sb.append((nchildren == 0) ? " />\n" : ">\n");
        }

        // Children are written at one deeper level, each with its own sg id, and then the element
        // left open by the branch above is closed.
        if (nchildren != 0) {
            for (int j = 0; j < sg.getChildSgroupCount(); j++) {
                Sgroup child = sg.getChildSgroup(j);
                appendSgroup(sb, child, atomHash, indent + 1);
            }
            endTag(sb, "molecule", indent);
        }
    }

    /**
     * Writes a repeating-unit group's atom references, crossing-bond correspondence and ladder
     * bond list. The connect attribute takes the first two characters of the superscript.
     */
    private void writeSruSgroup(Sgroup sg, StringBuffer sb, int indent, Molecule pmol, HashMap atomHash, int nchildren)
            throws MolExportException {
        RepeatingUnitSgroup srusg = (RepeatingUnitSgroup) sg;
        sb.append('\n');
        appendIndentSpaces(sb, indent + 1);
        sb.append(" ");
        appendAtomRefs(sb, srusg, atomHash);
        sb.append(' ');
        appendRefsList(sb, srusg.getBondConnectionInfo(), "correspondence", pmol);
        sb.append(' ');
        MolBond[] bonds = getBondList(srusg);
        appendRefsList(sb, bonds, "bondList", pmol);
        String superscript = srusg.getSuperscript();
        if (superscript != null) {
            writeAttr(sb, "connect", superscript.substring(0, 2));
        }
        if (nchildren == 0) {
            sb.append("\n");
            appendIndentSpaces(sb, indent + 1);
            sb.append("/>\n");
        } else {
            sb.append(">\n");
        }
    }
    
    /**
     * Writes a multicenter group's atoms and the central atom id, looked up through atomHash.
     */
    private void writeMulticenterSgroup(Sgroup sg, StringBuffer sb, int indent, HashMap atomHash, int nchildren) 
            throws MolExportException
    {
        MulticenterSgroup msg = (MulticenterSgroup) sg;
        sb.append('\n');
        appendIndentSpaces(sb, indent + 1);
        sb.append(" ");
        appendAtomRefs(sb, msg, atomHash);
        sb.append(' ');
        sb.append(" ");
        sb.append("center=\"");
        // Passing index 0 makes appendAtom write the id with no leading space.
        appendAtom(sb, msg.getCentralAtom(), atomHash, 0);
        sb.append("\"");
        if (nchildren == 0) {
            sb.append("\n");
            appendIndentSpaces(sb, indent + 1);
            sb.append("/>\n");
        } else {
            sb.append(">\n");
        }
    }
    
    /**
     * Returns the two head-crossing bonds followed by the two tail-crossing bonds for ladder-type
     * polymers. Otherwise it returns null, which appendRefsList writes as an empty list.
     */
    private MolBond[] getBondList(RepeatingUnitSgroup srusg) {
        MolBond[] bonds = null;
        if (srusg.containsLadderTypePolymer()) {
            bonds = new MolBond[4];
            MolBond[] b = srusg.getHeadCrossingBonds();
            bonds[0] = b[0];
            bonds[1] = b[1];
            b = srusg.getTailCrossingBonds();
            bonds[2] = b[0];
            bonds[3] = b[1];
        }
        return bonds;
    }

    /**
     * Writes listName="b1 b4 ..." using 1-based bond indices in pmol. A null list gives an empty
     * attribute, and a bond outside pmol throws.
     */
    private void appendRefsList(StringBuffer sb, MolBond[] blist, String listName, Molecule pmol) 
            throws MolExportException 
    {
        sb.append(listName + "=\"");
        if (blist != null) {
            for (int j = 0; j < blist.length; j++) {
                int k = pmol.indexOf(blist[j]);
                if (k < 0) {
                    throw new MolExportException("invalid Sgroup bond");
                }
                String id = "b" + (k + 1);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }
        }
        sb.append("\"");
    }

    /**
     * Ids come from atomHash through getAtomId, in the order the S-group holds its atoms.
     */
    private void appendAtomRefs(StringBuffer sb, Sgroup sg, HashMap atomHash) throws MolExportException {
        sb.append("atomRefs=\"");
        for (int j = 0; j < sg.getAtomCount(); j++) {
            MolAtom a = sg.getAtom(j);
            appendAtom(sb, a, atomHash, j);
        }
        sb.append("\"");
    }

    /**
     * j only decides whether a separating space comes first.
     */
    private void appendAtom(StringBuffer sb, MolAtom a, HashMap atomHash, int j) throws MolExportException {
        String id = getAtomId(a, atomHash);
        if (j > 0) {
            sb.append(' ');
        }
        sb.append(id);
    }

    /**
     * Writes the second bracket first and then the first, each as six coordinates.
     */
    private void appendDisplayInfo(StringBuffer sb, Sgroup sg, int indent) {
        double[][] coords = DrawingUtil.getBracketCoordsfromChildren(sg);
        for (int i = 1; i >= 0; i--) {
            appendBracket(sb, coords[i], indent);
        }
    }

    private void appendBracket(StringBuffer sb, double[] b, int indent) {
        beginTag(sb, "bracket", indent);
        // Each bracket is given as six numbers separated by spaces.
        writeAttr(sb, "coordinates", b[0] + " " + b[1] + " " + b[2] + " " + b[3] + " " + b[4] + " " + b[5]);
        sb.append(" />\n");
    }
    
    /**
     * Extends an atom tag with the attribute list of this format's extension and writes implicit hydrogen count.
     * 
     * @param molg              A molecule graph
     * @param sb                The StringBuffer to which the atom is to be appended.
     * @param indent            Indent level.
     * @param psg               The parent Sgroup of the atom.
     * @param i                 The atom index (in molg)
     * @param atomHash          Map atom objects to string ids
     */
    protected void writeAtomExtensions(MoleculeGraph molg, StringBuffer sb, int indent, Sgroup psg, int i, HashMap atomHash) {
        // Per-atom form of the MRV extensions, writing attributes on a single atom element.
        // extendAtomArrayAttributes writes the same data as space-separated lists over all atoms.
        MolAtom a = molg.getAtom(i);
        int valence = a.getValenceProp();
        int residueType = a.getResidueType();
        int residueId = a.getResidueSeq();
        int residueAtomId = a.getResidueAtomId();
        int mrvAtomMap = a.getAtomMap();
        int reactionStereo = a.getReactionStereo();
        int mrvStereoGroup = a.getStereoGroupType();
        boolean mrvSpecIsoSym = a.isSpecIsotopeSymbolPreferred();
        
        // hydrogenCount is the sum of implicit non-query and explicit hydrogens, and is written
        // only when the inherited test says it matters.
        if (isImplicitHcountImportant(a)) {
            int h = a.getNonQueryImplicitHcount() + a.getExplicitHcount();
            writeAttr(sb, "hydrogenCount", String.valueOf(h));
        }
        // -1 means no valence was set.
        if (valence != -1) {
            writeAttr(sb, "mrvValence", String.valueOf(valence), indent);
        }
        // An unknown residue type is written as "UNK" followed by its number. The residue id gets
        // an "r" prefix.
        if (residueType != 0 || residueId != 0 || residueAtomId != 0) {
            String sym = MolAtom.residueSymbolOf(residueType);
            if (sym == null) {
                sym = "UNK" + residueType;
            }
            writeAttr(sb, "residueType", sym, indent);
            writeAttr(sb, "residueId", "r" + residueId, indent);
            if (residueAtomId != 0) {
                // The atom name comes from ResidueInfo when it is known there; otherwise the
                // numeric id is written.
                String v = ResidueInfo.getAtomName(residueType, residueAtomId);
                if (v == null) {
                    v = String.valueOf(residueAtomId);
                }
                writeAttr(sb, "residueAtomName", v, indent);
            }
        }
        // S-groups are looked up in the parent S-group's molecule when one is given, or in molg
        // itself when it is a Molecule; otherwise no sgroupRef is written.
        Molecule mol = psg != null ? psg.getParentMolecule() : ((molg instanceof Molecule) ? (Molecule)molg : null);
        Sgroup sg = mol != null ? findSgroupOf(mol, a) : null;
        // An atom of the S-group now being written does not refer back to that group.
        if (sg != null && sg != psg) {
            writeAttr(sb, "sgroupRef", getAtomSgroupRef(sg, mol), indent);
        }
        if (mrvAtomMap != 0) {
            writeAttr(sb, "mrvMap", String.valueOf(mrvAtomMap), indent);
        }
        if (reactionStereo != 0) {
            writeAttr(sb, "reactionStereo", getAtomRxnStereo(reactionStereo), indent);
        }
        if (mrvStereoGroup != 0) {
            writeAttr(sb, "mrvStereoGroup", getAtomStereoGroup(a), indent);
        }
        if (mrvSpecIsoSym) {
            writeAttr(sb, "mrvSpecIsotopeSymbolPreferred", "1", indent);
        }
        if (a.getRadical() != 0) {
            writeAttr(sb, "radical", getAtomRadical(a), indent);
        }
        if (a.getElectronProp() > 0) {
            writeAttr(sb, "lonePair", String.valueOf(a.getElectronProp()), indent);
        }
        // Atom number 115 is the R-atom, which gets rgroupRef; isQuery leaves it out of
        // mrvQueryProps.
        if (a.getAtno() == 115) {
            writeAttr(sb, "rgroupRef", getAtomRgroupRef(a), indent);
        }
        if (a.getAttach() != 0) {
            writeAttr(sb, "attachmentPoint", getAtomAttachmentPoint(a), indent);
        }
        if (isQuery(a)) {
            writeAttr(sb, "mrvQueryProps", getAtomQueryProps(a), indent);
        }
        // Atom number 117 stores its name in the alias string, so alias and extra label are
        // skipped for it and mrvPseudo is written instead.
        if (a.getAtno() != 117 && a.getAliasstr() != null) {
            writeEscapedAttr(sb, "mrvAlias", getAtomAlias(a, false), indent);
        }
        if (a.getAtno() != 117 && a.getExtraLabel() != null) {
            writeEscapedAttr(sb, "mrvExtraLabel", getAtomExtraLabel(a, false), indent);
        }
        if (a.getAtno() == 117) {
            writeEscapedAttr(sb, "mrvPseudo", getPseudoAtomName(a, false), indent);
        }
        if (a.getSetSeq() != 0) {
            writeEscapedAttr(sb, "mrvSetSeq", String.valueOf(a.getSetSeq()), indent);
        }
        // Link node data is written whenever the repetition range is anything other than 1..1.
        if (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1) {
            writeAttr(sb, "mrvLinkNodeRep", getRepetitions(a), indent);
            writeAttr(sb, "mrvLinkNodeOut", getLinkNodeOutAtoms(a, atomHash), indent);
        }
    }

    /**
     * Extends the atom array with the attribute list of this format's extension.
     * 
     * @param molg              A molecule graph
     * @param sb                The StringBuffer to which the atom is to be appended.
     * @param indent            Indent level.
     * @param psg               The parent Sgroup of the atoms.
     * @param atomHash          Map atom objects to string ids
     */
    protected void extendAtomArrayAttributes(MoleculeGraph molg, StringBuffer sb, int indent, Sgroup psg, HashMap atomHash) {
        // A first pass over all atoms decides which list attributes are needed. Each needed list
        // then holds one token per atom, in atom order, with a placeholder such as "0", "-" or "."
        // for atoms without a value, so positions stay aligned.
        boolean hasValenceProp = false;
        boolean hasResidue = false;
        boolean hasMap = false;
        boolean hasRxnStereo = false;
        boolean hasStereoGroup = false;
        boolean hasSpecIsoSym = false;
        boolean hasRadical = false;
        boolean hasLonePair = false;
        boolean hasRgroupRef = false;
        boolean hasAttach = false;
        boolean hasQuery = false;
        boolean hasAlias = false;
        boolean hasExtraLabel = false;
        boolean hasPseudo = false;
        boolean hasSetSeq = false;
        boolean hasRepetitions = false;
        boolean hasExtraLabelSetSeq = false;
        
        int na = molg.getAtomCount();
        for (int i = 0; i < na; ++i) {
            MolAtom a = molg.getAtom(i);
            int atno = a.getAtno();
            boolean pseudo = (atno == 117);
            hasValenceProp |= a.getValenceProp() >= 0;
            hasResidue |= a.getResidueType() != 0 || a.getResidueSeq() != 0;
            hasMap |= a.getAtomMap() != 0;
            hasRxnStereo |= a.getReactionStereo() != 0;
            hasStereoGroup |= a.getStereoGroupType() != 0;
            hasSpecIsoSym |= a.isSpecIsotopeSymbolPreferred();
            hasRadical |= a.getRadical() != 0;
            hasLonePair |= a.getElectronProp() > 0;
            hasRgroupRef |= (atno == 115);
            hasAttach |= a.getAttach() != 0;
            hasQuery |= isQuery(a);
            hasAlias |= (!pseudo && a.getAliasstr() != null);
            hasExtraLabel |= (!pseudo && a.getExtraLabel() != null);
            hasPseudo |= pseudo;
            hasSetSeq |= a.getSetSeq() != 0;
            hasExtraLabelSetSeq |= a.getExtraLabelSetSeq() != 0;
            hasRepetitions |= (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1);
        }
        // With a parent S-group, sgroupRef is written only when that group has children. For a
        // top-level molecule, it is written when any atom belongs to an S-group.
        boolean hasSgroupRef = psg != null && psg.getChildSgroupCount() != 0;
        if (psg == null && (molg instanceof Molecule)) {
            Molecule m = (Molecule)molg;
            for (int i = 0; i < na; ++i) {
                MolAtom a = m.getAtom(i);
                hasSgroupRef |= findSgroupOf(m, a) != null;
            }
        }
        if (hasValenceProp) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvValence=\"");
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int v = a.getValenceProp();
                if (j > 0) {
                    sb.append(' ');
                }
                // An unset valence is written as "-" so the list keeps one token per atom.
                if (v < 0) {
                    sb.append('-');
                } else {
                    sb.append(v);
                }
            }
            sb.append('"');
        }
        if (hasResidue) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("residueType=\"");
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int residueType = a.getResidueType();
                String sym = Molecule.residueSymbolOf(residueType);
                if (sym == null) {
                    sym = "UNK" + residueType;
                }
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(sym);
            }
            sb.append("\"\n");
            appendIndentSpaces(sb, indent);
            sb.append("residueId=\"");
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueSeq();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append('r');
                sb.append(r);
            }
            sb.append("\"\n");
            appendIndentSpaces(sb, indent);
            sb.append("residueAtomName=\"");
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueAtomId();
                if (j > 0) {
                    sb.append(' ');
                }
                if (r != 0) {
                    int t = a.getResidueType();
                    String v = ResidueInfo.getAtomName(t, r);
                    if (v == null) {
                        v = String.valueOf(r);
                    }
                    sb.append(v);
                } else {
                    // "0" stands for no residue atom id.
                    sb.append('0');
                }
            }
            sb.append('"');
        }
        if (hasMap) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvMap=\"");
            for (int j = 0; j < na; j++) {
                int map = molg.getAtom(j).getAtomMap();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(map);
            }
            sb.append('"');
        }
        if (hasRxnStereo) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("reactionStereo=\"");
            for (int j = 0; j < na; j++) {
                int r = molg.getAtom(j).getReactionStereo();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRxnStereo(r));
            }
            sb.append('"');
        }
        if (hasStereoGroup) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvStereoGroup=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomStereoGroup(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasSpecIsoSym) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvSpecIsotopeSymbolPreferred=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getSpecIsotopeSymbolPreferred(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasRadical) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("radical=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRadical(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasLonePair) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("lonePair=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(String.valueOf(molg.getAtom(j).getElectronProp()));
            }
            sb.append('"');
        }
        if (hasRgroupRef) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("rgroupRef=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRgroupRef(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasSgroupRef) {
            Molecule m = (psg != null) ? psg.getParentMolecule() : (Molecule)molg;
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("sgroupRef=\"");
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                if (psg == null) {
                    sb.append(getAtomSgroupRef(findSgroupOf(m, a), m));
                } else {
                    Sgroup sg = findSgroupOf(psg.getParentMolecule(), a);
                    // Atoms that belong to no S-group, or to the group being written, get "0".
                    if (sg == null || sg == psg) {
                        sb.append('0');
                    } else {
                        sb.append(getAtomSgroupRef(sg, m));
                    }
                }
            }
            sb.append('"');
        }
        if (hasAttach) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("attachmentPoint=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasQuery) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvQueryProps=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomQueryProps(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasAlias) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvAlias=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                // The array form escapes whitespace, because a raw space would split one alias
                // into two list tokens.
                sb.append(getAtomAlias(molg.getAtom(j), true));
            }
            sb.append('"');
        }
        if (hasExtraLabel) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvExtraLabel=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomExtraLabel(molg.getAtom(j), true));
            }
            sb.append('"');
        }
        if (hasExtraLabelSetSeq) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvSetExtraLabelSeq=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getExtraLabelSetSeq());
            }
            sb.append('"');
        }
        if (hasPseudo) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvPseudo=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getPseudoAtomName(molg.getAtom(j), true));
            }
            sb.append('"');
        }
        if (hasSetSeq) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvSetSeq=\"");
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getSetSeq());
            }
            sb.append('"');
        }
        if (hasRepetitions) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvLinkNodeRep=\"");
            for (int j = 0; j < na; j++) {
                final MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getRepetitions(a));
            }
            sb.append('"');
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvLinkNodeOut=\"");
            for (int j = 0; j < na; j++) {
                final MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getLinkNodeOutAtoms(a, atomHash));
            }
            sb.append('"');
        }
    }

    /**
     * Lists the ids of up to two outer atoms, chosen by ligand index and separated by a comma, for
     * example "a3,a7". An index that is -1 or beyond the bond count is skipped, and "-" is written
     * when neither is valid.
     */
    private static String getLinkNodeOutAtoms(final MolAtom a, final HashMap atomHash) {
        final StringBuffer sb = new StringBuffer();
        int written = 0;
        for (int i = 0; i < 2; i++) {
            final int outerIdx = a.getLinkNodeOuterAtom(i);
            if (outerIdx != -1 && outerIdx < a.getBondCount()) {
                final MolAtom outer = (MolAtom)a.getLigand(outerIdx);
                final String ref = getAtomId(outer, atomHash);
                if (written > 0) {
                	sb.append(",");
                }
                sb.append(ref);
                written += 1;
            }
        }
        if (written == 0) {
        	sb.append("-");
        }
        return sb.toString();
    }
    
    /**
     * 1 becomes Inv, 2 becomes Ret and any other value becomes "0".
     */
    private static String getAtomRxnStereo(int r) {
        if (r == 1) {
            return "Inv";
        }
        if (r == 2) {
            return "Ret";
        }
        return "0";
    }

    /**
     * AND and OR groups carry their group number, for example "and2". Atoms not in a stereo group
     * get "0".
     */
    private static String getAtomStereoGroup(MolAtom a) {
        int g = a.getStereoGroupType();
        if (g == STGRP_ABS) {
            return "abs";
        }
        if (g == STGRP_AND) {
            return "and" + a.getStereoGroupNumber();
        }
        if (g == STGRP_OR) {
            return "or" + a.getStereoGroupNumber();
        }
        return "0";
    }

    private static String getSpecIsotopeSymbolPreferred(MolAtom a) {
        return a.isSpecIsotopeSymbolPreferred() ? "1" : "0";
    }
    
    /**
     * The base value 1, 2 or 3 may be combined with 4 or 8 to give the named variants, for example
     * 4 + 2 gives "divalent1". Any other value is written as its number.
     */
    private static String getAtomRadical(MolAtom a) {
        int r = a.getRadical();
        if (r == 1) {
            return "monovalent";
        }
        if (r == 2) {
            return "divalent";
        }
        if (r == 4 + 2) {
            return "divalent1";
        }
        if (r == 8 + 2) {
            return "divalent3";
        }
        if (r == 3) {
            return "trivalent";
        }
        if (r == 4 + 3) {
            return "trivalent2";
        }
        if (r == 8 + 3) {
            return "trivalent4";
        }
        return String.valueOf(r); //invalid radical value
    }

    private static String getAtomRgroupRef(MolAtom a) {
        if (a.getAtno() == 115) {
            return String.valueOf(a.getRgroup());
        }
        return "0";
    }

    /** The S-group of the atom; for the superatom of a contracted group, that group. */
    private static Sgroup findSgroupOf(Molecule m, MolAtom a) {
        return a instanceof SgroupAtom ? ((SgroupAtom) a).getSgroup() : m.findSgroupOf(a);
    }

    /**
     * The reference is the 1-based position of the group in m, for example "sg3". A null group
     * gives "0".
     */
    private static String getAtomSgroupRef(Sgroup sg, Molecule m) {
        if (sg != null) {
            int k = m.indexOf(sg);
            return "sg" + (k + 1);
        }
        return "0";
    }

    /**
     * Value 3 is written as "both"; other values are written as numbers.
     */
    private static String getAtomAttachmentPoint(MolAtom a) {
        int r = a.getAttach();
        if (r == 3) {
            return "both";
        }
        return String.valueOf(r);
    }

    private static boolean isQuery(MolAtom a) {
        return a.isQuery() && a.getAtno() != 115; //R-atoms are exported as edges
    }

    /**
     * Builds one token such as "L,C,N:H1;rb*". Atom numbers 110 and 238 start a list prefix whose
     * element symbols are joined by ',' and by '!' respectively. 113 gives "Q:" and 112 gives
     * "A:". Then come the single-letter properties in the order of the props string, then rb and
     * then the query string, separated by ';'. An atom with nothing to write gives "0".
     */
    private static String getAtomQueryProps(MolAtom a) {
        if (isQuery(a)) {
            StringBuffer sb = new StringBuffer();
            boolean found = false;
            int z = a.getAtno();
            // The list prefix ends with ':', and the first property follows the colon directly
            // because foundprop is still false.
            if (z == 110 || z == 238) {
                sb.append("L");
                int[] list = a.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        sb.append((z == 110) ? ',' : '!');
                        sb.append(MolAtom.symbolOf(list[i]));
                    }
                }
                sb.append(':');
                found = true;
            } else if (z == 113) {
                sb.append("Q:");
                found = true;
            } else if (z == 112) {
                sb.append("A:");
                found = true;
            }
            String props = "HXvRrasuhD";
            boolean foundprop = false;
            for (int k = 0; k < props.length(); ++k) {
                String key = props.substring(k, k + 1);
                Integer q = (Integer) a.getQProp(key);
                if (q != null) {
                    if (foundprop) {
                        sb.append(';');
                    }
                    int i = q.intValue();
                    sb.append(key);
                    // A value of -2 for "s" and for "rb" is written as "*" instead of the number.
                    if (key.equals("s") && i == -2) {
                        sb.append('*');
                    } else {
                        sb.append(i);
                    }
                    foundprop = true;
                    found = true;
                }
            }
            Integer q = (Integer) a.getQProp("rb");
            if (q != null) {
                if (foundprop) {
                    sb.append(';');
                }
                sb.append("rb");
                int i = q.intValue();
                if (i == -2) {
                    sb.append('*');
                } else {
                    sb.append(i);
                }
                foundprop = true;
                found = true;
            }
            String querystr = a.getQuerystr();
            if (querystr != null) {
                if (foundprop) {
                    sb.append(';');
                }
                sb.append("str:");
                sb.append(querystr);
                found = true;
            }
            if (found) {
                return sb.toString();
            }
        }
        return "0";
    }

    private static String getAtomAlias(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getAliasstr(), escapews);
    }

    private static String getAtomExtraLabel(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getExtraLabel(), escapews);
    }

    /**
     * Keeps placeholders unambiguous. Null becomes "0" and an empty string becomes ".", so a real
     * "0" or "." is written as a character reference ("&#48;" or "&#46;").
     */
    private static String getEscapedProperty(String s, boolean escapews) {
        if (s == null) {
            return "0";
        }
        if (s.equals("0")) {
            return "&#48;";
        }
        if (s.equals("")) {
            return ".";
        }
        if (s.equals(".")) {
            return "&#46;";
        }
        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, s, escapews);
        return sb.toString();
    }
    
    private static String getPseudoAtomName(MolAtom a, boolean escapews) {
        String s = (a.getAtno() == 117)? a.getAliasstr() : null;
        if (s == null) {
            return "0";
        }
        if (s.equals("0")) {
            return "\\u0030";
        }
        if (s.equals("")) {
            return ".";
        }
        if (s.equals(".")) {
            return "\\u002e";
        }
        s = s.replaceAll(" ", "\\\\u0020");
        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, s, escapews);
        return sb.toString();
    }

    /**
     * A minimum of 1 is omitted: min 1, max 3 gives "3", while min 2, max 4 gives "2-4".
     */
    private static String getRepetitions(MolAtom a) {
        StringBuffer sb = new StringBuffer();
        final int min = a.getMinRepetitions();
        if (min != 1) {
            sb.append(min);
            sb.append('-');
        }
        sb.append(a.getMaxRepetitions());
        return sb.toString();
    }
    
    /**
     * Extends a bond tag with the attribute list of this format's extension.
     * 
     * @param sb    The StringBuffer to which the bond is to be appended.
     * @param indent Indent level.
     * @param b     The molecule bond.
     * @param sq    The query type string.
     */
    protected void writeBondExtension0(StringBuffer sb, int indent, MolBond b, String sq) {
        // queryType is always written. mrvQueryProps is added only for query bonds that have a
        // query string.
        writeAttr(sb, "queryType", sq, indent);
        if (b instanceof QueryBond) {
            String s = getBondQueryProps(b);
            if (!s.equals("0")) {
                writeAttr(sb, "mrvQueryProps", s, indent);
            }
        }
    }

    private static String getBondQueryProps(MolBond b) {
        String querystr = b.getQuerystr();
        if (querystr != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("str:");
            sb.append(querystr);
            return sb.toString();
        }
        return "0";
    }

    /**
     * Extends a bond array with the attribute list of this format's extension.
     * 
     * @param sb        The StringBuffer to which the bond is to be appended.
     * @param b         The molecule bond.
     */
    protected void writeBondExtension1(StringBuffer sb, MolBond b) {
        // Decodes the packed bond flags. A non-zero topology is written as "ring" or otherwise
        // "chain". Bits 12-17 hold the set number 0-63, so flags 0x3000 give mrvSetSeq 3. The
        // reacting-center bits map to fixed codes.
        int flags = b.getFlags();
        int topo = flags & MolBond.TOPOLOGY_MASK;
        if (topo != 0) {
            writeAttr(sb, "topology", topo == MolBond.TOPOLOGY_RING ? "ring" : "chain");
        }
        int setseq = (flags >>> 12) & 0x3f;
        if (setseq != 0) {
            writeAttr(sb, "mrvSetSeq", String.valueOf(setseq));
        }
        int rcFlags = flags & MolBond.REACTING_CENTER_MASK;
        if (rcFlags != 0) {
            String rcValue = "0";
            switch (rcFlags) {
            case MolBond.RC_REACTING_CENTER:
                rcValue = "1";
                break;
            case MolBond.RC_MAKE_OR_BREAK:
                rcValue = "4";
                break;
            case MolBond.RC_CHANGE:
                rcValue = "8";
                break;
            case MolBond.RC_MAKE_AND_CHANGE:
                rcValue = "12";
                break;
            case MolBond.RC_NOT_CENTER:
                rcValue = "-1";
                break;
            case MolBond.RC_NOT_MODIFIED:
                rcValue = "2";
                break;
            // A reacting-center combination not listed above is still written, as "0".
            default:
                break;
            }
            writeAttr(sb, "mrvReactingCenter", rcValue);
        }
    }

    /**
     * Returns m's position in the molecule numbering of main, or -1 when main does not hold it.
     * Reaction components are counted list by list in REACTION_LIST_IDS order. For an RgMolecule
     * the root, or its reaction components, comes first and the R-group members follow. A plain
     * molecule matches only itself, at 0.
     */
    protected static int getMoleculeId(MoleculeGraph main, MoleculeGraph m) {
        int count = 0;
        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) main;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                int n = rxn.getComponentCount(f);
                for (int j = 0; j < n; j++) {
                    Molecule mj = rxn.getComponent(f, j);

                    if (mj == m) {
                        return count;
                    }
                    count++;
                }
            }
        } else if (main instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) main;
            Molecule root = rgmol.getRoot();
            if (root == m) {
                return count;
            } else if (root instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) root;
                int i = getMoleculeId(root, m);
                if (i >= 0) {
                    return i;
                }
                count += countMolecules(rxn);
            } else {
                // A non-reaction root takes one slot, so the first R-group member of such a
                // structure gets 1.
                count++;
            }

            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    Molecule rg = rgmol.getRgroupMember(i, j);
                    if (rg == m) {
                        return count;
                    }
                    count++;
                }
            }
        } else {
            if (main == m) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Counts the molecules getMoleculeId passes over within main. A plain molecule counts 0, and
     * an RgMolecule's non-reaction root is not counted, only its R-group members.
     */
    protected static int countMolecules(MoleculeGraph main) {
        int count = 0;
        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) main;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                count += rxn.getComponentCount(f);
            }
        } else if (main instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) main;
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                count += countMolecules(root);
            }

            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                count += rgmol.getRgroupMemberCount(i);
            }
        }
        return count;
    }

    /**
     * There is not vendor specific children.
     *
     * @param mol
     * @return always null
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        return null;
    }

    /**
     * Name of the attribute that carries the molecule id in this format.
     */
    protected String getMolIDString() {
        return "molID";
    }

    /**
     * Returns null when the superclass returns null or an empty string, so callers never receive
     * an empty footer.
     */
    public Object close() throws MolExportException {
        StringBuffer sb = new StringBuffer();
        String s = (String) super.close();
        if (s != null) {
            sb.append(s);
        }
        return sb.length() != 0 ? sb.toString() : null;
    }

    /**
     * Sets the global properties
     *
     * @param ggp the global GUI properties
     */
    public void setGlobalGUIProperties(MPropertyContainer ggp) {
        // Must be set before open, which is where the "saveproperties" flag is read and the MHead
        // block is written.
        this.globalGUIProperties = ggp;
    }

    /**
     * @return the global properties
     */
    public MPropertyContainer getGlobalGUIProperties() {
        return this.globalGUIProperties;
    }
    
    /**
     * Writes a reaction step's arrow from the first two points of its polyline, with its type
     * name. A step without an arrow gets an empty arrow element.
     */
    public void appendArrow(StringBuffer s, RxnMolecule step, int indent) throws MolExportException {
        beginTag(s, "arrow", indent);
        MPolyline arrow = (MPolyline) step.getItsArrow();
        if (arrow != null) {
            String type = step.getReactionArrowTypeName();
            writeAttr(s, "type", type);
            MPoint[] aPoints = arrow.getPoints();
            DPoint3 loc1 = aPoints[0].getLocation();
            DPoint3 loc2 = aPoints[1].getLocation();
            writeAttr(s, "x1", String.valueOf(loc1.x));
            writeAttr(s, "y1", String.valueOf(loc1.y));
            writeAttr(s, "x2", String.valueOf(loc2.x));
            writeAttr(s, "y2", String.valueOf(loc2.y));
        }
        s.append(" />\n");
    }
}
