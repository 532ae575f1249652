package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;

/**
 * Hides multicenter central atoms by bonding every sgroup atom to each former neighbor of the
 * center. restoreMulticenters() undoes this. Between the two calls, atoms and bonds are kept as
 * indices, so the molecule must keep its atom, bond and sgroup order.
 */
public class MulticenterTransform {
	
	private MulticenterSgroupTransform[] transforms;
	
	/**
	 * Hides the central atoms of all Multicenter sgroups.
	 * @param molecule Molecule to be processed.
	 */
	public void transformMulticenters(Molecule molecule) {
		if (molecule == null) {
			return;
		}
		MulticenterSgroup sgroup;
		MulticenterSgroupTransform transformation;
		ArrayList list = new ArrayList();
		
		// Expand and ungroup expandable sgroups first.
		if (molecule.isExpandable(0)) {
			// Ungrouping runs backwards so that removals do not shift indices still to be visited.
			molecule.expandSgroups(8);
			for (int i = molecule.getSgroupCount()-1; 0 <= i; i--) {
				Sgroup sg = molecule.getSgroup(i);
				if (sg instanceof Expandable) {
					molecule.ungroupSgroup(sg);
				}
			}
		}
		
		// Backwards, matching the index order used later when restoring.
		for (int i = molecule.getSgroupCount()-1; 0 <= i; i--) {
			if (molecule.getSgroup(i) instanceof MulticenterSgroup) {
				sgroup = (MulticenterSgroup)molecule.getSgroup(i);
				if (sgroup.getCentralAtom() != null) {
					transformation = new MulticenterSgroupTransform(i);
					list.add(transformation);
					transformation.replaceCentralAtom(molecule);
				}
			}
		}
		transforms = new MulticenterSgroupTransform[list.size()];
		list.toArray(transforms);
		// Indices are taken only after all centers are removed, since each removal shifts atom
		// indices.
		for (int i=(transforms.length-1); 0 <= i; i--) {
			transforms[i].convertToIndices(molecule);
		}
	}
	
	/**
	 * Shows the central atoms of all the Multicenters sgroups
	 * hidden by {@link #transformMulticenters(Molecule)}.
	 * @param molecule The molecule to be processed.
	 */
	public void restoreMulticenters(Molecule molecule) {
		// Restore references to MolAtoms and MolBonds.
		for (int i=(transforms.length-1); 0 <= i; i--) {
			// All references are resolved before any atom or bond is re-added, because re-adding
			// shifts indices.
			transforms[i].convertToReferences(molecule);
		}
		
		// Restore central atoms and bonds of Multicenters moved.
		for (int i=(transforms.length-1); 0 <= i; i--) {
			transforms[i].restoreCentralAtom(molecule);
		}
	}
	
	// An instance of this class holds information about Sgroups containing 
	// Multicenters. Once an instance is constructed a replaceCentralAtom(...)
	// call removes the central atom of the Multicenter.
	private class MulticenterSgroupTransform {
		private MolBond[] representedBonds = null;
		private MolAtom[] connectionAtoms = null;
		private MolBond[] connectionBonds = null;
		private MolAtom savedCenter = null;

		private int[] connectionAtomIndices;
		private int[] representedBondIndices;
	
		/**
		 * Index of the MulticenterSgroup in the Molecule's Sgroup array;
		 * after {@link #convertToIndices(Molecule)} it does not count
		 * <CODE>Expandable</CODE> sgroups before it.
		 */
		public int sgroupIndex = -1;

		public MulticenterSgroupTransform(int index) {
			sgroupIndex = index;	
		}
		
		/**
		 * If the MulticenterSgroup referenced by this transform has a centralAtom,
		 * creates bonds replacing those connected to the centralAtom and connects them 
		 * to the Sgroup's atoms. Then removes the centralAtom.	
		 * 
		 * @param molecule The molecule.
		 */
		public void replaceCentralAtom(Molecule molecule) {
			MulticenterSgroup sgroup = null;
			MolBond representedBond;
			MulticenterSgroup msg;
			MolAtom other;
			MolBond bond;
			ArrayList bondlist;

			if (molecule.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
				sgroup = (MulticenterSgroup)molecule.getSgroup(sgroupIndex);
				
				// Return if there's no centralAtom.
				savedCenter = sgroup.getCentralAtom();
				if (savedCenter == null) {
					return;
				}
				
				bondlist = new ArrayList();
				// One saved neighbor and one saved bond per bond of the center.
				connectionAtoms = new MolAtom[savedCenter.getBondCount()];
				connectionBonds = new MolBond[savedCenter.getBondCount()];
				// Create new bonds to replace those attached to the centralAtom.
				for (int i = 0; i < savedCenter.getBondCount(); i++) {
					bond = savedCenter.getBond(i);
					other = bond.getOtherAtom(savedCenter);
					// With 3 sgroup atoms and 2 ordinary neighbors, 6 new bonds are created, each
					// with the type of the bond it replaces.
					for (int j = sgroup.getAtomCount()-1; j >= 0; j--) {
						// A neighbor with atomic number 118 links to every atom of the multicenter
						// it is central to, without copying a bond type. If no such group is
						// found, no bond is made.
						if (other.getAtno() == 118) {
							// The neighbour may be the central atom of another multicenter.
							msg = findContainingGroup(other, molecule);
							if (msg != null) {
								for (int k = msg.getAtomCount()-1; k >=0; k--) {
									representedBond = new MolBond(sgroup.getAtom(j), msg.getAtom(k));
									molecule.add(representedBond);
									bondlist.add(representedBond);
								}
							}
						} else {
							representedBond = new MolBond(sgroup.getAtom(j), other);
							representedBond.setType(bond.getType());
							molecule.add(representedBond);
							bondlist.add(representedBond);
						}
					}
					connectionAtoms[i] = bond.getOtherAtom(savedCenter);
					connectionBonds[i] = bond;
				}
				
				// Remove centralAtom.
				molecule.removeNode(savedCenter, -49);
				sgroup.setCentralAtom((MolAtom)null);
				
				// Remember the newly created bonds.
				representedBonds = new MolBond[bondlist.size()];
				bondlist.toArray(representedBonds); 
			}
		}
		
