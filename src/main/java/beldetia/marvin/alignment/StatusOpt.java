/*
 * Records the outcome of one alignment optimization as an int of bit flags plus step count, time,
 * score, energy, constraint count and a list of per-molecule StatusMol records. Flags are added by
 * OR in setStatus and removed by the OR-then-XOR mask idiom. resetForFindNext and resetForNewMap
 * clear only the match, convergence, limit and reoptimization bits, so BUG and NO_CONSTRAINTS
 * survive, while resetForNewMolecule zeroes every bit and drops the stack trace. toString joins
 * the match summary, counters, flag texts and one line per StatusMol. BUG and REOPTIMIZED use the
 * same bit values as the StatusMol constants.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

public class StatusOpt implements Serializable{

    public static final int MATCH=1;
    public static final int BUG=1<<2;
    public static final int NO_CONSTRAINTS=1<<3;
    public static final int OPTIMIZATION_NOT_CONVERGED=1<<10;
    public static final int STEPCOUNT_LIMIT_REACHED=1<<11;
    public static final int RUNTIME_LIMIT_REACHED=1<<12;
    public static final int REOPTIMIZED=1<<13;

    String stacktrace ="";
    int status =0;
    int stepCount=0,time=0;
    /**
     * -1 marks an unset score; matchInfo prints the score only when it is greater than -1.
     */
    double score=-1;
    private double energy;
    /**
     * Per-molecule statuses in the order they were added; getStatusMol(seq) indexes by that order
     * and clone copies each entry with StatusMol.clone.
     */
    Vector<StatusMol> stmols;
    int constraintCount=0;


    public StatusOpt() {
        stmols=new Vector<StatusMol>();
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    protected void cleanMatch(){
        int mask=0;
        mask=mask|MATCH;
        // OR then XOR clears exactly the mask bits whether they were set or not: status 0101 with
        // mask 0001 gives 0101 then 0100, and status 0100 gives 0101 then 0100.
        this.status=this.status|mask;
        this.status=this.status^mask;
    }

    public boolean isMatch(){
        return (status&MATCH)==MATCH;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    protected String matchInfo(){
        String ret = "";
        if ((status&MATCH)==MATCH){
            ret = ret+"MATCH\t";
        }else{
            ret=ret+"mmtch\t";
        }
        // At the default -1 the score is left out, and so is any score of -1 or lower.
        if (score>-1){
            NumberFormat f = new DecimalFormat("0.000");
            ret=ret+" Score: "+f.format(score)+"\t";
        }
        // Energy is appended unformatted, unlike the score.
        ret=ret+"E= "+this.energy+"\t";
        return ret;
    }

    /**
     * sets the status parameters for findNext
     */

    public void resetForFindNext() {
        int mask = 0;
        mask = mask |MATCH;
        mask = mask |OPTIMIZATION_NOT_CONVERGED;
        mask=mask|STEPCOUNT_LIMIT_REACHED;
        mask=mask|RUNTIME_LIMIT_REACHED;
        mask=mask|REOPTIMIZED;
        // Five bits are cleared here, leaving BUG and NO_CONSTRAINTS as they were.
        this.status = this.status | mask;
        this.status=this.status^mask;
    }

    /**
     * Cleans not konveerged status bit
     */
    void cleanNotConv(){
        int mask = 0;
        mask = mask |OPTIMIZATION_NOT_CONVERGED;
        this.status = this.status | mask;
        this.status=this.status^mask;
    }
    /**
     * sets the status bit parameters for new map
     */
    public void resetForNewMap() {
        // Here a new map needs nothing beyond resetForFindNext, whereas StatusMol.resetForNewMap
        // also clears PATH_IS_RIGID.
        resetForFindNext();
    }

    /**
     * 
     * @return true if reoptimization was performed after the last successfully matched coordinate to avoid proximities
     */
    boolean isReopt(){
        return (status &REOPTIMIZED)==REOPTIMIZED;
    }

    public void setStatus(int flags) {
        this.status=this.status|flags;
    }

    /**
     * sets the status bit parameters for new molecule
     */
    public void resetForNewMolecule(){
        this.stacktrace = "";
        this.status=0;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public boolean isError() {
        // Only BUG and OPTIMIZATION_NOT_CONVERGED count as errors; a reached step count or runtime
        // limit alone does not.
        return isBug()||(status& OPTIMIZATION_NOT_CONVERGED)==OPTIMIZATION_NOT_CONVERGED;
    }
    
    public boolean isBug(){
        if ((status&BUG)==BUG){
            return  true;
        }
        return false;
    }

    public String toString() {
        // Order of output is match summary, counters, flag texts, constraint count, then one
        // tab-indented line per StatusMol.
        return matchInfo()+" StepCount: "+stepCount+" Time: "+time+" "+detailedInfo()+" ConstraintCount: "+constraintCount+"\n"+molInfo();
    }

    String detailedInfo(){
        String ret = "";
        if ((status&NO_CONSTRAINTS)==NO_CONSTRAINTS){
            ret=ret+"No constraints to align.\t";
        }
        if ((status&BUG)==BUG){
            ret = ret+"Program bug, please send bug report.\t";
        }
        if ((status&OPTIMIZATION_NOT_CONVERGED)==OPTIMIZATION_NOT_CONVERGED){
            ret = ret+"Optimization was not converged.\t";
        }
        if ((status&STEPCOUNT_LIMIT_REACHED)==STEPCOUNT_LIMIT_REACHED){
            ret = ret+"optimization step count limit reached\t";
        }
        if ((status&RUNTIME_LIMIT_REACHED)==RUNTIME_LIMIT_REACHED){
            ret = ret+"optimization runtime limit reached\t";
        }
        if ((status&REOPTIMIZED)==REOPTIMIZED){
            ret = ret+" reopt\t";
        }
        if (!stacktrace.equals("")){
            ret = ret+stacktrace+"\n";
        }
        return ret;
    }

    String molInfo(){
        String ret = "";
        for (StatusMol statusMol : stmols) {
            ret += "\t"+statusMol.toString()+"\n";
        }
        return ret;
    }

    public double getEnergy() {
         return energy;
    }

    public void setEnergy(double energy) {
        this.energy=energy;
    }

    public void addStMol(StatusMol st){
        stmols.add(st);
    }

    public StatusMol getStatusMol(int seq){
        return stmols.get(seq);
    }

    public int getConstraintCount() {
        return constraintCount;
    }

    public void setConstraintCount(int constraintCount) {
        this.constraintCount = constraintCount;
    }

    public Vector<StatusMol> getStmols() {
        return stmols;
    }

    /**
     * Stores the caller's vector itself, so later addStMol calls add to that same vector.
     */
    public void setStmols(Vector<StatusMol> stmols) {
        this.stmols = stmols;
    }

    @Override
    protected StatusOpt clone() {
        StatusOpt ret = new StatusOpt();
        ret.setEnergy(this.energy);
        ret.setScore(score);
        ret.setTime(time);
        ret.setStepCount(stepCount);
        ret.status=status;
        ret.setStacktrace(stacktrace);
        ret.constraintCount=constraintCount;
        for (StatusMol statusMol : stmols) {
            ret.addStMol(statusMol.clone());
        }
        return ret;
    }
}
