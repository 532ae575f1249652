package beldetia.struc;

import beldetia.struc.sgroup.Expandable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A structural group (S-group) of a molecule: a set of atoms with the bonds among them, a type,
 * a bracket subscript and superscript, a parent S-group and child S-groups.
 * <p>
 * Types: 0 superatom, 1 multiple group, 2 structure repeating unit, 3 monomer, 4 mer,
 * 5 copolymer, 6 crosslink, 7 modification, 8 generic, 9 any other type, 10 data, 11 any polymer,
 * 12 component, 13 mixture, 14 formulation, 15 graft.
 * </p>
 * <p>
 * Expansion states (X-state): 0 not expandable, 1 expanded, 2 contracted, 3 contracted but shown
 * expanded (by the GUI).
 * </p>
 */
public class Sgroup implements Serializable {
    private static final long serialVersionUID = 4208813373478120455L;

    /**
     * The atoms and the bonds among them.
     */
    protected SelectionMolecule sgroupGraph = new SelectionMolecule();

    private transient Molecule parentMolecule;
    private Sgroup parentSgroup;
    private List children = new ArrayList();
    /**
     * The type of the group, see the class description.
     */
    protected int sgroupType;
    private int subType;
    private int connectivity = -1;
    private String subscript = "";
    private int chargeLocation;
    private int xstate;

    /**
     * Creates an S-group of the given type in the molecule. The group is not added to the
     * molecule.
     */
    public Sgroup(Molecule parent, int type) {
        this(parent, type, 0);
    }

    /**
     * Creates an S-group of the given type and expansion state.
     */
    protected Sgroup(Molecule parent, int type, int xstate) {
        this.parentMolecule = parent;
        this.sgroupType = type;
        this.xstate = xstate;
        if (parent != null) {
            sgroupGraph.setDim(parent.getDim());
        }
    }

    /**
     * Copy constructor, see {@link #Sgroup(Sgroup, Molecule, Sgroup, int[])}.
     */
    protected Sgroup(Sgroup sg, Molecule m, Sgroup psg) {
        this(sg, m, psg, null);
    }

