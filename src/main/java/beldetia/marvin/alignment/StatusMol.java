package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

/**
 * structure of the current status of the align, stored as bit flags
 */

public class StatusMol implements Serializable{

    /**
     * Flags are single bits so several can be set at once; bits 0, 1 and 10 to 12 are unused here,
     * and REOPTIMIZED shares bit 13 with StatusOpt.REOPTIMIZED.
     */
    public static final int BUG=1<<2;
    public static final int MOL_IS_NOT_3D=1<<3;
    public static final int RING_VIOLATION=1<<4;
    public static final int MOL_IS_NOT_ONE_FRAGMENT=1<<5;
    public static final int MOL_IS_RIGID =1<<6;
    public static final int PATH_IS_RIGID=1<<7;
    public static final int PROXIMITY_VIOLATION=1<<8;
    public static final int LINEAR_BONDANGLE=1<<9;
    public static final int REOPTIMIZED=1<<13;
    public static final int FORCEDRIGID=1<<14;
    public static final int TRIPLEBOND_PRESENT=1<<15;

    String stacktrace = "";
    int status =0;
    double [][] alignedCrd;
    int molID;
    int dihedralCount=0;

    public StatusMol(int molID) {
        this.molID=molID;
    }

    /**
     * change to status e reset after trying to find the next coordinate
     */

    public void resetForFindNext(){
        // Setting the bits with OR and then flipping them with XOR clears exactly these three
        // flags and leaves every other bit as it was.
        int mask=0;
        mask=mask|PROXIMITY_VIOLATION;
        mask=mask|RING_VIOLATION;
        mask=mask|REOPTIMIZED;
        // The same OR-then-XOR pair as in resetForFindNext clears only this one bit.
        this.status=this.status|mask;
        this.status=this.status^mask;
    }

    public void cleanProxViolation(){
        int mask=0;
        mask=mask|PROXIMITY_VIOLATION;
        this.status=this.status|mask;
        this.status=this.status^mask;
    }

    public void cleanRingViolation(){
        int mask=0;
        mask=mask|RING_VIOLATION;
        this.status=this.status|mask;
        this.status=this.status^mask;
    }

    /**
     * reset status for a match
     */
    public void resetForNewMap(){
        // A new map clears everything a find-next clears, plus the rigid-path flag; MOL_IS_RIGID
        // and the error flags stay set until resetForNewMolecule.
        resetForFindNext();
        int mask=0;
        mask=mask|PATH_IS_RIGID;
        this.status=this.status|mask;
        this.status=this.status^mask;
    }

    /**
     *
     * @return true if no rotatable bond is planned to be handled
     */
    public boolean isRigidMol(){
        return (status&MOL_IS_RIGID)==MOL_IS_RIGID;
    }

    /**
     * 
     * @return true if a match pair exists with distance greater then treshold
     */
    public boolean isProximityViolated(){
        return (status&PROXIMITY_VIOLATION)==PROXIMITY_VIOLATION;
    }

    /**
     * 
     * @return true if an optimization canr educe the distances between match-pair atoms 
     * after an alignment
     */
    boolean isReopt(){
        return (status&REOPTIMIZED)==REOPTIMIZED;
    }   

    public boolean isTripleBondPresent(){
        return (status&TRIPLEBOND_PRESENT)==TRIPLEBOND_PRESENT;
    }

    /**
     *
     * @return true if all rotatable bond is planned to be set rigid during this map.
     */
    public boolean isRigidPath(){
        return (status&PATH_IS_RIGID)==PATH_IS_RIGID;
    }

    /**
     *
     * @return true if rotation of a rotatable bond led to too close atoms in a ring
     */
    public boolean isRingViolated(){
        return (status&RING_VIOLATION)==RING_VIOLATION;
    }

    /**
     * Flags are only ever added here, never removed, so callers must use the clean and reset
     * methods to drop a bit.
     */
    public void setStatus(int flags) {
        this.status=this.status|flags;
    }

    /**
     * reset status for a new molecule
     */
    public void resetForNewMolecule(){
        this.stacktrace="";
        // Clears every flag, including MOL_IS_RIGID and FORCEDRIGID, but leaves molID,
        // dihedralCount and alignedCrd unchanged.
        this.status=0;
    }

