/*
 * Adds or removes explicit hydrogens and lone-pair atoms on a molecule graph through a
 * string-command callback. callback unpacks the argument array, expands or un-contracts the owning
 * Molecule's sgroups, and then routes "add", "rm", "addLP" and "rmLP" to addHTo/addTo,
 * implicitizeHydrogens, addTo or removeFrom. Its finally block re-contracts the molecule. Added
 * atoms get coordinates from hydr2d or hydr3d and are attached by addH, which also updates the
 * parent graph of a selection. Removal records atom parities first and sets them again on the
 * smaller graph, re-adding the removed atoms if that fails. In 3D the positions of removed
 * hydrogens are kept in the "mrv_H_3d_coordinates" property so that a later add can reuse them.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.sgroup.Expandable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Implementing StereoConstants supplies CTUMASK, which implicitizeHydrogens uses to mask bond
 * stereo flags.
 */
public class Hydrogenize implements CallbackIface, StereoConstants {

	/**
	 * Set to true at the start of every callback; a 2D "add" whose args[1] is Integer 1 clears it,
	 * so that addHTo skips partialClean.
	 */
	private boolean partialCleanNeed = true;

	/**
	 * Ungroups all sgroups in given molecule that implement
	 * {@link beldetia.struc.sgroup.Expandable beldetia.struc.sgroup.Expandable}
	 * interface.
	 * @param molc A molecule consist of any type ({@link beldetia.struc.Molecule Molecule}) of Sgroup.
	 * @return <code>true</code> if all structurally expandable Sgroups have been ungrouped.
	 */
	private boolean ungroupExpandableSgroups(Molecule molc) {
	    // The loop walks sgroups from last to first; after an ungroup, k becomes the number of
	    // sgroups that vanished so that j skips them. Example: 5 sgroups, ungrouping index 4
	    // leaves 3, so k=2 and the next j is 2, the new last index.
	    int k = 1;
	    for (int j = molc.getSgroupCount()-1; j >= 0; j -= k) {
		Sgroup sg = molc.getSgroup(j);
		k = 1;
		int c = molc.getSgroupCount();
		if (sg instanceof Expandable) {
		    // The first failed ungroup ends the walk with false, and callback then returns null.
		    if (!molc.ungroupSgroup(sg)) {
			return false;
		    }
		    k = c-molc.getSgroupCount();
		}
	    }
	    return true;
	}
    
	/**
	 * args[0] is the graph, args[1] an Integer flag, args[2] an optional atom subset and args[3]
	 * an optional Boolean check. It returns the graph on success and null for an unknown command,
	 * an empty subset, a failed ungroup or a failed parity restore.
	 */
	public Object callback(String cmd, Object arg) {
		Object[] args = (Object[])arg;
		MoleculeGraph molg = (MoleculeGraph)args[0];
		MolAtom[] atoms = (args.length > 2) ? (MolAtom[])args[2] : null;
        // An empty subset returns before any sgroup state is touched.
        if (atoms != null && atoms.length == 0) {
            return null;
        }
        Molecule molc = getMolecule(molg);
        if (molc != null) {
            // If the molecule is expandable, its sgroups are expanded and ungrouped; if it is only
            // GUI-contracted, it is un-contracted. Otherwise molc is nulled so that the finally
            // block leaves the contraction state alone.
            if (molc.isExpandable(0)) {
		molc.expandSgroups(8);
        	if (!ungroupExpandableSgroups(molc)) {
        		return null;
        	}
            } else if (molc.isGUIContracted()) {
                molc.setGUIContracted(false);
            } else {
                molc = null;
            }
        }
		try {
			partialCleanNeed = true;
			if(cmd.equals("add")) {
				// Only the 2D path goes through addHTo, which preserves parities and can undo the
				// addition; other dimensions call addTo directly.
				if(molg.getDim() == 2) {
					if(args.length > 1 && args[1]!= null && args[1] instanceof Integer){
						int f = ((Integer)args[1]).intValue();
						if(f == 1){
							partialCleanNeed = false;
						}
					}
					return addHTo(molg,atoms) ? molg : null;
				} else {
					addTo(molg,atoms,1);   
					return molg;
				}
			}
			else if(cmd.equals("rm")) {
				// For "rm", args[1] must be an Integer, because it is cast unconditionally; check
				// defaults to true when args[3] is absent.
				int f = ((Integer)args[1]).intValue();
				boolean check = args.length > 3 ? ((Boolean) args[3]).booleanValue() : true;
				return implicitizeHydrogens(molg,atoms,f,check) ? molg : null;
			}
			else if(cmd.equals("addLP")) {
				// 111 is the atomic number that both lone-pair commands use for the atoms they add
				// and remove.
				addTo(molg,atoms,111); 
				return molg;
			}
			else if(cmd.equals("rmLP")) {
				removeFrom(molg,111);
				return molg;
			}
			else {
				return null;
			}
		} finally {
            if (molc != null) {
                molc.setGUIContracted(true);
            }
		}
	}

