package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.image.ImageExportIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MPainterUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Molecule represents a chemical molecule object.
 *
 * Molecule is a subclass of MoleculeGraph, which is a specialized,
 * chemical subclass of CGraph. By adding atoms, bonds of the MoleculeGraph
 * class, a molecule can be built up.
 *
 * @see beldetia.struc.Reaction
 * @see beldetia.struc.MoleculeGraph
 * @see beldetia.struc.CGraph
 */
public class Molecule extends MoleculeGraph {

    /**
     * Adds the <code>Molecule</code> class version to
     * the serialized format.
     */
    private static final long serialVersionUID = 7275486436840296305L;

    /**
     * Unified structure as a selection molecule.
     */
    private transient SelectionMolecule unifiedStructure = null;
    /**
     * Change counter of the graph at the moment unifiedStructure was built;
     * getGraphUnionAsSelection rebuilds the cache when this no longer matches grinvCC.
     */
    private transient long unifiedStructureCC = 0L;
    /**
     * Never read or written below except by clearForImport, which drops it to null.
     */
    private transient Molecule expandedMolecule = null;
    private transient long expandedMoleculeCC = 0L;
    /**
     * List for the S-groups.
     */
    private transient List sgroupVector = null;

    /**
     * File offsets and text fields are transient; writeObject and readObject stream them by hand
     * in a fixed order.
     */
    private transient long fileStartPosition = 0L;
    private transient long fileEndPosition = 0L;
    /**
     * Name and comment are kept non-null: the setters turn null into "", and clear-for-import
     * resets them to "".
     */
    private transient String moleculeName = "";
    private transient String moleculeComment = "";
    private transient String inputFormat = null;

    /**
     * Remove option flag constant: Do cleanup Sgroup data linking.
     */
    public final static int RMCLEANUP_SGROUPATOMS = 0x08;

    /**
     * Remove option flag constant: remove the atom from the S-groups containing it.
     */
    public static final int RMCLEANUP_FROMSGROUPS = 0x10;


    /**
     * Flags for removeSgroupAt. Bit 0x01 keeps the children linked and in the list; bit 0x02 keeps
     * the link from the parent S-group.
     */
    protected static final int RMSG_DEFAULT = 0;
    protected static final int RMSG_KEEP_CHILDREN = 0x01;

    protected static final int RMSG_KEEP_PARENT = 0x02;

    /**
     * This is 0x01 | 0x02, so both keep bits are set; with either bit set,
     * removeSgroupRecursivelyAt leaves a multicenter S-group's central atom in the graph.
     */
    protected static final int RMSG_KEEP_MULTICENTER = 0x03;

    /**
     * Option mask for removing all parent/child relationship between
     * the specified S-group and child groups.
     * @see #ungroupSgroup
     */
    public static final int RECURSIVE_UNGROUP = 0x01;

    /**
     * Equivivalent to <tt>ungroupSgroup(i, 0);</tt>.
     */
    public static final int DEFAULT_UNGROUP = 0;

    /**
     * Constructs a Molecule with the given parent and initial capacities.
     *
     * @param p The parent Molecule (null if none).
     * @param na Initial atom capacity.
     * @param nb Initial bond capacity.
     */
    public Molecule(Molecule p, int na, int nb) {
        super(p, na, nb);
        // A child molecule takes its parent's input format, but only when the parent has one; a
        // null format in the parent never clears this one.
        if (p != null) {
            String informat = p.getInputFormat();
            if (informat != null)
                inputFormat = informat;
        }
    }
    
    /**
     * Builds a one-atom molecule; this(p, 1, 0) sizes the arrays for exactly that atom.
     */
    public Molecule(Molecule p, MolAtom a) {
    	this(p, 1, 0);
        add(a);
    }

    public Molecule(Molecule p, MolBond b) {
    	this(p, 0, 1);
        add(b);
    }


    /**
     * Constructs Molecule with default data array size.
     */
    public Molecule() {
        this(null, 32, 32);
    }

    /**
     * Sets the dimension.
     */
    public void setDim(int d) {
        // When S-groups are present, the dimension is set through the cached union selection, so
        // atoms held inside S-groups are covered too.
        if (getSgroupCount() > 0) {
            MoleculeGraph u = getGraphUnionAsSelection();
            u.setDim(d);
        } else {
            super.setDim(d);
        }
        // The low two bits of the flags hold the dimension; for example d = 3 with flags 0x14
        // gives 0x17.
        setFlags((getFlags() & ~DIM_MASK) |
                (d & DIM_MASK));
        // The dimension is part of the graph invariants, so cached values in parent graphs must be
        // dropped.
        resetGrinvInParents();
    }

    /**
     * Clears the molecule object.
     */
    public void clear() {
        super.clear();
        // Only the start offset is reset here; the end offset, name, comment and S-groups are
        // reset by clearForImport.
        fileStartPosition = 0L;
    }

    /**
     * Clears the molecule object when using an object as input.
     */
    public void clearForImport(String format) {
        // The format is set before the superclass clear runs, so that clear already sees the new
        // input format.
        setInputFormat(format);
        super.clearForImport(format);
        fileEndPosition = 0L;
        sgroupVector = null;
        moleculeName = "";
        moleculeComment = "";
        // The cached union selection is emptied in place, not dropped, so any holder of the same
        // instance sees it cleared.
        if (unifiedStructure != null)
            unifiedStructure.removeAll();
        expandedMolecule = null;
    }

    /**
     * Returns the file position where
     * the source molecule information started.
     *
     * NOTE: The factory classes of
     * the file readers/parsers can set
     * these values.
     *
     * @see #setStartPosition
     */
    public long getStartPosition() {
        return fileStartPosition;
    }

    /**
     * Sets the file position where
     * the source molecule information started.
     *
     * @param off The beginning file offset.
     * @see #getStartPosition
     */
    public void setStartPosition(long off) {
        fileStartPosition = off;
    }

    /**
     * Returns the file position where
     * the source molecule information ended.
     *
     * NOTE: The factory classes of
     * the file readers/parsers can set
     * these values.
     *
     * @see #setEndPosition
     */
    public long getEndPosition() {
        return fileEndPosition;
    }

    /**
     * Sets the file position where
     * the source molecule information ended.
     *
     * @param off The final file offset.
     * @see #getEndPosition
     */
    public void setEndPosition(long off) {
        fileEndPosition = off;
    }

    /**
     * Returns the name of the
     * molecule.
     */
    public String getName() {
        return moleculeName;
    }

    /**
     * Sets the name of the
     * molecule.
     *
     * @param s molecule name
     */
    public void setName(String s) {
        // Null is stored as "", so getName never returns null.
        moleculeName = (s != null) ? s : "";
    }

    /**
     * Returns the comment of the
     * molecule.
     */
    public final String getComment() {
        return moleculeComment;
    }

    /**
     * Sets the comment of the
     * molecule.
     *
     * @param s molecule comment
     */
    public final void setComment(String s) {
        // Null is stored as "", so getComment never returns null.
        moleculeComment = (s != null) ? s : "";
    }

    /**
     * Gets the input format of the current molecule,
     * Returns null, if the molecule is not imporred.
     *
     * Sample values could be "mol" or "smiles" etc.
     */
    public final String getInputFormat() {
        return inputFormat;
    }

    /**
     * Sets the input format of the current molecule.
     */
    public void setInputFormat(String format) {
        inputFormat = format;
    }


    /**
     * Clears the property vector.
     */
    public void clearProperties() {
        properties().clear();
    }
    /**
     * Returns the number of properties associated with the molecule.
     */
    public int getPropertyCount() {
        return properties().size();
    }

    /**
     * Returns the keys of the properties associated with the molecule.
     */
    public Enumeration getPropertyKeys() {
        return properties().getKeyEnumeration();
    }

    /**
     * Returns the key of the property specified by its index.
     */
    public String getPropertyKey(int i) {
        return properties().getKey(i);
    }

    /**
     * Returns the <code>String</code> value of the property specified by its key.
     */
    public String getProperty(String key) {
        return properties().getString(key);
    }

    /**
     * Returns the object value of the property specified by its key.
     */
    public Object getPropertyObject(String key) {
        return properties().getObject(key);
    }

    /**
     * Sets the value of the property specified by its key to the <code>String</code> value.
     */
    public void setProperty(String key, String value) {
        properties().setString(key, value);
    }

    /**
     * Sets the value of the property specified by its key to the given <code>Object</code> value.
     */
    public void setPropertyObject(String key, Object value) {
        properties().setObject(key, value);
    }

    /**
     * Gets the special biopolymer type of
     * a given residue symbol /3 letter symbol.
     *
     * @return the type of the biopolymer or 0 otherwise
     * @see MolAtom#residueTypeOf
     */

    public static int residueTypeOf(String name) {
        return MolAtom.residueTypeOf(name);
    }

    /**
     * Gets the (3 letter residue) symbol of
     * a given biopolymer type.
     *
     * @return the symbol of the biopolymer or null
     * @see MolAtom#residueSymbolOf
     */
    public static String residueSymbolOf(int id) {
        return MolAtom.residueSymbolOf(id);
    }

