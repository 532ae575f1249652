/*
 * Provides the base for molecule calculators loaded from plugin JARs. The static create method
 * resolves a class name, either given or read from the JAR manifest, finds the JAR in a plugins
 * directory beside the code base, and instantiates the class through a URLClassLoader cached per
 * JAR URL. A caller then passes a structure to setMolecule, which clones it, optionally
 * standardizes it, records how input atom indices map to the prepared molecule, and hands the
 * result to the subclass through setInputMolecule. Result accessors, number formatting at a shared
 * precision, and structure checks and standardization helpers serve the subclasses.
 */
package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public abstract class CalculatorPlugin implements Licensable {

	public static final String PLUGIN_DIR = "/xjars";

	public static final String PLUGIN_CLASS_KEY = "Plugin-Class";

	/**
	 * Holds one URLClassLoader per plugin JAR URL so repeated create calls for the same JAR reuse
	 * the loader; it is static and shared by every plugin instance.
	 */
	private static Hashtable pluginClassLoaderTable = new Hashtable();

	/**
	 * Resolves a path under a plugins directory. In an applet it is resolved against the code base
	 * URL with no existence check; under Java Web Start, with no code base, or with a code base
	 * that is itself a URL, null is returned. Otherwise the code base's own plugins folder is
	 * tried first and then its parent's, e.g. code base /opt/app/lib and path x.jar try
	 * /opt/app/lib/plugins/x.jar, then /opt/app/plugins/x.jar; null if neither exists.
	 */
	public static URL getPluginResource(String path) {
      String cbdir = FindCodeBase.getCodeBaseDir();
      if (Environment.APPLET) {
          try {
              URL cbdirUrl = new URL(cbdir);
              URL u = new URL(cbdirUrl, "plugins/"+path);
              return u;
          }
          catch (java.net.MalformedURLException muex) {
              muex.printStackTrace();
              return null;
          }
      }
      else {
          if (Environment.JAVAWEBSTART || (cbdir == null) || FindCodeBase.isURL(cbdir))
              return null;
      }
      File cbf= new File(cbdir);
      File f = new File(cbf, "plugins/" + path);
      if (!f.exists()) {
          cbf = cbf.getParentFile();
          f = new File(cbf, "plugins/"+path);
      }
      if (!f.exists())
          return null;

      try {
          URL u = f.toURL();
          return u;
      }
      catch (java.net.MalformedURLException muex) {
          muex.printStackTrace();
          return null;
      }
	}

  /**
   * Returns the named main attribute of the JAR manifest, or null when the attribute is absent; a
   * JAR that cannot be located and any IOException both surface as PluginException.
   */
  public static String readAttribute(String attribute, String jar) throws PluginException {
    try {
		  URL url = getPluginResource(jar);
		  if (url == null)
		    throw new PluginException("Plugin JAR not found: " + jar);
		  String jarFile = url.getFile();

      java.util.jar.JarFile jarin = new java.util.jar.JarFile(jarFile);
      Manifest manifest = jarin.getManifest();
      Attributes attributes = manifest.getMainAttributes();
      return attributes.getValue(attribute);
    }
    catch (IOException e) {
      throw new PluginException(e);
    }
  }

	/**
	 * With no class name, the JAR's Plugin-Class manifest attribute supplies it, so at least one
	 * argument must be non-null. The class is first looked up with Class.forName; only when that
	 * fails and a JAR is given is it loaded through the JAR's cached or new class loader. The
	 * class needs an accessible no-argument constructor and must extend CalculatorPlugin,
	 * otherwise the reflection or cast failure is rethrown as PluginException.
	 */
	public static CalculatorPlugin create(String clname, String jar) throws PluginException {
		if (clname == null) {
      if (jar == null)
        throw new PluginException("No plugin class name and no plugin JAR specified.");

      clname = readAttribute(CalculatorPlugin.PLUGIN_CLASS_KEY, jar);
      if (clname == null)
        throw new PluginException("No plugin class name specified.");
    }

		Class cl = null;
		URLClassLoader pluginClassLoader = null;
		try {
			cl = Class.forName(clname);
		}
		catch (ClassNotFoundException e) {
      if (jar != null) {
        URL url = getPluginResource(jar);
			  if (url != null) {

			    // Loaders are keyed by URL, so two JAR names that resolve to the same URL share
			    // one loader.
			    boolean hasClassLoader = pluginClassLoaderTable.containsKey(url);
			    if (hasClassLoader) {

				    pluginClassLoader = (URLClassLoader) pluginClassLoaderTable.get(url);
			    }
			    else {

				    ClassLoader parentClassLoader =
					    CalculatorPlugin.class.getClassLoader();

				    pluginClassLoader =
					    URLClassLoader.newInstance(new URL[] { url }, parentClassLoader);
			    }
			    try {
				    cl = pluginClassLoader.loadClass(clname);
				    // A new loader is cached only after it has produced the class, so a JAR
				    // lacking the class leaves no table entry behind.
				    if (!hasClassLoader) {

				      pluginClassLoaderTable.put(url, pluginClassLoader);
			      }
			    }
			    catch (ClassNotFoundException f) {
			    }
		    }
      }
		}
		// Reached with cl null when neither the default lookup nor the JAR loader found the class.
		if (cl == null)
			throw new PluginException("Plugin class not found: "+clname);

		CalculatorPlugin plugin = null;
		try {
			plugin = (CalculatorPlugin) cl.newInstance();
		}
		catch (InstantiationException e) {
			throw new PluginException(e);
		}
		catch (IllegalAccessException e) {
			throw new PluginException(e);
		}
		catch (SecurityException e) {
			throw new PluginException(e);
		}
		catch (ClassCastException e) {
			throw new PluginException(e);
		}

		// Stays null when the class came from Class.forName, which limits loadClass to the default
		// lookup.
		plugin.classLoader = pluginClassLoader;
		return plugin;
	}

	/**
	 * Looks a class up the way create did: first with Class.forName, then through this plugin's
	 * JAR loader if it has one; returns null rather than throwing when neither finds it.
	 */
	public final Class loadClass(String clname) throws PluginException {
		Class cl = null;
		try {
			cl = Class.forName(clname);
		}
		catch (ClassNotFoundException e) {

      if (classLoader != null) {
  			try {
  				cl = classLoader.loadClass(clname);
  			}
  			catch (ClassNotFoundException f) {

  				cl = null;
  			}
      }
		}
		return cl;
	}

	/**
	 * Passed with the product name to LicenseHandler in isLicensed; empty until
	 * setLicenseEnvironment is called.
	 */
	protected String licenseEnvironment = "";

	/**
	 * Receives the prepared molecule near the end of setMolecule, before dim, calcmol and origmol
	 * are updated, so getInputMolDim and getCalcMolecule still return the previous molecule's
	 * values while this runs.
	 */
	protected abstract void setInputMolecule(Molecule mol) throws PluginException;


	public abstract boolean run() throws PluginException;


	public String getErrorMessage() { return ""; }

  public String getWarningMessage() { return ""; }

  /**
   * An error takes precedence: the warning is returned only when the error message is empty, and
   * an empty string when both are.
   */
  public final String getResultMessage() {
    String msg = getErrorMessage();
	  if (msg.length() == 0)
      msg = getWarningMessage();
    return msg;
  }

  public String getRemark() { return null; }

	public boolean isLicensed() {
    return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
  }

	public void setLicenseEnvironment(String env) {
    this.licenseEnvironment = env;
  }

	public String getProductName() { return "Calculator Plugin"; }

  /**
   * Both messages must be empty; with the default message methods this is always true.
   */
  public boolean isOK() {
    return getErrorMessage().length() == 0 && getWarningMessage().length() == 0;
  }

	public Object[] getResultTypes() {return null;}

	public String getTypeString( Object type) { return type.toString(); }

	public int getResultDomain( Object type) {
		return MOLECULE;

	}

	/**
	 * False only when the result domain of the first result type is MOLECULES.
	 */
	public boolean canRepeat() { return getResultDomain() != MOLECULES; }

	public int getResultCount(Object type) { return 1;}

	public Object getResult( Object type, int index) throws PluginException {
		return null;

	}


	public String getResultAsString( Object type, int index, Object param) throws PluginException { return null; }

	/**
	 * The plural forms delegate to the singular ones by default, so a subclass can override just
	 * the form it needs.
	 */
	public String getResultsAsString( Object type, int index, Object result) throws PluginException { return getResultAsString (type, index, result); }

	public int getResultAsRGB( Object type, int index, Object result) throws PluginException {
		return 0; }

	public long getResultsAsRGB( Object type, int index, Object result) throws PluginException { return getResultAsRGB (type, index, result); }


	/**
	 * Colours in 0xRRGGBB form: RED fills the top byte, BLUE the lowest.
	 */
	public static final int RED = 0xFF0000;
	public static final int BLUE = 0xFF;
	protected static final int CALCRGB_OFF = 0x20;

	/**
	 * Result domain values are distinct powers of two.
	 */
	public static final int ATOM = 1;
	public static final int MOLECULE = 2;
	public static final int MOLECULES = 4;

	protected static final Double NAN = new Double (Double.NaN);

	public boolean isNegligibleResult (Object type, int index, Object result) throws PluginException {return false;}

	public static final double EPSILON = .1;

	/**
	 * A null string selects index 0; any other string must be a decimal integer or
	 * Integer.parseInt throws NumberFormatException, e.g. "3" becomes getResult(type, 3).
	 */
	public Object getResult( Object type, String s) throws PluginException {
		int index = s != null ? Integer.parseInt(s) : 0;
		return getResult(type, index);
	}

	public Molecule getResultMolecule() throws PluginException {
		return null;
	}

	public Molecule[] getResultMolecules() throws PluginException {
		return null;
	}

	public PluginMDocSource getResultSource() throws PluginException {
		return null;
	}

	/**
	 * These overloads all take the first element of getResultTypes as the type, so a subclass
	 * using them must return a non-empty array.
	 */
	public int getResultDomain() { return getResultDomain( getResultTypes()[0]); }

	public int getResultCount() {return getResultCount( getResultTypes()[0]); }

	public Object getResult( int index) throws PluginException {
		return getResult( getResultTypes()[0], index); }

	public Object getResult( String s) throws PluginException {
		return getResult( getResultTypes()[0], s);

	}
	public String getResultAsString( int index, Object result) throws PluginException {
		return getResultAsString( getResultTypes()[0], index, result);

	}

	public String getResultsAsString( int index, Object result) throws PluginException { return getResultAsString (index, result); }

	public int getResultAsRGB( int index, Object result) throws PluginException {
		return getResultAsRGB( getResultTypes()[0], index, result); }

	public long getResultsAsRGB( int index, Object result) throws PluginException { return getResultAsRGB (index, result); }




	public final int getAtomCount() {
		return atomCount;
	}

	/**
	 * Maps an input atom index to its index in the molecule prepared by setMolecule; without a map
	 * (setMolecule called with om false) the index is returned unchanged.
	 */
	public final int getAtomIndex(int index) {
		return atomIndexMap == null ? index : atomIndexMap[index];
	}

	public final boolean isInputMoleculeAromatized() {
		return aromatic;
	}

	/**
	 * When om was false origmol is the prepared molecule, which standardize aromatizes, so the
	 * copy is dearomatized again unless the input already had aromatic bonds.
	 */
	protected Molecule getDisplayMolecule() throws PluginException {

		Molecule mol = origmol.cloneMoleculeWithDocument();
		mol.clearProperties();

		if (!om && !aromatic)
			mol.dearomatize();
		return mol;
	}


	public boolean isMultiThreadedRunEnabled() {
		return true; }

	private ClassLoader classLoader = null;

	/**
	 * Stays -1 until setMolecule has run.
	 */
	private int dim = -1;
	private Molecule origmol = null;
	private Molecule calcmol = null;
	/**
	 * True when setMolecule kept the caller's molecule as origmol; then atomIndexMap has one entry
	 * per input atom.
	 */
	private boolean om = true;
	private boolean aromatic = false;
	private DecimalFormat df = new DecimalFormat();
	private int precision = 2;
	private int[] atomIndexMap = null;
	private int atomCount = 0;

	{
		// Applies the default precision of 2 to df at construction, giving the pattern ###0.00; it
		// relies on df and precision being declared above.
		setDoublePrecision(precision);
	}

	public int getInputMolDim() {
		return dim;
	}

	public Molecule getCalcMolecule() {
		return calcmol;
	}

	public final Molecule setMolecule(Molecule mol) throws PluginException
	{
		return setMolecule(mol, true);
	}

	public Molecule setMolecule(Molecule mol, boolean st) throws PluginException
	{
		return setMolecule(mol, st, true);
	}

	/**
	 * Prepares a clone of mol for calculation. st selects standardization and om whether the
	 * caller's molecule and atom numbering stay the reference. Returns that reference: mol when om
	 * is true, the prepared molecule otherwise.
	 */
	public Molecule setMolecule(Molecule mol, boolean st, boolean om)
		throws PluginException
	{
		aromatic = false;

		// Stops at the first atom with an aromatic bond; aromatic records whether the input was
		// already aromatic.
		for (int i = 0; !aromatic && i < mol.getAtomCount(); i++)
		{
			aromatic |= mol.getAtom(i).hasAromaticBond();
		}

		Molecule cmol = mol.cloneMoleculeWithDocument();
		int n = cmol.getAtomCount();

		Vector v = null;
		// Records the clone's atom objects before standardization, which can drop fragments and
		// remove atoms; identity lookups afterwards recover each atom's new index.
		if (om)
		{
			v = new Vector(n);
			for (int i = 0; i < n; i++)
			{
				v.addElement(cmol.getAtom(i));
			}
		}

		if (st)
		{
			cmol = createStandardizedMolecule(cmol);
			cmol.clearExtraLabels();
			cmol.setAtomSetSeqs(0);
			cmol.setBondSetSeqs(0);
		}

		if (om)
		{
			atomCount = n;
			atomIndexMap = new int[n];
			for (int i = 0; i < n; i++)
			{
				MolAtom atom = (MolAtom) v.elementAt(i);
				// Entry i is the position of input atom i in the standardized molecule, found by
				// object identity.
				atomIndexMap[i] = cmol.indexOf(atom);
			}
		}

		// These subclass hooks run after the index map is built, so atoms they add or remove are
		// not reflected in it.
		cmol = createModifiedInputMolecule(cmol);
		cmol = getMainMolecule(cmol);

		// Without the original as reference, count and indexing follow the final prepared molecule
		// directly.
		if (!om) {
			atomCount = cmol.getAtomCount();
			atomIndexMap = null;
		}

		setInputMolecule(cmol);

		dim = cmol.getDim();
		this.om = om;
		calcmol = cmol;
		origmol = om ? mol : cmol;
		return origmol;
	}

	protected Molecule createModifiedInputMolecule(Molecule mol)
		throws PluginException
	{
		return mol;
	}

	protected Molecule createStandardizedMolecule(Molecule mol, boolean om)
		throws PluginException
	{
		return createStandardizedMolecule(mol);
	}


	/**
	 * For plugins that do not handle several fragments, keeps only the fragment with the most
	 * nodes; ties go to the earliest, e.g. sizes 5, 12, 12 keep the second fragment. The chosen
	 * molecule is then standardized in place and returned.
	 */
	protected Molecule createStandardizedMolecule(Molecule mol)
		throws PluginException
	{
		if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1)
		{
			CGraph[] frags = mol.findFrags(mol.getClass());
			CGraph frag = frags[0];
			int m = frag.getNodeCount();
			for (int i = 1; i < frags.length; i++)
			{
				if (frags[i].getNodeCount() > m)
				{
					frag = frags[i];
					m = frag.getNodeCount();
				}
			}
			mol = (Molecule) frag;
		}
		standardize(mol);
		return mol;
	}

	protected Molecule getMainMolecule(Molecule mol) throws PluginException
	{
		return mol;
	}

	public boolean handlesMultiFragmentMolecules()
	{
		return false;
	}

	protected boolean isMsCalc()
	{
		return false;
	}


	public void setParameters(Properties params) throws PluginException { }

	public double getpH()
	{
		return Double.NaN;
	}

	/**
	 * The checks run in a fixed order, query first, so only the first failing condition's message
	 * is thrown.
	 */
	public void checkMolecule(Molecule mol) throws PluginException
	{
		if (mol.isQuery())
		{
      throw new PluginException(getQueryMoleculeErrorMessage(mol));
		}
		if (containsPseudoAtom(mol))
		{
			throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
		}
		if (containsSRUSgroup(mol))
		{
			throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
		}
		if (containsMulticenterSgroup(mol))
		{
			throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
		}
		if (containsCoordinateBond(mol))
		{
			throw new PluginException("Calculation result is not defined for molecules with coordinate bonds.");
		}
	}

  /**
   * XYZ input gets its own message; any other format, including none, gets the generic query
   * message.
   */
  protected static String getQueryMoleculeErrorMessage(Molecule mol)
  {
    String f = mol.getInputFormat();
		if ((f != null) && (f.equals("xyz")))
    {
			return "Calculation result is not defined for XYZ input without bond information.";
    }
		return "Calculation result is not defined for query molecules.";
  }


	protected static final String CRITICAL_ERROR_MSG = "Inconsistent molecular structure.";

	protected static final String INCORRECT_AROMATIC_NITROGEN_REMARK =
		"Aromatic nitrogen is not specified correctly.";
	protected static final String INSTABLE_TAUTOMERIC_FORM_REMARK =
		"Instable tautomeric form.";
	protected static final String COVALENT_HYDRATION_ERROR_REMARK =
		"Covalent hydration occurred.";

	/**
	 * True for an RgMolecule with at least one R-group or any atom whose atno is 115; any other
	 * Molecule class gives false.
	 */
	protected static boolean isRgrouped(Molecule mol)
	{
		if (mol instanceof RgMolecule)
		{
			RgMolecule rgmol = (RgMolecule) mol;
			if (rgmol.getRgroupCount() > 0)
			{
				return true;
			}

			for (int i = mol.getAtomCount() - 1; i >= 0; i--)
			{
				if (rgmol.getAtom(i).getAtno() == 115)
				{
					return true;
				}
			}
		}
		return false;
	}

	protected static boolean containsPseudoAtom(Molecule mol)
	{
		for (int i = 0; i < mol.getAtomCount(); i++)
		{
			if (mol.getAtom(i).isPseudo())
			{
				return true;
			}
		}
		return false;
	}

  protected static boolean containsMulticenterSgroup(Molecule mol)
  {
		for (int i = 0; i < mol.getSgroupCount(); i++)
		{
			if (mol.getSgroup(i).getType() == 14)
      {
				return true;
      }
    }
		return false;
  }

  protected static boolean containsSRUSgroup(Molecule mol)
  {
		for (int i = 0; i < mol.getSgroupCount(); i++)
		{
			if (mol.getSgroup(i).getType() == 2)
      {
				return true;
      }
    }
		return false;
  }

  protected static boolean containsCoordinateBond(MoleculeGraph mol)
  {
		for (int i = 0; i < mol.getBondCount(); i++)
		{
			if (mol.getBond(i).getType() == 9)
      {
				return true;
      }
    }
		return false;
  }

  protected static void dehydrogenize(Molecule mol)
	{
		mol.implicitizeHydrogens(255);
	}

	/**
	 * Drops every char Character.isWhitespace accepts, e.g. " a b\tc " becomes "abc".
	 */
	protected static String removeWhitespace(String str)
	{
		StringBuffer s = new StringBuffer();
		int len = str.length();

		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			if (!Character.isWhitespace(c))
			{
				s.append(c);
			}
		}

		return new String(s);
	}

	/**
	 * Returns the molecule's own document, or a new MDocument built around it when it has none.
	 */
	public static MDocument getDocument(Molecule structure)
	{
		MDocument doc = structure.getDocument();

		if (doc == null)
		{
			doc = new MDocument(structure);
		}
		return doc;
	}

	/**
	 * Returns on the first case-insensitive match, e.g. "logp" matches "logP"; an empty typerange
	 * always throws.
	 */
	protected void checkType(String type, String[] typerange)
		throws PluginException {
		for (int i = 0; i < typerange.length; i++)
			if (type.equalsIgnoreCase(typerange[i]))
				return;
		throw new PluginException("Invalid type: "+type);
	}


	public final int getDoublePrecision() {
		return precision;
	}

	/**
	 * Null leaves the pattern unchanged; "inf" selects 10 unpadded digits; other text must parse
	 * as an int and gives a zero-padded pattern, while unparsable text is printed and the previous
	 * pattern kept.
	 */
	protected final void setDoublePrecision(String pr) {
		df.setGroupingUsed(false);
		if (pr != null)
			try {
            if (!pr.equals("inf"))
            {
                int p = Integer.parseInt(pr);
                setDoublePrecision(p, true);
            }
            else
            {
                setDoublePrecision(10, false);
            }
        }
		catch (NumberFormatException e) {
			System.err.println(e);
            e.printStackTrace();
		}
	}

	public final void setDoublePrecision(int precision) {
		setDoublePrecision(precision, true);
	}

	/**
	 * Builds ###0. followed by precision characters, '0' when padding and '#' otherwise; e.g. 3
	 * padded gives ###0.000, so 2.5 prints 2.500, while unpadded ###0.### prints 2.5. Zero or a
	 * negative precision gives ###0, rounding to an integer, yet the value is still stored.
	 */
	public final void setDoublePrecision(int precision, boolean pad) {
		df.setGroupingUsed(false);
		this.precision = precision;
		if (precision > 0) {
			StringBuffer s = new StringBuffer("###0.");
			char c = pad ? '0' : '#';
			for (int i = 0; i < precision; i++)
				s.append(c);
			df.applyPattern(new String(s));
		}
                else df.applyPattern("###0");
	}

	/**
	 * NaN formats as an empty string.
	 */
	public final String format(double x) {
		return Double.isNaN(x) ? "" : df.format(x);
	}

	/**
	 * Left-pads with spaces until the integer part, up to the first '.' or the whole text when
	 * there is none, spans intlen characters; e.g. "3.14" with intlen 4 gains three spaces, "
	 * 3.14". Longer integer parts get no padding.
	 */
	public final String format(double x, int intlen) {
		String result = format(x);
		int t = result.indexOf(".");
		if (t == -1)
			t = result.length();
		StringBuffer s = new StringBuffer();
		for (int i = t; i < intlen; i++)
			s.append(' ');
		s.append(result);
		return new String(s);
	}

  /**
   * Appends to s and returns it; NaN leaves s unchanged.
   */
  public final StringBuffer format(double x, StringBuffer s)
  {
    return Double.isNaN(x) ? s : df.format(x, s, new java.text.FieldPosition(0));
  }

	/**
	 * Expects at least two rows, the second at least as long as the first; writes one line per
	 * column of row 0 with the two values tab-separated.
	 */
	public final String format(double[][] t, int intlen) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < t[0].length; i++) {
			if (i > 0)
				b.append("\n");
			b.append(format(t[0][i],intlen)+"\t"+format(t[1][i],intlen));
		}
		return new String(b);
	}


	public void setProgressMonitor(MProgressMonitor pmon) {}

	/**
	 * Works on the dearomatized form so the bond-type tests in standardizeIonicGroups see explicit
	 * bond types, then aromatizes again with argument 1.
	 */
	public void standardize(Molecule mol) {
		mol.dearomatize();

		standardizeIonicGroups(mol);
		mol.aromatize(1);
	}

	/**
	 * Neutralizes charge-separated pairs: an atno-7 atom with charge +1 and radical not 2, 6 or 10
	 * joined by a type-1 bond to an atno-8 atom with charge -1, and an atno-16 atom with charge +1
	 * having such an atno-8 ligand plus at least two neutral atno-6 ligands on type-1 bonds. Each
	 * atno-7 atom converts at most one pair.
	 */
	protected static void standardizeIonicGroups(Molecule mol)
	{

		for (int i = mol.getAtomCount() - 1; i >= 0; i--)
		{
			MolAtom a = mol.getAtom(i);

			if ((a.getAtno() == 7) && (a.getCharge() == 1))
			{
				int radical = a.getRadical();
				if ((radical != 2) &&
						(radical != 6) &&
						(radical != 10))
				{
					for (int j = a.getEdgeCount() - 1; j >= 0; j--)
					{
						MolAtom o = (MolAtom) a.getLigand(j);
						if (o.getAtno() == 8)
						{
							MolBond b = (MolBond) a.getEdge(j);
							if ((b.getType() == 1) && (o.getCharge() == -1))
							{
								transformIonic(mol, a, o, b);
								break;
							}
						}
					}
				}
			}
			else if ((a.getAtno() == 16) && (a.getCharge() == 1))
			{
				int sc = 0;
				MolBond b1 = null;
				MolAtom o1 = null;
				// If several atno-8 ligands qualify, the scan runs from the last edge down, so the
				// one at the lowest edge index is kept.
				for (int j = a.getEdgeCount() - 1; j >= 0; j--)
				{
					MolAtom o = (MolAtom) a.getLigand(j);
					if (o.getAtno() == 8)
					{
						MolBond b = (MolBond) a.getEdge(j);
						if (b.getType() == 1 && o.getCharge() == -1)
						{
							b1 = b;
							o1 = o;
						}
					}
					else if (o.getAtno() == 6)
					{
						MolBond b = (MolBond) a.getEdge(j);
						if (b.getType() == 1 && o.getCharge() == 0)
						{
							sc++;
						}
					}
				}
				if (b1 != null && sc >= 2)
				{
					transformIonic(mol, a, o1, b1);
				}
			}
		}
	}

	/**
	 * Works on whichever atom is positive, a1 unless its charge is not above 0. The bond becomes
	 * type 1 if that atom has an implicit hydrogen, or an explicit hydrogen ligand accepted by
	 * isImplicitizableH, which is then removed; otherwise type 2. Both charges are then zeroed and
	 * valences rechecked.
	 */
	private static void transformIonic(Molecule mol, MolAtom a1, MolAtom a2,
		MolBond b)
	{
		MolAtom a = a1.getCharge() > 0 ? a1 : a2;
    int type;
		if (a.getImplicitHcount() > 0)
    {
			type = 1;
    }
    else
    {
      type = 2;
	    for (int i = a.getEdgeCount() - 1; i >= 0; i--)
	    {
		    MolAtom ligand = (MolAtom) a.getLigand(i);
		    if (ligand.isImplicitizableH(0))
		    {
			    mol.removeNode(ligand);
			    type = 1;
			    break;
		    }
	    }
		}
    b.setType(type);
		a1.setCharge(0);
		a2.setCharge(0);
		a1.valenceCheck();
		a2.valenceCheck();
	}

	/**
	 * Reverses standardizeIonicGroups: a neutral atno-7 atom bonded to a neutral atno-8 atom, or a
	 * neutral atno-16 atom with a type-2 bond to neutral atno 8 and at least two neutral atno-6
	 * ligands on type-1 bonds, becomes the +1/-1 charged pair.
	 */
	protected static void standardizeNeutralGroups(Molecule mol)
	{
		for (int i = mol.getAtomCount() - 1; i >= 0; i--)
		{
			MolAtom a = mol.getAtom(i);

			if ((a.getAtno() == 7) && (a.getCharge() == 0))
			{
				for (int j = a.getEdgeCount() - 1; j >= 0; j--)
				{
					MolAtom o = (MolAtom) a.getLigand(j);
					if ((o.getAtno() == 8) && (o.getCharge() == 0))
					{
						MolBond b = (MolBond) a.getEdge(j);
						int type = b.getType();
						// Only the first neutral atno-8 ligand found is considered; if its bond is
						// neither type 1 nor 2 the atom is left unchanged even when another ligand
						// would qualify.
						if ((type != 1) && (type != 2))
						{
							break;
						}
						transformNeutral(mol, a, o, b);
						break;
					}
				}
			}
			else if ((a.getAtno() == 16) && (a.getCharge() == 0))
			{
				int sc = 0;
				MolBond b1 = null;
				MolAtom o1 = null;
				for (int j = a.getEdgeCount() - 1; j >= 0; j--)
				{
					MolAtom o = (MolAtom) a.getLigand(j);
					if (o.getAtno() == 8)
					{
						MolBond b = (MolBond) a.getEdge(j);
						if (b.getType() == 2 && o.getCharge() == 0)
						{
							b1 = b;
							o1 = o;
						}
					}
					else if (o.getAtno() == 6)
					{
						MolBond b = (MolBond) a.getEdge(j);
						if (b.getType() == 1 && o.getCharge() == 0)
						{
							sc++;
						}
					}
				}
				if (b1 != null && sc >= 2)
				{
					transformNeutral(mol, a, o1, b1);
				}
			}
		}
	}

	/**
	 * Only type 1 or type 2 bonds arrive from standardizeNeutralGroups, so the else branch sees
	 * type 2 and lowers it to 1 without removing a hydrogen; a1 then becomes +1, a2 -1, and both
	 * valences are rechecked.
	 */
	private static void transformNeutral(Molecule mol, MolAtom a1, MolAtom a2,
		MolBond b)
	{
		if (b.getType() == 1)
		{
			// single bond: drop a hydrogen from the second atom
			for (int i = a2.getEdgeCount() - 1; i >= 0; i--)
			{
				MolAtom ligand = (MolAtom) a2.getLigand(i);
				if (ligand.isImplicitizableH(0))
				{
					mol.removeNode(ligand);
					break;
				}
			}
		}
		else
		{
			b.setType(1);
		}
		a1.setCharge(1);
		a2.setCharge(-1);
		a1.valenceCheck();
		a2.valenceCheck();
	}

}
