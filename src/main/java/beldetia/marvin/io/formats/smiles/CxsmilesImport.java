/*
 * Applies the block of extended features that follows a SMILES string to a molecule that has
 * already been built, covering stereo groups, wavy, up, down and coordinate bonds, fragment
 * grouping, cis/trans, radicals, lone pairs, multicenter groups, link nodes, attachment points,
 * data sgroups, aliases and coordinates. readExtendedFeatures runs a state machine over the
 * characters. Letters set a status code, and each run of digits after them is read as an index and
 * applied according to that status. For a reaction, text indices count reactants, agents, then
 * products, and the recalculate helpers map them onto the molecule's own order. exit then sets the
 * dimension and may recompute parity.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.IOException;

/**
 * Extends SmilesImport by reading the feature text after the SMILES; the parent calls
 * readExtendedFeatures with the position where that text starts.
 */
public class CxsmilesImport extends SmilesImport {

	/**
	 * Bit flags kept per bond in bondFlags, so that a bond listed under both c and t is recognised
	 * the second time it is seen.
	 */
	final static int FCXCIS=1;
	final static int FCXTRANS=2;

	/**
	 * Component codes passed to removeComponent and the count helpers; agents are 2 and products
	 * are 1, which differs from the reactant, agent, product order the text uses.
	 */
	final static int REACTANTS = 0;
	final static int AGENTS = 2;
	final static int PRODUCTS = 1;

