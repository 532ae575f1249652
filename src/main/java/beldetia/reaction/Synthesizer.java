/*
 * Provides a command-line tool and an object interface for generating synthesis products, in
 * database, file or in-memory mode. main strips the command letter and hands the remaining
 * arguments to dbmain or mfmain. dbmain handles the database commands: create, delete, import,
 * export, run and list. mfmain handles memory and file modes. A Synthesizer instance wraps a
 * SynthesisConfiguration together with the Standardizer and SynthesisAlgorithm taken from it, and
 * most instance methods delegate to that algorithm or its SynthesisGraph. Every constructor routes
 * through the configuration constructor and then sets the algorithm's mode and name. Callers are
 * expected to construct, apply options, add molecules into sets, run, print and finally close.
 */
package beldetia.reaction;

import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.SynthesisHandler;
import beldetia.license.LicenseException;
import beldetia.reaction.synthesis.DbSetContent;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Synthesis product generator.<BR>
 * <BR>
 * <b>NOTE: Discontinued. Will be removed soon.</b>
 */
public class Synthesizer {
    /**
     * Platform line separator, used to join every help text, so the printed help uses the host's
     * line endings.
     */
    private static String lineSep = System.getProperty("line.separator");
    /**
     * Header prepended to every help text, so all commands show the same version banner.
     */
    private static final String helptextHeader = 
        "Synthesizer " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2008 Example Labs" + lineSep +
        "Synthesis product generator." + lineSep +
        "NOTE: Discontinued. Will be removed soon.";
        
    /**
     * General help, printed when main gets no arguments or a leading -h/--help, and returned by
     * getHelptext for an empty or unrecognised command.
     */
    private static final String helptext = 
        helptextHeader + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize <command> [options]" + lineSep +
        "  synthesize <command> [options] [input file(s)]" + lineSep + lineSep +
        "Commands:" + lineSep +
        "  c        creates new synthesis in the database" + lineSep +
        "  d        deletes a synthesis from the database" + lineSep +
        "  i        imports a molecules into a database molecule set" + lineSep +
        "  e        exports a database molecule set into a molecule file" + lineSep +
        "  r        runs all synthesis steps in database mode" + lineSep +
        "  l        lists the available synthesis names in the database" + lineSep +
        "  m        runs the synthesis in memory mode (no database)" + lineSep +
        "  f        runs the synthesis in file mode (no database)" + lineSep + lineSep +
        "General options:" + lineSep +
        "  -h, --help                              this help message" + lineSep + lineSep +
        "Command help:" + lineSep +
        "  synthesize <command> -h" + lineSep + lineSep +
        "Examples:" + lineSep +
        "  synthesize c -n syn1 -c config.xml" + lineSep +
        "  synthesize d -n syn1" + lineSep +
        "  synthesize i -n syn1 -s set1 mols.sdf" + lineSep +
        "  synthesize e -n syn1 -s result -f sdf -o result.sdf" + lineSep +
        "  synthesize s -n syn1" + lineSep +
        "  synthesize r -n syn1" + lineSep +
        "  synthesize l" + lineSep +
        "  synthesize m -c config.xml -s set1 mols1.smiles -s set2 mols2.smiles" + lineSep +
        "  synthesize f -n syn1 -c config.xml -s set1 mols1.smiles -s set2 mols2.smiles";
        
    /**
     * Database option block embedded in the C, D, I, E, R and L help texts. Options missing from
     * the command line are looked up under the connection.* property keys in the settings that
     * main passes to CLQ.
     */
    private static final String helptextDB = 
        "Database options (taken from $HOME/.jchem if not specified):" + lineSep +
        "  -d, --driver <JDBC>                     JDBC driver" + lineSep +
        "  -u, --dburl <url>                       URL of database" + lineSep +
        "  -l, --login <login>                     login name" + lineSep +
        "  -p, --password <pwd>                    password" + lineSep +
        "  -P, --proptable <table>                 property table";
    
    private static final String helptextC = 
        helptextHeader + lineSep + lineSep +
        "Creating a new synthesis in the database." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize c [options]" + lineSep + lineSep +
        "General options:" + lineSep +
        "  -h, --help                              this help message" + lineSep +
        "  -n, --name <synthesis name>             synthesis name (mandatory)" + lineSep +
        "  -c, --config <filepath>                 configuration XML file (mandatory)" + lineSep +
        "  -m, --comment <comment>                 synthesis comment" + lineSep + lineSep +
        helptextDB + lineSep + lineSep +
        "Examples:" + lineSep +
        "  synthesize c -n syn1 -c config.xml" + lineSep +
        "  synthesize c -d oracle.jdbc.driver.OracleDriver \\ " + lineSep  +
        "               -u jdbc:oracle:thin:@10.0.0.2:1521:GDB \\ " + lineSep  +
        "               -l jack -p secret -n syn1 -c config.xml";
        
    private static final String helptextD = 
        helptextHeader + lineSep + lineSep +
        "Deletes a synthesis from the database." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize d [options]" + lineSep + lineSep +
        "General options:" + lineSep +
        "  -h, --help                              this help message" + lineSep +
        "  -n, --name <synthesis name>             synthesis name (mandatory)" + lineSep + lineSep +
        helptextDB + lineSep + lineSep +
        "Example:" + lineSep +
        "  synthesize d -n syn1";
        