	/**
	 * Each atom is mapped to its index in the graph union; implicitizeHydrogens treats an index of
	 * -1 as an atom outside the molecule. A null atom array yields null.
	 */
	private static int[] createAtomIndices(MoleculeGraph molg, MolAtom[] atoms) {
		if(atoms != null) {
			int[] indices = new int[atoms.length];
			MoleculeGraph umol = molg.getGraphUnion();
			for(int i = 0; i < atoms.length; i++) {
				indices[i] = umol.indexOf(atoms[i]);
			}
			return indices;
		}
		return null;
	}

	/**
	 * The local parities of the existing atoms are taken before hydrogens are appended. The new
	 * coordinates are then optionally cleaned, and the parities are set again in 2D. On failure
	 * every atom beyond the old count is removed and false is returned.
	 */
	private boolean addHTo(MoleculeGraph mol,MolAtom[] atoms){
        MoleculeGraph umol = mol.getGraphUnion();
		if(atoms == null){
            atoms = umol.getAtomArray();
		}

		int umolBondCount = umol.getBondCount();
        int umolAtomCount = umol.getAtomCount();
        // fixed holds the indices 0..n-1 of the atoms that existed before the addition, and is
        // handed to partialClean.
        int[] fixed = new int[umolAtomCount];
        int[] p = new int[umolAtomCount];
        for (int j = 0; j < umolAtomCount; j++) {
            fixed[j] = j;
            p[j] = umol.getLocalParity(j);
        }
		addTo(umol,atoms,1);
		// The array is sized to the enlarged graph; new hydrogens keep the default parity of 0.
		// Example: 6 atoms plus 3 hydrogens gives 9 entries, the last three 0.
		int[] parities = new int[umol.getAtomCount()];
		System.arraycopy(p, 0, parities, 0, p.length);
        if(partialCleanNeed){
            // recalculating coordinates of newly added hydrogens
            umol.partialClean(2, fixed, "pf");
        }

        if (umol.getDim()<3) {
            boolean success=true;
            if (mol.isOnlyFirstAtomInStereoCalculation()) {
                success=umol.setLocalParity(parities, true);
            } else {
                success=umol.setParity(parities, true);
            }
            if (!success) {
                // This relies on addTo appending the new atoms after all the original ones, so
                // removing from the end undoes exactly the addition.
                for (int j=umol.getAtomCount()-1; j >= umolAtomCount; j--) {
                    umol.removeNode(j, 2);
                }
                return false;
            }
        }
        return true;
	}