    /**
     * Prints bits 0 to 30, least significant first, so the leftmost character is bit 0 and the
     * sign bit is never shown.
     */
    private static void integerPrinter(int integ){
        for(int i=0;i<31;i++){
            int tmp=1<<i;
            if( (integ&tmp)==tmp){
                System.out.print("1");
            }else{
                System.out.print("0");
            }
        }
        System.out.println("");
    }

    /**
     * adds stacktrace to status report
     * @param stacktrace
     */
    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    /**
     * 
     * @return true if this permutation should be rejected for some reason, but not include errorneous structure
     * @see isBug
     */
    public boolean isError() {
        // The non-fragment and non-3D flags count as errors, while ring and proximity violations
        // do not.
        return (status&MOL_IS_NOT_ONE_FRAGMENT)==MOL_IS_NOT_ONE_FRAGMENT||
                (status&MOL_IS_NOT_3D)==MOL_IS_NOT_3D||isBug();
    }
    
    /**
     * @return true if probably something went wrong during alignment
     */
    public boolean isBug(){
        if ((status&BUG)==BUG){
            return  true;
        }
        return false; 
    }
        
    public String toString() {
        return detailedInfo();
    }

    /**
     * visualizes the status information in a human readable format
     */
    public String detailedInfo(){
        // Each set flag adds a tab-terminated phrase; with no flags set only the id and dihedral
        // count appear.
        String ret = "MolID: "+molID+" DihedralCount: "+this.dihedralCount+"\t";
        if ((status & MOL_IS_NOT_ONE_FRAGMENT)==MOL_IS_NOT_ONE_FRAGMENT){
            ret=ret+"One fragment molecule is requested\t";
        }
        if ((status & MOL_IS_NOT_3D)==MOL_IS_NOT_3D){
            ret=ret+"3D molecule is requested\t";
        }
        if ((status & MOL_IS_RIGID)==MOL_IS_RIGID){
            ret=ret+"Molecule is rigid\t";
        }
        if ((status & PATH_IS_RIGID)==PATH_IS_RIGID){
            ret=ret+"Path is rigid\t";
        }
        if ((status&BUG)==BUG){
            ret = ret+"Program bug, please send bug report.\t";
        }
        if ((status&REOPTIMIZED)==REOPTIMIZED){
            ret = ret+" Reoptimization was performed\t";
        }
        if ((status&PROXIMITY_VIOLATION)==PROXIMITY_VIOLATION){
            ret = ret+" Proximiy violated\t";
        }
        if ((status&RING_VIOLATION)==RING_VIOLATION){
            ret = ret+" Flexible ring violated\t";
        }
        if ((status&LINEAR_BONDANGLE)==LINEAR_BONDANGLE){
            ret=ret+"Linear bondangle found, cannot calculate dihedral\t";
        }
        if ((status&FORCEDRIGID)==FORCEDRIGID){
            ret=ret+"Forced rigid alignment\t";
        }
        if ((status&TRIPLEBOND_PRESENT)==TRIPLEBOND_PRESENT){
            ret=ret+"Triple bond present\t";
        }
        if (!stacktrace.equals("")){
            ret = ret+stacktrace+"\n";
        }
        return ret;
    }

    public double[][] getAlignedCrd() {
        return alignedCrd;
    }

    public void setAlignedCrd(double[][] alignedCrd) {
        // Stores a copy from MolGeom.arrayCopy so the caller's array and this status are kept
        // apart.
        this.alignedCrd=MolGeom.arrayCopy(alignedCrd);
    }

    public int getMolID() {
        return molID;
    }

    @Override
    protected StatusMol clone() {
        // alignedCrd is not carried over, so a clone returns null from getAlignedCrd until it is
        // set again.
        StatusMol ret=new StatusMol(this.molID);
        ret.dihedralCount=this.dihedralCount;
        ret.status=this.status;
        ret.setStacktrace(this.stacktrace);
        return ret;
    }

    public int getDihedralCount() {
        return dihedralCount;
    }

    public void setDihedralCount(int dihedralCount) {
        this.dihedralCount = dihedralCount;
    }
}