	/**
	 * Returns the index where reading stopped: the '|', space or tab that ended the block, or the
	 * line length. The molecule is changed in place as each feature is read.
	 */
	@Override
	int readExtendedFeatures(int beginIndex, String line, Molecule m) throws IOException {

		boolean up_down_restored = false;
		int dim=0;
		// ac and bc are taken before any feature adds atoms or bonds, so the bounds checks below
		// accept only atoms from the SMILES. cac is the next free index for lone pair atoms added
		// by LP.
		int ac=m.getAtomCount();
		int bc=m.getBondCount();
		int cac=ac;
		// Indexed by the remapped bond index; sized from the bond count before any lone pair bonds
		// are added.
		int[] bondFlags = new int[bc];
		// Holds the stereo group type (1 for a, 2 for o, 3 for &) or, after AP_, the attachment
		// point digit.
		int grp=-1;
		int grpNr=-1;
		int radicalType=-1;
		// atoms whose radical the block gives; the others got theirs from their bracket
		java.util.Set<MolAtom> radicalAtoms = new java.util.HashSet<MolAtom>();

		MolAtom a,lp;
		MolBond b;

		MolAtom fromAtom=null;

		MulticenterSgroup msg=null;
		int bondType=0;

		int i=0,x=0;	//parsing index, numeric temp value

		String coordinative = null;

		Molecule moljoin=null;  
		Molecule mcsg_p = null;

		int removed=0;
		// text indices of the components removed so far
		java.util.List<Integer> removedIdx = new java.util.ArrayList<Integer>();

		/**
		* Determine the last possible character come in the line.
		*/
		int last = line.length(); 
		//=====================================================

		/**
		 * -1 - no feature
		 * 1 - stereo group number
		 * 2 - stereo group atom index
		 * 3 - wiggly bond start atom, 4-wiggly bond index, 27 - UP bond start atom, 28 - UP bond index, 29 - DOWN bond start atom, 30 - DOWN bond index
		 * 5 - fragment group, 6 - more fragment groups
		 * 7 - CIS bond feature, 8 - TRANS bond feature, 9 - UNKNOWN bond feature
		 * 10 - front atom, 11 - rear atom (wedge), 12 - radicals
		 * 13 - radical atom index
		 * 14 - lone pair
		 * 15 - multicenter start atom, 16 - multicenter ligands
		 * 17 - special (coordinate) bond start atom, 18 - special bond index
		 * 19 - link node atom, 20-21 - link node minimum-maximum repetitions
		 * 22 - link node first outer atom, 23 - link node second outer atom
		 * 24 - implicit lone pair atom, 25 - implicit lone pair value, 26 - attachment point
		 */
		int status=-1;

		// Null when the molecule is neither a reaction nor an Rgroup molecule with a reaction
		// root. All six counts are then 0, so both recalculate helpers return the index unchanged.
		RxnMolecule rxn = getRxnMolecule(m);

		int nR=getComponentNodeCount(rxn,REACTANTS),
			nA=getComponentNodeCount(rxn,AGENTS),
			nP=getComponentNodeCount(rxn,PRODUCTS);

		int eR=getComponentEdgeCount(rxn,REACTANTS),
			eA=getComponentEdgeCount(rxn,AGENTS),
			eP=getComponentEdgeCount(rxn,PRODUCTS);

		// Each feature letter only sets status and continues; the digits that follow do the work,
		// and ',' or ':' between them leave status as it is (except in fragment groups).
		for (i = beginIndex; i < last; i++) {
			x = 0;
			char c, nextc;
			c = line.charAt(i);
			if (c == 'r') {
				m.setAbsStereo(false);
				continue;
			} else if (c == 'a') {
				grp = 1;
				status = 2;
				continue;
			} else if (c == 'o') {
				grp = 2;
				status = 1;
				continue;
			} else if (c == '&') {
				grp = 3;
				status = 1;
				continue;
			} else if (c == 'w') {
				up_down_restored = true;
				if (i + 2 < last) {
					if (line.charAt(i + 1) == 'U') {
						status = 27;
						i += 2;
					} else if (line.charAt(i + 1) == 'D') {
						status = 29;
						i += 2;
					} else {
						status = 3;
					}
				}
				continue;
			} else if (c == 'f') {
				status = 5;
				continue;
			} else if (c == 'c') {
				status = 7;
				continue;
			} else if (c == 't') {
				status = 8;
				continue;
			} else if (c == 'u') {
				status = 9;
				continue;
			} else if (c == '@') {
				// A second '@' straight after the first selects rear atoms, so "@@:3" sets status
				// 11 on atom 3 and "@:1" sets status 10 on atom 1.
				status = i > 0 && line.charAt(i - 1) == '@' ? 11 : 10;
				continue;
			} else if (c == '^') {
				status = 12;
				continue;
			} else if (c == 'L') {
				// "LP" starts a lone pair list and "LN" a link node list; the second letter is
				// consumed here.
				nextc = line.charAt(i + 1);
				if (nextc == 'P') {
					status = 14;
					i++;
				} else if (nextc == 'N') {
					status = 19;
					i++;
				}
				continue;
			} else if (c == 'l') {
				nextc = line.charAt(i + 1);
				if (nextc == 'p') {
					status = 24;
					i++;
				}
				continue;
			} else if (c == 'm') {
				status = 15;
				continue;
			} else if (c == 'C') {
				// Consumes as many following characters as match the rest of "COORDINATE", so both
				// a bare C and the full word give coordinate bonds of type 9.
				status = 17;
				bondType = 9;
				coordinative = "COORDINATE";
				int j = 1;
				do {
					if (j >= coordinative.length()) 
						break;
					c = line.charAt(i + 1);
					if (c == coordinative.charAt(j)) {
						i++; j++; continue;
					}
					break;
				} while (true);
				continue;
			} else if (c == 'S') {
				status = -1; //default for next digits
				// The three characters after S must be "gD:". A data sgroup is read only when a
				// digit follows. After readDataSgroup returns, i-- lets the loop's increment land
				// back on the character where that method stopped.
				if (last > i + 3) {
					//check if next 3 chars are "gD:"
					char c1 = line.charAt(++i);
					char c2 = line.charAt(++i);
					char c3 = line.charAt(++i);
					if ((c1 == 'g') && (c2 == 'D') && (c3 == ':')) {
						i++;
						c = line.charAt(i);
						if (c >= '0' && c <= '9') {
							i = readDataSgroup(line,i,m,nR,nP,nA);
							c = line.charAt(i);
						}
						i--;
					} else {
						throw new MolFormatException("Invalid string representation in DataSgroup");
					}
				} else {
					throw new MolFormatException("Invalid string representation in DataSgroup");
				}
				continue;
			} else if (c == 'A') {
				// Only one digit after "AP_" is read into grp; the atom indices that follow are
				// handled by status 26.
				if (last > i + 3) {
					//check if next 3 chars are "P_" followed by a digit
					char c1 = line.charAt(++i);
					char c2 = line.charAt(++i);
					char c3 = line.charAt(++i);
					if ((c1 == 'P') && (c2 == '_') && c3 >= '0' && c3 <= '9') {
						grp = c3 - '0';
						status = 26; //attachment point feature
					}
				} else {
					throw new MolFormatException("Invalid string representation in Attachment Point");
				}
				continue;
			}
			
			/**
			 * Atom and bond indices are read 
			 */
			// read index
			if (c >= '0' && c <= '9') {
				// next characters are digits -> these numbers are the index of the atom or bond
				for (; i < last; i++) {
					c = line.charAt(i);
					if (c < '0' || c > '9') {
						i--; /* last character is not included into this field,
								it tells what to do next*/
						break;
					}
					x = x * 10 + c - '0';
				}
				// For "o1:2,3", the 1 becomes grpNr here. Atoms 2 and 3 then each get type 2 and
				// number 1, because status stays 2 until another letter arrives.
				if (status == 1) {
					// group atom group label feature coming: group atom 
					// index follows the label
					grpNr = x;
					status = 2;
					continue;
				} else if (status == 2) {
					// group atom group index
					x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					a = m.getAtom(x);
					if (a != null) {
						a.setStereoGroupType(grp);
						if (grp != 1) {
							a.setStereoGroupNumber(grpNr);
						}
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set atom "+x+" to group"+grpNr+". The atom doesn't exist.");
					}
					continue;
				} else if (status == 3) {
					//wiggly bond: set the wiggly bond dependence
					x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					fromAtom = m.getAtom(x);
					status = 4;
					continue;
				} else if (status == 4) {
					x = recalculateBondIndexIfReaction(x,eR,eP,eA);
					b=m.getBond(x);
					if (b != null && fromAtom != null) {
						b.setFlags(MolBond.WAVY,MolBond.STEREO1_MASK);
						if (b.getNode1()!=fromAtom) {
							b.swap();
						}
						fromAtom.setFlags(PARITY_EITHER,PARITY_EITHER);
						status=3;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set wiggly bond "+x+". The bond, or the from atom "+"doesn't exist.");
					}
					continue;
				} else if (status == 27) {
					x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					fromAtom = m.getAtom(x);
					status = 28;
					continue;
				} else if (status == 28) {
					x = recalculateBondIndexIfReaction(x,eR,eP,eA);
					b=m.getBond(x);
					if (b != null && fromAtom != null) {
						if (b.getNode1()!=fromAtom) {
							b.swap();
						}
						b.setFlags(MolBond.UP,MolBond.STEREO1_MASK);
						status=27;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set UP bond "+x+". The bond, or the from atom "+"doesn't exist.");
					}
					continue;
				} else if (status == 29) {
					x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					fromAtom = m.getAtom(x);
					status = 30;
					continue;
				} else if (status == 30) {
					x = recalculateBondIndexIfReaction(x,eR,eP,eA);
					b=m.getBond(x);
					if (b != null && fromAtom != null) {
						if (b.getNode1()!=fromAtom) {
							b.swap();
						}
						b.setFlags(MolBond.DOWN,MolBond.STEREO1_MASK);
						status=29;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set DOWN bond "+x+". The bond, or the from atom "+"doesn't exist.");
					}
					continue;
				} else if (status == 5) {
					// The first index of a fragment group names the component that stays; the
					// following indices are removed and fused into it. Without a reaction, break
					// ends the whole block.
					if (rxn != null) {
						// connected fragment group start atom
						x = shiftFragmentIndex(x, removedIdx);
						moljoin = getFragment(rxn,x,false);
						status = 6;
						continue;
					} else {
						break;
					}
				} else if (status == 6) {
					// fx keeps the text index, because later indices must be shifted by components
					// removed before them. With "f:0.2,1.3", component 2 is fused into 0; the ','
					// returns to status 5; 1 stays 1; and 3 is shifted to 2 because text index 2
					// is gone.
					int fx = x;
					x = shiftFragmentIndex(x, removedIdx);
					Molecule mol = getFragment(rxn,x,true);
					moljoin.fuse(mol);
					removedIdx.add(fx);
					removed++;
					continue;
                } else if (status == 7) {
					// Takes the lowest-index neighbour of each bond end other than the bond
					// partner, and passes CIS for that pair of atoms to transformCT. An end with
					// no other neighbour throws. Out-of-range bonds are skipped silently.
					x = recalculateBondIndexIfReaction(x,eR,eP,eA);
					b = m.getBond(x);
					if (b != null) {
						int ct=0;
						// A bond already marked by t gets the fixed value 192 instead of a
						// computed one. Its bit is still OR-ed in so both marks are kept.
						if (bondFlags[x] != FCXTRANS) { //not ambiguous
							int[][] ctab = m.getCtab();
							int idx2=m.indexOf(b.getAtom1());
							int idx3=m.indexOf(b.getAtom2());
							int idx1 = Integer.MAX_VALUE;
							int[] an = ctab[idx2];
							for(int j=0;j<an.length;j++) {
								int idx = an[j];
								if (idx!=idx3 && idx<idx1) idx1=idx;
							}
							if (idx1 == Integer.MAX_VALUE) {
								throw new MolFormatException("CIS bond cannot be set for bond " + x+ " between atoms "+(m.indexOf(b.getAtom1())+1)+","+(m.indexOf(b.getAtom2())+1));
							}
							int idx4 = Integer.MAX_VALUE;
							an = ctab[idx3];
							for(int j=0;j<an.length;j++) {
								int idx = an[j];
								if (idx!=idx2 && idx<idx4) idx4=idx;
							}
							if (idx4 == Integer.MAX_VALUE) {
								throw new MolFormatException("CIS bond cannot be set for bond " + x+ " between atoms "+(m.indexOf(b.getAtom1())+1)+","+(m.indexOf(b.getAtom2())+1));
							}
							ct = CIS;
							a = m.getAtom(idx1);
							MolAtom a4 = m.getAtom(idx4);
							ct = b.transformCT(a,a4,ct);
						} else { 
							ct = 192;
						}
						bondFlags[x] |= FCXCIS;
						b.setFlags(ct,CTUMASK);
					}
					continue;
                } else if (status == 8) {
					// Mirror of the cis case with TRANS; a bond already marked by c gets 192.
					x = recalculateBondIndexIfReaction(x,eR,eP,eA);
					b = m.getBond(x);
					if (b != null) {
						int ct=0;
						if (bondFlags[x] != FCXCIS) { //not ambiguous
							int[][] ctab = m.getCtab();
							int idx2=m.indexOf(b.getAtom1());
							int idx3=m.indexOf(b.getAtom2());
							int[] an = ctab[idx2];
							int idx1 = Integer.MAX_VALUE;
							for(int j=0;j<an.length;j++) {
								int idx = an[j];
								if (idx!=idx3 && idx<idx1) idx1=idx;
							}
							if (idx1 == Integer.MAX_VALUE) {
								throw new MolFormatException("TRANS bond cannot be set for bond "+x+ " between atoms "+(m.indexOf(b.getAtom1())+1)+","+(m.indexOf(b.getAtom2())+1));
							}
							an = ctab[idx3];
							int idx4 = Integer.MAX_VALUE;
							for(int j=0;j<an.length;j++) {
								int idx = an[j];
								if (idx!=idx2 && idx<idx4) idx4=idx;
							}
							if (idx4 == Integer.MAX_VALUE) {
								throw new MolFormatException("TRANS bond cannot be set for bond " + x+ " between atoms "+(m.indexOf(b.getAtom1())+1)+","+(m.indexOf(b.getAtom2())+1));
							}
							ct = TRANS;
							a = m.getAtom(idx1);
							MolAtom a4 = m.getAtom(idx4);
							ct = b.transformCT(a,a4,ct);
						} else { 
							ct = 192;
						}
						bondFlags[x] |= FCXTRANS;
						b.setFlags(ct,CTUMASK);
					}
					continue;
                } else if (status == 9) {
					// Adds the unspecified bit to the bond's current flags rather than replacing
					// them.
					x = recalculateBondIndexIfReaction(x,eR,eP,eA);
					b = m.getBond(x);
					if (b != null) {
						b.setFlags(b.getFlags()|CTUNSPEC,CTUMASK);
					}
					continue;
                } else if (status == 10) {
					x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					a = m.getAtom(x);
					if (a != null) {
						a.setFlags(PARITY_ODD, PARITY_EITHER);
					}
					continue;
                } else if (status == 11) {
					x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					a = m.getAtom(x);
					if (a != null) {
						a.setFlags(PARITY_EVEN, PARITY_EITHER);
					}
					continue;
                } else if (status == 12) {
					// Maps the radical code that follows ^ onto the value stored in the atom, e.g.
					// ^3 stores 6. Codes outside 1 to 5 throw. The atom indices that follow are
					// then read under status 13.
					radicalType = (x==1 ? 1 : x==2 ? 2 : x==3 ? 6 : x==4 ? 10 : x==5 ? 3 : 0);
					if (radicalType == 0) {
						throw new MolFormatException("Radical type not supported.");
					}
					status = 13;
					continue;
                } else if (status == 13) {
					x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					a = m.getAtom(x);
					if (a != null) {
						a.setRadical(radicalType);
						// Recorded so that a later attachment point does not lower a radical that
						// this block gave explicitly.
						radicalAtoms.add(a);
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set atom "+x+" to radical"+radicalType+". The atom doesn't exist.");
					}
					continue;
                } else if (status == 14) {
					// The range check uses the text index before remapping. Each entry adds an
					// atom from reuseAtom(111, cac) and a single bond from the listed atom to it,
					// so repeating an index adds more lone pair atoms.
					if (x >= 0 && x < ac) {
						x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
						a = m.getAtom(x); 
						lp = m.reuseAtom(111,cac++);
						b = new MolBond(a, lp, 1);
						m.add(b);
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set the lone pair to the atom "+x);
					}
					continue;
                } else if (status == 15) {
					if (x >= 0 && x < ac) {
						x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
						a = m.getAtom(x);
						// The central atom's number is changed to 118, and a new multicenter
						// sgroup is created in the atom's parent molecule.
						a.setAtno(118);
						mcsg_p = (Molecule)a.getParent();
						msg = new MulticenterSgroup(mcsg_p);
						msg.setCentralAtom(a);
						status = 16;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set MULTICENTER atom "+x);
					}
					continue;
                } else if (status == 16) {
	                // c still holds the character that ended the digits. A ',' after a ligand
	                // sends the next index back to status 15 to start a new group, while the
	                // current ligand is still added. So "m:0:1.2,5:6" gives 0 with 1 and 2, and 5
	                // with 6.
	                if (c==',') {
		                status = 15;
	                }
					if (x >= 0 && x < ac) {
						x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
						a=m.getAtom(x);
						mcsg_p.setSgroupParent(a,msg,true);
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set MULTICENTER atom "+x);
					}
					continue;
                } else if (status == 17) {
					if (x>=0 && x<ac) {
						x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
						fromAtom = m.getAtom(x);
						status = 18;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set special bond to atom "+x);
					}
					continue;
                } else if (status == 18) {
					// Sets the bond to the coordinate type read at C and orients it so that its
					// first node is the start atom. It then returns to status 17 for the next
					// pair.
					x = recalculateBondIndexIfReaction(x,eR,eP,eA);
					b=m.getBond(x);
					if (b != null && fromAtom != null) {
						b.setType(bondType);
						if (b.getNode1()!=fromAtom) {
							b.swap();
						}
						status=17;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set special bond "+x);
					}
					continue;
                } else if (status == 19) {
					if (x>=0 && x<ac) {
						x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
						fromAtom = m.getAtom(x);
						status = 20;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set Link Node "+x);
					}
					continue;
                } else if (status == 20) {
					// Link node entries are atom, minimum, maximum, then optionally two outer
					// atoms. This stores the minimum.
					if (x>=0) {
						fromAtom.setMinRepetitions(x);
						status = 21;
					} else {
						throw new MolFormatException("Extended Feature import error.\nLink Node minimum repetition "+x);
					}
					continue;
                } else if (status == 21) {
					if (x>=0) {
						fromAtom.setMaxRepetitions(x);
						// Without a following '.', the outer atoms default to ligand positions 0
						// and 1. With '.', the next two indices name them, and status 22 and 23
						// turn each into a ligand index of the link node.
						if (line.charAt(i+1) != '.') {
							fromAtom.setLinkNodeOuterAtom(0,0);
							fromAtom.setLinkNodeOuterAtom(1,1);
							status = 19;
						} else {
							status = 22;
						}
					} else {
						throw new MolFormatException("Extended Feature import error.\nLink Node maximum repetition "+x);
					}
					continue;
                } else if (status == 22) {
					if (x>=0) {
						// Here the index goes to getNode without reaction remapping, unlike most
						// other branches.
						int lidx = fromAtom.getLigandIndex(m.getNode(x));
						fromAtom.setLinkNodeOuterAtom(0,lidx);
					}
					status = 23;
					continue;
                } else if (status == 23) {
					if (x>=0) {
						int lidx = fromAtom.getLigandIndex(m.getNode(x));
						fromAtom.setLinkNodeOuterAtom(1,lidx);
					}
					status = 19;
					continue;
                } else if (status == 24) {
					// The implicit lone pair list alternates atom and count, and neither is
					// remapped. A count of zero or less throws.
					if (x >= 0 && x < ac) {
						fromAtom = m.getAtom(x);
						status = 25;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set implicit lone pair to the atom "+x);
					}
					continue;
                } else if (status == 25) {
					if (x > 0) {
						fromAtom.setElectronProp(x);
						status = 24;
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set implicit lone pair value to "+x);
					}
					continue;
                } else if (status == 26) {
					// The radical is lowered only if it is 1 to 3 and was not set by ^ in this
					// block. A value of 3 in grp lowers it by 2 and others by 1, never below 0, so
					// radical 2 becomes 1 with AP_1 and 0 with AP_3.
					if (x >= 0 && x < ac) {
						x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
						a = m.getAtom(x); 
						a.setAttach(grp);
						// the attachment point takes a valence that the bracket left free
						if (!radicalAtoms.contains(a) && a.getRadical() > 0 && a.getRadical() <= 3) {
							a.setRadical(Math.max(0, a.getRadical() - (grp == 3 ? 2 : 1)));
						}
					} else {
						throw new MolFormatException("Extended Feature import error.\nCould not set attachment point to "+x);
					}
					continue;
                }
				// Digits read while status is -1, or any code without a branch, are skipped.
				continue;
			}
			
			if (c == '$') {
				boolean value = false;
				// "$_AV:" marks a list of values stored as extra labels; a plain '$' starts a list
				// of aliases.
				if (i + 4 < last && line.charAt(i + 1) == '_' && line.charAt(i + 2) == 'A' && line.charAt(i + 3) == 'V' && line.charAt(i + 4) == ':') {
					value = true;
					i += 4;
				}
				x = 0;
				//atom aliases or values started
				for (i++; i < last; i++) {
					c = line.charAt(i);
					if (c == ';') {
						x++;
						continue;
					} else if (c == '$') {
					    break;
					} else if (c == ',') {
					    break;
					} else if (c == '|' || c == ' ' || c == '\t' ) {
						//end of feature string
						exit(m,dim,up_down_restored);
						return i;
					}
					int aliasStart = i;
					for(;i < last && c != '$' && c != ';';i++, c = line.charAt(i)) {
					}
					String alias = line.substring(aliasStart,i);
					int l = alias.length();
					int xr = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					a = m.getAtom(xr);
					// An alias ending in "_p" changes the atom number to 117 and keeps the text
					// before the suffix. "_R" followed by digits turns an atom numbered 112, or
					// one with that exact query string, into R-group atom 115 with the number
					// read, e.g. "_R12" gives 12.
					if (value == false && alias.charAt(l-1)=='p' && alias.charAt(l-2)=='_') {
						a.setAtno(117);
						a.setAliasstr(alias.substring(0,l-2));
					} else if (value == false && alias.charAt(0)=='_' && alias.charAt(1)=='R') {
						int rgidx = 0;
						for(int z=2;z<l;z++) {
							char n=alias.charAt(z);
							if (n>'9' || n<'0') {
								break;
							}
							rgidx = rgidx*10 + (n-'0');
						}
						if (a.getAtno() == 112 || "[$([#1,*])]".equals(a.getQuerystr())) {
							a.setQuerystr(null);
							a.setAtno(115);
							a.setRgroup(rgidx);
						}
					} else if (value) {
						a.setExtraLabel(alias);
					} else {
						a.setAliasstr(alias);
					}
					// Steps back onto the ';' or '$' that ended the entry, so the next pass counts
					// it or closes the list.
					i -= 1;
				}
				continue;
			}
			if (c == '(' ) {
				x = 0;
				//atom coordinates started
				i++;
				// Entries are separated by ';' and the list ends at ')'; an empty entry puts that
				// atom at the origin.
				while (i < last) {
					c = line.charAt(i);
					if (c == ';') {
						x++;
						i++;
						continue;
					} else if (c == ')') {
					    break;
					} else if (c == '|' || c == ' ' || c == '\t' ) {
						//end of feature string
						exit(m,dim,up_down_restored);
						return i;
					}
					int coordStart = i;
					for(;i < last && c != ')' && c != ';';i++, c = line.charAt(i)) {
					}
					String coords = line.substring(coordStart,i);
					int l = coords.length();
					int xr = recalculateAtomIndexIfReaction(x,nR,nP,nA);
					a = m.getAtom(xr);
					if (l==0) {
						a.setXYZ(0,0,0);
						continue;
					}
					double[] val = new double[3];
					int j;
					int cStart = coordStart;
					int n = 0;
					// Values are split at the first two commas, and the text after the second
					// comma is read as the third value. An empty value reads as 0.
					for(j=coordStart;j<i;j++) {
						c = line.charAt(j);
						if (n < 2 && c==',') {
							String coord = line.substring(cStart,j);
							val[n++] = (coord.length()==0 ? 0 : Double.valueOf(coord).doubleValue());
							cStart = j+1;
						} else if (n == 2) {
							String coord = line.substring(cStart,i);
							val[n++] = (coord.length()==0 ? 0 : Double.valueOf(coord).doubleValue());
						}
					}
					/**
					 * Setting atom coordinates
					 */
					a.setXYZ(val[0],val[1],val[2]);
					// dim starts at 0 and only rises. A non-zero z makes it 3, and a non-zero y
					// makes it 2 only while no z has been seen. An atom at (1,0,0) leaves dim at
					// 0.
					if (dim == 0) {
						if (val[2] != 0) { 
							dim = 3;
							continue;
						}
						if (val[1] != 0) { 
							dim = 2;
						}
					} else if (dim == 2) {
						if (val[2] != 0) { 
							dim = 3;
						}
					}
				}
				// Called only when coordinates gave a dimension, so a reaction with only zero y
				// and z values gets no arrow set.
				if (dim > 0 && rxn != null) {
					rxn.setReactionArrow();
				}
				continue;
			}
			if (c == '|' || c == ' ' || c == '\t') {
				break;
			} else if (c == ',' || c == ':') {
				// In a fragment group, ',' starts the next group, so the next index is again a
				// component that stays.
				status = status == 6 ? 5 : status;
				continue;
			} else if(c == '.') {
				continue;
			} else {
				throw new MolFormatException(c + ": unknown BeldeTia Extended " + "SMILES feature");
			}
		}
		// Reached when the loop ends or a break leaves it; the early returns inside the alias and
		// coordinate lists call exit themselves.
		exit(m, dim, up_down_restored);
		///end of reading features
		return i;
	}