	/**
	 * For hydrogens, a zero implicit count falls back to the valence property minus half of
	 * twicesumbonds. Example: valence 4 with twicesumbonds 4 gives 2. Lone-pair counts come from
	 * the LonePairCounter module as one whole-graph array indexed by graph index k. Hydrogen
	 * counts are indexed by position i in atoms.
	 */
	private void addTo(MoleculeGraph mol, MolAtom[] atoms, int hatno) {
		int[] atomIndices;
		MoleculeGraph umol = mol.getGraphUnion();
		if(atoms != null){
			atomIndices = createAtomIndices(umol,atoms);
		} else {
			atoms = umol.getAtomArray();
			int n = umol.getAtomCount();
			atomIndices = new int[n];
			for(int i = 0; i < n;i++){
				atomIndices[i] = i;
			}
		}
		int[][] ctab = umol.getCtab();
		int dim = umol.getDim();
		// The counts stay parallel to atoms only in the hydrogen branch; the lone-pair branch
		// replaces the array.
		int[] hcounts = new int[atoms.length];
		MHCoords3DProp h3coords = null;
		if(hatno == 1) {
			for(int i = 0; i < hcounts.length;i++) {
				hcounts[i] = atoms[i].getImplicitHcount();
				if (hcounts[i]==0) {
				    hcounts[i] = atoms[i].getValenceProp()-atoms[i].twicesumbonds(true, false)/2;
				}
			}
			if (dim==3) {
				MPropertyContainer props = mol.properties();
				h3coords = (MHCoords3DProp)props.get("mrv_H_3d_coordinates");
				// Stored 3D positions are ignored when the property container reports them as
				// invalid.
				if(h3coords != null && !props.isValid(h3coords)) {
					h3coords = null;
				}
			}
		} else {
			hcounts = callLonePairCounter(umol);
		}

		Map h3coordmap = (h3coords != null) ? h3coords.getMap(umol) : null;

		for(int i = 0;i < atoms.length;i++) {
			MolAtom a = atoms[i];
			int k = umol.indexOf(a);
			int atno =  a.getAtno();
			// Atoms already of the kind being added get nothing.
			if(atno != hatno) {
				addHToAtom(umol,ctab,k,hatno,hatno == 1 ? hcounts[i] : hcounts[k],h3coordmap,dim);
			}
		}
	}

	/**
	 * Hydrogens are added only for a positive count, while lone pairs are always processed. In 2D
	 * and 3D the atoms are placed at getDesiredLength from a; in other dimensions they are added
	 * without coordinates. The implicit hydrogen count is zeroed afterwards because those
	 * hydrogens are now explicit.
	 */
	private void addHToAtom(MoleculeGraph umol, int[][] ctab, int k, int hatno, int count, Map h3coordmap, int dim) {
		MolAtom a = umol.getAtom(k);

		boolean two_or_three_dim = dim == 2 || dim == 3;
		a.valenceCheck();
		if(hatno == 1 && count > 0
		                || hatno == 111) {
			if(two_or_three_dim) {
				double hblen = umol.getDesiredLength(a.getAtno(),1,1);
				if(dim == 2) {
					hydr2d(hatno,umol,a,count,hblen,ctab[k]);
				} else {
					boolean restored = false;
					if(h3coordmap != null) {
						DPoint3[] p = (DPoint3[])h3coordmap.get(a);
						// Stored points are used only if they cover the count; for example 3
						// stored with count 2 uses the first two, while count 4 falls back to
						// computed positions.
						if(p != null && count <= p.length) {
							hydr3d(umol,a,p,count);
							restored = true;
						}
					}
					if(!restored) {
						hydr3d(hatno,umol,a,count,hblen);
					}
				}
			} else {
				for(int j = 0;j < count; j++) {
					MolAtom H = new MolAtom(hatno);                     
					addH(a,H,umol);
				}
			}
			if(hatno == 1) {
				a.setImplicitHcount(0);
			}
			a.valenceCheck();
		}
	}

	/**
	 * Returns null when the module cannot be loaded.
	 */
	private static int[] callLonePairCounter(MoleculeGraph mol) {
		CallbackIface mod = (CallbackIface)MarvinModule.load("LonePairCounter",null);
		if(mod != null){
			int[] counts = (int[])mod.callback("getLonePairCount",mol);
			return counts;
		} else {
			return null;
		}
	}

