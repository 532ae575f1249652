package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.FragmentPool;

/**
* is a command that can produce conformations in it's 
* basic invokeBuild() method and can also report on observed deficiencies
*/

public abstract class BuildCommand extends BuildCommandBase {
  
  int mdcount = 0;
  int fallbackToOld = 200;
  
  int falsesBeforeMD = 10;
  int mdcountBeforeFallback = 20;
    
  boolean requestRebuildProxy = false;
  
  public boolean canFallFAST = false;
  public boolean fallFastOccured = false;
           
  /**
  * Counts how many times invokeBuild() was called.
  * NOT THE NUMBER OF PERFORMED BUILDS!
  */
  int invokeBuildCallCounter = 0;
  /**
   * Counts invokeBuild() calls, not performed builds.
   */
  int invokeBuildCallCounterMD = 0;
  
  BuildCommandBase.BuildEffort lastFailedEffort = null;
  
  FragmentPool tmpPoolForOptimization = null;

  /**Constructs a build command in unknown state.
    @param settings is the root of the tree containing a reference to all settings
  * for this build. This may not be null.
    */
  
  public BuildCommand(CleanSettings settings)
  {
    super(settings);
  }

  //Fast fallback is not supported here.
  int tryFastFallback() {
    // Every caller of this method gets an exception.
    throw new UnsupportedOperationException("FastFallBack is not supported.");
  }


  /**
   * Loops until the filtered pool holds expectedConformers entries. Returns CANCELLED if
   * cancelled, FAILED if the filtered pool ends up empty, and COMPLETE otherwise, even when fewer
   * conformers were found than expected.
   */
  protected int fetchCoordinates(int expectedConformers,
         boolean reportAll,
         boolean flushPreselect,
         boolean optimizeAll,
         debugPrintout debug,
         BuildCommandBase.BuildEffort effort)
  {
    if (CleanArgs.doVerbose()) {
      CleanArgs.verbose("fetchCoordinates()", "expectedConformers="+expectedConformers +" effor=" + effort.toString());
    }
    
    // The working pools are created lazily for the current fragment and kept across calls.
    if (poolHardError==null)
      poolHardError = new FragmentPool(getFragment());
    if (poolSoftErrorBeforeOptimization==null)
        poolSoftErrorBeforeOptimization = new FragmentPool(getFragment());
    if (poolSoftErrorAfterOptimization==null)
      poolSoftErrorAfterOptimization = new FragmentPool(getFragment());
    if (tmpPoolForOptimization==null)
        tmpPoolForOptimization = new FragmentPool(getFragment());

     // Only one light build round is allowed per call, so the loop cannot keep falling back to the
     // lightest effort.
     int maxLightBuildCount = 1;
    while (poolFilteredConformers.size()<expectedConformers)
    {
      int neededConformers = expectedConformers - poolFilteredConformers.size();
      
      if (CleanArgs.doVerbose()) CleanArgs.verbose("Build loop started, needed=" + neededConformers);

          
      if (isCancelled()) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Cancelled");
        
        return BuildCommandBase.CANCELLED;
      }

      //Optimize the soft error conformers if the effort allows it
      if (
          (effort.isAllowOptimization())
          &&
          (poolSoftErrorBeforeOptimization.size()!=0)
         )
      {
        if (debug!=null) {
          debug.println("Optimization allowed, try (pool size="+poolSoftErrorBeforeOptimization.size()+")");
          poolSoftErrorBeforeOptimization.printout("Soft error before optimization pool",debug);
        }
        
        int newConformers = poolSoftErrorBeforeOptimization.filterOptimize(neededConformers, 
            tmpPoolForOptimization, 
            poolSoftErrorAfterOptimization,
            poolHardError,
            poolStereoError,
            getOptLimit(),
            cleanSettings);
        if (newConformers!=0)
        {
          if (debug!=null) 
          {
            debug.println("NewConformers="+newConformers+", new loop");
            tmpPoolForOptimization.printout("tmp pool afetr opt",debug);
          }
          // Duplicates of conformers already in the filtered pool are removed before the move, so
          // the filtered pool stays unique within the energy and RMSD limits.
          int rc = tmpPoolForOptimization.removeDuplicates(this,poolFilteredConformers,getDenergyLimit(),getMinRMSD(), cleanSettings);
          if (CleanArgs.doVerbose()) CleanArgs.verbose("Removed " + rc +" equivalents from new optimizeds");
          
          rc = tmpPoolForOptimization.moveAllTo(poolFilteredConformers);
          
          if (CleanArgs.doVerbose()) CleanArgs.verbose("Added " + rc +" new to filtered");
          
          continue;
        }
      }
      
      //Try a light build
      if (maxLightBuildCount>0)
      {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Try light build (max=" + maxLightBuildCount + ")");
  
        
        maxLightBuildCount--;
        int newConformers=0;
        //Repeat the light build as long as it produces new filtered conformers
        while (true) {
          int filtSizeBefore = poolFilteredConformers.size();
          newConformers = callInvokeBuild(neededConformers,effort.LIGHTEST,reportAll);
          int filtSizeAfter = poolFilteredConformers.size();
          
          if (CleanArgs.doVerbose()) CleanArgs.verbose("NewConformers="+newConformers + " filtBef="+filtSizeBefore + " filtAft="+filtSizeAfter);
          
          if (filtSizeAfter>=expectedConformers) {
            if (CleanArgs.doVerbose()) CleanArgs.verbose("All conformers generated");
            break;
          }
          if (filtSizeAfter>filtSizeBefore) { //Progress was done since callInvokeBuild();
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Valid, filtered conformer generated, new loop");
            continue;
          }
          if (CleanArgs.doVerbose()) CleanArgs.verbose("No new filtered conformer generated");
          break;
        }
        
        if (newConformers!=0)
        {
          if (debug!=null) {
            debug.println("NewConformers="+newConformers+", new loop");
          }
          continue; // Light build run --> new loop        
        }
        // A COMPLETE build that added no conformers still restarts the loop, because the soft
        // error pool may now hold candidates for optimization.
        if (getStateLastInvokeBuild()==BuildCommandBase.COMPLETE) {
          if (CleanArgs.doVerbose()) CleanArgs.verbose("Last invoke build succeed, new loop");
          
          continue; // Light build called --> new loop
        }
      } 
      
      //Invoke the desired build type
      
      if (!effort.equals(effort.LIGHTEST)) {
        if (CleanArgs.doVerbose()) 
          CleanArgs.verbose("Try given build: " + effort.toString());
        
        final int newConformers=callInvokeBuild(neededConformers,effort,reportAll);
        if (
            (newConformers!=0)||(getStateLastInvokeBuild()==BuildCommandBase.COMPLETE)
           )
        {
          if (debug!=null) debug.println("nc="+newConformers+", s="+getStateLastInvokeBuild()+", new loop");
          
          continue; //Given build run --> new loop
        }          
      } else {
        if (CleanArgs.doVerbose()) 
          CleanArgs.verbose("Effort==LIGHTEST, do not reinvoke build");
        
      }
      
      // Ends the loop when no step made progress; without this, a build that keeps returning
      // nothing would loop forever.
      break;
    }
    
    if (poolFilteredConformers.size()==0) {
      
      if (CleanArgs.doVerbose()) 
        CleanArgs.verbose("Filtered pool size is 0, report failed");
      
      // Recorded so callers can see which effort failed.
      lastFailedEffort = effort;
      return BuildCommandBase.FAILED;
    }
    
    return BuildCommandBase.COMPLETE;
  }

}
