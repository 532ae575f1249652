package beldetia.enumeration;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * 	Utility methods for handling expandable r-groups.<br>
 * 	Includes methods for replacing r-groups, link nodes and repeating units by other molecules
 *	and sub-molecules.
 */
public class ExpansionUtil
{
	private static final String MARKED			   			 = "MARKED";
	private static final String ORIGINDEX			   		 = "ORIGINDEX";
	private static final String RGROUP_LIGAND_ORDER			 = "RGROUP_LIGAND_ORDER";	// 1/-1
	private static final String RGROUP_OUTERS		   		 = "RGROUP_OUTERS";			// MolAtom[2]
	private static final String LINKNODE_ALLBONDS		   	 = "LINKNODE_ALLBONDS";		// MolBond[]
	private static final String LINKNODE_OUTERBONDS			 = "LINKNODE_OUTERBONDS";	// MolBond[2]: old outer bonds corresponding to outer atoms
	private static final String LINKNODE_REPETITIONS	   	 = "LINKNODE_REPETITIONS";	// int[2]: min/max repetition values
	private static final String HELPER						 = "HELPER";				// non-empty --> helper atom

	/**	Array of bond type combinations */
	public static final int[][] BOND_TYPES;
	
	static
	{
		// Indexes that are not set explicitly get a single type equal to their own index.
		// BOND_TYPES[3], for example, becomes {3}.
		BOND_TYPES     = new int[16][];
		BOND_TYPES[0]  = new int[]{ 1, 2, 3 };
		BOND_TYPES[5]  = new int[]{ 1, 2 };
		BOND_TYPES[6]  = new int[]{ 4, 1 };
		BOND_TYPES[7]  = new int[]{ 4, 2 };
		
		for(int i=0; i<16; i++)
		{
			if(BOND_TYPES[i]==null)
			{
				BOND_TYPES[i] = new int[]{ i };
			}
		}
	}


	/**	Resets the marked tags on the union molecule and marks the selected atoms	 */
	public static void markUnionAtoms(Molecule mol, int[] indexes)
	{
		MoleculeGraph union = mol.getGraphUnion();
		for(int i=union.getAtomCount()-1; i>=0; i--)
		{
			// Every atom is reset to 0 first so that only the given indexes end up at -1.
			union.getAtom(i).setQProp(MARKED, 0);
		}
		for(int i=0; i<indexes.length; i++)
		{
			// Indexes refer to the graph union, not to mol alone.
			union.getAtom(indexes[i]).setQProp(MARKED, -1);
		}
	}


	/**	Marks the parameter atom	 */
	public static void markAtom(MolAtom atom)
	{
		atom.setQProp(MARKED, -1);
	}


	/**	Clears the marked tags on the atoms of the union molecule	 */
	public static void unmarkUnionAtoms(Molecule mol)
	{
		MoleculeGraph union = mol.getGraphUnion();
		for(int i=union.getAtomCount()-1; i>=0; i--)
		{
			union.getAtom(i).setQProp(MARKED, 0);
		}
	}


	/**	Tells if the parameter atom is marked (detached)	 */
	public static boolean isMarkedAtom(MolAtom atom)
	{
		return atom.getQPropAsInt(MARKED)==-1;
	}


	/**	Tells if the parameter sgroup contains only marked atoms	 */
	public static boolean isMarkedSgroup(Sgroup sgroup)
	{
		for(int j=sgroup.getAtomCount()-1; j>=0; j--)
		{
			if(!isMarkedAtom(sgroup.getAtom(j))) return false;
		}
		
		return true;
	}


	/**
	 *	Clones the parameter bond to replace atom1 and atom2.
	 */
	public static MolBond cloneBond(MolBond bond, MolAtom atom, MolAtom newAtom, MolAtom newOtherAtom)
	{
		// Keeps the bond's atom1/atom2 orientation, so newAtom takes the position that atom had.
		return bond.getAtom1() == atom ? bond.cloneBond(newAtom, newOtherAtom)
									   : bond.cloneBond(newOtherAtom, newAtom);
	}


	/** 
	 *	Counts the attachment points of the parameter r-group member.
	 */
	public static int countAttachments(Molecule rgroup)
	{
		int count = 0;
		
		for(int i=rgroup.getAtomCount()-1; i>=0; i--)
		{
			count += countAttachments(rgroup.getAtom(i));
		}

		return count;
	}


	public static int countAttachments(MolAtom atom)
	{
		if(atom.getAttach()==0) return 0;
		
		return countAttachments(atom, getContainingSuperatomSgroup(atom));
	}


	/** 
	 *	Counts the attachments of the parameter atom, reduced by its ligands outside the sgroup.
	 */
	private static int countAttachments(MolAtom atom, Sgroup sgroup)
	{
		// Attach type 3 stands for both attachment points at once, so it counts as 2.
		int count = atom.getAttach()==3 ? 2 : 1;
		
		// handling the "non-real" attachments as well

		if(sgroup==null) return count;		// "real" attachment, not in superatom

		// Inside a superatom, each ligand outside the sgroup already uses up one attachment. The
		// count stops at 0.
		for(int i=atom.getBondCount()-1; i>=0; i--)
		{
			if(	sgroup.hasAtom((MolAtom)(atom.getLigand(i))) ) continue;

			if(--count==0) break;
		}

		return count;
	}


	/**
	 *	Returns the nearest superatom sgroup containing the parameter atom.
	 */
	private static SuperatomSgroup getContainingSuperatomSgroup(MolAtom atom)
	{
		Sgroup sgroup;
		
		if(!(atom.getParent() instanceof Molecule))
		{
			return null;
		}
		
		Molecule mol = (Molecule)atom.getParent();
		
		// Walks up the parent sgroups to the nearest superatom, which may be an indirect ancestor.
		for(sgroup = mol.findSgroupOf(atom); sgroup!=null && !(sgroup instanceof SuperatomSgroup);
			sgroup = sgroup.getParentSgroup())
		{
		}

		return (sgroup instanceof SuperatomSgroup) ? (SuperatomSgroup)sgroup : null;
	}


	/**
	 *	Clears the attachment flags of the attachment atoms.
	 *	@return The converted attached atoms.
	 */
	public static MolAtom[] convertAttachments(Molecule rgroup)
	{
		MolAtom[] attachments = findAttachments(rgroup);
		for(MolAtom atom : attachments)
		{
			atom.setAttach(0);
		}
		
		return attachments;
	}