	/**
	 * x counts reactants, then agents, then products, using the current component counts. With
	 * remove set, the component is taken out of the reaction and returned.
	 */
	static final Molecule getFragment(RxnMolecule rxn, int x, boolean remove) {
		Molecule mol = null;
		int r=rxn.getReactantCount();
		int a=rxn.getAgentCount();
		if (x<r) {
			if (remove) {
				mol = rxn.removeComponent(REACTANTS,x);
			} else {
				mol = rxn.getReactant(x);
			}
		} else if (x<r+a) {
			if (remove) {
				mol = rxn.removeComponent(AGENTS,x-r);
			} else {
				mol = rxn.getAgent(x-r);
			}
		} else {
			if (remove) {
				mol = rxn.removeComponent(PRODUCTS,x-r-a);
			} else {
				mol = rxn.getProduct(x-r-a);
			}
		}
		return mol;
	}

	/**
	 * Converts a text component index to the current one, counting only removed components
	 * that came before it.
	 */
	private static int shiftFragmentIndex(int x, java.util.List<Integer> removedIdx) {
		// For removedIdx [1,4] and x = 3, one earlier removal gives 2.
		int s = 0;
		for (int r : removedIdx) {
			if (r < x) {
				s++;
			}
		}
		return x - s;
	}
	/**
	 * Sets the dimension, and  -in case of 2D coordinates and no up or down bond- the parity.
	 * @param m Molecule
	 * @param dim dimension of molecule
	 * @param up_down_bond true, if an up or down bond was read
	 * @return the negated result of setting the parity, or true if no parity was set
	 */
	static final boolean exit(Molecule m, int dim, boolean up_down_bond) {
	    m.setDim(dim);
	    // Parity is recomputed only for 2D coordinates when no w feature was read. The parity bits
	    // that the @ features left in each atom's flags are passed to setParity.
	    if (up_down_bond == false && dim == 2) {
	    	int ac = m.getAtomCount();
	    	int[] parity = new int[ac];
            for (int i = 0; i < ac; i ++) {
                parity[i] = m.getAtom(i).getFlags() & PARITY_MASK;
            }
            return !m.setParity(parity);
	    } else {
			return true;
		}
	}

