/*
 * Adapts conformers already built by a shared base command to this command's fragment instead of
 * building them again. Each call asks the base command to build only when all of its conformers
 * have already been reported. It then takes the unreported ones and reorders their atoms through a
 * mapping found once by a 3D substructure search. The results, with energies copied unchanged, are
 * registered as this command's own. reportedConformerCount marks how far into the base command's
 * coordinate list this proxy has read.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

public class BuildCommandProxy extends BuildCommand
{
	private BuildCommand baseCommand=null;
	private BuildSequence.Build cmd=null;
	/**
	 * Taken from the proxy build entry; here it is only used to check its length against the
	 * mapping and the fragment atom count.
	 */
	private int[] permTable=null;
	//Mapping from the base fragment atoms to this fragment, computed on first use
	private int[] secondPerm=null;
	
	/**
	 * Base conformers at indices below this count have already been handed on and are never
	 * reported twice.
	 */
	int reportedConformerCount = 0;
	
	/**
	 * Answered by the base command, because this proxy performs no fragment build of its own.
	 */
	boolean hasDirectBuildChildFailed() {
	  return baseCommand.hasDirectFragmentBuildChildFailed_0();
	}
	
	public BuildCommandProxy(
			BuildCommand parentCommand,
			BuildCommand baseCommand,
			BuildSequence.ProxyBuild cmd) {
		
		super(baseCommand.cleanSettings);

		this.baseCommand = baseCommand;
		this.cmd = cmd;
		this.permTable = cmd.getAtomperm();
    
		setParentCommand(parentCommand);
		
		addSubtree(baseCommand);
    
		doSkipProxBlenEqCheck();
	}

	@Override
	void initProgressMonitor() {
	  //  do nothing...
	}
	
	myMolecule getOrigMol() {
	  return baseCommand.getOrigMol();
	}
	
	BuildSequence.Build getCommand() {
	  return cmd;
	}
	
	int invokeBuild(int expectedConformerCount, 
			BuildCommandBase.BuildEffort effort) {
		
	  if (CleanArgs.verboseLevel>0) {
	    CleanArgs.verboseInc("Proxy invoked");
	  }
	    
		int state = invokeBuild_0(expectedConformerCount,effort);
		
		if (CleanArgs.verboseLevel>0) {
		  CleanArgs.verboseDec("Done:" + getStateString(state));
		}
		
		return state;
	}
	
	int invokeBuild_0(int expectedConformerCount,
			BuildCommandBase.BuildEffort effort) {

		debugPrintout debug=CleanArgs.getDebug();

		if (debug!=null) {
			debug.printB("Proxy invokeBuild()");
		}
		
	  double[][][] baseconfs = baseCommand.getCoordinates();
	    int  baseConfCount = 0;
	    if (baseconfs!=null) baseConfCount = baseconfs.length;
			
		//Build the base command only if it has no unreported conformers
		if (baseConfCount<=reportedConformerCount) {
			if (debug !=null) {
				debug.printB("Invoke unerlying build");
			}
			// Requests expected plus the number of already reported conformers, minus the base
			// count, which is at least the expected count here: expected 5, base 3, reported 3
			// asks for 5. Any state other than COMPLETE, such as FAILED or CANCELLED, is passed up
			// unchanged.
			int ret = baseCommand.build(expectedConformerCount - baseConfCount + reportedConformerCount, effort);
			if (ret != COMPLETE) {
				return ret;
			}
		}
		
		baseconfs = baseCommand.getCoordinates();
		baseConfCount = 0;
		if (baseconfs!=null) baseConfCount = baseconfs.length;
		
		// A base build that completed without adding conformers leaves nothing to report, so the
		// proxy fails instead of registering an empty set.
		if (baseConfCount<=reportedConformerCount) {
			System.err.println("Warning! Inconsystent proxy build command.");
			return FAILED;
		}
		
		if (debug !=null) {
			debug.println("Report "+ (baseConfCount-reportedConformerCount) + " cached conformers");
		}

		double[][][] newc = new double[baseConfCount-reportedConformerCount][][];
		double[] newe = new double[baseConfCount-reportedConformerCount];
		double[] basee = baseCommand.getEnergies();

		for (int i=0;i<newc.length;i++) {

			// The mapping is computed from the first unreported conformer that reaches this point
			// and is then reused for every later conformer of every later call.
			if (secondPerm==null) {
				
				if (debug !=null) {
					debug.printBC("Generating second permutation");
				}
				
				myMolecule basemol = baseCommand.getFragment().getFragMol();
				Molecule cxbasemol = basemol.getOriginalMolCopy();
				
				myMolecule thismol = getFragment().getFragMol();
				Molecule cxthismol = thismol.getOriginalMolCopy();
				
				double[][] baseconf = baseconfs[reportedConformerCount+i];
				
				Substructure3DSearch gSSS = new Substructure3DSearch();
				gSSS.setMolecules(cxbasemol,cxthismol);
				// The base conformer's coordinates serve as the query geometry, with exact
				// matching and geometry constraints both left on.
				gSSS.setQueryCoordinates(baseconf);
				gSSS.setIgnoreExactMatching(false);
				gSSS.setIgnoreGeometryConstraints(false);

				// Without a match no atom can be placed, so the build stops with an exception.
				if (!gSSS.findFirst()) {
					if (debug != null) {
						debug.printBC("Remap error");
						basemol.place3DApplet("Basemol actual",baseconf);
					}
					System.err.println("Remap error 1.");
					throw new IndexOutOfBoundsException();
				}
				secondPerm = gSSS.getResult();

				if (debug !=null) {

					debug.printBC("Geometry mapping was succesful.");
					basemol.place3DApplet("Basemol actual",baseconf);
          double[][] permconf = new double[secondPerm.length][];
          for (int j=0;j<secondPerm.length;j++) {
					  permconf[j] = baseconfs[reportedConformerCount+i][secondPerm[j]].clone();
					}
					thismol.place3DApplet("Permutated",permconf);
				}

			}
					
			newc[i] = new double[permTable.length][];

			newe[i] = basee[reportedConformerCount+i];

			// Mapping, permutation table and fragment atom count must all agree before any row is
			// filled; a mismatch throws.
			if (
					(secondPerm.length!=permTable.length)
					||
					(permTable.length!=getFragment().getFragMol().a)
			) {
				System.err.println("Consistency error in proxy");
				throw new NullPointerException();
			}
			// Base atom j lands at index secondPerm[j] of this fragment, so secondPerm {2,0,1}
			// puts base atom 0 at index 2. Each row is cloned rather than shared with the base
			// command.
			for (int j=0;j<secondPerm.length;j++) {
				newc[i][secondPerm[j]] = baseconfs[reportedConformerCount+i][j].clone();
			}	
		}

		registerCoordinates(newc);
		registerEnergies(newe);

		// Moving the mark up to the base count makes the next call skip everything registered
		// here.
		reportedConformerCount = baseConfCount;
		
		return COMPLETE;
	}
}