	/** 
	 *	Finds at most two attachment atoms of the parameter r-group member.
	 */
	public static MolAtom[] findAttachments(Molecule rgroup)
	{
		MolAtom	attach1 = null;
		MolAtom attach2 = null;

		for(int i=rgroup.getAtomCount()-1; i>=0; i--)
		{
			MolAtom atom 	 = rgroup.getAtom(i);
			int 	attachType = atom.getAttach();

			if(attachType==0) continue;		// "real" atom
			
			SuperatomSgroup sgroup = getContainingSuperatomSgroup(atom);
			int 			count  = countAttachments(atom, sgroup);
			
			// A count of 2 fills both slots with the same atom. A count of 1 prefers the slot
			// given by the attach type (1 or 2) and otherwise takes the first free slot. Any
			// further attachment atoms are ignored.
			switch(count)
			{
			  case 2:
				if(attach1==null) attach1 = atom;
				if(attach2==null) attach2 = atom;
				break;
			  case 1:
				if(attachType==1 && attach1==null)
				{
					attach1 = atom; break;
				}
				if(attachType==2 && attach2==null)
				{
					attach2 = atom; break;
				}
				if(attach1==null) { attach1 = atom; break; }
				if(attach2==null) { attach2 = atom; break; }
			}

			// updating the attachment flags of the superatom
			
			if(attach1==atom || attach2==atom)
			{
				if(sgroup==null) continue;
				
				MolAtom superAtom = sgroup.getSuperAtom();
				
				// The superatom gives up whichever attachment was taken by an inner atom. Type 3
				// drops to 2 or 1, or to 0 when the atom took both.
				switch(superAtom.getAttach())
				{
				  case 1:
				  case 2:
					superAtom.setAttach(0);
					break;
				  case 3:
					if(attach1==atom)
					{
						if(attach2==atom) superAtom.setAttach(0);
						else              superAtom.setAttach(2);
					}
					else
					{
						superAtom.setAttach(1);
					}
					break;
				} 								 
			}
		} 			
	
		// The array has 0, 1 or 2 entries. When only attach2 is found it goes to index 0.
		int n = 0;
		if(attach1 != null) n++;
		if(attach2 != null) n++;

		MolAtom[] attach = new MolAtom[n];
		
		n = 0;
		if(attach1 != null) attach[n++] = attach1;
		if(attach2 != null) attach[n]   = attach2;
		
		return attach;
	}


	/**
	 *	Returns atoms directly connected to the parameter atom.<br>
	 *	(For expanded r-groups and link-node repetitions.)<br>
	 *	NOTE: the order of the first two outer atoms is determined by the ligand order of the expandable
	 *	atom.
	 */
	public static MolAtom[] getOuterAtoms(Molecule mol, MolAtom atom)
	{
		int count = atom.getEdgeCount();
		
		if(count>0)
		{
			MolAtom outer0Atom = (MolAtom)(atom.getLigand(0));
			if(count>1)
			{
				MolAtom outer1Atom = (MolAtom)(atom.getLigand(1));
				MolAtom[] outerAtoms = new MolAtom[count];
				int ligandOrder = getRgroupLigandOrder(atom);
				
				// Multiplying by the ligand order (1 or -1) flips the index comparison. With order
				// 1, the ligand with the higher molecule index comes first; with -1, the lower one
				// does.
				if(ligandOrder*mol.indexOf(outer0Atom) < ligandOrder*mol.indexOf(outer1Atom))
				{
					outerAtoms[0] = outer1Atom;
					outerAtoms[1] = outer0Atom;
				}
				else
				{
					outerAtoms[0] = outer0Atom;
					outerAtoms[1] = outer1Atom;
				} 
				
				for(int i=2; i<count; i++)
				{
					outerAtoms[i] = (MolAtom)(atom.getLigand(i));
				}
				
				return outerAtoms;
			}
			
			return new MolAtom[]{ outer0Atom };
		}

		return new MolAtom[0];
	}


	/**
	 *	Creates aromatic bonds between atoms having the marker value 1.
	 */
	public static void aromatize(Molecule rgroup, String marker)
	{
		for(int i=rgroup.getAtomCount()-1; i>=0; i--)
		{
			MolAtom atom = rgroup.getAtom(i);		
			if(atom.getQPropAsInt(marker)==1)
			{
				for(int j=atom.getBondCount()-1; j>=0 ; j--)
				{
					MolBond bond = atom.getBond(j);
					MolAtom ligand = (MolAtom)atom.getLigand(j);
					if(ligand.getQPropAsInt(marker)==1)
					{
						bond.setType(4);	// aromatic
					}
				}
			}
		}
	}


	/**
	 *	Tells if at least one of the bonds of the parameter atom is aromatic.	 
	 */
	public static boolean hasAromaticBond(MolAtom atom)
	{
		for(int i=atom.getBondCount()-1; i>=0; i--)
		{
			if(atom.getBond(i).getType()==4) return true;
		}
		
		return false;
	}


	/**	Inserts an r-group member instead of a given atom.	 */
	public static void insertRgroupMember(	Molecule mol, MolAtom atom, Molecule rgroup, boolean transform, String marker)
		throws IllegalArgumentException
	{
		// throwing exception on multicenter sgroups containing an r-atom

		if(getMulticenterSgroups(mol, atom).length>0)
		{
			throw new IllegalArgumentException("R-atom in multicenter group: "+(mol.getGraphUnion().indexOf(atom)+1));
		}
		
		// converting attachments

		MolAtom[] innerAtoms = convertAttachments(rgroup);

		// storing the outer atoms and bonds and re-connecting them

		MolAtom[] outerAtoms = getOuterAtoms(mol, atom);
		MolBond[] linkBonds  = new MolBond[outerAtoms.length];
		
		for(int i=0; i<outerAtoms.length; i++)
		{
			linkBonds[i] = (MolBond)atom.getEdgeTo(outerAtoms[i]);
			// Outer atoms can be r-atoms or link nodes whose ligand bookkeeping breaks when their
			// bonds change, so it is saved here and rebuilt after reconnection.
			storeData(mol, outerAtoms[i]);
		}
		
		// The replaced atom is removed before the member is fused, but its coordinates are still
		// read for the transform.
		mol.removeNode(atom);
		insertRgroupMember(mol, atom, rgroup, innerAtoms, outerAtoms, linkBonds, transform, marker);
		
		for(int i=0; i<outerAtoms.length; i++)
		{
			restoreData(mol, outerAtoms[i]);
		}
	}


