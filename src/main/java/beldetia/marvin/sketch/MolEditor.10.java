package beldetia.marvin.sketch;

import beldetia.license.NameLicenser;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Editing operations on one document and its selection. Transient fields are rebuilt by
 * initTransient after deserialization.
 */
public class MolEditor implements Serializable, StereoConstants {

    public transient Sgroup[] pntSgroups;

    private MDocument document;
    private MSelectionDocument selectionDoc;
    private transient List<Sgroup> pntSgroupsV;
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient int[] atomAtomMaps = null;
    private MolPainter painter;
    private CallbackIface sketchCanvas;

    private transient CTransform3D transformMatrix;
    private transient boolean deserializing = false;

    // DataSgroup label moving
    /** Whether the data Sgroup label or label line is being currently moved. */
    private boolean dataSgroupLabelMoving = false;

    /** The DataSgroup object, for which we are moving the label or label line. */
    private DataSgroup dataSgroupObject = null;

    // whether there was a selection when the last selection event was fired
    private boolean hadSelection = true;

    /**
     * Restores a single molecule from a single-step reaction by fusing its
     * products, agents and reactants; multi-step reactions are rebuilt.
     */
    public void restoreMolFromReaction() {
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
                m = m.cloneMolecule();
                // Inside an RgMolecule only the root is replaced and the RgMolecule itself is
                // kept; otherwise the new molecule becomes the document's main graph.
                if(rgmol!=null) {
                    rgmol.setRoot(m);
                } else {
                    document.setMainMoleculeGraph(m);
                }
            } else {
                // Multi-step reactions are rebuilt in place instead of being fused into one
                // molecule.
                rxmol.rebuildStructures();
            }
           
        }

    }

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
            // Multi-step reactions are left unchanged here.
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
                // A single-step reaction is flattened only when it has no reactants, products,
                // agents or arrow.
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
                // A multi-step reaction with exactly one step is flattened by fusing all its
                // fragments, whatever reaction information it holds.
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
        getPainter().setIdentityTransform();
        // Painter and internal transform are reset together so they keep matching.
        transformMatrix.setIdentity();
    }



    static SelectionMolecule createSelectionMol(MoleculeGraph m) {

        // For a Molecule, the selection flags are read from its graph union.
        if (m instanceof Molecule) {
            m = ((Molecule) m).getGraphUnion();
        }

        SelectionMolecule sel = new SelectionMolecule();
        // Atoms are visited from the last index down.
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if (a.isSelected()) {
                selectNode(a, sel);
            }
        }
        return sel;
    }


    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule smol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(smol);
    }

    public boolean isTransform3D() {
        CTransform3D t = getPainter().getRTransformRef();
        // These four entries couple z with x or y. They are all zero for any rotation, scale or
        // shift within the xy plane, so a nonzero one means the view is turned in 3D.
        return (t.m02 != 0.0 || t.m12 != 0.0 || t.m20 != 0.0 || t.m21 != 0.0);
    }




    private void initTransient() {
        ptrHistLen = 0;
        ptrHist = new double[200];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new ArrayList<Sgroup>();
    }

    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {

        // Default serialization does not restore transient fields, so they are rebuilt here;
        // deserializing is true only while that happens.
        in.defaultReadObject();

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
        MolAtom linkAtom = null;
        MoleculeGraph umol = getMol().getGraphUnion();
        int linkAtomIdx = index;
        // -1 stays in a slot when fewer than two other atoms are selected.
        int[] outers = new int[]{-1, -1};
        boolean defaultOuters = false;
        int min = 1;
        int max = 1;
        if (index == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            linkAtom = getMiddleSelectionAtom();

            linkAtomIdx = umol.indexOf(linkAtom);
            // at most two outer atoms are taken, further selected atoms are ignored
            for (int i = 0, k = 0; i < selectionMol.getAtomCount() && k < 2;
                    i++) {
                MolAtom atom = selectionMol.getAtom(i);
                if (atom != linkAtom) {
                    // Outer atoms are stored as ligand indexes of the link atom, not as atom
                    // indexes of the molecule.
                    outers[k] = linkAtom.getLigandIndex(atom);
                    k++;
                }
            }
        } else {
            defaultOuters = true;
            linkAtom = umol.getAtom(index);
        }

        // Command 27 takes val as the new minimum and keeps the current maximum; 28 takes val as
        // the maximum and keeps the minimum. Any other command leaves both at 1.
        switch (cmd) {
            case 27: {
                max = linkAtom.getMaxRepetitions();
                min = val;
                break;
            }
            case 28: {
                max = val;
                min = linkAtom.getMinRepetitions();
                break;
            }
        }

        boolean changed = false;
        // With an explicit index and at least two bonds, the molecule picks the outer atoms itself
        // instead of taking them from the selection.
        if (linkAtom != null && defaultOuters && linkAtom.getBondCount() >= 2) {
            umol.setLinkNodeDefaultOuters(linkAtom);
            changed = true;
        } else {
            // Explicit outer atoms, or a link atom with fewer than two bonds, must pass
            // validation; otherwise IllegalArgumentException is thrown before anything is changed.
            if (!umol.isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
                throw new IllegalArgumentException(
                        "Link node cannot be created from the specified configuration!");
            }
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

        if (linkAtom != null && linkAtom.getMaxRepetitions() != val) {
            linkAtom.setMaxRepetitions(max);
            changed = true;
        }
        if (linkAtom != null && linkAtom.getMinRepetitions() != val) {
            linkAtom.setMinRepetitions(min);
            changed = true;
        }
        // A history step is recorded only if something changed.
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
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom linkAtom = null;
        // find out what is the middle atom of the selected atoms
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom linkAtomCandidate = selectionMol.getAtom(i);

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
        DPoint3 dptr = getPointerPosDiff();
        // A zero pointer move changes nothing and returns false. Only x and y are tested, though z
        // is added below.
        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }

        // dataSgroupObject must be set whenever the pointer has moved; the label is shifted by the
        // pointer difference in absolute coordinates.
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
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }

    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getHeightFitScale(size, document);
        }
        // Without multipage a fixed 1.54 is returned, regardless of size.
        return 1.54;
    }

    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return painter.getSelectedMultipageCell(ps);
        }

        // The origin is returned when multipage is off.
        return new DPoint3(0, 0, 0);
    }


    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getWidthFitScale(size, document);
        }
        return 1.54;
    }


    public Dimension getMultipageCellBounds() {
        // A 0 by 0 size is returned when multipage is off.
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
        PageSettings ps = document.getPageSettings();

        Rectangle t = calcMolBoundingRectangle();

        // With zero columns or zero rows there is no page grid, so only the structure bounds are
        // returned.
        if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
            return t;
        }

        Point corner = getCorner();
        DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x, ps.getUpperLeftPoint().y, 0);
        // Far corner of the page grid. With upper-left (0, 0), 2 columns of width 10 and 3 rows of
        // height 5 it is (20, 15), before conversion by calcGP.
        DPoint3 point2 = new DPoint3(
                ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(),
                ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(),
                0);

        painter.calcGP(point1);
        painter.calcGP(point2);

        // The converted points are shifted by the canvas corner.
        int xmin = (int) Math.round(point1.x + corner.x);
        int width = (int) Math.round(point2.x - point1.x);
        int ymin = (int) Math.round(point1.y + corner.y);
        int height = (int) Math.round(point2.y - point1.y);

        // The result is the union of the page grid and the structure bounds; abs keeps width and
        // height non-negative.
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
        // Without a document, multipage counts as off, so the other multipage methods fall back to
        // their defaults.
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    /**
     * Merge the brackets
     */
    public void mergeBrackets() {
        int z = MolAtom.numOf("*");
        MolBond[] bondList = getOutgoingBonds();
        // Brackets are merged only for exactly two outgoing bonds. With any other count nothing is
        // merged, but the selection is still cleared and a history step recorded.
        if (bondList.length == 2) {
            MolBond b0 = bondList[0];
            MolBond b1 = bondList[1];

            // The atom taken is the end of the first bond that is not a star atom; it is merged
            // only if its smallest containing Sgroup is a repeating unit.
            MolAtom a = (b0.getAtom1().getAtno() == z) ? b0.getAtom2() : b0.getAtom1();


            Sgroup sg = getMol().findSmallestSgroupContaining(a);

            if (sg instanceof RepeatingUnitSgroup) {
                RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sg;
                sru.mergeBrackets(b0, b1);
            }

        }

        unselect();
        historize();
    }



    /**
     * Creates a multicenter.
     */
    public void createMulticenter() {
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        // The selection must hold at least one atom; the parent of its first atom owns the new
        // Sgroup.
        Molecule p = (Molecule) sel.getAtom(0).getParent();

        if (isSgroupCreationPossible()) {
            MulticenterSgroup sg = new MulticenterSgroup(p);
            addToSgroupHierarchy(p, sg);
            for (int i = 0; i < sel.getAtomCount(); i++) {
                MolAtom a = sel.getAtom(i);
                // Atoms with atomic number 118 are not made members of the Sgroup.
                if (a.getAtno() != 118) {
                    p.setSgroupParent(a, sg, true);
                }
            }

            sg.addCentralAtom();

        }

        // The selection is cleared and a history step recorded even when no Sgroup was created.
        unselect();
        historize();
    }


    /**
     * Adds Markush bond
     */
    public void addMarkushBond() {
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

            // Unlike createMulticenter, the selection is kept here; a history step is recorded
            // even when no Sgroup was created.
            GroupUtil.addMarkushBond(sg);
            
        }

        historize();
    }


    /**
     * updates the NameTextBox
     *
     * @param g  graphics
     * @param doc the document whose name text boxes are updated
     */
    private void updateName(Graphics2D g, MDocument doc) {
        if (doc == null) {
            return;
        }
        MoleculeGraph molg = doc.getMainMoleculeGraph();

        if (molg == null || molg instanceof Molecule == false) {
            return;
        }

        Molecule mol = (Molecule) molg;

        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            if (doc.getObject(i) instanceof MNameTextBox && mol instanceof Molecule) {
                MNameTextBox textBox = (MNameTextBox) doc.getObject(i);

                // A name is generated only when getGrinvCC() exceeds the value stored in the box.
                // The box then keeps the new value, so an unchanged structure is not named again
                // on the next call.
                if (mol.getGrinvCC() > textBox.getGrinv()) {
                    textBox.setGrinv(mol.getGrinvCC());

                    String name;
                    try {
                        name = NameLicenser.getName(mol, "name", "SingleModeLicenseEnvironment");
                    } catch (MolExportException e) {
                        // If naming fails, this message is shown instead; the stored value is
                        // still raised, so the lookup is not retried until getGrinvCC() grows
                        // again.
                        name = "A name cannot be generated for this structure";
                    }
                    textBox.setText(name);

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
        // Returns null for an empty selection, for a selection with no bond leaving it, and for
        // one with two or more such bonds.
        if (getMolSelection().isEmpty()) {
            return null;
        }

        MolBond result = null;
        Set atoms = new HashSet(Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray()));

        for (Iterator it = atoms.iterator(); it.hasNext(); ) {
            MolAtom atom = (MolAtom) it.next();
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond b = atom.getBond(i);
                // A bond counts as outgoing when at least one end lies outside the selected atoms.
                // Such a bond has a single selected end, so it is met only once; meeting a second
                // one returns null.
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
        boolean hasSelection = !selectionDoc.isEmpty();
        // An event fires only when the document changed and either something is selected or the
        // selection just went away. hadSelection suppresses repeated "unselected" events and
        // starts true, so the first empty state is still reported once.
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
        boolean isRMidPoint = false;
        if (o instanceof MMidPoint) {
            MPolyline parentLine = ((MMidPoint) o).getParentLine();
            if (parentLine != null) {
                MDocument doc = getDocument();
                MoleculeGraph docMol = doc.getMainMoleculeGraph();
                if (docMol instanceof RgMolecule) {
                    docMol = ((RgMolecule) docMol).getRoot();
                }
                // True for any midpoint whose parent line is a reaction arrow.
                isRMidPoint = parentLine instanceof MRArrow;
            }
        }
        return isRMidPoint;
    }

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
        // No flip happens with zero or several outgoing bonds; canFlipSelection applies the same
        // test.
        if (bond == null) {
            return false;
        }

        MoleculeGraph molecule = getDocument().getMainMoleculeGraph();

        // Half a turn (pi radians) about the outgoing bond turns the selected part over around
        // that bond's axis.
        CTransform3D rotation = CleanUtil.createRotationAboutBond(bond, Math.PI);
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < getSelectionMolecule().getAtomCount(); i++) {
            sel.add(getSelectionMolecule().getAtom(i));
        }
        for (int i = 0; i < getSelectionMolecule().getBondCount(); i++) {
            sel.add(getSelectionMolecule().getBond(i));
        }
        // apply the rotation
        sel.transform(rotation);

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
        Molecule mol = getMol();
        Sgroup hsg = null;
        // Atoms with atomic number 118 are looked up through their containing multicenter Sgroup.
        if (atom.getAtno() == 118) {
            MulticenterSgroup sg = mol.findContainingMulticenterSgroup(atom);
            hsg = sg;
        } else {
            Sgroup sg = mol.findSmallestSgroupContaining(atom);
            if (sg != null) {
                Sgroup psg = sg.getParentSgroup();
                if (psg instanceof SuperatomSgroup) {
                    if (sg.getType() == 14) {
                        // The cast assumes an Sgroup of type 14 is a MulticenterSgroup. The
                        // superatom parent is returned only when it holds all atoms of sg and the
                        // central atom too.
                        if (psg.containsAllAtomsOf(sg) && psg.indexOf(((MulticenterSgroup) sg).getCentralAtom()) > -1) {
                            hsg = sg.getParentSgroup(); // extra Sgroup could be Multicenters parent
                        }
                    } else {
                        // find parent
                        if (!(sg instanceof Expandable) && sg.containsAllAtomsOf(psg)) {
                            hsg = sg.getParentSgroup();
                        }
                    }
                }
            }
        }
        return hsg;
    }
}
