package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

/**
 * Builds a fuse whose shared atoms carry open valences by building both fragments on one extended
 * molecule, then merging the paired hydrogen positions back into this command's atom order.
 */
public class OABuildCommand extends BuildCommand {
	/// Direct fuse share atoms cmd.
	BuildSequence.Build cmd = null;
	/// equivalent BuildFuse command
	BuildCommand fusec = null;
	/// OA anchors
	int [] oa1InExtMol = null, oa1BaseInExt = null;
	int [] oa2InExtMol = null, oa2BaseInExt = null;
	IntVector [] oa1set = null;
	IntVector [] oa2set = null;
	int [] extmolToFused = null;
	/// Has OA at all
	boolean hasOA = false;

	/**
	 * Failure is reported from the underlying fuse command, which does the actual building.
	 */
	@Override
	boolean hasDirectBuildChildFailed() {
		return fusec.hasDirectFragmentBuildChildFailed_0();
	}

	/**
	 *  Create a BuildFuse command in which two sub-commands have the same
	 *  base atom set.
	 * @param parent Parent commands
	 * @param cmd Base command this object builds to
	 */
	public OABuildCommand(BuildCommand parent,final CleanSettings settings, final BuildSequence.BuildFuse cmd) {
        super(settings);
		debugPrintout debug = CleanArgs.getDebug();

		// Open-valence atoms are given as indices into the fused molecule; they are mapped to
		// extended-molecule indices through getAtomsInv below.
		int[] oa = cmd.getResolvedOA();
		final int [][] ghosts = cmd.getGhostBonds();

		if( oa != null && oa.length > 0) hasOA = true;

		// Common atoms with open valances are removed from the anchor list and
		// added at the end to the non-anchor list
		if( oa == null )
			oa = new int[0];

		if( debug != null ) {
			debug.println("OA fuse command init");
			debug.print("<UL>");
			debug.print("<LI>Construct extended fragment molecule<BR>");
		}
		// Open-valence atoms are moved from the anchor list to the end of the non-anchor list, so
		// this command's anchors never include them.
		this.cmd = new BuildSequence.SimpleBuild(
				cmd.getAtoms(),
				U.remove(cmd.getAnchAtoms(),oa),
				U.appendUnique(cmd.getNonAnchAtoms(),oa),
				cmd.getMol(),cmd.getWholeStereo() );

		final BuildSequence.Build f1 = cmd.getFrag1();
		final BuildSequence.Build f2 = cmd.getFrag2();

		// Need a fragment molecule that will be able to represent orig coordinates
		this.setParentCommand(parent);

		// Get molecule
		Molecule m = cmd.getFragMol();
		myMolecule basemol = f1.getMol();

		if( debug != null ) {
			f1.getMol().placeApplet("basemol/f1");
		}

		// Create extended molecule
		Molecule extmol = new Molecule();

		m.clonecopy(extmol);
		// Only reported, not fatal: construction continues even when the fragment molecule and the
		// atom list differ in size.
		if( m.getAtomCount() != cmd.getAtoms().length )
			System.err.println("Error! Atom count mismatch "+
				"in OABuildCommand");

		cmd.getAtoms();
		// Translate openvalance atom numbers to extended molecule
		this.oa1InExtMol   = new int[oa.length];
		this.oa1BaseInExt  = new int[oa.length];
		this.oa2InExtMol   = new int[oa.length];
		this.oa2BaseInExt  = new int[oa.length];
		// Maps an original atom index to its index in extmol, which starts as a clone of the
		// fragment molecule, so indices agree until atoms are appended.
		int cmdai [] = cmd.getAtomsInv();
		for( int i=0; i<oa.length; i++) {
			oa1InExtMol[i]  = cmdai[oa[i]];
			oa1BaseInExt[i] = cmdai[f1.getAnchorBase(oa[i])];
			oa2BaseInExt[i] = cmdai[f2.getAnchorBase(oa[i])];
		}
		
		// Remove ghosts from the extmol
		if( ghosts != null ) {
			// Ghost bonds are removed before hydrogens are appended, so getBtab still uses only
			// the cloned indices.
			for( int i=0; i<ghosts.length; i++ ) {
				extmol.removeEdge(
						extmol.getBtab()
						[cmdai[ghosts[i][0]]]
						[cmdai[ghosts[i][1]]]);
			}
		}

		// Create open valence connecting hydrogens
		for( int i=0; i<oa.length; i++ ) {
			
			MolAtom na = new MolAtom(1); // Hydrogen
			extmol.add(na);
			// Each new hydrogen is appended, so its index is the current last atom; oa2InExtMol[i]
			// is filled only here.
			oa2InExtMol[i] = extmol.getAtomCount()-1;

			// Connect the H to one of the aromatic atoms participating
			// in the openvalence
			extmol.add(new MolBond(extmol.getAtom(oa2BaseInExt[i]),na));

			// Remove neighboring double bond
			extmol.removeEdge(
				extmol.getBtab()
				[oa2BaseInExt[i]][oa1InExtMol[i]]);
		}

		// Turn open valance atoms into hydrogens and break their bonds
		// except the one to the base atom
		for( int i=0; i<oa.length; i++ ) {
			// The open-valence atom itself becomes the fragment-1 hydrogen and keeps only its bond
			// to the fragment-1 base atom.
			MolAtom aa = extmol.getAtom(oa1InExtMol[i]);
			aa.setAtno(1);
			int [] neighs = extmol.getCtab()[oa1InExtMol[i]];
			for( int j=0; j<neighs.length; j++ ) {
				// The base bond is kept so that this hydrogen still marks the direction of the
				// open valence.
				if( neighs[j] == oa1BaseInExt[i] )
					continue;

				// Actually remove the bond on extmol
				extmol.removeEdge(
						extmol.getBtab()
						[neighs[j]][oa1InExtMol[i]]);
			}
		}

		// Create extended molecule
		SelectionMolecule sextm = new SelectionMolecule();
		extmol.clonecopy(sextm);
		myMolecule extm = new myMolecule(sextm,debug,cleanSettings);
		if( debug != null ) {
			extm.placeApplet("Extended molecule");
		}

		// Base ordering permutations (from extmol to intermediate)
		// Orig openvalence connecting hydrogens have to be modeled.
		int [] perm1 = new int[basemol.a];
		int [] perm2 = new int[basemol.a];
		// The -1 fill is overwritten by the next two loops for every entry.
		for(int i=0; i<perm1.length; i++) {
			perm1[i] = -1;
			perm2[i] = -1;
		}
		for(int i=0; i<perm1.length; i++) {
			perm1[i] = cmdai[i];
		}
		for(int i=0; i<perm2.length; i++) {
			perm2[i] = cmdai[i];
		}
		for(int i=0;i<oa.length; i++) {
			perm2[oa[i]] = oa2InExtMol[i];
		}

		if( debug != null )
			debug.printBC("Fill anchor sets");

		// Fill anchor sets
		oa1set = new IntVector[oa.length];
		oa2set = new IntVector[oa.length];
		for(int i=0; i<oa.length; i++) {
			if( debug != null )
				debug.printB("OA nchor #"+i);
			// Each set is a list of atoms which are terminal atoms
			// connected through the same type of bond to the oa atom
			oa1set[i] = new IntVector();
			oa2set[i] = new IntVector();

			// Bond desc to fill up
			int b = extm.bdesc[extm.bonds[oa1BaseInExt[i]][oa1InExtMol[i]]];
			if( debug != null ) {
				debug.println("Fill set 1");
				debug.println("1 In extmol: "+oa1InExtMol[i]);
				debug.println("bdesc="+b);
			}
			for(int j=0; j<extm.ctab[oa1BaseInExt[i]].length; j++) {
				int s = extm.ctab[oa1BaseInExt[i]][j];
				// If same bond desc and terminal atom then add
				if( extm.ctab[s].length == 1 &&
						extm.anum[s] == 1 &&
						b == extm.bdesc[extm.bonds[s][oa1BaseInExt[i]]])
				{
					if( debug != null )
						debug.println("Add "+s);
					oa1set[i].add(s);
				}
			}
			
			// Bond desc to fill up
			b = extm.bdesc[extm.bonds[oa2BaseInExt[i]][oa2InExtMol[i]]];
			if( debug != null ) {
				debug.println("Fill set 2");
				debug.println("2 In extmol: "+oa2InExtMol[i]);
				debug.println("bdesc="+b);
			}
			for(int j=0; j<extm.ctab[oa2BaseInExt[i]].length; j++) {
				int s = extm.ctab[oa2BaseInExt[i]][j];
				// If same bond desc and terminal atom then add
				if( extm.ctab[s].length == 1 &&
						extm.anum[s] == 1 &&
						b == extm.bdesc[extm.bonds[s][oa2BaseInExt[i]]])
				{
					if( debug != null )
						debug.println("Add "+s);
					oa2set[i].add(s);
				}
			}
		}

		if( debug != null ) {
			this.getFragment().getFragMol().placeApplet("Fragment");
			debug.print("<LI>Create build command for left fragment<BR>");
			debug.println("Create base build command");
		}

		// Fragments are built on their own indices, and p1/p2 re-express them in extm indices so
		// that one fuse command can combine them.
		BuildCommand builder1 =
			FragClean.createBuildCommand(this,settings,f1,cmd.getMol(),debug);

		if( debug != null )
			debug.println("Create permutate command");

		// stereo disabled
		PermutateBuildCommand p1 =
			new PermutateBuildCommand(builder1,settings,extm,perm1,true);

		if( debug != null ) {
			debug.print("</LI><LI>Create build command for right fragment<BR>");
			debug.println("Create base build command");
		}

		BuildCommand builder2 =
			FragClean.createBuildCommand(this,settings,f2,cmd.getMol(),debug);

		if( debug != null )
			debug.println("Create permutate command");

		// stereo disabled
		PermutateBuildCommand p2 =
			new PermutateBuildCommand(builder2,settings,extm,perm2,true);

		if( debug != null )
			debug.print("</LI><LI>Construct fuse<BR>");

		// Create underlying direct fuse cmd.
		// Build base commands via FragFragFuseBuildCommand.
		BuildSequence.BuildFuse fcmd =
			new BuildSequence.BuildFuse(p1.getCommand(),p2.getCommand());
		// Stereo is cleared here, as in both permutation commands, because the extended molecule
		// has changed bonds and added hydrogens.
		fcmd.setEmptyStereo();

		FragFragFuseBuildCommand fr =
			new FragFragFuseBuildCommand(null,settings,fcmd,extm,debug);
		this.fusec = fr;

		extmolToFused = fr.getCommand().getAtomsInv();

		if( debug != null )
			debug.printB("Constructing OABuildCommand" );

		if( debug != null )
			debug.print("</LI></UL>");
	}