	/**	Inserts an r-group member instead of a given atom.	 */
	public static void insertRgroupMember(Molecule 		mol, 			MolAtom   atom,    Molecule rgroup,
										  MolAtom[] 	innerAtoms,		MolAtom[] outerAtoms,
										  MolBond[] 	linkBonds,
										  boolean   	transform,
										  String		marker)
		throws IllegalArgumentException
	{
		// supporting implicit right-hand side representation in single atom rgroups
		
		if(rgroup.getAtomCount()==1 && innerAtoms.length != outerAtoms.length)
		{
			innerAtoms = new MolAtom[outerAtoms.length];
			for(int i=0; i<innerAtoms.length; i++) innerAtoms[i] = rgroup.getAtom(0);
		}
	
		// checking consistency of attachments

		if(outerAtoms.length!=0)
		{
			if(innerAtoms.length==0)
			{
				throw new IllegalArgumentException("No R-group attachment point for atom: R"+atom.getRgroup());
			}

			if(innerAtoms.length!=outerAtoms.length)
			{
				throw new IllegalArgumentException("Inconsistent R-group attachment data for atom: R"+atom.getRgroup());
			}
		}
		else
		{
			innerAtoms = new MolAtom[0];
		}

		// detaching

		for(int i=rgroup.getAtomCount()-1; i>=0; i--)
		{
			rgroup.getAtom(i).setQProp(marker, -1);
		}

		// transforming r-group to fit parent molecule
		
		if(transform && innerAtoms.length!=0 && outerAtoms.length!=0)
		{
			transformRgroupMember(mol, atom, rgroup, innerAtoms, outerAtoms);
		}
					
		// fusing R-group

		mol.fuse(rgroup, false);

		// connecting outer atoms and fixing special cases

		for(int i=0; i<innerAtoms.length; i++)
		{
			// outerAtoms[i] replaces the old r-atom end, which keeps the original bond's
			// direction.
			MolBond newLinkBond = cloneBond(linkBonds[i], outerAtoms[i], outerAtoms[i], innerAtoms[i]);			
			mol.add(newLinkBond);
		}

		// When both attachments land on the same atom that has two or more aromatic bonds, one
		// implicit hydrogen is removed for the extra bond, never going below 0.
		if(innerAtoms.length >= 2 && innerAtoms[0].equals(innerAtoms[1]) && isSpecialAromatic(innerAtoms[0]))
		{
			innerAtoms[0].setImplicitHcount(Math.max(innerAtoms[0].getImplicitHcount()-1, 0));
		}

		for(int i=0; i<innerAtoms.length; i++)
		{
			// Atomic number 115 marks an r-atom here, which can itself link to further outer
			// atoms.
			if(innerAtoms[i].getAtno()==115)	// r-group can end before another r-group: "NR0R1"
			{
				fixRgroup(mol, innerAtoms[i], outerAtoms[i]);
			}
		}
	}


	private static boolean isSpecialAromatic(MolAtom atom)
	{
		int atno = atom.getAtno();
		int arom = 0;
		  
		if( atno==7 || atno==15 ||
			(atno==6 && atom.getCharge()==-1) )
		{
			for(int j=atom.getBondCount()-1; j>=0; j--)
			{
				if(atom.getBond(j).getType()==4) arom++;
			}
		}

		return arom>=2;
	}


	/**
	 *	Translates the r-group so that its first attachment atom takes the place of the replaced atom.
	 *	Fragments of further outer atoms that are not in the fragment of the first outer atom
	 *	are translated by the offset of the corresponding attachment atom.
	 */
	private static void transformRgroupMember(	Molecule 	mol,
												MolAtom  	atom, 
												Molecule 	rgroup, 
												MolAtom[]	innerAtoms,
												MolAtom[] 	outerAtoms)
	{
		// translation

		CTransform3D rgroupTransform = new CTransform3D();		
		// Moves the member so that its first attachment atom takes the place of the removed atom.
		rgroupTransform.setTranslation(	atom.getX() - innerAtoms[0].getX(),
										atom.getY() - innerAtoms[0].getY(),
										atom.getZ() - innerAtoms[0].getZ());

		rgroup.transform(rgroupTransform);

		// moving separate outer fragments

		if(outerAtoms.length>1)
		{
			int[] fragIds  = mol.getFragIds();
			int   fragId0  = fragIds[mol.indexOf(outerAtoms[0])];
			
			for(int i=1; i<outerAtoms.length; i++)
			{
				int fragId = fragIds[mol.indexOf(outerAtoms[i])];
				
				if(fragId!=fragId0)
				{
					SelectionMolecule	frag = new SelectionMolecule();
					mol.findFragById(fragId, frag);
					
					CTransform3D fragTransform = new CTransform3D();
					
					// Other outer fragments are moved by the offset of the matching attachment
					// atom from the removed atom, so they line up with the translated member.
					fragTransform.setTranslation(	innerAtoms[i].getX() - atom.getX(),
													innerAtoms[i].getY() - atom.getY(),
													innerAtoms[i].getZ() - atom.getZ());
					frag.transform(fragTransform);
				}
			}
		}
	}


	/**
	 *	Returns the ligand order of the parameter atom.
	 */
	public static int getRgroupLigandOrder(MolAtom atom)
	{
		return atom.getQPropAsInt(RGROUP_LIGAND_ORDER);
	}


	/**
	 *	Reverses the ligand order of the parameter atom (1 --&#062; -1, -1 --&#062; 1).	 
	 */
	public static void reverseRgroupLigandOrder(MolAtom atom)
	{
		int ord = atom.getQPropAsInt(RGROUP_LIGAND_ORDER);
		atom.setQProp(RGROUP_LIGAND_ORDER, -ord);
	}


	/** Fixes the ligand order for r-group ligands.	 */
	private static void fixRgroup(Molecule mol, MolAtom atom, MolAtom attach2)
		throws IllegalArgumentException
	{
		int count = atom.getEdgeCount();
		
		if(count>2)
		{
			throw new IllegalArgumentException("Too many attachment points for atom: R"+atom.getRgroup());
		}
		
		if(count==2)
		{
			MolAtom ligand = (MolAtom)atom.getLigand(0);
			if(ligand==attach2) ligand = (MolAtom)atom.getLigand(1);
			
			// After fusion the r-atom's second neighbour is new. If the attached outer atom now
			// has the lower index, the stored ligand order is reversed to keep its meaning.
			if(mol.indexOf(attach2)<mol.indexOf(ligand))
			{
				reverseRgroupLigandOrder(atom);
			}
		}		
	}
	
	
	/**
	 *	Updates the ligand order of the parameter r-group atom when a ligand is replaced.	 
	 */
	public static void storeRgroupLigandOrder(Molecule mol, MolAtom atom, MolAtom oldLigand, MolAtom newLigand)
	{
		MolAtom otherLigand = getOtherLigand(atom, oldLigand);
		
		int otherIndex = mol.indexOf(otherLigand);
		int oldIndex   = mol.indexOf(oldLigand);
		int newIndex   = mol.indexOf(newLigand);
		
		// The order flips only when the other ligand's index lies strictly between the old and new
		// index, because only then does their relative order change.
		if(	( otherIndex>oldIndex && otherIndex<newIndex ) ||
			( otherIndex<oldIndex && otherIndex>newIndex ) )
		{
			reverseRgroupLigandOrder(atom);
		}
	}
	
	
	public static MolBond[] getLinkBonds(Molecule mol, MolAtom atom)
	{		
		MolBond outer0Bond = atom.getBond(atom.getLinkNodeOuterAtom(0));
		MolBond outer1Bond = atom.getBond(atom.getLinkNodeOuterAtom(1));
		MolBond linkerBond = outer0Bond;
		
		// Of the two outer bonds, the one with the smaller type is used for the bonds that join
		// copies.
		if(linkerBond.getType()>outer1Bond.getType()) 
		{
			linkerBond = outer1Bond;
		}

		return new MolBond[]{ outer0Bond, outer1Bond, linkerBond };
	}


