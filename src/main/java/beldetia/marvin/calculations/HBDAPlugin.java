package beldetia.marvin.calculations;

import beldetia.calculations.Interaction;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * HBDAPlugin is used to calculate H bond donor and acceptor
 * sites of (micro)species of molecules.
 */
public class HBDAPlugin extends MajorMicrospeciesAccessorPlugin
{
	private static final String WARNING = "No H bond donor/acceptor atoms found.";

	/**
	 * Threshold under which a macrospecies site count is considered negligible.
	 */
	public static final double EPSILON = 0.1;

	private static final double DEF_LOWER = 0.0;
	private static final double DEF_UPPER = 14.0;
	private static final double DEF_STEP = 0.5;

	/**
	 * Property sign for acceptor sites
	 */
	public static final String ACCEPTOR_SIGN = "A";
	/**
	 * Property sign for donor sites
	 */
	public static final String DONOR_SIGN = "D";

	private static String[] TYPE_RANGE = {
		"don","acc",
		"donsitecount","accsitecount",
		"donorcount","acceptorcount",
		"msdon","msacc"};

	private Object[] types = {"don","acc",
		"donsitecount","accsitecount","donorcount","acceptorcount"};
	private Object[] guitypes = null;
	private double lower = DEF_LOWER;
	private double upper = DEF_UPPER;
	private double step = DEF_STEP;
	private boolean guimode = false;
	private boolean mscalc = false;

	private double[] mspHs = null;
	private double[] msacceptors = null;
	private double[] msdonors = null;

	private Interaction interaction = null;
	
