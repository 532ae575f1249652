package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * A debugging tool, which initiates indented printout with logging-length control.
 *
 */
public class Tracer {
    /**
     * Auto-extending detail descriptor list
     */
    DetailDesc[] chain=null;
    /**
     * Index of current detail descriptor (in chain)
     */
    int chainp=-1;
    /**
     * Next free nodeID, which can be used as unique ID
     */
    int nextNodeID=0;

    /**
     * This static switch applies to all tracers. Each incDetail() and changeTaskID() copies it
     * into the stack-trace bit.
     */
    static boolean showStackTraces=true;
    /**
     * @return Returns the showStackTraces.
     */
    public static boolean isShowStackStraces() { return showStackTraces; }

    /**
     * Possible task IDs (descriptions) and their dependency relations.
     * Dependency relations will be automatically handled.
     */
    public static class TIDS{
        /**
         * Maximum taskID possible
         */
        public static final int TIDLIMIT=10000;
        public static final int MODFUNC=1;
        public static final int STARTCLEAN=2;
        public static final int MAKECOORD=3;
        public static final int MAKECOORDS_STEPDONE=4;
        public static final int FUSESTEP=5;
        public static final int FUSE_STARTPLACE=6;
        public static final int FUSE_START_SELECTION=7;
        public static final int FUSE_SEQ_GEN=8;
        public static final int OPTIMIZATION=9;
        public static final int FUSEBUILDER_INVOKECLEAN=10;
        public static final int DREIDINGENERGY=11;
        
        /**
         * Return the name of the constant holding a taskID.
         * @param taskID
         * @return Constant name or null if not assigned
         */
        public static String getTaskLabel(int taskID){
            // Only public fields are scanned, in reflection order, and that includes TIDLIMIT.
            // Fields whose value cannot be read as an int are skipped through the ignored
            // exception. The first field whose value equals taskID gives the label.
            Field[] f=TIDS.class.getFields();
            if(f==null || f.length==0) return null;
            for(int i=0;i<f.length;i++){
                try {
                    if(f[i].getInt(null) == taskID) return f[i].getName();
                } catch(Exception e){}
            }
            return null;
        }

        public static String getTaskDesc(int taskID){
            switch(taskID){
            case MODFUNC : return "modfunc()";
            case STARTCLEAN : return "startClean()";
            case MAKECOORD : return "makeCoord()";
            case MAKECOORDS_STEPDONE : return "inside makeCoord() step done";
            case FUSESTEP : return "fuse step";
            case FUSE_STARTPLACE : return "start placement";
            case FUSE_START_SELECTION : return "start selection";
            case FUSE_SEQ_GEN : return "fuse sequence generation";
            case OPTIMIZATION : return "optimization";
            case FUSEBUILDER_INVOKECLEAN : return "Invoke clean";
            case DREIDINGENERGY : return "Calc Dreiding energy";
            }
            return null;
        }
        /**
         * Return list of prerequest task IDs
         * @return null if no prerequest, listing of prequest IDs otherwise
         */
        public static int[] getDependency(int taskID){
            switch(taskID){
            case STARTCLEAN : return new int[]{ MODFUNC };
            case MAKECOORD : return new int[]{ STARTCLEAN };
            case MAKECOORDS_STEPDONE : return new int[]{ MAKECOORD };
            case FUSE_STARTPLACE : return new int[]{ FUSESTEP };
            case FUSE_START_SELECTION : return new int[]{ FUSESTEP };
            case FUSE_SEQ_GEN : return new int[]{ MAKECOORD };
            }
            return null;
        }    
    }

    static int IDcounter=0;
    /**
     * Return new unique elemental string ID
     * @return New ID
     */
    public static String getNewID(){ 
        // This shares the static counter with getNewIntID(), so string and int IDs never repeat
        // each other within one run. The counter is static and not synchronized.
        String ret="trid_"+IDcounter;
        IDcounter++;
        return ret;
    }

    public static int getNewIntID(){ 
        return IDcounter++;
    }
    /**
     * Detail parameter descriptor.
     */
    public static class DetailDesc{
        /**
         * Task description ID (see static list of integer IDs).
         * Default value -1 indicates that there is no task ID specified.
         */
        public int taskID=-1;
        /**
         * Unique ID of this detail entry.
         * Used for checking consistency of detail descriptions.
         */
        public int nodeID=-1;
        /**
         * Optional integer parameter, -1 means not set.
         */
        public int iParam=-1;

        boolean blind=true;

        /**
         * These are bit flags combined in ms_show.
         */
        public static final int MS_SHOW_MSG=0x01;
        public static final int MS_SHOW_STACKTRACE=0x02;
        public static final int MS_SHOW_ERROR_REPORT=0x04;
        /**
         * Do show visualisations
         */
        public static final int MS_SHOW_VISUALISATION=0x08;

        public int ms_show=0;
        
