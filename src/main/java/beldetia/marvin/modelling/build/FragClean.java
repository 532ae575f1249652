/*
 * Builds and cleans a single selected fragment in 3D. startCleanOnSingleFragment takes the
 * fragment from the molecule input and builds a BuildSequence tree. It turns the tree's root into
 * a BuildCommand through createRootBuildCommand and runs the build with the final-optimisation
 * limits from the settings. It then maps the energy-sorted conformer coordinates back to molecule
 * atom order. createBuildCommand dispatches on the kind of build step. Proxy steps share their
 * base command through the static proxyTargets list, which a new clean resets and root
 * construction empties.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CalculationInput;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.MultipleConformersResultImpl;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;

import java.util.Vector;

/*Helper class to construct build commands for a fragment build tree
 and to clean a single fragment
*/
public class FragClean {

  /**
   * invokeSingle cuts the reported conformers to one, while genConfCount still sets how many are
   * generated. The build's cancel state maps to CalculationAbortedException, and its fail state to
   * CalculationFailedException.
   */
  public static MultipleConformerResult startCleanOnSingleFragment(CalculationInput in, CleanSettings settings, boolean invokeSingle)
      throws CalculationFailedException, CalculationAbortedException {
	  CxnMoleculeInput moli = (CxnMoleculeInput)in;
	  Fragment frag = moli.getSelMolFrag(true,settings);
	  StereoCriteriaList stereo = frag.getStereo();
	  VerbosePrinter vp=settings.getVerbosePrinter("startCleanOnSingleFragment()");
	  debugPrintout debug = CleanArgs.getDebug();
	  // proxyTargets is static, so whatever an earlier clean left there is dropped before this
	  // tree is built.
	  if (proxyTargets!=null) proxyTargets.removeAllElements();
	  proxyTargets = new Vector();
	  int genConfCount = settings.getGeneratedConformerCount();
	  int reportedConfCount = settings.getReportedConformerCount();
	  if (invokeSingle){
		  reportedConfCount = 1;
	  }
	  if (vp!=null) vp.print("Init fragment build tree");
	  if (debug!=null) debug.incLevel("Init fragment build tree");
	  if (CleanArgs.doVerbose()){
		CleanArgs.verboseInc("Stereo requirements for fragment");
		if (stereo!=null)
			for (int j=0;j<stereo.getSize(); j++){
				CleanArgs.verbose(stereo.get(j).toString());
			}
		CleanArgs.verboseDec("");
	  }
	  //...constructs build tree
	  myMolecule mol;
		// Only prints the fragment molecule and its details, and nothing is changed for the build
		// below.
		if (debug!=null){
			if (debug!=null)
				debug.println("Debug null "+(CleanArgs.getDebug()==null));
			mol = frag.getFragMol();
			mol.placeApplet("Molecule");
			if (debug!=null)
				debug.println("Debug null "+(CleanArgs.getDebug()==null));
			debug.incLevel("Molecule details");
				if (debug!=null)
					debug.println("Debug null "+(CleanArgs.getDebug()==null));
				mol.printout(debug);
				if (debug!=null)
					debug.println("Debug null "+(CleanArgs.getDebug()==null));
			debug.decLevel();
		}
		if (debug!=null)
			debug.println("Invoke BuildSequence constructor");
	  BuildSequence seq = new BuildSequence(frag.getFragMol(),stereo,
	    							settings,true);
	  if (debug!=null) debug.printBC("Build seq -> build tree");
	  BuildCommand cmd = createRootBuildCommand(seq.getTree(),settings,
	  	frag.getFragMol(),debug);
	  if (debug!=null) debug.decLevel();

	  // With this debug switch set, the method stops after building the command tree and reports a
	  // failed calculation.
	  if (Clean3D.OPT_DEBUG_SKIPBUILD) throw new CalculationFailedException();

	  if (debug!=null) debug.printBC("Start cleaning");
	  // The root command gets the final-stage limits (RMSD, energy change, optimisation) from the
	  // settings before the build starts.
	  cmd.canFallFAST = true;//ok to go ugly when building, if problems emerge
	  cmd.setUseHBonds(true);
	  cmd.setMinRMSD(settings.getFinalRMSDLimit());
	  cmd.setDenergyLimit(settings.getFinalDEnergy());
	  cmd.setOptLimit(settings.getOptLimitFinaloptValue());
	  if (debug!=null)
	  	debug.println("Invoke startBuild in subtree");
      // The four false flags and the canceller from the settings configure the effort object,
      // whose HEAVYEST level is passed to the build.
      BuildCommandBase.BuildEffort ef = new BuildCommandBase.BuildEffort(false,false,false,false,settings.getCanceller());
	  // The returned state decides the outcome. The hyperfine pass runs only after a successful
	  // build and when the option is given.
	  int laststate = cmd.build(genConfCount,false,false,true,ef.HEAVYEST);
	  if (laststate==BuildCommandBase.STATE_CANCEL) {
            throw new CalculationAbortedException();
        }
      else if (laststate==BuildCommandBase.STATE_FAIL) {
            throw new CalculationFailedException();
        }
      else if (laststate==BuildCommandBase.STATE_SUCCES && settings.isOptionHyperfineGiven()){
          laststate = cmd.doHyperfine();
      }
      
	  //...transforms coordinates into molecule format (including H atoms as well)
	  //from [#conformer][#atom][0|1|2]=x|y|z in cmd to
	  //double[#conformer][(frag1mol atom index in cmd)][3]=x|y|z
	  MultiConformerImpl mi = new MultiConformerImpl();
            mi.setCoordinates(cmd.getCoordinates());
            mi.setEnergies(cmd.getEnergies());
            // Sorting happens before mapping, so conformer 0 of the result is the lowest-energy
            // one.
            mi.sortByEnergy();
            double[][][]c = mi.getCoordinates();
            int[] alist = cmd.getAtomList();
            double[][][] cp = new double[c.length][][];
            for (int i = 0; i < cp.length; i++){
                cp[i] = new double[c[i].length][];
                // Every conformer must have one row per atom of the command's atom list; otherwise
                // the call throws.
                if (c[i].length!=alist.length) throw new UnsupportedOperationException();
                for (int j = 0; j < cp[i].length; j++){
                    // Row j belongs to molecule atom alist[j]. With alist {2, 0, 1}, the first row
                    // goes to cp[i][2]. Atoms missing from the list stay null.
                    cp[i][alist[j]] = c[i][j];
                }
            }
      double[] e = mi.getEnergies();
      int storedcount = c.length;
      // A count of zero or less keeps every conformer. Otherwise the lowest-energy ones are kept,
      // so 5 requested of 3 built stores 3.
      if (reportedConfCount>0) storedcount = Math.min(reportedConfCount, cp.length);
      return new MultipleConformersResultImpl(in, cp, e, moli.getAtomCount(), storedcount);
   }