	/**
	 *	Inserts a repetition fragment for a link-node instead of the parameter link-node atom.
	 *	The link-node has to have two outer atoms.<br>
	 *  An exception is thrown if the repetition fragment is not well defined.
	 */
	public static void insertLinkPart(   Molecule mol,          MolAtom   atom, 
									  int repetitions)  throws IllegalArgumentException
	{
		insertLinkPart(mol, atom, repetitions, (SelectionMolecule)null);
	}


	/**
	 *	Inserts a repetition fragment for a link-node instead of the parameter link-node atom.
	 *	The link-node has to have two outer atoms.<br>
	 *  An exception is thrown if the repetition fragment is not well defined.
	 */
	public static void insertLinkPart(   Molecule mol,          MolAtom   atom, 
									  int repetitions,         boolean colored)  throws IllegalArgumentException
	{
		insertLinkPart(mol, atom, repetitions, (SelectionMolecule)null, colored);
	}


	/**
	 *	Inserts a repetition fragment for a link-node instead of the parameter link-node atom.
	 *	The link-node has to have two outer atoms.<br>
	 *	Adds all new atoms (including the original ones) to the output parameter
	 *  (if not null).<br>
	 *  An exception is thrown if the repetition fragment is not well defined.
	 */
	public static void insertLinkPart(Molecule mol, 	  MolAtom atom, 
									  int repetitions,   	SelectionMolecule outPart)  throws IllegalArgumentException
	{
		insertLinkPart(mol, atom, repetitions, outPart, false);
	}


	/**
	 *	Inserts a repetition fragment for a link-node instead of the parameter link-node atom.
	 *	The link-node has to have two outer atoms.<br>
	 *	Adds all new atoms (including the original ones) to the output parameter
	 *  (if not null).<br>
	 *  An exception is thrown if the repetition fragment is not well defined.
	 *  @param colored If true, the uncolored atoms of the link fragment get the set sequence
	 * 					of the link-node atom.
	 */
	public static void insertLinkPart(Molecule mol, 	  MolAtom atom, 
									  int    repetitions,   SelectionMolecule 	outPart, 
									  boolean colored)  throws IllegalArgumentException
	{

		// checking link-node r-group atoms

		if(mol instanceof RgMolecule && atom.getAtno()==115 && atom.getBondCount()!=2)
		{
			throw new IllegalArgumentException("Link-node r-group should have exactly 2 ligands for atom: R"+atom.getRgroup());
		}

		// storing outer atoms and bonds

		MolBond[] linkBonds = getLinkBonds(mol, atom);
		
		MolBond outer0Bond = linkBonds[0];
		MolBond outer1Bond = linkBonds[1];
		MolBond linkerBond = linkBonds[2];
		
		MolAtom outer0Atom = outer0Bond.getOtherAtom(atom);
		MolAtom outer1Atom = outer1Bond.getOtherAtom(atom);
				
		int index  = mol.indexOf(atom);
		int index0 = mol.indexOf(outer0Atom);
		int index1 = mol.indexOf(outer1Atom);

		// saving the (temporary) ligand order if "atom" is an r-group

		MolAtom[] rchain = (atom.getAtno()==115) ? new MolAtom[repetitions+2] : null;
		
		if(rchain!=null)
		{
			rchain[0] = outer0Atom;
			rchain[1] = atom;
			rchain[repetitions+1] = outer1Atom;
		}
		
		// removing outer atoms and bonds

		atom.setMaxRepetitions(1);	// we do not want this to be a link node any more

		storeData(mol, outer0Atom);
		storeData(mol, outer1Atom);
		
		mol.removeEdge(outer0Bond);
		mol.removeEdge(outer1Bond);

		// removing from multicenter groups

		Sgroup[] 	   sgroups   = getMulticenterSgroups(mol, atom);
		boolean[]      isInnerGroup = new boolean[sgroups.length];
		
		// The clone is made after the outer bonds are removed, so findFrag on it returns only the
		// link fragment that gets repeated.
		Molecule 	   molClone    = mol.cloneMolecule();
		MolAtom  	   atomClone   = molClone.getAtom(index);
		Sgroup[]       sgroupClones = getMulticenterSgroups(molClone, atomClone);
		
		for(int i=0; i<sgroups.length; i++)
		{
			sgroups[i].removeAtom(atom);
			sgroupClones[i].removeAtom(atomClone);
		}

		// checking inner fragment

		int[] fragIds = mol.getFragIds();
		
		int fragId  = fragIds[index];
		int fragId0 = fragIds[index0];
		int fragId1 = fragIds[index1];
		
		// The link fragment must come apart from both outer atoms once the two outer bonds are
		// removed. If it is still connected to either one, the repetition unit is ambiguous.
		if( fragId==fragId0 || fragId==fragId1 )
		{
			throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
		}

		// marking multicenter groups

		Molecule			  innerClone	= new Molecule();
		
		molClone.findFrag(index, innerClone);
		
		if(colored)
		{
			int color = atom.getSetSeq();
			
			for(int i=innerClone.getAtomCount()-1; i>=0; i--)
			{
				if(innerClone.getAtom(i).getSetSeq()==0)
					innerClone.getAtom(i).setSetSeq(color);
			}
			
			for(int i=innerClone.getBondCount()-1; i>=0; i--)
			{
				// 63 marks bonds as multicolour.
				innerClone.getBond(i).setSetSeq(63);	// multicolor
			}
			
			for(int i=innerClone.getSgroupCount()-1; i>=0; i--)
			{
				Sgroup sg = innerClone.getSgroup(i);
				if(sg instanceof SuperatomSgroup)
					((SuperatomSgroup)sg).getSuperAtom().setSetSeq(color);		
			}
		}
				
		boolean outerGroupExists = false;
		
		for(int i=0; i<sgroupClones.length; i++)
		{
			boolean isOuterGroup = false;
			
			for(int j=sgroupClones[i].getAtomCount()-1; j>=0; j--)
			{
				if(innerClone.indexOf(sgroupClones[i].getAtom(j))!=-1)
					isInnerGroup[i] = true;
				else
					isOuterGroup = true;
			}


			// Multicenter groups that span both the link fragment and outside atoms cannot be
			// copied consistently.
			if(isOuterGroup && isInnerGroup[i])
			{
				throw new IllegalArgumentException("Illegal multicenter sgroup: contains both link fragment atom and outer atom.");
			}
						
			if(!isInnerGroup[i]) outerGroupExists = true;
		}

		SelectionMolecule innerPart = null;
			
		if(outerGroupExists || outPart!=null)
		{
			innerPart = new SelectionMolecule();
			mol.findFrag(index, innerPart);
		}
	
		int 	linkIdxInInner = innerClone.indexOf(atomClone); 
		MolAtom nextToLink     = atom;
			
		for(int j=0; j<sgroups.length; j++)
		{
			sgroups[j].add(atom);
			sgroupClones[j].add(atomClone);
		}
				
		if(outPart!=null) outPart.fuse(innerPart, false);

		// first outer bond unchanged

		mol.add(outer0Bond);

		// fusing a clone fragment for each repetition and connect it with the previous one

		for(int i=1; i<repetitions; i++)
		{
			// The last repetition reuses innerClone itself and earlier ones use copies, so
			// innerClone is fused only once, at the end.
			Molecule newInner = (i<repetitions-1) ? innerClone.cloneMolecule() : innerClone;
			MolAtom newLink   = newInner.getAtom(linkIdxInInner);

			MolBond newLinkBond = linkerBond.cloneBond(newLink, nextToLink);
			
			// Clears the flag bits under mask 48 (values 16 and 32) on the new linker bond, so it
			// does not inherit them from the sample bond.
			newLinkBond.setFlags(0, MolBond.STEREO1_MASK);
			
			if(rchain!=null) rchain[i+1] = newLink;
			
			if(outPart!=null) outPart.fuse(newInner, false);
			
			mol.fuse(newInner, false);
			mol.add(newLinkBond);			
				
			// adding new link to outer sgroups
			
			for(int j=0; j<sgroups.length; j++)	if(!isInnerGroup[j]) sgroups[j].add(newLink);

			nextToLink = newLink;
		}

		MolBond newOuter1   = cloneBond(outer1Bond, outer1Atom, outer1Atom, nextToLink);

		mol.add(newOuter1);

		// fixing ligand order for rgroups
		
		if(rchain!=null)
		{
			// The chain must follow the same direction as the original two outer atoms. Each
			// inserted r-atom whose neighbours are now indexed the other way round gets its ligand
			// order reversed.
			boolean straight = index0<index1;
			
			for(int i=1; i<=repetitions; i++)
			{
				int newIndex0 = mol.indexOf(rchain[i-1]);
				int newIndex1 = mol.indexOf(rchain[i+1]);
				
				if( (straight && newIndex0>newIndex1) || (!straight && newIndex0<newIndex1) )
				{
					reverseRgroupLigandOrder(rchain[i]);
				}
			}
		}

		// restoring
		
		restoreData(mol, outer0Atom);
		restoreData(mol, outer1Atom);
	}