	/**
	 * Maps text order (reactants, agents, products) to reactants, products, agents. With nR=3,
	 * nA=2 and nP=4, text 4 is an agent and becomes 8, and text 6 is a product and becomes 4.
	 */
	static final int recalculateAtomIndexIfReaction(int idx,int nR, int nP, int nA) {
		if (idx<nR) {
			return idx;
		} else if (idx<nA+nR) {
			return idx+nP;
		} else {
			return idx-nA;
		}
	}

	/**
	 * Same mapping as for atoms, using bond totals per component.
	 */
	static final int recalculateBondIndexIfReaction(int bidx, int eR, int eP, int eA) {
		if (bidx<eR) {
			return bidx;
		} else if (bidx<eA+eR) {
			return bidx+eP;
		} else {
			return bidx-eA;
		}
	}

	/**
	 * Returns null for any other molecule.
	 */
	static final RxnMolecule getRxnMolecule(Molecule m) {
		RxnMolecule rxn=null;
		if (m instanceof RxnMolecule) {
			rxn = (RxnMolecule)m;
		} else if (m instanceof RgMolecule) {
			Molecule r = ((RgMolecule)m).getRoot();
			if (r instanceof RxnMolecule) {
				rxn = (RxnMolecule)r;
			}
		}
		return rxn;
	}

