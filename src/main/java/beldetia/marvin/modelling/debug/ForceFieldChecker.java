/*
 * Wraps a FunctionToMinimize, forwarding every call to it, and checks its analytic gradient on
 * each gradient request. The check compares that gradient with a forward-difference numeric
 * gradient. setVariables records the last vector passed in, and checkFFVars throws if the wrapped
 * function's variables no longer match it, so every probing step must restore the variables
 * exactly. On a mismatch, or on values that U.isDoubleOK rejects, it prints gradient lengths for
 * every step size to System.err. If a molecule was given, it also appends an annotated copy of it
 * to gradientMismatch.mrvmultiple.
 */
package beldetia.marvin.modelling.debug;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;

/**
 * Wraps a function and checks its analytic gradient against a numeric one.
 */
public class ForceFieldChecker implements FunctionToMinimize {
    
    /**
     * Limits saving to the first mismatch unless printAll is set.
     */
    private boolean molSaved = false;
    
    private FunctionToMinimize base=null;
    private ForceField baseff=null;
    private Molecule fragmol = null;
    private double[] lastVarSet=null;
    private boolean printAll = false;
    private boolean skipNum = false;

    /**
     * @param base
     */
    public ForceFieldChecker(FunctionToMinimize base,Molecule fragmol, boolean printAll, boolean skipNum) {
        super();
        this.base = base;
        this.fragmol = fragmol;
        this.printAll = printAll;
        this.skipNum = skipNum;
        if (base instanceof ForceField) {
            this.baseff = (ForceField) base;
        }
    }



    public boolean isCancelled() {
        return base.isCancelled();
    }

    public double[] getVariables() {
        return base.getVariables();
    }

    public double getFunctionValue() {
        return base.getFunctionValue();
    }
    
    /**
     * Allocated on the first gradient call and reused afterwards; gradb is refilled in place by
     * each numeric pass.
     */
    private double[] varbf=null;
    private double[] gradb=null;
    private double[] stepeps=new double[] {
            0.001,0.0001,0.00001,0.000001,0.0000001, 0.00000001, 0.000000001, 0.0000000001, 0.00000000001
    };
    /**
     * Index 2 selects the 1e-5 step for the routine check; the other steps appear only in the
     * error report, where this one is marked with "*".
     */
    private int stepepsToWatch=2;

    /**
     * Does nothing until setVariables has been called once, because there is nothing to compare
     * against before then.
     */
    private void checkFFVars() {
        if (lastVarSet==null) return;
        double[] v=base.getVariables();
        if (v.length!=lastVarSet.length) throw new UnsupportedOperationException("Variable size mismatch");
        for (int i=0;i<v.length;i++) {
            if (v[i]!=lastVarSet[i]) throw new UnsupportedOperationException("Variable mismatch");
        }
    }


    /**
     * numeric gradient of base by forward differences with step eps.
     */
    public static double[] getNumericGradient(FunctionToMinimize base,double eps) {
        double[] v = base.getVariables();
        double f=base.getFunctionValue();
        double[] ret = new double[v.length];
        fillNumericGradient(base,eps,f,v,ret);
        return ret;
    }
    /**
     * For each variable, v[i] is raised by eps, f is re-evaluated and v[i] is restored. The
     * restored value must equal f exactly, or the method throws, so a function whose value depends
     * on anything beyond its variables is caught. For example, f=2.0 and f2=2.00003 with eps=1e-5
     * give a component of 3.0.
     */
    private static void fillNumericGradient(FunctionToMinimize base,double eps,double f,double[] v,double[] gradb) {
        for (int i=0;i<gradb.length;i++) {
            double vi=v[i];
            v[i]+=eps;
            base.setVariables(v);
            double f2=base.getFunctionValue();
            gradb[i]=(f2-f)/eps;
            v[i]=vi;
            base.setVariables(v);
            double f3=base.getFunctionValue();
            if (f3!=f) {
                throw new UnsupportedOperationException("Energy mismatch. Before: "+f+" after: "+f3);
            }
        }
    }
    
