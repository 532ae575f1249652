/*
 * Parses a command line, connects to a database and runs one operation on structure tables. run
 * walks every argument first. It fills a Properties of command-line overrides, a
 * StructureTableOptions for table creation, and instance flags for import, stereo and tautomer
 * handling. It then lays the overrides over the saved settings, opens a ConnectionHandler, creates
 * the property table if it is absent, and dispatches on the first letter of the command string.
 * Handlers report their own failures and call exit, which either ends the JVM or, after
 * mainWithoutExit, throws for non-zero codes.
 */
package beldetia.jchem;

import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Exporter;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.Importer;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.Updater;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class of JChemManager
 */
public class Command {

    /**
     * Configuration file location: the ".jchem" file in the dot directory.
     */
    final static String configFile =
            new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    /**
     * Command help string
     */
    private static String strhelp =
            (new StringBuilder())
                    .append("JChemManager ")
                    .append(VersionInfo.JCHEM_VERSION)
                    .append(", (C) 2000-2008 Example Corp.\n")
                    .append("Usage of GUI program:\n")
                    .append("        jcman\n")
                    .append("Usage of command line program:\n")
                    .append("        jcman <command> [options]\n")
                    .append("\nCommands:\n")
                    .append("c <table>                  create table in database\n")
                    .append("t                          list structure tables\n")
                    .append("t <table>                  show information on a structure table\n")
                    .append("t <table> <row>            show the specified row\n")
                    .append("a <table> < file>           import (add molecules) from a file into a table\n")
                    .append("x <table> <format>         export table to standard output.\n")
                    .append("                           format:\n")
                    .append("                               sdf   (MDL SDfile)\n")
                    .append("                               mol   (MDL Molfile)\n")
                    .append("                               rdf   (MDL RDMolfile)\n")
                    .append("                               smi   (Daylight smiles)\n")
                    .append("                               mol2  (Tripos Mol2 file)\n")
                    .append("                               inchi (IUPAC InChI file)\n")
                    .append("                               mrv   (Marvin document)\n")
                    .append("x <table> < file>           export a table into a file. (The format will be\n")
                    .append("                           determined from the extension:.sdf/.mol/.smi\n")
                    .append("                           /.rdf/.mol2/.inchi/.mrv)\n")
                    .append("x <table> < file> <field>[:<field>]\n")
                    .append("                           exports specific fields from a table into a file\n")
                    .append("d <table>                  drop (remove) a structure table\n")
                    .append("u                          updates database structure and regenerates old\n")
                    .append("                           tables if necessary (typically after upgrade)\n")
                    .append("r                          regenerate all structure tables\n")
                    .append("r <table>                  regenerate a structure table\n")
                    .append("r --ct <table>             regenerate only the Chemical Terms columns of a table\n")
                    .append("s <table>                  calculates and prints statistics for table\n")
                    .append("m <table>                  miscellaneous operations on the specified table\n")
                    .append("g <global-option>          set options affecting all tables\n")
                    .append("\nOptions (general):\n")
                    .append("-h --help                  this help message\n")
                    .append("   --driver <JDBC driver>  the JDBC driver to use\n")
                    .append("   --dburl <url>           the database URL to connect\n")
                    .append("   --proptable <table>     the name of property table\n")
                    .append("-l --login <login>         login name\n")
                    .append("-p --password <password>   password\n")
                    .append("-s --saveconf              save settings into\n")
                    .append("\"").append(configFile).append("\"\n")
                    .append("\nOptions for table creation:\n")
                    .append("   --fplength <n>          fingerprint size in bits    (default: 512)\n")
                    .append("   --bits <n>              bits to be set for patterns (default: 2)\n")
                    .append("   --bonds <n>             pattern length              (default: 6)\n")
                    .append("   --coldefs <column defs> column definitions. If not empty, then syntax is\n")
                    .append("                               \", name1 type1, name2 type2, ...\"\n")
                    .append("                           see doc of CREATE TABLE on how to define columns\n")
                    .append("   --stconfig < file>       standardizer configuration. If not given, default\n")
                    .append("                           standardization is used.\n")
                    .append("   --relative              only treats as absolute stereo if chiral flag set.\n")
                    .append("   --ctcolcfg <cols-exprs> a semicolon separated list of pairs of\n")
                    .append("                           column names and Chemical Terms expressions.\n")
                    .append("                           Each pair specifies that the values of the given\n")
                    .append("                           column should be automatically calculated using\n")
                    .append("                           the given Chemical Terms expression.\n")
                    .append("                           In each pair, the column name and the\n")
                    .append("                           Chemical Terms expression is separated with\n")
                    .append("                           an equal sign ('=').\n")
                    .append("   --t:<type>              the type of the structure table\n")
                    .append("          --t:molecules    Specific structures, like single molecules,\n")
                    .append("                           mixtures, salts, polymers\n")
                    .append("          --t:any          All types of structures are allowed, but no\n")
                    .append("                           structure type-specific searching\n")
                    .append("          --t:reactions    single step reactions\n")
                    .append("          --t:markush      for the storage of Markush structures (this table type\n")
                    .append("                           is not allowed for Ms Access dbms).\n")
                    .append("          --t:query        query structures\n")
                    .append("   --tds:[y/n]             specify \"y\" to consider tautomers during duplicate\n")
                    .append("                           search (default is \"n\")\n")
                    .append("\nOption for regeneration :\n")
                    .append("   --stconfig < file>       standardizer configuration. If not given, there is\n")
                    .append("                           no change in the standardizer configuration.\n")
                    .append("                           Specify \"reset_to_default\" to change to default\n")
                    .append("                           standardization.\n")
                    .append("   --tds:[y/n]             specify \"y\"to consider tautomers during duplicate\n")
                    .append("                           search (default is \"n\")\n")
                    .append("\nOptions for import:\n")
                    .append("   --connect <connections> non-default SDFile and table field connections\n")
                    .append("                           (identical field names paired otherwise)\n")
                    .append("   --skip <n>              skip the first n molecules in SD file\n")
                    .append("   --records <n>           check only the first n records for field names\n")
                    .append("   --nodup                 does not import molecules already in database\n")
                    .append("   --noempty               does not import empty molecules\n")
                    .append("   --setchiralflag         sets chiral flag for MDL file formats.\n")
                    .append("   --diff                  does not import ANY molecules, only output\n")
                    .append("   --duplicates            write duplicate molecules to output\n")
                    .append("   --nonduplicates         write non-duplicate molecules to output\n")
                    .append("   --output                redirects output to a file (otherwise stdout)\n")
                    .append("\nOptions for export:\n")
                    .append("   --where <condition>     where clause. Example: --where \"cd_id<1000\"\n")
                    .append("\nOptions for miscellaneous table management operations (command 'm'):\n")
                    .append("   --add-ctcolcfg <opt>    adds Chemical Terms expressions to existing user-\n")
                    .append("                           defined columns. <opt> has the same format as the\n")
                    .append("                           argument to the --ctcolcfg parameter of the 'c'\n")
                    .append("                           (create table) command. The columns specified\n")
                    .append("                           must have no Chemical Terms expression\n")
                    .append("                           assigned to them.\n")
                    .append("   --set-ctcolcfg <opt>    sets Chemical Terms expressions to existing user-\n")
                    .append("                           defined columns. <opt> has the same format as the\n")
                    .append("                           argument to the --ctcolcfg parameter of the 'c'\n")
                    .append("                           (create table) command. The columns specified may\n")
                    .append("                           have Chemical Terms expressions already assigned\n")
                    .append("                           to them.\n")
                    .append("   --del-ctcolcfg <opt>    removes the assignment of Chemical Terms expressions\n")
                    .append("                           from existing user-defined columns. <opt> is\n")
                    .append("                           a semi-colon-separated list of column names.\n")
                    .append("\nExamples:\n")
                    .append("$ jcman c strdata --coldefs \", name CHAR(200), stock INTEGER\"\\\n")
                    .append("   --fplength 16 -l joe --driver org.gjt.mm.mysql.Driver\\\n")
                    .append("   --dburl jdbc:mysql://localhost/mydb -s\n")
                    .append("$ jcman c ctcols --coldefs \", logp numeric(18,9), rotbl_bnd_cnt numeric(1,0)\"\\\n")
                    .append("   --ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n")
                    .append("...\n")
                    .append("$ jcman a str3d str3d.sdf.gz\n")
                    .append("$ jcman a str3d str3d.sdf.gz --connect \"MOLNAME=NAME;PH=PH_VAL\"\n")
                    .append("$ jcman t\n")
                    .append("    Table name              Rows\n")
                    .append("  1 str3d                 198556\n")
                    .append("  2 testdata                4260\n")
                    .append("$ jcman t ncidata\n")
                    .append("    Column name     Type name\n")
                    .append("  1 cd_id           LONG\n")
                    .append("  2 cd_structure    BLOB\n")
                    .append("...\n")
                    .append(" 18 cd_fp16         LONG\n")
                    .append("$ jcman m strtable --add-ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n")
                    .append("\n")
                    .append("See http://docs.example/jchem/doc/admin/index.html for more information.").toString();