	/**
	 * Sums the node counts of all components of one kind; gives 0 for a null reaction or an
	 * unknown code.
	 */
	static final int getComponentNodeCount(RxnMolecule rxn, int component) {
		if (rxn == null) {
			return 0;
		}
		int n =0;
		if (component == REACTANTS) {
			for (int i=0; i<rxn.getReactantCount(); i++) {
				n += rxn.getReactant(i).getNodeCount();
			}
		} else if (component == PRODUCTS) {
			for (int i=0; i<rxn.getProductCount(); i++) {
				n += rxn.getProduct(i).getNodeCount();
			}
		} else if (component == AGENTS) {
			for (int i=0; i<rxn.getAgentCount(); i++) {
				n += rxn.getAgent(i).getNodeCount();
			}
		}
		return n;
	}

	/**
	 * Same as the node count, summing edges instead.
	 */
	static final int getComponentEdgeCount(RxnMolecule rxn, int component) {
		if (rxn == null) {
			return 0;
		}
		int n =0;
		if (component == REACTANTS) {
			for (int i=0; i<rxn.getReactantCount(); i++) {
				n += rxn.getReactant(i).getEdgeCount();
			}
		} else if (component == PRODUCTS) {
			for (int i=0; i<rxn.getProductCount(); i++) {
				n += rxn.getProduct(i).getEdgeCount();
			}
		} else if (component == AGENTS) {
			for (int i=0; i<rxn.getAgentCount(); i++) {
				n += rxn.getAgent(i).getEdgeCount();
			}
		}
		return n;
	}


