package beldetia.jep;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.util.ExternalFileLoader;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.SymbolTable;
import org.nfunk.jep.function.PostfixMathCommandI;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;
import beldetia.util.StringUtil;
import beldetia.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Evaluator to parse and evaluate expressions.
 * <ul>
 * <li>The default configuration is provided by the resource
 * <code>evaluator.xml</code>. It can be extended and overridden by the
 * external configuration (<code>config/evaluator.xml</code>), the user
 * configuration and the configuration given to the constructor.</li>
 * <li>Startup scripts are read from the resource <code>jep.script</code>
 * and from the user's script file. See <code>runScript</code>.</li>
 * </ul>
 */
public class Evaluator implements Serializable {

    private static final String lineSep = System.getProperty("line.separator");

    private static final String helptext =
            lineSep +
            "Evaluator, (C) 1999-2009 Example Software Ltd." + lineSep +
            "version " + VersionInfo.MARVIN_VERSION + lineSep +
            "Evaluates Chemical Terms expressions." + lineSep +
            lineSep +
            "Usage:" + lineSep +
            "  evaluate [options] [input file(s)]" + lineSep +
            lineSep +
            "Options:" + lineSep +
            "  -h, --help                          this help message" + lineSep +
            "  -l, --list-functions                list Chemical Terms functions" + lineSep +
            lineSep +
            "Input Options:" + lineSep +
            "  -c, --config <filepath>             configuration XML file" + lineSep +
            "                                      (if omitted then default" + lineSep +
            "                                      configuration is applied)" + lineSep +
            "  -n, --no-input-mol                  expression should be evaluated" + lineSep +
            "                                      without input molecule" + lineSep +
            "  -e, --expr-string <str|filepath>    expression string or file" + lineSep +
            lineSep +
            "Output Options:" + lineSep +
            "  -o, --output <filepath>             output file path (default: stdout)" + lineSep +
            "  -g, --ignore-error                  continue with next molecule on error" + lineSep +
            "  -v, --verbose                       verbose output" + lineSep +
            "  -C, --clean <dim[:opts]>            clean output molecules (dim: 2 or 3)" + lineSep +
            "                                      with options" + lineSep +
            "                                      (default: t2000 - time limit: 2 sec)" + lineSep +
            "           (see http://www.vendor.example/marvin/help/sci/cleanoptions.html)" + lineSep +
            "  -f, --format <format>               output format if result is molecule" + lineSep +
            "                                      (default: smiles or smarts)" + lineSep +
            "                                      (ignores the output options below)" + lineSep +
            "  -x, --extract <format>              extract mode: write exactly those" + lineSep +
            "                                      molecules in the specified format that" + lineSep +
            "                                      satisfy the input boolean expression" + lineSep +
            "                                      (ignores the output options below)" + lineSep +
            "  -p, --precision <precision>         max. number of fractional digits" + lineSep +
            "                                      in the output (default: 2)" + lineSep +
            "  -S, --sdf-output                    SDF output (otherwise text output)" + lineSep +
            "  -t, --tag                           name of the SDFile tag to store the" + lineSep +
            "                                      evaluation result (default: CALC)" + lineSep +
            "  -i, --include-expr                  output expression string" + lineSep +
            lineSep +
            "Examples:" + lineSep +
            "  evaluate -e \"charge(2)\" m.mol" + lineSep +
            "  evaluate -e \"mass() > 200\" -x sdf -o o.sdf m.sdf" + lineSep +
            "  evaluate -e \"markushEnumerations()\" -f mrv -C 2:t5000 m.mrv" + lineSep +
            "  evaluate -e chemterm.txt -c Evaluator.xml -S -t TERM -o o.sdf m.sdf" + lineSep;

    private static final String EVALUATOR_TABLES_URL = "http://www.vendor.example/marvin/help/chemicalterms/EvaluatorTables.html";

    private static final String CHEMICAL_TERMS_FUNCTION_LIST_HELP_HEADER =
            lineSep + "Evaluator, (C) 1999-2009 Example Software Ltd." + lineSep +
            "version " + VersionInfo.MARVIN_VERSION + lineSep +
            lineSep + "List of Chemical Terms functions: " + lineSep + lineSep;

    private static final String CHEMICAL_TERMS_FUNCTION_LIST_HELP_FOOTER =
            lineSep + lineSep + "See: " + EVALUATOR_TABLES_URL + lineSep;

    private static final int MAX_LINE_LENGTH = 79;


    /**
     * The name of the resource file the <code>Evaluator</code> provides the
     * default configuration from.
     */
    public static final String EVALUATOR_DEFAULTS_FILE = "evaluator.xml";

    /**
     * The name of the file containing the default named molecules.
     */
    public static final String EVALUATOR_NAMED_MOLS_FILE = "mols.smarts";

    /**
     * The name of the directory the external configuration files are
     * read from.
     */
    public static final String CONFIG_DIR = "config";

    /**
     * The name of the file the startup scripts are read from.
     */
    public static final String EVALUATOR_SCRIPT_FILE = "jep.script";

    public static final String DEFAULT_TAG_NAME = "CALC";