        public int vislevel = -1;
        /**
         * @param nodeID
         */
        public DetailDesc(int nodeID) {
            blind=true;
            this.nodeID=nodeID;
        }
        /**
         * A reused slot is forced back to blind and loses its printers. ms_show, vislevel, taskID
         * and incLabel are left unchanged, so they keep the values from the slot's previous use
         * until they are overwritten.
         */
        public void reset(int nodeID){
            blind=true;
            this.nodeID=nodeID;
            legacyDebugPrinterDEC=null;
            legacyDebugPrinterTAB=null;
        }
        
        public void setNonBlind(){
            blind=false;
        }
        /**
         * Setup new message showing status. ORed with current value.
         * @param newStatus
         */
        public void setMsgShowStatus(int newStatus){
            // Bits can only be added here. Clearing them requires assigning ms_show directly, as
            // incDetail() and changeTaskID() do.
            ms_show=ms_show|newStatus;
        }
        public void println(String s){
        }
        /**
         * After each DetailDesc is returned via incLevel(),
         * assign debug printer.
         */
        debugPrintout legacyDebugPrinterDEC=null;
	/**
	 * After each DetailDesc is returned via incLevel(),
	 * assign debug printer.
	 */
	debugPrintout legacyDebugPrinterTAB=null;
        /**
         * Label specified for this detail, which will be shown for incDetail messages
         */
        public String incLabel=null;

        public void closeLevel(){
            if(legacyDebugPrinterDEC!=null){
                legacyDebugPrinterDEC.decLevel();
            }
        }

        public void arriveBack(){
            if(legacyDebugPrinterTAB!=null){
                legacyDebugPrinterTAB.print("</TD></TR>\n</TABLE>");
                legacyDebugPrinterTAB=null;
            }
        }
        /**
         * Check if visualisation showing bit field is set.
         * @return true if visualisation showing bit field is set
         */
        public boolean getVisualisationsState(){
            // A blind level reports no visualisation, whatever bits are set.
            if(!blind){
                return (ms_show&MS_SHOW_VISUALISATION)!=0;
            }
            return false;
        }

        public boolean getVisualisationState(int l) {
        	// vislevel starts at -1, so a level never given one refuses every request with l >= 0.
        	return getVisualisationsState() && (vislevel>=l);
        }

        /**
         * Check if message showing bit field is set.
         * @return true if message showing bit field is set
         */
        public boolean getMsgShowState(){
            if(!blind){
                return (ms_show&MS_SHOW_MSG)!=0;
            }
            return false;
        }
    }
    /**
     * Display descriptions and their parameters.
     * Default behaviour
     *   - only details with depth below maxDepth are allowed
     *   - if no specific IDs specified, allow all; otherwise match them
     */
    public static class Select{
        /**
         * Maximum allowed depth for selected details. Details affected by this:
         *  <br>- new level opens
         *  <br>- enable/disable single messages
         *  <br>Initialised with default value 0
         */
        public int maxDepth=0;
        /**
         * List of allowed detail IDs.
         * If this list empty, all details allowed for under maxDepth rules.
         * If this list is not empty, only listed will be allowed.
         */
        public int[] allowedTaskIDs=null;
        public int[] allowedTaskParams=null;

        public int allowedTaskIDcount=0;

        //// Optional integer parameters super-assigned to the Select object
        public int defIParam=0;
        /**
         * Integer parameters assigned to the allowed detail parameters
         */
        public int[] iParams=null;
        public Select(int n){
            allowedTaskIDs=new int[n];
            allowedTaskParams=new int[n];
            iParams=new int[n];
        }
        /**
         * Extend lists
         * @param n
         */
        void touch(int n){
            // The arrays grow only when slot n does not exist, and then they double to n*2. For
            // example, length 10 and count 10 gives 20. The three arrays are always kept the same
            // length, index for index.
            if(allowedTaskIDs.length<=n){
                int[] tmp1=new int[n*2];
                int[] tmp2=new int[n*2];
                int[] tmp3=new int[n*2];
                for(int i=0;i<allowedTaskIDs.length;i++){
                    tmp1[i]=allowedTaskIDs[i];
                    tmp2[i]=allowedTaskParams[i];
                    tmp3[i]=iParams[i];
                }
                allowedTaskIDs=tmp1;
                allowedTaskParams=tmp2;
                iParams=tmp3;
            }
        }

        public void add(int ID,int P,int iP){
            touch(allowedTaskIDcount);
            allowedTaskIDs[allowedTaskIDcount]=ID;
            allowedTaskParams[allowedTaskIDcount]=P;
            iParams[allowedTaskIDcount]=iP;
            allowedTaskIDcount++;
        }

        public void add(int ID,int P){
            add(ID,P,defIParam);
        }

        public void add(int ID){
            add(ID,-1);
        }

        public void setLastIParam(int iP){
            iParams[allowedTaskIDcount-1]=iP;
        }

        public int getIParam(){
            return defIParam;
        }