	/**
	 * The bond is created before either atom is added. For a selection, the hydrogen and bond also
	 * go into the atom's parent graph when it differs, so both graphs stay in step. The hydrogen
	 * then joins the smallest sgroup containing a.
	 */
	private static void addH(MolAtom a, MolAtom H, MoleculeGraph molg){
		MolBond b = new MolBond(a,H);
		if(molg instanceof SelectionMolecule) {
			MoleculeGraph pmol = (MoleculeGraph)(a.getParent());
			if(pmol != molg) {
				pmol.add(H);
				pmol.add(b);
			}
		}
		molg.add(H);
		molg.add(b);
		Molecule mol = getMolecule(molg, a);
		if(mol != null) {
			Sgroup sg = mol.findSmallestSgroupContaining(a);
			if(sg != null){
				mol.setSgroupParent(H,sg,true);
			}
		}
	}

	/**
	 * Returns the graph itself if it is a Molecule, otherwise the parent of the first atom whose
	 * parent is a Molecule, and null for an empty graph.
	 */
	private static Molecule getMolecule(MoleculeGraph m){
		if(m instanceof Molecule) {
			return (Molecule)m;
		}
		for(int i = 0; i < m.getAtomCount();i++) {
			MolAtom a = m.getAtom(i);
			if(a.getParent() instanceof Molecule) {
				return (Molecule)a.getParent();
			}
		}
		return null;
	}

	/**
	 * Unlike the one-argument form, only the given atom's parent is checked.
	 */
	private static Molecule getMolecule(MoleculeGraph m, MolAtom a){
		if(m instanceof Molecule) {
			return (Molecule)m;
		}
		if(a.getParent() instanceof Molecule) {
			return (Molecule)a.getParent();
		}
		return null;
	}

