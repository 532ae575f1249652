package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  <code>TautomerizationPlugin</code> is a MarvinBeans plug-in created for tautomerization.
 *
 */
public class TautomerizationPlugin extends CalculatorPlugin {

    /**
     * Walks the result structures lazily, each wrapped in its own document; the count is re-read
     * on every hasNext, so it follows the last run.
     */
    private class ResultIterator implements Iterator {

        private int currentCount = 0;


        public boolean hasNext() {
            return currentCount < getStructureCount();
        }


        public Object next() {
            if (hasNext()) {
                Molecule structure = getStructure(currentCount);

                MDocument doc = CalculatorPlugin.getDocument(structure);
                // The distribution is written onto the structure itself, so the returned document
                // carries it under the configured tag.
                if (dominantTautomerDistributionCalculation)
                		structure.setProperty(dominantTautomerDistributionTag, format(getDominantTautomerDistribution(currentCount)));

                // Advanced only after the property is set, so the distribution index matches the
                // structure index.
                currentCount++;
                return doc;
            }

            // Past the end this returns null instead of throwing.
            return null;
        }


        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }

    };

    private class ResultSource extends PluginMDocSource {
        public ResultSource(Iterator iterator, int maxCount) {
            super(iterator, maxCount);
        }


        public String getDocLabel(int k, MDocument doc) {
						// Labels are one-based: k = 0 shows as "1", or as "Tautomer: 1
						// Distribution: ... %" in distribution mode.
						if(!dominantTautomerDistributionCalculation)
            	return String.valueOf(k + 1);
						else
							return "Tautomer: " + String.valueOf(k + 1) + "  Distribution: " + format(getDominantTautomerDistribution(k)) + " %";
        }

    }

    private Tautomerization tautomerization = null;
    private Molecule inputMol = null;
    private Molecule canonicTautomer = null;
    private boolean canonicTautomerCalculation = false;
    private Molecule mostStableTautomer = null;
    private boolean mostStableTautomerCalculation = false;
    private Molecule genericTautomer = null;
    private boolean genericTautomerCalculation = false;
    private boolean dominantTautomerDistributionCalculation = false;
    private boolean modifyInputStructure = false;
    private static final String WARNING = "No multiple structures.";
    private static String[] TYPE_RANGE = { "structure", "structures", "count" };
    private Object[] types = { "structure" };
    private boolean single = false;
    private boolean criticalError = false;
    private String dominantTautomerDistributionTag;
    private boolean cleanResultStructures;

    public TautomerizationPlugin() {
        tautomerization = new Tautomerization();
        // Resonance calculation is switched off for every instance of this plug-in.
        tautomerization.setResonantCalc(false);
    }


    private void checkLicense() throws LicenseException {
        // In single-mode environments the license check is skipped entirely.
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }


    /**
     ** Returns the name of the licensed product.
     ** @return the product name
     **/
    public String getProductName() {
        return "Isomers Plugin Group";
    }


    /**
     * Does it handle multi-fragmented molecules.
     * If not, only one largest fragment is taken into account.
     * To change its value, set the <i>single</i> parameter.
     */
    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }


    /**
     * Sets the progress monitor.
     *
     * @param pmon the progress monitor
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        tautomerization.setProgressMonitor(pmon);
    }


    /**
     * Sets up some basic parameters of the plug-in.
     *
     * @param params a properties object that contains the key-value pairs
     *               describing the operation mode of the plug-in
     */
    public void setParameters(Properties params) throws PluginException {
        // Any value other than "true", in any case, leaves multi-fragment handling on.
        single = "true".equalsIgnoreCase(params.getProperty("single"));

        // keep the default types, if no type is specified
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // The old types array is replaced; each token is validated against TYPE_RANGE before
            // storing, so an unknown type throws and leaves the array partly filled.
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
    
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }
        setDoublePrecision(params.getProperty("precision"));

        // filter structures which are symmetric to other structures
        boolean symfilter = !"false".equalsIgnoreCase(params.getProperty("symfilter", "true"));
        setSymmetryFiltering(symfilter);

        double pH = Double.NaN;

        // is pH considered
        boolean considerpH = !"false".equalsIgnoreCase(params.getProperty("considerpH")) && !"false".equalsIgnoreCase(params.getProperty("considerph"));
        if (considerpH) {
            String pHstr = params.getProperty("pH");
            if (pHstr == null || pHstr.length() == 0)
                pHstr = params.getProperty("ph");
            // With no usable pH value, NaN is passed on as the constraint; a malformed number
            // throws NumberFormatException.
            if (pHstr != null && pHstr.length() > 0)
                pH = Double.valueOf(pHstr);
        }
        setpH(pH);

        // maximum number of structures
        setMaxStructureCount(Integer.parseInt(params.getProperty("max", "1000")));


        // type of the calculation
        // default is 'alltautomers'
        String calctype = params.getProperty("calctype", "alltautomers");

        // Each mode is set either by its own boolean key or by calctype; several can end up true,
        // and run picks the first in its fixed order.
        boolean canonical = "true".equalsIgnoreCase(params.getProperty("canonical")) || calctype.equalsIgnoreCase("canonical");
        setTakeCanonicalForm(canonical);

        boolean generic = "true".equalsIgnoreCase(params.getProperty("generic")) || calctype.equalsIgnoreCase("generic");
        setTakeGenericTautomer(generic);

        boolean moststable = "true".equalsIgnoreCase(params.getProperty("moststable")) || calctype.equalsIgnoreCase("moststable");
        setTakeMostStableTautomer(moststable);

        boolean takeDominantTautomers  = "true".equalsIgnoreCase(params.getProperty("dominants")) || calctype.equalsIgnoreCase("dominants");
        setTakeDominantTautomers(takeDominantTautomers);

				boolean claculateDominantTautomerDistribution  = "true".equalsIgnoreCase(params.getProperty("distribution")) || calctype.equalsIgnoreCase("distribution");
        setDominantTautomerDistributionCalculation(claculateDominantTautomerDistribution);
				dominantTautomerDistributionTag  = params.getProperty("tag", "TAUTOMER_DISTRIBUTION");

        // Non-numeric values for "pathlength" or "max" throw NumberFormatException rather than
        // falling back to the defaults.
        setMaximumTautomerizationPathLength(Integer.parseInt(params.getProperty("pathlength", "4")));

        // These protections default to on, so only an explicit value other than "true" turns them
        // off.
        setProtectAromaticity("true".equalsIgnoreCase(params.getProperty("protectaromaticity", "true")));

        setProtectCharge("true".equalsIgnoreCase(params.getProperty("protectcharge", "true")));

        setExcludeAntiAromaticCompounds("true".equalsIgnoreCase(params.getProperty("excludeantiaroma", "true")));

        // The stereo protections default to off.
        setProtectDoubleBondStereo("true".equalsIgnoreCase(params.getProperty("protectdoublebondstereo", "false")));

        setProtectAllTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectalltetrahedralcenters", "false")));

        setProtectLabeledTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectlabeledtetrahedralcenters", "false")));
    }


    /**
     * Specifies whether the result structures are cleaned.
     * If set, structures without coordinates are cleaned with the
     * {@link Molecule#clean(int, boolean[]) clean} method, others are cleaned with the
     * {@link Molecule#partialClean(int, int[], boolean[]) partialClean} method
     * when fixed atom indexes are available.
     * @param clean if set to <b>true</b> the result structures are cleaned
     */
    public void setCleanResultStructures(boolean clean) {
        cleanResultStructures = clean;
    }


    /**
     * Enables or disables symmetry filtering for the generated structures.
     * By default symmetry filtering is on.
     *
     * @param filtering indicates whether structures which are mirror images or
     * atom-rotated topological isomers of already generated structures are rejected
     * by the calculation
     */
    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }


    /**
     * Sets the maximum number of structures.
     * Usual maximum count of structures is about 1000.
     * @param max maximum number of structures
     */
    public void setMaxStructureCount(int max) {
        tautomerization.setMaxSpeciesCount(max);
    }


    /**
     * Setter method for the pH constraint of the calculation.
     * The approximate pH range is between 0 and 14.
     *
     * @param pH a decimal number used as constraint of the tautomerization
     */
    public void setpH(double pH) {
        tautomerization.setpH(pH);
    }


    /**
     * Setter method for the maximum tautomerization path length.
     * The maximum length is by default 4.
     *
     * @param length maximum tautomerization path length
     */
    public void setMaximumTautomerizationPathLength(int length) {
        tautomerization.setTautomerPathLengthCriteria(length);
    }

    
    /**
     *  Do not break up arom rings unless it's really necessary
     */
    public void setProtectAromaticity(boolean pa){
        tautomerization.protectAromaticity(pa);
    }

    
    /**
     *  Do not loose charges, however charges can be spread in ions
     */
    public void setProtectCharge(boolean pc){
        tautomerization.protectCharge(pc);
    }

    /**
     * Excludes anti-aromatic ring formation
     */
    public void setExcludeAntiAromaticCompounds(boolean aa){
        tautomerization.excludeAntiAroma(aa);
    }
    
    /**
     * Setter method for the protection of double bond stereocenters.
     * 
     * @param protect <true> if the double bond stereocenters wanted to be protected
     */
    public void setProtectDoubleBondStereo(boolean protect) {
    	tautomerization.setProtectDoubleBondStereo(protect);
    }
    
    /**
     * Setter method for the protection of tetrahedral stereocenters.
     * <br> <b>Warning:</b> If it is <b>true</b> all of the stereocenters at atoms having more than 3 ligands will be protected 
     * (e.g.: in the case <b>N</b> atoms)
     * 
     * @param protect <true> if all of the tetrahedral stereocenters of the molecule wanted to be protected
     */
    public void setProtectAllTetrahedralStereoCenters(boolean protect) {
    	tautomerization.setProtectAllTetrahedralStereoCenters(protect);
    }
    
    /**
     * Setter method for the protection of only labeled tetrahedral stereocenters.
     * 
     * @param protect <true> if all of the labeled tetrahedral stereocenters of the molecule wanted to be protected
     */
    public void setProtectLabeledTetrahedralStereoCenters(boolean protect) {
    	tautomerization.setProtectLabeledTetrahedralStereoCenters(protect);
    }

    /**
     * A flag to indicate if the input <code>Molecule</code> should modified during calculations.
     *
     * @param inputMoleculeModified indicates whether the input <code>Molecule</code> should modified.
     *
     */
    public void setInputMoleculeModified(boolean inputMoleculeModified) {
        modifyInputStructure = inputMoleculeModified;
    }


    private boolean isInputMoleculeModified() {
        return modifyInputStructure;
    }


    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol))
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
    }


    /**
     *  To avoid getting a copy of the input molecule.
     */
    protected Molecule createStandardizedMolecule(Molecule mol, boolean om) throws PluginException {
        // Both variants route here so the copy rule depends only on the input-modification flag,
        // never on om.
        return createStandardizedMolecule(mol);
    }


    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        // to avoid getting a copy of the input molecule
        boolean modify = isInputMoleculeModified();
        if (!modify) {
            // Without the modify flag the caller's molecule is cloned, so later fragment selection
            // and standardization never touch it.
            mol = mol.cloneMoleculeWithDocument();
        }
        if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            // Picks the fragment with the most nodes; on a tie the earliest one wins because only
            // a strictly larger count replaces it.
            CGraph[] frags = mol.findFrags(mol.getClass());
            CGraph frag = frags[0];
            int m = frag.getNodeCount();

            for (int i = 1; i < frags.length; i++) {
                if (frags[i].getNodeCount() > m) {
                    frag = frags[i];
                    m = frag.getNodeCount();
                }
            }
            // In modify mode the caller's own object is emptied and refilled with the largest
            // fragment, so the reference stays the same.
            if (modify) {
            		mol.clear();
            		mol.fuse(frag);
            } else {
                mol = (Molecule) frag;
            }
        }

        // Standardization runs after fragment selection, so only the kept fragment is
        // standardized.
        standardize(mol);

        return mol;
    }


    /**
     * Sets the molecule on which a run method of the plug-in would use.
     *
     * @param mol input molecule
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        inputMol = mol;
        tautomerization.setMolecule(mol);
    }


    public void setTakeCanonicalForm(boolean canonical) {
        this.canonicTautomerCalculation = canonical;
    }

    public void setTakeGenericTautomer(boolean generic) {
        this.genericTautomerCalculation = generic;
    }


    public void setTakeMostStableTautomer(boolean mostStable) {
        this.mostStableTautomerCalculation = mostStable;
    }


    public void setTakeDominantTautomers(boolean dominants) {
        tautomerization.setTakeDominantTautomers(dominants);
    }

    public void setDominantTautomerDistributionCalculation(boolean distrib) {
        this.dominantTautomerDistributionCalculation = distrib;
    }
    
    
    /**
     * Runs plug-in on the input molecule.
     *
     * @return <code>true</code> or <code>false</code> depends on the success
     *         of the run
     */
    public boolean run() throws PluginException {
        checkLicense();
        
        if (canonicTautomerCalculation) {
            // The parent-conservation flag is raised only around the canonical call and reset
            // right after, so other modes never see it.
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
        	canonicTautomer = tautomerization.createCanonicTautomer();
        	tautomerization.setParentOfCanonicalStructureConserved (false);
            // Every branch records the critical error flag, since getStructure, getTitle and
            // getErrorMessage all read it.
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (genericTautomerCalculation) {
            genericTautomer = tautomerization.createGenericTautomer();
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (mostStableTautomerCalculation) {
            mostStableTautomer = tautomerization.calcMostStableTautomer();
            criticalError = tautomerization.getCriticalErrorFlag();
						} else if (dominantTautomerDistributionCalculation) {
            tautomerization.calcDominantTautomerDistribution();
            criticalError = tautomerization.getCriticalErrorFlag();
        } else {
            tautomerization.createDACouples();
            criticalError = tautomerization.getCriticalErrorFlag();
        }

        return !criticalError;
    }

		public double getDominantTautomerDistribution(int index) {
				return tautomerization.getTauDistribution(index); 
		}


    /**
     * Gets the structures as PluginMDocSource.
     *
     * @return a PluginMDocSource instance containing the results
     */
    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }


    /**
     *  Returns the number of calculated structures.
     */
    public int getStructureCount() {
        // Single-result modes always report 1, even after a critical error; the distribution and
        // default modes report the enumerated count.
        return (!canonicTautomerCalculation && !genericTautomerCalculation && !mostStableTautomerCalculation) ? tautomerization.getTCount() : 1;
    }


    /**
     * Returns a calculated structure.
     * @param index specifies which structure is wanted, in range is between 0 and the value
     * given as a result for <b>getStructureCount()</b>.
     *
     * @return the calculated <b>index</b>-th molecule structure.
     */
    public Molecule getStructure(int index) {
        Molecule struc = null;
        
        // After a critical error the input molecule is returned for every index.
        if (criticalError) {
            struc = inputMol;
        } else if (canonicTautomerCalculation) {
            struc = canonicTautomer;
        } else if (genericTautomerCalculation) {
            struc = genericTautomer;
        } else if (mostStableTautomerCalculation) {
            struc = mostStableTautomer;
        } else {
            struc = tautomerization.getTMolecule(index);
        }
        
        if (cleanResultStructures) {
            // Structures without coordinates (dimension 0) get a full 2D clean; others are only
            // partially cleaned, and only when fixed atom indexes exist.
            if (struc.getDim() == 0) {
                struc.clean(2, null);
            } else if (tautomerization.getFixedAtomIndexesForPartialClean() != null) {
                struc.partialClean(2, tautomerization.getFixedAtomIndexesForPartialClean(), null);                
            }            
        }
        
        return struc;
    }


    /**
     * Gives back all the structures as an <code>beldetia.struc.Molecule</code> array.
     *
     * @return an array containing the calculated molecule structures.
     * Size of the returned array is the same as the one returned by <code>getStructureCount()</code>
     */
    public Molecule[] getStructures() {
        // The array is sized by getStructureCount, so each slot is filled through getStructure and
        // also gets cleaning if enabled.
        Molecule[] mols = new Molecule[getStructureCount()];

        for (int i = 0; i < mols.length; i++) {
            mols[i] = getStructure(i);
        }

        return mols;
    }


    public Object[] getResultTypes() {
        return types;
    }


    /**
     * Returns the property domain for the result.
     *
     * @param type the type of the result that is supported by the plug-in
     * @return the property domain, always 4
     */
    public int getResultDomain(Object type) {
        // Domain 4 is returned for every type, including "count".
        return MOLECULES;
    }


    public int getResultCount(Object type) {
        String typestr = type.toString();
        // Only "structure" is per-index; "structures" and "count" each give a single result.
        return typestr.equalsIgnoreCase("structure") ? getStructureCount() : 1;
    }


    /**
     * Returns the result for the molecule.
     * The result is calculated before.
     *
     * @param type can have the value 'structure', 'structures' or 'count'
     * @param index the index of the structure for type 'structure', ignored otherwise
     * @return result calculated for the input molecule
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        }
        if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        }
        if (typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        }
        throw new PluginException("Unknown type: " + type);
    }


    /**
     * Returns the string representation of the result.
     *
     * @param type type of the result
     * @param result result calculated by the plug-in
     * @return string representation of the result
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("smiles");
        }
        if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                // SMILES strings are separated by a single space between structures.
                if (i > 0) {
                    buffer.append(' ');
                }
                buffer.append(mols[i].toFormat("smiles"));
            }
            return new String(buffer);
        }
        if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
        }
    }


    /**
     * Returns a remark describing the result of the last run on the input molecule
     * which would not appear in the result molecule.
     *
     * @return a remark if there are no structures, or <code>null</code>
     */
    public String getRemark() {
        // The warning appears only when no structures were produced.
        return (getStructureCount() == 0) ? WARNING : null;
    }
    
    
    /**
     ** Returns an error message for the input mol.
     ** Overridden getErrorMessage method.
     * @return error message for the input mol or an empty string
     */
    public String getErrorMessage() {
       return criticalError ? "Inconsistent molecular structure." : "";
    }
    
    
    protected String getTitle() {
        // Title checks follow the same priority as run, with the error case first.
        if (criticalError)
            return "Input molecule";

        if (canonicTautomerCalculation)
            return "Canonical tautomer";
        
        if (genericTautomerCalculation)
            return "Generic tautomer";
        
        if (mostStableTautomerCalculation)
            return "Most stable tautomer";
     
            return "Tautomers";
    }


    /**
     * Overridden method {@link CalculatorPlugin#standardize}.
     * Standardizes ionic groups and aromatizes the molecule.
     */
    public void standardize(Molecule mol) {
        standardizeIonicGroups(mol);
        // Aromatization follows ionic standardization, so the aromatic form is computed from the
        // standardized charges.
        mol.aromatize(2);
    }


    public boolean isMultiThreadedRunEnabled() {
        // Runs are kept single-threaded; one instance holds per-run state in fields.
        return false;
    }

}
