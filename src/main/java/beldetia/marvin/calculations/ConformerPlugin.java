package beldetia.marvin.calculations;

import beldetia.calculations.HBondViewer;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates the preferred molecular conformers for organic molecules.
 *
 * The conformer calculations uses the Clean3D method.
 */
public class ConformerPlugin extends CalculatorPlugin {

    /**  Lowest energetic generated conformers type flag.  */
    private static final int CONFORMERS = 0;

    /**  Lowest energetic generated conformers flag.  */
    private static final int LECONFORMER = 1;

    /**  Valid conformer flag.  */
    private static final int HAS_VALID_CONFORMER = 2;

    /**  Re-optimization possibility values */

    /**  Re-optimization level 1.  */
    public static final int OPTIMIZATION_VERY_LOOSE = 0;

    /**  Re-optimization level 2.  */
    public static final int OPTIMIZATION_NORMAL = 1;

    /**  Re-optimization level 3.  */
    public static final int OPTIMIZATION_STRICT = 2;

    /**  Re-optimization level 4.  */
    public static final int OPTIMIZATION_VERY_STRICT = 3;

    /** Color for H-bond lines */
    private static final Color HBOND_COLOR = Color.cyan.darker();

    /** Conversion from calories to Joule (4.184) */
    private static final double CALORIE_TO_JOULE = 4.184;

    /**
     * Private class implementing the iterator
     * through all the result molecules.
     */
    private class ResultIterator implements Iterator { //ResultIterator


        /**  The index of current conformer molecule. */
        private int currentCount = 0;

        /**
         *  Returns true if the iteration has more <Molecule> elements.
         */
        public boolean hasNext() {
            // The count comes from the last run, so an iterator created before run() follows
            // whatever count the next run sets.
            return currentCount < getStructureCount();
        }


        /**
         * Return the next Document element. In case of conformers,
         * set the H bonds of one conformer.
         */
        public Object next() {
            // Past the end this returns null rather than throwing NoSuchElementException, so
            // callers must stop on hasNext().
            if (hasNext()) {
                Molecule structure = getStructure(currentCount);
                MDocument doc = getDocument(structure);
                // H-bond lines are added only for the "conformers" display option; any other
                // option returns the document as is.
                if (displayoptions.equals("conformers")) {
                    // The descriptor is cleared before the conformer is shown; getConformer and
                    // getConformers clear it the same way.
                    structure.setProperty("Clean3DConformersDescriptor", null);
                    // getDisplayHBonds is false unless the H-bond arrays were filled in run(), so
                    // the lookups below only happen after calculateHBonds.
                    if (getDisplayHBonds() && hasHBondsConformer(currentCount)) {
                        int hBondCount = getHBondCountOfConformer(currentCount);
                        for (int j = 0; j < hBondCount; j++) {
                            // Index 0 is the donor and index 1 the acceptor atom, both indexes
                            // into this conformer's atom list.
                            int[] hb = getHBondOfConformer(currentCount, j);
                            MolAtom atom1 = structure.getAtom(hb[0]);
                            MolAtom atom2 = structure.getAtom(hb[1]);
                            MPolyline line = new MPolyline(new MAtomSetPoint(new MolAtom[]{atom1}),
                                    new MAtomSetPoint(new MolAtom[]{atom2}));
                            line.setColor(HBOND_COLOR);
                            line.setThickness(0.04);
                            // Each call to next() adds new lines to the document, so walking the
                            // same conformers twice draws duplicate H-bond lines.
                            doc.addObject(line);
                        }
                    }
                }
                // The index advances only after the document is built, so the same index is used
                // for the structure and its H-bond data.
                currentCount++;
                return doc;
            }
            return null;
        }