    /**
     * Program exits normally
     */
    private static boolean isExitAllowed = true;

    /**
     * Return true if we include mols in database twice
     */
    private boolean duplicatesAllowed = true;

    /**
     * Return true if we include empty mols in database
     */
    private boolean emptyAllowed = true;

    /**
     * Return true if chiral flag should be set for MDL file formats
     */
    private boolean setChiralFlag = false;

    /**
     * Whether or not to treat structures as using absolute or relative
     * stereochemistry.
     */
    private boolean absoluteStereo = true;

    /**
     * Whether tautomer duplicate checking should be enabled.
     */
    private Boolean tautomerFiltering = null;

    /**
     * Main program
     *
     * @param args this contains all arguments entered after
     *             "java beldetia.jchem.Command"
     */
    public static void main(String args[]) {
        // A fresh instance per call means the import, stereo and tautomer flags start from their
        // field defaults every time, even when main runs repeatedly in one JVM.
        Command cmd = new Command();
        cmd.run(args);
    }

    /**
     * This method can be used to run Command.main and prevent exit.
     *
     * @param args this contains all arguments entered after
     *             "java beldetia.jchem.Command"
     */
    public static void mainWithoutExit(String[] args) {
        // The flag is static, and nothing in this class sets it back to true. Once this method has
        // run, every later call to main in the same JVM also reports errors by throwing instead of
        // exiting.
        isExitAllowed = false;
        main(args);
    }

    /**
     * If exit is allowed it invokes System.exit, otherwise it throws a
     * RuntimeException for a non-zero exit code.
     *
     * @param exitCode the exit code
     */
    protected static void exit(int exitCode) {
        // When exiting is allowed, the JVM stops here for any code. Otherwise a non-zero code
        // becomes a RuntimeException carrying the code. A zero code simply returns, so the caller
        // keeps running past the call site.
        if (isExitAllowed) {
            System.exit(exitCode);
        }
        else {
            if (exitCode != 0) {
                throw new RuntimeException("jcsearch exit:" + exitCode);
            }
        }
    }

