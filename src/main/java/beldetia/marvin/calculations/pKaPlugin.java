package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A calculator plugin to calculate the acidic/basic pKa values of compounds. It
 * also calculates the species distribution diagram for molecule structures.
 * 
 */
public class pKaPlugin extends CalculatorPlugin {
	private static final String	WARNING					= "No ionizable atoms found.";

	public static final int		ACIDIC				= -1;
	public static final int		BASIC				= +1;

	public static final String	TYPE_DISTR			= "msdistr";

	public static final int		STATICpKaPREFIX		= 1;
	/**
	 * The prefix types are distinct bit values (1 and 2).
	 */
	public static final int		DYNAMICpKaPREFIX	= (STATICpKaPREFIX << 1);

	// Static
	private static String[]		TYPE_RANGE			= { "pka", "acidic", "basic", TYPE_DISTR };

	public static final int		DEF_MAXIONS			= 8;
	public static final double	DEF_TEMPERATURE		= 298.0;

	public static final int		MODEL_SMALL			= 0;
	public static final int		MODEL_LARGE			= 1;

	/**
	 * These defaults give the range 0..14 in steps of 0.2, which is 71 pH points.
	 */
	private static final double	DEF_LOWER			= 0.0;
	private static final double	DEF_UPPER			= 14.0;
	private static final double	DEF_STEP			= 0.2;

	// (Instance) variables
	private Ionizer				ionizer				= null;
	private ProteinIonization	proteinIonization	= null;
	private Object[]			types				= { "pKa" };
	/**
	 * These defaults leave both pKa ranges unbounded.
	 */
	private double				minB				= -Double.MAX_VALUE;
	private double				maxA				= Double.MAX_VALUE;
	private boolean				mscalc				= true;
	private int					model				= MODEL_SMALL;

	// Whether the protein ionization based pKa calculation
	// is currently used
	private boolean				currentOverflowCalc	= false;

	private boolean				takeMajorTautomericForm	= false;

	public pKaPlugin() {
		ionizer = new Ionizer();
		proteinIonization = new ProteinIonization();
	}