	/**
	 * Removes the implicitizable hydrogen atoms from the input molecule
	 * and increases the implicit hydrogen count of their neighbours.
	 * In 3D the coordinates of the removed hydrogens are stored in
	 * the molecule properties.
	 * 
	 * @param mol the input molecule
	 * @param atoms the atoms to check, or <tt>null</tt> for all atoms
	 * @param f constant for hydrogen model of molecule
	 * @param check whether to throw if an atom does not belong to the molecule
	 * @return <tt>true</tt> if the parities could be restored
	 */
	private static boolean implicitizeHydrogens(MoleculeGraph mol,MolAtom[] atoms, int f, boolean check) {
		MoleculeGraph umol = mol.getGraphUnion();
		MolAtom[] allatoms = umol.getAtomArray();

		MPropertyContainer molprops = mol.properties();
		Map hcoord3dMap = null;
		MHCoords3DProp oldhcoord3dprop = (MHCoords3DProp)
		        molprops.get("mrv_H_3d_coordinates");
		if (oldhcoord3dprop != null && molprops.isValid(oldhcoord3dprop)) {
		        hcoord3dMap = oldhcoord3dprop.getMap(umol);
		}

		int[] parities = new int[allatoms.length];
		MolBond[] removedWedge = new MolBond[allatoms.length];
		MolAtom[] removedNode = new MolAtom[allatoms.length];
		for(int i = 0; i < allatoms.length;i++){   
			parities[i] = umol.getLocalParity(i);
		}
		int removeFlags = -35;
		int removed = 0;
		int dim = mol.getDim();
		ArrayList hcoords = (dim == 3) ?
		        new ArrayList() : null;

		if(atoms == null) {
			atoms = allatoms;
		}	
		// Atoms are processed from last to first; when the whole atom array is used, j equals the
		// graph index, and removing higher indices first keeps lower ones valid.
		int[] atomIndices = createAtomIndices(umol,atoms);
		boolean[] isImplicitizableH = new boolean[atoms.length];

		// Flags are computed for every atom before any removal, so each verdict reflects the
		// unmodified graph.
		for(int j=atoms.length-1;j>=0;j--){
			isImplicitizableH[j] = atoms[j].isImplicitizableH(f);
		}
		for(int j=atoms.length-1;j>=0;j--) {
			if(atomIndices[j] == -1) {
				if(check) {
					throw new RuntimeException("Atom " + j + " in atom array " +
					"does not belong to molecule.");
				}
			} else {
				MolAtom h = atoms[j];
				if(isImplicitizableH[j]) {
					int i = atoms == allatoms ? j : umol.indexOf(h);
					removedNode[atomIndices[j]] = h;
					if(h.getBondCount() == 0) {
						removeNode(umol,i,removeFlags);
					} else {
						MolAtom a2 = (MolAtom)(h.getLigand(0));
						int valence = a2.getValence();
						MolBond bond = h.getBond(0);
						removedWedge[i] = bond;
						MolAtom a1 = null;
						MolAtom a4 = null;
						MolBond otherBond = null;
						MolBond cisTransBond = null;
						int stereo2 = 0;
						// In 0D with a three-connected neighbour, the code finds another bond of
						// a2 that carries the 0xc0 bits and whose far atom has two or more edges.
						// If the hydrogen is one of that bond's reference atoms, the bits are
						// flipped with XOR, and they are reapplied after the removal.
						if(dim == 0 && a2.getEdgeCount() == 3) {
						    for(int k = 0; k < a2.getEdgeCount() && otherBond == null; k++) {
							    MolBond b = a2.getBond(k);
						        if(b != bond) {
							        stereo2 = b.getFlags() & CTUMASK;
						    	    int x = stereo2 & 0xc0;
							        MolAtom a3 = b.getOtherAtom(a2);
							        if(x != 0 && a3.getEdgeCount() >= 2) {
								        otherBond = b;
								        a1 = b.getCTAtom1();
								        a4 = b.getCTAtom4();
									    if(a1 == h || a4 == h) {
								            stereo2 ^= 0xc0;
								            cisTransBond = otherBond;
									    }
							        }
						        }
						    }
						}
						// A wavy bond to the hydrogen is carried onto the first double bond of a2
						// as stereo2 value 192, the same bits as 0xc0.
						if(((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY)
						        && a2.getEdgeCount() == 3) {
						        for(int k = 0; k < a2.getEdgeCount();k++) {
								MolBond b = a2.getBond(k);
								if(b != bond && b.getType() == 2) {
									stereo2 = 192;
									cisTransBond = b;
									break;
								}
							}
						}
						// Pairs of neighbour and hydrogen are pushed onto one flat list, which is
						// read back two items at a time below.
						if(hcoords != null) {
							hcoords.add(a2);
							hcoords.add(h);
						} 
						// Each removed hydrogen raises its neighbour's implicit count by one and
						// restores its previous valence-error flag. If there was no error before,
						// valence is rechecked and the old valence property is put back if the
						// valence changed.
						int oldh = a2.getImplicitHcount();
						boolean oldvalerr = a2.hasValenceError();
						removeNode(umol,i,removeFlags);
						a2.setImplicitHcount(oldh+1);
						a2.setValenceError(oldvalerr);
						if(cisTransBond != null) {
							cisTransBond.setStereo2Flags(cisTransBond.getCTAtom1(), cisTransBond.getCTAtom4(), stereo2);
						}
						if(!oldvalerr) {
							a2.valenceCheck();
							if(a2.getValence() != valence) {
								a2.setValenceProp(valence);
							}
						}
					}
					removed++;
				}
			} 
		}

		// The parity array is compacted so that it lines up with the shrunken graph. Example: with
		// 5 atoms and index 3 removed, p holds the entries for 0, 1, 2 and 4.
		int[] p = new int[allatoms.length - removed];
		int n = 0;
		for(int i = 0; i < allatoms.length;i++) {
			if(removedNode[i] == null) {
				p[n++] = parities[i];
			}
		}
		boolean ret = true;
		if (umol.getDim()<3) {
		    boolean success=true;
		    if (umol.isOnlyFirstAtomInStereoCalculation()) {
		        success=umol.setLocalParity(p, true);
		    } else {
		        success=umol.setParity(p, true);
		    }
			// If the parities cannot be set, the removed atoms and recorded bonds are added back
			// and false is returned.
			if(!success) {
				for(int i = 0;i < allatoms.length;i++) {
					MolAtom a = removedNode[i];
					if(a != null) {
						umol.add(removedNode[i]);
					}
					MolBond b = removedWedge[i];
					if(b != null) { 
						umol.add(b); 
					}
				}
				ret = false;
			}
		}

		if(hcoords != null && hcoords.size() != 0) {
			if(hcoord3dMap == null) {
				hcoord3dMap = new HashMap();
			}
			// Each neighbour's stored array grows by one point per removed hydrogen. Example: 1
			// stored point plus 2 removals gives 3 points, which addHToAtom can later restore.
			for(int i = 0; i < hcoords.size();i += 2) {
				MolAtom a = (MolAtom)(hcoords.get(i));
				MolAtom h = (MolAtom)(hcoords.get(i+1));
				Object o = hcoord3dMap.get(a);
				DPoint3[] harr;
				if(o == null) {
					harr = new DPoint3[1];
					harr[0] = h.getLocation();
				} else {
					DPoint3[] harr0 = (DPoint3[])o;
					harr = new DPoint3[harr0.length + 1];
					System.arraycopy(harr0,0,harr,0,harr0.length);
					harr[harr0.length] = h.getLocation();
				}
				hcoord3dMap.put(a,harr);
			}
			MHCoords3DProp hcoordsprop = new MHCoords3DProp(hcoord3dMap,umol);
			molprops.set("mrv_H_3d_coordinates",hcoordsprop);
    }
        return ret;
	}

	/**
	 * For a selection, the atom's bonds are detached from the selection first, and the atom is
	 * removed from its parent graph with the same flags; only then is it removed from the
	 * selection by index.
	 */
	private static void removeNode(MoleculeGraph mol,int i,int rmflags) {
		if(mol instanceof SelectionMolecule) {
			MolAtom a = mol.getAtom(i);
			MoleculeGraph pmol = (MoleculeGraph)(a.getParent());
			for(int j = a.getEdgeCount()-1;j>=0;j--) {
				mol.removeEdge((MolBond)a.getEdge(j));
			}
			pmol.removeNode(a,rmflags);
		}
		mol.removeNode(i,rmflags);
	}

	/**
	 * Removes all atoms with the given atomic number from the molecule.
	 * For hydrogens the implicit hydrogen count of the neighbour is increased.
	 * @param mol the input molecule
	 * @param hatno the atomic number of the atoms to remove
	 */
	private void removeFrom(MoleculeGraph mol,int hatno) {
		// Atoms are scanned from last to first. Non-matching neighbours are collected for a later
		// valence check, and only hydrogens raise the implicit count, and only on their first
		// ligand. Parities use getParity and setParity rather than the local variants.
		MoleculeGraph umol = mol.getGraphUnion();
		int[][] ctab = null;
		if(hatno == 111) {
			ctab = umol.getCtab();
		}
		MolAtom[] atoms = umol.getAtomArray();
		int[] parities = new int[atoms.length];
		MolBond[] removedWedge = new MolBond[atoms.length];
		MolAtom[] removedNode = new MolAtom[atoms.length];
		for(int i = 0; i < atoms.length;i++){
			parities[i] = umol.getParity(i);
			int p = parities[i] & 0x30;
		}
		int removed = 0;
		Vector tocheck = null;
		for(int i=atoms.length-1;i>=0;i--){
			MolAtom h = atoms[i];
			if(h.getAtno() == hatno) {
				for(int j = 0; j < h.getEdgeCount();j++){
					MolAtom a = (MolAtom)(h.getLigand(j));
					if(a.getAtno() != hatno) {
						if(tocheck == null) {
							tocheck = new Vector(h.getEdgeCount());
						}
						tocheck.add(a);
					}
				}
				removedNode[i] = h;
				if(h.getEdgeCount() > 0){
					MolAtom a = (MolAtom)h.getLigand(0);
					int oldh = a.getImplicitHcount();
					removeH(h,mol);
					if(hatno == 1) {
						a.setImplicitHcount(oldh+1);
					}
				} else {
					removeH(h,mol);
				}
				removed++;
			}
		}
		// Valence is checked only after all removals are done, so a neighbour that lost several
		// atoms is judged in its final state.
		if(tocheck != null) {
			Iterator it = tocheck.iterator();
			while(it.hasNext()) {
				MolAtom a = (MolAtom)(it.next());
				a.valenceCheck();
			}
		}
		int[] p = new int[atoms.length - removed];
		int n = 0;
		for(int i = 0; i < atoms.length;i++) {
			if(removedNode[i] == null) {
				p[n++] = parities[i];
			}
		}
		if(umol.getDim() < 3 && !umol.setParity(p)) {
			for(int i = 0;i < atoms.length;i++) {
				MolAtom a = removedNode[i];
				if(a != null) {
					umol.add(removedNode[i]);
				}
				MolBond b = removedWedge[i];
				if(b != null) { 
					umol.add(b); 
				}
			}
		}
	}

	/**
	 * This mirrors removeNode for selections, removing the atom by reference from both the parent
	 * graph and the selection.
	 */
	private static void removeH(MolAtom h,MoleculeGraph mol) {
		if(mol instanceof SelectionMolecule) {
			MoleculeGraph pmol = (MoleculeGraph)(h.getParent());
			pmol.removeNode(h);
		}
		mol.removeNode(h);
	}

	/**
	 * branchAngles2d supplies a start angle and a step, and the kth atom goes at angle
	 * phi0+k*dphi, hblen away, with a's z. Example: phi0=0, dphi=π/2 and two atoms give π/2 and π.
	 * If a double bond had no stereo2 value before the addition and canBeCT allows it, the first
	 * new bond is marked wavy.
	 */
	private static void hydr2d(int hatno, MoleculeGraph mol, MolAtom a, int hcount, double hblen, int[] ligands) {
		double[] angles = AtomBranchCoords.branchAngles2d(a,hcount);
		double phi0 = angles[0];
		double dphi = angles[1];
		MolBond b = null;
		MolBond hb = null;
		int s = 0;
		for(int k = 1;k <= hcount;k++){
			double phi  = phi0+k*dphi;
			double x = a.getX() + hblen*Math.cos(phi);
			double y = a.getY() + hblen*Math.sin(phi);
			double z = a.getZ();
			if(k == 1) {
				b = getDoubleBondTo(a);
				s = (b == null) ? 0 : mol.getStereo2(b, b.getCTAtom1(), b.getCTAtom4());
			}
			MolAtom H = new MolAtom(hatno,x,y,z);
			addH(a,H,mol);
			if(k == 1) {
				hb = H.getBond(0);
			}
		}
		if(b != null && s == 0 && mol.canBeCT(mol.indexOf(b.getNode1()),mol.indexOf(b.getNode2()))){
			hb.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
		}
	}

	/**
		*  Creates new hydrogens and bonds them to an existing atom.
		*
		*/
	public static void hydr3d(int hatno, MoleculeGraph mol, MolAtom a, int hcount, double hblen){
		// The count is capped so that a has at most 4 connections; example: 3 bonds and 2
		// requested gives 1. For one bond and one hydrogen, three branch positions are computed
		// and only the first is used.
		int nb=a.getEdgeCount();
		if (nb+hcount>4) hcount=4-nb;
		if (hcount<1) return;
		DPoint3[] X = AtomBranchCoords.branchCoords3d(a, (nb==1 && hcount==1)?3:hcount, hblen);
		for (int i=0; i<hcount; i++) {
			MolAtom H = new MolAtom(hatno, X[i].x, X[i].y, X[i].z);
 			addH(a,H,mol);
		}
	}

	/**
	 * The first hcount stored points are used, and the new atoms always have atomic number 1.
	 */
	private static void hydr3d(MoleculeGraph mol, MolAtom a, DPoint3[] points, int hcount){
		for(int i = 0; i < hcount;i++) {
			DPoint3 p = points[i];
			MolAtom H = new MolAtom(1,p.x,p.y,p.z);
			addH(a,H,mol);
		}
	}

	/**
	 * Returns the first bond of type 2, or null if there is none.
	 */
	static MolBond getDoubleBondTo(MolAtom a){
		int l = a.getBondCount();
		for(int i = 0; i < l; i++) {
			MolBond b = a.getBond(i);
			if(b.getType() == 2) {
				return b;                
			}
		}
		return null;
	}
}