	/**
	 *	Returns the cross bonds of the parameter repeating unit.<br>
	 *	The first element is the list of cross bonds looking in the reverse (TAIL --&#062; HEAD)
	 *	direction, in the order of correspondence. The second element is the same for the HEAD --&#062; TAIL
	 *	direction.
	 */
	public static MolBond[][] getXBonds(RepeatingUnitSgroup repeatingUnit)
	{
		MolBond[] xbonds1 = null;
		MolBond[] xbonds2 = repeatingUnit.getBondCorrespondence();
		
		if(xbonds2==null)
		{
			MolBond[] bonds = repeatingUnit.findCrossingBonds();
			
			if(repeatingUnit.getConnectivity()==1)
			{
				// With connectivity 1 (when there is no bond correspondence), each direction uses
				// a single crossing bond, repeated in both slots.
				xbonds1 = new MolBond[]{ bonds[1], bonds[1] };
				xbonds2 = new MolBond[]{ bonds[0], bonds[0] };
			}
			else
			{
				xbonds1 = new MolBond[]{ bonds[0], bonds[1] };
				xbonds2 = new MolBond[]{ bonds[0], bonds[1] };
			}
		}
		else
		{
			MolBond[] headBonds = repeatingUnit.getHeadCrossingBonds();
			MolBond[] tailBonds = repeatingUnit.getTailCrossingBonds();

			// Pairs tail bonds to head bonds according to the correspondence, giving a 4-entry
			// ladder order.
			if(xbonds2[1]==headBonds[0])
				xbonds1 = new MolBond[]{ tailBonds[0], tailBonds[0], tailBonds[1], tailBonds[1] };
			else
			if(xbonds2[1]==headBonds[1])
				xbonds1 = new MolBond[]{ tailBonds[0], tailBonds[1], tailBonds[1], tailBonds[0] };
			else
			{
				xbonds1 = new MolBond[]{ xbonds2[0], xbonds2[1], xbonds2[2], xbonds2[3] };
			}		
		}

		return new MolBond[][]{ xbonds1, xbonds2 };	
	}


	/**
	 *	Inserts repetitions of the repeating unit to the owner molecule, connecting them in sequence.
	 */
	public static void insertRepeatingPart(Molecule owner, 	RepeatingUnitSgroup repeatingUnit, 
										   int 	   repetitions)
		throws IllegalArgumentException
	{
		insertRepeatingPart(owner, repeatingUnit, repetitions, null);
	}


	/**
	 *	Inserts repetitions of the repeating unit to the owner molecule, connecting them in sequence.<br>
	 *	If outPart is not null, the repeating part and its copies are fused on it.
	 */
	public static void insertRepeatingPart(Molecule owner, 	RepeatingUnitSgroup repeatingUnit, 
										   int 	   repetitions, SelectionMolecule outPart)
		throws IllegalArgumentException
	{
		// getting cross bonds with correct order

		MolBond[][] xbonds   = getXBonds(repeatingUnit);
		MolBond[]   xbonds1  = xbonds[0];
		MolBond[]   xbonds2  = xbonds[1];

		MoleculeGraph repeatingGraph = repeatingUnit.getSgroupGraph();
		MolAtom[]   xatoms1    = repeatingUnit.getCrossingAtoms(xbonds1);
		MolAtom[]   xatoms2	   = repeatingUnit.getCrossingAtoms(xbonds2);

		// removing sgroup

		owner.ungroupSgroup(repeatingUnit, 0);

		// inserting repeating parts

		insertRepeatingPart(owner,  repeatingGraph, 
							repetitions,  outPart,
							xbonds1, xatoms1,
							xbonds2, xatoms2);

	}