	/**
	 * Creates a new instance of HBDAPlugin
	 */
	public HBDAPlugin() {
        interaction = new Interaction();
	}

	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
	}
    private void checkLicense() throws LicenseException {
        // The single-mode environment skips the license check in run(), although isLicensed()
        // still queries the handler.
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }
		LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProductName() {
		return "HBDA Plugin";
	}

	/**
	 * {@inheritDoc}
	 * May include keywords <code>{mscalc, lower, upper, step, type, precision}</code>.
     * @see MajorMicrospeciesAccessorPlugin#setParameters(java.util.Properties)
	 */
	@Override
	public void setParameters(Properties params) throws PluginException {
		super.setParameters(params);

		// mscalc is reset on every call, so a pH scan enabled earlier is turned off unless this
		// call asks for it again, either by the flag or by an "ms" type.
		mscalc = "true".equalsIgnoreCase(params.getProperty("mscalc"));
		String chtypes = params.getProperty("type");
		if (chtypes != null) {
			StringTokenizer st = new StringTokenizer(chtypes, ",");
			// A non-null "type" replaces the whole type list; an empty string leaves an empty
			// list.
			types = new Object[st.countTokens()];
			for (int i = 0; st.hasMoreTokens();) {
				String token = st.nextToken().toLowerCase();
				if (token.equalsIgnoreCase("acceptor")) {
					token = "acc";
				}
				else if (token.equalsIgnoreCase("donor")) {
					token = "don";
				}
				// Tokens are validated after the "acceptor"/"donor" aliases are mapped, so the
				// long names are accepted even though they are not in TYPE_RANGE.
				checkType(token, TYPE_RANGE);
				if (token.startsWith("ms")) {
					mscalc = true;
				}
				types[i++] = token;
			}
		}
		// The cached GUI type list is cleared so it is rebuilt from the types just parsed.
		guitypes = null;
		if (guimode) {
			types = getGUIResultTypes();
		}
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);

		// pH settings
		if (mscalc) {
			String lstr = params.getProperty("lower");
			if (lstr != null && lstr.length() > 0) {
				lower = Double.valueOf(lstr).doubleValue();
			} else {
				lower = DEF_LOWER;
			}
			String ustr = params.getProperty("upper");
			if (ustr != null && ustr.length() > 0) {
				upper = Double.valueOf(ustr).doubleValue();
			} else {
				upper = DEF_UPPER;
			}
			// Reversed bounds are swapped, so the scan always runs from low to high pH.
			if (upper < lower) {
				double tmp = lower;
				lower = upper;
				upper = tmp;
			}

			String sstr = params.getProperty("step");
			if (sstr != null && sstr.length() > 0) {
				step = Double.valueOf(sstr).doubleValue();
				// A negative step is made positive; a zero step is allowed only when the range is
				// a single pH value.
				if (step < 0) {
					step = -step;
				} else if (step == 0 && lower != upper) {
					throw new PluginException("Step size is zero.");
				}
			} else {
				step = DEF_STEP;
			}
		}
	}

	/**
	 * Sets the lower bound of the pH range for calculation.
	 * @param lower pH value
	 */
	public void setpHLower(double lower) {
		this.lower = lower;
		// Each pH setter turns the scan on and resets the type list to the full set, dropping any
		// type list from setParameters.
		setMsCalc(true);
	}

	/**
	 * Sets the upper bound of the pH range for calculation.
	 * @param upper pH value
	 */
	public void setpHUpper(double upper) {
		this.upper = upper;
		setMsCalc(true);
	}

	/**
	 * Sets the difference between pH values.
	 * @param step
	 */
	public void setpHStep(double step) {
		this.step = step;
		setMsCalc(true);
	}

	/**
	 * Turns calculations based on micro-/macrospecies assignment on or off.
	 * @param mscalc if true calculation is based on micro-/macrospecies assignment,
	 * otherwise not
	 */
	public void setMsCalc(boolean mscalc) {
		this.mscalc = mscalc;
		if (mscalc) {
			types = new Object[] {"don","acc",
				"donsitecount","accsitecount","donorcount","acceptorcount",
				"msdon","msacc"};
		}
		else {
			types = new Object[] {"don","acc",
				"donsitecount","accsitecount","donorcount","acceptorcount"};
		}
	}

	@Override
	protected boolean isMsCalc() {
		return mscalc;
	}

	/**
	 * The molecule must not have R-groups.
	 */
	@Override
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if (isRgrouped(mol)) {
			throw new PluginException(
					"Calculation result is not defined " +
					"for molecules with R-groups.");
		}
	}

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        interaction.setMolecule(mol);
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean run() throws PluginException {
        checkLicense();
		if (mscalc) {
			// Number of pH points is the floor of the range over the step, plus one, so the upper
			// bound is included only when it falls on a step. Example: lower 0, upper 14, step 0.5
			// gives 29 points (0.0 to 14.0); step 3 gives 5 points (0, 3, 6, 9, 12). When lower
			// equals upper with a zero step, 0/0 is NaN, the cast yields 0, and one point is
			// computed.
			int count = (int) Math.floor((upper - lower) / step) + 1;
			// Arrays are reused across runs when the point count is unchanged, so the getters copy
			// them rather than hand out the buffers that the next run overwrites.
			if (mspHs == null || mspHs.length != count) {
				mspHs = new double[count];
				msacceptors = new double[count];
				msdonors = new double[count];
			}
			double pH = lower;
			for (int i = 0; i < msacceptors.length; i++) {
                interaction.calcAcceptorDonorCount(pH);
                mspHs[i] = pH;
                msacceptors[i] = interaction.getAcceptorSiteCountOfMacroState();
                msdonors[i] = interaction.getDonorSiteCountOfMacroState();
                pH += step;
			}
		}
        // The plain calculation runs after the pH scan, so the microspecies per-atom and total
        // counts reflect this call and not the last scanned pH.
        interaction.calcAcceptorDonorCount();
		return !interaction.getCriticalErrorFlag();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorMessage() {
		if (interaction.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getWarningMessage() {
		// The warning appears only when every requested acceptor or donor type finds no atoms;
		// types with neither "acc" nor "don" in the name add nothing.
		int count = 0;
		for (int i = 0; i < types.length; i++) {
			String typestr = types[i].toString().toLowerCase();
			if (typestr.indexOf("acc") != -1) {
				count += getAcceptorAtomCount();
			}
			if (typestr.indexOf("don") != -1) {
				count += getDonorAtomCount();
			}
		}
		return count == 0 ? WARNING : "";
	}

	/**
	 * Returns pH values of calculated micro-/macrospecies
	 * @return pH values
	 */
	public double[] getpHs() {
		// Valid only after run() with mscalc on; before that the arrays are null.
		double[] r = new double[mspHs.length];
		for (int i = 0; i < mspHs.length; i++) {
			r[i] = mspHs[i];
		}
		return r;
	}

	/**
	 * @return calculated H bond acceptor site counts of macrospecies
	 */
	public double[] getMsAcceptorCounts() {
		double[] r = new double[msacceptors.length];
		for (int i = 0; i < msacceptors.length; i++) {
			r[i] = msacceptors[i];
		}
		return r;
	}

	/**
	 * @return calculated H bond donor site counts of macrospecies
	 */
	public double[] getMsDonorCounts() {
		double[] r = new double[msdonors.length];
		for (int i = 0; i < msdonors.length; i++) {
			r[i] = msdonors[i];
		}
		return r;
	}

	/**
	 * Returns the number of H bond acceptor sites at a given atom in
	 * the micro-/macrospecies.
	 *
	 * @param index atom index
	 * @return H bond acceptor site count for the atom with index specified
	 */
	public int getAcceptorCount(int index)
	{
		// getAtomIndex returns -1 for atoms with no entry in the calculated species; callers turn
		// -1 into NAN or an empty label.
		index = getAtomIndex(index);
		if (index == -1) {
			return -1;
		}
		return interaction.getAcceptorSiteCountListOfMicrospecies()[index];
	}

	/**
	 * Returns the number of H bond donor sites at a given atom in
	 * the micro-/macrospecies.
	 *
	 * @param index atom index
	 * @return H bond donor site count for the atom with index specified
	 */
	public int getDonorCount(int index)
	{
		index = getAtomIndex(index);
		if (index == -1) {
			return -1;
		}
		return interaction.getDonorSiteCountListOfMicrospecies()[index];
	}

	/**
	 * Returns the number of H bond sites of the micro-/macrospecies.
	 *
	 * @return the number of H bond acceptor sites
	 */
	public int getAcceptorCount()
	{
		return interaction.getAcceptorSiteCountOfMicrospecies();
	}

	/**
	 * Returns the number of H bond sites of the micro-/macrospecies.
	 *
	 * @return the number of H bond donor sites
	 */
	public int getDonorCount()
	{
		return interaction.getDonorSiteCountOfMicrospecies();
	}

	/**
	 * Returns the number of atoms in the micro-/macrospecies which possess
	 * an H bond acceptor site.
	 *
	 * @return acceptor atom count
	 */
	public int getAcceptorAtomCount() {
		return interaction.getAcceptorAtomCountOfMicrospecies();
	}

	/**
	 * Returns the number of atoms in the micro-/macrospecies which possess
	 * an H bond donor site.
	 *
	 * @return donor atom count
	 */
	public int getDonorAtomCount() {
		return interaction.getDonorAtomCountOfMicrospecies();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] getResultTypes() {
		return types;
	}

	/**
	 *  turns GUI mode on
	 *  @param guimode if true GUI mode is set on
	 */
	protected void setGUIMode(boolean guimode) {
		this.guimode = guimode;
	}

	/**
	 * Merges "acc" and "don" into a single "accdon" per-atom type when both are requested, keeping
	 * the count types; the list is cached until setParameters clears it.
	 */
	private Object[] getGUIResultTypes() {
		if (guitypes == null) {
			Object[] t = getResultTypes();
			int a = -1;
			int d = -1;
			for (int i = 0; i < t.length; i++) {
				if (t[i].toString().equalsIgnoreCase("acc")) {
					a = i;
				}
				else if (t[i].toString().equalsIgnoreCase("don")) {
					d = i;
				}
			}

			if (a == -1 && d == -1) {
				guitypes = t;
			}
			else if (a == -1) {
				guitypes = mscalc ?
					new Object[] {"don","donsitecount","donorcount","msdon"} :
					new Object[] {"don","donsitecount","donorcount"};
			}
			else if (d == -1) {
				guitypes = mscalc ?
					new Object[] {"acc","accsitecount","acceptorcount","msacc"} :
					new Object[] {"acc","accsitecount","acceptorcount"};
			}
			else {
				guitypes = mscalc ?
					new Object[] {"accdon","donsitecount","donorcount","msdon",
						"accsitecount","acceptorcount","msacc"} :
					new Object[] {"accdon","donsitecount","donorcount",
						"accsitecount","acceptorcount"};
			}
		}
		return guitypes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getResultDomain(Object type) {
		String typestr = type.toString().toLowerCase();
		// "ms" scans and the "...count" totals are molecule-level results (domain 2); the per-atom
		// types are domain 1.
		if (typestr.startsWith("ms") || typestr.endsWith("count")) {
			return MOLECULE;
		}
		return ATOM;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getResultCount(Object type) {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("acc") || typestr.equals("don") ||
			typestr.equals("accdon")) {
			return getAtomCount();
		}
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getResult(Object type, int index) throws PluginException {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("msacc")) {
			return new double[][] {getpHs(), getMsAcceptorCounts()};
		}
		if (typestr.equals("msdon")) {
			return new double[][] {getpHs(), getMsDonorCounts()};
		}
		if (typestr.equals("accsitecount")) {
			return new Integer(getAcceptorCount());
		}
		if (typestr.equals("donsitecount")) {
			return new Integer(getDonorCount());
		}
		if (typestr.equals("acceptorcount")) {
			return new Integer(getAcceptorAtomCount());
		}
		if (typestr.equals("donorcount")) {
			return new Integer(getDonorAtomCount());
		}
		if (typestr.equals("acc")) {
			int a = getAcceptorCount(index);
			if (a == -1) {
				return NAN;
			}
			return new Integer(a);
		}
		if (typestr.equals("don")) {
			int d = getDonorCount(index);
			if (d == -1) {
				return NAN;
			}
			return new Integer(d);
		}
		if (typestr.equals("accdon")) {
			int a = getAcceptorCount(index);
			int d = getDonorCount(index);
			// max(a, d) still yields a valid count when only one of the two lookups returns -1.
			if (a == -1 && d == -1) {
				return NAN;
			}
			return new Integer(Math.max(a, d));
		}
		throw new PluginException("Unknown type: " + type);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getResultAsString(Object type, int index, Object result)
	throws PluginException {
		if (result instanceof Double) {
			return format(((Double)result).doubleValue());
		}
		if (result instanceof Integer) {
			return String.valueOf(((Integer)result).intValue());
		}
		if (result instanceof double[][]) {
			return format((double[][])result, 3);
		}
		throw new PluginException("Result is not a double[][] or " +
				"a numerical object: " + result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getResultAsRGB(Object type, int index, Object result)
	throws PluginException {
		String typestr = type.toString().toLowerCase();
		return (typestr.indexOf("acc") != -1) ? 0xff0000 : 0xff;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getResultsAsRGB(Object type, int index, Object result)
	throws PluginException {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("accdon")) {
			// The mapped index is only checked here, because getAcceptorCount and
			// getDonorCount map the index themselves.
			if (getAtomIndex(index) == -1) {
				return 0;
			}
			int acceptor = getAcceptorCount(index);
			int donor = getDonorCount(index);
			if (acceptor == 0 && donor == 0) {
				return 0;
			}
			if (acceptor != 0 && donor != 0) {
				// Two colors are packed into one long, with the dominant kind in the low 24 bits:
				// acceptor red (0xff0000) or donor blue (0xff).
				return acceptor > donor ?
					0xff00ff0000L : 0xff0000000000ffL;
			}
			return acceptor != 0 ? 0xff0000 : 0xff;
		}
		return getResultAsRGB(type, index, result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getResultsAsString(Object type, int index, Object result)
	throws PluginException {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("accdon")) {
			if (getAtomIndex(index) == -1) {
				return "";
			}
			int acceptor = getAcceptorCount(index);
			int donor = getDonorCount(index);
			if (acceptor == 0 && donor == 0) {
				return "";
			}
			if (acceptor != 0 && donor != 0) {
				// The larger site count is written first; on a tie, the donor is written first.
				return acceptor > donor ? "A|D" : "D|A";
			}
			return acceptor != 0 ? "A" : "D";
		}
		if (typestr.equals("acc")) {
			int value = (result instanceof Integer) ? ((Integer)result).intValue() : 0;
			return value == 0 ? "" : "A";
		}
		if (typestr.equals("don")) {
			int value = (result instanceof Integer) ? ((Integer)result).intValue() : 0;
			return value == 0 ? "" : "D";
		}
		return getResultAsString(type, index, result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTypeString(Object type) {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("accsitecount")) {
			return "Acceptor sites";
		}
		if (typestr.equals("acceptorcount")) {
			return "Acceptor count";
		}
		if (typestr.equals("msacc")) {
			return "Acc";
		}
		if (typestr.equals("donsitecount")) {
			return "Donor sites";
		}
		if (typestr.equals("donorcount")) {
			return "Donor count";
		}
		if (typestr.equals("msdon")) {
			return "Don";
		}
		return "H bond donor/acceptor sites";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNegligibleResult(Object type, int index, Object result)
	throws PluginException {
		String typestr = type.toString().toLowerCase();
		if (!typestr.startsWith("ms")) {
			return false;
		}
		if (!(result instanceof double[][])) {
			throw new PluginException("Result is not a double[][] object: " +
					result);
		}
		// Row 1 holds the site counts, while row 0 holds the pH values. The result is negligible
		// only if every count stays below EPSILON over the whole scan.
		double[] c = ((double[][])result)[1];
		for (int i = 0; i < c.length; i++) {
			if (c[i] >= EPSILON) {
				return false;
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();
		for (int t = 0; t < types.length; t++) {
			Object type = types[t];
			if (getResultDomain(type) == ATOM) {
				// Labels are set per atom on the display molecule. A later per-atom type
				// overwrites the labels of an earlier one, so with the default list, "acc" labels
				// replace "don" labels.
				for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
					Object result = getResult(type, i);
					String label = getResultsAsString(type, i, result);
					long rgbs = getResultsAsRGB(type, i, result);
					mol.getAtom(i).setExtraLabel(label);
					mol.getAtom(i).setExtraLabelColor(rgbs);
				}
			}
			else { // molecule domain
				String typestr = type.toString().toLowerCase();
				// pH-scan tables are not stored as molecule properties; only the scalar counts
				// are.
				if (!typestr.startsWith("ms")) {
					Object result = getResult(type, 0);
					mol.setProperty(type.toString(),
							getResultAsString(type, 0, result));
				}
			}
		}
		return mol;
	}
}