    private static final String helptextI = 
        helptextHeader + lineSep + lineSep +
        "Imports molecules into a molecule set." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize i [options] [input file(s)]" + lineSep + lineSep +
        "General options:" + lineSep +
        "  -h, --help                              this help message" + lineSep +
        "  -n, --name <synthesis name>             synthesis name (mandatory)" + lineSep +
        "  -s, --set <molecule set ID>             molecule set ID (mandatory)" + lineSep +
        "  -q, --unique-structures                 duplicate molecule filtering" + lineSep +
        "  -y, --display-progress                  display progress in status line" + lineSep + lineSep +
        helptextDB + lineSep + lineSep +
        "Examples:" + lineSep +
        "  synthesize i -n syn1 -s set1 mols.sdf" + lineSep +
        "  synthesize i -n syn1 -s set2 in1.smiles in2.smiles in3.smiles";
        
    private static final String helptextE = 
        helptextHeader + lineSep + lineSep +
        "Exports molecules from a molecule set." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize e [options]" + lineSep + lineSep +
        "General options:" + lineSep +
        "  -h, --help                              this help message" + lineSep +
        "  -n, --name <synthesis name>             synthesis name (mandatory)" + lineSep +
        "  -s, --set <molecule set ID>             molecule set ID (default: all sets)" + lineSep + lineSep +
        "Output options:" + lineSep +
        "  -t, --tag <set tag>                     SDF tag storing the molecule set ID" + lineSep +
        "                                          in case of SDF output (default: none)" + lineSep +
        "  -f, --format <format>                   output file format (default: smiles)" + lineSep +
        "  -o, --output <filepath>                 output file (default: stdout)" + lineSep + lineSep +
        helptextDB + lineSep + lineSep +
        "Examples:" + lineSep +
        "  synthesize e -n syn1 -f sdf -o tree.sdf" + lineSep +
        "  synthesize e -n syn1 -s result -o result.smiles";
    
    /**
     * The numeric -q levels described here are the ones dbmain passes as uniqueLevel to the
     * database constructor.
     */
    private static final String helptextR = 
        helptextHeader + lineSep + lineSep +
        "Runs synthesis in database mode." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize r [options]" + lineSep + lineSep +
        "General options:" + lineSep +
        "  -h, --help                              this help message" + lineSep +
        "  -n, --name <synthesis name>             synthesis name (mandatory)" + lineSep +
        "  -e, --step-count <count>                number of synthesis substeps" + lineSep +
        "                                          to be processed (default: all)" + lineSep +
        "  -a, --phase-count <count>               number of synthesis phases" + lineSep +
        "                                          to be processed (default: all)" + lineSep +
        "  -q, --unique-structures <level>         duplicate molecule filtering level" + lineSep +
        "                                          0 - no duplicate filtering" + lineSep +
        "                                          1 - in structure table only," + lineSep +
        "                                              store multiple synthesis paths" + lineSep +
        "                                          2 - total duplicate filtering," + lineSep +
        "                                              store only first synthesis path" + lineSep +
        "                                          (default: 0)" + lineSep +
        "  -x, --exclude <step/phase IDs>          exclude steps/phases (comma separated" + lineSep +
        "                                          list of IDs to be excluded)" + lineSep +
        "  -y, --display-progress                  display progress in status line" + lineSep +
        "  -g, --logging                           write log file (log file name: " + lineSep +
        "                                          <synthesis name>.log)" + lineSep +
        "  -t, --log-stat-time <time in min>       write log statistics (file: " + lineSep +
        "                                          <synthesis name>.log.stat)" + lineSep +
        helptextDB + lineSep + lineSep +
        "Example:" + lineSep +
        "  synthesize r -n syn1";
    
    private static final String helptextL = 
        helptextHeader + lineSep + lineSep +
        "Lists all synthesis names in database mode." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize l [options]" + lineSep + lineSep +
        "General options:" + lineSep +
        "  -h, --help                              this help message" + lineSep + lineSep +
        helptextDB + lineSep + lineSep +
        "Examples:" + lineSep +
        "  synthesize l" + lineSep +
        "  synthesize l -d oracle.jdbc.driver.OracleDriver \\ " + lineSep  +
        "               -u jdbc:oracle:thin:@10.0.0.2:1521:GDB \\ " + lineSep  +
        "               -l jack -p secret";
    
    private static final String helptextM = 
        helptextHeader + lineSep + lineSep +
        "Runs the synthesis in memory mode (no database)." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize m [options] [input file(s)]" + lineSep + lineSep +
        "General options: " + lineSep +
        "  -h, --help                              this help message" + lineSep +
        "  -c, --config <filepath>                 configuration XML file (mandatory)" + lineSep +
        "  -e, --step-count <count>                number of synthesis substeps" + lineSep +
        "                                          to be processed (default: all)" + lineSep +
        "  -a, --phase-count <count>               number of synthesis phases" + lineSep +
        "                                          to be processed (default: all)" + lineSep +
        "  -x, --exclude <step/phase IDs>          exclude steps/phases (comma separated" + lineSep +
        "                                          list of IDs to be excluded)" + lineSep +
        "  -y, --display-progress                  display progress in status line" + lineSep + lineSep +
        "Input options (input files are imported into the INPUT set):" + lineSep +
        "  -s, --set <set ID> <filepath>           set ID and input molecule file" + lineSep + lineSep +
        "Output options:" + lineSep +
        "  -r, --result-sets [result set(s)]       output only the listed result sets" + lineSep +
        "                                          (empty list means graph result sets)" + lineSep +
        "                                          (default: all sets)" + lineSep +
        "  -t, --tag <set tag>                     SDF tag storing the molecule set ID" + lineSep +
        "                                          in case of SDF output (default: none)" + lineSep +
        "  -f, --format <format>                   output file format (default: smiles)" + lineSep +
        "  -o, --output <filepath>                 output file (default: stdout)" + lineSep + lineSep +
        "Examples:" + lineSep +
        "  synthesize m -c config.xml in.sdf -r -o result.smiles" + lineSep +
        "  synthesize m -c config.xml -s A a.sdf -s B b.sdf -f sdf -o tree.sdf";
    