	private void checkLicense() throws LicenseException {
		// Check license: Single Mode is always allowed
		if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
			return;
		}
		LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
	}

	/**
	 * Returns the Beldetia product name associated with this plugin.
	 * 
	 * @return the product name
	 */
	public String getProductName() {
		return "Protonation Plugin Group";
	}

	/**
	 * Passes the progress monitor to the protein ionization calculation.
	 */
	public void setProgressMonitor(MProgressMonitor pmon) {
		proteinIonization.setProgressMonitor(pmon);
	}

	public void setParameters(Properties params) throws PluginException {
		String pr = params.getProperty("precision");
		setDoublePrecision(pr);

		// Either spelling of calcAlways, or model=large, switches to the large model. No key here
		// switches back to the small model.
		if ("true".equalsIgnoreCase(params.getProperty("calcAlways"))
				|| "true".equalsIgnoreCase(params.getProperty("calcalways"))
				|| "large".equalsIgnoreCase(params.getProperty("model"))) {
			setModel(MODEL_LARGE);
		}

		String mode = params.getProperty("mode");
		boolean micro = (mode != null) && (mode.equalsIgnoreCase("micro"));

		int maxions = DEF_MAXIONS;
		String maxionsStr = params.getProperty("ions");
		if (maxionsStr != null && maxionsStr.length() > 0) {
			// Non-numeric values here and in the other numeric keys throw NumberFormatException,
			// not PluginException. A negative ion limit is clamped to 0.
			maxions = Integer.valueOf(maxionsStr).intValue();
			if (maxions < 0)
				maxions = 0;
		}

		// A missing or empty value resets the limit to unbounded, so settings from a previous call
		// do not carry over.
		String minBstr = params.getProperty("min");
		if (minBstr != null && minBstr.length() > 0) {
			minB = Double.valueOf(minBstr).doubleValue();
		} else {
			minB = -Double.MAX_VALUE;
		}

		String maxAstr = params.getProperty("max");
		if (maxAstr != null && maxAstr.length() > 0) {
			maxA = Double.valueOf(maxAstr).doubleValue();
		} else {
			maxA = Double.MAX_VALUE;
		}

		double temperature = DEF_TEMPERATURE;
		String tempstr = params.getProperty("temperature");
		if (tempstr != null && tempstr.length() > 0) {
			temperature = Double.valueOf(tempstr).doubleValue();
		}

		ionizer.setmicropKaCalc(micro);
		ionizer.setMaxIons(maxions);
		ionizer.setAcidicpKaUpperLimit(maxA);
		ionizer.setBasicpKaLowerLimit(minB);
		ionizer.setTemperature(temperature);

		proteinIonization.setAcidicpKaUpperLimit(maxA);
		proteinIonization.setBasicpKaLowerLimit(minB);

		// Any value other than "static" (case-insensitive), including a typo, selects the dynamic
		// prefix.
		ionizer.setpKaPrefixType(params.getProperty("prefix", "static")
				.equalsIgnoreCase("static") ? STATICpKaPREFIX : DYNAMICpKaPREFIX);
		proteinIonization.setpKaPrefixType(params.getProperty("prefix", "static").equalsIgnoreCase(
				"static") ? STATICpKaPREFIX : DYNAMICpKaPREFIX);

		mscalc = false;
		// Micro mode always disables the species distribution, whatever "mscalc" says, and the pH
		// range keys are then ignored.
		if (!micro) {
			mscalc = "true".equalsIgnoreCase(params.getProperty("mscalc"));

			if (mscalc) {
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

				// A reversed range is swapped rather than rejected. For example, lower=10 and
				// upper=2 gives 2..10.
				if (upper < lower) {
					double tmp = lower;
					lower = upper;
					upper = tmp;
				}

				double step = DEF_STEP;
				String sstr = params.getProperty("step");
				if (sstr != null && sstr.length() > 0) {
					step = Double.valueOf(sstr).doubleValue();
					// A negative step is used as its absolute value. A zero step is accepted only
					// for a single-point range where lower equals upper.
					if (step < 0) {
						step = -step;
					} else if (step == 0 && lower != upper) {
						throw new PluginException("Step size is zero.");
					}
				}

				ionizer.setpHL(lower);
				ionizer.setpHU(upper);
				ionizer.setpHS(step);

				proteinIonization.setpHL(lower);
				proteinIonization.setpHU(upper);
				proteinIonization.setpHS(step);
			}
		}
		ionizer.setMspHCalc(mscalc);

		String chtypes = params.getProperty("type");
		if (chtypes == null)
			chtypes = "pKa";

		// One extra slot is reserved so that TYPE_DISTR is appended after the requested types
		// whenever the distribution is calculated.
		int n = mscalc ? 1 : 0;
		StringTokenizer st = new StringTokenizer(chtypes, ",");
		types = new Object[st.countTokens() + n];
		int i = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// checkType validates each token against TYPE_RANGE before it is stored.
			checkType(token, TYPE_RANGE);
			types[i++] = token;
		}
		if (mscalc)
			types[i] = TYPE_DISTR;

		setTakeMajorTatomericForm("true".equalsIgnoreCase(params.getProperty("majortautomer")));
		
		useCorrectionLibrary("true".equalsIgnoreCase(params.getProperty("usecorrectionlibrary")));
	}

	/**
	 * 
	 * @param use true if a given correction library should be used for pKa calculation
	 */
	public void useCorrectionLibrary(boolean use) {
		ionizer.useCorrectionLibrary(use);
	}

	/**
	 * Turns on or off the calculation of the micro pKa values, i.e., the prediction of pKa values
	 * for individual ionizable sites.
	 * 
	 * @param micro true to turn on the calculation of micro pKa values
	 * @see beldetia.calculations.Ionizer#setmicropKaCalc(boolean)
	 */
	public void setMicropKaCalc(boolean micro) {
		ionizer.setmicropKaCalc(micro);
	}

	/**
	 * Sets whether the large model should be used in calculations. (Default: false)
	 * 
	 * @param calcAlways true to set the large model
	 */
	public void setCalcAlways(boolean calcAlways) {
		setModel(calcAlways ? MODEL_LARGE : MODEL_SMALL);
	}

	/**
	 * Sets which model should be used in calculations.
	 * 
	 * @param model {@link #MODEL_SMALL} or {@link #MODEL_LARGE}
	 */
	public void setModel(int model) {
		this.model = model;
	}

	public void setMaxIons(int n) {
		ionizer.setMaxIons(n);
	}

	/**
	 * Sets the lower limit of the basic pKa range to be calculated. (Default:
	 * -{@link Double#MAX_VALUE})
	 * 
	 * @param minB the lower limit of the basic pKa range
	 */
	public void setBasicpKaLowerLimit(double minB) {
		ionizer.setBasicpKaLowerLimit(minB);
		proteinIonization.setBasicpKaLowerLimit(minB);
	}

	/**
	 * Sets the upper limit of the acidic pKa range to be calculated. (Default:
	 * {@link Double#MAX_VALUE})
	 * 
	 * @param maxA the upper limit of the acidic pKa range
	 */
	public void setAcidicpKaUpperLimit(double maxA) {
		ionizer.setAcidicpKaUpperLimit(maxA);
		proteinIonization.setAcidicpKaUpperLimit(maxA);
	}

	/**
	 * Sets the working temperature (in Kelvins) of the calculations.
	 * 
	 * @param temperature the temperature in Kelvins
	 */
	public void setTemperature(double temperature) {
		ionizer.setTemperature(temperature);
	}

	/**
	 * Sets the low limit of the pH range in which species distribution is calculated.
	 * 
	 * @param lower the low pH limit
	 * @see #setpHUpper
	 * @see #setpHStep
	 * @see #setpH
	 */
	public void setpHLower(double lower) {
		ionizer.setpHL(lower);
		proteinIonization.setpHL(lower);
		setMsCalc(true);
	}

	/**
	 * Sets the high limit of the pH range in which species distribution is calculated.
	 * 
	 * @param upper the high pH limit
	 * @see #setpHLower
	 * @see #setpHStep
	 * @see #setpH
	 */
	public void setpHUpper(double upper) {
		ionizer.setpHU(upper);
		proteinIonization.setpHU(upper);
		setMsCalc(true);
	}

	/**
	 * Sets the resolution of the pH range in which species distribution is calculated.
	 * 
	 * @param step the pH resolution
	 * @see #setpHLower
	 * @see #setpHUpper
	 * @see #setpH
	 */
	public void setpHStep(double step) {
		ionizer.setpHS(step);
		proteinIonization.setpHS(step);
		setMsCalc(true);
	}

	/**
	 * Sets the lower limit of the pH range in which species distribution is calculated. The upper
	 * limit is set to pH + 1.0 and the resolution to 2.0, to make sure that only one chemical
	 * species distribution is calculated.
	 * 
	 * @param pH the predefined pH
	 * @see #setpHLower
	 * @see #setpHUpper
	 * @see #setpHStep
	 */
	public void setpH(double pH) {
		ionizer.setpHL(pH);
		// The upper limit pH+1 with a step of 2.0 leaves a single pH point. Only the ionizer gets
		// this range.
		ionizer.setpHU(pH + 1.0);
		ionizer.setpHS(2.0);
		setMsCalc(true);
	}

	/**
	 * Sets whether the calculation of species distribution should be carried out.
	 * 
	 * @param mscalc whether the calculation of species distribution should be carried out. Default
	 *            is true.
	 */
	public void setMsCalc(boolean mscalc) {
		this.mscalc = mscalc;
		ionizer.setMspHCalc(mscalc);
	}

	protected boolean isMsCalc() {
		return mscalc;
	}

	/**
	 * Sets the prefix type to be used during pKa calculation.
	 * 
	 * @param pKaPtype a pKa prefix type. Possible values are: {@link #STATICpKaPREFIX} and
	 *            {@link #DYNAMICpKaPREFIX}.
	 * @see beldetia.calculations.Ionizer#setpKaPrefixType(int)
	 */
	public void setpKaPrefixType(int pKaPtype) {
		ionizer.setpKaPrefixType(pKaPtype);
		proteinIonization.setpKaPrefixType(pKaPtype);
	}

	/**
	 * Returns the prefix type used during pKa calculation.
	 * 
	 * @return a pKa prefix type. Possible values are: {@link #STATICpKaPREFIX} and
	 *         {@link #DYNAMICpKaPREFIX}.
	 * @see beldetia.calculations.Ionizer#getpKaPrefixType
	 */
	public int getpKaPrefixType() {
		return ionizer.getpKaPrefixType();
	}

	/**
	 * If true, the pKa calculations are carried out for the major tautomer of the molecule only.
	 * 
	 * @param takeMajorTautomericForm if true, the major tautomer of the structure is selected and
	 *            only this tautomer will be used in the pKa calculation.
	 */
	public void setTakeMajorTatomericForm(boolean takeMajorTautomericForm) {
		this.takeMajorTautomericForm = takeMajorTautomericForm;
	}

	@Override
	protected final Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
		// The major tautomer is computed by a separate TautomerizationPlugin run. It is then
		// standardized here because it replaces the input molecule passed to the calculation.
		if (takeMajorTautomericForm) {
			TautomerizationPlugin tplugin = new TautomerizationPlugin();
			tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
			tplugin.setMolecule(mol);
			tplugin.setDominantTautomerDistributionCalculation(true);
			tplugin.run();
			// Index 0 is taken as the dominant tautomer of the distribution.
			Molecule majorTautomericForm = tplugin.getStructure(0);
			// Standardize the major tautomer before the pKa calculation
			standardize(majorTautomericForm);
			return majorTautomericForm;
		}
		return mol;
	}

	@Override
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if (isRgrouped(mol)) {
			throw new PluginException("Calculation is not defined for molecules with R-groups.");
		}
	}

	@Override
	protected void setInputMolecule(Molecule mol) throws PluginException {
		ionizer.setMolecule(mol);
	}

	public boolean run() throws PluginException {
		checkLicense();
		ionizer.setModelType(model == MODEL_LARGE);
		ionizer.calculatepKa();
		// The protein ionization path is taken only with the large model and only when the ionizer
		// reports too many ionizable atoms. With the small model, the same overflow is reported
		// through getErrorMessage instead. This flag decides which engine every result getter
		// reads from until the next run.
		currentOverflowCalc = (model == MODEL_LARGE) && ionizer.getIonOverflowStatus();
		if (currentOverflowCalc) {
			proteinIonization.setMolecule(ionizer.getMolecule());
			proteinIonization.setCorrectionLibraryStatus(ionizer.getCorrectionLibraryStatus());
			proteinIonization.calcMacropKa();
			if (mscalc)
				proteinIonization.calcMacroSpeciesDistribution();
		}
		// The result reflects only the ionizer's critical error flag, even when the protein
		// ionization path ran.
		return !ionizer.getCriticalErrorFlag();
	}

	/**
	 * Returns the number of the chemical species in the sample (i.e., the number of different
	 * protonation stages at different pH values).
	 * 
	 * @return the number of the chemical species in the sample.
	 */
	public int getMsCount() {
		return currentOverflowCalc ? proteinIonization.getMacroSpeciesCount()
				: ionizer.getMicroSpeciesCount();
	}

	/**
	 * Returns the molecule corresponding to the specified chemical species.
	 * 
	 * @param msIndex the index of the species
	 * @return the molecule
	 * @see #getMsCount
	 * @see #getMsDistribution
	 * @see #getSingleMsDistribution
	 */
	public Molecule getMsMolecule(int msIndex) {
		// The macro species from the overflow path have no structure, so this returns null in that
		// mode.
		return currentOverflowCalc ? null : ionizer.getMspHMolecule(msIndex);
	}

	/**
	 * Returns the fraction of the selected chemical species at the first pH point.
	 * 
	 * @param msIndex the index of the chemical species
	 * @return the fraction of the species at the first pH point
	 * @see #setMsCalc
	 * @see #getMsCount
	 * @see #getMsDistribution
	 * @see #getMsMolecule
	 */
	public double getSingleMsDistribution(int msIndex) {
		return currentOverflowCalc ? proteinIonization.getMacroSpeciesDistribution(msIndex)[0]
				: ionizer.getMspH(msIndex)[0];
	}

	/**
	 * Returns the pH points in which the species distribution is calculated.
	 * 
	 * @return the pH points.
	 * @see #setMsCalc
	 * @see #getSingleMsDistribution
	 * @see #getMsCount
	 * @see #getMsDistribution
	 * @see #getMsMolecule
	 */
	public double[] getpHs() {
		return currentOverflowCalc ? proteinIonization.getpHPoints() : ionizer.getpH();
	}

	/**
	 * Returns the fraction of the specified chemical species at different pH values.
	 * 
	 * @param msIndex the index of the chemical species.
	 * @return the fraction of the specifed chemical species at different pH values.
	 * @see #setMsCalc
	 * @see #getSingleMsDistribution
	 * @see #getMsCount
	 * @see #getMsMolecule
	 * @see #getpHs
	 */
	public double[] getMsDistribution(int msIndex) {
		return currentOverflowCalc ? proteinIonization.getMacroSpeciesDistribution(msIndex)
				: ionizer.getMspH(msIndex);
	}

	/**
	 * Returns the distributions of the chemical species at different pH values.
	 * 
	 * @return the distributions of the chemical species at different pH values.
	 * @see #setMsCalc
	 * @see #getMsDistribution
	 * @see #getMsCount
	 */
	public double[][] getMsDistributions() {
		int count = getMsCount();
		double[][] distributions = new double[count][];
		for (int i = 0; i < count; i++)
			distributions[i] = getMsDistribution(i);

		return distributions;
	}

	/**
	 * Returns the macro pKa of the selected ionizable atom.
	 * 
	 * @param index the index of the atom
	 * @return the macro pKa of the selected ionizable atom
	 * @see #getpKa(int,int)
	 */
	public double getpKa(int index) {
		index = getAtomIndex(index);
		// getAtomIndex returns -1 for atoms that have no result. The caller gets NaN instead of an
		// exception.
		if (index == -1)
			return Double.NaN;
		return currentOverflowCalc ? proteinIonization.getMacropKa(index) : ionizer.getpKa(index);
	}

	/**
	 * Returns the macro pKa of the selected ionizable atom for the selected pKa type.
	 * 
	 * @param index the index of the atom
	 * @param pKaType the pKa type, {@link #ACIDIC} or {@link #BASIC}
	 * @return the macro-pKa of the selected ionizable atom for the selected pKa type.
	 * @see #getpKa(int)
	 * @see #getMacropKaValues
	 */
	public double getpKa(int index, int pKaType) {
		index = getAtomIndex(index);
		if (index == -1)
			return Double.NaN;
		return currentOverflowCalc ? proteinIonization.getMacropKa(index, pKaType) : ionizer.getpKa(
				index, pKaType);
	}

	/**
	 * Returns the list of the macro pKa values of the selected ionizable atom for the selected pKa
	 * type.
	 * 
	 * @param index the index of the atom
	 * @param pKaType the pKa type, {@link #ACIDIC} or {@link #BASIC}
	 * @return values the array of the pKa values, or null if the atom is not found
	 * @see #getMacropKaValues
	 */
	public double[] getpKaValues(int index, int pKaType) {
		index = getAtomIndex(index);
		if (index == -1)
			return null;
		double[] values = currentOverflowCalc ? proteinIonization.getpKaSet(index, pKaType)
				: ionizer.getpKaSet(index, pKaType);

		return values;
	}

	/**
	 * Returns the ionizable pattern type of the specified atom.
	 * 
	 * @param index the index of the atom
	 * @return the ionizable pattern type. Possible values: {@link #ACIDIC}, {@link #BASIC}, or 0
	 *         (if none of them is valid).
	 * @see #getMacropKaValues
	 */
	public int getpKaType(int index) {
		index = getAtomIndex(index);
		if (index == -1)
			return 0;
		int type = currentOverflowCalc ? proteinIonization.getMacropKaType(index) : ionizer
				.getpKaType(index);
		// -2 is reported as no valid type
		if (type == -2)
			type = 0;

		return type;
	}

	/**
	 * Returns the charge of the specified chemical species.
	 * 
	 * @param msIndex the index of the species.
	 * @return the charge of the specified molecule.
	 * @see #getMsCount
	 */
	public int getMacroSpeciesCharge(int msIndex) {
		// This always reads proteinIonization, so it only reflects a calculation made in overflow
		// mode.
		return proteinIonization.getMacroSpeciesCharge(msIndex);
	}
	
	/**
	 * 
	 * @return true if overflow model used
	 */
	public boolean isOverflowCalculation() {
		return currentOverflowCalc;
	}
	
	@Override
	public String getErrorMessage() {
		String msg = "";
		// The overflow message applies only to the small model. With the large model, overflow
		// triggers the protein ionization path instead. The two messages are joined by a newline.
		if (model == MODEL_SMALL && ionizer.getIonOverflowStatus()) {
			msg += "The number of ionizable atoms (" + ionizer.getMaxIonsCounter()
					+ ") exceeds the specified limit (" + ionizer.getMaxIons() + ").";
		}
		if (ionizer.getCriticalErrorFlag()) {
			if (msg.length() > 0) {
				msg += "\n";
			}
			msg += "Inconsistent molecular structure.";
		}
		return msg;
	}

	@Override
	public String getWarningMessage() {
		// The warning depends on the ionizer's count, even in overflow mode.
		return ionizer.getIonizableAtomCount() == 0 ? WARNING : "";
	}

	@Override
	public Object[] getResultTypes() {
		return types;
	}

	@Override
	public int getResultDomain(Object type) {
		// Domain 2 marks a molecule-level result. Its value is a {pH points, fractions} pair
		// rather than a per-atom value.
		if (type.toString().equalsIgnoreCase(TYPE_DISTR))
			return MOLECULE;
		else
			return ATOM;
	}

	@Override
	public int getResultCount(Object type) {
		if (type.toString().equalsIgnoreCase(TYPE_DISTR))
			return getMsCount();
		else
			return getAtomCount();
	}

	@Override
	public Object getResult(Object type, int index) throws PluginException {
		String typestr = type.toString();

		// For TYPE_DISTR, index is a species index, not an atom index.
		if (typestr.equalsIgnoreCase(TYPE_DISTR)) {
			return new double[][] { getpHs(), getMsDistribution(index) };
		}

		double value = Double.NaN;

		if (typestr.equalsIgnoreCase("pKa")) {
			value = getpKa(index);
		} else if (typestr.equalsIgnoreCase("acidic")) {
			double[] values = getpKaValues(index, ACIDIC);
			// Only the first value of the atom's set is reported. An atom not found gives NaN.
			value = (values != null) ? values[0] : Double.NaN;
		} else if (typestr.equalsIgnoreCase("basic")) {
			double[] values = getpKaValues(index, BASIC);
			value = (values != null) ? values[0] : Double.NaN;
		} else
			throw new PluginException("Unknown type: " + type);

		return new Double(value);
	}

	@Override
	public Object getResult(Object type, String arg) throws PluginException {
		int n = 0;
		try {
			// arg is a 1-based order index, and a null arg means 1. The result is the n-th
			// smallest acidic or n-th largest basic pKa, or NaN when fewer than n exist. Any type
			// other than "acidic" is treated as basic.
			n = (arg != null) ? Integer.parseInt(arg) : 1;
		} catch (NumberFormatException e) {
			throw new PluginException("Argument string is not an order index: " + arg);
		}

		int pkatype = "acidic".equalsIgnoreCase(type.toString()) ? ACIDIC : BASIC;
		double[] values = new double[n];
		getMacropKaValues(pkatype, values, null);

		return new Double(values[values.length - 1]);
	}

	/**
	 * Returns the sorted list of the macro pKa values and the indexes of the corresponding
	 * ionizable atoms.
	 * 
	 * @param pkatype the macro pKa type. Possible values are: {@link #ACIDIC} and {@link #BASIC}.
	 * @param values the list of the pKa values sorted out in increasing order for pKaType =
	 *            {@link #ACIDIC} and decreasing order for pKaType = {@link #BASIC}. The array must
	 *            be allocated by the caller. If the number of macro pKa values is bigger than the
	 *            array length, the values will not all be included. On the other hand,
	 *            unrecognized positions will be filled with {@link Double#NaN}.
	 * @param indexes the index list of the atoms corresponding to the sorted macro pKa values. The
	 *            array must be allocated by the caller. If the number of macro pKa values is bigger
	 *            than the array length, the indexes will not all be included. On the other hand,
	 *            unrecognized positions will be filled -1.
	 * @throws PluginException
	 */
	public void getSortedValues(int pkatype, double[] values, int[] indexes) throws PluginException {
		getMacropKaValues(pkatype, values, indexes);
	}

	public void getMacropKaValues(int pkatype, double[] values, int[] indexes)
			throws PluginException {
		// Slots beyond the number of found values keep NaN, and index slots keep -1. When there
		// are more values than slots, the smallest sign-adjusted values win and the rest are
		// dropped.
		Arrays.fill(values, Double.NaN);

		ArrayList vals = new ArrayList();
		ArrayList inds = null;
		if (indexes != null) {
			Arrays.fill(indexes, -1);
			inds = new ArrayList();
		}

		// Acidic values are kept as they are and basic values are negated, so one ascending sort
		// gives increasing acidic and decreasing basic pKa. For example, basic 9.1 and 4.3 become
		// -9.1 and -4.3, sort in that order, and come back as 9.1, 4.3.
		double sign = (pkatype == ACIDIC) ? +1.0 : -1.0;
		double[] v;

		for (int i = 0; i < getAtomCount(); i++) {
			v = getpKaValues(i, pkatype);

			if (v != null) {
				for (int j = 0; j < v.length; j++) {
					if (!Double.isNaN(v[j])) {
						v[j] *= sign;
						vals.add(new Double(v[j]));
						if (indexes != null)
							inds.add(new Integer(i));
					}
				}
			}
		}

		ArrayList sortVals = (ArrayList) vals.clone();
		Collections.sort(sortVals);

		for (int i = 0, indexInList; i < sortVals.size() && i < values.length; i++) {
			values[i] = ((Double) sortVals.get(i)).doubleValue();
			if ((indexes != null) && i < indexes.length) {
				// vals and inds stay parallel. Removing each matched entry makes two equal pKa
				// values from different atoms map to their own atoms in turn, rather than both
				// mapping to the first match.
				indexInList = vals.indexOf(sortVals.get(i));
				indexes[i] = ((Integer) inds.get(indexInList)).intValue();
				vals.remove(indexInList);
				inds.remove(indexInList);
			}
		}

		// Only the filled prefix is negated back. The loop stops at the first NaN because every
		// slot after the sorted values still holds the NaN fill.
		for (int i = 0; i < values.length && !Double.isNaN(values[i]); i++)
			values[i] *= sign;
	}

	private Molecule getMolecule() {
		return ionizer.getMolecule();
	}

	public double[] getMacropKaValues(int pkatype) throws PluginException {
		// The buffer is sized by the atom count plus the implicit hydrogen count. Any values
		// beyond that are dropped. The valid values end at the first NaN.
		double[] values = new double[getMolecule().getAtomCount()
				+ getMolecule().getImplicitHcount()];
		getMacropKaValues(pkatype, values, null);
		int count;
		for (count = 0; count < values.length && !Double.isNaN(values[count]); count++) {
		}
		// Returns null, not an empty array, when no pKa of this type exists.
		if (count == 0)
			return null;
		double[] retval = new double[count];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = values[i];
		}
		return retval;
	}

	@Override
	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
			if (!(result instanceof double[][]))
				throw new PluginException("Result is not a double[][] object: " + result);
			return format((double[][]) result, 3);
		}

		if (!(result instanceof Double))
			throw new PluginException("Result is not a Double object: " + result);

		double x = ((Double) result).doubleValue();
		if (Double.isNaN(x))
			return "";

		return format(x);
	}

	@Override
	public String getResultsAsString(Object type, int index, Object result) throws PluginException {
		if (!type.toString().equalsIgnoreCase("pka")) {
			return getResultAsString(type, index, result);
		}

		String str = "";
		double[] v;

		v = getpKaValues(index, ACIDIC);
		if (v != null) {
			for (int i = 0; i < v.length; i++)
				str += format(v[i]) + ",";
			str = str.substring(0, str.length() - 1);
		}

		v = getpKaValues(index, BASIC);
		if (v != null) {
			if (str.length() > 0)
				str += "|";
			for (int i = 0; i < v.length; i++)
				str += format(v[i]) + ",";
			str = str.substring(0, str.length() - 1);
		}

		return str;
	}

	@Override
	public int getResultAsRGB(Object type, int index, Object result) throws PluginException {
		if (type.toString().equalsIgnoreCase(TYPE_DISTR))
			return 0;

		if (!(result instanceof Double))
			throw new PluginException("Result is not a Double object: " + result);

		int pkatype = getpKaType(index);

		switch (pkatype) {
		case ACIDIC:
			return 0xff0000;

		case BASIC:
			return 0x0000ff;

		default:
			return 0x000000;
		}
	}

	@Override
	public long getResultsAsRGB(Object type, int index, Object result) throws PluginException {
		if (!type.toString().equalsIgnoreCase("pka")) {
			return getResultAsRGB(type, index, result);
		}

		boolean acidic = (getpKaValues(index, ACIDIC) != null);
		boolean basic = (getpKaValues(index, BASIC) != null);

		// With both types, the low 32 bits hold the acidic red and the high 32 bits hold the basic
		// blue (0x0000ff << 32). This follows the acidic-then-basic order of the label built in
		// getResultsAsString.
		if (acidic && basic)
			return 0xff00ff0000L;
		else if (acidic)
			return 0x00ff0000L;
		else if (basic)
			return 0x000000ffL;
		else
			return 0x0000000000L;
	}

	@Override
	public boolean isNegligibleResult(Object type, int index, Object result)
			throws PluginException {
		if (!type.toString().equalsIgnoreCase(TYPE_DISTR))
			return false;

		if (!(result instanceof double[][]))
			throw new PluginException("Result is not a double[][] object: " + result);

		// Element 1 is the fraction array, and element 0 holds the pH points.
		double[] distr = ((double[][]) result)[1];

		return isNegligible(distr);
	}

	protected boolean isNegligible(double[] distr) {
		for (int i = 0; i < distr.length; i++)
			if (distr[i] >= 0.1)
				return false;

		return true;
	}

	@Override
	public beldetia.struc.Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();

		for (int t = 0; t < types.length; t++) {
			Object type = types[t];

			// Only per-atom types are written as atom labels. When several per-atom types are
			// requested, a later type overwrites the label of an earlier one.
			if (getResultDomain(type) != ATOM)
				continue;

			for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
				Object result = getResult(type, i);

				String label = getResultsAsString(type, i, result);
				long rgbs = getResultsAsRGB(type, i, result);

				mol.getAtom(i).setExtraLabel(label);
				mol.getAtom(i).setExtraLabelColor(rgbs);
			}
		}

		return mol;
	}

	@Override
	public void standardize(Molecule mol) {
		// Ionic groups are standardized on the dearomatized form, and aromaticity is restored
		// afterward. Implicitizing hydrogens comes first, so that explicit hydrogens do not stay
		// in the structure.
		mol.implicitizeHydrogens(0xff);
		mol.dearomatize();
		standardizeIonicGroups(mol);
		mol.aromatize(1);
	}

}