    /**
     * Main program
     *
     * @param args this contains all arguments entered after
     *             "java beldetia.jchem.Command"
     */
    public void run(final String[] args) {
        String s, ss;
        String command = null;
        // A row of -1 means no row was requested. Dispatch shows a single row only when the 't'
        // command supplied a non-negative number.
        int row = -1;
        // The number of leading structures to skip during import, set by --skip. Import skips only
        // when the value is positive.
        int offset = 0;
        boolean saveprops = false;
        s = null;
        // Replaced wholesale by the saved settings once parsing is done. The command-line
        // overrides are then copied into it.
        Properties props = new Properties();
        // Collects only what this command line says, under dotted keys. Most values are strings,
        // but --add-ctcolcfg and --set-ctcolcfg store a parsed Map under "ctcolcfg". That is why
        // the merge and the 'm' handler use get rather than getProperty.
        Properties cmd = new Properties();

        // Fingerprint fields left at zero here are later filled with per-table-type defaults by
        // createTable, so the order of --t and --fplength on the command line does not matter.
        StructureTableOptions options = new StructureTableOptions();
        // An empty string is handed on as the extra column definitions when no --coldefs is given.
        String coldefs = "";
        // A null value means no standardizer file. Creation then stores no custom configuration,
        // and regeneration leaves the table's standardization unchanged.
        String stconfig = null;

        // With no arguments the help text goes to standard error and the exit code is 0.
        if (args.length == 0) {
            System.err.println(strhelp);
            exit(0);
        }

        try {
            // Options that take a value advance i themselves, so one pass of this loop can consume
            // two arguments. For example, "-l joe" is read in a single iteration.
            for (int i = 0; i < args.length; i++) {
                s = args[i];
                // Exact-match options without a value are tested before the generic "--" branch.
                // That branch would otherwise treat the next argument as their value and swallow
                // it.
                if (s.equals("--help")) {
                    System.err.println(strhelp);
                    exit(0);
                }
                else if (s.equals("--saveconf") || s.equals("-s")) {
                    saveprops = true;
                }
                else if (s.equals("--nodup")) {
                    duplicatesAllowed = false;
                }
                else if (s.equals("--noempty")) {
                    emptyAllowed = false;
                }
                else if (s.equals("--diff")) {
                    // These import switches are stored as "true", but importFromFile tests only
                    // whether the key is present.
                    cmd.put("import.diff", "true");
                }
                else if (s.equals("--duplicates")) {
                    cmd.put("import.matching", "true");
                }
                else if (s.equals("--nonduplicates")) {
                    cmd.put("import.nonmatching", "true");
                }
                else if (s.equals("--relative")) {
                    absoluteStereo = false;
                }
                else if (s.equals("--setchiralflag")) {
                    setChiralFlag = true;
                }
                else if (s.equals("--get-commit-interval")) {
                    // The 'g' command reads this name. It is overwritten by --set-commit-interval
                    // if that option comes later, so the last of the two wins.
                    cmd.put("option.name", "get.commit.interval");
                }
                else if (s.startsWith("--")) {
                    // '=' is searched before ':'. So "--ctcolcfg=logp=logp()" splits at its first
                    // '=' and leaves ss="logp=logp()" for the column parser.
                    int j = s.indexOf('=');
                    if (j == -1) {
                        j = s.indexOf(':');
                    }
                    if (j > 0) {
                        ss = s.substring(j + 1);
                        s = s.substring(0, j);
                    }
                    else {
                        // With no following argument, ++i runs past the array end. The resulting
                        // ArrayIndexOutOfBoundsException is reported below as a missing argument
                        // for s.
                        ss = args[++i];
                    }
                    if (s.equals("--dburl")) {
                        cmd.put("connection.jdbcUrl", ss);
                    }
                    else if (s.equals("--driver")) {
                        cmd.put("connection.jdbcDriver", ss);
                    }
                    else if (s.equals("--login")) {
                        cmd.put("connection.login", ss);
                    }
                    else if (s.equals("--password")) {
                        cmd.put("connection.password", ss);
                    }
                    else if (s.equals("--proptable")) {
                        cmd.put("connection.propertyTable", ss);
                    }
                    else if (s.equals("--connect")) {
                        cmd.put("import.connections", ss);
                    }
                    else if (s.equals("--where")) {
                        cmd.put("where.clause", ss);
                    }
                    else if (s.equals("--skip")) {
                        // A non-numeric value throws NumberFormatException. By then s holds only
                        // the option name, so the message below names "--skip" without its value.
                        offset = Integer.parseInt(ss);
                    }
                    else if (s.equals("--records")) {
                        cmd.put("import.numberOfRecords", ss);
                    }
                    else if (s.equals("--output")) {
                        cmd.put("import.output", ss);
                    }
                    else if (s.equals("--ct")) {
                        cmd.put("regeneration.ct", ss);
                    }
                    else if (s.equals("--fplength")) {
                        // The length is given in bits but stored as a count of 32-bit ints. For
                        // example, 512 becomes 16. A value such as 500 throws
                        // IllegalArgumentException, which neither catch clause below handles, so
                        // it leaves run.
                        int l = Integer.parseInt(ss);
                        if (l % 32 != 0) {
                            throw new IllegalArgumentException("Error: " +
                                    "fingerprint length must be dividable by 32.");
                        }
                        l /= 32;
                        options.fp_numberOfInts = l;
                    }
                    else if (s.equals("--bits")) {
                        options.fp_numberOfOnes = Integer.parseInt(ss);
                    }
                    else if (s.equals("--bonds")) {
                        options.fp_numberOfEdges = Integer.parseInt(ss);
                    }
                    else if (s.equals("--coldefs")) {
                        coldefs = ss;
                    }
                    else if (s.equals("--stconfig")) {
                        stconfig = ss;
                    }
                    else if (s.equals("--ctcolcfg")) {
                        // The column configuration is parsed immediately. A malformed pair
                        // therefore stops the program during argument parsing, before any
                        // connection is made.
                        options.chemTermColsConfig = parseChemTermColsCfg(ss);
                    }
                    else if (s.equals("--t")) {
                        final String typeString = ss;
                        if (typeString.equalsIgnoreCase("any")) {
                            options.tableType = TableTypeConstants.TABLE_TYPE_ANY_STRUCTURES;
                        }
                        else if (typeString.equalsIgnoreCase("molecules")) {
                            options.tableType = TableTypeConstants.TABLE_TYPE_MOLECULES;
                        }
                        else if (typeString.equalsIgnoreCase("markush")) {
                            options.tableType = TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES;
                        }
                        else if (typeString.equalsIgnoreCase("reactions")) {
                            options.tableType = TableTypeConstants.TABLE_TYPE_REACTIONS;
                        }
                        else if (typeString.equalsIgnoreCase("query")) {
                            options.tableType = TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES;
                        }
                        else {
                            System.err.println("Unknown table type: \"" + typeString + "\"");
                            exit(1);
                        }
                    }
                    else if (s.equalsIgnoreCase("--tdf") || s.equalsIgnoreCase("--tds")) {
                        if (ss.equalsIgnoreCase("y")) {
                            tautomerFiltering = Boolean.TRUE;
                        }
                        else if (ss.equalsIgnoreCase("n")) {
                            tautomerFiltering = Boolean.FALSE;
                        }
                        else {
                            System.err.println("Unknown option for tautomer duplicate search: \"" + ss + "\"");
                            exit(1);
                        }
                    }
                    else if (s.equals("--add-ctcolcfg")) {
                        // add and set store a parsed Map, while del stores the raw semicolon list.
                        // manageChemTermColsCfg casts "ctcolcfg" according to "ctcolcfg.op".
                        // Because they share keys, the last of these three options on the line
                        // wins.
                        cmd.put("ctcolcfg.op", "add");
                        cmd.put("ctcolcfg", parseChemTermColsCfg(ss));
                    }
                    else if (s.equals("--set-ctcolcfg")) {
                        cmd.put("ctcolcfg.op", "set");
                        cmd.put("ctcolcfg", parseChemTermColsCfg(ss));
                    }
                    else if (s.equals("--del-ctcolcfg")) {
                        cmd.put("ctcolcfg.op", "del");
                        cmd.put("ctcolcfg", ss);
                    }
                    else if (s.equals("--set-commit-interval")) {
                        // The setting is recorded together with its value, so globalOptions never
                        // sees set.commit.interval without commit.interval.value from this path.
                        cmd.put("option.name", "set.commit.interval");
                        cmd.put("commit.interval.value", ss);
                    }
                    else {
                        System.err.println("unknown option " + s);
                        exit(1);
                    }
                }
                else {
                    // Arguments without "--" are read one character at a time. A leading '-' at
                    // position 0 is skipped, so "-l joe" and a bare "l joe" act alike. A cluster
                    // such as "-lp joe secret" consumes the login and then the password, in that
                    // order.
                    for (int j = 0; j < s.length(); j++) {
                        switch (s.charAt(j)) {
                            case 'h':
                                // Here the help text goes to standard output, unlike the --help
                                // and no-argument paths, which write to standard error.
                                System.out.println(strhelp);
                                exit(0);
                                break;

                            case 'l':
                                cmd.put("connection.login", args[++i]);
                                break;

                            case 'p':
                                cmd.put("connection.password", args[++i]);
                                break;

                            // 'g' takes no argument of its own. The option to act on comes from
                            // --set-commit-interval or --get-commit-interval.
                            case 'g':
                                if (command == null) {
                                    command = "g";
                                }
                                break;

                            // Only the first command letter is honoured. A later command letter is
                            // ignored by the null check and consumes nothing.
                            case 'c':
                                if (command == null) {
                                    command = "c";
                                    options.name = args[++i];
                                }
                                break;

                            // The table name and row number are optional and are taken only when
                            // the next argument does not start with '-'. For example, "t str3d 5"
                            // yields command "t str3d" and row 5, while "t -l joe" leaves command
                            // "t" and lists tables.
                            case 't':
                                if (command == null) {
                                    command = "t";
                                    if ((i + 1) < args.length) {
                                        ss = args[i + 1];
                                        if (ss.charAt(0) != '-') {
                                            // The table name travels inside the command string
                                            // after "t ". Dispatch later recovers it with
                                            // substring(2).
                                            command = "t ".concat(ss);
                                            i++;
                                            if ((i + 1) < args.length) {
                                                ss = args[i + 1];
                                                if (ss.charAt(0) != '-') {
                                                    row = Integer.parseInt(ss);
                                                    i++;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                            // Both the table name and the file name are mandatory and are consumed
                            // in that order.
                            case 'a':
                                if (command == null) {
                                    command = "a";
                                    cmd.put("import.selectedTable", args[++i]);
                                    cmd.put("import.fileName", args[++i]);
                                }
                                break;

                            // Without a table name, the 's' command is accepted but dispatch then
                            // does nothing for it.
                            case 's':
                                if (command == null) {
                                    command = "s";
                                    if ((i + 1) < args.length) {
                                        ss = args[i + 1];
                                        if (ss.charAt(0) != '-') {
                                            command = "s ".concat(ss);
                                            i++;
                                        }
                                    }
                                }
                                break;

                            // The second argument is either a path or a bare format word;
                            // exportToFile tells them apart. An optional third argument lists
                            // fields separated by ':', which are stored space-separated. For
                            // example, "cd_id:name" becomes "cd_id name".
                            case 'x':
                                if (command == null) {
                                    command = "x";
                                    cmd.put("export.selectedTable", args[++i]);
                                    cmd.put("export.fileName", args[++i]);
                                    if (args.length > ++i) {
                                        final String fields = args[i];
                                        // A following "--" option is not a field list. Stepping i
                                        // back and continuing the character loop, which ends since
                                        // "x" has one letter, lets the outer loop process that
                                        // option normally.
                                        if (fields.startsWith("--")) {
                                            --i;
                                            continue;
                                        }
                                        ss = fields.replace(':', ' ');
                                        cmd.put("export.selectedFields", ss);
                                    }
                                }
                                break;

                            case 'd':
                                if (command == null) {
                                    command = "d";
                                    cmd.put("delete.selectedTable", args[++i]);
                                }
                                break;

                            case 'u':
                                if (command == null) {
                                    command = "u";
                                }
                                break;

                            // "r --ct tbl" leaves command "r" here, because "--ct" starts with
                            // '-'. The generic branch then stores tbl under "regeneration.ct".
                            case 'r':
                                if (command == null) {
                                    command = "r";
                                    if ((i + 1) < args.length) {
                                        ss = args[i + 1];
                                        if (ss.charAt(0) != '-') {
                                            command = "r ".concat(ss);
                                            i++;
                                        }
                                    }
                                }
                                break;

                            // The table name is mandatory. Whether a --add, --set or --del column
                            // option was given is checked only later, in manageTable.
                            case 'm':
                                if (command == null) {
                                    command = "m";
                                    cmd.put("manage.table", args[++i]);
                                }
                                break;

                            // Any character other than a leading '-' at position 0 is rejected.
                            // This includes stray letters in a word such as a table name given
                            // where no command consumes one.
                            default:
                                if (s.charAt(0) != '-' || j != 0) {
                                    System.err.println("unknown option " +
                                            s.charAt(j));
                                    exit(1);
                                }
                                break;
                        }
                    }
                }
            }
        }
        catch (NumberFormatException exc) {
            System.err.println("Argument for option " + s + " must be integer");
            exit(1);
        }
        catch (ArrayIndexOutOfBoundsException exc) {
            System.err.println("Argument missing for option " + s);
            exit(1);
        }

        if (command == null) {
            System.err.println("Command required: c, t, a, x, d, r, u");
            exit(1);
        }

        // A failure to read the saved settings exits with code 1 and prints no message.
        SettingsHandler settingsHandler = null;
        try {
            settingsHandler = new SettingsHandler();
            props = settingsHandler.getSettings();
        }
        catch (IOException exc) {
            exit(1);
        }
        // Each override replaces any saved value with the same key. Values are copied with get, so
        // Map values survive the merge.
        Enumeration e = cmd.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            props.remove(key);
            props.put(key, cmd.get(key));
        }
        // save is called only after the command-line values have been merged into the properties
        // returned by getSettings.
        if (saveprops) {
            try {
                settingsHandler.save();
            }
            catch (IOException exc) {
                exit(1);
            }
        }

        // If the merged settings lack the values needed to connect, the program exits before any
        // connection is attempted.
        ConnectionHandler conh = new ConnectionHandler();
        if (!conh.loadValuesFromProperties(props)) {
            System.err.println("More properties needed to make the connection.");
            exit(1);
        }
        try {
            conh.connect();
            // The property table is created on first use, so the first command run against an
            // empty database also sets it up and prints a notice about access rights.
            if (!DatabaseProperties.propertyTableExists(conh)) {
                DatabaseProperties.createPropertyTable(conh);
                System.out.println("Table " + conh.getPropertyTable() +
                        " has been created.\n" +
                        "It will store information on tables containing " +
                        "structures.\n" +
                        "If necessary, please grant read/write access rights " +
                        "on this table to users.\n");
            }
        }
        catch (Exception exc) {
            System.err.println("Cannot connect:");
            exc.printStackTrace();
            exit(1);
        }

        // Only the first character selects the handler. For 'r', 's' and 't', the table name, if
        // any, starts at index 2, after the letter and a space.
        switch (command.charAt(0)) {
            case 'a':
                importFromFile(conh, props, offset);
                break;

            case 'c':
                createTable(conh, options, coldefs, stconfig);
                break;

            case 'd':
                deleteTable(conh, props);
                break;

            case 'g':
                globalOptions(conh, cmd);
                break;

            case 'm':
                manageTable(conh, cmd);
                break;

            case 'r':
                // --ct takes precedence: regenerating Chemical Terms columns ignores any table
                // named after 'r' and any --stconfig.
                if (cmd.get("regeneration.ct") != null) {
                    regenerateCTColumns(conh,
                            cmd.get("regeneration.ct").toString());
                    break;
                }
                // A bare "r" regenerates every registered structure table with the same stconfig.
                if (command.length() > 2) {
                    final String tableName = command.substring(2);
                    regenerateTable(conh, tableName, stconfig);
                }
                else {
                    regenerateTables(conh, stconfig);
                }
                break;

            case 's':
                if (command.length() > 2) {
                    final String tableName = command.substring(2);
                    printTableStatistics(conh, tableName);
                }
                break;

            case 't':
                if (command.length() > 2) {
                    final String tableName = command.substring(2);
                    // A non-negative row selects a single-row view. Otherwise the table's metadata
                    // is shown.
                    if (row >= 0) {
                        viewRow(conh, tableName, row);
                    }
                    else {
                        viewTable(conh, props, tableName);
                    }
                }
                else {
                    listTables(conh);
                }
                break;

            case 'u':
                updateTables(conh);
                break;

            case 'x':
                exportToFile(conh, props);
                break;
        }
        // A failure while closing is ignored. Handlers that fail call exit, so this point is
        // reached only when the handler returned normally.
        try {
            conh.close();
        }
        catch (SQLException e1) {
        }
    }

    /**
     * Parses a string assumed to be in a format understood by the
     * <code>--ctcolcfg</code> command line option and maps a list of
     * column names to Chemical Terms expressions.
     *
     * @param ctColCfgString the string to parse
     * @return a map of column names (keys) and Chemical Terms expressions (value)
     */
    private static Map parseChemTermColsCfg(String ctColCfgString) {
        // Splits on ';' and then on the first '=' of each pair. The column name is upper-cased and
        // the expression is kept verbatim. For example, "logp=logp();rotbl=rotatableBondCount()>4"
        // yields {LOGP: "logp()", ROTBL: "rotatableBondCount()>4"}. Empty pieces between
        // separators are skipped, and a repeated column keeps its last expression.
        Map map = new HashMap();
        StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
        while (tokenizer.hasMoreTokens()) {
            final String ss = tokenizer.nextToken();
            final int eqsPos = ss.indexOf('=');
            // exit(1) either stops the JVM or throws, so the substring call below never runs with
            // -1.
            if (eqsPos == -1) {
                System.err.println("Invalid format for --ctcolcfg: " + ss);
                exit(1);
            }
            // delChemTermColCfg upper-cases names the same way, so the add, set and delete paths
            // all use one spelling of column names.
            map.put(ss.substring(0, eqsPos).toUpperCase(),
                    ss.substring(eqsPos + 1));
        }
        return map;
    }

    /**
     * Updates database structure, as well as regenerates old tables if
     * necessary.
     */
    private void updateTables(ConnectionHandler conh) {
        // Updater hands out one pending update at a time until it returns null. Each update is
        // shown to the user, and answering No abandons that update and every remaining one.
        try {
            Updater ud = new Updater(conh);

            Updater.UpdateInfo ui = null;
            while ((ui = ud.getNextUpdateInfo()) != null) {
                if (displayMessage(ui)) {
                    if (ui.isRegeneration) {
                        // Regeneration steps reuse the array overload, which passes a null
                        // stconfig, so the listed tables keep their current standardization.
                        regenerateTables(conh, ui.entityList);
                    }
                    else {
                        System.out.println("\n" + ui.processingMessage + "\n");
                        // performCurrentUpdate applies the step most recently returned by
                        // getNextUpdateInfo. That is why it is called inside the loop, right after
                        // that step was approved.
                        String message = ud.performCurrentUpdate();
                        System.out.println(message);
                    }
                }
                else {
                    return;
                }
            }
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prompts until the user answers Y/YES or N/NO in any case and returns true for yes. L/LIST
     * prints the entity names and asks again. Any other input also re-prompts. The list choice is
     * offered only when the step has an entity list.
     */
    private static boolean displayMessage(Updater.UpdateInfo ui) throws IOException {
        System.out.println("\n\n\n");
        System.out.println(ui.message);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean perform = false;
        String line;
        final String[] objects = ui.entityList;
        while (true) {
            // prompting the user for choice
            if (objects != null) {
                System.out.print("Perform operation  ([Y]es / [N]o / [L]ist objects) ? : ");
            }
            else {
                System.out.print("Perform operation  ([Y]es / [N]o) ? : ");
            }
            line = in.readLine();
            line = line.toUpperCase();
            if (line.equals("Y") || line.equals("YES")) {
                perform = true;
                break;
            }
            else if (line.equals("N") || line.equals("NO")) {
                perform = false;
                break;
            }
            else if (line.equals("L") || line.equals("LIST")) {
                if (objects != null) {
                    listTables(objects);
                }
            }
        }
        return perform;
    }

    /**
     * Prints the array values to the console.
     *
     * @param oldTables object list
     * @throws IOException
     */
    private static void listTables(String[] oldTables) throws IOException {
        // Pauses every 20 names, just before printing the 20th, 40th and so on. For example, 45
        // names cause two pauses.
        System.out.println("\n");
        for (int x = 0; x < oldTables.length; x++) {
            if (x % 20 == 19) {
                System.out.print("Press [enter] to continue ...");
                BufferedReader in = new BufferedReader(new
                        InputStreamReader(System.in));
                in.readLine();
            }
            System.out.println(oldTables[x]);
        }
        System.out.println("\n");
    }

    /**
     * A null file name yields null, which callers read as no custom configuration. Otherwise the
     * whole file is returned, with each line ending in "\n", so an empty file gives "" rather than
     * null. A read error is reported and rethrown for the caller to handle.
     */
    private static String getStandardizerConfig(String configFileName)
            throws IOException {
        String standardizerConfig = null;
        if (configFileName != null) {
            File configFile = new File(configFileName);
            try {
                BufferedReader br = new BufferedReader(new FileReader(configFile));
                standardizerConfig = "";
                String line = null;

                while ((line = br.readLine()) != null) {
                    standardizerConfig += (line + "\n");
                }
                br.close();
            }
            catch (IOException e) {
                System.err.println("Error while reading custom standardizer configuration from file.");
                throw e;
            }
        }
        return standardizerConfig;
    }

    /**
     * Creates structure table and loads molecules if necessary.
     */
    private void createTable(ConnectionHandler conh, StructureTableOptions options,
                             String coldefs, String stconfig) {

        // A zero in any fingerprint field means the user gave no value. The default is then taken
        // from arrays indexed by tableType, so the table type must already be set, as parsing
        // does. An explicit --bits 0 is likewise replaced by the default.
        if (options.fp_numberOfOnes == 0) {
            options.fp_numberOfOnes =
                    UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[options.tableType];
        }
        if (options.fp_numberOfEdges == 0) {
            options.fp_numberOfEdges =
                    UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[options.tableType];
        }
        if (options.fp_numberOfInts == 0) {
            options.fp_numberOfInts =
                    UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[options.tableType];
        }
        try {
            options.standardizerConfig = getStandardizerConfig(stconfig);
            options.absoluteStereo = absoluteStereo;
            // Without --tds, new tables get tautomer duplicate checking off.
            options.tautomerDuplicateChecking = (tautomerFiltering == null)
                    ? false : tautomerFiltering.booleanValue();
            options.extraColumnDefinitions = coldefs;
            UpdateHandler.createStructureTable(conh, options);
        }
        catch (Exception e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints out list of structure tables.
     */
    private static void listTables(ConnectionHandler conh) {
        // Prints a header, then one line per registered table with its index, name and current row
        // count. Each count is a separate query through DBUtil. If no tables are registered, a
        // message is printed instead of a header.
        try {
            Enumeration e = (new DatabaseProperties(conh)).getStructureTableNames().
                    elements();
            if (e.hasMoreElements()) {
                String tableName;
                print("", 3);
                System.out.print(" ");
                print("Table name", 45);
                System.out.print(" ");
                print("      Rows", 10);
                System.out.println();
                for (int i = 0; e.hasMoreElements(); i++) {
                    tableName = (String) e.nextElement();
                    print(i + 1, 3);
                    System.out.print(" ");
                    print(tableName, 45);
                    System.out.print(" ");
                    int rowCount = DBUtil.getRowCount(conh.getConnection(),
                            tableName);
                    print(rowCount, 10);
                    System.out.println("");
                }
            }
            else {
                System.out.println("There are no structure tables in the " +
                        "database.");
            }
        }
        catch (SQLException exc) {
            System.err.println("Cannot get table information:");
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints out information on specific structure table.
     */
    private static void viewTable(ConnectionHandler conh,
                                  Properties props, String tableName) {
        try {
            String standardizerConfig = null;
            // The name is resolved to its schema-qualified form first, and all later lookups use
            // that form.
            tableName = TableInfo.getTableNameWithSchema(conh.getConnection(),
                    tableName);

            DatabaseProperties dbProp = new DatabaseProperties(conh);
            int tableType = dbProp.getTableType(tableName);
            // The stored table type is an int used directly as an index into the array of type
            // names.
            String tableTypeString = UpdateHandler.TABLE_TYPE_NAMES[tableType];
            System.out.println("\nTable type: " + tableTypeString + "\n");

            String tautomerString =
                    dbProp.isTautomerDuplicateFilteringEnabled(tableName) ?
                            "Yes" : "No";
            System.out.println("Uses tautomers for duplicate search: " +
                    tautomerString + "\n");

            TableInfo tableFields = TableInfo.getTableInfo(conh, props, tableName);

            // print all fingerprint params
            int numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName,
                    false);
            int numberOfOnes = FingerprintHandler.getNumberOfOnes(conh, tableName,
                    false);
            int numberOfEdges =
                    FingerprintHandler.getNumberOfEdges(conh, tableName, false);
            // print out fp lengthes
            System.out.println("Fingerprint settings:\n");
            System.out.println("\tLength (bits): " + numberOfBits + "\n\t" +
                    "Pattern length: " + numberOfEdges + "\n\t" +
                    "Bits per pattern: " + numberOfOnes);
            // A null configuration means the table was created or last regenerated without a
            // custom standardizer file.
            standardizerConfig = TableInfo.getStandardizerConfig(conh, tableName);
            if (standardizerConfig != null) {
                System.out.println("\nCustom standardization configuration:" +
                        "\n----------------------------------------\n" +
                        standardizerConfig + "\n" +
                        "----------------------------------------\n");
            }
            else {
                System.out.println("\nTable uses default standardization.\n");
            }
            // Column names and type names are cut or padded to 15 characters, so longer names
            // appear truncated.
            Enumeration e = tableFields.elements();

            String name, tname;
            print("", 3);
            System.out.print(" ");
            print("Column name", 15);
            System.out.print(" ");
            print("Type name", 15);
            System.out.println();
            for (int i = 1; e.hasMoreElements(); i++) {
                FieldInfo fi = (FieldInfo) e.nextElement();
                name = fi.getName();
                tname = fi.getTypeName();
                print(i, 3);
                System.out.print(" ");
                print(name, 15);
                System.out.print(" ");
                print(tname, 15);
                System.out.println();
            }
        }
        catch (Exception exc) {
            System.err.println("Cannot get field information.");
            exc.getMessage();
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints out information on the given row of a table.
     *
     * @param tableName the name of the table
     * @param row       row number
     */
    private static void viewRow(ConnectionHandler conh, String tableName,
                                int row) {
        try {
            // The row number is a zero-based offset, so row 0 shows the first row. The LIMIT
            // offset,count form is passed to the database exactly as written.
            String ss = "SELECT * FROM " + tableName + " LIMIT " + row + ", 1";
            Statement st = conh.getConnection().createStatement();
            ResultSet rs = st.executeQuery(ss);
            rs.next();
            ResultSetMetaData rsmd = rs.getMetaData();
            int cols = rsmd.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                String name = rsmd.getColumnName(i);
                System.out.print("--------------------");
                print(i, 3);
                System.out.print(" ");
                print(name, 15);
                System.out.println(" --------------------");
                // Each column is printed under a numbered header. A SQL NULL prints only the
                // header, with no value line.
                ss = rs.getString(i);
                if (ss != null) {
                    System.out.println(ss);
                }
            }
        }
        catch (SQLException exc) {
            System.err.println("Cannot get row information:");
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints out i with w character width. Right justified.
     */
    private static void print(int i, int w) {
        // Pads on the left with 32 spaces and keeps the last w characters. For example, 7 with w=3
        // prints "  7". A number wider than w keeps only its trailing digits.
        String s = "                                " + i;
        System.out.print(s.substring(s.length() - w));
    }

    /**
     * Prints out s with w character width. Left justified.
     */
    private static void print(String s, int w) {
        // A null value prints as "-". The text is padded with a long run of spaces and cut to
        // exactly w characters, so longer text is truncated. For example, "Table name" with w=45
        // prints the name followed by 35 spaces.
        if (s == null) {
            s = "-";
        }
        s = s.concat("                                                    " +
                "                                         ");
        System.out.print(s.substring(0, w));
    }

    /**
     * Imports molecules from a file into a selected table.
     */
    private void importFromFile(ConnectionHandler conh, Properties props,
                                int offset) {
        // All import parameters come from the merged properties rather than directly from the
        // argument loop. Presence alone switches on diff, matching and non-matching output.
        String fname = (String) props.get("import.fileName");
        String tname = (String) props.get("import.selectedTable");
        String connections = (String) props.get("import.connections");
        boolean diffMode = props.get("import.diff") != null;
        String output = (String) props.get("import.output");
        final boolean exportMatching = props.get("import.matching") != null;
        final boolean exportNonMatching = props.get("import.nonmatching") != null;
        try {
            int nl = 0;
            // A non-numeric --records value is silently ignored, leaving 0 lines to check.
            String snl = (String) props.get("import.numberOfRecords");
            if (snl != null) {
                try {
                    nl = Integer.parseInt(snl);
                }
                catch (NumberFormatException exc) {
                }
            }

            // The Importer is fully configured before init. init collects the file information,
            // skip then moves past the first offset structures, and only then are output options
            // set and molecules imported.
            Importer importer = new Importer();
            importer.setConnectionHandler(conh);
            importer.setInput(fname);
            importer.setTableName(tname);
            importer.setLinesToCheck(nl);
            importer.setHaltOnError(false);
            importer.setDuplicateImportAllowed(duplicatesAllowed);
            importer.setEmptyStructuresAllowed(emptyAllowed);
            importer.setSetChiralFlag(setChiralFlag);
            importer.setFieldConnections(connections);
            importer.setInfoStream(System.err);
            System.err.println("Collecting file information ...");
            importer.init();
            System.err.println(" Done.");
            if (offset > 0) {
                System.err.println("Skipping " + offset + " structures ...");
                importer.skip(offset);
                System.err.println(" Done.");
            }
            String msg = "structures from " + fname + " ...";
            if (!diffMode) {
                msg = "Importing " + msg;
            }
            else {
                msg = "Collecting " + msg;
            }
            System.err.println(msg);

            // Duplicate and non-duplicate structures requested by --duplicates or --nonduplicates
            // go to standard output unless --output names a file. Progress and summary text go to
            // standard error, so the two streams do not mix.
            OutputStream os = System.out;
            if (output != null) {
                os = new FileOutputStream(output);
            }
            importer.setOutputOptions(exportMatching, exportNonMatching, os,
                    diffMode);
            long start = System.currentTimeMillis();
            final int imported = importer.importMols();
            long end = System.currentTimeMillis();
            final long time = end - start;
            final int duplicates = importer.getDuplicates();
            final int processed = importer.getStructCount();
            final int empties = importer.getEmptyStructures();
            String results = "";
            results += ("\nTotal number of processed molecules: " + processed + "\n");
            if (!duplicatesAllowed) {
                results += ("Not imported (duplicates): " + duplicates + "\n");
            }
            if (!emptyAllowed) {
                results += ("Not imported (empty): " + empties + "\n");
            }
            // The error count is derived rather than reported. For example, 100 processed, 5
            // duplicates, 2 empties and 90 imported gives 3 errors. Duplicates and empties are
            // always subtracted, even when their own lines are not printed.
            results += ("Not imported (error): " +
                    (processed - duplicates - empties - imported) + "\n");
            results += ("Successfully imported: " + imported);
            // Elapsed milliseconds are rounded up to whole seconds, so 1500 ms shows as 2 and 0 ms
            // as 0.
            String timeString = "" + (int) Math.ceil(time / 1000.0);
            results += "\nElapsed time: " + timeString + " seconds";
            System.err.println(results);
            System.err.println(" Done.");
        }
        catch (Throwable exc) {
            System.err.print("Cannot import to table.\n" + exc.getMessage());
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Regenerates old tables.
     */
    private void regenerateTables(ConnectionHandler conh, String[] oldTables) {
        // Used for update-driven regeneration. Each table is passed a null stconfig, so its
        // standardization is left unchanged.
        for (int x = 0; x < oldTables.length; x++) {
            regenerateTable(conh, oldTables[x], null);
        }
    }

    /**
     * Regenerates all structure tables.
     */
    private void regenerateTables(ConnectionHandler conh, String stconfig) {
        try {
            // A table that fails to regenerate calls exit inside regenerateTable, so the tables
            // after it are not processed.
            Enumeration e = (new DatabaseProperties(conh)).getStructureTableNames().
                    elements();
            while (e.hasMoreElements()) {
                final String tableName = (String) e.nextElement();
                regenerateTable(conh, tableName, stconfig);
            }
        }
        catch (SQLException exc) {
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Regenerates a single table.
     */
    private void regenerateTable(ConnectionHandler conh, String tableName,
                                 String stconfig) {
        // Whole-table regeneration passes no Chemical Terms column configuration.
        regenerateTable(conh, tableName, stconfig, null);
    }

    private void regenerateTable(ConnectionHandler conh, String tableName,
                                 String stconfig, Map chemTermColCfg) {
        System.out.print("Regenerating " + tableName + " ... ");
        try {
            boolean changeStandardization = false;
            String standardizerConfig = null;
            // Three cases: a null stconfig leaves standardization alone, "reset_to_default"
            // switches to default with a null configuration, and any other value names a file
            // whose contents become the new configuration.
            if (stconfig != null) {
                changeStandardization = true;
                if (!stconfig.equals("reset_to_default")) {
                    standardizerConfig = getStandardizerConfig(stconfig);
                }
            }

            // tautomerFiltering is passed as given, including null when --tds was not used on this
            // command line.
            UpdateHandler.recalculateTable(conh, tableName,
                    changeStandardization, standardizerConfig, chemTermColCfg,
                    tautomerFiltering, new ProgressWriter("", 1L, 1L));
        }
        catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Recomputes only the columns that have a Chemical Terms expression recorded for the table.
     * When there are none, nothing is recalculated, but "Done." is still printed.
     */
    private void regenerateCTColumns(ConnectionHandler conh, String tableName) {
        System.out.print("Regenerating Chemical Terms in table " + tableName +
                " ... ");
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh);
            String[] columns = dbProp.getChemTermColumns(tableName);
            if (columns.length > 0) {
                UpdateHandler.recalculateCTColumns(conh, tableName, columns,
                        new ProgressWriter("", 1L, 1L));
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Errors during statistics collection print a stack trace and exit with 1.
     */
    private static void printTableStatistics(ConnectionHandler conh,
                                             String tableName) {
        System.out.print("\nCollecting statistics for table: " + tableName +
                " ... \n");
        try {
            TableStatistics ts = new TableStatistics();
            ts.collectStatisitcs(conh, tableName);
        }
        catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Exports a table into a file.
     */
    private static void exportToFile(ConnectionHandler conh, Properties props) {
        String fname = (String) props.get("export.fileName");
        String tname = (String) props.get("export.selectedTable");
        String fieldString = (String) props.get("export.selectedFields");
        String whereClause = (String) props.get("where.clause");
        try {
            // A file name that is only a format word, in any case, such as "sdf", sends the export
            // to standard output in that format. Anything else, such as "out.sdf", is treated as a
            // path whose extension sets the format. "jtf" is accepted as a bare word too.
            boolean toStdOut = fname.toLowerCase().equals("smi") ||
                    fname.toLowerCase().equals("mol") ||
                    fname.toLowerCase().equals("sdf") ||
                    fname.toLowerCase().equals("jtf") ||
                    fname.toLowerCase().equals("mrv") ||
                    fname.toLowerCase().equals("rdf") ||
                    fname.toLowerCase().equals("mol2") ||
                    fname.toLowerCase().equals("inchi");
            int format = FileInfo.getFormat(fname);
            // A -1 format means the name matched neither a known word nor a known extension.
            if (format == -1) {
                System.err.println("Unrecognized file format");
                exit(1);
            }

            OutputStream os;
            if (toStdOut) {
                os = System.out;
            }
            else {
                File file = new File(fname);
                os = new FileOutputStream(file);
                System.err.println("Exporting structures into " + fname +
                        " ...");
            }
            Exporter ex = new Exporter();
            ex.setConnectionHandler(conh);
            ex.setTableName(tname);
            ex.setFieldList(fieldString);
            ex.setOutputStream(os);
            ex.setFormat(format);
            // The user's condition is prefixed with "where " only when it is non-empty. An empty
            // --where therefore exports every row.
            if (whereClause != null && whereClause.length() > 0) {
                ex.setConditions("where " + whereClause);
            }
            ex.setDefaults(true);
            int written = ex.writeAll();
            // The count goes to standard error, so exporting to standard output leaves only
            // structure data on that stream.
            System.err.println(written + " molecules were exported.");
            if (!toStdOut) {
                System.err.println(" Done.");
            }
        }
        catch (Throwable e2) {
            e2.printStackTrace();
            exit(1);
        }
    }

    /**
     * Drops a structure table from the database.
     */
    private static void deleteTable(ConnectionHandler conh, Properties props) {
        String tname = (String) props.get("delete.selectedTable");
        try {
            // The name is passed exactly as given on the command line. Success is announced only
            // after the drop call returns without throwing.
            UpdateHandler.dropStructureTable(conh, tname);
            System.out.println("Table " + tname + " dropped.");
        }
        catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Miscellaneous operations on a table that change its state (except for
     * modifying the contents of the molecule column, as it is understood
     * quite differently from other columns).
     *
     * @param conh
     * @param cmd  command parameters
     */
    private void manageTable(ConnectionHandler conh, Properties cmd) {
        // The table must be a registered structure table, and a column option must have been
        // given. Otherwise the program exits with 1.
        String tableName = cmd.getProperty("manage.table");
        if (tableName == null) {
            System.err.println("Missing table name.");
            exit(1);
        }
        try {
            checkTableExists(conh, tableName);
            if (cmd.get("ctcolcfg") != null) {
                manageChemTermColsCfg(conh, tableName, cmd);
            }
            else {
                System.err.println("Missing parameter for command 'm' (manage JChem table)");
                exit(1);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Compares the given name, ignoring case, against every registered structure table. When the
     * given name has no schema, registered names lose their "schema." prefix before comparison.
     * For example, "str3d" matches a registered "JCHEM.STR3D", but "other.str3d" is compared with
     * the full registered name. Throws IllegalArgumentException when nothing matches.
     */
    private static void checkTableExists(final ConnectionHandler ch,
                                         final String argTableName)
            throws Exception {
        boolean found = false;
        final DatabaseProperties dbProps = new DatabaseProperties(ch);
        final Vector tableNames = dbProps.getStructureTableNames();
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);
            if (argTableName.indexOf('.') == -1) { // no schema in arg table name
                final int dotPos = tableName.indexOf('.');
                if (dotPos != -1) {
                    tableName = tableName.substring(dotPos + 1);
                }
            }
            if (tableName.equalsIgnoreCase(argTableName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("JChem table " + argTableName +
                    " cannot be found in JChem properties table " +
                    ch.getPropertyTable());
        }
    }

    /**
     * The operation key and the "ctcolcfg" value are always set together by the argument loop. The
     * value is a Map for add and set and a semicolon-separated String for del.
     */
    private void manageChemTermColsCfg(ConnectionHandler conh,
                                       String tableName, Properties cmd)
            throws Exception {
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(),
                tableName);
        String op = cmd.getProperty("ctcolcfg.op");

        if (op.equals("add")) {
            Map ctColCfg = (Map) cmd.get("ctcolcfg");
            addChemTermColCfg(conh, tableName, ctColCfg);
        }
        else if (op.equals("set")) {
            Map ctColCfg = (Map) cmd.get("ctcolcfg");
            setChemTermColCfg(conh, tableName, ctColCfg);
        }
        else if (op.equals("del")) {
            String ctColList = (String) cmd.get("ctcolcfg");
            delChemTermColCfg(conh, tableName, ctColList);
        }
    }

    /**
     * Every requested column is checked against the columns that already have an expression before
     * anything is written. A single conflict rejects the whole request and names the existing
     * expression. With no conflict, the work is the same as for set.
     */
    private void addChemTermColCfg(ConnectionHandler conh, String tableName,
                                   Map ctColCfg)
            throws Exception {
        final Set newCtColNames = ctColCfg.keySet();
        final DatabaseProperties dbProps = new DatabaseProperties(conh);
        final String[] ctColNames = dbProps.getChemTermColumns(tableName);
        for (int i = 0; i < ctColNames.length; i++) {
            String ctColName = ctColNames[i];
            if (newCtColNames.contains(ctColName)) {
                String existingCtExpression =
                        dbProps.getChemTermForColumn(tableName, ctColName);
                throw new IllegalArgumentException("Column " + ctColName +
                        " is already configured to use " +
                        existingCtExpression);
            }
        }
        setChemTermColCfg(conh, tableName, ctColCfg);
    }

    /**
     * The new names and expressions are saved first. Then a CTColumnRegenerator recomputes values
     * for just the columns named in the map, leaving other Chemical Terms columns as they are.
     */
    private static void setChemTermColCfg(ConnectionHandler conh,
                                          String tableName,
                                          Map ctColCfg)
            throws Exception {
        final DatabaseProperties dbProps = new DatabaseProperties(conh);
        TableInfo.saveChemTermColNamesAndExprs(conh, dbProps,
                tableName, ctColCfg);

        final String[] ctColNames = (String[]) ctColCfg.keySet().toArray(new String[0]);
        final CTColumnRegenerator ctColumnRegenerator =
                new CTColumnRegenerator(conh, tableName, ctColNames, null, 0);
        ctColumnRegenerator.run();
    }

    /**
     * All names are upper-cased and validated before any deletion, so one unknown column leaves
     * every assignment in place. Only the expression assignment is removed through
     * DatabaseProperties; no column values are recomputed here.
     */
    private static void delChemTermColCfg(ConnectionHandler conh,
                                          String tableName,
                                          String ctColList)
            throws Exception {
        final DatabaseProperties dbProps = new DatabaseProperties(conh);
        final String[] ctColNames = dbProps.getChemTermColumns(tableName);
        final List ctColNameList = Arrays.asList(ctColNames);
        final List delCtColList = new ArrayList();
        final StringTokenizer stringTokenizer = new StringTokenizer(ctColList, ";");
        while (stringTokenizer.hasMoreTokens()) {
            String delCtColName =
                    stringTokenizer.nextToken().toUpperCase();
            if (!ctColNameList.contains(delCtColName)) {
                throw new IllegalArgumentException("Column " + delCtColName +
                        " has no Chemical Terms expression assigned to it");
            }
            else {
                delCtColList.add(delCtColName);
            }
        }
        for (Iterator iter = delCtColList.iterator();
             iter.hasNext();
                ) {
            String delCtColName = (String) iter.next();
            dbProps.deleteChemTermForColumn(tableName, delCtColName);
        }
    }

    /**
     * Provides handling of global options, that affect all the tables in the
     * database.
     *
     * @param conh
     * @param cmd  command parameters
     */
    private void globalOptions(ConnectionHandler conh, Properties cmd) {
        // The option name comes from --set-commit-interval or --get-commit-interval. Without
        // either, 'g' exits with 1.
        final String optionName = cmd.getProperty("option.name");
        if (optionName == null) {
            System.err.println("Mission option for command 'g'.");
            exit(1);
        }
        try {
            if (optionName.equals("set.commit.interval")) {
                String commintValueStr = cmd.getProperty("commit.interval.value");
                if (commintValueStr == null) {
                    System.err.println("Missing parameter for the " +
                            "--commit-interval global option");
                    exit(1);
                }
                // A non-numeric interval throws NumberFormatException, which the handler below
                // turns into a stack trace and exit code 1.
                final int commitInterval = Integer.parseInt(commintValueStr);
                final DatabaseProperties prop = new DatabaseProperties(conh);
                DatabaseOptions.setCommitInterval(prop, commitInterval);
                System.out.println("Commit interval has been successfully set");
            }
            else if (optionName.equals("get.commit.interval")) {
                // The interval is read through a fresh DatabaseProperties for this connection and
                // printed.
                System.out.println("Commit interval: " +
                        DatabaseOptions.getCommitInterval(new DatabaseProperties(conh)));
            }
            else {
                throw new IllegalArgumentException("Unknown global option: " +
                        optionName);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            exit(1);
        }
    }
}