	/**
	 *	Inserts repetitions of the repeating graph fragment to the owner molecule,
	 *	connecting them in sequence.
	 *  @param xbonds1 The crossing bonds in tail --&#062; head direction
	 *  @param xatoms1 The crossing atoms of xbonds1
	 *  @param xbonds2 The crossing bonds in head --&#062; tail direction
	 *  @param xatoms2 The crossing atoms of xbonds2
	 *  @param outPart If not null, the new atoms are fused on it.
	 */
	public static void insertRepeatingPart(Molecule owner, 	   MoleculeGraph repeatingGraph, 
										   int 	      repetitions, SelectionMolecule outPart,
										   MolBond[]  xbonds1, MolAtom[] xatoms1,
										   MolBond[]  xbonds2, MolAtom[] xatoms2)
		throws IllegalArgumentException
	{
		// setting ORIGINDEX for old atoms

		for(int i=repeatingGraph.getAtomCount()-1; i>=0; i--)
		{
			repeatingGraph.getAtom(i).setQProp(ORIGINDEX, i);
		}

		// temporary variables for moving the repeating part

		int[] 	  	xindexes1 = null, xindexes2 = null;
		int[]	  	indexes   = new int[ repeatingGraph.getAtomCount() ];
		// Four crossing bonds make a ladder polymer with two parallel links.
		boolean   	ladder    = xbonds1.length==4;
		
		// storing data that should be restored
		
		ArrayList<MolAtom> inners = new ArrayList<MolAtom>();
		
		storeData(owner, xatoms2[0]);
		storeData(owner, xatoms1[1]);
		
		inners.add(xatoms2[0]);
		inners.add(xatoms1[1]);
		
		// terminal atoms on the ladders

		if(ladder)
		{
			storeData(owner, xatoms2[2]);
			storeData(owner, xatoms1[3]);

			inners.add(xatoms2[2]);
			inners.add(xatoms1[3]);
		}
		
		// removing bonds to outer atoms
		
		MolAtom outer1 = xbonds1[1].getOtherAtom(xatoms1[1]);
		
		storeData(owner, outer1);
		owner.removeEdge( xbonds1[1] );					// old outer bond
		
		MolAtom outer2 = null;
		
		if(ladder)
		{
			outer2 = xbonds1[3].getOtherAtom(xatoms1[3]);
			storeData(owner, outer2);
			owner.removeEdge(xbonds1[3]);					// old ladder outer
		}

		if(outPart != null) outPart.fuse(repeatingGraph, false);

		MoleculeGraph newGraph = null;
		boolean	asFirst = true;
		
		MolAtom link1 = xatoms1[1];
		MolAtom link2 = ladder ? xatoms1[3] : null;
		MolBond newLinkBond2 = null;
		int[] 	old2new = null;
		
		// Iterates downward so the last pass (i==0) closes the chain onto the stored outer atom;
		// the cloned copies are added in between, alternating their head/tail orientation via
		// asFirst.
		for(int i=repetitions-1; i>=0; i--)
		{
			MolAtom newLink1;
			
			if(i>0)
			{
				// cloning the repeating graph

				getAtomIndexes(indexes, repeatingGraph, owner);
				newGraph = new Molecule();

				// cloning from the root of an RgMolecule
				
				Molecule root = (owner instanceof RgMolecule) ? ((RgMolecule)owner).getRoot() : owner;
				
				// Copies from the root molecule so the indexes match its atom numbering.
				root.clonecopy(indexes, newGraph);
				
				// The index map is built once. Every copy has the same layout, so the indexes are
				// reused.
				if(xindexes1 == null)
				{
					old2new = new int[newGraph.getAtomCount()];
					for(int j=newGraph.getAtomCount()-1; j>=0; j--)
					{
						int index = newGraph.getAtom(j).getQPropAsInt(ORIGINDEX);
						old2new[index] = j;
					} 

					xindexes1 = getAtomIndexes(xatoms1, newGraph, old2new);
					xindexes2 = getAtomIndexes(xatoms2, newGraph, old2new);
				}

				newLink1 = asFirst ? newGraph.getAtom(xindexes1[0]) 
								   : newGraph.getAtom(xindexes2[0]);
			}
			else
			{
				newLink1 = outer1;
			}

			MolBond newLinkBond1Sample = asFirst ? xbonds1[1] : xbonds2[1];
			MolBond newLinkBond1       = newLinkBond1Sample.cloneBond(link1, newLink1);

			newLinkBond1.setFlags(0, MolBond.STEREO1_MASK);
			
			if(ladder)
			{
				MolAtom newLink2;
				
				if(i>0)
				{
					newLink2 = asFirst ? newGraph.getAtom(xindexes1[2]) : newGraph.getAtom(xindexes2[2]);

				}
				else
				{
					newLink2 = outer2;
				}

				MolBond newLinkBond2Sample = asFirst ? xbonds1[3] : xbonds2[3];		
				newLinkBond2 = newLinkBond2Sample.cloneBond(link2, newLink2);
				newLinkBond2.setFlags(0, MolBond.STEREO1_MASK);
			}

			if(i>0)
			{
				link1 = asFirst ? newGraph.getAtom(xindexes2[1]) 
							    : newGraph.getAtom(xindexes1[1]);
			
				link2 = ladder  ? ( asFirst ? newGraph.getAtom(xindexes2[3]) : newGraph.getAtom(xindexes1[3]) )
								: null;

				updateData( xatoms2[0],	repeatingGraph, newGraph.getAtom(xindexes2[0]), newGraph, old2new, inners);
				updateData( xatoms1[1],	repeatingGraph, newGraph.getAtom(xindexes1[1]), newGraph, old2new, inners);

				if(ladder)
				{
					updateData( xatoms2[2],	repeatingGraph, newGraph.getAtom(xindexes2[2]), newGraph, old2new, inners);
					updateData( xatoms1[3],	repeatingGraph, newGraph.getAtom(xindexes1[3]), newGraph, old2new, inners);
				}
				
				owner.fuse(newGraph, false);
	
				if(outPart != null)
					outPart.fuse(newGraph, false);
			}

			owner.add(newLinkBond1);

			if(ladder) owner.add(newLinkBond2);
			
			asFirst = !asFirst;	
		}

		for(MolAtom inner : inners)
		{
			restoreData(owner, inner);
		}

		restoreData(owner, outer1);

		if(outer2!=null) restoreData(owner, outer2);
	}
	
	
	/**
	 * 	Returns an array containing the indexes of atoms in the new graph which correspond
	 * 	to the array of old atoms, using their ORIGINDEX values.
	 */
	private static int[] getAtomIndexes(MolAtom[] atoms, MoleculeGraph graph, int[] old2new)
	{
		int[] indexes = new int[atoms.length];
		for(int i=0; i<atoms.length; i++)
		{
			int oind = atoms[i].getQPropAsInt(ORIGINDEX);
			indexes[i] = old2new[oind];
		}
		
		return indexes;
	}