    /**
     * File mode differs from memory mode (helptextM) by its mandatory -n name and its -m option,
     * which suppresses the printed output.
     */
    private static final String helptextF = 
        helptextHeader + lineSep + lineSep +
        "Runs the synthesis in file mode (no database)." + lineSep + lineSep +
        "Usage:" + lineSep +
        "  synthesize f [options] [input file(s)]" + lineSep + lineSep +
        "General options: " + lineSep +
        "  -h, --help                              this help message" + lineSep +
        "  -c, --config <filepath>                 configuration XML file (mandatory)" + lineSep +
        "  -n, --name <synthesis name>             synthesis name (mandatory," + lineSep +
        "                                          specifies the subdirectory of" + lineSep +
        "                                          file-based molecule sets)" + lineSep +
        "  -e, --step-count <count>                number of synthesis substeps" + lineSep +
        "                                          to be processed (default: all)" + lineSep +
        "  -a, --phase-count <count>               number of synthesis phases" + lineSep +
        "                                          to be processed (default: all)" + lineSep +
        "  -x, --exclude <step/phase IDs>          exclude steps/phases (comma separated" + lineSep +
        "                                          list of IDs to be excluded)" + lineSep +
        "  -y, --display-progress                  display progress in status line" + lineSep + lineSep +
        "Input options (input files are imported into the INPUT set):" + lineSep +
        "  -s, --set <set ID> <filepath>           set ID and input molecule file" + lineSep + lineSep +
        "Output options:" + lineSep +
        "  -m, --molsets-only                      no specific output (except for" + lineSep +
        "                                          the file-based molecule sets)" + lineSep +
        "  -r, --result-sets [result set(s)]       output only the listed result sets" + lineSep +
        "                                          (empty list means graph result sets)" + lineSep +
        "                                          (default: all sets)" + lineSep +
        "  -t, --tag <set tag>                     SDF tag storing the molecule set ID" + lineSep +
        "                                          in case of SDF output (default: SET)" + lineSep +
        "  -f, --format <format>                   synthesis set molecule format and" + lineSep +
        "                                          output file format (default: smiles)" + lineSep +
        "  -o, --output <filepath>                 output file (default: stdout)" + lineSep + lineSep +
        "Examples:" + lineSep +
        "  synthesize f -n syn1 -c config.xml in.sdf -r -o result.smiles" + lineSep +
        "  synthesize f -n syn1 -c config.xml -s A a.sdf -s B b.sdf -m";
        
    /**
     * Dispatches on the first character only, ignoring case, so "export" selects helptextE just as
     * "e" does. Letters without a case, such as 'S', fall through to the general help. The length
     * check is needed because charAt(0) on an empty string would throw
     * StringIndexOutOfBoundsException.
     */
    private static String getHelptext(String cmd) {
        if (cmd.length() == 0) {
            return helptext;
        }
        switch (cmd.toUpperCase().charAt(0)) {
            case 'C':
                return helptextC;
            case 'D':
                return helptextD;
            case 'E':
                return helptextE;
            case 'F':
                return helptextF;
            case 'I':
                return helptextI;
            case 'L':
                return helptextL;
            case 'M':
                return helptextM;
            case 'R':
                return helptextR;
        }
        return helptext;
    }
    
    /**
     * Width to which status messages are padded. It is static and not final, so changing it
     * affects every later status line.
     */
    protected static int STATUS_LINE_LENGTH = 50;
    
    protected static void writeStatusLine(String msg) {
        writeStatusLine(msg, STATUS_LINE_LENGTH);
    }
    /**
     * The carriage return moves the cursor back to the start of the line without a newline, so
     * each message overwrites the previous one. Padding with spaces up to length erases leftover
     * characters from a longer earlier message; a message already at or beyond length gets no
     * padding. Output goes to stderr, so it never mixes with molecules printed to stdout.
     */
    protected static void writeStatusLine(String msg, int length) {
        System.err.print("\r");
        System.err.print(msg);
        for (int i = msg.length(); i < length; i++) {
            System.err.print(" ");
        }
    }
    
    /**
     * Taken from the configuration. It is passed to every MoleculeSet.add call, so each imported
     * molecule is standardized before it is stored.
     */
    private Standardizer standardizer = null;
    /**
     * Holds the mode, name, graph and step state. Most instance methods are thin delegations to
     * it.
     */
    private SynthesisAlgorithm algorithm = null;
    private SynthesisConfiguration config = null;
    /**
     * Non-null only when a database constructor was used. step relies on this to decide whether to
     * manage JDBC auto-commit.
     */
    private ConnectionHandler conn = null;
    private boolean progressDisplay = false;
    /**
     * Running count of molecules imported through this instance, across all add calls. It is never
     * reset; it only feeds the progress text.
     */
    private int molCount = 0;
    
    /**
     * Mode values written to algorithm.mode by the constructors: database, file-based sets and
     * in-memory sets.
     */
    public static final int DBMODE = 0;
    public static final int FILEMODE = 1;
    public static final int MEMMODE = 2;
    
