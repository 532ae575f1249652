package beldetia.marvin.sketch;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Editor for an MDocument with a separate selection document. Each public edit(id, MObject, …)
 * turns the object into its document index and may write a record of the call to outputStream. It
 * then applies the edit through a private method keyed by that index, and every applied edit calls
 * historize.
 */
public class MolEditor implements Serializable, StereoConstants {

    private MDocument document;
    private MSelectionDocument selectionDoc;

    private boolean documentEdited = false;

    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;

    private transient DataOutputStream outputStream;

    private DataSgroup dataSgroupObject = null;

    //----------------------------------------------------

    private boolean edit0(int id, String value) {
        // Builds an S-group of the kind chosen by id from the current selection; value carries
        // per-kind parameters. Every branch except 12 reads getAtom(0), so the selection must be
        // non-empty.
        Molecule mol = getMol();
        Object molLock = mol.getLock();
        switch (id) {
            case 10:
                synchronized (molLock) {
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    Sgroup sg = new SuperatomSgroup(p);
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

            case 11:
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

            case 12:
                synchronized (molLock) {
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    // With nothing selected, the data S-group covers the whole molecule.
                    if (sel.getAtomCount() == 0) {
                        sel = getMol();
                    }
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    DataSgroup sg = new DataSgroup(p);
                    // Fields are parsed into the group before any atoms are assigned to it.
                    fillDataSgroupFromString(sg, value);

                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        p.setSgroupParent(a, sg, true);
                    }

                    // A detached label starts one unit right of and above the objects' middle: a
                    // middle of (2.0, 3.0) gives (3.0, 4.0).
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

            case 13:
                synchronized (molLock) {
                    DPoint3 origPosition = null;
                    // dataSgroupObject must already hold the group being edited.
                    DataSgroup sg = dataSgroupObject;
                    // An already detached label keeps its position. Only a group that becomes
                    // detached by this edit gets the default offset below.
                    if (sg.isDataDetached()) {
                        origPosition = sg.getAbsoluteXY();
                    }

                    boolean changed = fillDataSgroupFromString(sg, value);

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
                    // History is recorded, and true returned, only if some field actually
                    // differed.
                    if (changed) historize();
                    return changed;
                }

            case 14:
                synchronized (molLock) {
                    expandSelectionMol();
                    MolAtom a = new MolAtom(115);
                    int rgid = 0;
                    // "R" gives R-group 0; "R3" and "3" both give 3. Any other non-numeric value
                    // throws NumberFormatException.
                    if (!value.equals("R")) {
                        String s = value.startsWith("R") ? value.substring(1) : value;
                        rgid = Integer.parseInt(s);
                    }
                    a.setRgroup(rgid);
                    Molecule m = new Molecule(null, a);
                    // The selection is replaced by the one-atom molecule. Unselect and history run
                    // only if that reports a change.
                    boolean changed = callBoolean("ChangeSelection.changeSelection", m);
                    if (changed) {
                        unselect();
                        historize();
                    }
                    return changed;
                }

            case 15:
                synchronized (molLock) {
                    createComponentSgroup(13, value, true);
                }
                return true;

            case 16:
                synchronized (molLock) {
                    createComponentSgroup(8, value, false);
                }
                return true;
            case 17:
                synchronized (molLock) {
                    createComponentSgroup(9, value, false);
                }
                return true;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
                synchronized (molLock) {
                    int lenght = value.length();
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    // The first three characters are the connectivity and the rest is the
                    // subscript: "abcn" gives "abc" and "n". A value shorter than three characters
                    // throws StringIndexOutOfBoundsException.
                    String connectivity = value.substring(0,3);
                    RepeatingUnitSgroup sg = new RepeatingUnitSgroup(p, connectivity, getSgroupType(id));
                    addToSgroupHierarchy(p, sg);
                    if (id == 28 || id == 30) {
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
                    // Only ids 22–24 yield a non-zero subtype.
                    sg.setSubType(getSgroupSubType(id));
                    if (id == 28 || id == 30) {
                        Integer charge = new Integer(value.substring(lenght-1, lenght));
                        sg.setChargeLocation(charge.intValue());
                    }
                    unselect();
                    historize();
                }
                return true;

            case 26:
            case 28:
            case 30:
                synchronized (molLock) {
                    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
                    Molecule p = (Molecule)sel.getAtom(0).getParent();
                    Sgroup sg = new Sgroup(p, getSgroupType(id));
                    addToSgroupHierarchy(p, sg);

                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        MolAtom a = sel.getAtom(i);
                        p.setSgroupParent(a, sg, true);
                    }

                    // The last character must be a digit giving the charge location. An empty
                    // value throws StringIndexOutOfBoundsException, and a non-digit throws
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
     * Maps edit ids 22, 23 and 24 to subtypes 1, 3 and 2; every other id gives 0.
     */
    private int getSgroupSubType(int id) {
        switch (id) {
            case 22:
                return 1;
            case 23:
                return 3;
            case 24:
                return 2;
        }
        return 0;
    }

    /**
     * Maps edit ids to S-group type codes; an id not listed gives 0.
     */
    private int getSgroupType(int id) {
        switch (id) {
            case 18:
            case 19:
                return 2;

            case 20:
                return 11;

            case 21:
            case 22:
            case 23:
            case 24:
                return 5;

            case 25:
                return 6;

            case 26:
                return 12;

            case 27:
                return 15;

            case 28:
                return 4;

            case 29:
                return 7;

            case 30:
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
        // The last character is dropped from the subscript even when hasCharge is false. With
        // hasCharge, "abc1" gives subscript "abc" and charge location 1. An empty arg with
        // hasCharge throws StringIndexOutOfBoundsException.
        int length = arg.length();

        // The group is built from the expanded selection, not the raw one.
        MoleculeGraph sel = expandSelectionMol();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        Sgroup sg = new Sgroup(p, type);
        addToSgroupHierarchy(p, sg);
        if (length > 0) {
            sg.setSubscript(arg.substring(0, length - 1));
        }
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
     * Links the new group into the existing hierarchy. Top-level groups that are totally selected
     * become its children while it has no parent yet. If a group is partially selected, the
     * smallest S-group containing the first selected atom becomes its parent.
     */
    private void addToSgroupHierarchy(Molecule p, Sgroup sg) {
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = p.getSgroupCount();
        boolean selected = false;
        for (int i = 0; (i < n) && !selected; i++) {
            Sgroup psg = p.getSgroup(i);
            if (sg.getParentSgroup() == null && isSelectedSgroup(psg, sel, true) && psg.getParentSgroup() == null) {
                // a totally selected S-group becomes a child of the new one,
                // unless both are of type 14
                if (!(psg.getType() == 14 && sg.getType() == 14)) {
                    // When a multicenter group is made over exactly the atoms of a superatom, the
                    // superatom is ungrouped instead of nested.
                    if (psg instanceof SuperatomSgroup && sg instanceof MulticenterSgroup &&
                            psg.getAtomCount()  == sel.getAtomCount()) {
                        p.ungroupSgroup(psg);
                        // Cleared so the partial-selection test below skips the ungrouped group.
                        psg = null;
                    } else {
                        sg.addChildSgroup( psg);
                    }
                } 
            }
            if (psg != null && isSelectedSgroup(psg, sel, false)) {
                selected = true;
            }
        }
        if (!selected || sel.getAtomCount() == 0) { // no partially selected S-group or empty selection
            return;
        }
        MolAtom atom = sel.getAtom(0);
        // Reached only when some group was partially selected, so the first selected atom lies in
        // at least one S-group.
        Sgroup sgroup = p.findSmallestSgroupContaining(atom);
        if (!(sgroup.getType() == 14 && sg.getType() == 14)) {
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

        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup ssg = (SuperatomSgroup)sg;
            // A collapsed superatom counts as totally selected through its super atom alone,
            // whatever its member atoms' state.
            if (total && !ssg.isExpanded()) {
                return sel.indexOf(ssg.getSuperAtom()) != -1;
            }
        }

        // nsg counts group atoms outside the selection and ins counts those inside. A four-atom
        // group with two of its atoms selected, and nothing else selected, gives ins 2 and nsg 2:
        // partial but not total.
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
        if (total) { // no S-group atom outside the selection
            return (nsg == 0);
        }
        // else: all selected atoms are in the S-group, but not all of its atoms are selected
        return ins == sel.getAtomCount() && nsg > 0;
    }


    /**
     * Reads eleven tokens in fixed order: absolute placement, data, detached, displayed chars,
     * displayed lines, field name, query code, query op, tag, unit displayed, units. Fewer tokens
     * throw NoSuchElementException, and a non-numeric count throws NumberFormatException. A setter
     * is called only for a field that differs, and the result tells whether any did.
     */
    private boolean fillDataSgroupFromString(DataSgroup dsg, String arg) {
        boolean changed = false;
        boolean b;
        int i;
        // StringTokenizer skips empty tokens, so each field must be non-empty or later fields
        // shift. Empty units therefore travel as a marker token.
        StringTokenizer st = new StringTokenizer(arg, "\u9999", false);

        String nextValue = st.nextToken(); // absolutePlacment
        b = booleanValue(nextValue);
        if (dsg.isAbsolutePlacement() != b) {
           dsg.setAbsolutePlacement(b);
           changed = true;
        }

        nextValue = st.nextToken(); // data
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
        // "none" leaves the current query code untouched, while "none" for queryOp below clears it
        // to null.
        if (!nextValue.equals("none")) {
            if (dsg.getQueryCode()==null || !dsg.getQueryCode().equals(nextValue)) {
                dsg.setQueryCode(nextValue);
                changed = true;
            }
        }

        nextValue = st.nextToken(); //queryOp 
        if (nextValue.equals("none")) {
            nextValue = null;
        }
        if (dsg.getQueryOp()==null || !dsg.getQueryOp().equals(nextValue)) {
            dsg.setQueryOp(nextValue);
            changed = true;
        }

        nextValue = st.nextToken(); // tag
        // Only the first character of the tag token is used.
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
     * Ids 10–13 set atom size, bond spacing, merge distance and stick distance; other ids are
     * ignored.
     */
    private void edit0(int id, double arg) {
        switch (id) {
            case 10:
                atomSize = arg;
                break;
            case 11:
                bondSpacing = arg;
                break;
            case 12:
                mergedst = arg;
                break;
            case 13:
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
        MoleculeGraph mol = (document == null) ? null : document.getMainMoleculeGraph();
        switch (id) {

            case 0:
            case 1:
                if (arg == null) {
                    arg = new RgMolecule();
                }

                int olddim = (mol != null) ? mol.getDim() : 0;
                // A molecule that already belongs to a document brings that document along;
                // otherwise a new one is wrapped around it.
                if (arg.getDocument() != null) {
                    setDocument(arg.getDocument(), false);
                } else {
                    setDocument(new MDocument(arg), false);
                }

                reset0();

                // add to / clear redo-undo heap
                historize();
                // Id 0 marks the document as unedited, while id 1 keeps the flag. Both return
                // false.
                if (id == 0) {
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
        switch (id) {
            case 0:
                return setSketchMode(arg, false);
            case 1:
                return setSketchMode(arg, true);
        }
        return false;
    }

    //----------------------------------------------------

    
    public synchronized boolean edit(int id, MObject mo, int arg) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        // Record: byte 15, id byte, index int, argument int. A write failure is only printed and
        // the edit is still applied.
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
     * The casts assume the object matches the id, so a wrong type throws ClassCastException. An id
     * not listed still historizes and returns true.
     */
    private synchronized boolean edit0(int id, int i, int arg) {
        MObject mo = document.getObject(i);
        if (mo != null) {

            switch (id) {
                case 0:
                    document.moveObject(mo, arg);
                    break;

                case 1:
                    document.removeObject(mo);
                    // Removed from the selection too, so no selected object stays behind that the
                    // document no longer holds.
                    selectionDoc.removeObject(mo);
                    reset0();

                    // An emptied document goes back to the identity transform.
                    if (document.isEmpty())
                        setIdentityTransform();
                    break;

                case 2:
                    ((MPolyline)mo).setArrowFlags(0, arg);
                    break;

                case 3:
                    ((MPolyline)mo).setArrowFlags(1, arg);
                    break;

                case 4:
                    ((MPolyline)mo).setFlags(arg);
                    break;

                case 5:
                    ((MTextBox)mo).setBaseFontStyle(arg);
                    break;

                case 6:
                    if (mo instanceof MRectangle) {
                        ((MRectangle)mo).setTOption(arg);
                    }
                    break;

                case 7:
                    if (mo instanceof MRectangle) {
                        ((MRectangle)mo).setTCenter(arg);
                    }
                    break;

                case 8:
                    ((MTextBox)mo).setHorizontalAlignment(arg);
                    break;

                case 9:
                    ((MTextBox)mo).setVerticalAlignment(arg);
                    break;

            }
            historize();
            return true;
        }
        return false;
    }

    //----------------------------------------------------

    
    public synchronized boolean edit(int id, MObject mo, Color arg) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        if (outputStream != null) {
            try {
                // Record: byte 17, id byte, index int. A null color is then a single 0 byte;
                // otherwise a 1 byte follows with the RGB int.
                outputStream.writeByte(17);
                outputStream.writeByte(id);
                outputStream.writeInt(i);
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

    private synchronized boolean edit0(int id, int i, Color arg) {
        MObject mo = document.getConnectedObject(i);
        if (mo != null) {
            switch (id) {
                case 0:
                    mo.setColor(arg);
                    break;

                case 1:
                    mo.setLineColor(arg);
                    break;

                case 2:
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
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        if (outputStream != null) {
            try {
                // Record: byte 18, id byte, index int, argument double.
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

    private synchronized boolean edit0(int id, int i, double arg) {
        MObject mo = document.getObject(i);
        if (mo != null) {
            switch (id) {
                case 0:
                    ((MPolyline)mo).setThickness(arg);
                    break;

                case 1:
                    if (mo instanceof MPolyline) {
                        MPolyline pl = (MPolyline)mo;
                        // Arc angle is applied only to two-point polylines. Other objects are left
                        // unchanged but history is still recorded.
                        if (pl.getPointCount() == 2) {
                            pl.setArcAngle(arg);
                        }
                    }
                    break;

                case 2:
                case 3:
                    // Each pair of ids addresses end 0 or 1: 2/3, 4/5 and 6/7 map to j = 0/1.
                    int j = id - 2;
                    ((MPolyline)mo).setSkip(j, arg);
                    break;

                case 4:
                case 5:
                    j = id - 4;
                    ((MPolyline)mo).setArrowLength(j, arg);
                    break;

                case 6:
                case 7:
                    j = id - 6;
                    ((MPolyline)mo).setArrowWidth(j, arg);
                    break;

                case 8:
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
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            getDocument().selectAllObjects(false);
            selectionDoc.selectAllObjects(true);
            rationalizeSelection();
        }
    }

    //----------------------------------------------------

    
    public synchronized boolean edit(int id, MObject mo, String arg) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }

        if (outputStream != null) {
            try {
                // Record: byte 19, id byte, index int, then writeChars, which writes two bytes per
                // char with no length prefix.
                outputStream.writeByte(19);
                outputStream.writeByte(id);
                outputStream.writeInt(i);
                outputStream.writeChars(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return editMObject0(id, i, arg);
    }

    private synchronized boolean editMObject0(int id, int i, String arg) {
        MObject mo = document.getObject(i);
        if (mo != null) {
            switch (id) {
                case 0:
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
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MTextBox t = getTheSelectedMTextBox();
            // Focus is dropped only if the selected text box holds it, and before the selection is
            // cleared.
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
        MTextBox t = null;
        setFocus(t);
    }

}