        /**
         * Get assigned integer parameter, if exists
         * @param taskID
         * @return default integer parameter if not specified to other
         */
        public int getIParam(int taskID){
            // -1 means "no task". It always yields the default, even if an entry with ID -1
            // exists.
            if(taskID==-1) return defIParam;
            for(int i=0;i<allowedTaskIDcount;i++){
                if(allowedTaskIDs[i]==taskID &&
                        allowedTaskParams[i]==-1
                ){
                    return iParams[i];
                }
            }
            return defIParam;
        }

        /**
         * Exact taskID and param matches return at once. For an entry with the same taskID and
         * param -1, the last one wins as a fallback. If nothing matches, defIParam is returned.
         * For example, entries (3,-1,5),(3,2,7) give 7 for (3,2), 5 for (3,4), and defIParam for
         * (4,0).
         */
        public int getIParam(int taskID,int taskParam){
            if(taskParam==-1) return getIParam(taskID);
            // Execution arrives here to find out parameter
            // currently defIParam, default parameter assigned
            int ret=defIParam;
            // Go through list of possible parameters
            // If matched id and par match, use noted parameter
            // If matched id but no match, use the last parameter found
            //  with matched ID and no specified parameter
            for(int i=0;i<allowedTaskIDcount;i++){
                if(allowedTaskIDs[i]==taskID){
                    if(allowedTaskParams[i]==taskParam){
                        return iParams[i];
                    }
                    if(allowedTaskParams[i]==-1){
                        ret=iParams[i];
                    }
                }
            }
            return ret;
        }

        public void printout(debugPrintout debug){
            debug.println("Max depth: "+maxDepth);
            debug.println("Allowed id count: "+allowedTaskIDcount);
            String s;
            for(int i=0;i<allowedTaskIDcount;i++){
                s="ID"+i+" "+allowedTaskIDs[i]+" ("+TIDS.getTaskDesc(allowedTaskIDs[i])+")";
                if(allowedTaskParams!=null){
                    s+=" param: "+allowedTaskParams[i];
                    debug.println(s);
                }
            }
        }
        
        
        boolean isPresentTID(int taskID){
            // An empty list counts as containing every ID, which matches the allow-all rule of
            // isAllowed().
            if(allowedTaskIDcount>0){
                for(int i=0;i<allowedTaskIDcount;i++){
                    if(allowedTaskIDs[i]==taskID) return true;
                }
                return false;
            }else{ return true; }
        }
        /**
         * Check and add dependent tasks
         */
        public void checkDependency(boolean echo){
            if(echo) System.err.println("Checking dependency");
            if(allowedTaskIDcount>0){
                boolean added=true;
                // This repeats until a full pass adds nothing, so chains of prerequisites resolve.
                // For example, listing only MAKECOORDS_STEPDONE pulls in MAKECOORD, then
                // STARTCLEAN, then MODFUNC. Added prerequisites use param -1, so all their params
                // are allowed. An empty list means "allow all", so it needs no additions.
                while(added){
                    added=false;
                    // cycle through listed tasks
                    for(int i=0;i<allowedTaskIDcount;i++){
                        // Take state of task, check dependency, add dependent if necessary
                        int tid=allowedTaskIDs[i];
                        int[] dep=TIDS.getDependency(tid);
                        if(dep!=null)for(int j=0;j<dep.length;j++){
                            if(!isPresentTID(dep[j])){
                                if(echo) System.err.println("  "+TIDS.getTaskDesc(tid)+
                                        " requires to add "+TIDS.getTaskDesc(dep[j]));
                                add(dep[j]); added=true;
                            }
                        }
                    }
                }
            }
        }
        

        boolean isAllowed(DetailDesc[] chain,int chainp,int taskID,int taskParam){
            // chainp is the depth of the level being tested, with the root at 0. For example,
            // maxDepth 3 allows levels 1 and 2 and denies level 3. parseOptionParameters sets 999
            // for the selectors it builds.
            if(maxDepth<=chainp) return false;
            // An empty list allows every task. Otherwise the taskID must be listed, with a param
            // of -1 (any) or exactly taskParam.
            if(allowedTaskIDcount>0){
                for(int i=0;i<allowedTaskIDcount;i++){
                    if(allowedTaskIDs[i]==taskID &&
                            ( allowedTaskParams==null ||            // no parameter handling at all
                              allowedTaskParams[i]==-1 ||
                              allowedTaskParams[i]==taskParam
                            )
                    ){
                        return true;
                    }
                }
                return false;
            }else{
                return true;
            }
        }

    }

    /**
     * Dynamic level of detail :-) selection filters.
     */
    Select newLevelOpen=null;
    Select enablePrintouts=null;
    Select showVisualisations=null;
    /**
     * Level iteration to specific visualisation level
     */
    Select maxVisLevels=null;
    /**
     * Default visualization level if no matched param for the call
     */
    int defVisLevel=0;
    /**
     * Are we within a debugged segment
     */
    public debugPrintout getDebug(){ 
        // The legacy printer is handed out only for a non-blind level with the message bit set.
        // Callers must accept null.
        if(!chain[chainp].blind && chain[chainp].getMsgShowState()){
            return legacyDebug; 
        }
        return null;
    }
    debugPrintout legacyDebug=null;