    /**
     * Reads the configuration file through ConfigTools.convertStructures and stores its
     * "Standardizer" section separately from the full settings. If the name already exists, it
     * only reports this on stderr and returns normally, so callers cannot tell success from
     * refusal. A null comment is stored as an empty string, and any exception is wrapped in
     * ReactionException.
     */
    public static void create(ConnectionHandler conn, String name, String comment, File file) throws ReactionException {
        try {
            SynthesisHandler sh = new SynthesisHandler(conn);
            String settings = ConfigTools.convertStructures(file);
            String stconfig = ConfigTools.extractSection(new StringReader(settings), "Standardizer");
            if (exists(name, sh)) {
                System.err.println("Cannot create synthesis: " + name);
                System.err.println("Synthesis already exists.");
            } else {
                if (comment == null) {
                    comment = "";
                }
                sh.createSynthesis(name, settings, stconfig, comment);
            }
        } catch (Exception e) {
            throw new ReactionException(e);
        }
    }
    
    /**
     * As in create, a missing synthesis is only reported on stderr. Errors raised by the handler
     * are wrapped in ReactionException.
     */
    public static void delete(ConnectionHandler conn, String name) throws ReactionException {
        try {
            SynthesisHandler sh = new SynthesisHandler(conn);
            if (exists(name, sh)) {
                sh.deleteSynthesis(name);
            } else {
                System.err.println("Cannot delete synthesis: " + name);
                System.err.println("There is no such synthesis.");
            }
        } catch (Exception e) {
            throw new ReactionException(e);
        }
    }
    
    /**
     * Memory-mode constructor. The mode is assigned after the delegated constructor has created
     * the algorithm, overriding whatever mode the configuration gave it.
     */
    public Synthesizer(File file) throws ReactionException {
        this(new SynthesisConfiguration(file));
        algorithm.mode = MEMMODE;
    }
    
    /**
     * File mode with "smiles" as the molecule format.
     */
    public Synthesizer(File file, String name) throws ReactionException {
        this(file, name, "smiles");
    }
    
    /**
     * The name is given both to the configuration and to algorithm.name. Per the help text it
     * selects the subdirectory holding the file-based molecule sets.
     */
    public Synthesizer(File file, String name, String format) throws ReactionException {
        this(new SynthesisConfiguration(file, name, format));
        algorithm.name = name;
        algorithm.mode = FILEMODE;
    }
    
    /**
     * Database mode with unique level 0 (no duplicate filtering) and addRules set to true.
     */
    public Synthesizer(ConnectionHandler conn, String name) throws ReactionException {
        this(conn, name, true);
    }
    
    /**
     * Database mode with unique level 0 and the caller's addRules choice.
     */
    public Synthesizer(ConnectionHandler conn, String name, boolean addRules) throws ReactionException {
        this(conn, name, 0, addRules);
    }
    
    /**
     * Database mode with the caller's unique level and addRules set to true.
     */
    public Synthesizer(ConnectionHandler conn, String name, int uniqueLevel) throws ReactionException {
        this(conn, name, uniqueLevel, true);
    }
    
    /**
     * Loads the stored settings by name, then reads the highest REACTION_ID already in that
     * synthesis's tree table into algorithm.rcount. On an empty table MAX returns SQL NULL;
     * rs.getInt then yields 0, so rcount starts at 0. The table name from
     * SynthesisHandler.getTreeTableName is concatenated directly into the SQL text.
     */
    public Synthesizer(ConnectionHandler conn, String name, int uniqueLevel, boolean addRules) throws ReactionException {
        this(getConfig(conn, name, uniqueLevel, addRules));
        this.conn = conn;
        int count = 0;
        try {
            Statement stmt = conn.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery("SELECT max(REACTION_ID) FROM " + SynthesisHandler.getTreeTableName(name));
            if (rs.next()) {
                count = rs.getInt(1);
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            throw new ReactionException(e);
        }
        algorithm.rcount = count;
        algorithm.name = name;
        algorithm.mode = DBMODE;
    }
    
    /**
     * Base constructor that every other constructor reaches. A StandardizerException is wrapped in
     * ReactionException, so callers see a single exception type.
     */
    public Synthesizer(SynthesisConfiguration config) throws ReactionException {
        this.config = config;
        try {
            standardizer = config.getStandardizer();
        } catch (StandardizerException e) {
            throw new ReactionException(e);
        }
        algorithm = config.getAlgorithm();
    }
    
    public RxnMolecule getReactionMolecule(String id) throws ReactionException {
        return config.getReactionMolecule(id);
    }
    
    public Color getOriginColor(String set) throws ReactionException {
        return config.getColor(set);
    }
    
    /**
     * Returns one color per entry of codes. Code 0 means the set's own color; any other code is
     * mapped by algorithm.getSet to a set ID, whose color is used. For set "A" and codes {0, 3},
     * the result is {color(A), color(getSet(3))}.
     */
    public Color[] getOriginColors(String set, int[] codes) throws ReactionException {
        Color setcolor = config.getColor(set);
        Color[] colors = new Color[codes.length];
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            colors[i] = (code == 0) ? setcolor : config.getColor(algorithm.getSet(code));
        }
        return colors;
    }

    public Color[] getAtomSetColors() throws ReactionException {
        return config.getAtomSetColors();
    }

