package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.IntVector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants {
	private String[] template_local = null;
	private static final String[] TEMPLATEFILES = {
			"/beldetia/marvin/templates/bicycles.t"
					  	, "/beldetia/marvin/templates/bridged_polycycles.t"
							, "/beldetia/marvin/templates/crown_ethers.t"
							, "/beldetia/marvin/templates/heterocycles.t"
							, "/beldetia/marvin/templates/cleantemplate.cxsmi"
	};
	private static final String[] CAGETEMPLATEFILES = {
		"/beldetia/marvin/templates/fullerenes.t"
		, "/beldetia/marvin/templates/cleancage.cxsmi"
	};
	private IntVector[] MoleculeInvariants = null;
	private static int Error = 0;      

	int[][] cssr;
	int[][] ctab;

	
	/**
	 * Removes heavy atoms whose neighbours all lie in two or more SSSR rings, lays out the ring
	 * fragments that remain, and copies the coordinates back into g. Returns false when no atom
	 * qualifies or no fragment keeps a ring.
	 */
	static boolean changeToAndCleanMulticenter(MoleculeGraph g, MoleculeGraph orig, BitSet[] rs, int[] convIdx, PartialOptimization opt, int Debug) {
		Molecule f = (Molecule) g.clone();
		int ac = f.getAtomCount();
		// the z coordinate temporarily stores the original atom index
		for (int i=ac-1;i>=0;i--) {
			MolAtom a = f.getAtom(i);
			a.setZ(i);
		}
		BitSet[] removedAtomConnIdxes = null;
		int[][] ctab = g.getCtab();
		BitSet[] tmp = new BitSet[ac];
		int removedHeavyAC = 0;
		boolean[] removedAtom = new boolean[ac];
		// Walk downwards so that removeNode(i) never shifts the lower indexes still to be visited.
		for (int i=ac-1;i>=0;i--) {
			MolAtom a = f.getAtom(i);
			int[] an = ctab[i];
			int[] origIdxes = convert(an, convIdx);
			// The test uses original indexes through convIdx. An atom with no neighbours passes,
			// because idxesInMoreSSSR returns true for an empty array.
			if (isHeavy(a) && idxesInMoreSSSR(origIdxes,rs)) {
				BitSet s = new BitSet(ac);
				for (int j=an.length-1;j>=0;j--) {
					s.set(an[j]);
				}
				removedAtom[i] = true;
				f.removeNode(i);
				// tmp is filled in descending atom order. The counter n in both loops over
				// removedAtom below relies on that same order.
				tmp[removedHeavyAC++] = s;
			}
		}
		if (removedHeavyAC<1) {
			return false;
		}
		removedAtomConnIdxes = new BitSet[removedHeavyAC];
		System.arraycopy(tmp,0,removedAtomConnIdxes,0,removedHeavyAC);
		CGraph[] frags = f.findBasicFrags(SelectionMolecule.class);
		int sgroupCount = frags.length;
		boolean hasRings = false;
		for (int i=0;i<sgroupCount && !hasRings; i++) {
			int[][] fragRings = frags[i].getSSSR();
			if (fragRings.length!=0) {
				hasRings = true;
			}
		}
		if (!hasRings) {
			return false;
		}
		boolean success = false;
		Molecule m= null;
		if (sgroupCount==1) {
			m = (Molecule) g.clone();
			BitSet connPoints = new BitSet();
			Vector edges = new Vector();
			MolAtom heavyAtom1 = null;
			int n=0;
			for (int i=ac-1;i>=0;i--) {
				MolAtom a = (MolAtom) m.getAtom(i);
				if (isHeavy(a)) {
					n++;
					heavyAtom1 = a;
					int[] an = ctab[i];
					for (int j=a.getEdgeCount()-1;j>=0;j--) {
						CEdge e = a.getEdge(j);
						edges.add(e);
						m.removeEdge(e);
						// This assumes edge j of the atom matches ctab[i][j].
						connPoints.set(an[j]);
					}
				}
			}
			success = m.clean(2,null);
			double[] cm = calcCM(connPoints,m);
			// A single heavy atom is placed at calcCM of its neighbours without any optimisation.
			if (n==1) {
				heavyAtom1.setXYZ(cm[0],cm[1],0.);
			} else {
				for (int i=edges.size()-1;i>=0;i--) {
					m.add((beldetia.struc.CEdge)edges.get(i));
				}
				int[] flags = new int[ac];
				for (int i=0;i<ac;i++) {
					MolAtom a = m.getAtom(i);
					flags[i] = isHeavy(a) ? 0:1;
				}
				optimizeMolecule(m,flags,opt,8,1, Debug);
			}
		} else {
			m = (Molecule) g.clone();
			// the z coordinate now stores the fragment index of each atom
			for (int i=0;i<sgroupCount;i++) {
				MoleculeGraph frag = (MoleculeGraph) frags[i];
				for (int k=frag.getNodeCount()-1;k>=0;k--) {
					// Fragment atoms come from f, so their z still holds the original atom index.
					int idx = (int)frag.getAtom(k).getZ();
					MolAtom n = m.getAtom(idx);
					n.setZ(i);
				}
			}
			removeCTStereo(m);
			MulticenterSgroup[] sg = new MulticenterSgroup[sgroupCount];
			BitSet[] fragmentSet = new BitSet[sgroupCount];
			for (int i = 0 ;i<sgroupCount;i++) {
				sg[i] = new MulticenterSgroup(m);
				BitSet s = new BitSet();
				MoleculeGraph frag = (MoleculeGraph)frags[i];
				for (int k=frag.getNodeCount()-1;k>=0;k--) {
					int idx = (int) frag.getAtom(k).getZ();
					s.set(idx);
					MolAtom n = m.getAtom(idx);
					m.setSgroupParent(n,sg[i],true);
				}
				sg[i].addCentralAtom();
				fragmentSet[i] = s;
			}
			int n = 0;
			BitSet[] multipleConnectionFragAt = new BitSet[removedHeavyAC];
			BitSet tmpSet = new BitSet(ac);
			for (int i=ac-1;i>=0; i--) {
				if (removedAtom[i]) {
					BitSet s = new BitSet(ac);
					for (int k = sgroupCount - 1; k >= 0; k--) {
						tmpSet.clear();
						tmpSet.or(fragmentSet[k]);
						tmpSet.and(removedAtomConnIdxes[n]);
						// Only fragments reached by two or more neighbours of the removed atom are
						// detached and joined through their central atom.
						if (tmpSet.cardinality() > 1) {
							s.or(tmpSet);
						}
					}
					multipleConnectionFragAt[n++] = s;
				}
			}
			n = 0;
			IntVector idxes = new IntVector();
			for (int i=ac-1;i>=0; i--) {
				MolAtom a = m.getAtom(i);
				if (removedAtom[i]) {
					idxes.clear();
					int[] an = ctab[i];
					for (int j = a.getBondCount()-1;j>=0;j--) {
						MolAtom l = (MolAtom) a.getLigand(j);
						int fidx = (int) l.getZ();
						int idx = an[j];
						if (multipleConnectionFragAt[n].get(idx)) {
							m.removeEdge(a.getBond(j));
							if (!removedAtom[idx] && !idxes.contains(fidx)) {
								idxes.addElement(fidx);
							}
						}
					}					
					for (int j=idxes.size()-1;j>=0;j--) {
						int idx = idxes.get(j);
						MolAtom c = (MolAtom) sg[idx].getCentralAtom();
						m.add(new MolBond(a,c,9));
					}
					n++;
				}
			}
			int removedSgroup = 0;
			// An sgroup whose central atom got no bond is dissolved. If every sgroup is dissolved,
			// nothing was changed to multicenter form.
			for (int i=sgroupCount-1;i>=0;i--) {
				MolAtom c = sg[i].getCentralAtom();
				if (c.getBondCount()==0) {
					sg[i].removeAtom(c);
					m.ungroupSgroup(sg[i]);
					removedSgroup++;
				}
			}
			if (sgroupCount == removedSgroup) {
				return false;
			}
			success = m.clean(2,null);
		}
		// Coordinates are copied by atom index, so the first atoms of m must keep g's order.
		copyMolCoordinates(m, g);
		return success;
	}

	static boolean idxesInMoreSSSR(int[] an, BitSet[] rs) {
		int l = an.length;
		for (int i=0;i<l;i++) {
			int idx = an[i];
			int n=0;
			// Counting stops at two, since two rings are enough.
			for (int j=0;j<rs.length && n<2;j++) {
				if(rs[j].get(idx)) {
					n++;
				}
			}
			if (n<2) {
				return false;
			}
		}
		return true;
	}

	static boolean inTheSameRing(int i1, int i2,  BitSet[] rs) {
		int l = rs.length;
		for (int i=0;i<l;i++) {
			BitSet bitSet = rs[i];
			if (bitSet.get(i1) && bitSet.get(i2)) {
				return true;
			}
		}
		return false;
	}

	static void copyMolCoordinates(MoleculeGraph from, MoleculeGraph to) {
		int ac = to.getAtomCount();
		DPoint3 p = new DPoint3();
		for (int i=0;i<ac;i++) {
			MolAtom a_orig = (MolAtom) to.getAtom(i);
			MolAtom a_cleaned = (MolAtom) from.getAtom(i);
			a_cleaned.getLocation(p);
			a_orig.setLocation(p);
			// Every copied atom gets z = 2, the same value connectToFixedSystem writes for placed
			// ring atoms.
			a_orig.setZ(2);
		}
	}

	static void buildFromSimpleRings(MoleculeGraph m, BitSet cb, PartialOptimization opt, int Debug) {
		if (Debug>2) System.err.println("\tTry build system from single rings, common bonds "+cb);
		int[][] cssr = m.getCSSR();
		sortCSSR(cssr);
		if (!joinFromSingleRings(m, cssr, cb,opt,Debug)) {
			if (Debug>4) System.err.println("	join from single rings failed");
			setZ(m,0);
			singleRingCoordinates(m, cssr,cb,Debug);
		} else {
			if (Debug>2) System.err.println("	joinFromSingleRings success");
		}
		if (checkMolCollapsion(m)) {
			correctStructure(m);
		}
		// The threshold is 3.08*0.6 = 1.848.
		if (!bondLengthAcceptable(3.08*0.6,m)) {
			if (Debug>4) System.err.println("	buildFromSimpleRings optimalization");
			int[] f = new int[m.getNodeCount()];
			for (int i=m.getBondCount()-1;i>=0;i--) {
				// cb is indexed by bond. Both end atoms of each common bond get flag bit 1.
				if (cb.get(i)) {
					CEdge e= m.getEdge(i);
					int n = m.indexOf(e.getNode1());
					f[n] |= 1;
					n = m.indexOf(e.getNode2());
					f[n] |= 1;
				}
			}
			optimizeMolecule(m,f,opt,12,1, Debug);
		}
	}

	static boolean setCoordinatesFromTemplates(BitSet cb, BitSet clc, Molecule m,IntVector[] MoleculeInvariants, String[] template_local, int Debug) {
		if (Debug>2) System.err.println("	Try from templates ");
		int inv = calcInvariant(m);
		Molecule target = new Molecule();

		if (checkTemplateFiles(template_local,false,0,inv,target,m,cb,clc,MoleculeInvariants, Debug))return true;
		// template_local must not be null. Its length puts the system files' invariant caches
		// after the local ones.
		if (checkTemplateFiles(TEMPLATEFILES,true,template_local.length,inv,target,m,cb,clc,MoleculeInvariants, Debug))return true;
		return false;
	}

	static boolean setCoordinatesFromCageTemplates(BitSet cb, BitSet clc, Molecule m,IntVector[] cageInvariants, int Debug) {
		if (Debug>2) System.err.println("	Try from cage templates ");
		int inv = calcInvariant(m);
		Molecule target = new Molecule();
		int[] n = new int[1];
		if (checkTemplateFiles(CAGETEMPLATEFILES,true,0,inv,target,m,cb,clc,cageInvariants,  Debug))return true;
		return false;
	}

	/**
	 * Returns true at the first template that matches. A file that cannot be opened is skipped,
	 * and a read or parse error ends the search with false.
	 */
	static boolean checkTemplateFiles(String[] filenames, boolean system,int inv_start, int inv, Molecule target, Molecule m, BitSet cb, BitSet clc, IntVector[] MoleculeInvariants, int Debug) {
		int[] n = new int[1];
		try {
			int l = filenames.length;
			for (int i=0;i<l;i++) {
				n[0] = 0;
				InputStream is = null;
				if (system) {
					is = Environment.getResourceAsStream(Molecule.class, filenames[i]);
				} else {
					try {
						is = new FileInputStream(filenames[i]);
					} catch (FileNotFoundException e) {
					}
				}
				if (is!=null) {
					MolInputStream mis = new MolInputStream(is);
					MRecordImporter molimp = new MRecordImporter(mis,null);
					// The slots for this file are created lazily and kept across calls, so each
					// file is scanned for invariants only once.
					if (MoleculeInvariants[i+inv_start]==null) {
						MoleculeInvariants[i+inv_start] = new IntVector();
					}
					IntVector molInvariants = MoleculeInvariants[i+inv_start];
					if (Debug>5) System.err.println("Use template file "+filenames[i]);
					while (locateTarget(molimp,target,molInvariants,n,inv)) {
						if (Debug > 3) System.err.println("Found a possible template");
						if (matchTarget(m, target, cb, clc, Debug)) {
							if (Debug > 3) System.err.println("	Coordinate set from template");
							mis.close();
							return true;
						}
					}
					mis.close();
				} else {
					// A missing last file is never reported.
					if (i!=l-1 && Error==1)System.err.println("Cannot find template file "+filenames[i]);
				}
			}
		} catch (IOException e) {
			if (Error==1) {
				System.err.println("Error in template file");
				e.printStackTrace();
			}
			return false;
		} catch (MRecordParseException e) {
			if (Error==1) {
				System.err.println("Error in template file");
				e.printStackTrace();
			}
			return false;
		}
		return false;
	}

	// quick hash of atom count, bond count and ligand counts used to prefilter templates
	static int calcInvariant(MoleculeGraph m) {
		int ac = m.getAtomCount();
		int bc = m.getBondCount();
		int ligandSum = 0;
		int ligandSqr = 1;
		for (int i=0;i<ac;i++) {
			int lc = m.getAtom(i).getBondCount();
			ligandSum += lc;
			ligandSqr *= lc;
		}
		// Multiplication and addition bind tighter than |, so this is ligandSum | ligandSqr |
		// (ac*1013904223) | (1664525*bc+1013904223), with int overflow wrapping. A six-atom ring
		// gives ligandSum 12 and ligandSqr 2^6 = 64. A single atom with no bonds makes ligandSqr
		// 0. Different molecules can share a value, so this only prefilters and matchTarget
		// decides.
		return  ligandSum|ligandSqr|ac*1013904223|1664525*bc+1013904223;
	}

	// Reads the next template whose invariant equals inv, caching invariants per record;
	// a trailing ALLC entry marks that every record's invariant is already cached.
	static boolean locateTarget(MRecordImporter molimp,Molecule t, IntVector molInvariants, int[] p, int inv) 
			throws MRecordParseException,MolFormatException,IOException{
		int n = p[0];
		int ALLC=Integer.MAX_VALUE;
		boolean allInvCalculated =  molInvariants.size()!=0 && molInvariants.lastElement()==ALLC;
		if (allInvCalculated) {
			int l = molInvariants.size()-1;
			// The importer must already stand at record n, because records are read or skipped
			// strictly in order from there.
			for (int i=n;i<l;i++) {
				if (molInvariants.get(i)==inv) {
					molimp.readMol(t);
					p[0] = i+1;
					return true;
				} else {
					molimp.skipRecord();
				}
			}
			p[0] = l;
			return false;
		}
		boolean hasMore = true;
		boolean molLoaded = false;
		do {
			molLoaded = false;
			int l = molInvariants.size();
			// A zero entry counts as not yet computed, so a template whose invariant is really 0
			// is re-read on every call.
			if (n>=l || molInvariants.get(n)==0) {
				if (!(hasMore = molimp.readMol(t)!=null)) {
					// At the end of the records, ALLC is stored at index n, so the list ends up
					// holding one entry per record plus the marker.
					molInvariants.setSize(n+1);
					molInvariants.setElementAt(ALLC, n);
					return false;
				}
				molLoaded = true;
				if (n>=l) {
					molInvariants.setSize(n+1);
				}
				molInvariants.setElementAt(calcInvariant(t),n);
			}
			if (molInvariants.get(n)==inv) {
				if (molLoaded || (hasMore = molimp.readMol(t)!=null)) {
					n++;
					p[0] = n;
					return true;
				}
			} else if(!molLoaded) {
				// Skip the record so the importer stays on the record numbered n.
				hasMore = molimp.skipRecord()!=null;
			}
			n++;
		} while (hasMore);
		return false;
	}

	static boolean matchTarget(Molecule m, Molecule target, BitSet cb, BitSet clc, int Debug) {
		if (Debug>8) System.err.println("Match target start ");
		int clcl = clc==null ? 0:clc.cardinality();
		int ac = m.getAtomCount();
		SubstructureSearch sss = new SubstructureSearch();
		sss.setQuery(m);
		sss.setTarget(target);
		sss.setIgnoreAtomType(true);
		sss.setIgnoreBondType(true);
		sss.setIgnoreHybridization(true);
		sss.setIgnoreCharge(true);
		int[] mapWithCT = null;
		boolean found = true;
		for (found = sss.findFirst();found;found = sss.findNext()) {
			if (Debug >8)System.err.println("Try  match ");
			int[] map = sss.getResult();
			if (cisTransMatch(m,target,map,cb)) {
				// mapWithCT holds the latest mapping that passed the cis/trans check. It is used
				// when no mapping also satisfies the perimeter count.
				mapWithCT = mapWithCT==null ? new int[ac]:mapWithCT;
				System.arraycopy(map,0,mapWithCT,0,ac);
				// All clc atoms must map onto the target's outer envelope.
				if (clcl==0 || ligandConnectionsAtPerimeter(target,map,clc)==clcl) {
					if (Debug>7) System.err.println("Match target found");
					setCoordinates(m,target,map);
					return true;
				}
			}
		}
		if (mapWithCT!=null) {
			setCoordinates(m,target,mapWithCT);
			return true;
		}
		if (Debug>8) System.err.println("Match target not found");
		return false;
	}

	static void setCoordinates(Molecule query, Molecule target, int[] map) {
		int ac = query.getAtomCount();
		for (int i=0;i<ac;i++) {
			MolAtom qa = query.getAtom(i);
			MolAtom ta = target.getAtom(map[i]);
			qa.setLocation(ta.getLocation());
		}
	}

	static boolean cisTransMatch(MoleculeGraph query, MoleculeGraph target, int[] map, BitSet cb) {
		int[][] btab_t = target.getBtab();
		int bc = query.getBondCount();
		int[] id = new int[4];
		for (int i=0;i<bc;i++) {
			MolBond b = (MolBond) query.getBond(i);
			id[1] = query.indexOf(b.getNode1());
			id[2] = query.indexOf(b.getNode2());
			if (b.getType()==2) {
				// Only bonds with a bit of 0xc0 set are checked, and the target geometry must give
				// exactly those bits.
				int f = b.getFlags()&0xc0;
				if (f!=0) {
					id[0] = query.indexOf(b.getCTAtom1());
					id[3] = query.indexOf(b.getCTAtom4());
					double[][] c = new double[4][2];
					for (int j=0;j<4;j++) {
						MolAtom a = (MolAtom) target.getAtom(map[id[j]]);
						c[j][0] = a.getX();
						c[j][1] = a.getY();
					}
					int stereo = getStereo2(c[0],c[1],c[2],c[3]);
					if (f != stereo) {
						return false;
					}
				}
			}
			// A common bond must not cross another bond in the target, and its four CT atoms must
			// give 128.
			if (cb.get(i)) {
				int t_bidx = btab_t[map[id[1]]][map[id[2]]];
				if (bondCross(target.getBond(t_bidx),target)) {
					return false;
				}
				id[0] = query.indexOf(b.getCTAtom1());
				id[3] = query.indexOf(b.getCTAtom4());
				double[][] c = new double[4][2];
				for (int j=0;j<4;j++) {
					MolAtom a = (MolAtom) target.getAtom(map[id[j]]);
					c[j][0] = a.getX();
					c[j][1] = a.getY();
				}
				int stereo = getStereo2(c[0],c[1],c[2],c[3]);
				if (stereo !=  128) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Counts the clc atoms whose mapped target atom lies on the outer envelope.
	 */
	static int ligandConnectionsAtPerimeter(Molecule m, int[] map, BitSet clc) {
		BitSet envelope = buildEnvelopePolygonIndexes(m);
		int n = 0;
		for (int i=clc.nextSetBit(0);i>=0;i=clc.nextSetBit(i+1)) {
			if (envelope.get(map[i])) {
				n++;
			}
		}
		return n;
	}

	static BitSet buildEnvelopePolygonIndexes(Molecule m) {
		int ac = m.getAtomCount();
		BitSet p = new BitSet(ac);
		// The leftmost atom always lies on the outer boundary, so the walk starts from it. It
		// needs at least one bond, otherwise center stays null.
		double minX = Double.MAX_VALUE;
		int minIdx = 0;
		for (int i=0;i<ac;i++) {
			MolAtom a = (MolAtom) m.getAtom(i);
			if (a.getX()<minX) {
				minX = a.getX();
				minIdx = i;
			}
		}
		p.set(minIdx);
		MolAtom ref = (MolAtom) m.getAtom(minIdx);
		int l = ref.getBondCount();
		double minY = Double.MAX_VALUE;
		MolAtom center = null;
		for (int i=0;i<l;i++) {
			MolAtom a = (MolAtom) ref.getLigand(i);
			if (a.getY()<minY) {
				minY = a.getY();
				center = a;
			}
		}
		int nextIdx = -1;
		// walk along the perimeter until an already visited atom is reached
		do {
			MolAtom next = ligandWithSmallestAngle(center, ref);
			nextIdx = m.indexOf(next);
			int centerIdx = m.indexOf(center);
			p.set(centerIdx);
			ref = center;
			center = next;
		} while (!p.get(nextIdx));
		return p;
	}

	static MolAtom ligandWithSmallestAngle(MolAtom c, MolAtom ref) {
		int l = c.getBondCount();
		DPoint3 center = c.getLocation();
		double refAngle = center.angle2D(ref.getX(),ref.getY());
		double minAngle = Double.MAX_VALUE;
		MolAtom ret = null;
		for (int i=0;i<l;i++) {
			MolAtom a = (MolAtom) c.getLigand(i);
			if (a!=ref) {
				// The angle difference is not normalised, so it may be negative. The result is
				// null when ref is the only ligand.
				double phy = center.angle2D(a.getX(),a.getY())-refAngle;
				if (phy<minAngle) {
					minAngle = phy;
					ret = a;
				}
			}
		}
		return ret;
	}

	static void connectToFixedSystem(double[] c, MoleculeGraph m, BitSet ringA, BitSet fixedRingAtoms, int Debug) {
		if (Debug>4) {
			System.err.println("connect to system ");
			System.err.println("ring atoms "+ringA+ " fixed atoms "+fixedRingAtoms+" coordintates "+c.length);
		}
		BitSet cs= (BitSet) ringA.clone();
		cs.and(fixedRingAtoms);
		int cn = cs.cardinality();
		// With one shared atom the ring is attached as a spiro. Otherwise only the two lowest
		// shared indexes are used.
		if (cn==1) {
			int idx = cs.nextSetBit(0);
			attachAsSpiro(idx,c,ringA,m);
		} else {
			int idx1 = cs.nextSetBit(0);
			int idx2 = cs.nextSetBit(idx1+1);
			if (Debug>4) System.err.println(idx1+"-"+idx2+" common atoms");
			attachWOB(idx1,idx2,c,ringA,fixedRingAtoms,false,m, Debug);
		}
		int n=0;
		for (int i=ringA.nextSetBit(0);i>=0;i=ringA.nextSetBit(i+1)) {
			MolAtom a = (MolAtom)m.getAtom(i);
			// c holds x,y pairs in ascending ring atom order and needs at least 2 entries per ring
			// atom.
			a.setXYZ(c[n*2],c[n*2+1],2.);
			n++;
			fixedRingAtoms.set(i);			
		}
	}
}