    boolean doExtensiveDebug=false;
    public void setExtensiveDebug(boolean b){
        doExtensiveDebug=b;
    }
    /**
     * @return Returns the doExtensiveDebug.
     */
    public boolean getExtensiveDebug() {
        return doExtensiveDebug;
    }

    /**
     * Close the legacy debug printer.
     */
    public void close(){
        if(legacyDebug!=null) legacyDebug.close();
    }
    
    
    public Tracer(){
        chain=new DetailDesc[INITIAL_CHAIN_ELEMENTS];
        for(int i=0;i<chain.length;i++){
            chain[i]=new DetailDesc(-1);
        }
        chainp=0;
        // The root takes nodeID 0 and is made non-blind with messages only. It therefore prints,
        // but it shows no visualisations until a parse or a task switch sets more bits.
        chain[0].reset(nextNodeID++);
        chain[0].incLabel="Tracer root";
        chain[0].blind=false;
        chain[0].ms_show=DetailDesc.MS_SHOW_MSG;

        // Set up directories
        (new File("DEBUG"+File.separator+"htmls")).mkdirs();
        (new File("DEBUG"+File.separator+"frames")).mkdirs();
        (new File("DEBUG"+File.separator+"struc")).mkdirs();
        (new File("DEBUG"+File.separator+"popup")).mkdirs();

        legacyDebug=new debugPrintout();
        // 999 is used as an effectively unlimited printer depth.
        legacyDebug.setDebugLevel(999);
        legacyDebug.init();
        
        // Test output
        legacyDebug.println("Started in Tracer()");
    }

    /**
     * Check if user requested tracehelp
     * @param opts
     */
    public static void checkTracehelp(String[][] opts){
        for(int i=0;i<opts.length;i++){
            if(opts[i].length>=1 && opts[i][0].equalsIgnoreCase("tracehelp")){
                System.err.println( getHelpString() );
            }
        }
    }

    public static String getHelpString(){
        String helpstr=
                "\n\nDetailed help on [trace] feature for Clean3D invoked by [tracehelp].\n\n"+
                "Code offline trace switched on by using option [trace]. The code execution will\n" +
                "be followed with HTML log files. In order to achieve efficient logging, several\n" +
                "restrictive options can be used to alter logging. In general, code execution\n" +
                "structured with detail expansions and checkpoint-like task switches. A task ID\n" +
                "is assigned to the key points (which are listed below). Some keypoint can have\n" +
                "nonnegative integer parameter, which can be interpreted as a slave-ID.\n\n"+
                "Three area can be affected with the restrictive option parameters:\n" +
                "  - Detail expansion; implemented as a detailed hierarchical level\n" +
                "  - Messages, which are HTML textual printouts\n" +
                "  - Visualisations, which can be resource-consuming operations (like exporting\n" +
                "    a structure in .mol format and putting a viewer applet)\n\n"+
                "Restrictive parameter format:\n" +
                "  {LVM<taskID>} or {LVM<taskID>-<taskParam>}\n"+
                "  {LVM<taskID>_<visLevel>} or {LVM<taskID>-<taskParam>_<visLevel>}\n"+
                "  where the presence the following characters affects\n" +
                "    character L for level open\n" +
                "    character V visualisation\n" +
                "    character M messages\n\n" +
                "If no parameter given for an area (L,V, or M), all activities will be enabled.\n" +
                "If at least one parameter given, only the given taskIDs will be enabled\n" +
                "If no taskParam given, all task parameters enabled for that taskID\n" +
                "If taskParam given, only task with matching taskID and taskParam enabled\n\n" +
                "Visualisation levels can be handled using optional <visLevel> argument. If it\n"+
                "presents, the execution with the preceding <taskID> and if present, <taskParam>\n"+
                "parameters will use the given <visLevel> visualisation level. All other execution\n"+
                "points will use the default visualisation level.\n\n"+
                "Some dependency relations handled when using L level open restrictions.\n\n"+
                "Task IDs and their dependency relations:\n";
        String n;
        int[] dep;
        // Every ID from 0 to TIDLIMIT-1 is probed, and only those with a description or a
        // dependency are listed. New task IDs therefore need an entry in getTaskDesc() or
        // getDependency() to appear in the help.
        for(int k=0;k<TIDS.TIDLIMIT;k++){
            n=TIDS.getTaskDesc(k);
            dep=TIDS.getDependency(k);
            if(n!=null || dep!=null){
                helpstr+="  taskID="+k+"\n";
                if(n!=null) helpstr+="      function:   "+n+"\n";
                helpstr+="      label:      Tracer.TIDS."+TIDS.getTaskLabel(k)+"\n";
                if(dep!=null){
                    helpstr+="      depends on: ";
                    String n2;
                    for(int l=0;l<dep.length;l++){
                        n2=TIDS.getTaskDesc(dep[l]);
                        if(l!=0) helpstr+=", ";
                        helpstr+=dep[l];
                        if(n2!=null) helpstr+=" ("+n2+")";
                    }
                    helpstr+="\n";
                }
                helpstr+="\n";
            }
        }
        return helpstr;
    }