    private static FilenameFilter molsFilenameFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            // Accepts every file whose name starts with "mols", for example "mols.smarts" and
            // "mols2.smarts", and skips editor backups ending in "~", such as "mols.smarts~".
            return name.startsWith("mols") && !name.endsWith("~");
        }
    };

    /**
     * Stores the variables and other settings coming from the default
     * configuration read from the resource file <code>EVALUATOR_DEFAULTS_FILE</code>
     * if there was any.
     */
    private EvaluatorConfiguration builtInConfig = null;

    /**
     * Stores the variables and other settings coming from the
     * configuration read from the file <code>EVALUATOR_DEFAULTS_FILE</code>
     * if there was any. The file must exist in <code>CONFIG_DIR</code>.
     */
    private EvaluatorConfiguration externalConfig = null;

    /**
     * Stores the variables and other settings coming from the
     * configuration read from the user's <code>EVALUATOR_DEFAULTS_FILE</code>
     * if there was any.
     */
    private EvaluatorConfiguration userConfig = null;

    /**
     * Stores the variables and other settings coming from the configuration
     * which is transferred by the constructor(s). It is added last to
     * <code>builtInConfig</code>, <code>externalConfig</code> and
     * <code>userConfig</code>, so its variables overwrite the same variables
     * of the former ones if there were conflicting values.
     */
    private EvaluatorConfiguration config = null;

    /**
     * This symbol table contains the variables of
     * <code>builtInConfig</code>, <code>externalConfig</code>,
     * <code>userConfig</code> and <code>config</code>, the named molecules
     * and the variables set by the scripts.
     * In case of variable conflicts the last takes effect.
     */
    private SymbolTable symtab = new SymbolTable();


    private boolean verbose = false;

    private String licenseEnvironment = "";

    /**
     * Constructs an evaluator with the default configurations, named
     * molecules and startup scripts.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator() throws ParseException {
        this((File) null, null);
    }

    /**
     * Constructs an evaluator with the default configurations, named
     * molecules and startup scripts. The mol definitions
     * in <code>mols.smarts</code> files are standardized with the given
     * standardizer.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator(Standardizer standardizer) throws ParseException {
        this((File) null, standardizer);
    }

    /**
     * Constructs an evaluator with the default configurations, named
     * molecules and startup scripts.
     * @param f the configuration file. <code>null</code> means no more
     * configuration file, only that what comes from the built in or external
     * configurations.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator(File f) throws ParseException {
        this(f, null);
    }


    /**
     * Constructs an evaluator with the default configurations, named
     * molecules and startup scripts.
     * @param configString the configuration XML string in String format.
     * <code>null</code> means no more configuration, only that what comes from
     * the built in or external configurations.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator(String configString) throws ParseException {
        this(configString, null);
    }

    /**
     * Constructs an evaluator with the default configurations, named
     * molecules and startup scripts. The mol definitions
     * in <code>mols.smarts</code> files are standardized with the given
     * standardizer.
     * @param f the configuration file. <code>null</code> means no more
     * configuration file, only that what comes from the built in or external
     * configurations.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator(File f, Standardizer standardizer)
            throws ParseException {
        this(f, standardizer, null, null);
    }

    /**
     * Constructs an evaluator. Named molecules are also read from the given
     * importer if it is not <code>null</code>. The given script is run instead
     * of the default startup scripts if it is not <code>null</code>.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator(File f, Standardizer standardizer,
            MolImporter molImporter, String startScriptStr)
            throws ParseException {
        // Order matters: default configurations, then the given configuration, then named
        // molecules, then scripts. Each later putAll into symtab overwrites entries of the same
        // name, so scripts can override variables and named molecules.
        loadDefaultConfigurations(standardizer);
        // added after the default configurations so that its variables
        // override theirs
        if (f != null) {
            config = new EvaluatorConfiguration(f, standardizer);
            symtab.putAll(config.getVartab());
        }
        loadDefaultNamedMols(standardizer);

        if (molImporter != null) {
            loadNamedMols(molImporter, standardizer);
        }

        // A given start script replaces both the built-in and the user scripts, and is not added
        // to them.
        if (startScriptStr == null) {
            runDefaultScripts();
        } else {
            runScript(startScriptStr);
        }
    }


    /**
     * Constructs an evaluator from an <code>Evaluator</code> configuration
     * element; <code>baseDir</code> is the directory of its file.
     */
    Evaluator(Element evaluatorRoot, String baseDir,
            Standardizer standardizer) throws ParseException {
        // This constructor always runs the default scripts and never reads named molecules from an
        // importer.
        loadDefaultConfigurations(standardizer);
        // added after the default configurations so that its variables
        // override theirs
        if (evaluatorRoot != null) {
            config = new EvaluatorConfiguration(evaluatorRoot, baseDir,
                    standardizer);
            symtab.putAll(config.getVartab());
        }
        loadDefaultNamedMols(standardizer);
        runDefaultScripts();
    }


    /**
     * Constructs an evaluator with the default configurations, named
     * molecules and startup scripts.
     * @param configString the configuration XML string in String format.
     * <code>null</code> means no more configuration, only that what comes from
     * the built in or external configurations.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator(String configString, Standardizer standardizer)
            throws ParseException {
        this(configString, standardizer, null, null);
    }

    /**
     * Constructs an evaluator. Named molecules are also read from the given
     * importer if it is not <code>null</code>. The given script is run instead
     * of the default startup scripts if it is not <code>null</code>.
     * @throws ParseException for syntax errors in configuration files or
     * script files
     */
    public Evaluator(String configString, Standardizer standardizer,
            MolImporter molImporter, String startScriptStr)
            throws ParseException {
        loadDefaultConfigurations(standardizer);
        // added after the default configurations so that its variables
        // override theirs
        if (configString != null) {
            // A configuration given as a string has no base directory (null), so relative paths
            // inside it cannot be resolved against a file location.
            config = new EvaluatorConfiguration(configString, null, standardizer);
            symtab.putAll(config.getVartab());
        }
        loadDefaultNamedMols(standardizer);

        if (molImporter != null) {
            loadNamedMols(molImporter, standardizer);
        }

        if (startScriptStr == null) {
            runDefaultScripts();
        } else {
            runScript(startScriptStr);
        }
    }

    /**
     * Sets the license environment settings.
     * @param s the license environment settings
     */
    public void setLicenseEnvironment(String s) {
        licenseEnvironment = s;
    }

    /**
     * Loads the default configuration and variable definitions.
     * @param standardizer if not <code>null</code> enables the transformation
     * of JEP Variable of <code>Molecule</code> (e.g. aromatize)
     */
    private void loadDefaultConfigurations(Standardizer standardizer)
    throws ParseException {
        // Missing resources are skipped silently. A SecurityException is only reported on stderr
        // and loading goes on; parse errors propagate as ParseException.
        InputStream is =
                Evaluator.class.getResourceAsStream(EVALUATOR_DEFAULTS_FILE); 
        if (is != null) {
            builtInConfig = new EvaluatorConfiguration(is, standardizer);
            symtab.putAll(builtInConfig.getVartab());
        }
        // If there is external config directory and identical config file,
        // it will be loaded.
        try {
            is = new ExternalFileLoader(CONFIG_DIR + "/" + EVALUATOR_DEFAULTS_FILE).openFileOutJar();
            if (is != null) {
                externalConfig = new EvaluatorConfiguration(is, standardizer);
                symtab.putAll(externalConfig.getVartab());
            }
        } catch (SecurityException e) {
            System.err.println("Can not load file: " + CONFIG_DIR + "/" + EVALUATOR_DEFAULTS_FILE + ". Access denied.");
        }

        try {
            // The user configuration lives in the user's dot directory under the major-version
            // subdirectory.
            File f = DotfileUtil.getDotFile(VersionInfo.MARVIN_MAJOR_VERSION + File.separator + EVALUATOR_DEFAULTS_FILE);
            is = new BufferedInputStream(new FileInputStream(f));
            // This test is always true, since a constructor never returns null. A missing file
            // shows up as FileNotFoundException instead.
            if (is != null) {
                userConfig = new EvaluatorConfiguration(is, standardizer);
                symtab.putAll(userConfig.getVartab());
            }
        } catch (FileNotFoundException e) {
            // there is no user configuration file
        } catch (SecurityException e) {
            System.err.println("Access denied: read user.home property"); 
        }
    }
    
    
    /**
     * Loads the default molecule definitions. The loads are made in this
     * order:
     * <ol>
     * <li>built in molecules from the resource file
     * <code>EVALUATOR_NAMED_MOLS_FILE</code></li>
     * <li>external molecules from the <code>CONFIG_DIR</code> directory</li>
     * <li>all the files in the user's version directory whose names start
     * with <code>mols</code>. The order of loading these files is not
     * determined.</li>
     * </ol>
     * @param standardizer if not <code>null</code> enables the transformation
     * of JEP Variable of <code>Molecule</code> (e.g. aromatize)
     * @throws ParseException if a molecule file can not be read or parsed
     */
    private void loadDefaultNamedMols(Standardizer standardizer)
    throws ParseException {
        MolImporter iter;
        // built in molecules
        try {
            // If the resource is missing, the importer gets a null stream. The check below is
            // always true, because a constructor never returns null.
            iter = new MolImporter(Evaluator.class.getResourceAsStream(EVALUATOR_NAMED_MOLS_FILE));
            if (iter != null) {
                loadNamedMols(iter, standardizer);
            }
        } catch (MolFormatException e) {
            throw new ParseException(e.toString());
        } catch (IOException e) {
            throw new ParseException(e.toString());
        }
        // molecules from the external config directory
        try {
            InputStream is = new ExternalFileLoader(
                    CONFIG_DIR + "/" + EVALUATOR_NAMED_MOLS_FILE).openFileOutJar();
            if (is != null) {
                iter = new MolImporter(is);
                loadNamedMols(iter, standardizer);
            }
        } catch (MolFormatException e) {
            throw new ParseException(e.toString());
        } catch (IOException e) {
            throw new ParseException(e.toString());
        } catch (SecurityException e) {
            System.err.println("Can not load file: " + CONFIG_DIR + "/" + EVALUATOR_NAMED_MOLS_FILE + ". Access denied.");
        }
        // molecules from the user's version directory
        try {
            File dir = new File(DotfileUtil.getDotDir().getPath() + File.separator + VersionInfo.MARVIN_MAJOR_VERSION);
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is loaded. The order of the files is not defined, so when two files define the same
            // name, either one may win.
            File[] fs = dir.listFiles(molsFilenameFilter);
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    iter = new MolImporter(new BufferedInputStream(new FileInputStream(fs[i])));
                    loadNamedMols(iter, standardizer);
                }
            }
        } catch (FileNotFoundException e) {
            // a mols file could not be opened
        } catch (MolFormatException e) {
            throw new ParseException(e.toString());
        } catch (IOException e) {
            throw new ParseException(e.toString());
        } catch (SecurityException e) {
            System.err.println("Access denied: read user.home property");
        }
    }

    /**
     * Loads named molecules in query mode and puts them into the symbol
     * table as SMARTS strings. A molecule without name belongs to the group
     * of the last named molecule before it. A group of several molecules is
     * stored in a <code>HashSet</code>.
     * @param iter the molecule importer
     * @param standardizer if not <code>null</code> enables the transformation
     * of JEP Variable of <code>Molecule</code> (e.g. aromatize)
     * @throws ParseException if the molecules can not be read, or the first
     * molecule has no name
     */
    private void loadNamedMols(MolImporter iter,
            Standardizer standardizer) throws ParseException {
        if (iter == null) {
            return;
        }
        Hashtable molsets = new Hashtable();
        try {
            String name = null;
            iter.setQueryMode(true);
            Molecule mol = null;
            while ((mol = iter.read()) != null) {

                String molname = mol.getName();
                // A molecule with an empty name joins the group of the last named molecule before
                // it, so the first molecule must have a name.
                if (molname.length() > 0) {
                    name = molname;
                }
                if (name == null) {
                    throw new ParseException("Molecule without group name\n" +
                            mol.toFormat(iter.getFormat()));
                }

                if (standardizer != null) {
                    standardizer.standardize(mol);
                }
                // Molecules are stored as SMARTS strings. The "u" option is passed to the export
                // as well.
                String molstr = mol.toFormat("smarts:u");

                // Example: A, unnamed, B gives A -> {smartsA1, smartsA2} and B -> smartsB. A
                // single molecule stays a plain String. A group becomes a HashSet, so identical
                // SMARTS collapse into one entry.
                Object o = molsets.get(name);
                if (o == null) {
                    molsets.put(name, molstr);
                } else {
                    // A name that appears again later in the file adds to its existing group; it
                    // does not replace it.
                    if (o instanceof HashSet) {
                        HashSet set = (HashSet) o;
                        set.add(molstr);
                    } else {
                        HashSet set = new HashSet();
                        set.add(o);
                        set.add(molstr);
                        molsets.put(name, set);
                    }
                }
            }
            iter.close();
            // The symbol table is updated only after the whole file has been read. A parse error
            // therefore leaves symtab unchanged by this file, although the importer is not closed.
            symtab.putAll(molsets);
        } catch (IOException e) {
            throw new ParseException(e.toString());
        } catch (RuntimeException e) {
            // RuntimeExceptions are rethrown as they are, so they are not wrapped by the generic
            // Exception branch below.
            throw e;
        } catch (Exception e) {
            throw new ParseException(e.toString());
        }
    }

    /**
     * Runs the default startup scripts: first the resource file
     * <code>jep.script</code>, then the user's <code>jep.script</code> file
     * if there is any. If a variable is defined in both, the script run last
     * takes effect.
     * @throws ParseException if a script file can not be read or contains
     * errors
     */
    private void runDefaultScripts() throws ParseException {
        try {
            InputStream is =
                    Evaluator.class.getResourceAsStream(EVALUATOR_SCRIPT_FILE);
            if (is != null) {
                BufferedReader fis = new BufferedReader(new InputStreamReader(is));
                String content = ConfigUtils.getContent(fis);
                runScript(content);
            }
        } catch (IOException e) {
            throw new ParseException(e.toString());
        }

        // user script runs after the built-in one, may overwrite its variables.
        try {
            File f = DotfileUtil.getDotFile(VersionInfo.MARVIN_MAJOR_VERSION + File.separator + EVALUATOR_SCRIPT_FILE);
            BufferedReader fis = new BufferedReader(new FileReader(f));
            String content = ConfigUtils.getContent(fis);
            runScript(content);
        } catch (FileNotFoundException e) {
            // it is not necessary to have a user script file.
        } catch (IOException e) {
            throw new ParseException(e.toString());
        } catch (SecurityException e) {
            System.err.println("Access denied: read user.home property");
        }
    }

    /**
     * Runs a script and put its result into symbol table. It is the base
     * runner sequence:
     * <pre>
     * String script = ...;
     * ChemJEP jep = compile(script);
     * jep.evaluate(null);
     * symtab.putAll(jep.getSymbolTable());
     * </pre>
     * @param script initializer script
     * @throws ParseException error in the script
     */
    public void runScript(String script) throws ParseException {
        // empty strings may come from e.g. jep.script file
        if (!script.equals("")) {
            // each line is a separate statement
            script = script.replace('\n', ';');
            // The script is compiled against the current symtab, and the variables it defines are
            // merged back. Later scripts therefore see the results of earlier ones.
            ChemJEP jep = compile(script);
            jep.evaluate(null);
            symtab.putAll(jep.getSymbolTable());
        }
    }

    /**
     * Obtains the function parameter definitions of all configurations.
     * Later configurations overwrite the entries of the former ones.
     * @return the <code>Hashtable</code> containing the parameter data
     * of the defined functions
     * @exception ParseException XML parsing problems
     */
    public Hashtable getFunctionParameterData () throws ParseException {
        Hashtable info = new Hashtable();
        if (builtInConfig != null) {
            // The built-in table is used itself as the base and then filled by putAll. Later
            // configurations override it, and the table may be the one the built-in configuration
            // holds.
            info = builtInConfig.getFunctionParameterData();
        }
        if (externalConfig != null) {
            info.putAll(externalConfig.getFunctionParameterData());
        }
        if (userConfig != null) {
            info.putAll(userConfig.getFunctionParameterData());
        }
        if (config != null) {
            info.putAll(config.getFunctionParameterData());
        }
        return info;
    }


    public String[] getPluginIDs() throws ParseException {
        HashSet pis0;
        
        if (builtInConfig != null) {
            pis0 = builtInConfig.getPluginIDs();
        } else {
            pis0 = new HashSet();
        }

        HashSet pis1;
        if (externalConfig != null) {
            pis1 = externalConfig.getPluginIDs();
        } else {
            pis1 = new HashSet();
        }

        HashSet pis2;
        if (userConfig != null) {
            pis2 = userConfig.getPluginIDs();
        } else {
            pis2 = new HashSet();
        }

        HashSet pis3;
        if (config != null) {
            pis3 = config.getPluginIDs();
        } else {
            pis3 = new HashSet();
        }

        // Plugin IDs are a union of all configurations; duplicates appear only once and the order
        // is not defined.
        pis0.addAll(pis1);
        pis0.addAll(pis2);
        pis0.addAll(pis3);

        return (String[]) pis0.toArray(new String[pis0.size()]);
    }


    /**
     * Gets the defined functions and their data.
     * @return function ID to function data map
     * @throws ParseException could not parse the configuration file
     */
    public Hashtable<String, CTFunctionData> getFunctionData()
            throws ParseException {
        Hashtable<String, CTFunctionData> info = new Hashtable<String, CTFunctionData>();
        if (builtInConfig != null) {
            // The base table is the one returned by the built-in configuration, and later
            // configurations' entries are put into it.
            info = builtInConfig.getFunctionData();
        }
        if (externalConfig != null) {
            info.putAll(externalConfig.getFunctionData());
        }
        if (userConfig != null) {
            info.putAll(userConfig.getFunctionData());
        }
        if (config != null) {
            info.putAll(config.getFunctionData());
        }

        return info;
    }

    /**
     * Returns the live table; changes made through it affect later compile calls.
     */
    public SymbolTable getSymbolTable() {
        return symtab;
    }

    public void setFingerprintGenerator(FingerprintGenerator fg) {
        if (builtInConfig != null) {
            builtInConfig.setFingerprintGenerator(fg);
        }
        if (externalConfig != null) {
            externalConfig.setFingerprintGenerator(fg);
        }
        if (userConfig != null) {
            userConfig.setFingerprintGenerator(fg);
        }
        if (config != null) {
            config.setFingerprintGenerator(fg);
        }
    }

    
    /**
     * Sets the verbosity of the <code>Evaluator</code>.
     * If verbosity is set to true then the JEP objects created by later
     * <code>compile</code> calls are in traverse mode.
     *
     * @param b The verbosity of the Evaluator.
     */
    public void setVerbose(boolean b) {
        this.verbose = b;
    }

    /**
     * Compiles an expression.
     * If verbosity was set to true
     * than compilation is done in traverse mode.
     * @param expr expression list using ";"
     * @return compiled <code>ChemJEP</code> and its symbol table contains
     * the cumulative symbol table of the whole previous runs of
     * <code>compile</code> calls and all configuration files.
     * @throws ParseException parser error during the compilation
     */
    public ChemJEP compile(String expr) throws ParseException {
        return compile(expr, null);
    }

    /**
     * Compiles an expression with the given context class.
     * If verbosity was set to true
     * than compilation is done in traverse mode.
     * @param expr expression list using ";"
     * @param contextClass class object of a <code>JEPContext</code> to handle
     * context variables
     * @return compiled <code>ChemJEP</code> and its symbol table contains
     * the cumulative symbol table of the whole previous runs of
     * <code>compile</code> calls and all configuration files.
     * @throws ParseException parser error during the compilation
     */
    public ChemJEP compile(String expr, Class contextClass) throws ParseException {
        return compile(expr, contextClass, null);
    }

    /**
     * Compiles an expression with the given context class.
     * If verbosity was set to true
     * than compilation is done in traverse mode.
     * @param expr expression list using ";"
     * @param contextClass class object of a <code>JEPContext</code> to handle
     * context variables
     * @param stab partial or full <code>SymbolTable</code> of the compiled
     * expression or <code>null</code> if the <code>SymbolTable</code> of the
     * actual <code>Evaluator</code> is wanted to be used
     * @return compiled <code>ChemJEP</code>
     * @throws ParseException parser error during the compilation
     */
    public ChemJEP compile(String expr, Class contextClass,
            SymbolTable stab) throws ParseException {
        ChemJEP expression = new ChemJEP(contextClass);

        if (verbose) {
            expression.setTraverse(true);
        }

        if (stab == null) {
            // Variables are added by reference, so the compiled expression sees the same objects
            // as this Evaluator's symtab.
            addVariables(expression, symtab);
        } else {
            // A given table is used as it is, and the Evaluator's own variables are not added.
            expression.setSymbolTable(stab);
        }
        
        Hashtable funtab = null;
        // The function table is rebuilt on every compile in configuration order, so later
        // configurations override functions of the same name. The license environment is pushed to
        // each configuration first.
        if (builtInConfig != null || externalConfig != null || userConfig != null || config != null) {
            funtab = new Hashtable();

            if (builtInConfig != null) {
                builtInConfig.setLicenseEnvironment(this.licenseEnvironment);
                funtab.putAll(builtInConfig.getFuntab());
            }
            if (externalConfig != null) {
                externalConfig.setLicenseEnvironment(this.licenseEnvironment);
                funtab.putAll(externalConfig.getFuntab());
            }
            if (userConfig != null) {
                userConfig.setLicenseEnvironment(this.licenseEnvironment);
                funtab.putAll(userConfig.getFuntab());
            }
            if (config != null) {
                config.setLicenseEnvironment(this.licenseEnvironment);
                funtab.putAll(config.getFuntab());
            }
        }

        if (funtab != null) {
            Enumeration names = funtab.keys();
            while (names.hasMoreElements()) {
                String name = (String)names.nextElement();
                PostfixMathCommandI function  = (PostfixMathCommandI) funtab.get(name);
                // The function objects come from the configuration tables and may be shared.
                // setJEP is called again on each compile, so they refer to the most recently
                // compiled expression.
                if (function instanceof ChemFunction) {
                    ((ChemFunction)function).setJEP(expression);
                }

                if (function instanceof EvaluatorFunction) {
                    ((EvaluatorFunction)function).setEvaluator(this);
                }

                expression.addFunction(name, function);
            }
        }

        expression.compile(expr);
        return expression;
    }

    /**
     * Iterates the variable table and set its name with variable object in
     * JEP symbol table. The real objects are stored in the variable table
     * so there are references onto the original objects.
     * @param expression JEP which uses this set of variables
     * @param vartab variable table
     */
    private static void addVariables(ChemJEP expression, Hashtable vartab) {
        Enumeration names = vartab.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object variable = vartab.get(name);
            expression.addVariableAsObject(name, variable);
        }
    }

    private static String getChemicalTermsFunctionListHelp() throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(CHEMICAL_TERMS_FUNCTION_LIST_HELP_HEADER);

        InputStream builtInConfig = Evaluator.class.getResourceAsStream(EVALUATOR_DEFAULTS_FILE);
        InputStream externalConfig = new ExternalFileLoader(CONFIG_DIR + "/" + EVALUATOR_DEFAULTS_FILE).openFileOutJar();
        InputStream userConfig = null;
        try {
            // This path has no major-version subdirectory, unlike the user configuration loaded by
            // the constructors. The streams opened here are never closed.
            userConfig = new BufferedInputStream(new FileInputStream(DotfileUtil.getDotFile(EVALUATOR_DEFAULTS_FILE)));
        } catch (FileNotFoundException fnf) {}

        InputStream[] is = new InputStream[]{builtInConfig, externalConfig, userConfig};
        sb.append(StringUtil.convertToMultiLine(getChemicalTermsFunctionList(is), " ", MAX_LINE_LENGTH));

        sb.append(CHEMICAL_TERMS_FUNCTION_LIST_HELP_FOOTER);
        return sb.toString();
    }

    private static String getChemicalTermsFunctionList(InputStream[] evaluatorConfigs) throws Exception {
        StringBuffer sb = new StringBuffer();
        // Case-insensitive ordering, so IDs from all configurations are sorted alphabetically, and
        // IDs that differ only in case are listed once.
        TreeSet ts = new TreeSet(String.CASE_INSENSITIVE_ORDER);

        for (int i = 0; i < evaluatorConfigs.length; ++i) {
            InputStream is = evaluatorConfigs[i];
            if (is != null) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(is);
                Element root = doc.getDocumentElement();

                addIDsFromNodesListToTreeSet(XPathUtil.getFirstNodeListFromPath("Functions/Function", root), ts);
                addIDsFromNodesListToTreeSet(XPathUtil.getFirstNodeListFromPath("Plugins/Plugin", root), ts);
                addIDsFromNodesListToTreeSet(root.getElementsByTagName("Matching"), ts);
                addIDsFromNodesListToTreeSet(root.getElementsByTagName("Dissimilarity"), ts);
            }
        }

        for (Iterator it = ts.iterator(); it.hasNext();) {
            String id = (String) it.next();
            sb.append(id + "()");
            // Example: {a, b} gives "a(), b()", with no comma after the last entry.
            if (it.hasNext()) {
                sb.append(", ");
            }
        }

        return sb.toString();    
    }

    private static void addIDsFromNodesListToTreeSet(NodeList nodeList, TreeSet treeSet) {
        if (nodeList != null && treeSet != null) {
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Node node = nodeList.item(i);
                // The cast assumes every node is an Element, which holds for these element paths.
                // A missing ID attribute adds an empty string.
                Element element = (Element)node;
                String id = element.getAttribute("ID");
                treeSet.add(id);
            }
        }
    }

    /**
     * The result of an evaluation can be any kind
     * of object. The same as the toString method in EvaluatorUtils.
     */
    public static String toString(Object result) {
        return EvaluatorUtils.toString(result);
    }

    /**
     * The result of an evaluation can be any kind
     * of object. The same as the toString method in EvaluatorUtils.
     */
    public static String toString(Object result, int nroffracdigits) {
        return EvaluatorUtils.toString(result, nroffracdigits);
    }


    /**
     * The result of an evaluation can be any kind
     * of object. The same as the toString method in EvaluatorUtils.
     */
    public static String toString(Object result, DecimalFormat df) {
        return EvaluatorUtils.toString(result, df);
    }


    /**
     * The main entry point to this class.
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);

        // With no arguments at all, the help text is printed and nothing is evaluated.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }

        // if we only need to print the function list
        if (clq.lookup("-l", "--list-functions", "", 1, false, false) != null) {
            System.out.println(getChemicalTermsFunctionListHelp());
            return;
        }


        // <config & expression options>
        // config
        CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, false, false);
        File config = pConfig != null ? new File(pConfig.getString()) : null;

        // no input mol
        boolean noInput = clq.lookup("-n", "--no-input-mol", "", 1, false, false) != null;

        CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
        boolean verbose = pVerbose != null;

        // expression
        CLQ.Parameter pExprStr = clq.lookup("-e", "--expr-string", "", 2, false, false);
        if (pExprStr == null) {
            System.out.println("no expression specified");
            return;
        }
        String exprStr = pExprStr.getString();
        // The -e value is read as a file path if such a file exists; otherwise it is taken as the
        // expression itself. A file with the same name as an expression therefore wins.
        String expression = new File(exprStr).exists() ?
            ConfigUtils.getContent(new BufferedReader(new FileReader(exprStr))) :
            exprStr;
        // </config & expression options>

        // <output options>
        CLQ.Parameter pExtract = clq.lookup("-x", "--extract", "", 2, false, false);
        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);

        boolean extract = pExtract != null;
        // In extract mode the format comes from -x and any -f value is ignored. When neither is
        // given the format stays null, and results are written as text.
        String format = extract ? pExtract.getString() : pFormat != null ? pFormat.getString() : null;

        CLQ.Parameter pClean = clq.lookup("-C", "--clean", "", 2, false, false);
        int cleanDim = 0;
        String cleanOpts = "t2000";
        if (pClean != null) {
            String cleanStr = pClean.getString();
            int len = cleanStr.length();
            if (len > 0) {
                // Only the first character is read as the dimension, so "2:t5000" gives cleanDim
                // 2. The separator at index 1 is never checked, and a non-digit first character
                // throws NumberFormatException.
                cleanDim = Integer.parseInt(cleanStr.substring(0,  1));
                // For "2:t5000" the options become "t5000". A bare "2" keeps the default "t2000".
                // "2:" sets the options to null, which means clean with no options.
                if (len > 2) {
                    cleanOpts = cleanStr.substring(2);
                } else if (len == 2) {
                    cleanOpts = null;
                }
            }
        }

        // True unless -S is given. With -S a missing format falls back to an "sdf" exporter below.
        boolean strOutput = clq.lookup("-S", "--sdf-output", "", 1, false, false) == null;
        CLQ.Parameter pTag = clq.lookup("-t", "--tag", "", 2, false, false);
        String tag = pTag != null ? pTag.getString() : DEFAULT_TAG_NAME;

        boolean includeExpr = clq.lookup("-i", "--include-expr", "", 1, false, false) != null;
        boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

        // precision
        CLQ.Parameter pPrecision = clq.lookup("-p", "--precision", "", 2, false, false);
        // The default is 2 fractional digits; -p 4 formats 1.23456 as "1.2346".
        int precision = pPrecision != null ? pPrecision.getInt() : 2;

        // output stream
        CLQ.Parameter pOut = clq.lookup("-o", "--output", "", 2, false, false);
        PrintStream os = null;
        if (pOut != null) {
            os = new PrintStream(new BufferedOutputStream(new FileOutputStream(pOut.getString())));
        } else {
            os = new PrintStream(new BufferedOutputStream(System.out));
        }
        // </output options>

        Element eroot = null;
        String dir = null;
        if (config != null) {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(config);
            Element root = doc.getDocumentElement();
            NodeList nodeList = XPathUtil.getFirstNodeListFromPath("Evaluator", root);
            if (nodeList != null) {
                eroot = (Element) nodeList.item(0);
            }
            // A config file whose root has no "Evaluator" child is treated as an Evaluator element
            // itself.
            if (eroot == null) {
                // no "Evaluator" element
                eroot = root;
            }
            // The parent directory of the config file becomes the base directory for paths inside
            // the configuration. It is null if the path has no parent.
            dir = config.getParent();
        }

        // The input molecule is cloned only when it may be written out (extract mode or SDF
        // output). Cloning keeps the written copy apart from the molecule given to the context.
        boolean cloning = extract || !strOutput;
        MolExporter exporter = null;

        if (format != null) {
            exporter = new MolExporter(os, format);
        } else if (strOutput) {
            exporter = null;
        } else {
            exporter = new MolExporter(os, "sdf");
        }

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(precision);

        // No standardizer is passed, so the named molecules are stored as read, without
        // standardization.
        Evaluator ev = new Evaluator(eroot, dir, null);
        ev.setVerbose(verbose);
        ChemJEP expr = ev.compile(expression, MolContext.class);

        // Without input molecules the expression is evaluated once with a null context, and only
        // text output is possible.
        if (noInput) {
            if (extract) {
                System.out.println("Extract mode requires input molecules.");
                return;
            }
            if (!strOutput) {
                System.out.println("SDF output requires input molecules.");
                return;
            }

            try {
                Object res = expr.evaluate(null);

                String str = includeExpr
                    ? expression + "\n" + toString(res, df)
                    : toString(res, df);
                os.println(str);
                return;
            } finally {
                // Output is buffered, so it must be flushed before returning. Only a file given
                // with -o is closed; stdout is left open.
                os.flush();
                if (pOut != null) {
                    os.close();
                }
            }
        }

        int molCount = 0;
        MolContext context = new MolContext();
        MolImporter[] ins = ConfigUtils.getTargetMolImporters(clq);

        try {
            for (int i = 0; i < ins.length; ++i) {

                MolImporter importer = ins[i];
                Molecule mol = null;

                while ((mol = ConfigUtils.readMol(importer, ignoreError)) != null) {
                    ++molCount;
                    // An import error is reported on stderr, but the placeholder molecule is still
                    // evaluated, and molCount counts it.
                    if (ConfigUtils.isReadErrorMol(mol)) {
                        System.err.println("Import error when reading molecule " + molCount + ": " + ConfigUtils.getReadErrorMessage(mol));
                    }
                    Molecule mol2 = mol;

                    if (cloning) {
                        mol2 = (Molecule) mol.clone();
                    }

                    // The context always holds the original molecule, so the expression sees the
                    // input even when a clone is written.
                    context.setMolecule(mol);

                    if (extract) {
                        boolean result = expr.evaluate_boolean(context);

                        if (result) {
                            if (cleanDim != 0) {
                                mol2.clean(cleanDim, cleanOpts);
                            } else if (exporter.isCleanable() && mol2.getDim() == 0) {
                                mol2.clean(2, cleanOpts);
                            }
                            ConfigUtils.writeMol(mol2, exporter, ignoreError);
                        }
                    } else {
                        try {
                            Object result = expr.evaluate(context);

                            // Molecule results are written only when there is an exporter.
                            // Otherwise they fall through to the text conversion below.
                            if (exporter != null && (result instanceof Molecule || result instanceof Molecule[])) {
                                if (result instanceof Molecule) {
                                    Molecule rmol = (Molecule) result;

                                    if (cleanDim != 0) {
                                        rmol.clean(cleanDim, cleanOpts);
                                    } else if (exporter.isCleanable() && rmol.getDim() == 0) {
                                        rmol.clean(2, cleanOpts);
                                    }
                                    ConfigUtils.writeMol(rmol, exporter, ignoreError);
                                } else {
                                    Molecule[] mols = (Molecule[]) result;
                                    for (int j = 0; j < mols.length; ++j) {
                                        if (cleanDim != 0) {
                                            mols[j].clean(cleanDim, cleanOpts);
                                        } else if (exporter.isCleanable() && mols[j].getDim() == 0) {
                                            mols[j].clean(2, cleanOpts);
                                        }
                                        ConfigUtils.writeMol(mols[j], exporter, ignoreError);
                                    }
                                }
                            } else {
                                String str = includeExpr
                                    ? expression + "\n" + toString(result, df)
                                    : toString(result, df);
                                if (strOutput) {
                                    if (result instanceof byte[]) {
                                        // Binary results are written raw with no line break.
                                        // includeExpr has no effect on them.
                                        os.write((byte[]) result, 0, ((byte[]) result).length);
                                    } else {
                                        os.println(str);
                                    }
                                } else {
                                    if (result instanceof byte[]) {
                                        System.err.println("Binary result can not be stored in SDF tag.");
                                    } else {
                                        mol2.setProperty(tag, str);
                                        if (cleanDim != 0) {
                                            mol2.clean(cleanDim, cleanOpts);
                                        } else if (mol2.getDim() == 0) {
                                            mol2.clean(2, cleanOpts);
                                        }
                                        ConfigUtils.writeMol(mol2, exporter, ignoreError);
                                    }
                                 }
                             }
                        } catch (ParseException pe) {
                            // With -g a failed evaluation still produces an entry: an empty line
                            // in text mode, or an empty tag in SDF mode. This keeps the output
                            // aligned with the inputs, one entry per molecule.
                            if (ignoreError) {
                                if (strOutput) {
                                    String str = includeExpr
                                            ? expression + "\n" + ""
                                            : "";
                                    os.println(str);
                                } else {
                                    String str = includeExpr
                                            ? expression + "\n" + "\n"
                                            : "\n";
                                    mol2.setProperty(tag, str);
                                    if (cleanDim != 0) {
                                        mol2.clean(cleanDim, cleanOpts);
                                    } else if (mol2.getDim() == 0) {
                                        mol2.clean(2, cleanOpts);
                                    }
                                    ConfigUtils.writeMol(mol2, exporter, ignoreError);
                                }
                                pe.printStackTrace();
                            } else {
                                // Without -g the ParseException propagates, but the finally block
                                // below still flushes or closes the output.
                                throw pe;
                            }
                        }
                    }
                }
            }
        } finally {
            // Closing the exporter ends the output it wraps. Otherwise os is flushed, and it is
            // closed only when it is a file stream, so System.out stays open.
            if (exporter != null) {
                exporter.close();
            } else {
                os.flush();
                if (pOut != null) {
                    os.close();
                }
            }
        }
    }
}
