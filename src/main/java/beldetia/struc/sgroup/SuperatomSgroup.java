package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Superatom S-group.
 * A superatom can be contracted to a single superatom node.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {

	private static final long serialVersionUID = 2968529752634209305L;
	/**
	 * An array of atoms that should be bound to the superatom when the
	 * S-group is contracted. Each of these must be bound to an outside atom
	 * of the S-group.
	 */
	transient MolAtom[]
		attachAtoms = new MolAtom[0];
	/**
	 * A "superatom" node that is used as a contracted form of the S-group.
	 * Any actual atom of the Sgroup should be removed from the 
	 * original molecule when the S-group is in "contracted" state, 
	 * and replaced by this node. It should be an
	 * instance of {@link beldetia.struc.sgroup.SgroupAtom}.
	 */
	transient SgroupAtom
		superAtom = new SgroupAtom(this);
	/**
	 * Flag is <code>true</code> if the S-group is in expanded state
	 * (i.e. any actual atom of it is not replaced by superatom in molecule).
	 */
	private transient boolean
		expandedState = false;
	
	/**
	 * Saved indices of the migrated atoms (used during contraction/expansion).
	 * The indices are stored in the Sgroup atomlist order (see Sgroup.getAtom() method).
	 */
	private transient int[] savedAtomIndices = null;

	/** 
	 * A "superatom" S-group; the S-group is initially "expanded", but should
	 * be contracted by calling
	 * {@link Expandable#contract} method.
	 * 
	 * @param parent graph that contains the S-group
	 */
	public SuperatomSgroup(Molecule parent)
	{
		this(parent,true);
	}
	
	/** 
	 * A "superatom" S-group.
	 * @param parent graph that contains the S-group
	 * @param expanded initial state; if true, the S-group will be in expanded state
	 */
	public SuperatomSgroup(Molecule parent, boolean expanded)
	{
		// 1 is the expanded state and 2 the contracted state passed to the base class.
		super(parent, 0, (expanded ? 1 : 2) );
		this.expandedState = expanded;
	}
	
	protected SuperatomSgroup(SuperatomSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap)
	{
		super(sg, m, psg);
		
		MolAtom[] atoms = new MolAtom[sg.attachAtoms.length];
		for (int i = 0; i < sg.attachAtoms.length; i++){
			MolAtom a = sg.attachAtoms[i];
			int k = sg.sgroupGraph.indexOf(a);
			atoms[i] = getAtom(k);
		}
		setAttachAtoms(atoms);
		superAtom = null;
		if (psg != null){
			// The superatom keeps the same position in the copied parent S-group that it had in
			// the original parent.
			int k = sg.getParentSgroup().indexOf(sg.superAtom);
			if (k>=0)
				superAtom = (SgroupAtom)psg.getAtom(k);
		}
		expandedState = sg.expandedState;
		
		// find superatom in parent molecule (if any)
		if (m != null){
			MoleculeGraph p = sg.getParentMolecule();
			int k = (p != null) ? p.indexOf(sg.superAtom) : -1;
			int j = -1;
			if (k >= 0){
				if (atomIndexMap != null){
					// The index map is searched backwards, from new index to old index, to find
					// where the original superatom ended up in the copied molecule.
					for (int i = 0; i < atomIndexMap.length; i++){
						if (atomIndexMap[i] == k){
							j = i;
							break;
						}
					}
				}else{
					j = k;
				}
			}
			if (j >= 0){
				SgroupAtom sa2 = (SgroupAtom)m.getNode(j);
				sa2.sgroup = this;
				// If the superatom found through the parent S-group differs from the one found in
				// the molecule, the copy is inconsistent, so construction fails.
				if (superAtom != null && superAtom != sa2)
					throw new RuntimeException("superatom in parent S-group is different than superatom in parent molecule");
				superAtom = sa2;
			}
		}
		// superAtom is not in parent, so create a new atom
		if (superAtom == null)
			superAtom = sg.superAtom.cloneFromSgroupCopy();
		superAtom.sgroup = this;
	}
	
	/**
	 * Returns the superatom of the S-group (the atom
	 * that appears after the S-group is contracted).
	 * @return reference to SgroupAtom object
	 */
	public final SgroupAtom getSuperAtom()
	{
		return superAtom;
	}
	
	/**
	 * Returns an array of attachment atoms.
	 * Each one corresponds to a bond of the superatom
	 * that represents the contracted form of the superatom.
	 */
	public final MolAtom[] getAttachAtoms(){
		MolAtom[] tmp = new MolAtom[attachAtoms.length];
		System.arraycopy(attachAtoms, 0, tmp, 0, tmp.length);
		return tmp;
	}
	
	private void tryToRestoreAttachAtomInfo(MolAtom a)
	{
		MolAtom a1 = null;
		MolAtom a2 = null;
		int f;
		MolAtom aa;
		for (int i = 0; i < sgroupGraph.getAtomCount(); i++)
		{
			aa = sgroupGraph.getAtom(i);
			f = aa.getAttach();
			// Flag 3 counts as both point 1 and point 2. The atom whose point was lost is given
			// whichever point no other atom still holds.
			if (f == 1 || f == 3)
				a1 = aa;
			if (f == 2 || f == 3)
				a2 = aa;
		}
		if (a1 == null)
			a.setAttach(a != a2 ? 1 : 3);
		else
			a.setAttach(a != a1 ? 2 : 3);
	}
	
	
	public SelectionMolecule getSgroupGraph() 
	{
		SelectionMolecule smol = super.getSgroupGraph();
		
		// move the attachment atoms to the front of the graph
		int n = Math.min(attachAtoms.length,smol.getAtomCount());
		MolAtom a;
		for (int i=0;i<n;i++){
			a = attachAtoms[i];
			int j = smol.indexOf(a);
			if (j<0)
				throw new RuntimeException("invalid SuperatomSgroup: attachment atom is not in the graph");
			if (i!=j) smol.swapNodes(i,j);
		}

		return smol;
	}
	
	public void setSgroupGraph(SelectionMolecule smol){
		
		super.setSgroupGraph(smol);
		
		// In contracted state the attach list is rebuilt with one entry per superatom bond. A
		// double attachment atom (flag 3) fills the first two slots. Otherwise the first n graph
		// atoms are used, relying on getSgroupGraph having moved the attach atoms to the front.
		if (!expandedState){
			int n = superAtom.getEdgeCount();
			MolAtom[] atoms = new MolAtom[n];
			n = atoms.length;
			int f;
			MolAtom doubleapo_atom = null;
			for (int i=0;i<smol.getAtomCount();i++){
				MolAtom a = smol.getAtom(i);
				f = a.getAttach();
				if (f==3)
					doubleapo_atom = a;
			}
			if (doubleapo_atom != null)
				atoms[0] = atoms[1] = doubleapo_atom;
			else
				for (int i=0;i<n;i++){
					atoms[i]=smol.getAtom(i);
				}
			setAttachAtoms(atoms);
		}
		
	}
	
	protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
		return new SuperatomSgroup(this, m, psg, atomIndexMap);
	}	

	public final void setAtom(int i, MolAtom a){
		CNode orig = sgroupGraph.getAtom(i);
		super.setAtom(i,a);
		sgroupGraph.setNode(i,a);
		for (int j=0;j<attachAtoms.length;j++)
			if (attachAtoms[j] == orig)
				attachAtoms[j] = a;
	}

	protected final void removeAtom(MolAtom a, int opts) 
	{
		super.removeAtom(a, opts);
		removeAttachAtomFromArray(a);
	}

	
	public final void removeBond(MolBond b){
		super.removeBond(b);
		
		// Bond j of the superatom matches attachAtoms[j], so both are removed at the same index.
		int j = superAtom.indexOf(b);
		if (j>=0)
		{
			superAtom.removeConnection(j);
			MolAtom a = attachAtoms[j];
			removeAttachAtomFromArray(j);
			if (a.getAttach() == 0)
				tryToRestoreAttachAtomInfo(a);
		}
	}
	
	public MolBond[] findCrossingBonds(){	
		MolBond[] xbonds;
		if (expandedState)
		{
			xbonds = super.findCrossingBonds();
			MolAtom[] atoms = super.getCrossingAtoms(xbonds);
			sortAtoms(atoms, xbonds);
		}
		else
		{
			xbonds = new MolBond[superAtom.getBondCount()];
			for (int i = 0; i < xbonds.length; i++)
			{
				xbonds[i] = superAtom.getBond(i);
			}
		}
		return xbonds;
	}
	
	public MolAtom[] getCrossingAtoms(MolBond[] xbonds){
		MolAtom[] atoms;
		if (expandedState)
		{
			atoms = super.getCrossingAtoms(xbonds);
		}
		else
		{
			atoms = new MolAtom[xbonds.length];
			for (int i = 0; i < xbonds.length; i++)
			{
				atoms[i] = superAtom;
			}
		}
		return atoms;
	}
	
	public MolAtom findAttachAtom(){
		
		MolAtom a = null;
		MolAtom[] atoms;
		if (isContracted()){
			if (attachAtoms.length > 0){
				a = findMostLikelyAttachAtom(attachAtoms);
			}else{
				a = findMostLikelyAttachAtom(getLegalAttachAtoms());
			}
		}else{
			MolBond[] xbonds =  findCrossingBonds();
			if (xbonds.length != 0){
				atoms = getCrossingAtoms(xbonds);
				a = findMostLikelyAttachAtom(atoms);
			}else{
				//trying to find some connection points for the groups
				//even if they are not connected to other atoms
				a = findMostLikelyAttachAtom(getLegalAttachAtoms());
			}
		}
		if (a == null){
			atoms = getAtomArray();
			a = findMostLikelyAttachAtom(atoms);
		}
		return a;
	}
	
	protected void transformByParent(CTransform3D t, boolean incg){
		// In expanded state only the hidden superatom is moved. In contracted state the detached
		// atoms of the group are moved.
		if (expandedState)
			superAtom.transformAtomOnly(t,incg);
		else
			sgroupGraph.transform(t,incg);
	}
	
	private static MolAtom findMostLikelyAttachAtom(MolAtom[] atoms){
		MolAtom a = null;
		for (int i=0;i<atoms.length;i++){
			if (isMoreLikelyAttachThan(atoms[i],a))
				a = atoms[i];
		}
		return a;		
	}
	
	private static boolean isMoreLikelyAttachThan(MolAtom a, MolAtom a0){
		if (a0 == null) return (a != null);
		int o0 = a0.getAttach();
		int o = a.getAttach();
		// Attach flags rank 1 above 3, 3 above 2, and 2 above 0. A null candidate never replaces a
		// non-null one.
		if (o0 == 0) return (o != 0);
		if (o0 == 2) return (o == 1 || o == 3);
		if (o0 == 3) return (o == 1);
		return false;
	}
	
	public boolean hasBrackets() 
	{
		return expandedState;
	}

	public boolean hasAtom(MolAtom a) 
	{
		if (super.hasAtom(a))
			return true;		
		if (a instanceof SgroupAtom)
		{
			SgroupAtom sa = (SgroupAtom)a;
			return (sa.getSgroup() == this);
		}
		return false;
	}

	public final boolean expand(int opts) throws IllegalArgumentException 
	{
		boolean success = false;
		if (!expandedState)
		{
			if (!isVisible())
			{
				throw new IllegalArgumentException("cannot expand invisible group");
			}
			Molecule parentMol = getParentMolecule();
			int i = parentMol.indexOf(superAtom);
			
			MolBond[] xbonds = superAtom.unbind(attachAtoms);
			int[] xbondi = new int[xbonds.length]; 
			// The crossing bonds are put back in ascending order of their old edge index. Example:
			// old indices {7,2,5} give the order [1,2,0], so the bond from index 2 goes in first,
			// then 5, then 7, and each lands at its old position.
			int[] xbondorder = orderBonds(xbonds, xbondi, parentMol);
			
			// remove superatom first (events are needed here!)
			removeGroupedAtom(parentMol,superAtom,null, 0);
			for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup())
				removeAtom(sg, superAtom, 1);
			
			// now insert the atoms into the parent molecule
			boolean useSavedIndices = false;
			if (savedAtomIndices != null)
			{
				useSavedIndices = true;
				//check indices
				int na = parentMol.getAtomCount();
				int ii = i;
				for (int j = savedAtomIndices.length-1; j>=0; j--)
				{
					// Saved indices are usable only if each lies in 0..atom count, counted as if
					// the later ones were already inserted. The first saved index must also land
					// where the superatom was, once the shift from lower insertions is counted.
					int k = savedAtomIndices[j];
					if (k < 0 || k > na)
					{
						useSavedIndices = false;
						break;
					}
					else if (k < ii)
					{
						ii++;
					}
					na++;
				}
				useSavedIndices &= (savedAtomIndices[0] == ii);
			}
			if (useSavedIndices)
			{
				// Inserting in reverse of the saved order puts each atom back at its recorded
				// index, because the indices were taken while the atoms were still in place.
				for (int j = savedAtomIndices.length-1; j >= 0; j--)
				{
					int k = savedAtomIndices[j];
					// it should be inserted at the original position, otherwise 
				    // the edge positions of crossing bonds will be messed up
				    parentMol.insertNode(k,getAtom(j));
				}
			}
			else
			{
				// saved indices are not usable: the first atom takes the
				// place of the superatom, the others are appended
				parentMol.insertNode(i,getAtom(0));
				for (int j=1;j<getAtomCount();j++)
					parentMol.add(getAtom(j));
				
			}
			for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup())
				for (int j=0;j<getAtomCount();j++)
					sg.add(getAtom(j));
			
			CGraph g = sgroupGraph;

			int j;
			// Option bit 2 skips coordinate recalculation. Coordinates are also skipped for 0D
			// molecules.
			if (parentMol.getDim() != 0 && (opts & 2) == 0)
			{
				CallbackIface ci = null;
				try
				{
					ci = (CallbackIface)MarvinModule.load("SuperatomSgroupCoords", null);
				}
				catch (SecurityException sex)
				{
					// A SecurityException is passed on. Any other failure loading the coordinate
					// module only skips the coordinate calculation.
					throw sex;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					ci = null;
				}
					
				if (ci != null)
				{
					ci.callback("setMol", parentMol);
					ci.callback("setSgroupBonds", xbonds);
					ci.callback("setSgroupGraph", g);
					ci.callback("setOptions", new Integer(opts));
					ci.callback("expand", this);				
				}
			}
			
			for (j=0;j<g.getEdgeCount();j++)
				parentMol.add(g.getEdge(j));
			for (j=0;j<xbondorder.length;j++)
			{
				int k = xbondorder[j];
				parentMol.insertEdge(xbondi[k],xbonds[k]);
			}

			for (j=0;j<attachAtoms.length;j++)
				attachAtoms[j].valenceCheck(0);
			setAttachAtoms(new MolAtom[0]);
			expandedState = true;
			success = super.expand(opts);
		}
		// Option bit 4 stops recursion into child S-groups. Without it, every child is handled
		// even when this group is already expanded.
		if ((opts & 4) == 0)
		{
			for (int i = 0; i < getChildSgroupCount(); i++)
			{
				Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable)
				{
					success = ((Expandable)sg).expand(opts) || success;
				}
			}
		}
		return success;
	}
	
	public final boolean isExpanded()
	{
		return expandedState;
	}

	public final boolean contract(int opts) throws IllegalArgumentException 
	{
		if (!isVisible())
		{
			throw new IllegalArgumentException("cannot contract invisible group");
		}
		boolean success = false;
		// Children are contracted before this group, while their atoms are still in the parent
		// molecule.
		if ((opts & 4) == 0)
		{
			for (int i = 0; i < getChildSgroupCount(); i++)
			{
				Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable)
				{
					success = ((Expandable)sg).contract(opts) || success;
				}
			}
		}
		if (expandedState)
		{
			Molecule parentMol = getParentMolecule();
			MolBond[] xbonds = findCrossingBonds();
			setAttachAtoms(getCrossingAtoms(xbonds));
			superAtom.bind(attachAtoms, xbonds);
			
			// imin starts past the last atom, so it always ends at the lowest current index among
			// the group's atoms. The superatom is inserted there, taking the place of the first
			// grouped atom.
			int imin = parentMol.getAtomCount();
			if (savedAtomIndices == null || savedAtomIndices.length != getAtomCount())
				savedAtomIndices = new int[getAtomCount()];
			
			// The edge order is captured before any atom is removed. Crossing bonds and the
			// group's own bonds can then be put back in their original relative order.
			CEdge[] edgeOrder = parentMol.getEdgeArray();
			for (int i=0;i<getAtomCount();i++){
				MolAtom a = getAtom(i);
				int k = parentMol.indexOf(a);
				if (k >= 0 && k < imin)
					imin = k;

				// A negative k is still stored. Expand then sees an index below 0 and falls back
				// to simple insertion.
				removeGroupedAtomInContract(a, xbonds); 
				
				savedAtomIndices[i] = k;
				// Option 2 tells the parent S-groups to replace the atom without touching their
				// own attach lists.
				for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) 
					sg.replaceAtom(a,superAtom,2);
			}
			
			if (parentMol.getDim() != 0 && (opts & 2) == 0)
			{
				CallbackIface ci = null;
				try
				{
					ci = (CallbackIface)MarvinModule.load("SuperatomSgroupCoords", null);
				}
				catch (SecurityException sex)
				{
					throw sex;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					ci = null;
				}
					
				if (ci != null)
				{
					ci.callback("setMol", parentMol);
					ci.callback("setSgroupBonds", xbonds);
					ci.callback("setSgroupGraph", sgroupGraph);
					ci.callback("contract", this);
				}
			}
			
			parentMol.insertNode(imin,superAtom);
			Sgroup sg;
			if ((sg = getParentSgroup()) != null) 
				sg.add(superAtom);
			
			for (int i=0;i<xbonds.length;i++)
				parentMol.insertEdgeInOrder(xbonds[i], edgeOrder);
			
			sgroupGraph.regenEdges();
			sgroupGraph.sortEdgesAccordingTo(edgeOrder);
			
			expandedState = false;
			success = super.contract(opts);
		}
		return success;
	}
	
	private void removeGroupedAtomInContract(MolAtom a, MolBond[] xbonds)
	{
		Molecule parentMol = getParentMolecule();

		SuperatomSgroup asg = (a instanceof SgroupAtom) ? ((SgroupAtom)a).getSgroup() : null;
		// Removing a nested superatom may change its group's attach list, so the list is saved
		// here and restored after removal.
		MolAtom[] savedatch =  (asg != null) ? asg.getAttachAtoms() : null;
		this.removeGroupedAtom(parentMol, a, xbonds, 0);
		if (savedatch != null)
		{
			asg.setAttachAtoms(savedatch);
		}
		
	}

	private static int[] orderBonds(MolBond[] xbonds, int[] xbondi, MoleculeGraph m)
	{
		int[] order = new int[xbonds.length]; 
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
		for (int i = 0; i < xbonds.length; i++)
		{
			xbondi[i] = m.indexOf(xbonds[i]);
		}
		
		for (int i = 0; i < xbonds.length - 1; i++)
		{
			for (int j = i+1; j < xbonds.length; j++)
			{
				MolBond b = xbonds[order[j]]; 
				int bj = xbondi[order[j]];
				if (bj < xbondi[order[i]])
				{
					int t = order[i];
					order[i] = order[j];
					order[j] = t;
				}
			}
		}
		return order;
	}

	public final boolean isContracted()
	{
		return !expandedState;
	}
	
	public boolean isBracketVisible()
	{
		return false;
	}
	
	public boolean areChildSgroupsVisible()
	{
		return expandedState && super.areChildSgroupsVisible();
	}
	
	public final MolAtom[] getLegalAttachAtoms(){
		// The slots are indexed by attach flag 0..3. Slot 0 is never filled, so at most three
		// atoms come back.
		MolAtom[] tmp = new MolAtom[4]; //indexed by attachment point
		MolAtom a;
		int k;
		int n = 0;
		// collect the first atom for each attachment point
		for (int i=0;i<sgroupGraph.getAtomCount();i++){
			a = sgroupGraph.getAtom(i);
			k = a.getAttach();
			if (k!=0 && tmp[k] == null){
				tmp[k]=a;
				n++;
			}
		}
		MolAtom[] atoms = new MolAtom[n];
		int j=0;
		for (int i=0;i<tmp.length;i++)
			if (tmp[i]!=null)
				atoms[j++] = tmp[i];
		sortAtoms(atoms, null);
		return atoms;
	}
	
	public void sortXBonds()
	{
		MolBond[] xbonds = findCrossingBonds();
		MolAtom[] atoms;
		if (expandedState)
		{
			atoms = super.getCrossingAtoms(xbonds);
		} else {
			atoms = new MolAtom[attachAtoms.length]; 
			System.arraycopy(attachAtoms, 0, atoms, 0, atoms.length);
		}
		sortAtoms(atoms, xbonds);
		
		sortBondsInMol(getParentMolecule(), xbonds);
	}
	// helper method
	private static void sortBondsInMol(CGraph m, MolBond[] xbonds)
	{
		int k = 0;
		int j;
		CEdge e;
		int n = m.getEdgeCount();
		// The positions in the molecule that already hold crossing bonds are kept. Only which
		// crossing bond sits at each of those positions is rewritten, following the sorted xbonds
		// order.
		for (int i = 0; i < n && k < xbonds.length; i++)
		{
			e = m.getEdge(i);
			for (j = 0; j < xbonds.length; j++)
			{
				if (xbonds[j] == e)
					break;
			}
			if (j < xbonds.length)
			{
				m.setEdge(i, xbonds[k]);
				k++;
			}			
		}
	}
	// helper method
	private static void sortAtoms(MolAtom[] atoms, MolBond[] xbonds){
		MolAtom a1;
		int n = atoms.length;
		for (int i=0;i<n-1;i++){
			a1 = atoms[i];
			for (int j=i+1;j<n;j++){
				// This is a selection sort. Every atom swap is mirrored on the bonds, so xbonds[i]
				// stays paired with atoms[i].
				if (isBetterAPO(atoms[j],a1)){
					atoms[i] = atoms[j];
					atoms[j] = a1;
					a1 = atoms[i];
					
					// the order of the corresponding bonds is to be swapped
					if (xbonds != null)
					{
						swap(xbonds, i, j);
					}					
				}
			}
		}		
	}

	private static boolean isBetterAPO(MolAtom atom1, MolAtom atom2)
	{
		int a1 = atom1.getAttach();
		int a2 = atom2.getAttach();
		// This returns true when atom1 has a flag and atom2 has none, when atom1 has flag 1, or
		// when atom1 has flag 2 and atom2 does not have flag 1. Flags 1 and 2 therefore sort
		// first.
		return (a1 != 0 && a2 == 0) || (a1 == 1) || (a1 == 2 && a2 != 1);
	}

	private static void swap(MolBond[] bonds, int i, int j)
	{
		MolBond b = bonds[i];
		bonds[i] = bonds[j];
		bonds[j] = b;
	}
	
	public final boolean isLegalAttachment(MolAtom a){
		MolAtom[] legal = getLegalAttachAtoms();
		boolean found = false;
		for (int j = 0; !found && j < legal.length; j++)
		{
			if (legal[j].isBoundTo(a))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the atom has an attachment point flag, at most one
	 * of its bonds leaves the S-group (only allowed for a double attachment
	 * point) and its attachment point is not yet used by the superatom
	 * (a double attachment point may already be used once).
	 */
	public final boolean isFreeLegalAttachAtom(MolAtom a){
		//check
		int k = a.getAttach();
		if (k == 0)
			return false;
		
		int j,nx;
		MolAtom aa;
		
		// count ligands outside the S-group
		nx = 0;
		for (j=0;j<a.getBondCount();j++) {
			aa = (MolAtom)a.getLigand(j);
			if (indexOf(aa)<0)
				nx++;
		}
		
		// An atom may have at most one bond leaving the group, and only if its flag is 3.
		if (nx>1 || (nx==1 && k!=3))
			return false;
	
		//check attachment points on the superatom node
		int na = 0;
		for (j=0;j<attachAtoms.length;j++)
			if (attachAtoms[j]==a)
				na++;
		
		// An atom with flag 3 may already be used once on the superatom. Any other atom must not
		// be used yet.
		return ((k==3 && na==1) || na==0);
	}
	
	public final MolAtom[] getFreeLegalAttachAtoms()
	{
		MolAtom[] tmp = getLegalAttachAtoms();
		int n = tmp.length;
		MolAtom a;
		for (int i=0;i<tmp.length;i++){
			a = tmp[i];
			if (!isFreeLegalAttachAtom(a)) 
			{tmp[i]=null;n--;}
		}
		MolAtom[] atoms = new MolAtom[n];
		int j=0;
		for (int i=0;i<tmp.length;i++)
			if (tmp[i]!=null)
				atoms[j++]=tmp[i];

		return atoms;
	}
	
	public Molecule createMolecule()
	{
		Molecule m = new Molecule();
		SuperatomSgroup sg = (SuperatomSgroup)super.createMolecule(m);
		MolBond[] xbonds = findCrossingBonds();
		MolAtom[] xatoms = getCrossingAtoms(xbonds);
		boolean[] visited = new boolean[xatoms.length];
		
		//set APOs
		boolean[] used = new boolean[4];
		int i, j, k;
		MolAtom a;
		for (i=0;i<sgroupGraph.getAtomCount();i++)
		{
			a = sgroupGraph.getAtom(i);
			used[a.getAttach()] = true;
		}
		// k is the first attach point not yet used by any atom in the group. If both 1 and 2 are
		// used, k is 3 and no single flags are given out below.
		k = used[1] ? (used[2] ? 3 : 2) : 1;
		
		for (i = 0; i < xatoms.length; i++)
		{
			xatoms[i] = sg.getAtom(this.indexOf(xatoms[i]));
		}
		
		for (i=0;i<xatoms.length;i++)
		{
			a = xatoms[i];
			if (visited[i]) 
				continue;
			visited[i] = true;
			int n = 1;
			for (j = 0; j < xatoms.length; j++)
			{
				if (visited[j]) continue;
				// n counts how many crossing bonds share this atom. More than one bond makes it a
				// double attachment point (flag 3).
				if (xatoms[j] == a) 
				{
					visited[j] = true;
					n++;
				}
			}

			if (a.getAttach() == 0){
				if (n > 1) 
					a.setAttach(3, sg);
				else 
					if (k<=2){
						a.setAttach(k, sg);
						k++;
						// After a point is handed out, k moves to the next point. If that point is
						// already taken, k jumps to 3, which stops further single assignments.
						if (used[k]) k = 3;
					}
				
				//check attachment atom map
				if (!expandedState && a.getAttach() != 0)
				{
					// is it in the superatoms list already?
					for (j = 0; j < sg.attachAtoms.length; j++)
					{
						if (sg.attachAtoms[j] == a) break;
					}
					if (j >= sg.attachAtoms.length)
						sg.addAttachAtom(a);
				}
			}
		}
		return m;
	}

	
	protected void addAttachAtom(MolAtom a)
	{
		MolAtom[] tmp = new MolAtom[attachAtoms.length + 1];
		System.arraycopy(attachAtoms, 0, tmp, 0, attachAtoms.length);
		tmp[attachAtoms.length] = a;
		setAttachAtoms(tmp);
	}

	/**
	 * Sets the attachment points.
	 * @param a array listing attachment points
	 */
	private void setAttachAtoms(MolAtom[] a)
	{
		attachAtoms = a;
	}

	/**
	 * Removes an attachment point.
	 * @param a attachment point
	 */
	private void removeAttachAtomFromArray(MolAtom a)
	{
		int n = attachAtoms.length;
		for (int i = n-1; i >= 0; i--)
		{
			if (attachAtoms[i] == a)
					removeAttachAtomFromArray(i);
		}
	}
	
	/**
	 * Removes an attachment point.
	 * @param i index of the attachment point to be removed
	 */
	void removeAttachAtomFromArray(int i)
	{
		int n = attachAtoms.length;
		if (i < n-1)
			System.arraycopy(attachAtoms, i+1, attachAtoms, i,  n-1-i);
		n--;
		MolAtom[] tmp = new MolAtom[n];
		System.arraycopy(attachAtoms, 0, tmp, 0, n);
		setAttachAtoms(tmp);
	}
	
	public final void replaceAtom(MolAtom olda, MolAtom newa, int opts)
	{
		super.replaceAtom(olda, newa, opts);
		// Option bit 2 leaves the attach list unchanged.
		if (attachAtoms != null && (opts & 2) == 0)
		{
			for (int i = 0; i < attachAtoms.length; i++)
			{
				if (attachAtoms[i] == olda)
				{
					attachAtoms[i] = newa;
				}
			}
		}
	}
	
	/**
	 * Updates the list of the attachment atoms by collecting
	 * atoms connected to the superatom node.
	 * 
	 * @return an array of crossing bonds
	 */
	public final MolBond[] updateSgroupCrossings()
	{
		MolBond[] crossingBonds = findCrossingBonds();
		setAttachAtoms(getCrossingAtoms(crossingBonds));
		return crossingBonds;
	}
	
	public String toString(int opts)
	{
		String s = super.toString(0);
		if ((opts & 1) != 0)
		{
			return s + "[" + getSubscript() + (isExpanded() ? ",X:" : ",C:") + ":" + getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + "]";
		}
		return s + "[" + getSubscript() + (isExpanded() ? ",X]" : ",C]");
	}
	
	public final boolean setGUIStateRecursively(boolean v)
			throws IllegalArgumentException
	{
		boolean changed = super.setGUIStateRecursively(v);
		Sgroup parent = getParentSgroup();
		// After the GUI state is set, a contracted superatom is added back to every ancestor
		// S-group that does not yet contain it.
		if (v && isContracted() && parent != null)
			for (; parent != null; parent = parent.getParentSgroup())
				if (parent.indexOf(superAtom) == -1)
					parent.add(superAtom);
		return changed;
	}
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException{
		int i;
		// Version 1 added the saved indices. readObject accepts versions 0 and 1 and rejects
		// anything higher.
		oos.writeByte(1); //version number
		oos.writeInt(attachAtoms.length);
		for (i=0;i<attachAtoms.length;i++)
			oos.writeObject(attachAtoms[i]);
		oos.writeObject(superAtom);
		oos.writeBoolean(expandedState);
		int nsavi  = (savedAtomIndices != null) ? savedAtomIndices.length : 0;
		oos.writeInt(nsavi); // added at version 1
		for (i = 0; i < nsavi; i++){
			oos.writeInt(savedAtomIndices[i]);
		}
	}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		int version = ois.readByte();
		if (version>1)
			throw new IOException("Cannot deserialize superatom Sgroup with future version (" + version + ")");
		
		int i;
		int n = ois.readInt();
		attachAtoms = new MolAtom[n];
		for (i=0;i<n;i++){
			attachAtoms[i] = (MolAtom)ois.readObject();
		}
		superAtom = (SgroupAtom)ois.readObject();
		expandedState = ois.readBoolean();
		if (version > 0)
		{
			// read added in version 1 -----------------------
			int nsavi = ois.readInt();
			// If the count is zero, savedAtomIndices stays null, so expand falls back to inserting
			// at the superatom's position.
			if (nsavi > 0)
			{
				savedAtomIndices = new int[nsavi];
				for (i = 0; i < nsavi; i++){
					savedAtomIndices[i] = ois.readInt();
				}
			}
			// -----------------------------------------------
		}
	}    
}