	/**
	 * Reads atom indices up to the first ':', separated by any other non-digit. A '|' before that
	 * returns at once with no fields. The sgroup is created with all atoms added before any field
	 * is parsed.
	 */
	static final int readDataSgroup(String line, int startIdx, Molecule m, int nR, int nP, int nA) throws IOException {
		DataSgroup sg = new DataSgroup(m);
		char c = line.charAt(startIdx);

		int last = line.length(); 
		// first list atom indexes
		int i,x;
		for (i = startIdx; i < last; i++) {
			/*ATOMS:FIELDNAME:DATA:QUERYOP:UNITS:TAG:(X,Y)*/
			c = line.charAt(i);
			if (c >= '0' && c <= '9') {
				// next characters are digits -> these numbers are the index of the atom
				x=0;
				for (; i < last; i++) {
					c = line.charAt(i);
					if (c < '0' || c > '9') {
						i--;
						break;
					}
					x = x * 10 + c - '0';
				}
				x = recalculateAtomIndexIfReaction(x,nR,nP,nA);
				MolAtom a = m.getAtom(x);
				sg.add(a);
				m.setSgroupParent(a,sg,true);
			} else if (c == ':') {
				break;
			} else if (c == '|') {
				return i;
			}
		}
		// Moves past the ':' that ended the atom list. Each field read after this starts where the
		// previous one stopped.
		i++;
		StringBuffer strb = new StringBuffer();
		try {
			i = parseLinetoString(line, i, strb);
		} catch (Exception e) {
			throw new MolFormatException("Invalid field name in DataSgroup");
		}
		sg.setFieldName(strb.toString());
		strb.setLength(0);

		try {
			i = parseLinetoString(line, i, strb);
		} catch (Exception e) {
			throw new MolFormatException("Invalid data value in DataSgroup");
		}
		sg.setData(strb.toString());
		strb.setLength(0);

		try {
			i = parseLinetoString(line, i, strb);
		} catch (Exception e) {
			throw new MolFormatException("Invalid query operator in DataSgroup");
		}
		sg.setQueryOp(strb.toString());
		strb.setLength(0);

		try {
			i = parseLinetoString(line, i, strb);
		} catch (Exception e) {
			throw new MolFormatException("Invalid unit in DataSgroup");
		}
		sg.setUnits(strb.toString());
		strb.setLength(0);

		try {
			i = parseLinetoString(line, i, strb);
		} catch (Exception e) {
			throw new MolFormatException("Invalid tag in DataSgroup");
		}

		// The tag is stored only when it is exactly one character; otherwise it is ignored.
		if (strb.length()==1) {
			sg.setTag(strb.charAt(0));
		}

		c = line.charAt(i);
		// An optional "(x,y)" after the fields. One value equal to -1 marks the data as attached,
		// and two values set an absolute position. The scan finds ')', and then values are cut at
		// commas and at the ')'.
		if (c == '(') {
			double[] val = new double[2];
			i++;
			int cStart = i;
			while (!(i >= last || c == ')')) {
				i++;
				c = line.charAt(i);  
			}
			i++;
			int cEnd = i;
			int n = 0;
			for(i=cStart;i<cEnd;i++) {
				c = line.charAt(i);
				if (c==',' || i==cEnd-1) {
					String coord = line.substring(cStart,i);
					val[n++] = (coord.length()==0 ? 0 : Double.valueOf(coord).doubleValue());
					cStart = i+1;
				}
			}
			if (n==1 && val[0] == -1) {
				sg.setDataDetached(false);
			} else if (n==2) {
				sg.setAbsoluteXY(val[0],val[1]);
			}
		}
		return i;
	}