    /**
     * Holds the base commands created for proxy steps so that equal base steps reuse one command.
     */
    static Vector proxyTargets = new Vector(); //Vector(BuildCommand)
  //...creates a build command for a fragment proxy
  static BuildCommand createProxyBuildCommand(BuildCommand parent, CleanSettings settings,
  	 BuildSequence.ProxyBuild cmd, myMolecule mol, debugPrintout debug){
  	if (debug!=null) debug.println("Cerate Proxy");
  	BuildSequence.Build tc = cmd.getBase();
  	//...find proxy base among already created ones
  	BuildCommand bc = null;
  	// A match needs getCommand() to equal the proxy's base step. A new base is created without a
  	// parent and then remembered.
  	for (int i=0; i<proxyTargets.size(); i++){
  		if (((BuildCommand)proxyTargets.get(i)).getCommand().equals(tc)){
  			bc = (BuildCommand)proxyTargets.get(i);
  			break;
  		}
  	}
  	if (bc==null){ //construct a new proxy target
	  	bc = createBuildCommand(null,settings, tc, mol, debug);
	  	proxyTargets.add(bc);
	  }
	  BuildCommand ret = new BuildCommandProxy(parent, bc, cmd);
  	return ret;
  }

  static BuildCommand createDirectBuildCommand(BuildCommand parent, CleanSettings settings,
  	BuildSequence.BuildFrag cmd, myMolecule mol, debugPrintout debug){
  	// A step that already carries a command returns it directly, and the parent is ignored.
  	if (cmd.getOtherCommand()!=null){
  		if (debug!=null){
  			debug.println("Fragment query");
  			cmd.printout(debug,mol);
  		}
  		return cmd.getOtherCommand();
  	}
  	BuildCommand ret = new DirectFragmentBuildCommand(parent, settings, cmd, debug);
  	return ret;
  }