    /**
     * Parse parameters for displaying in the first sequence of tracing code lines.
     * @param params
     */
    public void parseOptionParameters(String[] params){

        // Each parse replaces all three selectors and starts them empty, that is allow-all.
        // maxVisLevels is created only when a visLevel appears, and it is kept across parses.
        newLevelOpen=new Select(10);
        newLevelOpen.maxDepth=999;

        showVisualisations=new Select(10);
        showVisualisations.maxDepth=999;

        enablePrintouts=new Select(10);
        enablePrintouts.maxDepth=999;

        debugPrintout debug=getDebug();
        if(debug!=null)debug.incLevel("Parse tracer settings");

        boolean level,visual,msg;
        // Index 0 is skipped, so params[0] is taken to be the option name itself. Each later entry
        // is scanned character by character. L, V and M choose the selectors. '-' starts the
        // taskParam, '_' starts the visLevel, and any other character must be a digit or parseInt
        // throws. For example, "LM3-2_4" gives level and msg, taskID 3, taskParam 2, visLevel 4.
        // "V_2" gives taskID -1 and sets the default visLevel to 2.
        for(int j=1;j<params.length;j++){
            level=false; visual=false; msg=false;
            int taskID=-1; int taskP=-1;
            int visLevel=-1;
            String s=params[j];
            for(int k=0;k<s.length();k++){
                char c=s.charAt(k);
                if(c=='L') level=true;
                else if(c=='V') visual=true;
                else if(c=='M') msg=true;
                else if(c=='-'){
                    taskP=0;
                }else if(c=='_'){
                    visLevel=0;
                }else{
                    int n=Integer.parseInt( String.valueOf(c) );
                    // The digit goes to whichever field is currently being read. Which one that is
                    // depends only on whether '-' or '_' has already been seen, so the order must
                    // be taskID, then '-param', then '_visLevel'.
                    if(taskID==-1 && visLevel==-1) taskID=n;
                    else if(taskP==-1 && visLevel==-1) { taskID*=10; taskID+=n; }
                    else if(taskP!=-1 && visLevel==-1) { taskP*=10; taskP+=n; }
                    else { visLevel*=10; visLevel+=n; }
                }
            }
            if (debug!=null) debug.println("Allow/Deny for "+
                    (level?"LEVEL ":"")+(visual?"VISUAL ":"")+(msg?"MSG ":"")+
                    " taskID: "+taskID+" taskParam: "+taskP);
            // An entry with no digits adds taskID -1. That never matches a real task, but it does
            // make the list non-empty, which switches the selector from allow-all to listed-only.
            if(level) newLevelOpen.add(taskID,taskP);
            if(visual) showVisualisations.add(taskID,taskP);
            if(msg) enablePrintouts.add(taskID,taskP);
            if(visLevel!=-1){
            	if(maxVisLevels==null) {maxVisLevels=new Select(10); maxVisLevels.maxDepth=999;}
            	// Without a taskID the visLevel becomes the global default. It is also applied
            	// directly to the root, because the root never passes through incDetail().
            	if(taskID==-1){
            		maxVisLevels.defIParam = visLevel;
            		chain[0].vislevel = visLevel;
            		if(debug!=null)debug.println("default visLevel : "+visLevel);
            	}else{
            	maxVisLevels.add(taskID,taskP,visLevel);
            		if(debug!=null)debug.println("MaxVisLevels: for ID="+taskID+" P="+taskP+" : "+visLevel);
            	}
            }            
        }
        if(debug!=null)debug.decLevel();
    }


    /**
     * Break current chain and extend.
     * Called unconditionally by incDetail()
     */
    void touch(int n,int nodeID){
        // The chain grows to n+INITIAL_CHAIN_ELEMENTS, and every new slot gets a new DetailDesc.
        // Callers only ever pass chainp+1, so slot n is the one just past the old end, and every
        // slot up to chainp stays filled. Slots that already exist are reused through reset(),
        // which makes them blind again and drops their printers.
        if(chain.length<=n){
            DetailDesc[] tmp=new DetailDesc[n+INITIAL_CHAIN_ELEMENTS];
            for(int i=0;i<chain.length;i++) tmp[i]=chain[i];
            for(int i=chain.length;i<tmp.length;i++) tmp[i]=new DetailDesc(-1);
            chain=tmp;
            chain[n]=new DetailDesc(nodeID);
        }else{
            chain[n].reset(nodeID);
        }
    }

