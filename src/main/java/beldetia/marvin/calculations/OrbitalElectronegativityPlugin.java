/*
 * Computes sigma and pi orbital electronegativity for each atom with a Charge object.
 * setParameters chooses the result types, the resonance mode and the output precision, and
 * setInputMolecule passes the molecule to the calculator. run() computes either for the major
 * resonance structure or for the molecule as given, and reports failure through the critical error
 * flag. The per-atom getters map indices with getAtomIndex and return NaN for atoms that map to
 * -1; getResultMolecule labels atoms with the first result type.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class OrbitalElectronegativityPlugin extends MajorMicrospeciesAccessorPlugin {

	// types understood
	private static String[] TYPE_RANGE = {"sigma","pi"};

	// calculating object
	private Charge oen = null;

	// result might include orbital elecronegativity
	private Object[] types = { "sigma" };
	/**
	 * Chooses calcMajorResonanceCharge instead of calcCharges in run().
	 */
	private boolean resonance = false;

	public OrbitalElectronegativityPlugin() {
		oen = new Charge();
	}

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed(getProductName(),licenseEnvironment);
	}

	private void checkLicense() throws LicenseException {
		// No license lookup is done in this environment.
		if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
			return;
		}
		LicenseHandler.getInstance().checkLicense(getProductName(),licenseEnvironment);
	}

	public String getProductName() {
		return "Charge Plugin Group";
	}

	public void setParameters(Properties params) throws PluginException {

		super.setParameters(params);

		// the result types
		String chtypes = params.getProperty("type");
		// Whitespace is removed from each token before it is checked, so "sigma, pi" gives "sigma"
		// and "pi".
		if (chtypes != null) {
			StringTokenizer st = new StringTokenizer(chtypes,",");
			types = new Object[st.countTokens()];
			for (int i=0;st.hasMoreTokens();) {
				String token = st.nextToken();
				token = removeWhitespace(token);
				checkType(token,TYPE_RANGE);
				types[i++] = token;
			}
		}

		// whether the major resonance structure should be taken
		resonance = "true".equalsIgnoreCase(params.getProperty("resonance"));

		// The precision property is passed on even when it is absent.
		String pr = params.getProperty("precision");
		setDoublePrecision(pr);
	}

	public void setTakeResonantStructures(boolean resonance) {
		this.resonance = resonance;
	}

	protected void setInputMolecule(Molecule mol) throws PluginException {
		oen.setMolecule(mol);
	}
	
	public boolean run() throws PluginException {
		checkLicense();
		if (resonance) {
			oen.calcMajorResonanceCharge();
		}
		else {
			oen.calcCharges();
		}
		// Returns false when the calculator flags a critical error; getErrorMessage then gives the
		// matching message.
		return !oen.getCriticalErrorFlag();
	}

	public String getErrorMessage() {
		if (oen.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		else {
			return "";
		}
	}

	public double getSigmaOEN(int index) {
		// Maps the display index to the calculator's atom index; an atom mapped to -1 gets NaN.
		index = getAtomIndex(index);
		if (index == -1) {
			return Double.NaN;
		}
		return oen.getSigmaOEN(index);
	}

	public double getPiOEN(int index) {
		index = getAtomIndex(index);
		if (index == -1) {
			return Double.NaN;
		}
		return oen.getPiOEN(index);
	}

	public Object[] getResultTypes() {
		return types;
	}

	public int getResultDomain(Object type) {
		return ATOM;
	}

	public int getResultCount(Object type) {
		return getAtomCount();
	}

	public String getTypeString(Object type) {
		// Type names are matched case-insensitively; unknown types are shown as given.
		String typestr = type.toString().toLowerCase();
		if(typestr.equals("sigma")) {
			return "Sigma orbital electronegativity";
		} else if (typestr.equals("pi")) {
			return "Pi orbital electronegativity";
		} else
			return type.toString();
	}

	public Object getResult(Object type, int index) throws PluginException {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("sigma")) {
			return new Double(getSigmaOEN(index));
		} else if (typestr.equals("pi")) {
			return new Double(getPiOEN(index));
		} else {
			throw new PluginException("Unknown type: "+type);
		}
	}

	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		if (!(result instanceof Double)) {
			throw new PluginException("Result is not a Double object: "+result);
		}
		double x = ((Double)result).doubleValue();
		// NaN results become an empty string, so unmapped atoms get no visible label.
		String str = Double.isNaN(x) ? "" : format(x);
		index = getAtomIndex(index);
		return str;
	}

	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();
		Object type = types[0]; // use only the first type in the list
		// Labels every atom, last to first, with its value for the first requested type only.
		for (int i=mol.getAtomCount()-1;i>=0;--i) {
			Object result = getResult(type,i);
			String label = getResultAsString(type,i,result);
			mol.getAtom(i).setExtraLabel(label);// add extra label
		}
		return mol;
	}
	
}
