/*
 * Wraps a logD calculator behind a plugin interface. setParameters turns a Properties map into a
 * logP method, method weights, ion concentrations, either one pH or a pH range, and up to four
 * reference pHs, and forwards most of them to one shared logD instance. run checks the license and
 * the user fragment dataset, computes the logD curve, then computes logD at each reference pH that
 * is not NaN and counts them in refcount. getRefpHs and getReflogDs size their arrays from that
 * count, so they should be read after run and before the reference pHs change again.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logD;
import beldetia.calculations.logP;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class logDPlugin extends CalculatorPlugin {
    private static final String TITLE                          = "logD";
    private static final String NO_USER_DATASET_ERROR_MSG      = "No dataset found for user defined method.";
    
    public static final  int    METHOD_VG                      = 1;
    public static final  int    METHOD_KLOP                    = 2;
    public static final  int    METHOD_PHYS                    = 3;
    public static final  int    METHOD_USER_DEFINED            = 4;
    public static final  int 	METHOD_WEIGHTED				   = 5;
    
    private static final double DEF_ANION                      = 0.1;
    private static final double DEF_KATION                     = 0.1;
    private static final double DEF_LOWER                      = 0.0;
    private static final double DEF_UPPER                      = 14.0;
    private static final double DEF_STEP                       = 0.5;
    /**
     * REF_COUNT must not exceed the length of DEF_REFS, because the constructor and setParameters
     * index DEF_REFS up to REF_COUNT.
     */
    private static final int    REF_COUNT                      = 4;
    private static final double DEF_REFS[]                     = {1.5, 5.0, 6.5, 7.4};
    
    private logD     logd                     = null;
    /**
     * A NaN entry marks a disabled reference slot, which run skips. reflogDs holds the result for
     * the same index.
     */
    private double[] refpHs                   = new double[REF_COUNT];
    private double[] reflogDs                 = new double[REF_COUNT];
    
    /**
     * getResult matches these keys case-insensitively.
     */
    private Object[] types                                     = {"logD", "reflogD"};
    private int      count                    = 0;
    /**
     * Holds the number of non-NaN reference pHs seen by the last run. It sizes the arrays built by
     * getRefpHs and getReflogDs.
     */
    private int      refcount                 = 0;

    /**
     * Local copies of the method and the user weight, so the user dataset check can run without
     * querying logd.
     */
    private int method;
    private double userDefinedMethodWeight;
    
    public logDPlugin() {
        super();
        // A zero user weight means the weighted method does not need the user fragment dataset.
        userDefinedMethodWeight = 0;
        logd = new logD();
        for(int i=0; i<REF_COUNT; i++) {
            refpHs[i] = DEF_REFS[i];
            // Stays NaN until run computes it.
            reflogDs[i] = Double.NaN;
        }
    }

    private void checkLicense() throws LicenseException {
    	// The single-mode environment skips the LicenseHandler check entirely.
    	if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
    		return;
    	}
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    @Override
    public String getProductName() {return "Partitioning Plugin Group";}

    @Override
    public void setParameters(Properties params) throws PluginException {
        //method
        String method = params.getProperty("method","weighted").toLowerCase();
        // The method defaults to "weighted" when absent and is lower-cased, so "VG" selects
        // METHOD_VG.
        if (method.equals("vg")) {
            setlogPMethod(METHOD_VG);
        } else if (method.equals("klop")) {
            setlogPMethod(METHOD_KLOP);
        } else if (method.equals("phys")) {
            setlogPMethod(METHOD_PHYS);
        } else if (method.equals("user")) {
            setlogPMethod(METHOD_USER_DEFINED);
        } else if (method.equals("weighted")) {
            setlogPMethod(METHOD_WEIGHTED);
            
        } else {
            throw new PluginException("No such method: "+ method);
        }
        
        // The per-method weights apply only when "method" is given explicitly as weighted, not
        // when weighted comes from the default. All four keys must be present or all are ignored.
        if (params.getProperty("method")!=null && params.getProperty("method").toLowerCase().equals("weighted"))
        	if(params.getProperty("wvg")!=null && params.getProperty("wklop")!=null && params.getProperty("wphys")!=null && params.getProperty("wuser")!=null){
		        try{
		        	double wVG = Double.parseDouble(params.getProperty("wvg"));
		        	double wKLOP = Double.parseDouble(params.getProperty("wklop"));
		        	double wPHYS = Double.parseDouble(params.getProperty("wphys"));
		        	double wUSER = Double.parseDouble(params.getProperty("wuser"));
		              setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
		        } catch (NumberFormatException e) {
		              throw new PluginException("Incorrect method weights.");
		        }
        	}
        
        // Colon-separated weights such as "1:1:0:0" apply whatever the method and run after the
        // per-key weights, so they override them.
        if(params.getProperty("weights")!=null && params.getProperty("weights").length()>0){        			
        	String weightsString = params.getProperty("weights");        	
        	String[] weights = weightsString.split(":");   
        	if(weights.length!=4) throw new PluginException("Incorrect method weights: "+weightsString);        	
	        try{
	        	double wVG = Double.parseDouble(weights[0]);
	        	double wKLOP = Double.parseDouble(weights[1]);
	        	double wPHYS = Double.parseDouble(weights[2]);
	        	double wUSER = Double.parseDouble(weights[3]);
	              setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
	        } catch (NumberFormatException e) {
	              throw new PluginException("Incorrect method weights: "+weightsString);
	        }        	
        }       
        
        //Rest of parameters
        double anion = DEF_ANION;
        String astr = params.getProperty("anion");
        if (astr != null && astr.length() > 0) {
            anion = Double.valueOf(astr).doubleValue();
        }  
        double kation = DEF_KATION;
        String kstr = params.getProperty("kation");
        if (kstr != null && kstr.length() > 0) {
            kation = Double.valueOf(kstr).doubleValue();
        }
        // "pH" wins over "ph"; an empty "pH" falls back to "ph".
        String pHstr = params.getProperty("pH");
        if (pHstr == null || pHstr.length()==0) {
        	pHstr = params.getProperty("ph");
        }
        // A single pH collapses the range through setpH. Otherwise the lower, upper and step keys
        // build a range.
        if (pHstr != null && pHstr.length() > 0) {
            double pH = Double.valueOf(pHstr).doubleValue(); 
            setpH(pH);
        } else {
            double lower = DEF_LOWER;
            String lstr = params.getProperty("lower");
            if (lstr != null && lstr.length() > 0) {
                lower = Double.valueOf(lstr).doubleValue();
            }
            double upper = DEF_UPPER;
            String ustr = params.getProperty("upper");
            if (ustr != null && ustr.length() > 0) {
                upper = Double.valueOf(ustr).doubleValue();
            }
        	// Swapped limits are reordered, so lower=10 and upper=2 give the range 2 to 10.
        	if (upper < lower) {
        		double tmp = lower;
        		lower = upper;
        		upper = tmp;
        	}
            double step = DEF_STEP;
            String sstr = params.getProperty("step");
            if (sstr != null && sstr.length() > 0) {
                step = Double.valueOf(sstr).doubleValue();
                // A negative step is negated. A zero step is accepted only when the range is a
                // single point, for example lower=upper=7.
                if (step < 0) {
                    step = -step;
                } else if (step == 0 && lower != upper) {
                    throw new PluginException("Step size is zero.");
                }
            }
            logd.setpHLowerLimit(lower);
            logd.setpHUpperLimit(upper);
            logd.setpHStepSize(step);
        }
        // Each call resets all slots to the defaults first. An empty "refN" value disables slot N,
        // so ref2="" leaves 1.5, 6.5 and 7.4.
        for(int i=0; i< REF_COUNT; i++) {
            refpHs[i] = DEF_REFS[i];
            String refstr = params.getProperty("ref"+(i+1)); 
            if (refstr != null) {
                if (refstr.length() > 0) {
                    refpHs[i] = Double.valueOf(refstr).doubleValue();
                } else {
                    refpHs[i] = Double.NaN;
                }
            }
        }
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
        logd.setCloridIonConcentration(anion);
        logd.setNaKIonConcentration(kation);
        // Only "true", in any case, enables tautomerization; an absent key disables it.
        setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));
    }

    public void setCloridIonConcentration(double c) {
        logd.setCloridIonConcentration(c);
    }

    public void setNaKIonConcentration(double c) {
        logd.setNaKIonConcentration(c);
    }

    public void setpHLower(double lower) {
        logd.setpHLowerLimit(lower);
    }
    
    public void setpHUpper(double upper) {
        logd.setpHUpperLimit(upper);
    }
    
    public void setpHStep(double step) {
        logd.setpHStepSize(step);
    }
    /**
     * Lower and upper both become pH, so the curve has a single point; the step of 1 keeps the
     * step nonzero.
     */
    public void setpH(double pH) {
	    logd.setpHLowerLimit(pH);
	    logd.setpHUpperLimit(pH);
	    logd.setpHStepSize(1);
    }
    
    public void setConsiderTautomerization(boolean considerTautomerization) {
        logd.setTakeTautomerizaiton(considerTautomerization);
    }
    
    public void checkMolecule(Molecule mol) throws PluginException {
    	super.checkMolecule(mol);
        // Reactions and R-group molecules are rejected after the superclass checks pass.
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        logd.setMolecule(mol);
    }

    /**
     * The stored method is used later by checkUserlogPFragmentFile and getErrorMessage.
     */
    public void setlogPMethod(int method) {
    		this.method = method;
        logd.setlogPMethod(method);
    }

    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
    	// Only the user weight is kept locally, since it alone decides whether the fragment file
    	// is needed.
    	userDefinedMethodWeight = wUSER;
        logd.setWeightOflogPMethods(wVG, wKLOP, wPHYS, wUSER);
    }
    
    private void checkUserlogPFragmentFile() throws PluginException {
	  // The user dataset is required for the user-defined method, or for the weighted method with
	  // a nonzero user weight.
	  if((method == METHOD_USER_DEFINED || (method == METHOD_WEIGHTED && userDefinedMethodWeight != 0)) && !logP.isUserlogPFragmentFileAvailable()){
		  throw new PluginException(NO_USER_DATASET_ERROR_MSG);
      }	  
    }

    public boolean run() throws PluginException {
        checkLicense();
        checkUserlogPFragmentFile();
        logd.calclogD();
        // The count restarts on each run, so it reflects only the reference pHs active now.
        refcount = 0;
        for (int i=0; i<REF_COUNT; i++) {
            if (! Double.isNaN(refpHs[i])) {
                reflogDs[i] = logd.calclogDatFixpH(refpHs[i]);
                refcount++;
            }
        }
        // Returns false when logd flags a critical error; the reference logDs are computed in
        // either case.
        return ! logd.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        // Uses the same condition as checkUserlogPFragmentFile, so the message matches the
        // exception run throws. Otherwise it returns an empty string unless a critical error was
        // flagged.
        if((method == METHOD_USER_DEFINED || (method == METHOD_WEIGHTED && userDefinedMethodWeight != 0)) && !logP.isUserlogPFragmentFileAvailable()){
	      return  NO_USER_DATASET_ERROR_MSG;
	    }	
        else{
	    		return logd.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
	    	}
    }

    /**
     * The license is checked on every call. The molecule used is the one last passed through
     * setInputMolecule.
     */
    public double calclogD(double pH) throws PluginException {
        checkLicense();
        return logd.calclogDatFixpH(pH);
    }
    
    public Object[] getResultTypes() {return types;}

    public double[] getRefpHs() {
        // The non-NaN slots are packed in order, so with ref2 disabled the result is {1.5, 6.5,
        // 7.4}.
        double[] r = new double[refcount];
        int k = 0;
        for (int i=0; i<REF_COUNT; i++) {
            if (! Double.isNaN(refpHs[i])) {
                r[k++] = refpHs[i];
            }
        }
        return r;
    }

    public double[] getReflogDs() {
        double[] r = new double[refcount];
        int k = 0;
        for (int i=0; i<REF_COUNT; i++) {
            // Filters on refpHs, not reflogDs, so each logD keeps the same position as its pH in
            // getRefpHs.
            if (! Double.isNaN(refpHs[i])) {
                r[k++] = reflogDs[i];
            }
        }
        return r;
    }

    public double getlogD() {
        // Takes the first point of the curve, which is the only point when a single pH was set.
        return logd.getlogD()[0];
    }

    public double[] getpHs() {
        double[] pHs = logd.getpH();
        // Builds a new array, so changes made by the caller do not reach the array logd returned.
        double[] r = new double[pHs.length];
        for (int i=0; i<pHs.length; i++) {
            r[i] = pHs[i];
        }
        return r;
    }

    public double[] getlogDs() {
        double[] logDs = logd.getlogD();
        double[] r = new double[logDs.length];
        for (int i=0; i<logDs.length; i++) {
            r[i] = logDs[i];
        }
        return r;
    }

    public int getResultDomain(Object type) {
        return MOLECULE;
    }

    public int getResultCount(Object type) {
        return 1;
    }

    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("logD")) {
            // Row 0 holds the pHs and row 1 holds the matching logD values. The index argument is
            // ignored, since getResultCount is 1.
            return new double[][] {getpHs(), getlogDs()};
        }
        if (typestr.equalsIgnoreCase("reflogD")) {
            // Same two-row layout as above, limited to the active reference pHs.
            return new double[][] {getRefpHs(), getReflogDs()};
        }
        throw new PluginException("Unknown type: "+type);
    }

    public Object getResult(Object type, String arg) throws PluginException {
        double pH = 0;
        try {
            // The argument string is read as a pH; non-numeric text becomes a PluginException.
            pH = Double.parseDouble(arg);
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string is not a pH value: "+arg);
        }
        // Returns a boxed Double rather than the double[][] that getResultAsString accepts.
        return new Double(calclogD(pH));
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Only the two-row arrays from getResult(type, index) can be formatted here.
        if (! (result instanceof double[][])) {
            throw new PluginException("Result is not a double[][] object: "+result);
        }
        return format((double[][])result, 3);
    }

    protected Molecule getImageMolecule() throws PluginException {
        return getDisplayMolecule();
    }

	@Override
	public void standardize(Molecule mol) {
		mol.implicitizeHydrogens(255);
		standardizeIonicGroups(mol);
		// Aromaticity is cleared before aromatize runs, so the aromatize call starts from a plain
		// structure.
		mol.dearomatize();
		mol.aromatize(1);
	}

}