    /** gradient of base, reported and saved if it differs from the numeric one */
    public double[] getFunctionGradient() {
        // Checking after each forwarded call ensures that none of those calls changed the wrapped
        // function's variables.
        checkFFVars();
        double[] v=base.getVariables();
        checkFFVars();
        double f=base.getFunctionValue();
        checkFFVars();
        if (varbf==null) {
            varbf=U.clone(v);
            gradb=new double[v.length];
        } else {
            U.copyTo(varbf,v);
        }
        double g[]=base.getFunctionGradient();
        checkFFVars();
        boolean err=false;
        if (!U.isDoubleOK(f)) err=true;
        if (!this.skipNum) {
            fillNumericGradient(base,stepeps[stepepsToWatch],f,v,gradb);
            checkFFVars();
        }
        // When all values pass isDoubleOK, an error means a component difference above 0.01; with
        // skipNum set, no comparison is made.
        if (U.isDoubleOK(f) && U.isDoubleOK(g) && U.isDoubleOK(gradb)) {
            if (skipNum) 
                err=false;
            else 
                err=(U.maxDiff(g,gradb)>0.01);
        } else {
            err=true;
        }
        if (err) {
            double agabs;
            agabs=V.vectLen(g);
            Molecule mcopy=null;
            // A copy is taken only for the first error unless printAll is set; otherwise the
            // report goes to System.err only.
            if (fragmol!=null) {
            	if (!molSaved || printAll)
            	{
            		molSaved = true;
            		mcopy = fragmol.cloneMolecule();
            	}
            }
            final long timenow = System.currentTimeMillis();
            System.err.println("Gradient error.\tagabs="+agabs+"\tf="+f+"\ttimestamp="+timenow);
            // Recomputes the numeric gradient at every step size and stores each result under
            // properties suffixed with the step index.
            for (int i=0;i<stepeps.length;i++) {
                double ngabs;
                fillNumericGradient(base,stepeps[i],f,v,gradb);
                ngabs=V.vectLen(gradb);
                double dabs=V.vectLen(g,gradb);
                System.err.println("\t"+((i==stepepsToWatch)?"*":" ")+"eps="+stepeps[i]+"\tngabs="+ngabs+"\tdabs="+dabs);
                if (mcopy!=null) {
                    mcopy.setProperty("CLEAN3D.EPS"+i,""+stepeps[i]);
                    mcopy.setProperty("CLEAN3D.NGRADABS"+i,""+ngabs);
                    mcopy.setProperty("CLEAN3D.ANGRDDIFFABS"+i,""+dabs);
                    mcopy.setProperty("CLEAN3D.AGRAD"+i,U.sel(g));
                    mcopy.setProperty("CLEAN3D.NGRAD"+i,U.sel(gradb));
                    mcopy.setProperty("CLEAN3D.ANGRADDIFF"+i,U.sel(V.minus(g,gradb)));
                }
            }
            if (mcopy !=null ) {
                mcopy.setProperty("CLEAN3D.timestamp",""+timenow);
                mcopy.setProperty("CLEAN3D.AGRADABS",""+agabs);
                mcopy.setProperty("CLEAN3D.FVALUE",""+f);
                if (this.baseff!=null) {
                    mcopy.setProperty("CLEAN3D.ENERGY",""+this.baseff.getEnergy());
                    mcopy.setProperty("CLEAN3D.FORCEFIELDGRAD",U.sel(this.baseff.getForceFieldGradient()));
                }
                // Writes the current variables back as 3D coordinates, so the saved molecule shows
                // the geometry where the mismatch occurred.
                ConformersDescriptor.writeCoords(mcopy,U.splitTo3D(v));
                String fileName = "gradientMismatch.mrvmultiple";
                System.err.println("Appending molecule to \"" + fileName + "\".");
                try {
                    FileOutputStream molOut=null;
                    // Opened in append mode, so each saved mismatch adds a molecule to the file;
                    // export failures are printed and ignored.
                    molOut = new FileOutputStream(fileName,true);
                    MolExporter mExporter = new MolExporter(molOut,"mrv");
                    mExporter.write(mcopy);
                    molOut.flush();
                    molOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return g;
    }

    /**
     * @return Returns the base.
     */
    public FunctionToMinimize getBase() {
        return base;
    }

    /**
     * The first call fixes the expected length; any later call with a different length throws
     * before anything is forwarded.
     */
    public boolean setVariables(double[] var) {
        if (this.lastVarSet==null) {
            this.lastVarSet=new double[var.length];
        }
        if (var.length!=this.lastVarSet.length) throw new UnsupportedOperationException("Variable size mismatch");
        U.copyTo(lastVarSet,var);
        return base.setVariables(var);
    }

    public void print() {
        base.print();
    }

    public void print(String comment) {
        base.print(comment);
    }



}