    /**
     * Converts each origin color to its position in the atom-set palette by a linear search over
     * the first getColorCount entries, taking the first equal color. A color with no match leaves
     * its entry at Java's default of 0, so it cannot be told apart from palette index 0.
     */
    public int[] getAtomSetIndexes(String set, int[] codes) throws ReactionException {
        Color[] palette = getAtomSetColors();
        Color[] colors = getOriginColors(set, codes);
        int[] indexes = new int[codes.length];
        int size = config.getColorCount();
        for (int i = 0; i < codes.length; i++) {
            for (int j = 0; j < size; j++) {
                if (palette[j].equals(colors[i])) {
                    indexes[i] = j;
                    break;
                }
            }
        }
        return indexes;
    }
    
    /**
     * Writes a status line only when progress display was enabled through setProgressDisplay.
     */
    private void writeProgress(String msg) {
        if (progressDisplay) {
            writeStatusLine(msg);
        }
    }
    
    /**
     * Ends the overwritten status line with a newline, so that later stderr output starts on a
     * fresh line.
     */
    private void endProgress() {
        if (progressDisplay) {
            System.err.println();
        }
    }
    
    /**
     * The flag is set both here and on the algorithm, so both import counts and synthesis-step
     * progress are shown.
     */
    public void setProgressDisplay(boolean progressDisplay) {
        this.progressDisplay = progressDisplay;
        algorithm.setProgressDisplay(progressDisplay);
    }
    
    public void setLogging(boolean log) throws IOException {
        algorithm.setLogging(log);
    }
    
    /**
     * dbmain passes -1 here when the -t option is absent.
     */
    public void setLogStatTime(long logStatTime) throws IOException {
        algorithm.setLogStatTime(logStatTime);
    }
    
    public String[] getSetIds() {
        return algorithm.getSetIds();
    }

    public void setStepCount(int count) {
        algorithm.setStepCount(count);
    }
    
    public void setPhaseCount(int count) {
        algorithm.setPhaseCount(count);
    }
    
    public void setExcludedIDs(String[] ids) {
        algorithm.setExcludedIDs(ids);
    }
    
    /**
     * Repeats step until it returns false. Each step gets its own auto-commit handling.
     */
    public void run() throws ReactionException {
        while (step()) {}
    }
    