	/**
	 *	Sets the elements of the parameter array to the corresponding (same index) indexes
	 *	of the graph in the parameter molecule.
	 */
	public static void getAtomIndexes(int[] indexes, MoleculeGraph graph, Molecule mol)
	{
		for(int i=graph.getAtomCount()-1; i>=0; i--)
		{
			indexes[i] = mol.indexOf( graph.getAtom(i) );
		}		
	}

	
	private static MolAtom getOtherLigand(MolAtom atom, MolAtom ligand)
	{
		MolAtom ligand0 = (MolAtom)atom.getLigand(0);
		
		return ligand0 != ligand ? ligand0 : (MolAtom)atom.getLigand(1);
	}


	/**
	 *	Constructs a helper atom with the given set sequence.
	 */
	public static MolAtom createHelperAtom(int set)
	{
		MolAtom helper = createHelperAtom();	
		helper.setSetSeq(set);		
		return helper;
	}


	/**
	 *	Constructs a helper atom.
	 */
	public static MolAtom createHelperAtom()
	{
		// Atomic number 112 is used for helper atoms, and only the HELPER property marks them.
		MolAtom helper = new MolAtom(112);
		helper.setQProp(HELPER, "true");
		
		return helper;
	}


	/**
	 *	Tells if the parameter atom is a helper atom.
	 */
	public static boolean isHelperAtom(MolAtom atom)
	{
		return atom.getQProp(HELPER) != null;
	}


	/**
	 *	Splits the parameter bond by inserting the parameter atom in between.	 
	 */
	public static void splitBond(Molecule mol, MolBond bond, MolAtom middle)
	{
		MolBond bond1 = cloneBond(bond, bond.getAtom1(), bond.getAtom1(), middle);
		MolBond bond2 = cloneBond(bond, bond.getAtom2(), bond.getAtom2(), middle);
		
		// Set sequences 1 and 2 label the two halves of the split bond.
		bond1.setSetSeq(1);
		bond2.setSetSeq(2);

		mol.removeEdge(bond);

		mol.add(bond1);
		mol.add(bond2);
	}


	/**
	 *	Stores the data that need to be changed later on the given atom.
	 */
	private static void storeData(Molecule mol, MolAtom atom)
	{
		// Only r-atoms with at least two neighbours keep outer-atom data, since the ligand order
		// compares two ligands.
		if(atom.getAtno()==115 && atom.getEdgeCount()>1)
		{
			atom.setQProp(RGROUP_OUTERS, getOuterAtoms(mol, atom));
		}

		if(atom.isLinkNode())
		{
			atom.setQProp(LINKNODE_ALLBONDS, getBonds(atom));

			atom.setQProp(LINKNODE_OUTERBONDS , new MolBond[]{ atom.getBond(atom.getLinkNodeOuterAtom(0)),
								     					       atom.getBond(atom.getLinkNodeOuterAtom(1)) });

			atom.setQProp(LINKNODE_REPETITIONS, new int[]{ atom.getMinRepetitions(), atom.getMaxRepetitions() });						     
		}
	}


	/**
	 *	Updates the original rgroup data from the old atom with the new one.
	 */
	private static void updateData(MolAtom oldAtom,  MoleculeGraph oldGraph, MolAtom newAtom, 
				   				   MoleculeGraph newGraph, int[] old2new,        ArrayList<MolAtom> atoms)
	{
		MolAtom[] oldOuters = (MolAtom[])oldAtom.getQProp(RGROUP_OUTERS);
		
		if(oldOuters != null)
		{
			// updating indices to the new molecule

			MolAtom[] newOuters = new MolAtom[oldOuters.length];
			
			for(int i=0; i<oldOuters.length; i++)
			{
				int outerIndex = oldOuters[i].getQPropAsInt(ORIGINDEX);
				// An outer atom without ORIGINDEX (-1) lies outside the repeating graph and maps
				// to null.
				newOuters[i]   = (outerIndex!=-1) ? newGraph.getAtom(old2new[outerIndex]) : null;
			}
			
			newAtom.setQProp(RGROUP_OUTERS, newOuters);
		}		
		
		MolBond[] oldBonds = (MolBond[])oldAtom.getQProp(LINKNODE_OUTERBONDS);

		if(oldBonds != null)
		{
			MolBond[] allOldBonds = (MolBond[])oldAtom.getQProp(LINKNODE_ALLBONDS);
			
			MolBond[] newBonds    = transformBondData(  oldBonds, oldGraph, newGraph, old2new );
			MolBond[] allNewBonds = transformBondData( allOldBonds, oldGraph, newGraph, old2new );

			newAtom.setQProp(LINKNODE_OUTERBONDS, newBonds);
			newAtom.setQProp(LINKNODE_ALLBONDS, allNewBonds);
		}
		
		newAtom.setQProp(LINKNODE_REPETITIONS, oldAtom.getQProp(LINKNODE_REPETITIONS));
		
		atoms.add(newAtom);
	}