        /**
         * Deleting from iterators is not supported.
         *
         * <p> Please use the iterator returned
         * by the <code>getResultSource</code> method instead.
         *
         * @see ConformerPlugin#getResultSource()
         */
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
                    "Element removal is not supported.");
        }
    }

    /**
     * Private class used for more intelligent label of the molecules.
     */
    private class ResultSource extends PluginMDocSource {

        /**
         * Default constructor.
         *
         * @param iterator the molecule iterator
         * @param maxCount the number of objects in the iteration
         */
        public ResultSource(Iterator iterator, int maxCount) {
            super(iterator, maxCount);
        }


        /**
         * Get the label of the molecule document.
         *
         * @param k the sequence number of the molecule
         * @param doc the molecule document
         *
         * @return the label of the molecule document
         */
        @Override
        public String getDocLabel(int k, MDocument doc) {
            Molecule mol = (Molecule) doc.getMainMoleculeGraph();
            // The stored energy is in kcal/mol; for kJ/mol it is scaled by 4.184 and rounded to
            // two decimals, e.g. 1.5 kcal/mol gives 6.28 kJ/mol.
            if (!isDefaultEnergyUnit) {
                return "Conf: " + String.valueOf(k + 1) + "  Energy: " +
                        (Math.rint(Double.parseDouble(mol.getProperty("Energy")) * CALORIE_TO_JOULE * 100.0) / 100.0) + " kJ/mol";
            }
            return "Conf: " + String.valueOf(k + 1) + "  Energy: " +
                    (Math.rint(Double.parseDouble(mol.getProperty("Energy")) * 100.0) / 100.0) + " kcal/mol";
        }
    }

    /**  The type of current calculation. */
    int calcType = CONFORMERS;

    /**  The warning message of the last calculation.  */
    private static String warningmsg = "";

    /**  Returned types.   */
    private static String[] TYPE_RANGE = {"structure", "structures",
                                          "count", "hasvalidconformer"};

    /**  The result types of the plugin.   */
    private Object[] types = {TYPE_RANGE[1]};
    /**  The display option of the plugin.   */
    private String displayoptions = "conformers";

    /**
     *  The input molecule.
     */
    private Molecule mol = null;

    /**
     *  The lowest energy conformer in case of lowest energy conformer
     *  calculation, null otherwise.
     */
    private Molecule leconformer = null;
     
    /**  The generated conformers.  */
    private Molecule[] conformers = null;

    /**  The number of the generated conformers.  */
    private int count = 0;

    /**  Adding hydrogen prior to calculation.  */
    private String prehydrogenize = "";

    /**  Default energy minimization calculation.  */
    private String hyperfine = "";

    /**  maximum number of conformers as string.   */
    private String maxNumberOfConformers = "100";

    /**  The limited calculation time as string.   */
    private String timelimit = "900";

    /**  Re-optimization possibility as string.  */
    private String optlimit = "1";

    /**  Diversity as string.   */
    private String diversity = "0.1";

    /**
     * Flag set if there is at least one valid conformer.
     */
    private boolean existValidConformer;
     
    /**  The progress monitor object.  */
    private MProgressMonitor progressMonitor = null;

    /** Executes calculation of H-bonds. Also used for viewer settings. */
    private HBondViewer hbondViewer = null;
    /** H-bond calculation is selected or not */
    private boolean hbondCalculationSelected = false;
    /** Number of H-bond per conformer */
    private int[] numberOfHBonds = null;
    /** Pairs of atom indexes (Donor,Acceptor) constructing the H-bond for a conformer */
    private int[][][] hbondDAAtomIndexes = null;// the first index is conformer index,
    // the second one is H-bond index
    // the third one is 0 or 1: 0:donor,1:acceptor

    private boolean molHasHBonds = false;

    /**
     * Set from the "energyunit" parameter; any value other than "kcal/mol" (case ignored) switches
     * the labels to kJ/mol.
     */
    private boolean isDefaultEnergyUnit = true;

    /**
     * Default constructor.
     *
     * Creates the H-bond calculator.
     */
    public ConformerPlugin() {
        hbondViewer = new HBondViewer();
    }

    /**
     * Checks the license.
     */
    private void checkLicense() throws LicenseException {
        // In this environment the license handler is not called at all.
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    /**
     * Returns the conformer product name.
     *
     * <p> The conformer product name is <i>Conformation Plugin Group</i>.
     *
     * @return the conformer product name
     */
    @Override
    public String getProductName() {
        return "Conformation Plugin Group";
    }

    // implementation or abstract methods of CalculatorPlugin

    /**
     * The plugin works for one molecule only.
     *
     * @return <code>false</code>
     */
    @Override
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }


    /**
     * Sets the progress monitor.
     *
     * @param pmon the progress monitor
     */    
    @Override
    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }
    
    /**
     * Sets the parameters of the plugin.
     *
     * @param params the list of the parameters
     * @exception PluginException unknown result type
     */
    @Override
    public void setParameters(Properties params) throws PluginException {
        // The type is reset on every call, so a lowest-energy or hasvalidconformer choice from an
        // earlier call does not carry over.
        calcType = CONFORMERS;
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // checkType runs before the token is stored, so an unknown type is rejected by
                // checkType before it reaches the types array.
                checkType(token, TYPE_RANGE);
                types[i++] = token;
                // When "hasvalidconformer" is among the types, only the validity check runs
                // instead of conformer generation.
                if (token.equalsIgnoreCase(TYPE_RANGE[3])) {
                    calcType = HAS_VALID_CONFORMER;
                }
            }
        }
        // The numeric options are kept as strings and put straight into the Clean3D argument
        // string without being parsed.
        optlimit = params.getProperty("optimization", "1");
        maxNumberOfConformers = params.getProperty("maxconformers", "100");
        timelimit = params.getProperty("timelimit", "900");
        diversity = params.getProperty("diversity", "0.1");
		
        setHyperfine("true".equalsIgnoreCase(params.getProperty("hyperfine", "")));		
		// This runs after the type list is read, so "leconformercalculation=true" overrides a
		// "hasvalidconformer" type.
		setLowestEnergyConformerCalculation("true".equalsIgnoreCase
                (params.getProperty("leconformercalculation")));
		hbondCalculationSelected = "true".equalsIgnoreCase(params.getProperty("hbonds"));
		// When the parameter is missing, the default string is not "true", so pre-hydrogenization
		// stays off.
		setPrehydrogenize("true".equalsIgnoreCase (params.getProperty("prehydrogenize", "[prehydrogenize]")));
        displayoptions = params.getProperty("displayoptions", "conformers");
        // A missing parameter counts as kcal/mol.
        isDefaultEnergyUnit = params.getProperty("energyunit", "kcal/mol").equalsIgnoreCase("kcal/mol");
    }


	/**
	 * Checks whether conformer plugin supports the given molecule.
	 *
	 * <p> In case of query, pseudo atom node, SRU S-group, rgrouped structure,
	 * or reaction molecule calculation is not allowed.
	 *
	 * @param mol the molecule to be connected to the plugin
	 * @throws PluginException if calculation with the given molecule is not 
	 * supported
	 */
    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
        if (containsPseudoAtom(mol)) {
            throw new PluginException("Calculation result is not defined " +
                    "for molecules with pseudo atoms.");
        }        
        if (containsSRUSgroup(mol)) {
            throw new PluginException("Calculation result is not defined " +
                    "for molecules with SRU S-groups.");
        }
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined " +
                    "for reactions.");
        }
        if (isRgrouped(mol)) { 
            
            throw new PluginException("Calculation result is not defined " +
                    "for molecules with R-groups.");
        }        
    }    
    
    /**
     * Sets the molecule currently being calculated.
     *
     * @param mol the molecule to be calculated
     */
    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }
    
    
    /**
     * Runs the calculation.
     *
     * <p> Depending on the calculation type, the conformers, the lowest
     * energy conformer or the existence of a valid conformer is calculated.
     *
     * @see ConformerPlugin#getConformers()
     * @see ConformerPlugin#getConformer(int index)
     *
     * @exception PluginException if the license check or the calculation fails
     */
    @Override
    public boolean run() throws PluginException {
        checkLicense();	
        // Exactly one of the three branches runs, chosen by calcType, which setParameters and
        // setLowestEnergyConformerCalculation set.
        if (calcType == CONFORMERS) {
            if (!calculateConformers(mol)) {
                return false;
            }
        } else if (calcType == LECONFORMER) {
            if (!calculateLowestEnergyConformer(mol)) {
                return false;
            }
        } else if (calcType == HAS_VALID_CONFORMER) {
			// This branch does not set conformers, so the H-bond step below is skipped for it.
			existValidConformer = calculateHasValidConformer(mol);
        }
        // H-bonds are found only on the conformers that were just generated, and the result
        // controls getDisplayHBonds.
        if (hbondCalculationSelected && calcType != HAS_VALID_CONFORMER) {
            molHasHBonds = calculateHBonds(conformers);
        }
        return true;
    }


	/** 
	 * Controls whether only one conformer 
	 * should be generated instead of more diverse Conformers.
	 *
	 * @param le <code>true</code> if only the lowest energy conformer should be 
	 * generated, <code>false</code> otherwise
	 */
    public void setLowestEnergyConformerCalculation(boolean le) {
        // False leaves calcType as it is; only setParameters resets it to CONFORMERS.
        if (le) {
            calcType = LECONFORMER;
        }
    }

	/**
	 * Sets the desired maximum number of generated conformers. 
	 *
	 * <p> Valid values are any positive number, default value is 100.
	 *
	 * @param n the maximum number of conformers
	 */
    public void setMaxNumberOfConformers(int n) {
        maxNumberOfConformers = Integer.toString(n);
    }

	/** 
	 * Sets the time limit for conformer calculation in seconds.
	 *
	 * <p> Valid values are any positive number.
	 * Default value is 900 seconds (15 minutes).
	 *
	 * @param sec the new time limit in seconds
	 */
    public void setTimelimit(int sec) {
        timelimit = Integer.toString(sec);
    }    

	/**
	 * Sets the desired diversity level of the calculated conformers.
	 *
	 * <p> This value determines the degree of similarity between the generated conformers. 
	 * Default is 0.1.
	 *
	 * @param limit the desired diversity
	 */	
    public void setDiversity(double limit) {
        diversity = Double.toString(limit);
    }

    /**
     * Sets the optimization, re-optimization possibility.
     *
     * <p> Valid values are:
     *
     * <p> OPTIMIZATION_VERY_LOOSE - allows less strict acceptance criteria for the optimized structures.
     * <p> OPTIMIZATION_NORMAL - normal criteria for the optimized structures. 
     * This is the default value.
     * <p> OPTIMIZATION_STRICT - less significant fractional change is accepted for the
     * optimized structures.
     * <p> OPTIMIZATION_VERY_STRICT - stricter criteria are applied for the optimized structures.
     *
     * @param optimization the re-optimization possibility
     * @exception PluginException thrown if the values are not  supported
     */
    public void setOptimization(int optimization) throws PluginException {
        // The accepted range is 0 to 3; the value becomes the L{...} option of the Clean3D
        // arguments.
        if ((optimization >= OPTIMIZATION_VERY_LOOSE) &&
                (optimization <= OPTIMIZATION_VERY_STRICT)) {
            optlimit = Integer.toString(optimization);
        } else {
            throw new PluginException("Optimization value must be 0, 1, 2 or 3.");
        }
    }
    
	/** 
	 * Controls whether or not the molecules are pre-hydrogenized prior to calculation.
	 * 
	 * <p> If molecules are supplied with explicit hydrogen atoms, generation of conformers 
     * can be significantly slower. The default value is <code>false</code>.
	 *
	 * @param preH <code>true</code> if molecules should be hydrogenized, <code>false</code> otherwise
	 */
	public void setPrehydrogenize(boolean preH){
		if (preH){
			prehydrogenize = "[prehydrogenize]";					
		} else {
			prehydrogenize = "";
		}
	}       

	/**
	 * Sets whether or not a more thorough, hyperfine refinement should be applied during minimization.
	 * 
	 * <p> Minimization without error control for the final energy minimization of each geometry can
     * lead to less exact results, and can affect the subsequent upgrading step, when unfavorable 
     * interactions are removed. This option enables the given thorough final minimization step. 
	 * The default value is <code>false</code>.
	 *
	 * @param hyp <code>true</code> for setting hyperfine option
	 */
	public void setHyperfine(boolean hyp) {
		if (hyp) {
			hyperfine = "[hyperfine]";
		} else {
			hyperfine = "";
		}	
	}
     
    /** Calls callback from Clean3D if it is possible. */
    private Molecule[] calcConformersCallback(Molecule m) throws PluginException {
        try {
            // The Clean3D module is loaded through MarvinModule; a SecurityException raised while
            // loading or calling it becomes a PluginException.
            CallbackIface module = (CallbackIface)MarvinModule.load("Clean3D", null); // Security is checked here
            // This returns the conformers Clean3D stored during the preceding clean call on the
            // same molecule, so it has to follow clean().
            return (Molecule[])module.callback("calcConformers", m);
        } catch (SecurityException sex) {
            throw new PluginException("Security exception.");
        }
    }

    /**
     * Calculates the conformers.
     *
     * @param m the molecule to be calculated
     * 
     * @return <code>true</code> if calculation is successful, <code>false</code> otherwise
     *
     * @exception PluginException if thrown by Clean3D
     */
    private boolean calculateConformers(Molecule m) throws PluginException {
        // The input is cloned so that cleaning never changes the caller's molecule.
        m = m.cloneMoleculeWithDocument();
        // With the defaults the string is "c3[ca]{100}{100}[timelimit]{900}L{1}[diversity]{0.1}E";
        // the maximum conformer count is passed twice.
        String args = "c3" + prehydrogenize + hyperfine +
                "[ca]{" + maxNumberOfConformers + "}{" +
                maxNumberOfConformers + "}[timelimit]{" + timelimit +
		"}L{"+ optlimit + "}[diversity]{" + diversity + "}E";
        m.clean(3, args, progressMonitor);
        // Clean3D reports its outcome through the "Energy" property: a number, or one of the two
        // status strings checked below.
        String energyStr = m.getProperty("Energy");
        if (energyStr.equals("CLEAN3D_ABORTED")) {
            warningmsg = "Timelimit exceeded or calculation aborted by user.";
            count = 0;
            return false;
        }
        
        if (energyStr.equals("CLEAN3D_FAILED")) {
            warningmsg = "No valid conformer or structure generation failed.";
            count = 0;
            return false;
        }
        // A null result leaves count unchanged from an earlier run; the method still returns true
        // when there are no conformers.
        conformers = calcConformersCallback(m);
        if (conformers != null) {
            count = conformers.length;
        }
        if (count == 0) {
            warningmsg = "No conformers.";
        }
        return true;
    }

    /**
     * Calculates the lowest energy conformer.
     *
     * @param m the molecule to be calculated
     * 
     * @return <code>true</code> if calculation is successful, <code>false</code> otherwise
     *
     * @exception PluginException if thrown by Clean3D
     */

    private boolean calculateLowestEnergyConformer(Molecule m) throws PluginException {
        leconformer = m.cloneMoleculeWithDocument();
		// Lowest-energy mode uses S{fine} instead of [ca], and no conformer count or diversity is
		// passed.
		String args = "c3" + prehydrogenize + hyperfine+ "S{fine}L{"+ optlimit + "}[timelimit]{" + timelimit + "}E";
		leconformer.clean(3, args, progressMonitor);
        String energyStr = leconformer.getProperty("Energy");
        if (energyStr.equals("CLEAN3D_ABORTED")) {
            warningmsg = "Timelimit exceeded or calculation aborted by user.";
            leconformer = null;
            count = 0;
            return false;
        }
        if (energyStr.equals("CLEAN3D_FAILED")) {
            warningmsg = "No valid conformer or structure generation failed.";
            leconformer = null;
            count = 0;
            return false;
        }
        count = 1;
        // The single conformer is wrapped in an array so the H-bond step and the getters treat
        // both modes the same way.
        conformers = new Molecule[]{leconformer};
        return true;
    }

    /** Checks whether a single conformer of the molecule can be generated. */
    private boolean calculateHasValidConformer(Molecule m) throws PluginException {
        // Asks for one conformer with no time limit or progress monitor; only whether it succeeds
        // matters.
        String args = "[ca]{1}{1}E";
        Molecule rndconformer = m.cloneMolecule();
        rndconformer.clean(3, args, null);
        String energyStr = rndconformer.getProperty("Energy");
        if (energyStr.equals("CLEAN3D_ABORTED")) {
            return false;
        }
        if (energyStr.equals("CLEAN3D_FAILED")) {
            return false;
        }
        return true;
    }
			
    /**
     * States whether the molecule has a valid conformer.
     *
     * @return <code>true</code> if it has a valid conformer, <code>false</code> otherwise
     * @see ConformerPlugin#run()
     */
    public boolean hasValidConformer() throws PluginException {
        return this.existValidConformer;
    }
	
    /**
     * Returns the lowest energy conformer.
     *
     * <p> This is applicable only if the method run() has been called.
     *
     * @return the lowest energy conformer.
     */

    public Molecule getLowestEnergyConformer() {	
        return leconformer;
	}
	
    /**
     * Returns the energy of the lowest energy conformer.
     *
     * <p> This is applicable only if the method run() has been called.
     *
     * @return the energy of the lowest energy conformer
     */
    public double getEnergy() {
        // Throws NullPointerException unless a lowest-energy run has succeeded.
        return Double.parseDouble(leconformer.getProperty("Energy"));
    }
    /**
     * Returns the energy of the given conformer.
     *
     * @param i the index number of the conformer
     */
    public double getEnergy(int i) {
        return Double.parseDouble(conformers[i].getProperty("Energy"));
    }

    //################## H BOND HANDLING #################

    /** Main wrapper method of H-bond calculation. */
    private boolean calculateHBonds(Molecule[] mols) {
        boolean foundHBond = false;
        // The arrays are sized to the conformer count; hbondDAAtomIndexes[i] stays null for
        // conformers without H-bonds.
        numberOfHBonds = new int[mols.length];
        hbondDAAtomIndexes = new int[mols.length][][];
        // Each conformer is handed over on its own, so the viewer's conformer 0 is always the
        // molecule just set.
        hbondViewer.setTakeConformers(false);
        for (int i = 0; i < mols.length; i++) {
            hbondViewer.setMolecule(mols[i]);
            hbondViewer.calcDACouples();
            // A conformer count of 0 from the viewer means no H-bond was found for this molecule.
            if (hbondViewer.getConformerCount() == 0) {
                numberOfHBonds[i] = 0;
            } else {
                foundHBond = true;
                numberOfHBonds[i] = hbondViewer.getHBondCountOfConformer(0);
                hbondDAAtomIndexes[i] = new int[numberOfHBonds[i]][];
                for (int bi = 0; bi < numberOfHBonds[i]; bi++) {
                    hbondDAAtomIndexes[i][bi] = new int[2]; //Donor, Acceptor
                    hbondDAAtomIndexes[i][bi][0] = hbondViewer.getADCoupleOfConformer(0, bi)[0]; // Donor
                    hbondDAAtomIndexes[i][bi][1] = hbondViewer.getADCoupleOfConformer(0, bi)[1]; // Acceptor
                }
            }
        }
        return foundHBond;
    }
    
    /** Returns whether conformer with given index has H-bond. */
    boolean hasHBondsConformer(int index) {
        return numberOfHBonds[index] != 0;
    }
    
    /** Returns the number of H-bonds within a conformer. */
    int getHBondCountOfConformer(int index) {
        return numberOfHBonds[index];
    }
    
    /** 
     * Returns the H-bond data of a conformer. 
     * The H-bond specified by the second parameter is returned.
     * The 2-sized array contains: the index of the Donor and the Acceptor atom.
     */
    int[] getHBondOfConformer(int conformerIndex, int bondIndex) {
        return hbondDAAtomIndexes[conformerIndex][bondIndex];
    }
    
    /** Sets whether H-bond calculation is needed and viewable. */
    void setHBondCalculation(boolean hb) {
        this.hbondCalculationSelected = hb;
    }
    
    /** Returns whether H-bonds are viewable or not. */
    boolean getDisplayHBonds() {
        // Both the request and at least one found H-bond are needed, so the per-conformer arrays
        // exist when this returns true.
        return hbondCalculationSelected && molHasHBonds;
    }
    //################## H BOND HANDLING #################
    
    /**
     * Returns the result source of the plugin.
     *
     * It is the iterator through all molecules for which 
     * conformer existing info or conformers have been calculated. 
     *
     * <p> Note that the method <code>run</code> should be called
     * before <code>getResultSource</code> method.
     */
    @Override
    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(),
                getStructureCount());
    }    

    /**
     * Returns the number of found conformers for the input molecule.
     *
     * @return the number of found conformers of the molecule
     * @see ConformerPlugin#getStructureCount()
     */
    public int getConformerCount() {
        return getStructureCount();
    }
    
    /**
     * Returns the number of found conformers for the input molecule.
     *
     * @return the number of found conformers of the molecule
     * @see ConformerPlugin#getConformerCount()
     */
    int getStructureCount() {
        return count;
    }


	/**
	 * Returns the i-th conformer of the molecule.
	 *
	 * @param index the index of the requested conformer starting from 0
	 * @return the i-th conformer of the molecule
	 */
	public Molecule getConformer(int index) {
	    Molecule structure = getStructure(index);
        // Clears the descriptor on the stored conformer itself, so later calls to getStructure
        // return it without the descriptor.
        structure.setProperty("Clean3DConformersDescriptor",null);
        return structure;
	}

	/**
	 * Returns the i-th computed conformer of the molecule.
	 *
	 * @param index the index of the requested conformer starting from 0
	 * @return the i-th conformer of the molecule
     * @see ConformerPlugin#getConformer(int)
	 */
	Molecule getStructure(int index) {
	    return conformers[index];
	}
    
	/**
	 * Returns the all conformers of the molecule.
	 *
	 * @return all conformers of the molecule.
	 */
	public Molecule[] getConformers() {
        Molecule[] structures = getStructures();
        for (int i = 0; i < structures.length; i++) {
            // Changes the stored conformers in place, and the returned array is the plugin's own
            // array.
            structures[i].setProperty("Clean3DConformersDescriptor",null);
        }
	    return structures;
	}

	/**
	 * Returns all computed conformers of the molecule.
	 *
	 * @return all conformers of the molecule
 	 * @see ConformerPlugin#getConformers
	 */
	Molecule[] getStructures() {
	    return conformers;
	}


    /**
     * Returns the result types of the plugin.
     *
     * @return the result types set by the parameters
     */
    @Override
    public Object[] getResultTypes() {
        return types;
    }


    /**
     * Returns the readable description of the given result type.
     * (The 'type' input is not checked whether it is valid.)
     *
     * @param type the result types of the plugin
     * @return the readable description of the result type
     */
	@Override
	public String getTypeString(Object type) {
	    String typestr = type.toString().toLowerCase();
	    if (typestr.equals("structure")) {
	        return "Conformer";
        } else if (typestr.equals("structures")) {
	        return "Conformers";
        } else if (typestr.equals("count")) {
	        return "Conformer count";
        } else if (typestr.equals("hasvalidconformer")) {
	        return "Has valid conformer";
	    }
	    return type.toString();
	}
    

    /**
     * Returns the result domain.
     *
     * @param type the result types of the plugin
     * @return the result domain, the same for every type
     */
	@Override
	public int getResultDomain(Object type) {
	    // The same domain value is returned for every result type.
	    return MOLECULES;
    }


    /**
     * Returns the number of results in the given type.
     *
     * It is the number of conformers in case of <code>structure</code>
     * and 1 for other types.
     *
     * @param type the result type
     * @return the number of results
     */
	@Override
	public int getResultCount(Object type) {
	    String typestr = type.toString();
	    // "structures", "count" and "hasvalidconformer" each give exactly one result.
	    return typestr.equalsIgnoreCase("structure") ? getConformerCount() : 1;
	}
	
    /**
     * Returns the type-specific result of the plugin for a molecule.
     *
     * @param type the result type
     * @param index the index number
     *
     * @return the result
     *
     * @exception PluginException if the result type is unknown
     */
	@Override
	public Object getResult(Object type, int index) throws PluginException {
	    String typestr = type.toString();
	    if (typestr.equalsIgnoreCase("structure")) {
	        return getStructure(index);
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if(typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else if (typestr.equalsIgnoreCase("hasvalidconformer")) {
            return new Boolean(hasValidConformer());
        } else {
            throw new PluginException(
                "Unknown type: " + type);
        }
    }

    /**
     * Returns the type-specific result of the plugin as string
     * for a molecule.
     *
     * @param type the result type
     * @param index the index number
     * @param result the result object
     *
     * @return the string result
     *
     * @exception PluginException if the result is not a molecule, 
     *                            integer or boolean object
     */
	@Override
	public String getResultAsString(Object type, int index, Object result)
    	  throws PluginException {
	    if (result instanceof Molecule) {
	        // "sdf:-a" is used both for a single molecule and for each molecule of an array, so
	        // the output formats match.
	        return ((Molecule)result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        } else if (result instanceof Boolean) {
            return String.valueOf(((Boolean)result).booleanValue());
        } else if (result instanceof Integer) {
	        return result.toString();
        } else {
	        throw new PluginException("Result should be a molecule, integer " +
                                      "or boolean object\ninstead of: " +
                                      result);
	    }
    }


    /**
     * Returns the warning message.
     *
     * @return the warning message
     */
	@Override
	public String getWarningMessage() {
	    // The warning from the last failure is shown only while the count is 0; after a successful
	    // run it is hidden.
	    return (getConformerCount() == 0) ? warningmsg : "";
	}

	/** ConformerPlugin is not able to do standardization. */
	@Override
	public void standardize(Molecule mol) {

	}

	/**
	 * ConformerPlugin is not capable of multi-threading
	 *
	 * @return <code>false</code>
	 */	
    @Override
    public boolean isMultiThreadedRunEnabled() {
    	return false;
    }
}