    /**
     * In database mode, if the connection was in auto-commit mode, it is switched off for the
     * duration of one algorithm step and switched back on afterwards. Before that, the tree is
     * told the original setting. A connection already in manual-commit mode is left untouched.
     * Without a connection, only algorithm.step runs.
     */
    public boolean step() throws ReactionException {
        boolean originalAutoCommit = true;
        if (conn != null) {
            try {
                originalAutoCommit = conn.getConnection().getAutoCommit();
                algorithm.getTree().setOriginalAutoCommit(originalAutoCommit);
                if (originalAutoCommit) { 
                    conn.getConnection().setAutoCommit(false);
                }
            } catch (SQLException e) {
                throw new ReactionException(e);
            }
        }
        boolean res = algorithm.step();
        if (conn != null) {
            try {
                if (originalAutoCommit) {
                    conn.getConnection().setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new ReactionException(e);
            }
        }
        return res;
    }
    
    /**
     * Closes the algorithm first, then finishes the progress line.
     */
    public void close() throws ReactionException {
        algorithm.close();
        endProgress();
    }
    
    public void add(Molecule mol) throws ReactionException {
        add(mol, null);
    }
    
    /**
     * Pre-incrementing molCount makes the first message read "Import: 1". The sid selects the
     * graph set, and a null sid is passed through to getSet unchanged.
     */
    public void add(Molecule mol, String sid) throws ReactionException {
        writeProgress("Import: " + ++molCount);
        getGraph().getSet(sid).add(mol, standardizer);
    }
    
    public void add(File file) throws ReactionException {
        add(file, null);
    }
    
    public void add(InputStream is) throws ReactionException {
        add(is, null);
    }
    
    /**
     * Opens the file and hands the stream to the stream variant. An IOException from opening is
     * wrapped in ReactionException.
     */
    public void add(File file, String sid) throws ReactionException {
        try {
            add(new FileInputStream(file), sid);
        } catch (IOException e) {
            throw new ReactionException(e);
        }
    }
    
    /**
     * Resolves the set before reading anything, so an unknown ID fails with a ReactionException
     * that names it. Molecules are read until MolImporter.read returns null, and each one is
     * standardized by set.add. The importer is closed only after the read loop ends.
     */
    public void add(InputStream is, String sid) throws ReactionException {
        try {
            MoleculeSet set = getGraph().getSet(sid);
            if (set == null) {
                throw new ReactionException("No set exists with ID: " + sid);
            }
            MolImporter importer = new MolImporter(is);
            Molecule mol = null;
            while ((mol = importer.read()) != null) {
                writeProgress("Import: " + ++molCount);
                set.add(mol, standardizer);
            }
            importer.close();
        } catch (IOException e) {
            throw new ReactionException(e);
        }
    }
    
    /**
     * Prints a single graph set. An unknown ID raises a ReactionException instead of printing
     * nothing.
     */
    public void print(String sid, PrintStream out, String fmt, String stag) throws ReactionException {
        MoleculeSet set = getGraph().getSet(sid);
        if (set == null) {
            throw new ReactionException("No set exists with ID: " + sid);
        }
        set.print(out, fmt, stag);
    }
    
    public void print(PrintStream out, String fmt, String stag) throws ReactionException {
        getGraph().print(out, fmt, stag);
    }
    
    /**
     * Prints only the graph's result sets. mfmain calls this when -r is given with no set IDs.
     */
    public void printResult(PrintStream out, String fmt, String stag) throws ReactionException {
        getGraph().printResult(out, fmt, stag);
    }
    
    public SynthesisGraph getGraph() {
        return algorithm.getGraph();
    }
    
    /**
     * Builds, but does not open, a connection handler; callers invoke connect and close
     * themselves. Each option falls back to its connection.* key from the settings loaded in main.
     * The property table defaults to DatabaseProperties.DEFAULT_PROPERTY_TABLE when no value is
     * found.
     */
    private static ConnectionHandler getConnectionHandler(CLQ clq) throws ArgumentException {
        CLQ.Parameter driver = clq.lookup("-d", "--driver", "connection.jdbcDriver", 2, true, true);
        CLQ.Parameter url = clq.lookup("-u", "--dburl", "connection.jdbcUrl", 2, true, true);
        CLQ.Parameter login = clq.lookup("-l", "--login", "connection.login", 2, true, true);
        CLQ.Parameter pwd = clq.lookup("-p", "--password", "connection.password", 2, true, true);
        CLQ.Parameter prop = clq.lookup("-P", "--proptable", "connection.propertyTable", 2, true, true);
        ConnectionHandler conh = new ConnectionHandler();
        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        if (propTable == null) {
            propTable = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
        }
        conh.setPropertyTable(propTable);
        return conh;
    }
    
    /**
     * Fetches the settings text stored under the name and builds a database-backed configuration
     * with the given unique level. An SQLException is wrapped in ReactionException.
     */
    private static SynthesisConfiguration getConfig(ConnectionHandler conn, String name, int uniqueLevel, boolean addRules) throws ReactionException {
        try {
            SynthesisHandler sh = new SynthesisHandler(conn);
            String settings = sh.getSynthesisSettings(name);
            SynthesisConfiguration c = new SynthesisConfiguration(settings, conn, name, uniqueLevel);
            c.setAddRules(addRules);
            return c;
        } catch (SQLException e) {
            throw new ReactionException(e);
        }
    }
    
    /**
     * Exact, case-sensitive linear search over every stored synthesis name.
     */
    private static boolean exists(String name, SynthesisHandler sh) throws SQLException {
        String[] names = sh.getSynthesisNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Splits on commas, spaces, tabs, carriage returns and newlines. Runs of delimiters yield no
     * empty tokens, so "s1, p2,,s3" gives {"s1", "p2", "s3"}, and an empty string gives an empty
     * array.
     */
    private static String[] getStringArray(String list) {
        StringTokenizer st = new StringTokenizer(list, ", \t\r\n");
        String[] result = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            result[i++] = st.nextToken();
        }
        return result;
    }
    
    /**
     * Each command branch reads its mandatory arguments, opens the connection, and closes it in a
     * finally block, so the connection is released even when the command fails.
     */
    private static void dbmain(String cmd, CLQ clq) throws Exception {
        String name = null; 
        ConnectionHandler ch = null;
        if (cmd.equalsIgnoreCase("C")) {
            name = clq.lookup("-n", "--name", "", 2, true, false).getString();
            ch = getConnectionHandler(clq);
            ch.connect();
            try {
                new SynthesisHandler(ch);
                File config = new File(clq.lookup("-c", "--config", "", 2, true, false).getString());
                CLQ.Parameter pComment = clq.lookup("-m", "--comment", "", 2, false, false);
                // Without -m, the comment is an empty string.
                String comment = (pComment != null) ? pComment.getString() : "";
                create(ch, name, comment, config);
            } 
            finally {
                ch.close();
            }
        } else if (cmd.equalsIgnoreCase("D")) {
            name = clq.lookup("-n", "--name", "", 2, true, false).getString();
            ch = getConnectionHandler(clq);
            ch.connect();
            try {
                delete(ch, name);
            } 
            finally {
                ch.close();
            }
        } else if (cmd.equalsIgnoreCase("I")) {
            name = clq.lookup("-n", "--name", "", 2, true, false).getString();
            ch = getConnectionHandler(clq);
            ch.connect();
            try {
                boolean progressDisplay = (clq.lookup("-y", "--progress-display", "", 1, false, false) != null);
                // The -q flag takes no value here. Its presence maps to level 2 (total duplicate
                // filtering) and is also handed to the writer as its duplicate flag.
                boolean df = (clq.lookup("-q", "--unique-structures", "", 1, false, false) != null);
                int ul = df ? 2 : 0;
                String sid = clq.lookup("-s", "--set", "", 2, true, false).getString();
                // Takes only the standardizer from the stored configuration, built with addRules
                // false. Imported molecules are standardized the same way as in a run.
                Standardizer standardizer = getConfig(ch, name, ul, false).getStandardizer();
                SynthesisSetWriter writer = new SynthesisSetWriter(ch, name, df);
                // The set is backed by database content under set ID sid, so each add writes
                // through SynthesisSetWriter.
                MoleculeSet set = new MoleculeSet(new DbSetContent(writer, ch, name, sid), sid);
                try {
                    String input = null;
                    // Every argument not consumed as an option is treated as an input file and
                    // read in turn. The progress count restarts at 1 for each file.
                    while ((input = clq.notUsed()) != null) {
                        MolImporter importer = new MolImporter(input);
                        Molecule mol = null;
                        int count = 0;
                        while ((mol = importer.read()) != null) {
                            if (progressDisplay) {
                                writeStatusLine("Import: " + ++count);
                            }
                            set.add(mol, standardizer);
                        }
                        importer.close();
                    }
                }
                finally {
                    // Closing the set in finally releases its database content even if an import
                    // fails part way.
                    set.close();
                }
            }
            finally {
                ch.close();
            }
        } else if (cmd.equalsIgnoreCase("E")) {
            name = clq.lookup("-n", "--name", "", 2, true, false).getString();
            ch = getConnectionHandler(clq);
            ch.connect();
            try {
                CLQ.Parameter pSetTag = clq.lookup("-t", "--tag", "", 2, false, false);
                String stag = (pSetTag == null) ? null : pSetTag.getString();
                CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
                // Writes to the file named by -o, or to stdout when -o is absent.
                PrintStream out = (pOutput == null) ? System.out : new PrintStream(new FileOutputStream(pOutput.getString()));
                CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
                String fmt = (pFormat == null) ? "smiles" : pFormat.getString();
                CLQ.Parameter pSet = clq.lookup("-s", "--set", "", 2, false, false);
                // With -s, only that set is printed, read directly through DbSetContent. Without
                // -s, a full Synthesizer is built and the whole graph is printed.
                if (pSet != null) {
                    String sid = pSet.getString();
                    SynthesisSetWriter writer = new SynthesisSetWriter(ch, name);
                    MoleculeSet set = new MoleculeSet(new DbSetContent(writer, ch, name, sid), sid);
                    try {
                        set.print(out, fmt, stag);
                    }
                    finally {
                        set.close();
                    }
                } else {
                    Synthesizer synthesizer = new Synthesizer(ch, name);
                    try {
                        synthesizer.print(out, fmt, stag);
                    }
                    finally {
                        synthesizer.close();
                    }
                }
            }
            finally {
                ch.close();
            }
        } else if (cmd.equalsIgnoreCase("R")) {
            name = clq.lookup("-n", "--name", "", 2, true, false).getString();
            ch = getConnectionHandler(clq);
            ch.connect();
            try {
                boolean progressDisplay = (clq.lookup("-y", "--progress-display", "", 1, false, false) != null);
                boolean log = (clq.lookup("-g", "--logging", "", 1, false, false) != null);
                CLQ.Parameter pLogStatTime = clq.lookup("-t", "--log-stat-time", "", 2, false, false);
                // -1 is passed when -t is absent. The help text gives this value in minutes.
                long logStatTime = (pLogStatTime != null) ? pLogStatTime.getInt() : -1;
                CLQ.Parameter pUnique = clq.lookup("-q", "--unique-structures", "", 2, false, false);
                int ul = (pUnique != null) ? pUnique.getInt() : 0;
                CLQ.Parameter pStepCount = clq.lookup("-e", "--step-count", "", 2, false, false);
                // Integer.MAX_VALUE serves as "no limit" for both the step count and the phase
                // count.
                int stepCount = (pStepCount != null) ? pStepCount.getInt() : Integer.MAX_VALUE;
                CLQ.Parameter pPhaseCount = clq.lookup("-a", "--phase-count", "", 2, false, false);
                int phaseCount = (pPhaseCount != null) ? pPhaseCount.getInt() : Integer.MAX_VALUE;
                CLQ.Parameter pExclude = clq.lookup("-x", "--exclude", "", 2, false, false);
                // null when -x is absent, so no steps or phases are excluded.
                String[] excludedIDs = ((pExclude != null) ? getStringArray(pExclude.getString()) : null);
                // All options are applied before run, because run starts stepping straight away.
                Synthesizer synthesizer = new Synthesizer(ch, name, ul);
                synthesizer.setProgressDisplay(progressDisplay);
                synthesizer.setLogging(log);
                synthesizer.setLogStatTime(logStatTime);
                synthesizer.setStepCount(stepCount);
                synthesizer.setPhaseCount(phaseCount);
                synthesizer.setExcludedIDs(excludedIDs);
                try {
                    synthesizer.run();
                }
                finally {
                    synthesizer.close();
                }
            }
            finally {
                ch.close();
            }
        } else if (cmd.equalsIgnoreCase("L")) {
            ch = getConnectionHandler(clq);
            ch.connect();
            try {
                SynthesisHandler sh = new SynthesisHandler(ch);
                String[] names = sh.getSynthesisNames();
                System.out.println("Synthesis names:");
                for (int i = 0; i < names.length; i++) {
                    System.out.println(names[i]);
                }
            }
            finally {
                ch.close();
            }
        } else {
            // An unknown command is reported on stdout, and the method returns normally.
            System.out.println("Invalid command: " + cmd);
        }
    }
    
    /**
     * Shared driver for memory mode (M) and file mode (F). The two differ only in the constructor
     * used, the mandatory -n name, and the -m switch.
     */
    private static void mfmain(String cmd, CLQ clq) throws Exception {
        boolean fmode = cmd.equalsIgnoreCase("F");
        boolean progressDisplay = (clq.lookup("-y", "--progress-display", "", 1, false, false) != null);
        
        CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, true, false);
        String config = pConfig.getString();
        
        CLQ.Parameter pStepCount = clq.lookup("-e", "--step-count", "", 2, false, false);
        int stepCount = (pStepCount != null) ? pStepCount.getInt() : Integer.MAX_VALUE;
        
        CLQ.Parameter pPhaseCount = clq.lookup("-a", "--phase-count", "", 2, false, false);
        int phaseCount = (pPhaseCount != null) ? pPhaseCount.getInt() : Integer.MAX_VALUE;
        
        CLQ.Parameter pExclude = clq.lookup("-x", "--exclude", "", 2, false, false);
        String[] excludedIDs = ((pExclude != null) ? getStringArray(pExclude.getString()) : null);
        
        CLQ.Parameter pSetTag = clq.lookup("-t", "--tag", "", 2, false, false);
        String stag = (pSetTag == null) ? null : pSetTag.getString();
        
        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        // Without -f, this path uses "cxsmiles". The same format is used for file-mode set storage
        // and for the printed output.
        String format = (pFormat == null) ? "cxsmiles" : pFormat.getString();
        
        boolean output2file = true;
        Synthesizer synthesizer = null;
        
        if (fmode) {
            // Only file mode can turn output off, via -m; in memory mode output2file stays true.
            output2file = clq.lookup("-m", "--molsets-only", "", 1, false, false) == null;
            String name = clq.lookup("-n", "--name", "", 2, true, false).getString();
            synthesizer = new Synthesizer(new File(config), name, format);
        } else {
            synthesizer = new Synthesizer(new File(config));
        }
        
        synthesizer.setProgressDisplay(progressDisplay);
        synthesizer.setStepCount(stepCount);
        synthesizer.setPhaseCount(phaseCount);
        synthesizer.setExcludedIDs(excludedIDs);
        
        PrintStream out = null;
        if (output2file) {
            CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
            // Both choices wrap the target in a new buffered PrintStream. Even for stdout, out is
            // therefore never System.out itself, and the finally block closes it, which flushes
            // the buffer.
            out = (pOutput == null) ? new PrintStream(new BufferedOutputStream(System.out)) : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
        }
        
        try {
            CLQ.Parameter pMols = null;
            // Each lookup consumes one -s occurrence, and the loop runs until none remain. An
            // occurrence needs a set ID followed by at least one path, so "-s A a.sdf b.sdf"
            // imports both files into A. With fewer than two values, the method prints the syntax
            // and returns, and the finally block still runs.
            while ((pMols = clq.lookup("-s", "--set", "", 3, false, false)) != null) {
                int n = pMols.size();
                if (n < 2) {
                    System.err.println("--set syntax: --set <set ID> <filepath>.");
                    return;
                }
                String sid = pMols.getString(0);
                for (int i = 1; i < n; i++) {
                    InputStream is = new BufferedInputStream(new FileInputStream(pMols.getString(i)));
                    synthesizer.add(is, sid);
                }
            }
            
            // Values found under --input go into the default set through add(InputStream). Without
            // them, stdin is read only if the graph has an input set whose iterator's first next()
            // returns null.
            CLQ.Parameter pIn = clq.lookup("", "--input", "", false, false);
            if (pIn != null) {
                int n = pIn.size();
                for (int i = 0; i < n; i++) {
                    InputStream is = new BufferedInputStream(new FileInputStream(pIn.getString(i)));
                    synthesizer.add(is);
                }
            } else {
                MoleculeSet inputSet = synthesizer.getGraph().getInputSet();
                if (inputSet != null && inputSet.iterator().next() == null) {
                    synthesizer.add(System.in);
                }
            }
            
            // Runs every step before any output, so printed sets contain the finished synthesis.
            synthesizer.run();
            
            if (output2file) {
                // No -r prints every set. -r with no values prints only the result sets. -r with
                // IDs prints those sets in the order given.
                CLQ.Parameter pResult = clq.lookup("-r", "--result-sets", "", false, false);
                if (pResult == null) {
                    synthesizer.print(out, format, stag);
                } else {
                    int n = pResult.size();
                    if (n == 0) {
                        synthesizer.printResult(out, format, stag);
                    } else {
                        for (int i = 0; i < n; i++) {
                            String sid = pResult.getString(i);
                            synthesizer.print(sid, out, format, stag);
                        }
                    }
                }
            }
        } finally {
            // The synthesizer is closed before the output stream.
            synthesizer.close();
            if (out != null && out != System.out) {
                out.close();
            }
        }
    }
    