  static BuildCommand createFuseBuildCommand(BuildCommand parent, CleanSettings settings,
  	BuildSequence.BuildFuse cmd, myMolecule mol, debugPrintout debug){
  	//...crate a specific build command if molecule requires that
  	int[]oa = cmd.getResolvedOA();
  	int[][]ghosts = cmd.getGhostBonds();
  	BuildCommand ret = null;
  	// Overlapping anchor atoms or ghost bonds select OABuildCommand and record an instrumentation
  	// flag when the settings carry instrumentation. Otherwise an ordinary fragment fuse is made.
  	if ((oa != null && oa.length >0)||(ghosts != null && ghosts.length>0)) {
  		if (debug!=null) debug.println("Resolve overlapping anch/ghost bonds");
       if (settings.getInst()!=null) settings.getInst().addFlag(new Instrumentation.OABuildCommandFoundFlag());
  		ret = new OABuildCommand(parent, settings, cmd);
  	} else {
  		ret = new FragFragFuseBuildCommand(parent, settings, cmd, mol, debug);
  	}
	return ret;
   }



  public static BuildCommand createBuildCommand(BuildCommand parent, CleanSettings settings,
  		  		BuildSequence.Build cmd, myMolecule mol, debugPrintout debug){
  	// Checks BuildFrag, then BuildFuse, then SimpleBuild, which returns its attached command. Any
  	// other step is cast to ProxyBuild.
  	if (BuildSequence.BuildFrag.class.isInstance(cmd))
  		return createDirectBuildCommand(parent, settings, (BuildSequence.BuildFrag)cmd, mol, debug);
  	else
  		if (BuildSequence.BuildFuse.class.isInstance(cmd)){
  			BuildSequence.BuildFuse f;
  			// Follows the redirect chain to the last fuse step, and the command is created for
  			// that step.
  			for (f = (BuildSequence.BuildFuse)cmd; f.getRedirect() != null; ) f = f.getRedirect();
  			return createFuseBuildCommand(parent, settings, f, mol, debug);
  		}
  		else
  			if (BuildSequence.SimpleBuild.class.isInstance(cmd))
  				return ((BuildSequence.SimpleBuild)cmd).getOtherCommand();
  			else
  				return createProxyBuildCommand(parent, settings, (BuildSequence.ProxyBuild)cmd, mol, debug);
  }

  public static BuildCommand createRootBuildCommand(BuildSequence.Build cmd, CleanSettings settings, myMolecule mol, debugPrintout debug){
  	if (debug!=null){
  		debug.printB("Create root build command");
  		debug.print("<UL><LI>");
  	}
  	BuildCommand ret = createBuildCommand(null, settings, cmd, mol, debug);
  	if (debug!=null) debug.print("</UL>");
  	// Emptying the list here limits the sharing of proxy bases to a single tree.
  	if (proxyTargets!=null) proxyTargets.removeAllElements();
  	return ret;
  }


}