		private MulticenterSgroup findContainingGroup(MolAtom other, Molecule mol) {
			MulticenterSgroup msg;
			
			if (mol == null) {
				return null;
			}
			
			for (int i = mol.getSgroupCount()-1; i >= 0; i--) {
				if (mol.getSgroup(i) instanceof MulticenterSgroup) {
					msg = (MulticenterSgroup)mol.getSgroup(i);
					if (msg.getCentralAtom() == other) {
						return msg;
					}
				}
			}
			
			return null;
			
		}
		
		/**
		 * If the MulticenterSgroup referenced by this transform had a centralAtom, 
		 * removes the newly attached bonds, restores connections to the centralAtom,
		 * and connects it to its MulticenterSgroup again.
		 * @param molecule The molecule.
		 */
		public void restoreCentralAtom(Molecule molecule) {
			MulticenterSgroup sgroup;
			MolBond bond;
			
			if (molecule == null) {
				return;
			}
			
			sgroup = null;
			if (molecule.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
				sgroup = (MulticenterSgroup)molecule.getSgroup(sgroupIndex);
				// Without saved state, for example when there was no central atom, there is
				// nothing to restore.
				if (connectionBonds == null || connectionAtoms == null || 
					savedCenter == null || representedBonds == null )
				{
					return;
				}
				// Remove bonds connected to centralAtom.
				for (int i = representedBonds.length-1; i >= 0; i--) {
					molecule.removeEdge(representedBonds[i]);
				}
				
				// Restore bonds between centralAtom and its original neighbors.
				for (int i = connectionBonds.length-1; i >= 0; i--) {
					// Clones of the original bonds are added, not the original objects.
					bond = connectionBonds[i].cloneBond(savedCenter, connectionAtoms[i]);
					molecule.add(bond);
				}
				
				// Add centralAtom.
				molecule.add(savedCenter);
				
				// Connect centralAtom to its Sgroup.
				sgroup.setCentralAtom(savedCenter);
				sgroup.recalcCentralAtom();
				
				connectionBonds = null;
				connectionAtoms = null;
				representedBonds = null;
				savedCenter = null;
			}
		}
		
		private void convertToIndices(Molecule molecule) {
			MulticenterSgroup sgroup = null;
			int expandableCount = 0;
			
			if (molecule.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
				sgroup = (MulticenterSgroup)molecule.getSgroup(sgroupIndex);
				connectionAtomIndices = new int[connectionAtoms.length];
				for (int i=(connectionAtomIndices.length-1); 0 <= i; --i) {
					connectionAtomIndices[i] = molecule.indexOf(connectionAtoms[i]);
				}
				representedBondIndices = new int[representedBonds.length];
				for (int i=(representedBondIndices.length-1); 0 <= i; --i) {
					representedBondIndices[i] = molecule.indexOf(representedBonds[i]);
				}
				sgroupIndex = molecule.indexOf(sgroup) ;
				for (int i = 0; i < sgroupIndex; i++) {
					if (molecule.getSgroup(i) instanceof Expandable) {
						++expandableCount;
					}
				}
				// Expandable sgroups before this one are not counted; see sgroupIndex.
				sgroupIndex -= expandableCount;
			}
			
		}
		private void convertToReferences(Molecule molecule) {
			connectionAtoms = new MolAtom[connectionAtomIndices.length];
			for (int i=(connectionAtoms.length-1); 0 <= i; --i) {
				connectionAtoms[i] = molecule.getAtom(connectionAtomIndices[i]);
			}
			representedBonds = new MolBond[representedBondIndices.length];
			for (int i=(representedBonds.length-1); 0 <= i; --i) {
				representedBonds[i] = molecule.getBond( representedBondIndices[i]);
			}
		}
	}
}