    public void printout(debugPrintout debug){
        if(debug!=null){
            if(debug.getWillPrint()){
                debug.incLevel("State of tracer");
                debug.println("Chainp="+chainp);
                debug.printHR();
                // This assumes parseOptionParameters() has run, because the selectors it prints
                // are dereferenced without a null check.
                for(int i=0;i<=chainp;i++){
                    debug.printB("Chain element "+i);
                    debug.println("blind: "+chain[i].blind);
                    debug.println("ms_show: "+chain[i].ms_show);
                    debug.println("getMsgShowState: "+chain[i].getMsgShowState());
                    debug.println("getVisualisationsState: "+chain[i].getVisualisationsState());
                }
                debug.printHR();
                debug.printB("newLevelOpen selector");
                newLevelOpen.printout(debug);
                debug.printHR();
                debug.printB("showVisualisations selector");
                showVisualisations.printout(debug);
                debug.printHR();
                debug.printB("enablePrintouts selector");
                enablePrintouts.printout(debug);
                debug.decLevel();
            }
        }
    }

    /**
     * Increase detail level.
     * If task ID and param specified, check allowance according parameter rules.
     *  Not allowed features will make the whole new level DetailDesc blind.
     * @param taskID TIDS task ID
     * @param taskParam Optional sub-parameter
     * @return True if parameter continuation allowed, false otherwise
     */
    public boolean incDetail(int taskID,int taskParam){
        // The child slot is prepared and chainp is advanced before the parent's blindness is
        // checked. So the level is pushed even when this returns false, and every incDetail() must
        // be paired with a decDetail(). The reset slot starts blind, so a blind parent or a denied
        // level leaves the whole subtree blind.
        touch(chainp+1,nextNodeID++);
        // The parent's state must be read before chainp moves, because after the increment
        // chain[chainp] is the new child.
        boolean blind=chain[chainp].blind;
        chainp++;
        if(!blind){
            // If not allowed new level currently, tell user and give keep-blind ret false
            if(newLevelOpen!=null &&
                    !newLevelOpen.isAllowed(chain,chainp,taskID,taskParam ) ){
                String altStr="incDetail"; String tstr="";
                if(taskID!=-1){
                    altStr+=" to ID "+taskID+" ";
                    String idstr=TIDS.getTaskDesc(taskID);
                    if(idstr!=null){ altStr+="("+idstr+")"; tstr+=idstr; }
                    if(taskParam!=-1) { altStr+=" param: "+taskParam; tstr+=" "+taskParam; }
                }
                legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=lightgrey>\n" +
                        "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail-notFollow.gif\" "+
                        "title=\""+altStr+"\">"+
                        "</TD>\n" +
                        "  <TD width=100%>"+tstr+"</TD></TR>\n" +
                        "</TABLE>"
                );
                // A denied level stays blind, and everything opened beneath it stays blind too.
                // The grey "not follow" row is printed once, here at the boundary.
                return false;
            }
            DetailDesc nd=chain[chainp];
            nd.setNonBlind();
            // Set up non-paramable functions for message showing status
            int newMsgStatus=
                ((showStackTraces?DetailDesc.MS_SHOW_STACKTRACE:0))|
                (( showVisualisations==null || showVisualisations.isAllowed(chain,chainp,taskID,taskParam ) )?
                		DetailDesc.MS_SHOW_VISUALISATION:0)|
                (( enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID,taskParam ) )?
                		DetailDesc.MS_SHOW_MSG:0)|
                DetailDesc.MS_SHOW_ERROR_REPORT;
            nd.ms_show=newMsgStatus;
            // Visualisation levels
            int newVislevel = maxVisLevels==null ? defVisLevel : maxVisLevels.getIParam(taskID,taskParam);
            nd.vislevel = newVislevel;
            // legacy printout
            if(legacyDebug!=null && legacyDebug.getWillPrint()){
                String altStr="incDetail"; String tstr="";
                if(taskID!=-1){
                    altStr+=" to ID "+taskID+" ";
                    String idstr=TIDS.getTaskDesc(taskID);
                    if(idstr!=null){ altStr+="("+idstr+")"; tstr+=idstr; }
                    if(taskParam!=-1) { altStr+=" param: "+taskParam; tstr+=" "+taskParam; }
                }
                // The child closes the indented level that is opened below. The parent closes the
                // HTML table cell when control returns to it in arriveBack(). Both are set only
                // when something was printed, so closeLevel()/arriveBack() print nothing for
                // silent levels.
                nd.legacyDebugPrinterDEC=legacyDebug;
                chain[chainp-1].legacyDebugPrinterTAB=legacyDebug;
                legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=lightgrey>\n" +
                        "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail.gif\" "+
                        "title=\""+altStr+"\">"+
                        "</TD>\n" +
                        "  <TD width=100%>"
                );
                legacyDebug.incLevel(tstr);
            }
            return true;
        }
        return false;
    }
    /**
     * Change task ID and (optionally) task parameter at the current detail level.
     * Do not assign anything to parent detail level.
     * Return quietly in case of blindness.
     * @param taskID
     * @param taskParam
     */
    public void changeTaskID(int taskID,int taskParam){
        // Task switching only applies when the current level was actually opened. That means this
        // level is non-blind and either is the root or has a non-blind parent. Otherwise the call
        // is silently ignored.
        if( (chainp==0 || !chain[chainp-1].blind) && !chain[chainp].blind){
            DetailDesc nd=chain[chainp];
            // Set up non-paramable functions for message showing status
            boolean vis=showVisualisations==null || showVisualisations.isAllowed(chain,chainp,taskID,taskParam );
            boolean prn=enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID,taskParam );
            int newMsgStatus=
                ((showStackTraces?DetailDesc.MS_SHOW_STACKTRACE:0))|
                ( vis ?
                        DetailDesc.MS_SHOW_VISUALISATION:0)|
                ( prn ?
                        DetailDesc.MS_SHOW_MSG:0)|
                DetailDesc.MS_SHOW_ERROR_REPORT;
            nd.ms_show=newMsgStatus;
            // Visualisation levels
            int newVislevel = maxVisLevels==null ? defVisLevel : maxVisLevels.getIParam(taskID,taskParam);
            nd.vislevel = newVislevel;
            // legacy printout
            if(legacyDebug!=null && legacyDebug.getWillPrint()){
                String altStr="change task"; String tstr="";
                if(taskID!=-1){
                    altStr+=" to ID "+taskID+" ";
                    String idstr=TIDS.getTaskDesc(taskID);
                    if(idstr!=null){ altStr+="("+idstr+")"; tstr+=idstr; }
                    if(taskParam!=-1) { altStr+=" param: "+taskParam; tstr+=" "+taskParam; }
                }
                legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=#B0B0B0>\n" +
                        "  <TR><TD><img border=1 width=30 height=15 src=\"img/switchTask.gif\" "+
                        "title=\""+altStr+"\">"+
                        "</TD>\n" +
                        "  <TD width=100%>"+tstr+"</TD></TR>\n" +
                        "</TABLE>"
                );
            }
        }
    }

    public void changeTaskID(int taskID){
        changeTaskID(taskID,-1);
    }

    /**
     * Decrease detail level. Reset detail descriptor(s).
     * If empty chain, print close level error.
     * If ID set, close all levels down to the one with matching ID.
     */
    public void decDetail(int nodeID ){
        if(nodeID!=-1){
            // This pops levels until the descriptor with the matching nodeID is on top. That level
            // itself stays open, so a level and any forgotten inner levels can be unwound in one
            // call. If the ID is not on the chain, it stops at the root with an error.
            while(chainp>=0 && chain[chainp].nodeID!=nodeID){
                if(chainp==0){ reportError(0,"Tried to close top level"); return; }
                // The post-decrement closes the child's indent first, then arriveBack() runs on
                // the parent that is now current, which closes the table opened in incDetail().
                chain[chainp--].closeLevel();
                chain[chainp].arriveBack();
            }
        }else{
            // Level 0 is the permanent root made in the constructor, and it is never popped.
            if(chainp<=0){
                reportError(0,"Tried to close top level"); return; }
            // If the parent is blind, nothing was printed when this level opened, so only the
            // pointer is moved.
            if(!chain[chainp-1].blind){
                chain[chainp--].closeLevel();
                    // Add close-level info, like flag
                chain[chainp].arriveBack();
            }else{
                chainp--;
            }
        }
    }
    /**
     * Increase detail level
     * @return True if parameter continuation allowed, false otherwise
     */
    public boolean incDetail(){
        return incDetail(-1,-1);
    }
    /**
     * Increase detail level
     * @return True if parameter continuation allowed, false otherwise
     */
    public boolean incDetail(int taskID){
        // The task param is a fresh unique integer, so param-specific selector entries will
        // practically never match this call. Only entries with param -1 apply.
        return incDetail(taskID,getNewIntID());
    }

    /**
     * Decrease current detail level
     */
    public void decDetail(){
        decDetail(-1);
    }

    /**
     * Return current chain nodeID
     * @return current nodeID
     */
    public int getNodeID(){ return chain[chainp].nodeID; }

    public debugPrintout switchDebug(debugPrintout debug_on,debugPrintout debug_off){
        // Which printer is returned depends only on the current level's message bit.
        if(getMsgShowState()) return debug_on;
        else return debug_off;
    }

    public boolean isBlind(){
    	return chain[chainp].blind;
    }

    /**
     * Is visualisation to be done at current level?
     */
    public boolean getVisualisationState(){
        // The blind check repeats the one inside getVisualisationsState(), so a blind level is
        // always false.
        boolean visu= !chain[chainp].blind && chain[chainp].getVisualisationsState();
        return visu;
    }
    /**
     * Is visualisation to be done at current level?
     */
    public boolean getVisualisationState(int l){
        return !chain[chainp].blind && chain[chainp].getVisualisationState(l);
    }
    /**
     * Is visualisation to be done at current level?
     * If willPrint and visualisation is not done, insert some text
     * To be used instead of getVisualisationState(int l) if needed,
     * for viualisations at least some text information put in place.
     */
    public boolean getVisualisationStateWithNotification(int l){
        // A blind level returns false without any note. A non-blind level whose vislevel is below
        // l gets a placeholder row, so the log shows where content was skipped.
        if(chain[chainp].blind) return false;
    	boolean ret = getVisualisationState(l);
    	if(!ret && legacyDebug!=null && legacyDebug.willPrint){
        	// Log that visualisation info ignored.
            String altStr="Visualisation not shown for level ID "+l+" (current="+chain[chainp].vislevel+")";
            String tstr="no visualisation";
            legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n" +
                    "  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-noinfovis.gif\" "+
                    "title=\""+altStr+"\">"+
                    "</TD>\n" +
                    "  <TD width=100%>"+tstr+"</TD></TR>\n" +
                    "</TABLE>"
            );
    	}
    	return ret;
    }
    /**
     * Assign visualisation info. Extra text may also be given.
     * To be used with getVisualisationStateWithNotification
     * @param l
     * @param s
     */
    public void placeVisualisationContent(int l, String s){
        // The content is emitted only at non-blind levels and only when the printer writes.
        if(chain[chainp].blind) return;
    	if(legacyDebug!=null && legacyDebug.willPrint){
    		// Log that visualisation info place: .. add some text
    		String altStr="Visualisation shown for level ID "+l;
    		legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n" +
    				"  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-infovis.gif\" "+
    				"title=\""+altStr+"\">"+
    				"</TD>\n" +
    				"  <TD width=100%>"+s+"</TD></TR>\n" +
    		"</TABLE>"
    		);            	
    	}
    }
    
    public void dumpObject(int l, Serializable o, String msg){
        if(getVisualisationStateWithNotification(l)){
            // The object is serialized into the working directory as <id>.serbin. The HTML that is
            // placed opens <id>.html in a popup, and that page is not produced here.
            String ID=getNewID();
            String s=ID+".serbin";
            try{
                ObjectOutputStream oos=
                  new ObjectOutputStream( 
                          new FileOutputStream( s )
                  );
                oos.writeObject( o );
                oos.close();
                s=
                    "<script type=\"text/javascript\">\n"+
                    "<!--\n"+
                    "function NewWindow_"+ID+"( ){\n"+
                    "xx=window.open(\""+ID+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width=350,height=420\");\n"+
                    "}\n"+
                    "// -->\n"+
                    "</script>\n"+

                    "<FORM><input type=\"button\" value=\""+msg+"\" OnClick=\"NewWindow_"+ID+"()\")\"></FORM>\n";
                // The caller's message becomes both the button label and the visible text.
                placeVisualisationContent(l,msg+": "+s);
            }catch(Exception e){
                // A failed write is reported, not thrown, so tracing never interrupts the traced
                // code.
                reportError(20,"Failed dumpObject(): "+e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Do we show messages?
     * @return True if do, false otherwise
     */
    public boolean getMsgShowState(){ return chain[chainp].getMsgShowState(); }

    /**
     * Set up new incDetail label at current detail level if not blind
     * @param s Label to set
     */
    public void detailLabel(String s){
    	// Labels on blind levels are ignored.
    	if(!chain[chainp].blind) chain[chainp].incLabel=s;
    }
    
    public void println(String s){ chain[chainp].println(s); }

    static final int INITIAL_CHAIN_ELEMENTS=20;

    /**
     * Report error to stderr and, if messages are shown, to the debug log.
     */
    public void reportError(int severity,String message){
    	// If we are within a debugged segment, report error and return
    	System.err.println("Error message: "+message);
        // The error always goes to stderr. It goes to the HTML log only when the current level
        // shows messages.
        debugPrintout debug = getDebug();
    	if(debug!=null && debug.getWillPrint()){
            debug.print("<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n" +
                    "  <TR><TD><img border=1 width=30 height=15 src=\"img/reportError.gif\" "+
                    "title=\"Error reported: "+message+" Severity="+severity+"\">"+
                    "</TD>\n" +
                    "  <TD width=100%>("+severity+") "+message+"</TD></TR>\n" +
                    "</TABLE>"
            );
    	}
    }

    /**
     * After debug-level named Exception was caught, do another try/catch
     * and print out stack trace.
     * @param e
     */
    public void reportException(Exception e){
    	// If we are within a debugged segment, report error and return
    	System.err.println("Exception reported. Message: "+e.getMessage());
    	e.printStackTrace();
        debugPrintout debug = getDebug();
    	if(debug!=null){
    		debug.reportError("Exception");
    		try{
    			debug.printHR();
    			debug.println("Runtime exception caught: ");
    			debug.println(e.getMessage());
    			debug.print("<PRE>");
    			e.printStackTrace(debug.getPrintWriter());
    			debug.println("</PRE>");
    			// Force printout to highest level
    			debug.setLevel(0);
    			debug.printHR();
    			debug.println("Runtime exception caught: ");
    			debug.println(e.getMessage());
    			debug.print("<PRE>");
    			e.printStackTrace(debug.getPrintWriter());
    			debug.println("</PRE>");
    		}catch(Exception ee){ 
    			System.err.println(ee.getMessage());
    			ee.printStackTrace();
    		}
    	}
    }

}