	/**	The elements that have not been represented are set to null	 */
	private static MolBond[] transformBondData( MolBond[] oldBonds, MoleculeGraph oldGraph, MoleculeGraph newGraph,
									            int[] 			   old2new )
	{
		MolBond[] newBonds = new MolBond[oldBonds.length];
		
		for(int i=0; i<newBonds.length; i++)
		{
			int i1 = oldGraph.indexOf(oldBonds[i].getAtom1());
			
			// A bond with an end outside the old graph has no counterpart in the clone, so its
			// slot stays null.
			if(i1 == -1) continue;

			int i2 = oldGraph.indexOf(oldBonds[i].getAtom2());
			
			if(i2 == -1) continue;

			newBonds[i] = (MolBond)newGraph.getAtom(old2new[i1]).
					   getEdgeTo(newGraph.getAtom(old2new[i2]));
		}

		return newBonds;
	}

				  
	/** 
	 *	Restores the data as before storeData called on atom, with respect to the parent molecule.
	 */
	private static void restoreData(Molecule mol, MolAtom atom)
	{
		MolAtom[] oldOuters = (MolAtom[])atom.getQProp(RGROUP_OUTERS);
		if(oldOuters != null)
		{
			MolAtom[] newOuters = ExpansionUtil.getOuterAtoms(mol, atom);

			// if order of outer atoms has changed reverse its LIGAND ORDER!!!

			if( oldOuters[0]==newOuters[1] || oldOuters[1]==newOuters[0] )
				ExpansionUtil.reverseRgroupLigandOrder(atom);
		
			atom.setQProp(RGROUP_OUTERS, null);
		}
		

		MolBond[] oldBonds = (MolBond[])atom.getQProp(LINKNODE_OUTERBONDS);
		if(oldBonds != null)
		{
			MolBond[] allOldBonds = (MolBond[])atom.getQProp(LINKNODE_ALLBONDS);

			int newBondIndex = -1;
						
		    // setting the correct bonds
			
			atom.setLinkNodeOuterAtom(0, -1);
			atom.setLinkNodeOuterAtom(1, -1);

			for(int i=atom.getBondCount()-1; i>=0; i--)
			{
				MolBond bond = atom.getBond(i);
				
				// Reassigns the link-node outer indexes by bond identity, because bond positions
				// on the atom shift after edges are removed and re-added. A bond not in the stored
				// set is the newly created connection and fills whichever outer slot is still
				// unset.
				if(bond == oldBonds[0])
					atom.setLinkNodeOuterAtom(0, i);
				else
				if(bond == oldBonds[1])
					atom.setLinkNodeOuterAtom(1, i);
				else
				if(!containsBond(allOldBonds, bond))
					newBondIndex = i;
			}
			
			if(newBondIndex != -1)
			{				
				// set to the first one first
				
				if(atom.getLinkNodeOuterAtom(0) == -1)
					atom.setLinkNodeOuterAtom(0, newBondIndex);
				else
				if(atom.getLinkNodeOuterAtom(1) == -1)
					atom.setLinkNodeOuterAtom(1, newBondIndex);
			}
			
			int[] repetitions = (int[])atom.getQProp(LINKNODE_REPETITIONS);
			atom.setMinRepetitions(repetitions[0]);
			atom.setMaxRepetitions(repetitions[1]);

			atom.setQProp(LINKNODE_OUTERBONDS, null);
			atom.setQProp(LINKNODE_ALLBONDS, null);
			atom.setQProp(LINKNODE_REPETITIONS, null);
		}
	}
	

	private static boolean containsBond(MolBond[] bonds, MolBond bond)
	{
		for(int i=0; i<bonds.length; i++)
		{
			if(bond==bonds[i]) return true;
		}
		
		return false;
	}


	private static MolBond[] getBonds(MolAtom atom)
	{
		int      count = atom.getBondCount();
		MolBond []bonds= new MolBond[count];
		
		for(int i=0; i<count; i++)	bonds[i] = atom.getBond(i);
		
		return bonds;
	}


	/**
	 *	Removes r-group definitions that are not referenced from the molecule structure.
	 */
	public static Molecule fixRgroupDefs (RgMolecule rgmol)
	{
		if(rgmol.getRgroupCount()==0)
			return rgmol.getRoot();
			
		// finding all referenced rgroups

		IntVector r = new IntVector();
		
		for(int i=rgmol.getAtomCount()-1; i>=0; i--)
		{
			MolAtom atom = rgmol.getAtom(i);
			if(atom.getAtno()==115)
			{
				int rgindex = rgmol.findRgroupIndex(atom.getRgroup());

				if(rgindex!=-1 && !r.contains(rgindex))
				{
					r.addElement(rgindex);
				}
			}
		}
		
		// adding the referenced ones

		int size = r.size();		
		for(int i=0; i<size; i++)
		{
			// Reads the size before the loop so that recursive additions are not walked a second
			// time.
			addReferencedRgroupIndexes(r.elementAt(i), r, rgmol);
		}

		// creating structure

		RgMolecule mol = (RgMolecule)rgmol.newInstance();
		size = r.size();
		
		for(int i=0; i<size; i++)
		{
			int rgindex = r.elementAt(i);
			
			int rgid = rgmol.getRgroupId(rgindex);
			int count= rgmol.getRgroupMemberCount(rgindex); 
			
			for(int j=0; j<count; j++)
			{
				Molecule m = rgmol.getRgroupMember(rgindex, j);
				
				mol.addRgroup(rgid, m);
			}
		}				

		mol.fuse(rgmol.getRoot(), false);
					
		// The new RgMolecule holds only the referenced r-group definitions, so unreferenced ones
		// are dropped.
		return mol.getSimplifiedMolecule();
		
	}


	private static void addReferencedRgroupIndexes(int rgindex, IntVector r, RgMolecule rgmol)
	{		
		// recursively adding all the indexes of the r-groups referenced from the members of the r-group
		
		for(int i=rgmol.getRgroupMemberCount(rgindex)-1; i>=0; i--)
		{
			Molecule m = rgmol.getRgroupMember(rgindex, i);
			
			for(int j=m.getAtomCount()-1; j>=0; j--)
			{
				MolAtom atom = m.getAtom(j);
				if(atom.getAtno()==115)
				{
					int subindex = rgmol.findRgroupIndex(atom.getRgroup());
					if(subindex != -1)
					{
						// see if it is already in
					
						if(!r.contains(subindex))
						{						
							r.addElement(subindex);							
							addReferencedRgroupIndexes(subindex, r, rgmol);
						}
					}
				}	
			}
		}
	}


	public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol)
	{
		return getMulticenterSgroups(mol, null);
	}


	public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol, MolAtom atom)
	{
		ArrayList<MulticenterSgroup> sglist = new ArrayList<MulticenterSgroup>( mol.getSgroupCount() );
		
		for(int i=mol.getSgroupCount()-1; i>=0; i--)
		{
			Sgroup sg = mol.getSgroup(i);
			
			// Type 14 identifies a multicenter sgroup. A null atom means every multicenter sgroup
			// is returned.
			if(sg.getType()==14 &&	// multicenter
			   (atom==null || sg.hasAtom(atom) || ((MulticenterSgroup)sg).getCentralAtom()==atom) )
			{
				sglist.add((MulticenterSgroup)sg);
			}
		}
		
		MulticenterSgroup[] res = new MulticenterSgroup[sglist.size()];
		sglist.toArray(res);
		
		return res;
	}


}