	// No monitor management
	@Override
	void initProgressMonitor() { throw new UnsupportedOperationException(); }

	// Orig mol
	@Override
	myMolecule getOrigMol() { return this.getCommand().getMol(); }

	/**
	 * @see beldetia.marvin.modelling.build.BuildCommand#getCommand()
	 */
	@Override
	BuildSequence.Build getCommand() {
		return cmd;
	}

	@Override
	int invokeBuild(int expectedConformerCount, BuildCommandBase.BuildEffort effort) {
		debugPrintout debug = CleanArgs.getDebug();

		if( debug != null ) {
			debug.printBC("InvokeBuild in OA");
			debug.println("Invoke underlying");
		}
		// The proximity and bond-length checks are skipped; the extra hydrogens in the extended
		// molecule overlap on purpose until they are merged.
		fusec.doSkipProxBlenEqCheck();
		
		int ret = fusec.build(expectedConformerCount,true,true,false,effort);
		// Any result other than 1 is passed through unchanged and no coordinates are registered.
		if( ret != STATE_SUCCES ) return ret;
		
		double [][][] nc =
				U.clone(fusec.getMoreCoordinates());
		
		// Transform back to our anum permutation from the fused permutation
		double [][][] c = new double[nc.length][][];
		int atct = this.getAtomList().length;
		if( debug != null ) {
			debug.println("Generated: "+nc.length+" new conformers");
		}
		for(int i=0; i<c.length; i++) {
			if( debug != null )
				debug.printB("Match in conformer "+i);
			for(int j=0; j<oa1BaseInExt.length; j++) {
				if( debug != null ) {
					debug.println("Match oa "+j);
					debug.println("anchor 1 group size: "+oa1set[j].size());
					debug.println("anchor 2 group size: "+oa2set[j].size());
				}
				// Search for closest atom 1 to atom 2
				double [] best = null;
				double mind = -1;
				int best1index = -1, best2index = -1;
				// Base atoms
				double [] base1 = nc[i][extmolToFused[oa1BaseInExt[j]]];
				double [] base2 = nc[i][extmolToFused[oa2BaseInExt[j]]];
				// The closest pair of candidate hydrogens, one from each side, is searched for.
				// Each hydrogen is first moved to exactly 1.5 from its base atom, so bond-length
				// scatter does not bias the choice.
				for(int a=0; a<oa1set[j].size(); a++) {
					double [] h1 = nc[i][extmolToFused[oa1set[j].get(a)]];
					// increase h1 distance
					double [] h1v = V.minus(h1, base1);
					V.normalize(h1v);
					h1v = V.dot(1.5, h1v);
					h1 = V.plus(h1v, base1);
						
					for(int b=0; b<oa2set[j].size(); b++) {
						double [] h2 = nc[i][extmolToFused[oa2set[j].get(b)]];
						// increase h2 distance
						double [] h2v = V.minus(h2, base2);
						V.normalize(h2v);
						h2v = V.dot(1.5, h2v);
						h2 = V.plus(h2v, base2);
						
						// V.dot with one argument is used as the distance measure; only its
						// ordering matters here.
						double d = V.dot(V.minus(h1, h2));
						
						if( mind < 0 || d < mind ) {
							mind = d;
							// The midpoint of the closest pair becomes the position of the merged
							// open-valence atom.
							best = V.dot(0.5,V.plus(h1,h2));
							best1index = oa1set[j].get(a);
							best2index = oa2set[j].get(b);
						}
					}
				}
				if( debug != null ) {
					debug.println("Best1 in ext: "+best1index);
					debug.println("Best2 in ext: "+best2index);
				}
				// Swap atoms in ext to put best atom connected to openvalence
				// atom 1 to correct position
				if(best1index != oa1InExtMol[j]) {
					double [] tmp = nc[i][extmolToFused[best1index]];
					nc[i][extmolToFused[best1index]] =
						nc[i][extmolToFused[oa1InExtMol[j]]];
					nc[i][extmolToFused[oa1InExtMol[j]]] = tmp;
				}
				if(best2index != oa2InExtMol[j]) {
					double [] tmp = nc[i][extmolToFused[best2index]];
					nc[i][extmolToFused[best2index]] =
						nc[i][extmolToFused[oa2InExtMol[j]]];
					nc[i][extmolToFused[oa2InExtMol[j]]] = tmp;
				}
				
				// Put best to atom of H connected to openvalence atom 1
				nc[i][extmolToFused[oa1InExtMol[j]]] = best;
			}
			c[i] = new double[atct][];
			// Copy closest H atoms according to fused missing atoms
			// That correspond to orig. atom H-s according to extm
			for(int j=0; j<atct; j++) {
				// Only the first atct extmol atoms are copied back; appended hydrogens lie beyond
				// atct and are dropped.
				c[i][j] = U.clone(nc[i][extmolToFused[j]]);
			}
		}

		registerCoordinates(c);
		return 1;
	}
}