	/**
	 * Copies characters into strb until ':', ',', '|' or the end of the line. After ':' it returns
	 * the index past it, so the next field starts there. At ',' or '|' it returns the index of
	 * that character so the caller sees it.
	 */
	static final int parseLinetoString(String line, int i, StringBuffer strb) throws IOException {
		char c = '\0';
		int last = line.length(); 
		for (; i < last; i++) {
			c = line.charAt(i);
			// "&#" followed by decimal digits and ';' appends the character with that code. This
			// lets a ':' or ',' appear inside a field. Anything else after '&', or a missing ';',
			// throws.
			if (c == '&') {
				// ASCII character coming &#003;
				i++; // '#'
				c = line.charAt(i);
				if (c != '#') {
					throw new MolFormatException();
				}
				i++; // first digit
				c = line.charAt(i);
				if (c >= '0' && c <= '9') {
					char x = '\0';
					for (; i < last; i++) {
						c = line.charAt(i);
						if (c < '0' || c > '9') {
							i--;
							break;
						}
						x = (char) (x * 10 + c - '0');
					}
					strb.append(x);
					i++;
				}
				c = line.charAt(i);
				if (c != ';') {
					throw new MolFormatException();
				}
			} else if (c == ':') {
				return ++i;
			} else if (c == ',' || c == '|') {
				return i;
			} else {
				strb.append(c);
			}
		}
		return i;
	}

}
