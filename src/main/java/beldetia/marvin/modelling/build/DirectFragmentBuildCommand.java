/*
 * Builds conformers for one fragment directly with a FuseBuilder, instead of reusing another
 * command's results. The constructor reads atoms and the molecule from the build sequence entry
 * and creates the builder from the fragment molecule and its stereo data. invokeBuild runs
 * invokeBuild_0, which calls invokeClean to try parameter sets from a CleanPreferences iterator
 * and registers the builder's coordinates when a run completes. A failure is remembered, so later
 * invokeBuild calls return FAILED without running the builder again.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

public class DirectFragmentBuildCommand extends BuildCommand {
  
  myMolecule mol;
  myMolecule origmol;
  FuseBuilder builder;
  /**
   * Last parameter set handed out by cleanPref; it is fed back into iterateActualParam, so the
   * next set depends on it, also across calls.
   */
  FuseBuilder.CleanParams actualParam;
  FuseBuilder.CleanPreferences cleanPref=null;
  BuildSequence.Build cmd = null;
  //"boolean" state fields
  boolean cleanFailed = false;

  int[] selAtoms;
  int[] anchAtoms;

  BuildSequence.Build getCommand() {
    return cmd;
  }

  /**
   * True only when the state is FAILED and no coordinates were registered; a failed state that
   * still has coordinates does not count.
   */
  boolean hasDirectBuildChildFailed() {
    return getState()==FAILED && (getCoordinates()==null||getCoordinates().length==0);
  }

  public DirectFragmentBuildCommand(BuildCommand parentCommand,CleanSettings clSettings,BuildSequence.Build cmd,debugPrintout debug)
  {
    super(clSettings);
    setParentCommand(parentCommand);
    this.cmd = cmd;
    actualParam = null;
    cleanPref = new FuseBuilder.CleanPreferences();

    selAtoms = cmd.getAtoms();
    anchAtoms = cmd.getAnchAtoms();
    origmol = cmd.getMol();

    if (debug!=null) debug.incLevel("Direct fragment build init");
    if (CleanArgs.doVerbose()) CleanArgs.verbose("Direct fragment build init");
    
    mol = getFragment().getFragMol();
    
    if (debug!=null) {
      debug.printBC("Molecule");
      mol.printout(debug);
    }
    builder = new FuseBuilder(mol,getFragment().getStereo());

    if (debug!=null) {
      debug.decLevel();
      mol.placeApplet("Fragment");
    }
    
    disableFallback();
  }


  void initProgressMonitor() {
    //	    do nothing...
  }

  private int invokeClean(int expectedConfs)
  {
    int ret=0;
    int tracerid = -1;
    
    // Tracer detail is raised here and lowered with the saved node id before the single return, so
    // both steps stay paired.
    if (CleanArgs.cltracer!=null) {
      tracerid = CleanArgs.cltracer.getNodeID();
      CleanArgs.cltracer.incDetail(Tracer.TIDS.FUSEBUILDER_INVOKECLEAN);
    }
    

    debugPrintout debug=CleanArgs.getDebug();


    // Stays FAILED if the preferences yield no parameter set at all.
    ret = FAILED;
    while ((actualParam=cleanPref.iterateActualParam(actualParam,expectedConfs))!=null)
    {
      if (debug!=null) debug.printB("New iteration");

      if (CleanArgs.doVerbose()) {
        CleanArgs.verbose("New iteration on parameters");
        CleanArgs.verbose("Invoke makeCoords2()");
      }
      
      final int cleanRes = builder.makeCoords2(actualParam,null,cleanSettings,/*cancellable=*/true);

      if (CleanArgs.doVerbose()) {
        CleanArgs.verbose("MakeCoords2() returned with " + cleanRes);
      }

      if (debug!=null) {
        if (debug.getWillPrint()) {
          debug.printB("Cleaner result:");
          switch(cleanRes) {
            case COMPLETE:
              debug.println("OK.");
              debug.println("Max conf count reached: " + builder.isMaxConfCountReached());
              break;
            case FAILED:
              debug.println("FAILED.");
              break;
            case CANCELLED:
              debug.println("CANCELLED.");
              break;
          }
          debug.println("Max conf count reached: " + builder.isMaxConfCountReached());
        }
      }

      // The latest attempt's result is what gets returned, so an iteration that ends after
      // conformer limit failures returns FAILED.
      ret = cleanRes;

			//Try the next parameter set only if this one failed by reaching the conformer limit
			if (!(
			    (cleanRes==FAILED)
			    &&
			    (builder.isMaxConfCountReached())
			)) break;
		}
		
		if (debug!=null) {
		  debug.printB("Return status=" + ret);
		}
		
		if (CleanArgs.cltracer!=null) {
		  CleanArgs.cltracer.decDetail(tracerid);
		}
		
		return ret;
	}

	myMolecule getOrigMol() {
	  return origmol;
	}
	
	boolean firstInvoke = true;

	boolean fallbackDoneToSFAST = false;

	boolean coordinatesGenerated=false;

	int invokeBuild(int expectedConformers,
			BuildCommandBase.BuildEffort effort)
	{
	  if (CleanArgs.doVerbose()) {
	    CleanArgs.verbose("invokeBuild in direct fragment build");
	  }
	  
		// Failure is latched: once a clean has failed, each later call fails at once without
		// running the builder.
		if (cleanFailed) return FAILED;
		if (fallbackDoneToSFAST) {
		  if (CleanArgs.doVerbose()) {
		    CleanArgs.verbose("Fallback done to S{fast}=true; return state fail");
		  }
			return FAILED;
		}
		
		if (CleanArgs.verboseLevel>0) {
		  CleanArgs.verbose("Invoking direct build.");
		}
		
		final int clstate = invokeBuild_0(expectedConformers,effort);

		if (clstate==COMPLETE) coordinatesGenerated = true;
		if (clstate==FAILED) {
		  cleanFailed = true;
		}

		if (
				(clstate==COMPLETE)
				||
				(clstate==CANCELLED)
		) return clstate;
		
		return FAILED;
		
	}
	
	int invokeBuild_0(int expectedConformers,
			BuildCommandBase.BuildEffort effort)
	{

		if (firstInvoke) {
			firstInvoke=false;
		}

		// The builder's optimization limit is forced to 0.01 on every call before any run.
		builder.setOverridenOptimizationLimit(0.01);
		
		// A nonzero result from the previous run ends the build, unless that run had reached the
		// conformer limit, in which case the clean is tried again.
		if (
				(builder.getLastResult()!=0)
				&&
				(!builder.isMaxConfCountReached())
		) return FAILED;

		int clstate;
		if (CleanArgs.verboseLevel>0) {
		  CleanArgs.verboseInc("Incoking Direct fragment build  - method invokeClean()");
		}

		clstate=invokeClean(expectedConformers);
		
		if (CleanArgs.verboseLevel>0) {
		  CleanArgs.verboseDec("returned:"+ clstate);
		}

		switch (clstate) {
		case COMPLETE:
			// Only coordinates are registered on this path; no energies are set here.
			registerCoordinates(builder.getCoordinates());
		return COMPLETE;
		case FAILED: return FAILED;
		case CANCELLED: return CANCELLED;
		// Any unexpected state is reported and treated as FAILED, which invokeBuild then latches
		// in cleanFailed.
		default:
			System.err.println("ERROR: wrong return state from invokeClean()");
		}
		return FAILED;
	}
}