    /**
     * Set a node at the specified index without losing the
     * parent/child relationship between atoms and bonds.
     * @param i The index of the CNode
     * @param node The new CNode
     */
    protected void setNode0(int i, CNode node) {
        MolAtom orig = getAtom(i);
        // The old atom is fetched before the slot is overwritten; it is needed below to move
        // S-group membership and superatom links onto the new node.
        super.setNode0(i, node);
        if (node instanceof SgroupAtom) {
            SgroupAtom sgatom = (SgroupAtom)node;
            SuperatomSgroup sg = sgatom.getSgroup();
            // An S-group atom brings its own superatom S-group with it. The group's parent is
            // reset only when this atom really is that group's superatom.
            if (indexOf(sg) < 0) {
                boolean consistent = sg.getSuperAtom() == sgatom;
                addSgroup(sg, consistent); // add sg to molecule if it isn't inside
            }
        }
        if (orig != null && sgroupVector != null) {
            boolean oldg = false;
            int origi = -1;
            // The walk runs from the end so that removeSgroupAt(origi) below works on an index
            // found on this same pass.
            for (int j = sgroupVector.size() - 1; j >= 0; --j) {
                Sgroup sg = (Sgroup)sgroupVector.get(j);
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup supsg = (SuperatomSgroup)sg;
                    SgroupAtom sa = supsg.getSuperAtom();
                    // The new node is already the superatom of a listed group, so the old group
                    // must not be replaced.
                    if (sa == node) {
                        oldg = true;
                    } else if (sa == orig) {
                        origi = j;
                    }
                    int k;
                    // Every superatom group holding the old atom gets the new node in the same
                    // position. Other groups keep their atoms: AtomRearranger reorders atoms with
                    // setNode and relies on that.
                    if ((k = sg.indexOf(orig)) >= 0) {
                        sg.setAtom(k, (MolAtom)node);
                    }
                }
            }
            // The old atom was a superatom and the new node is not one already. The old group is
            // replaced by the new node's group when there is one; otherwise it is removed.
            if (!oldg && origi >= 0) {
                if (node instanceof SgroupAtom) {
                    setSgroupAt(((SgroupAtom)node).getSgroup(), origi);
                } else {
                    removeSgroupAt(origi, 0);
                }
            }
        }
    }

    /**
     * Remove the specified CNode from the Molecule.
     * Check S-group linkages as the flags defined.
     *
     * @param node The CNode.
     * @param cleanupFlags Removal options:
     *
     * <p/>
     * <table>
     * <caption>"Removal options"</caption>
     * <thead>
     * <tr>
     * <th>Flag</th>
     * <th>Description</th>
     * </tr>
     * </thead>
     * <tbody>
     * <tr>
     * <td>RMCLEANUP_SGROUPATOMS</td>
     * <td>check S-group atom linkage and remove if necessary</td>
     * </tr>
     * <tr>
     * <td>RMCLEANUP_FROMSGROUPS</td>
     * <td>remove the CNode from the S-groups containing it</td>
     * </tr>
     * </tbody>
     * </table>
     *
     */
    public void removeNode(CNode node, int cleanupFlags) {
        int i = indexOf(node);
        if (i >= 0) {
            removeNode0(i, cleanupFlags);
        }
    }

    /**
     * Removes the node given by its index.
     * Check S-group linkages as the flags defined.
     *
     * @param i The index of the CNode.
     * @param cleanupFlags Removal options.
     */
    public void removeNode(int i, int cleanupFlags) {
        removeNode0(i, cleanupFlags);
    }

    /**
     * S-group cleanup must run before the superclass removal, while atom a still holds its index
     * and its links.
     */
    private void removeNode0(int i, int cleanupFlags) {
        MolAtom a = getAtom(i);
        if (sgroupVector != null) {
            // Removing a superatom removes its whole S-group. A group that is not listed here is
            // skipped.
            if (((cleanupFlags & RMCLEANUP_SGROUPATOMS) != 0) &&
                    a instanceof SgroupAtom) {
                int j = sgroupVector.indexOf(((SgroupAtom)a).getSgroup());
                if (j >= 0)
                    removeSgroupAt(j, 0);
            }
            if ((cleanupFlags & RMCLEANUP_FROMSGROUPS) != 0) {
                // k is the step back to the next index to test. After a removal that also takes
                // out child groups, the list shrinks by more than one, so the step grows to match.
                int k = 1;
                for (int j = getSgroupCount() - 1; j >= 0; j -= k) {
                    Sgroup sg = getSgroup(j);
                    if (sg.indexOf(a) != -1) {
                        sg.removeAtom(a);
                        k = 1;
                        if(sg.isEmpty()) {
                            // removeSgroupAt() changes the content of
                            // the sgroupVector.
                            int c = getSgroupCount();
                            boolean isToRemove = true;
                            // An emptied multicenter group is kept while it still has a central
                            // atom; otherwise an emptied group is dropped.
                            if(sg instanceof MulticenterSgroup)
                                isToRemove = ((MulticenterSgroup)sg).getCentralAtom() == null;
                            if (isToRemove) {
                                removeSgroupAt(j, 0);
                                k = c - getSgroupCount();
                            }
                        }
                    }
                }
            }
            // An empty list is turned back into null; getSgroupCount and the other null checks
            // rely on this.
            if (sgroupVector.size() == 0) {
                sgroupVector = null;
            }
        }
        super.removeNode(i, cleanupFlags);
    }


    protected void removeEdge(CEdge edge, int cleanupFlags) {
        for (int i = 0, n = edgeCount; i < n; ++i)
            if (edges[i] == edge) {
                removeEdge0(i, cleanupFlags);
                return;
            }
    }

    protected void removeEdge(int i, int cleanupFlags) {
        removeEdge0(i, cleanupFlags);
    }

    private void removeEdge0(int i, int cleanupFlags) {
        // Bit 1 of cleanupFlags asks for the bond to be taken out of the S-groups whose superatom
        // it touches, at either end.
        if (sgroupVector != null &&
                (cleanupFlags & 1) != 0) {
            MolBond b = (MolBond)edges[i];
            MolAtom a = b.getAtom1();
            if (a instanceof SgroupAtom) {
                Sgroup sg = ((SgroupAtom)a).getSgroup();
                sg.removeBond(b);
            }
            a = b.getAtom2();
            if (a instanceof SgroupAtom) {
                Sgroup sg = ((SgroupAtom)a).getSgroup();
                sg.removeBond(b);
            }
        }

        super.removeEdge(i, cleanupFlags);
    }

    /**
     * Removes all the bonds of the MoleculeGraph.
     */
    public void removeAllEdges() {
        // Bonds are cleared from every S-group graph first, so no group keeps a bond that the
        // molecule no longer has.
        if (sgroupVector != null) {
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = (Sgroup)sgroupVector.get(i);
                sg.removeEdges();
            }
        }
        super.removeAllEdges();
    }

    /**
     * Removes all the nodes (atoms, bonds, multigroups, rgroups, ...)
     * of the molecule and S-groups.
     */
    public void removeAll() {
        // The S-group list is dropped before the graph is cleared, so removal does not walk the
        // groups one at a time.
        sgroupVector = null;
        super.removeAll();
    }

    /**
     * Checks if the molecule is empty.
     */
    public boolean isEmpty() {
        // A molecule with no atoms of its own is still not empty while any S-group holds content.
        if (!super.isEmpty())
            return false;
        for (int i = 0; i < getSgroupCount(); i++)
            if (!getSgroup(i).isEmpty())
                return false;
        return true;
    }


    /**
     * Cleans structure coordinates in 2D/3D.
     *
     * @param dim Set the desired dimensionality.
     * @param opts Clean options, or null
     * @param pmon Null or progress monitor interface.
     */
    public boolean clean(int dim, String opts, MProgressMonitor pmon) {
        // 3D cleaning runs on the fully expanded structure. A GUI-contracted molecule is expanded
        // first and is not contracted again afterwards.
        if (dim == 3) {
            if (isGUIContracted())
                setGUIContracted(false);
            boolean success = super.clean(dim, opts, pmon);
            if (success)
                postClean();
            return success;
        }
        // 2D cleaning runs on the contracted view. Groups are contracted only when some are
        // expanded, and the finally block undoes this even if cleaning throws.
        boolean xg = getSgroupCount() != 0 && !isGUIContracted();
        if (xg)
            setGUIContracted(true);
        try {
            cleanSgroups(dim, opts);
            boolean success = super.clean(dim, opts, pmon);
            if (success)
                postClean();
            return success;
        } finally {
            if (xg)
                setGUIContracted(false);
        }
    }

    protected void cleanSgroups(int dim, String opts) {
        // Sorted with order 1 and walked from the end; unexpanded Expandable groups clean their
        // own inner graph first, so it is laid out before the outer clean.
        Sgroup[] sgroups = getSortedSgroups();
        for (int i = sgroups.length - 1; i >= 0; --i) {
            Sgroup sg = sgroups[i];
            if (sg instanceof Expandable) {
                Expandable x = (Expandable)sg;
                MoleculeGraph m = sg.sgroupGraph;
                if (!x.isExpanded()) {
                    m.clean(dim, opts, null);
                }
            }
        }
    }
    /**
     * Contract expanded SuperatomSgroups, after molecule cleaning.
     */
    protected void contractExpandedSgroups() {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup supsg = (SuperatomSgroup)sg;
                // An X-state of 3 marks a superatom that cleaning left expanded; such groups are
                // contracted with option 0.
                if (supsg.getXState() == 3)
                    supsg.contract(0);
            }
        }
    }

    protected boolean isPeptideChain(Molecule mol) {
        //test if molecule has a peptide input format
        if (getInputFormat() == null) {
            return false;
        }
        // The chain check applies only to molecules read from a format whose name contains
        // "peptide".
        boolean isPeptideChain = (getInputFormat().indexOf("peptide") >= 0);
        if (isPeptideChain) {
            //test if molecule contains a chain of S-groups
            int nodeCount = getNodeCount();
            CNode node;
            // Every node except the first and the last must be an S-group atom.
            for(int i = 1; (i < (nodeCount - 1)) && isPeptideChain; i++) {
                node = getNode(i);
                if(!(node instanceof SgroupAtom)) {
                    isPeptideChain = false;
                }
            }
            //test if the starting and ending of the molecule is representing Hydrogen and Hydroxyl
            if(nodeCount > 3 && isPeptideChain) {
                MolAtom ending = (MolAtom)getNode(nodeCount - 1);
                isPeptideChain = (ending.getAtno() == 8);
                if(isPeptideChain) {
                    ending = (MolAtom)getNode(0);
                    isPeptideChain = (ending.getAtno() == 1);
                }
            } else {
                isPeptideChain = false;
            }
        }
        
        return isPeptideChain;
    }
    
    /**
     * Contraction runs first so the snake layout below places the superatoms, not the expanded
     * atoms.
     */
    protected void postClean() {
        contractExpandedSgroups();

        if (isPeptideChain(this)) {
            makeBiopolymerSnake(this);
        }
    }

    /**
     * Lays the superatoms out in rows of MAX_CHAINLENGTH (15). Each new row starts 1.5 lower and
     * runs the other way, and the end caps are placed beside the first and last residue. Every
     * S-group is cast to SuperatomSgroup, so all of them must be superatom groups.
     */
    protected void makeBiopolymerSnake(Molecule mol) {
        int chainCount = 0;
        double xShift = 0.0;
        double chainRightEndX = 0.0;
        boolean rightEndSet = false;
        double chainLeftEndX = 0.0;
        double yIncrement = 0.0;
        int MAX_CHAINLENGTH = 15;
        boolean dirRight = true;


        DPoint3 firstLoc = new DPoint3();
        DPoint3 lastLoc = new DPoint3();

        int sGroupCount = getSgroupCount();
        for (int i = 0; i < sGroupCount; i++) {
            Sgroup sg = getSgroup(i);
            SgroupAtom sga = ((SuperatomSgroup)sg).getSuperAtom();
            DPoint3 loc = sga.getLocation();
            if (i == 0) {
                chainLeftEndX = loc.x;
            } else if (!rightEndSet && chainCount == MAX_CHAINLENGTH - 1) {
                rightEndSet = true;
                chainRightEndX = loc.x;
            }
            if (i == 0) { //calculate monomer stepping
                xShift = loc.x;
            } else if (i == 1) {
                // The step is the first x minus the second x; for example x values 0 and 1.5 give
                // xShift = -1.5, so x = left - xShift * count moves right.
                xShift -= loc.x; //final shift is between first 2 elements
            }
            loc.y -= yIncrement;
            if (dirRight) {
                loc.x = (chainLeftEndX) - xShift * chainCount;
            } else {
                loc.x = (chainRightEndX) + xShift * chainCount;
            }
            boolean newChain = false;
            // After 15 residues the direction flips, the counter restarts at 0 and rows drop by
            // 1.5, so residue 16 begins the next row at the saved edge.
            if (chainCount == MAX_CHAINLENGTH - 1) {
                dirRight = !dirRight;
                newChain = true;
                chainCount = 0;
                yIncrement += 1.5;
            }
            sga.setLocation(loc);
            //remember coordinates of first and last element for final cap
            if (i == 0) {
                firstLoc = loc;
            } else if (i == sGroupCount - 1) { //last element, cap
                lastLoc = loc;
            }
            if (!newChain) {
                chainCount++;
            }
        }
        int nodeCount = getNodeCount();
        MolAtom endingOH = (MolAtom)getNode(nodeCount - 1);
        MolAtom endingH = (MolAtom)getNode(0);
        // The hydroxyl cap goes one step past the last residue, in the direction of the row that
        // residue was placed in.
        if (chainCount == 0) { //just added a new chain
            if (dirRight) {
                lastLoc.x += xShift;
            } else {
                lastLoc.x -= xShift;
            }
        } else {
            if (dirRight) {
                lastLoc.x -= xShift;
            } else {
                lastLoc.x += xShift;
            }
        }
        DPoint3 hLoc = new DPoint3(firstLoc);
        hLoc.x += xShift;
        endingOH.setLocation(lastLoc);
        endingH.setLocation(hLoc);

        // When the hydrogen cap lands to the right of the first residue, every x is mirrored so
        // the chain starts on the left.
        if (firstLoc.x - hLoc.x < 0) {
            for(int i = 0; i < nodeCount; i++) {
                MolAtom node = (MolAtom)getNode(i);
                DPoint3 location = node.getLocation();
                location.x = -location.x;
                node.setLocation(location);
            }
        }
    }
    
    /**
     * Aromatize the molecule.
     *
     * @param method aromatisation method, see <code>getAromatizationMethodNames()</code> for allowed values.
     * @see MoleculeGraph#getAromatizationMethodNames
     */
    public void aromatize(int method) {
        aromatize(method, true);
    }

    /**
     * Aromatize the molecule.
     *
     * @param method aromatisation method, see <code>getAromatizationMethodNames()</code> for allowed values.
     * @param checkAmbiguity  if <code>true</code>, fails if ambiguous Pi bond topology found
     * @see MoleculeGraph#getAromatizationMethodNames
     */
    public void aromatize(int method, boolean checkAmbiguity) {
        // Aromatization runs on the expanded structure. The contracted state is put back in
        // finally even if the superclass throws.
        boolean hascg = isGUIContracted();
        if (hascg)
            setGUIContracted(false);
        try {
            super.aromatize(method, checkAmbiguity);
        } finally {
            if (hascg)
                setGUIContracted(true);
        }
    }

    /**
     * Dearomatize the molecule.
     */
    public boolean dearomatize() {
        // Dearomatization runs on the expanded structure. The contracted state is put back in
        // finally even if the superclass throws.
        boolean hascg = isGUIContracted();
        boolean r = false;
        if (hascg)
            setGUIContracted(false);
        try {
            r = super.dearomatize();
        } finally {
            if (hascg)
                setGUIContracted(true);
        }
        return r;
    }



    /**
     * Clones the Molecule.
     * Copies the parts of the nodes which are necessary
     * for duplicating or unified with the S-group data.
     *
     * @param g MoleculeGraph to store copy.
     */
    public void clonecopy(CGraph g) {
        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;
            // Non-S-group data is copied first, so the cloned S-groups can point at the atoms
            // already copied into m.
            clonecopyWithoutSgroups(m);
            clonecopySgroups(null, m, null);
        } else
            super.clonecopy(g);
    }

    /**
     * Specializes handling Molecule-specific self-referring properties,
     * when cloning molecules. A property not fixed by the superclass is
     * replaced by a molecule property referring to this molecule.
     *
     * @param prop the property to be fixed.
     * @return always true
     */
    protected boolean fixSelfReferringProperty(MProp prop) {
        // Any property the superclass leaves unhandled is replaced with a molecule property that
        // refers to this molecule.
        if (super.fixSelfReferringProperty(prop))
            return true;
        MProp newprop = new MMoleculeProp(this);
        propertyContainer.replace(prop, newprop);
        return true;
    }

    /**
     * Puts each cloned child at the list index of the matching original child, then recurses into
     * each child pair; the list must already be sized.
     */
    private void addChildSgroupClonesRecursively(Sgroup origsg, Sgroup newsg) {
        int n = newsg.getChildSgroupCount();
        Molecule origm = origsg.getParentMolecule();
        for (int i = 0; i < n; ++i) {
            Sgroup origchild = origsg.getChildSgroup(i);
            int k = origm.indexOf(origchild);

            Sgroup newchild = newsg.getChildSgroup(i);
            newchild.setParentMolecule(newsg.getParentMolecule());
            // The list slot is overwritten only when it holds a different object.
            if (sgroupVector.get(k) != newchild)
                sgroupVector.set(k, newchild);
        }
        for (int i = 0; i < n; ++i) {
            Sgroup origchild = origsg.getChildSgroup(i);
            Sgroup newchild = newsg.getChildSgroup(i);
            addChildSgroupClonesRecursively(origchild, newchild);
        }
    }

    /**
     * Makes this list the same size as origparentm's. Extra trailing groups are dropped together
     * with their multicenter atoms, and each group that origm owns is filled from the group at the
     * same index in newm.
     */
    protected final void addSgroupClones(Molecule origparentm, Molecule origm,
            Molecule newm) {
        int n = origparentm.getSgroupCount();
        if (n == 0)
            return;
        if (sgroupVector == null) {
            sgroupVector = new ArrayList(n);
            for (int i = 0; i < n; ++i)
                sgroupVector.add(null);
        } else if (sgroupVector.size() < n) {
            for (int i = n - sgroupVector.size(); i > 0; --i)
                sgroupVector.add(null);
        } else if (sgroupVector.size() > n) {
            for (int i = sgroupVector.size() - 1; i >= n; --i) {
                Sgroup sg = (Sgroup)sgroupVector.get(i);
                removeMulticenter(sg);
                sgroupVector.remove(i);
            }
        }
        for (int i = 0; i < n; ++i) {
            Sgroup origsg = origparentm.getSgroup(i);
            int k = origm.indexOf(origsg);
            if (k >= 0)
                sgroupVector.set(i, newm.getSgroup(k));
        }
    }

    /**
     * Clones selected parts of the Molecule.
     * Copies the parts of the nodes which are necessary
     * for duplicating or unified with the S-group data.
     *
     * @param iatoms List of index of atoms to be transfered.
     * @param g MoleculeGraph to store copy.
     */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        super.clonecopy(iatoms, g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;
            // A null index array copies every S-group. The else-if test is always true here.
            if (iatoms == null)
                clonecopySgroups(null, m, null);
            else if (iatoms != null) {
                IntVector sgvec = new IntVector();
                int na = iatoms.length;
                for (int i = 0; i < na; ++i) {
                    // An IllegalArgumentException is thrown when a selected atom sits in an
                    // S-group whose members are not all selected.
                    MolAtom a = (MolAtom)nodes[iatoms[i]];
                    addSgroupIndices(a, iatoms, na, sgvec);
                }
                clonecopySgroups(sgvec, m, iatoms);
            }
        }
    }

    private void addSgroupIndices(MolAtom a, int[] iatoms, int na,
        IntVector sgvec) {
        Sgroup sg = findSgroupOf(a);
        int k = (sg != null) ? indexOf(sg) : -1;
        // Walks up to the parent groups, so a selected group also brings its ancestors. A group
        // already collected ends the walk.
        while (k >= 0 && !sgvec.contains(k)) {
            sgvec.add(k);
            // Only expanded groups, or groups that cannot be expanded, need every member atom
            // selected; a contracted group is copied through its superatom.
            if (!(sg instanceof Expandable) ||
                    ((Expandable)sg).isExpanded()) {
                for (int j = 0; j < sg.getAtomCount(); ++j) {
                    MolAtom aa = sg.getAtom(j);
                    if (findInArray(nodes, iatoms, na, aa) < 0)
                        throw new IllegalArgumentException(sg.toString() +
                            " cannot be cloned" +
                            " without cloning " + aa + " also");
                }
            }
            sg = sg.getParentSgroup();
            k = (sg != null) ? indexOf(sg) : -1;
        }
    }

    protected void clonecopyWithoutSgroups(Molecule m) {
        super.clonecopy(m);
        m.fileStartPosition = this.fileStartPosition;
        m.fileEndPosition = this.fileEndPosition;
        m.moleculeName = this.moleculeName;
        m.moleculeComment = this.moleculeComment;
        m.inputFormat = this.inputFormat;
    }

    private void clonecopySgroups(IntVector sgvec, Molecule m,
            int[] atomIndexMap) {
        if (sgroupVector == null)
            return;
        // The target list is filled with nulls up to n so clones and their children can be stored
        // at fixed indices in any order.
        int n = (sgvec != null) ? sgvec.size() : sgroupVector.size();
        if (m.sgroupVector == null) {
            m.sgroupVector = new ArrayList<Sgroup>(n);
        } else {
            m.sgroupVector.clear();
        }
        for (int i = 0; i < n; ++i)
            m.sgroupVector.add(null);
        if (sgvec != null) {
            for (int i = 0; i < n; ++i)
                addSgroupClone(i, sgvec.get(i), m, atomIndexMap);
        } else {
            for (int i = 0; i < n; ++i)
                addSgroupClone(i, i, m, atomIndexMap);
        }

        // Every slot must be filled after cloning. A null left behind means a listed group was
        // neither a top-level group nor a child of one.
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            if (m.getSgroup(i) == null)
                throw new RuntimeException("sgroups[" + i + "] == null " +
                    "in clonecopy");
        }
    }

    private void addSgroupClone(int i, int origi, Molecule m, int[] atomIndexMap) {
        Sgroup sg = (Sgroup)sgroupVector.get(origi);
        if (sg.getParentMolecule() != this) {
            throw new RuntimeException("" + this + " is not a parent of " +
                "child S-group: " + sg + ".parentMolecule=" +
                sg.getParentMolecule());
        }
        // Only top-level groups are cloned here. Child groups are cloned inside their parent's
        // cloneSgroup and put in place by addChildSgroupClonesRecursively.
        if (sg.getParentSgroup() == null) {
            Sgroup newsg = sg.cloneSgroup(m, null, atomIndexMap);
            m.sgroupVector.set(i, newsg);
            m.addChildSgroupClonesRecursively(sg, newsg);
        }
    }

    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);

        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;

            m.fileStartPosition = fileStartPosition;
            m.fileEndPosition = fileEndPosition;
            m.moleculeName = moleculeName;
            m.moleculeComment = moleculeComment;
            m.inputFormat = inputFormat;
            // S-groups are copied only when the target has atoms for them to refer to.
            if (m.getAtomCount() != 0) {
                clonecopySgroups(null, m, null);
            }
        }
     }


    /**
     * Clone a molecule with consideration to its parent document.
     *
     * @return Clone molecule. Structures in c-forms are cloned within a document as well.
     * @see #cloneMolecule
     */
    public Molecule cloneMoleculeWithDocument() {
        MDocument doc = getDocument();
        return doc != null ? doc.cloneMainMolecule() : cloneMolecule();
    }

    /**
     * Generic clone method.
     * <p/>
     * Clones the molecule data, without considering its document.
     *
     * @return Clone molecule.
     * Structures in c-forms are cloned without cloning structures of the document.
     * @see #clonecopy(CGraph)
     * @see #cloneMoleculeWithDocument
     */
    public Molecule cloneMolecule() {
        // The clone is sized to this molecule's node and edge counts and has no parent, so no
        // input format is inherited from one.
        Molecule m = new Molecule(null, nodeCount, edgeCount);
        clonecopy(m);
        return m;
    }

    /**
     * Clones the Molecule.
     */
    public final Object clone() {
        return cloneMolecule();
    }


    /**
     * Returns the image size of this molecule for a particular output format.
     *
     * Uses the appropriate <code>MolExportModule</code> obtained by the factory.
     * Returns null if the format is not an image format.
     *
     * @param fmt export type
     * @see #toFormat
     */
    public MolImageSize getImageSize(String fmt) {
        MolExportModule cv = null;
        try {
            cv = MFileFormatUtil.createExportModule(fmt);
            // Non-image formats give null, and export errors are printed and also give null, so
            // callers cannot tell the two apart.
            if (! (cv instanceof ImageExportIface))
                return null;
            return ((ImageExportIface)cv).getImageSize(this, fmt);
        } catch (MolExportException ex) {
            System.err.println(ex.toString());
            return null;
        }
    } // getImageSize()


    /**
     * Returns a <code>String</code> object containing the molecule data
     * for a particular molecular datafile format.
     *
     * Uses the appropriate <code>MolExportModule</code> obtained by the factory.
     * A string containing the molecular data can be retrieved by specifying the
     * output format.
     *
     * @param fmt export type
     * @see #exportToFormat
     */
    public final String toFormat(String fmt) {
        try {
            return exportToFormat(fmt);
        } catch(MolExportException ex) {
            // Export failures are turned into an unchecked IllegalArgumentException.
            throw JavaLangUtil.newIllegalArgumentException(ex);
        }
    }

    public final String exportToFormat(String fmt) throws MolExportException {
        Object o = exportToObject(fmt);
        if (o != null && o instanceof String) {
            String s = (String)o;
            int l = s.length();
            // A single trailing newline is removed only when it is the first newline in the text.
            // Multi-line output keeps its final newline; for example "C\n" becomes "C", but
            // "a\nb\n" stays as it is.
            if (0 < l && s.indexOf('\n') == l - 1) {
                s = s.substring(0, l - 1);
            }
            return s;
        } else {
            return null;
        }
    }

    /**
     * Returns a byte-array containing the molecule data
     * for a particular molecular datafile format.
     *
     * Uses the appropriate <code>MolExportModule</code> obtained by the factory.
     * A byte array containing the molecular data can be retrieved by specifying the
     * output format.
     *
     * @param fmt export type
     * @see #exportToBinFormat
     */
    public final byte[] toBinFormat(String fmt) {
        try {
            return exportToBinFormat(fmt);
        } catch(MolExportException ex) {
            throw JavaLangUtil.newIllegalArgumentException(ex);
        }
    }

    public final byte[] exportToBinFormat(String fmt)
            throws MolExportException {
        Object o = exportToObject(fmt);
        if (o != null) {
            if (o instanceof String) {
                String s = (String)o;
                    int len = s.length();
                    byte[] data = new byte[len];
                    // Each char is cut to its low 8 bits, so any character above 0xFF loses data.
                    for (int i = 0; i < len; ++i)
                        data[i] = (byte)s.charAt(i);
                    return data;
            } else if (o instanceof byte[]) {
                return (byte[])o;
            }
        }
        return null;
    }

    /**
     * Returns the molecule data as <code>Object</code> (<code>String</code> or <code>byte[]</code>).
     *
     * The type of the returned object depends on the given format. If the format
     * is a plain text format then type is <code>String</code>, otherwise
     * the type is <code>byte[]</code>
     *
     * When getting the molecule data in binary format,
     * this method should be preferred. For example, using the
     * <code>toBinFormat()</code> method wrong molecule binary
     * data can be returned.
     *
     * @param fmt export type
     */
    public Object toObject(String fmt) {
        try {
            return exportToObject(fmt);
        } catch (MolExportException ex) {
            throw JavaLangUtil.newIllegalArgumentException(ex);
        }
    }

    public Object exportToObject(String fmt) throws MolExportException {
        MolExportModule cv = MFileFormatUtil.createExportModule(fmt);

        if (cv == null) {
            throw new MolExportException(
                "Cannot export in unknown format \"" + fmt + "\"");
        }

        // The single-molecule case goes through the array-based exporter.
        Molecule[] mols = new Molecule[1];
        mols[0] = this;

        MPropertyContainer guiProperties = null;
        // The document's GUI properties are passed on when this molecule belongs to a document.
        if (theDocument != null)
            guiProperties = theDocument.getGUIPropertyContainer();

        return Molecule.exportToObject(mols, fmt, cv, guiProperties);
    }

    static Object exportToObject(Molecule[] mols, String fmt, MolExportModule cv)
        throws MolExportException {
        return exportToObject(mols, fmt, cv, null);
    }

    static Object exportToObject(Molecule[] mols, String fmt, MolExportModule cv,
        MPropertyContainer guiProperties)
        throws MolExportException {
        Object o = null;
        if (guiProperties == null)
            o = cv.open(fmt);
        else
            o = cv.open(fmt, guiProperties);

        StringBuffer sb = null;
        ByteArrayOutputStream baos = null;

        // open may return a header, which then starts the output buffer.
        if (o != null) {
            if (o instanceof String) {
                sb = new StringBuffer((String)o);
            } else if (o instanceof byte[]) {
                baos = new ByteArrayOutputStream();
                try {
                    baos.write((byte[])o);
                } catch(IOException ex) {
                    throw new MolExportException(
                        "Cannot write byte array output stream");
                }
            }
        }

        for (int i = 0; i < mols.length; ++i) {
            // A null result from convert fails the whole export.
            if ((o = cv.convert(mols[i])) == null) {
                throw new MolExportException("" + cv +
                    ".convert returns null");
            }
            if (o instanceof String) {
                if (sb != null) {
                    sb.append((String)o);
                } else {
                    sb = new StringBuffer((String)o);
                }
            } else if (o instanceof byte[]) {
                if (baos == null)
                    baos = new ByteArrayOutputStream();
                try {
                    baos.write((byte[])o);
                } catch(IOException ex) {
                    throw new MolExportException(
                        "Cannot write byte array output stream");
                }
            }
        } /* for */
        Object o2 = cv.close();
        if (o2 != null) {
            if (o2 instanceof String) {
                if (sb == null)
                    sb = new StringBuffer();
                sb.append((String)o2);
            } else if (o2 instanceof byte[]) {
                if (baos == null)
                    baos = new ByteArrayOutputStream();
                try {
                    baos.write((byte[])o2);
                } catch(IOException ex) {
                    throw new MolExportException(
                        "Cannot write byte array output stream");
                }
            }
        }

        // Text output takes precedence: if any part was text, any byte output is dropped. With no
        // output at all, the last convert result is returned.
        if (sb != null)
            o = sb.toString();
        else if (baos != null)
            o = baos.toByteArray();
        return o;
    } // exportToObject()

    /**
     * Draws the molecule given the Graphics and options.
     *
     * @see beldetia.marvin.util.MPainterUtil
     */
    public void draw(Graphics g, String opts) {
        MPainterUtil.draw(this, g, opts);
    }

    /**
     * Reuse atom at i.
     */
    public MolAtom reuseAtom(int z, int i) {
        // Reuses slot i when it exists and allocates only past the end; endReuse(n) must be called
        // afterwards to cut the node count.
        CNode[] v = nodes;
        MolAtom a;
        if (nodeCount > i) {
            a = (MolAtom)v[i];
            // atomic number 116 gets an S-group atom
            if (z == 116) {
                v[i] = a = new SgroupAtom(null);
            } else if (a.getClass() == MolAtom.class) {
                a.parentGraph = this;
                a.index = i;
                a.clear(z);
                a.removeAllEdges(); // the bonds of the last record go
            } else {
                v[i] = a = new MolAtom(z);
            }
        } else {
            if (z == 116) {
                a = new SgroupAtom(null);
            } else {
                a = new MolAtom(z);
            }
            addNode0(a);
        }
        return a;
    }

    /**
     * End atom reuse.
     */
    public void endReuse(int n) {
        // Nodes past n are cut off, and the connection table is rebuilt to match.
        nodeCount = n;
        resetCtab();
    }

    /**
     * Creates a new Molecule.
     */
    public CGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }


    /**
     * Creates a new SelectionMolecule.
     */
    public SelectionMolecule newSelectionMolecule() {
        return new SelectionMolecule();
    }


    protected void makeItSimilar(CGraph g) {
        super.makeItSimilar(g);

        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;

            m.inputFormat = this.inputFormat;
        }
    }


    /**
     * Gets a simplified molecule, if exists, otherwise returns
     * the molecule itself.
     * Molecules cannot be simplified if the molecule objecs is
     * contained in a MDocument and the document simplying options
     * disable simplying molecules.
     */
    public final Molecule getSimplifiedMolecule() {
        MDocument doc = getDocument();
        // Simplification is allowed when there is no document, or when the document permits simple
        // molecules.
        boolean nodoc = (doc == null)
                ? true
                : ((doc != null) && doc.isSimpleMolecule());
        return nodoc
                ? getMostSimplifiedMolecule()
                : this;
    }

    /**
     * Gets the most simplified molecule by some MoleculeGraph.
     */
    protected Molecule getMostSimplifiedMolecule() {
        return this;
    }

    /**
     * Returns true, since this object is a molecule.
     */
    public boolean isMolecule() {
        return true;
    }

    /**
     * In most cases this method returns false.
     *
     * @return true if and only if this Molecule is a
     * chemical reaction
     */
    public boolean isReaction() {
        return false;
    }

    /**
     * In most cases this method returns true.
     *
     * @return true unless this Molecule is or
     * might potentially become a part of a
     * chemical reaction.
     */
    public boolean canBeReactionComponent() {
        return true;
    }

    /**
     * Checks if the Molecule is a Sgroup structure.
     */
    public boolean isSgroup() {
        if (getSgroupCount() == 1) {
            Sgroup sg = getSgroup(0);
            boolean all = false;
            MoleculeGraph umol = getGraphUnion();
            // A molecule whose union is a single S-group atom is counted as an S-group structure.
            if (umol.getNodeCount() == 1 &&
                    umol.getAtom(0) instanceof SgroupAtom)
                return true;
            for (int i = 0; i < umol.getAtomCount(); ++i) {
                MolAtom a = umol.getAtom(i);
                if (sg.indexOf(a) < 0) {
                    // Atoms outside the group are allowed only as legal attachment points of a
                    // superatom group.
                    if (!(sg instanceof SuperatomSgroup)) {
                        return false;
                    } else if (!((SuperatomSgroup)sg).isLegalAttachment(a)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * If this structure is a superatom or a multicenter group structure, provides all the ligands
     * (attached MolAtoms), otherwise returns <code>null</code>
     */
    public MolAtom[] getSgroupLigands() {
        if (getSgroupCount() == 1) {
            MoleculeGraph umol = getGraphUnion();
            List v = new ArrayList();
            for (int i = 0; i < umol.getAtomCount(); ++i) {
                MolAtom a = umol.getAtom(i);
                Sgroup sg = findSgroupOf(a);
                if (sg == null) {
                    // An atom outside every group must be a terminal ligand bonded to a group
                    // atom; any other such atom means the answer is null.
                    if (a.getEdgeCount() == 1) {
                        MolAtom aa = (MolAtom)a.getLigand(0);
                        if (findSgroupOf(aa) != null) {
                            v.add(a);
                            continue;
                        }
                    }
                    return null;
                }
            }
            MolAtom[] ligands = new MolAtom[v.size()];
            v.toArray(ligands);
            return ligands;
        } else {
            return null;
        }
    }

    /**
     * Find an expandable Sgroup.
     *
     * @return return the Sgroup if any is found, or null
     */
    public final Sgroup findExpandableSgroup() {
        if (sgroupVector != null) {
            // The search runs from the end, so the last matching group in the list is returned.
            for (int i = sgroupVector.size() - 1; i >= 0; --i) {
                Sgroup sg = (Sgroup)sgroupVector.get(i);
                if (sg instanceof Expandable &&
                        !((Expandable)sg).isExpanded())
                    return sg;
            }
        }
        return null;
    }

    /**
     * Find a contractable Sgroup
     *
     * @return return the Sgroup if any is found, or null
     */
    public final Sgroup findContractableSgroup() {
        if (sgroupVector != null) {
            for (int i = sgroupVector.size() - 1; i >= 0; --i) {
                Sgroup sg = (Sgroup)sgroupVector.get(i);
                if (sg instanceof Expandable &&
                        ((Expandable)sg).isExpanded())
                    return sg;
            }
        }
        return null;
    }

    /**
     * Returns the set of Sgroups contained in the Molecule.
     */
    public final Sgroup[] getSgroupArray() {
        if (sgroupVector == null) {
            return new Sgroup[0];
        } else {
            Sgroup[] arr = new Sgroup[sgroupVector.size()];
            sgroupVector.toArray(arr);
            return arr;
        }
    }

    /**
     * Returns the number of Sgroups contained in the Molecule.
     */
    public final int getSgroupCount() {
        return (sgroupVector == null)
                ? 0
                : sgroupVector.size();
    }

    public final int countExpandableContractableSgroups() {
        int count = 0;
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable)
                ++count;
        }
        return count;
    }

    public final int countOrderedComponentSgroups() {
        int count = 0;
        if (sgroupVector != null) {
            for (int i = 0, n = getSgroupCount(); i < n; ++i) {
                if (getSgroup(i).isOrderedComponentSgroup())
                    ++count;
            }
        }
        return count;
    }

    /**
     * Returns the Sgroup of i-th index.
     */
    public final Sgroup getSgroup(int i) {
        // Throws when there are no S-groups, because the list is then null.
        return (Sgroup)sgroupVector.get(i);
    }

    /**
     * Returns the Sgroups contained in the Molecule, sorted by
     * <code>Sgroup.sort</code> with order 1.
     *
     * @return the Sgroups contained in the Molecule or empty array
     */
    public final Sgroup[] getSortedSgroups() {
        if (sgroupVector == null) {
            return new Sgroup[0];
        }
        Sgroup[] sgroups = new Sgroup[sgroupVector.size()];
        sgroupVector.toArray(sgroups);
        // Sorts a copy; the stored list order is not changed.
        Sgroup.sort(sgroups, 1);
        return sgroups;
    }

    /**
     * Sorts the X-bonds of the SuperatomSgroup-s contained in the Molecule
     */
    public void sortSgroupXBonds() {
        // The outer loop only repeats the same pass once per group; its index is never used.
        for (int i = 0; i < getSgroupCount(); i++) {
            for (int j = 0; j < getSgroupCount(); j++) {
                Sgroup sg = getSgroup(j);
                if (sg instanceof SuperatomSgroup)
                    ((SuperatomSgroup)sg).sortXBonds();
            }
        }
    }

    /**
     * Returns the index of the given Sgroup.
     * @return the index of Sgroup in the linear Sgroup list of the molecule,
     * or -1 if the Sgroup is not in the list
     */
    public final int indexOf(Sgroup sg) {
        return (sgroupVector != null)
                ? sgroupVector.indexOf(sg)
                : -1;
    }
    
    
    /**
     * Returns the smallest Sgroup containing the specified atom.
     * The Molecule itself cannot contain the atom, only its linear
     * list of Sgroups can.
     *
     * @return the smallest contained Sgroup or null
     */
    public final Sgroup findSgroupOf(MolAtom a) {
        // The search runs from the end, so the innermost match found in the latest group wins.
        for (int i = getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sg = getSgroup(i);
            sg = sg.findSmallestSgroupOf(a);
            if (sg != null)
                return sg;
        }
        return null;
    }

    /**
     * Returns the outermost Sgroup containing the specified atom,
     * or null if no Sgroup contains it.
     */
    public final Sgroup findSgroupContaining(MolAtom a) {
        for (int i = getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sg = getSgroup(i);
            if (sg.indexOf(a) >= 0) {
                // Climbs to the outermost ancestor that still holds the atom.
                for (Sgroup psg = sg.getParentSgroup();
                        psg != null && psg.indexOf(a) >= 0;
                        psg = psg.getParentSgroup())
                    sg = psg;
                return sg;
            }
        }
        return null;
    }

    public final Sgroup
    findSmallestSgroupContaining(MolAtom a) {
        for (int i = getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sg = getSgroup(i);
            sg = sg.findSmallestSgroupContaining(a);
            if (sg != null)
                return sg;
        }
        return null;
    }
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        // A set removes the duplicates that arise when nested groups report the same smallest
        // group; array order is not defined.
        Set set = new HashSet();
        for (int i = getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sg = getSgroup(i);
            sg = sg.findSmallestSgroupContaining(a);
            if (sg != null)
                set.add(sg);
        }
        Sgroup[] sg = new Sgroup[set.size()];
        set.toArray(sg);
        return sg;
    }

    public boolean contains(CNode node) {
        boolean contains = super.contains(node);

        // An atom counts as contained when it is part of a superatom group's content, even though
        // it is not in the node array.
        if (!contains && node instanceof MolAtom)
           contains = isParentOf((MolAtom)node);

        return contains;
    }

    private boolean isParentOf(MolAtom atom) {
        boolean hasParent = indexOf(atom) > -1;
        if (!hasParent) {
            SgroupAtom superAtom;
            for (int i = 0; i < getSgroupCount() && !hasParent; i++) {
                // Only type-0 groups are searched, and a superatom is never treated as a member of
                // its own group.
                if ((!(atom instanceof SgroupAtom) ||
                        ((superAtom = (SgroupAtom)atom).getSgroup()
                         != getSgroup(i)))
                        && getSgroup(i).getType() == 0) {
                    hasParent = getSgroup(i).hasAtom(atom);
                }
            }
        }
        return hasParent;
    }

    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        // Throws unless the atom is in the molecule or inside one of its superatom groups.
        if (!isParentOf(a)) {
            throw new IllegalArgumentException("Molecule does not contain atom " + a);
        }
        if (set) {
            addSgroup(sg, true);
            if (sg.indexOf(a) < 0) {
                sg.add(a);
                // Bonds to atoms already in the group are added as well, so the group graph stays
                // closed over its atoms.
                for (int i = 0; i < a.getEdgeCount(); i++) {
                    MolBond b = a.getBond(i);
                    MolAtom aa = b.getOtherAtom(a);
                    if (sg.sgroupGraph.contains(aa) && !sg.sgroupGraph.contains(b))
                        sg.sgroupGraph.add(b);
                }
            }
        } else {
            // Bonds are taken out before the atom, so the group keeps no bond to an atom it no
            // longer holds.
            for (int i = a.getEdgeCount() - 1; i >= 0; --i) {
                MolBond b = a.getBond(i);
                sg.removeBond(b);
            }
            sg.removeAtom(a);
            boolean isToRemove = true;
            if(sg instanceof MulticenterSgroup)
                isToRemove = ((MulticenterSgroup)sg).getCentralAtom() == null;
            if (sg.isEmpty() && isToRemove &&
                    sgroupVector != null) {
                removeSgroup(sg);
            }
        }
        // An attachment point keeps its number but now points to the new group, or to null on
        // removal.
        int atc = a.getAttach();
        if (atc != 0)
            a.setAttach(atc, (set) ? sg : null);
    }

    private void removeSgroup(Sgroup sg) {
        if (sg == null)
            return;
        int j = sgroupVector.indexOf(sg);
        if (j >= 0) {
            // Children are kept, because the removed group is only a shell; an emptied list goes
            // back to null.
            removeSgroupAt(j, RMSG_KEEP_CHILDREN);
            if (sgroupVector.size() == 0)
                sgroupVector = null;
        }
    }

    protected final void reparentSgroups(Molecule p) {
        for (int i = 0; i < p.getAtomCount(); ++i) {
            MolAtom a = p.getAtom(i);
            Sgroup sg = findSgroupOf(a);
            if (sg != null)
                p.addSgroup(sg, true);
        }
    }

    public void mergeNodes(CNode that, CNode node) {
        MolAtom a = (MolAtom)node;
        // The groups are collected before the merge, while node still holds its links.
        Sgroup[] sgs = findAllSgroupContaining(a);
        for (int j = 0; j < sgs.length; ++j) {
            Sgroup sg = sgs[j];
            if (that instanceof SgroupAtom && sg != null)
                    sg.addChildSgroup(((SgroupAtom)that).getSgroup());
            if (sg != null)
                sg.replaceAtom(a, (MolAtom)that);
        }

        Sgroup nsg = null;
        // When the merged-away atom is a superatom, its group is removed now and reattached to the
        // surviving node after the merge only if it was not listed here.
        if (that != a && a instanceof SgroupAtom) {
            nsg = ((SgroupAtom)a).getSgroup();
            int i = nsg != null? indexOf(nsg) : -1;
            if (i >= 0) {
                removeSgroupAt(i, RMSG_DEFAULT);
                nsg = null;
            }
        }

        super.mergeNodes(that, node);

        if (nsg != null)
            setSgroupParent((MolAtom)that, nsg, true);
        for (int j = 0; j < sgs.length; ++j) {
            Sgroup sg = sgs[j];
            if (sg != null)
                setSgroupParent((MolAtom)that, sg, true);
        }
    }

    protected void addNode0(CNode node) {
        if (node instanceof SgroupAtom) {
            SgroupAtom sgatom = (SgroupAtom)node;
            SuperatomSgroup sg = sgatom.getSgroup();
            // A copy of another molecule's superatom leaves that molecule's group where it is.
            if (sg.getSuperAtom() == sgatom)
                addSgroup(sg, true); // add sg to molecule if it isn't inside
        }
        // An atom taken from another molecule brings its outermost S-group along, so its
        // membership is not lost.
        CGraph p = node.getParent();
        if (p != null && p instanceof Molecule) {
            Sgroup sg = ((Molecule)p).findSgroupContaining((MolAtom)node);
            if (sg != null)
                addSgroup(sg, true);
        }
        super.addNode0(node);
    }


    /**
     * Contracts this molecule and all the S-groups contained in it.
     */
    public final boolean contractSgroups() {
        return contractSgroups(0);
    }

    /**
     * Only top-level expandable groups are contracted; each one handles its own children. Option 2
     * keeps the invariant counters and cache unchanged.
     */
    private final boolean contractSgroups(int opts) {
        boolean success = false;
        if (sgroupVector != null) {
            long[] oldGrinvCC = null;
            if ((opts & 2) != 0) {
                oldGrinvCC = saveGrinvCC();
            }
            for (int i = 0; i < sgroupVector.size(); ++i) {
                Sgroup sg = (Sgroup)sgroupVector.get(i);
                if (sg instanceof Expandable &&
                        (sg.getParentSgroup() == null)) {
                    Expandable x = (Expandable)sg;
                    success = x.contract(opts) || success;
                }
            }
            if ((opts & 2) != 0)
                restoreGrinvCC(oldGrinvCC);
        }
        if ((opts & 2) != 0)
            restoreCache(0);
        return success;
    }

    public final boolean expandSgroups() {
        return expandSgroups(0);
    }
    /**
     *
     * @param opts option flags; 2 keeps the graph invariant change counters
     * @return true if any sgroup has been expanded
     */
    public final boolean expandSgroups(int opts) {
        boolean success = false;
        if ((opts & 2) != 0) {
            // With option 2 the cache is saved before expansion; contractSgroups(2) restores it.
            saveCache(0);
        }
        if (sgroupVector != null) {
            long[] oldGrinvCC = null;
            if ((opts & 2) != 0) {
                oldGrinvCC = saveGrinvCC();
            }
            // Each top-level group is first set to contracted and then expanded recursively, so
            // every group starts from the same state.
            setGUIContracted(true);
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = (Sgroup)sgroupVector.get(i);
                if (sg.getParentSgroup() == null) {
                    boolean r = sg.expandRecursively(opts);
                    if (r == true)
                        success = true;
                }
            }
            if ((opts & 2) != 0)
                restoreGrinvCC(oldGrinvCC);
        }
        return success;
    }

    /**
     * Returns true if the structure contains an expandable group that is
     * not expanded, or that is in expanded state while option 2 is not set.
     *
     * @see beldetia.struc.Sgroup
     */
    public final boolean isExpandable(int opts) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable) {
                Expandable xsg = (Expandable)sg;
                if (!xsg.isExpanded())
                    return true;
                // X-state 3 counts as expandable unless option 2 is set.
                if (sg.getXState() == 3 &&
                        (opts & 2) == 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Sets the given gui state to all S-groups contained in the Molecule.
     */
    public final void setGUIContracted(boolean v) {
        long[] saved = null;
        int nsg = getSgroupCount();
        for (int i = 0; i < nsg; ++i) {
            // Contracting walks the list in reverse and expanding walks it forward, so the order
            // matches nesting.
            Sgroup sg = getSgroup(v
                    ? nsg - i - 1 : i);
            if (sg.getParentSgroup() == null) {
                // Invariant counters are saved once and restored afterwards, so GUI state changes
                // do not mark the graph as changed.
                if (saved == null)
                    saved = saveGrinvCC();
                if (sg.setGUIStateRecursively(v)) {
                    // The union cache is dropped whenever any state really changes.
                    unifiedStructure = null;
                }
            }
        }
        if (saved != null) {
            restoreGrinvCC(saved);
        }
    } // end of setGUIContracted

    public final boolean isGUIContracted() {
        for (int i = 0; i < getSgroupCount(); ++i) {
            Sgroup sg = getSgroup(i);
            if (sg.getXState() == 2)
                return true;
        }
        return false;
    }

    /**
     * Ungroups the given Sgroup, shifts other S-groups to front.
     * @see #ungroupSgroups
     */
    public final boolean ungroupSgroup(Sgroup sg) {
        return ungroupSgroup(sg, RECURSIVE_UNGROUP);
    }

    /**
     * @see #ungroupSgroup
     */
    public final boolean ungroupSgroup(Sgroup sg, int opts) {
        int i = (sgroupVector != null) ? sgroupVector.indexOf(sg) : -1;
        if (i >= 0) {
            Molecule pmol = sg.getParentMolecule();
            // A group held by a child molecule is ungrouped by the molecule that owns it.
            if (pmol == this)
                return ungroupSgroup(i, opts);
            else
                return pmol.ungroupSgroup(sg, opts);
        } else {
            return false;
        }
    }

    /**
     * Ungroups the s-th Sgroup, shifts other S-groups to front.
     * @see #ungroupSgroups
     */
    public final boolean ungroupSgroup(int i) {
        return ungroupSgroup(i, RECURSIVE_UNGROUP);
    }



    /**
     * Remove S-groups of certain type,
     *
     * @param type The type of S-group to be removed.
     * @see #ungroupSgroup
     */
    public final void ungroupSgroups(int type) {
        int k = 0;
        // Steps back by the number of groups each ungroup removed, so indices stay valid after
        // children are removed.
        for (int i = getSgroupCount() - 1; i >= 0; i -= k) {
            k = 1;
            Sgroup s = getSgroup(i);
            if (s.getType() == type) {
                int c = getSgroupCount();
                ungroupSgroup(s);
                k = c - getSgroupCount();
            }
        }
    }

    /**
     * Ungroups the s-th Sgroup, shifts other S-groups to front.
     *
     * @see #ungroupSgroups
     * @see #RECURSIVE_UNGROUP
     */
    public final boolean ungroupSgroup(int i, int opts) {
        if (sgroupVector != null) {
            Sgroup sg = (Sgroup)sgroupVector.get(i);
            // Option 4 expands the group before ungrouping, so its atoms become visible.
            if (sg instanceof Expandable) {
                ((Expandable)sg).expand(4);
            }
            boolean childRemoved = false;
            int j, k = 0;
            if ((opts & RECURSIVE_UNGROUP) != 0) {
                // Expandable children are ungrouped recursively, adjusting the index by the number
                // removed; other children are only unlinked.
                for (j = sgroupVector.size() - 1; j >= 0; j -= k) {
                    Sgroup sg2 = (Sgroup)sgroupVector.get(j);
                    k = 1;
                    if (sg2.getParentSgroup() == sg) {
                        if (sg2 instanceof Expandable) {
                            int c = sgroupVector.size();
                            ungroupSgroup(j);
                            k = c - sgroupVector.size();
                            childRemoved = true;
                        } else {
                            sg.removeChildSgroup(sg2);
                        }
                    }
                }
            }
            for (j = 0; j < sg.getAtomCount(); ++j) {
                MolAtom a = sg.getAtom(j);
                // Attachment marks are cleared, and valence is checked again for each atom that
                // had one.
                if (a.getAttach() != 0) {
                    a.setAttach(0);
                    a.valenceCheck();
                }
            }

            if ((opts & RECURSIVE_UNGROUP) != 0)
                removeSgroupAt(indexOf(sg), RMSG_DEFAULT);
            else {
                // Without the recursive option the children are unlinked first and then kept in
                // the list as independent groups.
                for (j = sg.getChildSgroupCount() - 1; j >= 0; --j) {
                    sg.removeChildSgroup(sg.getChildSgroup(j));
                }
                removeSgroupAt(indexOf(sg), RMSG_KEEP_CHILDREN);
            }
            
            return true;
        }
        return false;
    }

    /**
     * Saves the invariant change counters of this graph and each parent, in order; restoreGrinvCC
     * writes them back along the same chain.
     */
    private long[] saveGrinvCC() {
        CGraph p = this;
        int n = 1;
        while ((p = p.getParent()) != null)
            ++n;
        long[] oldGrinvCC = new long[n];
        p = this;
        for (int i = 0; i < n; ++i) {
            oldGrinvCC[i] = p.getGrinvCC();
            p = p.getParent();
        }
        return oldGrinvCC;
    }

    private void restoreGrinvCC(long[] oldGrinvCC) {
        CGraph p = this;
        for (int i = 0; i < oldGrinvCC.length; ++i) {
            p.setGrinvCC(oldGrinvCC[i]);
            p = p.getParent();
        }
    }

    /**
     * Ungroups all Sgroups.
     * @see #ungroupSgroup
     */
    public final boolean ungroupSgroups() {
        // Everything is expanded first, so all member atoms are in the union.
        boolean expanded = expandSgroups();
        MoleculeGraph u = getGraphUnion();
        int nsg = getSgroupCount();
        for (int i = 0; i < u.getAtomCount(); ++i) {
            MolAtom a = u.getAtom(i);
            Sgroup sg = findSmallestSgroupContaining(a);
            boolean insg = sg != null;
            // atomic number 118: multicenter atom
            if (a.getAtno() == 118) {
                removeSgroup(findContainingMulticenterSgroup(a));
            }
            // The atom is removed from its smallest group and from each ancestor, up to the top.
            while (sg != null) {
                Sgroup psg = sg.getParentSgroup();
                setSgroupParent(a, sg, false);
                sg = psg;
            }
            if (insg && a.getAttach() != 0) {
                a.setAttach(0);
                a.valenceCheck();
            }
        }
        return expanded || (getSgroupCount() != nsg);
    }

    protected final void addSgroupsOf(Molecule m) {
        List v = m.sgroupVector;
        if (v != null) {
            for (int i = 0; i < v.size(); ++i) {
                Sgroup sg = (Sgroup)v.get(i);
                addSgroup0(sg);
            }
        }
    }

    protected final void removeSgroupsOf(Molecule m, int rmflags) {
        List v = m.sgroupVector;
        if (v != null) {
            // Stops early once this list has gone to null.
            for (int i = v.size() - 1;
                    i >= 0 && sgroupVector != null;
                    --i) {
                Sgroup sg = (Sgroup)v.get(i);
                int j = sgroupVector.indexOf(sg);
                if (j >= 0)
                    removeSgroupAt(j, rmflags);
            }
        }
    }

    protected final void removeSgroupsOf(Molecule m) {
        removeSgroupsOf(m, 0);
    }

    protected void removeAllSgroups() {
        sgroupVector = null;
    }

    protected void removeSgroupFromList(Sgroup sg) {
        List v = sgroupVector;
        if (v != null) {
            v.remove(sg);
        }
    }

    public void addSgroup(Sgroup sg, boolean setparent) {
        if (setparent) {
            Molecule oldParent = sg.getParentMolecule();
            sg.setParentMolecule(this);
            // The group is moved out of its old molecule. The multicenter atom, children and
            // parent links are all kept.
            if (oldParent != null && oldParent.indexOf(sg) != -1)
                oldParent.removeSgroupAt(oldParent.indexOf(sg), RMSG_KEEP_MULTICENTER);
        }
        addSgroup0(sg);
        // Group graphs must match this molecule's dimension.
        sg.sgroupGraph.setDim(getDim());
    }

    private void addSgroup0(Sgroup sg) {
        if (sgroupVector == null)
            sgroupVector = new ArrayList();
        // Duplicates are skipped. The group and its children are also added to the parent
        // molecule, so an ancestor lists every descendant group.
        if (!sgroupVector.contains(sg))
            sgroupVector.add(sg);
        addChildSgroupsRecursively(sg);
        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule p = (Molecule)parentGraph;
            p.addSgroup0(sg);
            p.addChildSgroupsRecursively(sg);
        }
    }

    private void addChildSgroupsRecursively(Sgroup sg) {
        int n = sg.getChildSgroupCount();
        for (int i = 0; i < n; ++i) {
            Sgroup child = sg.getChildSgroup(i);
            child.setParentMolecule(sg.getParentMolecule());
            // The child list may hold the child already, so it is added only when missing.
            if (!sgroupVector.contains(child))
                sgroupVector.add(child);
        }
        for (int i = 0; i < n; ++i) {
            Sgroup child = sg.getChildSgroup(i);
            addChildSgroupsRecursively(child);
        }
    }

    private void setSgroupAt(Sgroup sg, int i) {
        Sgroup old = (Sgroup)sgroupVector.get(i);
        sgroupVector.set(i, sg);
        removeChildSgroupsRecursively(old, 0);
        addChildSgroupsRecursively(sg);
        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule p = (Molecule)parentGraph;
            // The replacement is applied to the parent molecule at the slot of the old group.
            p.setSgroupAt(sg, p.sgroupVector.indexOf(old));
        }
    }

    private void removeMulticenter(Sgroup sg) {
        if (sg instanceof MulticenterSgroup) {
            MolAtom center = ((MulticenterSgroup)sg).getCentralAtom();
            if (center != null) {
                // Bit 1 of the removal flags also removes the central atom's bonds; the link is
                // cleared so it is not removed twice.
                super.removeNode(center, 1);
                ((MulticenterSgroup)sg).setCentralAtom(null);
            }
        }
    }

    private void removeSgroupAt(int i, int rmflags) {
        Sgroup sg = getSgroup(i);
        // Removed from this molecule and its parents first, before the parent and child links are
        // cut.
        removeSgroupRecursivelyAt(i, rmflags);
        Sgroup p = sg.getParentSgroup();
        if (p != null && (rmflags & RMSG_KEEP_PARENT) == 0) {
            p.removeChildSgroup(sg);
        }
        if ((rmflags & RMSG_KEEP_CHILDREN) == 0) {
            sg.removeChildren();
        }
    }

    private void removeSgroupRecursivelyAt(int i, int rmflags) {
        if (sgroupVector != null) {
            Sgroup sg = (Sgroup)sgroupVector.get(i);

            if ((rmflags & (RMSG_KEEP_CHILDREN | RMSG_KEEP_PARENT)) == 0)
                removeMulticenter(sg);

            sgroupVector.remove(i);

            if ((rmflags & RMSG_KEEP_CHILDREN) == 0)
                removeChildSgroupsRecursively(sg, rmflags);

            if (parentGraph != null && parentGraph instanceof Molecule) {
                Molecule p = (Molecule)parentGraph;
                int k = p.sgroupVector.indexOf(sg);
                if (k >= 0)
                    p.removeSgroupRecursivelyAt(k, rmflags);
                if ((rmflags & RMSG_KEEP_CHILDREN) == 0)
                    p.removeChildSgroupsRecursively(sg, rmflags);
            }
        }
    }

    private void removeChildSgroupsRecursively(Sgroup sg, int rmflags) {
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; --i) {
            Sgroup child = sg.getChildSgroup(i);
            removeChildSgroupsRecursively(child, rmflags);
            if ((rmflags & (RMSG_KEEP_CHILDREN | RMSG_KEEP_PARENT)) == 0)
                removeMulticenter(child);

            // The child is always removed from this list. The link to its parent group is kept
            // while a parent molecule still lists that group, so that molecule can still find the
            // child.
            sgroupVector.remove(child);
            if (parentGraph != null && parentGraph instanceof Molecule) {
                Molecule p = (Molecule)parentGraph;
                // upper levels must be cleaned up yet
                int k = p.sgroupVector.indexOf(sg);
                if (k < 0)
                    sg.removeChildSgroup(child);
            } else {
                sg.removeChildSgroup(child);
            }
        }
    }

    // Geometry query fns:

    /**
     * Returns this Molecule as a selection.
     */
    protected final SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule m = unifiedStructure;
        // Rebuilt when missing, when this graph changed, or when the cached selection was changed
        // through its own counter.
        if (m == null || grinvCC != unifiedStructureCC ||
                m.getGrinvCC() != unifiedStructureCC) {
            unifiedStructure = m = new SelectionMolecule();
            fillSelectionMolecule(m);
            unifiedStructureCC = m.grinvCC = grinvCC;
        }
        // Flags and location are refreshed on every call, because they are not covered by the
        // counter.
        m.setFlags(getFlags());
        m.setLocation(getLocation());
        return m;
    }

    // inherit from MoleculeGraph
    public double bondlength() {
        MoleculeGraph m = getGraphUnion();
        // A union other than this molecule measures bond length over the union of its atoms.
        return (m == this) ? super.bondlength() : m.bondlength();
    }

    public final <C extends CGraph> C[] findFrags(Class<C> cl) {
        C[] frags = super.findFrags(cl);
        // A group found in more than one fragment is broken, so it is removed from every fragment
        // that holds it.
        if (frags != null && (frags.length == 0 ||
                frags[0] instanceof Molecule)) {
            for (int i = 0; i < frags.length; ++i) {
                Molecule mi = (Molecule)frags[i];
                for (int j = mi.getSgroupCount() - 1; j >= 0; --j) {
                    Sgroup sg = mi.getSgroup(j);
                    boolean brokenfound = false;
                    for (int k = i + 1; k < frags.length; ++k) {
                        Molecule mk = (Molecule)frags[k];
                        int l = mk.indexOf(sg);
                        if (l >= 0) {
                            mk.removeSgroupAt(l, RMSG_DEFAULT);
                            brokenfound = true;
                        }
                    } /* for k */
                    if (brokenfound) {
                        mi.removeSgroupAt(j, RMSG_DEFAULT);
                    }
                } /* for j */
            }
            return frags;
        }
        return frags;
    }

    protected final void regenFragIds() {
        super.regenFragIds();
        // Fragments joined by a multicenter group or a top-level group are merged.
        if (nFrags > 1)
            mergeFrags();
    }

    private final void mergeFrags() {
        int newNFrags = nFrags;
        for (int k = 0; k < getSgroupCount(); k++) {
            MulticenterSgroup sg;
            Sgroup s = getSgroup(k);
            // type 14: multicenter S-group
            if (s.getType() == 14) {
                sg = (MulticenterSgroup)s;
                MolAtom mc = sg.getCentralAtom();
                if (mc != null) {
                    int mcIndex = indexOf(mc);
                    if (mcIndex != -1 && fragIds.length > mcIndex) {
                        for (int i = 0; i < sg.getAtomCount(); i++) {
                            MolAtom atom = sg.getAtom(i);
                            if (atom != null) {
                                int atomIndex = indexOf(atom);
                                if (atomIndex != -1 && fragIds.length > atomIndex) {
                                    if (fragIds[mcIndex] != fragIds[atomIndex]) { //center is in different frag then atom
                                        newNFrags--;
                                        mergeFrags(fragIds[mcIndex], fragIds[atomIndex]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int k = 0; k < getSgroupCount(); k++) {
            Sgroup sg = getSgroup(k);
            if (sg.getParentSgroup() == null) {
                int fragmentID = -1;
                for (int l = 0; l < sg.getAtomCount(); l++) {
                    if (indexOf(sg.getAtom(l)) != -1 && fragIds.length > indexOf(sg.getAtom(l))) {
                        if (fragmentID == -1) {
                            fragmentID = fragIds[indexOf(sg.getAtom(l))];
                        } else {
                            // The fragment id is updated after each merge, so later atoms are
                            // compared with the merged id.
                            if (fragmentID != fragIds[indexOf(sg.getAtom(l))]) { //atom in different frag than superatom
                                newNFrags--;
                                fragmentID = mergeFrags(fragmentID, fragIds[indexOf(sg.getAtom(l))]);
                            }
                        }
                    }
                }
            }
        }
        nFrags = newNFrags;
    }

    public final Molecule[] convertToFrags() {
        // Expanded first, so fragments hold real atoms.
        setGUIContracted(false);
        CGraph[] frags = findFrags(Molecule.class);
        if (frags == null)
            return null;
        Molecule[] res = new Molecule[frags.length];
        for (int i = 0; i < frags.length; ++i) {
            res[i] = (Molecule)frags[i];
        }
        return res;
    }

    public final SelectionMolecule[] findFrags() {
        CGraph[] frags = findFrags(SelectionMolecule.class);
        if (frags == null)
            return null;
        SelectionMolecule[] res = new SelectionMolecule[frags.length];
        for (int i = 0; i < frags.length; ++i) {
            res[i] = (SelectionMolecule)frags[i];
        }
        return res;
    }

    protected void fillSelectionMolecule(SelectionMolecule s) {
        s.setFlags(getFlags());
        addAtomsAndBondsTo(s);
    }

    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).clearExtraLabel();
        }
    }

    public void checkConsistency() {
        super.checkConsistency();
        checkSgroupConsistency();
    }


    protected void checkSgroupConsistency() {
        if (sgroupVector != null) {
            for (int i = 0; i < sgroupVector.size(); i++) {

                Sgroup sg = (Sgroup)sgroupVector.get(i);
                if (sg.getParentMolecule() != this) {
                    String msg = "" + sg + ".parent=" + sg.getParentMolecule()
                            + " != this=" + this;
                    throw new RuntimeException(msg);
                }
                // Type 0 is treated as a superatom group; each atom of a contracted one must still
                // be reachable from this molecule.
                if (sg.getType() == 0) {
                    SuperatomSgroup superatomSgroup = (SuperatomSgroup)sg;
                    if (superatomSgroup.isContracted()) {
                        MolAtom[] atoms = superatomSgroup.getAtomArray();
                        for (int j = 0; j < atoms.length; j++) {
                            if (!this.isParentOf(atoms[j])) {
                                String msg = "this=" + this + " is not a parent of atom="
                                        + atoms[j] + " in " + sg;
                                throw new RuntimeException(msg);
                            }
                        }
                    }
                }
            }
        }
    }

    public double[] getVisibleCoords(MolAtom ma) {
        if (ma instanceof SgroupAtom) {
            return new double[] {ma.getX(), ma.getY(), ma.getZ()};
        } else {
            for (int i = 0; i < getSgroupCount(); i++) {
                Sgroup sgroup = getSgroup(i);
                if (sgroup.getType() == 0) {
                    int xState = sgroup.getXState();
                    // Atoms of a superatom group in X-state 0, 2 or 3 are shown at the superatom.
                    if ((xState == 3 || xState == 2 ||
                            xState == 0) && sgroup.hasAtom(ma)) {
                        return getVisibleCoords(((SuperatomSgroup)sgroup).getSuperAtom());
                    }
                }
            }
            return new double[] {ma.getX(), ma.getY(), ma.getZ()};
        }
    }


    public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = (Sgroup)sgroupVector.get(i);
            // Only groups this molecule owns are transformed, so shared groups are not moved
            // twice.
            if (sg.getParentMolecule() == this) {
                sg.transformByParent(t, incg);
            }
        }
    }

    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom atom) {
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup msg = (MulticenterSgroup)sg;
                if (msg.getCentralAtom() == atom) {
                    return msg;
                }
            }
        }
        return null;
    }


    /**
     * Serialization of the <code>Molecule</code> class.
     */

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version byte 1. readObject reads the property container only for version 0 and rejects
        // any version above 1.
        oos.writeByte(1); // version
        oos.writeLong(getStartPosition());
        oos.writeLong(getEndPosition());
        // The field order here must match readObject exactly.
        oos.writeObject(getInputFormat());
        oos.writeObject(getName());
        oos.writeObject(getComment());
        int n = getSgroupCount();
        oos.writeInt(n);
        for (int i = 0; i < n; ++i) {
            oos.writeObject(getSgroup(i));
        }
        // Trailing options byte, always 0; readObject reads and ignores it.
        int opts = 0;
        oos.writeByte(opts);
    }

    /**
     * Deserialization of the <code>Molecule</code> class.
     */
    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 1)
            throw new IOException(
                "Cannot deserialize molecule" + " with future version (" +
                version +
                ")");

        fileStartPosition = ois.readLong();
        fileEndPosition = ois.readLong();
        inputFormat = (String)ois.readObject();
        moleculeName = (String)ois.readObject();
        moleculeComment = (String)ois.readObject();

        if (version == 0) {
            propertyContainer.clear();
            propertyContainer.readExternal(ois);
        }
        int n = ois.readInt();
        // A zero count leaves the list null, keeping it equal to "no S-groups".
        if (n != 0)
            sgroupVector = new ArrayList();
        for (int i = 0; i < n; ++i) {
            Sgroup sg = (Sgroup)ois.readObject();
            sgroupVector.add(sg);
            MoleculeGraph g = sg.sgroupGraph;
            // Bonds are regenerated only for owned groups whose graphs came in without bonds.
            if (sg.getParentMolecule() == this &&
                g.getEdgeCount() == 0)
                g.regenEdges();
        }
        ois.readByte(); // opts
    }

    public boolean partialClean(int dim, int[] fixed, String opts) {
        // Only the low two bits are used as the dimension.
        dim &= DIM_MASK;
        boolean xg = getSgroupCount() != 0 && !isGUIContracted();
        if (xg) {
            // Fixed indices refer to the expanded order, so they are mapped to the contracted
            // order. Atoms hidden by contraction are dropped.
            MolAtom[] originalOrder = getAtomArray();
            setGUIContracted(true);
            int l = fixed.length;
            int n = 0;
            int[] tmp = new int[l];
            for (int i = 0; i < l; ++i) {
                int fidx = fixed[i];
                MolAtom a = originalOrder[fidx];
                int contractedIdx = indexOf(a);
                if (contractedIdx >= 0)
                    tmp[n++] = contractedIdx;
            }
            fixed = new int[n];
            System.arraycopy(tmp, 0, fixed, 0, n);
        }
        try {
            return super.partialClean(dim, fixed, opts);
        } finally {
            if (xg)
                setGUIContracted(false);
        }
    }

} /* Molecule */