    /**
     * The first argument is the command letter. No arguments, or a leading -h/--help, prints the
     * general help instead.
     */
    public static void main(String[] args) throws Exception {
        if ((args.length == 0) || args[0].equals("-h") || args[0].equals("--help")) {
            System.out.println(helptext);
            return;
        }
        
        String cmd = args[0];
        // If the settings file cannot be read, props stays empty, so database options must then
        // all come from the command line.
        Properties props = new Properties();
        try {
            SettingsHandler settingsHandler = new SettingsHandler();
            props = settingsHandler.getSettings();
        } 
        catch (IOException e) {
            System.err.println("Warning: couldn't read properties file.");
        }
        
        // The command is removed, so CLQ parses only the options and input files that follow it.
        String[] args1 = new String[args.length - 1];
        System.arraycopy(args, 1, args1, 0, args.length - 1);
        CLQ clq = new CLQ(args1, props);
        // A -h anywhere after the command shows that command's own help text instead of running
        // it.
        if ((args.length == 0) || (clq.lookup("-h", "--help", "", 1, false, false) != null)) {
            System.out.println(getHelptext(cmd));
            return;
        }
        
        try {
            // Commands other than M and F, including unknown ones, go to dbmain, which reports
            // invalid commands.
            if (cmd.equalsIgnoreCase("M") || cmd.equalsIgnoreCase("F")) {
                mfmain(cmd, clq);
            } else {
                dbmain(cmd, clq);
            }
        } catch (LicenseException e) {
            System.err.println(e);
        } catch (ReactionException e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }
}
