/*
 * Holds an ordered, growable list of fragment conformers and routes them between pools. Conformers
 * enter through addConformer, which can optimize them first and, when equivalence checking is on,
 * rejects any that match a stored one within an energy window and RMSD limit, optionally swapping
 * in the lower-energy copy. filterOptimize and filterSteric drain this pool from the front and
 * classify each conformer by its steric and stereo check results. Each one goes to one of up to
 * four destination pools, and only those accepted into the OK pool are counted. removeDuplicates
 * prunes this pool against two other conformer sets and against itself, while the Multiconformer
 * methods expose coordinates and energies by index.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Optimization;

import java.util.BitSet;
import java.util.Vector;

public class FragmentPool implements Multiconformer
{
    /**
     * Raw Vector kept in insertion order; get and remove cast each element to FragmentConformer,
     * so only FragmentConformer objects may be stored here.
     */
    Vector confs=new Vector();
    /**
     * Copied from the fragment by the one-argument constructor; the seven-argument constructor
     * leaves it null.
     */
    CleanSettings cleanSettings=null;
    private boolean optimizeOnAddon=false;
    private boolean eqcheckAdded=false;
    /**
     * RMSD threshold handed to frag.isEquivalent when checking a new conformer against stored
     * ones.
     */
    private double minrmsd=0.1;
    /**
     * Energy window for the add-time equivalence check; any negative value compares against every
     * stored conformer regardless of energy.
     */
    private double de=-1;
    private boolean keepLowerEOnEqchk=false;
    /**
     * Starts at the CleanSettings default and is replaced only by a positive constructor argument.
     */
    private double optLimitOnAddon=CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;
    Fragment frag = null;

    /**
     * Creates empty pool.
     */
    public FragmentPool(Fragment f)
    {
    	this.frag=f;
        cleanSettings=f.getCleanSettings();
    }
    /**
     * Creates empty pool.
     */
    public FragmentPool(Fragment f,boolean optOnAdd,double optLimit,boolean eqcOnAdd,double de,double minrmsd,boolean keeple)
    {
    	this.frag=f;
        this.optimizeOnAddon=optOnAdd;
        this.eqcheckAdded=eqcOnAdd;
        // A zero or negative optLimit keeps the default limit.
        if(optLimit>0) this.optLimitOnAddon = optLimit;
        this.minrmsd=minrmsd;
        this.de=de;
        this.keepLowerEOnEqchk=keeple;
        // Rejecting optimize-without-eqcheck at construction means every pool that optimizes on
        // add also deduplicates.
        if(optimizeOnAddon && !eqcOnAdd){
            throw new UnsupportedOperationException("No eqcheck after optimization specified");
        }
    }

    /**
     * Adds the conformer. 
     * @return 1 if added. 0 if equivalent check failed.
     */
    public int addConformer(double[][] c){
        // Raw coordinates cannot be used with an optimizing pool; otherwise they are wrapped in a
        // conformer and passed to addConformer(FragmentConformer).
        if(optimizeOnAddon){
            throw new UnsupportedOperationException("Optimized state could not be determined");
        }else{
            //can not be optimized
            return addConformer(new FragmentConformer(frag,c));
        }
    }

    /**
     * Adds the conformer.
     * @return 1 if added. 0 if equivalent check failed.
     */
    public int addConformer(double[][] c,double e){
        if(optimizeOnAddon){
            throw new UnsupportedOperationException("Optimized state could not be determined");
        }else{
            return addConformer(new FragmentConformer(frag,c,e));
        }        
    }
    /**
     * @return number of added conformers.
     */
    public int addConformers(double[][][] c){    	
        // Summing the 0/1 results gives the number actually stored, so duplicates contribute
        // nothing.
        int ret=0;
        for(int i=0;i<c.length;i++){
            ret+=addConformer(c[i]);
        }
        return ret;
    }
    /**
     * @return number of added conformers.
     */
    public int addConformers(double[][][] c,double[] e){
        // e is indexed in step with c, so it must be at least as long as c.
        int ret=0;
        for(int i=0;i<c.length;i++){
            ret+=addConformer(c[i],e[i]);
        }
        return ret;
    }
    /**
     * @return <code>true</code> if optimization was done.
     */
    public boolean ensureOptimizationBeforeAddon(FragmentConformer c){            
        // Optimizes only when this pool is configured for it and the conformer is not yet
        // optimized to optLimitOnAddon; the true result tells callers the coordinates changed.
        if(optimizeOnAddon && !c.isOptimized(optLimitOnAddon)){
            if(CleanArgs.doVerbose()){
                CleanArgs.verbose("Optimize before addon");
            }
            c.optimize(optLimitOnAddon);
            // With debugging on, the optimized coordinates are shown for inspection.
            final debugPrintout debug=CleanArgs.getDebug();
            if(debug!=null){
                c.frag.fragMol.place3DApplet("Optimized: ",c.coord);
            }
            return true;
        }else{
            return false;
        }
    }
    /**
     * @return 0 if equilvalence test failed,1 if add succeeded
     */
    public int addConformer(FragmentConformer c)
    {
        // The result is not needed here, but the call must run first so the equivalence check
        // below compares the optimized coordinates.
        if(ensureOptimizationBeforeAddon(c)){
            //it's OK
        }
        if(eqcheckAdded){
            for(int i=0; i<getConfCount(); i++){                
                // Example with de=0.5 and a new energy of 10.3: a stored conformer at 10.0 is
                // compared (difference 0.3), one at 10.9 is skipped (difference 0.6).
                if(de<0 || Math.abs(c.getEnergy() - get(i).getEnergy())<=de){
                    final boolean same=frag.isEquivalent(getCoordinates(i),c.getCoordinates(),minrmsd);
                    if(CleanArgs.doVerbose()){
                        CleanArgs.verbose("Check with #"+i+" same: "+same);
                    }
                    // The first equivalent match ends the search. A lower-energy newcomer takes
                    // the old one's index, but 0 is still returned, so counts reflect new entries
                    // only.
                    if(same){
                        if(keepLowerEOnEqchk && c.getEnergy()<get(i).getEnergy()){
                            confs.setElementAt(c,i);
                        }
                        return 0;
                    }
                }
            }
        }
        // A conformer that matched nothing, or every conformer when eqcheck is off, is appended at
        // the end.
        confs.add(c);
        return 1;
    }
    public int size(){
        return confs.size();
    }
    /**
     * Removes conformer from the pool (this call removes item).
     */
    public FragmentConformer remove(int n){
        // Later conformers shift down one index, so callers looping over the pool must account for
        // that.
        FragmentConformer ret=(FragmentConformer)confs.remove(n);
        return ret;
    }
    public FragmentConformer get(int n){
        return (FragmentConformer)confs.get(n);
    }
    /**
     * Sorts the conformers by ascending energy.
     */
    public void sortByEnergy(){
        // A linear pre-scan finds an already ascending order and skips the sort entirely.
        boolean needsort=false;
        for(int i=0;i<size()-1;i++){
            if(get(i).getEnergy()>get(i+1).getEnergy()){
                needsort=true;
                break;
            }
        }
        if(needsort==false) return;
        // The Sortable callbacks compare energies by index and swap elements directly in confs, so
        // the sort is done in place.
        Optimization.quickSort(0,confs.size()-1,new Optimization.Sortable() {
            public boolean isGreater(int i, int j) {
                return get(i).getEnergy()>get(j).getEnergy();
            }
            public void swap(int i, int j) {
                FragmentConformer fci = get(i);
                FragmentConformer fcj = get(j);
                FragmentPool.this.confs.setElementAt(fci, j);
                FragmentPool.this.confs.setElementAt(fcj, i);
            }
        });
    }

    /**
     * Does nothing without a debug printer; each conformer is shown with its index, energy and
     * optimization-required flag, drawn with the first conformer's fragment molecule.
     */
    public void printout(String s,debugPrintout debug){
        if(debug==null) return;
        if(size()==0){
            debug.println("EMPTY");
            return;
        }
        double[][][] c=new double[getConfCount()][][];
        String[] desc=new String[getConfCount()];
        for(int i=0;i<getConfCount();i++){
            FragmentConformer fc=get(i);
            c[i]=fc.getCoordinates();
            desc[i]="#"+i+" E="+fc.getEnergy()+" optreq:"+fc.getOptimizationRequired();
        }
        get(0).frag.getFragMol().place3DApplets(s,c,null,desc);
    }
    
    /**
     * @param poolOK pool for correct items with low Estrain. null ignores poolOK
     * @param poolSofterror pool for items with high estrain or invalid deformed SP3. null ignores poolSofterror
     * @param poolHardError pool for items with severe steric errors. null ignores poolHardError
     * @param poolStereoError pool for items with stereoerrors. null ignores poolStereoError
     * @return Number of values added to poolOK.
     */
    private static int addToPoolSteric(
            FragmentConformer fc,
            FragmentPool poolOK,FragmentPool poolSofterror,FragmentPool poolHardError,FragmentPool poolStereoError,
            debugPrintout debug
    ){
        // The outer entry always passes false; true is used only for the single re-check after
        // optimization.
        return addToPoolSteric_0(fc,poolOK,poolSofterror,poolHardError,poolStereoError,debug,false);
    }
    
    /**
     * Emits a debug warning; when instrumentation is attached, it also records a corruption flag
     * and dumps the current stack trace to stderr.
     */
    private static void notifyStericCorruption(FragmentConformer fc,String msg){
        CleanSettings s = fc.frag.getCleanSettings();
        final debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.printB("WARNING! Steric corruption after optimization: "+msg);
        if(s.getInst()!=null){
            s.getInst().addFlag(new Instrumentation.OptimizationCorruptedFlag());
            System.err.println("Stack trace:");
            Thread.dumpStack();
        }        
    }
    
    private static int addToPoolSteric_0(
            FragmentConformer fc,
            FragmentPool poolOK,FragmentPool poolSofterror,FragmentPool poolHardError,FragmentPool poolStereoError,
            debugPrintout debug,boolean invokedOnOkOptimized
    ){
        if(debug!=null) debug.printB("addToPoolSteric_0(...,"+invokedOnOkOptimized+")");
        // checkSteric returns bit flags, and the branches below test masks in a fixed priority:
        // 0x20, then 0xa, then 0x40, then stereo, then 0x15 together with the
        // optimization-required flag.
        final int steric=fc.frag.checkSteric(fc.getCoordinates(),fc.isOptimized(),debug);
        // A conformer with any bit of 0x20 is dropped outright and placed in no pool.
        if((steric & 0x20)!=0){
            if(debug!=null) debug.println("Flawed structure.");
            if(invokedOnOkOptimized){                
                notifyStericCorruption(fc, "Optimized to flawed");
            }
            return 0;
        }else if((steric & 0xa)!=0){
            if(debug!=null) debug.println("Hard error.");
            if(poolHardError!=null) poolHardError.addConformer(fc);
            if(invokedOnOkOptimized){
                notifyStericCorruption(fc, "Optimized to hard error");
            }
            return 0;
        }else if((steric & 0x40)!=0){
            if(debug!=null) debug.println("Deformed SP3");
            if(!fc.isOptimized(0.01)){
                if(debug!=null) debug.println("Not optimized");
                if(poolSofterror!=null) poolSofterror.addConformer(fc);
                return 0;
            }
        }
        
        // The stereo check runs only for fragments with specified stereo; bit 1 of the result must
        // be set, otherwise the conformer goes to the stereo-error pool.
        if(fc.frag.isStereoSpecified()){
            int stereo=fc.frag.checkStereo(fc.getCoordinates(),true,0.1,debug);
            if(debug!=null) debug.println("Stereo result: "+stereo+" "+Fragment.stereoResultsToString(stereo));
            boolean stereoOK=true;
            if((stereo & 1)==0) stereoOK=false;
            if(!stereoOK){
                if(poolStereoError!=null){
                    poolStereoError.addConformer(fc);
                }
                if(invokedOnOkOptimized){
                    notifyStericCorruption(fc, "Optimized to stereo error");
                }
                return 0;
            }
        }

        // An explicit optimization-required flag is treated like a soft steric error, even when
        // the steric bits are clear.
        if(fc.getOptimizationRequired() || (steric & 0x15)!=0){
            if(debug!=null) debug.println("Soft error/optimization required flag found");
            if(poolSofterror!=null) poolSofterror.addConformer(fc);
            if(invokedOnOkOptimized){
                notifyStericCorruption(fc, "Optimized to soft error");
            }
            return 0;
        }else{
            if(debug!=null) debug.println("Steric ok.");
            if(poolOK!=null){
                // In the re-check run, the conformer is added directly without another
                // optimization attempt, so recursion is at most one level deep.
                if(invokedOnOkOptimized){
                    return poolOK.addConformer(fc);
                }else if(poolOK.ensureOptimizationBeforeAddon(fc)){
                    //if optimization done, we should check again
                    return addToPoolSteric_0(fc,poolOK,poolSofterror,poolHardError,poolStereoError,debug,true);
                }else{
                    return poolOK.addConformer(fc);
                }                           
            }else{
                // Without an OK pool, a sterically clean conformer is counted as 0 and stored
                // nowhere.
                return 0;
            }
        }               
    }

    /**
     * Taking index 0 each time keeps the source order. The return value counts only what dest
     * accepted, and rejected conformers leave this pool anyway.
     */
    public int moveAllTo(FragmentPool dest){
        int ret=0;
        while(size()!=0){
            ret+=dest.addConformer(remove(0));
        }
        return ret;
    }

    /**
     * Optimizes until expected value is applied /or not remained/. Added items will be
     * removed from this pool in any case.
     * @param expected after call ret==expected  (or pool is empty)
     * @return ret the number of added items. It will be <=expected
     */
    public int filterOptimize(
            int expected,
            FragmentPool poolOK,FragmentPool poolSofterror,FragmentPool poolHardError,FragmentPool poolStereoError,
            double optLimit,CleanSettings settings)
    {
        int ret=0;
        final debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.incLevel("Pool filter optimize");
        // Example: expected=2, five conformers giving results 1, 0, 1 stops after three removals,
        // leaving two in this pool.
        while(expected>ret && !confs.isEmpty()){
            FragmentConformer fc=remove(0);
            if(debug!=null){
                frag.getFragMol().place3DApplet("Before optimization",fc.getCoordinates());
            }
            // Every removed conformer is optimized before classification, whatever pool it ends up
            // in.
            fc.optimize(optLimit);
            ret+=addToPoolSteric(fc,poolOK,poolSofterror,poolHardError,poolStereoError,debug);
        }
        if(debug!=null) debug.decLevel();

        return ret;
    }

    /**
     * Call {@link #filterOptimize(int,FragmentPool,FragmentPool,FragmentPool,FragmentPool,double,CleanSettings)} first to optimize the conformers.
     * @param poolOK pool for correct items with low Estrain. null ignores poolOK
     * @param poolSofterror pool for items with high estrain or invalid deformed SP3. null ignores poolSofterror
     * @param poolHardError pool for items with severe steric errors. null ignores poolHardError
     * @param poolStereoError pool for items with stereoerrors. null ignores poolStereoError
     * @return ret number of values added to poolOK.
     */
    public int filterSteric(
            FragmentPool poolOK,FragmentPool poolSofterror,FragmentPool poolHardError,FragmentPool poolStereoError,
            SimpleCanceller c,int maxAddedCount,CleanSettings settings)
    {
        int ret=0;
        final debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.incLevel("Pool filter steric");
        while(!confs.isEmpty()){
            // Cancellation returns 0 even if some conformers were already added; those stay in
            // their destination pools.
            if(c!=null && c.isCancelled()){
                return 0;
            }
            FragmentConformer fc=remove(0);
            ret+=addToPoolSteric(fc,poolOK,poolSofterror,poolHardError,poolStereoError,debug);
            // A maxAddedCount of zero or less means no limit; otherwise draining stops once that
            // many reach poolOK.
            if(maxAddedCount>0 && ret>=maxAddedCount){
                break;
            }
        }

        if(debug!=null) debug.decLevel();

        return ret;        
    }

    /**
     * This call does not remove the duplicates between parameter pools.
     * @param set2 Optional pool. if null or empty then omitted
     * @param set3 Optional pool. if null or empty then omitted
     * @param de Energy delta which stops the rmsd check if energy differs more than this amount. de<=0 does not check energy
     * @param minrmsd minimal rmsd used by the equivalence check
     * @return count of removed items
     */
    public int removeDuplicates(Multiconformer set2,Multiconformer set3,double de,double minrmsd,CleanSettings settings){
    	// The optional equivalence stopper brackets the whole call for timing.
    	if(settings.OPT_stopper_equivalences!=null) settings.OPT_stopper_equivalences.start();
        int ret=0;
        final debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.incLevel("removeDuplicates");
        // An empty set is treated as absent, so its energies are never fetched.
        if(set2==null || set2.getConfCount()==0) {
            if(debug!=null) debug.println("Set set2 to null. "+(set2==null ? "Set2==null" : "set2.getConfCount="+set2.getConfCount()));
            set2=null;
        }
        if(set3==null || set3.getConfCount()==0) {
            if(debug!=null) debug.println("Set set3 to null. "+(set3==null ? "Set3==null" : "set3.getConfCount="+set3.getConfCount()));
            set3=null;
        }
        if(debug!=null){
            debug.println("This conformer count = "+size());
            if(set2==null) debug.println("Set2 not given."); else debug.println("Set2 conformer count = "+set2.getConfCount());
            if(set3==null) debug.println("Set3 not given."); else debug.println("Set3 conformer count = "+set3.getConfCount());
            debug.println("Energy tolerance: "+de);
            debug.println("Min RMSD: "+minrmsd);            
        }
        // The energy snapshot is indexed like this pool, which is why removals wait until the
        // BitSet marking is complete.
        double[] e1 = this.getEnergies();
        double[] e2 = (set2==null) ? null : set2.getEnergies();
        double[] e3 = (set3==null) ? null : set3.getEnergies();
        final BitSet dropped=new BitSet(size());
        for(int i=0;i<size();i++){
            if(debug!=null) debug.printBC("Checking "+i+" E="+e1[i]);
            if (set2!=null) {
                if (debug!=null) debug.printB("Against items in set2");
                for (int j=0;j<set2.getConfCount();j++) {
                    // A de of zero or less compares against every conformer in set2; within range,
                    // the first equivalent one marks i as dropped.
                    if (de<=0 || Math.abs(e2[j]-e1[i]) <= de) {                                     
                            if (debug!=null) debug.println("Checking "+j+" in set2 E="+e2[j]);
                            boolean same = frag.isEquivalent(getCoordinates(i),set2.getCoordinates(j),minrmsd);
                            if (same) {
                                if (debug!=null) debug.printB("SAME!");
                                dropped.set(i);
                                break;
                            }
                    }
                }
            }            
            // set3 is searched only for conformers that set2 did not already drop.
            if (set3!=null && !dropped.get(i)) {
                if (debug!=null) debug.printB("Against items in set3");
                for (int j=0;j<set3.getConfCount();j++) {
                    if (de<=0 || Math.abs(e3[j]-e1[i]) <= de) {                                     
                            if (debug!=null) debug.println("Checking "+j+" in set3 E="+e3[j]);
                            boolean same = frag.isEquivalent(this.getCoordinates(i),set3.getCoordinates(j),minrmsd);
                            if (same) {
                                if (debug!=null) debug.printB("SAME!");
                                dropped.set(i);
                                break;
                            }
                    }
                }
            }
            if (!dropped.get(i)) {
                if (debug!=null) debug.printB("Against items in set1");
                for (int j=0;j<this.size();j++) {
                    // Conformers already marked are skipped, so each duplicate group keeps at
                    // least one survivor.
                    if (i==j || dropped.get(j)) continue;
                    // Only equal-or-lower-energy partners can drop i. Example: if i and j are
                    // equal in energy and equivalent, the earlier i is dropped, and j later skips
                    // i as dropped and survives.
                    if ((de>0 && Math.abs(e1[j]-e1[i]) > de) || (e1[j]>e1[i])) continue;
                    if (debug!=null) debug.println("Checking "+j+" in set1 E="+e1[j]);
                    boolean same = frag.isEquivalent(getCoordinates(i),getCoordinates(j),minrmsd);
                    if (same) {
                        if (debug!=null) debug.printB("SAME!");
                        dropped.set(i);
                        break;
                    }
                }
            }            
        }
        //All readable, but slow O(n^2)
        for(int i=size()-1;i>=0;i--){
            if(dropped.get(i)){
                remove(i);
                ret++;
            }
        }
        if(debug!=null){
            debug.printBC("removeDuplicates done");
            debug.println("Set1 conformer count = "+size());
            if(set2==null) debug.println("Set2 not given."); else debug.println("Set2 conformer count = "+set2.getConfCount());
            debug.decLevel();
        }

        if(settings.OPT_stopper_equivalences!=null) settings.OPT_stopper_equivalences.stop();
        return ret;
    }
    
    
    // Multiconformer methods

    public double[][][] getCoordinates() {
        // Holds one coordinate array per conformer, in pool order, each taken from
        // getCoordinates(int).
        double[][][] ret = new double[size()][][];
        for(int i=0; i<ret.length; i++) {
            ret[i] = getCoordinates(i);
        }
        return ret;
    }

    public double[][] getCoordinates(int confid) {
        return get(confid).getCoordinates();
    }

    /**
     * Bulk coordinate replacement is not supported by this pool.
     */
    public void setCoordinates(double[][][] coordinates) {
        throw new UnsupportedOperationException("Interface method not implemented");
    }

    public double[] getEnergies() {
        double[] ret = new double[size()];
        for(int i=0; i<ret.length; i++) {
            ret[i] = get(i).getEnergy();
        }
        return ret;
    }

    /**
     * Bulk energy replacement is not supported by this pool.
     */
    public void setEnergies(double[] energies) {
        throw new UnsupportedOperationException("Interface method not implemented");
    }

    public int getConfCount() {
        return size();
    }

    public int getAtomCount() {
        return frag.getFragMol().a;
    }

    /**
     * The removed conformer is discarded; use remove(int) to get it back.
     */
    public void removeConformer(int confid) {
        remove(confid);
    }

    public boolean getOptimizeOnAddon() {
        return optimizeOnAddon;
    }

    /**
     * Reordering conformers by permutation is not supported; sortByEnergy is the only reordering
     * offered.
     */
    public void applyConfPerm(int[] confperm) {
        throw new UnsupportedOperationException("Interface method not implemented");
    }

}