    /**
     * Copies the S-group into the molecule m, a copy of the original parent molecule. The atoms
     * of the original that are in its parent molecule are mapped to the atoms of m by their
     * index: atomIndexMap[i] is the original index of the i-th atom of m (null: the same index).
     * The atoms found only in the original parent S-group are mapped to the same position of psg,
     * the copy of that group; the others (of a contracted group) are cloned with their bonds.
     * The child S-groups are copied too.
     */
    protected Sgroup(Sgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
        this(m, sg.sgroupType, sg.xstate);
        subType = sg.subType;
        connectivity = sg.connectivity;
        subscript = sg.subscript;
        chargeLocation = sg.chargeLocation;
        parentSgroup = psg;
        MoleculeGraph op = sg.getParentMolecule();
        SelectionMolecule g0 = sg.sgroupGraph;
        MolAtom[] map = new MolAtom[g0.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            MolAtom a = g0.getAtom(i);
            int k = op != null ? op.indexOf(a) : -1;
            if (k >= 0 && m != null) {
                int j = k;
                if (atomIndexMap != null) {
                    j = -1;
                    for (int l = 0; l < atomIndexMap.length; l++) {
                        if (atomIndexMap[l] == k) {
                            j = l;
                            break;
                        }
                    }
                }
                if (j >= 0 && j < m.getAtomCount()) {
                    map[i] = m.getAtom(j);
                }
            }
            if (map[i] == null && psg != null && sg.parentSgroup != null) {
                k = sg.parentSgroup.indexOf(a);
                if (k >= 0 && k < psg.getAtomCount()) {
                    map[i] = psg.getAtom(k);
                }
            }
            if (map[i] == null) {
                map[i] = (MolAtom) a.clone();
            }
            sgroupGraph.add(map[i]);
        }
        for (int i = 0; i < g0.getBondCount(); i++) {
            MolBond b = g0.getBond(i);
            int i1 = g0.indexOf(b.getAtom1());
            int i2 = g0.indexOf(b.getAtom2());
            if (i1 < 0 || i2 < 0) {
                continue;
            }
            MolAtom a1 = map[i1];
            MolAtom a2 = map[i2];
            MolBond nb = (MolBond) a1.getEdgeTo(a2);
            if (nb == null) {
                nb = b.cloneBond(a1, a2);
                a1.add(nb);
                a2.add(nb);
            }
            sgroupGraph.add(nb);
        }
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            children.add(sg.getChildSgroup(i).cloneSgroup(m, this, atomIndexMap));
        }
    }

    /**
     * Makes a copy of the S-group for the molecule m (see the copy constructor).
     */
    protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
        return new Sgroup(this, m, psg, atomIndexMap);
    }

    /**
     * Makes a copy of the S-group for the molecule m, as a child of psg (may be null); the atoms
     * of m are matched to the atoms of the group by their index in the parent molecule.
     */
    public Sgroup cloneSgroup(Molecule m, Sgroup psg) {
        return cloneSgroup(m, psg, null);
    }

    /**
     * Returns a new graph holding copies of the atoms of the group and of the bonds among them.
     */
    public SelectionMolecule cloneStructure() {
        return (SelectionMolecule) sgroupGraph.clone();
    }

    /*------------------------- type and labels -----------------------------*/

    public final int getType() {
        return sgroupType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int t) {
        subType = t;
    }

    /**
     * Returns the connectivity of a polymer: 0 either or unknown, 1 head-to-head, 2 head-to-tail,
     * -1 not set.
     */
    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    /**
     * Returns the superscript of the bracket; empty for the base class.
     */
    public String getSuperscript() {
        return "";
    }

    /**
     * Returns where the charge of the group is shown; with 2 the total charge is shown at the
     * bracket.
     */
    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int l) {
        chargeLocation = l;
    }

    /**
     * Returns the expansion state, see the class description.
     */
    public int getXState() {
        return xstate;
    }

    public void setXState(int x) {
        xstate = x;
    }

    /**
     * True for a component of an ordered mixture (a component inside a formulation).
     */
    public boolean isOrderedComponentSgroup() {
        return sgroupType == 12 && parentSgroup != null && parentSgroup.sgroupType == 14;
    }

    /*------------------------- atoms and bonds -----------------------------*/

    /**
     * Returns the graph of the atoms and bonds of the group.
     */
    public SelectionMolecule getSgroupGraph() {
        return sgroupGraph;
    }

    public void setSgroupGraph(SelectionMolecule smol) {
        sgroupGraph = smol;
    }

    public final int getAtomCount() {
        return sgroupGraph.getAtomCount();
    }

    public final MolAtom getAtom(int i) {
        return sgroupGraph.getAtom(i);
    }

    public MolAtom[] getAtomArray() {
        MolAtom[] atoms = new MolAtom[getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = getAtom(i);
        }
        return atoms;
    }

    public final int indexOf(MolAtom a) {
        return sgroupGraph.indexOf(a);
    }

    public boolean hasAtom(MolAtom a) {
        return indexOf(a) >= 0;
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    /**
     * Adds the atom (not its bonds) to the group if it is not there yet.
     */
    public void add(MolAtom a) {
        if (indexOf(a) < 0) {
            sgroupGraph.add(a);
        }
    }

    /**
     * Replaces the i-th atom of the group.
     */
    public void setAtom(int i, MolAtom a) {
        sgroupGraph.setNode(i, a);
    }

    /**
     * Replaces the atom in the group (and in the child groups), see
     * {@link #replaceAtom(MolAtom, MolAtom, int)}.
     */
    public void replaceAtom(MolAtom olda, MolAtom newa) {
        replaceAtom(olda, newa, 0);
    }

    /**
     * Replaces the atom in the group and in the child groups.
     *
     * @param opts not used by the base class
     */
    public void replaceAtom(MolAtom olda, MolAtom newa, int opts) {
        int i = indexOf(olda);
        if (i >= 0) {
            if (indexOf(newa) >= 0) {
                removeAtom(olda, opts);
            } else {
                setAtom(i, newa);
            }
        }
        for (int j = 0; j < getChildSgroupCount(); j++) {
            getChildSgroup(j).replaceAtom(olda, newa, opts);
        }
    }

    /**
     * Removes the atom and its bonds from the group.
     */
    public void removeAtom(MolAtom a) {
        removeAtom(a, 0);
    }

    /**
     * Removes the atom and its bonds from the group.
     *
     * @param opts not used by the base class
     */
    protected void removeAtom(MolAtom a, int opts) {
        for (int i = a.getEdgeCount() - 1; i >= 0; --i) {
            removeBond(a.getBond(i));
        }
        int k = indexOf(a);
        if (k >= 0) {
            sgroupGraph.removeNode(k);
        }
    }

    /**
     * Removes an atom from another group (subclasses may call the protected method this way).
     */
    protected static void removeAtom(Sgroup sg, MolAtom a, int opts) {
        sg.removeAtom(a, opts);
    }

    /**
     * Removes the bond from the group.
     */
    public void removeBond(MolBond b) {
        int k = sgroupGraph.indexOf(b);
        if (k >= 0) {
            sgroupGraph.removeEdge(k);
        }
    }

    /**
     * Removes all bonds from the group.
     */
    public void removeEdges() {
        for (int i = sgroupGraph.getEdgeCount() - 1; i >= 0; --i) {
            sgroupGraph.removeEdge(i);
        }
    }

    /**
     * Removes the atom of the group from the parent molecule mol, without removing it from the
     * group: the bonds to atoms outside the group (the crossing bonds, or all bonds if xbonds is
     * null) are removed from the molecule and from the atoms outside.
     */
    protected void removeGroupedAtom(Molecule mol, MolAtom a, MolBond[] xbonds, int opts) {
        for (int i = a.getEdgeCount() - 1; i >= 0; --i) {
            MolBond b = a.getBond(i);
            boolean crossing = xbonds == null;
            for (int j = 0; xbonds != null && j < xbonds.length && !crossing; j++) {
                crossing = xbonds[j] == b;
            }
            if (crossing || sgroupGraph.indexOf(b) < 0) {
                MolAtom other = b.getOtherAtom(a);
                int k = mol.indexOf(b);
                if (k >= 0) {
                    mol.removeEdge(k, CGraph.RMCLEANUP_NONE);
                }
                if (crossing && xbonds != null) {
                    // the crossing bond is moved to the superatom, the inner atom forgets it
                    a.removeEdge(b);
                } else {
                    a.removeEdge(b);
                    // a bond already handed to an attachment atom keeps its place at the outer atom
                    if (b.getNode1() == a || b.getNode2() == a) {
                        other.removeEdge(b);
                    }
                }
            } else {
                int k = mol.indexOf(b);
                if (k >= 0) {
                    mol.removeEdge(k, CGraph.RMCLEANUP_NONE);
                }
            }
        }
        int k = mol.indexOf(a);
        if (k >= 0) {
            mol.removeNode(k, CGraph.RMCLEANUP_NONE);
        }
    }

    /**
     * Returns the bonds between the atoms of the group and the atoms outside.
     */
    public MolBond[] findCrossingBonds() {
        List v = new ArrayList();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getEdgeCount(); j++) {
                MolBond b = a.getBond(j);
                if (indexOf(b.getOtherAtom(a)) < 0 && !v.contains(b)) {
                    v.add(b);
                }
            }
        }
        return (MolBond[]) v.toArray(new MolBond[v.size()]);
    }

    /**
     * Returns for each crossing bond its atom inside the group.
     */
    public MolAtom[] getCrossingAtoms(MolBond[] xbonds) {
        MolAtom[] atoms = new MolAtom[xbonds.length];
        for (int i = 0; i < xbonds.length; i++) {
            MolAtom a1 = xbonds[i].getAtom1();
            atoms[i] = indexOf(a1) >= 0 ? a1 : xbonds[i].getAtom2();
        }
        return atoms;
    }

    /**
     * Returns the sum of the charges of the atoms.
     */
    public int getTotalCharge() {
        int c = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            c += getAtom(i).getCharge();
        }
        return c;
    }

    /**
     * True if the group is drawn with brackets.
     */
    public boolean hasBrackets() {
        return true;
    }

    /**
     * True if the group is visible and has brackets.
     */
    public boolean isBracketVisible() {
        return isVisible() && hasBrackets();
    }

    /**
     * True if every atom of the other group is in this one.
     */
    public boolean containsAllAtomsOf(Sgroup sg) {
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (indexOf(sg.getAtom(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the group has atoms and all of them are selected.
     */
    public boolean isSelected(SelectionMolecule sel) {
        if (isEmpty()) {
            return false;
        }
        for (int i = 0; i < getAtomCount(); i++) {
            if (sel.indexOf(getAtom(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the smallest group, this or a descendant, whose atom list holds the atom.
     */
    public Sgroup findSmallestSgroupOf(MolAtom a) {
        for (int i = 0; i < getChildSgroupCount(); i++) {
            Sgroup sg = getChildSgroup(i).findSmallestSgroupOf(a);
            if (sg != null) {
                return sg;
            }
        }
        return indexOf(a) >= 0 ? this : null;
    }

    /**
     * Returns the smallest group, this or a descendant, that contains the atom (see
     * {@link #hasAtom}).
     */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        for (int i = 0; i < getChildSgroupCount(); i++) {
            Sgroup sg = getChildSgroup(i).findSmallestSgroupContaining(a);
            if (sg != null) {
                return sg;
            }
        }
        return hasAtom(a) ? this : null;
    }

    /**
     * Transforms the atoms of the group that are not in the parent molecule (which transforms
     * its own atoms).
     */
    protected void transformByParent(CTransform3D t, boolean incg) {
    }

    /*------------------------- hierarchy -----------------------------*/

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    public void setParentMolecule(Molecule m) {
        parentMolecule = m;
    }

    public final Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public final int getChildSgroupCount() {
        return children.size();
    }

    public final Sgroup getChildSgroup(int i) {
        return (Sgroup) children.get(i);
    }

    /**
     * Adds the child group and sets this group as its parent.
     */
    public void addChildSgroup(Sgroup sg) {
        if (sg == null || sg == this) {
            return;
        }
        if (sg.parentSgroup != null && sg.parentSgroup != this) {
            sg.parentSgroup.removeChildSgroup(sg);
        }
        if (!children.contains(sg)) {
            children.add(sg);
        }
        sg.parentSgroup = this;
    }

    public void removeChildSgroup(Sgroup sg) {
        if (children.remove(sg) && sg.parentSgroup == this) {
            sg.parentSgroup = null;
        }
    }

    /**
     * True if this group is the given one or one of its descendants.
     */
    public boolean isDescendantOf(Sgroup sg) {
        for (Sgroup p = this; p != null; p = p.parentSgroup) {
            if (p == sg) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all child groups.
     */
    public void removeChildren() {
        for (int i = 0; i < children.size(); i++) {
            Sgroup sg = (Sgroup) children.get(i);
            if (sg.parentSgroup == this) {
                sg.parentSgroup = null;
            }
        }
        children.clear();
    }

    /**
     * True if the group is shown: all its ancestors show their children.
     */
    public boolean isVisible() {
        return parentSgroup == null || parentSgroup.areChildSgroupsVisible();
    }

    /**
     * True if the children of the group are shown.
     */
    public boolean areChildSgroupsVisible() {
        return isVisible();
    }

    /*------------------------- expansion -----------------------------*/

    /**
     * Marks the group expanded. Expandable subclasses move the atoms first.
     */
    protected boolean expand(int opts) {
        xstate = 1;
        return true;
    }

    /**
     * Marks the group contracted. Expandable subclasses move the atoms first.
     */
    protected boolean contract(int opts) {
        xstate = 2;
        return true;
    }

    /**
     * Expands this group (if it is expandable and contracted) and its descendants.
     *
     * @return true if a group was expanded
     */
    public boolean expandRecursively(int opts) {
        boolean changed = false;
        if (this instanceof Expandable && !((Expandable) this).isExpanded()) {
            changed = ((Expandable) this).expand(opts | 4);
        }
        for (int i = 0; i < getChildSgroupCount(); i++) {
            changed = getChildSgroup(i).expandRecursively(opts) || changed;
        }
        return changed;
    }

    /**
     * Sets the GUI state of the group and its descendants: a contracted group is expanded for
     * the display (state 3) when v is false, and a group so expanded is contracted again when v
     * is true.
     *
     * @return true if a state changed
     */
    public boolean setGUIStateRecursively(boolean v) {
        boolean changed = false;
        if (v) {
            for (int i = 0; i < getChildSgroupCount(); i++) {
                changed = getChildSgroup(i).setGUIStateRecursively(v) || changed;
            }
        }
        if (this instanceof Expandable) {
            Expandable x = (Expandable) this;
            if (v && xstate == 3 && x.isExpanded()) {
                x.contract(4);
                xstate = 2;
                changed = true;
            } else if (!v && xstate == 2 && !x.isExpanded()) {
                x.expand(4);
                xstate = 3;
                changed = true;
            }
        }
        if (!v) {
            for (int i = 0; i < getChildSgroupCount(); i++) {
                changed = getChildSgroup(i).setGUIStateRecursively(v) || changed;
            }
        }
        return changed;
    }

    /**
     * True if the group is in contracted state (2).
     */
    public boolean isContracted() {
        return xstate == 2;
    }

    /**
     * Returns a new molecule holding copies of the atoms and bonds of the group, with a copy of
     * the group over them.
     */
    public Molecule createMolecule() {
        Molecule m = new Molecule();
        createMolecule(m);
        return m;
    }

    /**
     * Puts copies of the atoms and bonds of the group into the molecule m, with a copy of the
     * group (and of its descendants) over them, and returns the copy of the group.
     */
    protected Sgroup createMolecule(Molecule m) {
        Sgroup copy = cloneSgroup(null, null, null);
        SelectionMolecule g = copy.sgroupGraph;
        for (int i = 0; i < g.getAtomCount(); i++) {
            m.add(g.getAtom(i));
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            m.add(g.getBond(i));
        }
        m.setDim(sgroupGraph.getDim());
        m.addSgroup(copy, true);
        return copy;
    }

    /**
     * Sorts the groups by their depth in the group hierarchy: ancestors before descendants if
     * order is positive, descendants first otherwise. The sort is stable.
     */
    public static void sort(Sgroup[] sgroups, int order) {
        int[] depth = new int[sgroups.length];
        for (int i = 0; i < sgroups.length; i++) {
            for (Sgroup p = sgroups[i].parentSgroup; p != null; p = p.parentSgroup) {
                depth[i]++;
            }
        }
        for (int i = 1; i < sgroups.length; i++) {
            Sgroup s = sgroups[i];
            int d = depth[i];
            int j = i - 1;
            while (j >= 0 && (order > 0 ? depth[j] > d : depth[j] < d)) {
                sgroups[j + 1] = sgroups[j];
                depth[j + 1] = depth[j];
                j--;
            }
            sgroups[j + 1] = s;
            depth[j + 1] = d;
        }
    }

    /**
     * Returns the class name with the number of atoms.
     *
     * @param opts not used by the base class
     */
    public String toString(int opts) {
        String s = getClass().getName();
        s = s.substring(s.lastIndexOf('.') + 1);
        return s + "@" + Integer.toHexString(hashCode()) + "(" + getAtomCount() + " atoms)";
    }

    public String toString() {
        return toString(0);
    }

    /**
     * Returns the symbols of the atoms separated by commas.
     */
    protected static String getAtomSymbolListAsString(MolAtom[] atoms) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < atoms.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(atoms[i].getSymbol());
        }
        return sb.toString();
    }
}
