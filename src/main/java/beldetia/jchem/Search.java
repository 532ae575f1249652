/*
 * Command-line molecule search. setParameters turns the arguments into input sources, query texts
 * and options, init parses the queries into molecules and builds the shared search object, and run
 * calls convert until it returns false. convert opens the input sources one after another
 * (streams, file names, SMILES text or a DB: table), and convert0 reads one molecule per call,
 * tests it with containsQuery and writes hits through write or printColoredHit. A DB: source is
 * handed to searchInDatabase instead, which runs the whole search in the database and writes its
 * hits in batches. The counters inFileIndex, inMolIndex, outMolIndex and totalMolIndex are shared
 * by these methods, and the maxResults limit is checked against totalMolIndex. The calls must come
 * in the order setParameters, init, run, because run needs the exporter and search object that
 * init builds from the parsed options.
 */
package beldetia.jchem;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import org.nfunk.jep.ParseException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.MolHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Molecule search utility program and class.
 */
public class Search extends SearchBase {

    /**
     * Only a starting value: convert0 overwrites the reference with the molecule read on each
     * call.
     */
    private RgMolecule molbuf = new RgMolecule();

    /**
     * Reader for the input source that is open now; convert replaces it for each new source and
     * closes it when that source runs out.
     */
    private MolInputStream mis = null;
    /**
     * Importer over mis; when it stays null, convert0 returns false at once, so the current source
     * yields no molecules.
     */
    private MolImporter molimp = null;
    /**
     * Built in init and closed at the end of run; writes hits in the chosen output format unless a
     * tag output was requested.
     */
    private MolExporter exporter = null;
    /**
     * Set by -f when the format argument starts with ":T"; the text after those two characters
     * names a molecule property whose value is written for each hit instead of the structure.
     */
    private String      outTagName = null;

    /**
     * Set by -o to the opened file, otherwise to standard output at the end of setParameters; the
     * exporter, printwr and raw byte output all write to it.
     */
    private OutputStream ostream = null;
    private PrintWriter printwr = null;
    /**
     * Read only by otell and close, which both throw IOException while it is null.
     */
    private RandomAccessFile oraf = null;

    // helper variables

    private boolean forceCleaning = false; // clean hit even if it has
                                           // 3D coordinates?
    private int cleanDim = 2;
    /**
     * Option text after "-2:" or "-3:", passed unchanged to Molecule.clean.
     */
    private String cleanOpts = "";

    /**
     * When true, writeObject prints each newline-separated line of a string with println;
     * otherwise it prints the string once, adding a final newline if missing.
     */
    private boolean textmode; // whether text output is written line by line
    /**
     * Kept parallel to inOptions: every add to one is paired with an add to the other, so the same
     * index gives a source and its format options.
     */
    private Vector inFiles = new Vector(); // Vector of file names/InputStreams
                                     // to  process
    private int inFileIndex;
    /**
     * -1 means nothing has been read from the current source; convert increments it before each
     * read, so it is 0 for the first molecule, and sets it back to -1 when the source ends.
     */
    private int inMolIndex; // index of mol in file
    /**
     * Hits written from the current source or the database search; shown in the verbose
     * found/processed line and reset to 0 for each source.
     */
    private int outMolIndex;
    private int verbose = 0;

    /**
     * Holds the last result of convert0; false makes convert move on to the next source.
     */
    private boolean hasMoreMols; // is there any more mols in the output?

    // member variables (set by setParameters)

    private String outfmt = "smiles"; // default output format
    /**
     * The full -f argument with its options; outfmt keeps only the part before the first colon, so
     * "smiles:0" gives outfmt "smiles".
     */
    private String outfmtWithOpts = outfmt;
    /**
     * Raw query texts, one per -q; smartsQuery, queryOptions and querySources grow in step, so
     * index j describes the same query in all four lists.
     */
    private Vector queries = new Vector();
    private Vector smartsQuery = new Vector(); // is the query in SMARTS (true) or SMILES (false)?
    /**
     * Parsed query molecules built by init; one -q source may add several, so indices here need
     * not match those of queries.
     */
    private Vector queryStructures = new Vector();
    /**
     * Created in init; while it is null, convert0 treats every molecule as a hit.
     */
    private StandardizedMolSearch msearch = null;

    /**
     * Set by -n; convert0 inverts the hit test, and the end of setParameters also flips
     * andMultipleQueries.
     */
    private boolean listNonHits = false;

    /** Do consecutive queries have to match
     *  in the same target structure (default: true)?
     *
     *  Relevant for multiple queries only
     */
    private boolean andMultipleQueries = true;
    /**
     * Help string (for the -h option)
     */
    private static final String strhelp =
        "JChem Search Utility " + VersionInfo.JCHEM_VERSION +
        ", (C) 2000-2008 Example Corp." +
        lineSep +
        "Usage: jcsearch [options] [files...]" + lineSep +
        "   or  jcsearch [options] DB:[table name]" + lineSep +
        "With no file, or when file is -, read standard input." + lineSep +
        "When DB is specified, search is done in the database, using connection" + lineSep +
        "  information saved by other jchem programs (e.g. jcman)" + lineSep +
        "Output format: mol, rgf, sdf, csmol, csrgf, cssdf, cml, smiles, smarts, sybyl," + lineSep +
        "  pdb, pov or xyz (see -H)" + lineSep +
        "Options:" + lineSep +
        "-h         this help message" + lineSep +
        "-H         help on output file formats" + lineSep +
        "-q query   SMARTS string or name of file that contains the query structure(s)" + lineSep +
        "             (More than one can be specified.) In case of -t:p or --tautomer " + lineSep +
        "             expects SMILES instead of SMARTS." + lineSep +
        "-t:type    search type." + lineSep +
        "      -t:s                                substructure search (default)" + lineSep +
        "      -t:f                                full search" + lineSep +
        "      -t:ff                               full fragment search" + lineSep +
        "      -t:d                                duplicate search" + lineSep +
        "      -t:i:[dissimilarity_threshold]      similarity search" + lineSep +
        "      -t:u                                superstructure search " + lineSep +
        "\t\t\t\t\t   (default for query tables)" + lineSep +
        "      -t:c                                count all hits" + lineSep +
        "--hitColoring\t\t      if DB option has been set, and output format is " + lineSep +
        "           \t\t      MRV, colors the hits depending on search type. " + lineSep +
        "--align                      align or template based clean hits if DB option " + lineSep +
        "           \t\t      has been set, and output format is MRV." + lineSep +
        "      --align:r              rotate. If query molecule has 0 dimension, it" + lineSep +
        "           \t\t      will be cleaned in 2d for alignment." + lineSep +
        "      --align:p              partial clean (template based clean). If query " + lineSep +
        "            \t\t      molecule has 0 dimension, same as rotate." + lineSep +
        absoluteStereoDBIncludedHelp + lineSep +
        searchOptionsHelp + lineSep +
        "--maxResults:<n>              Limits the number of molecules returned." + lineSep +
        "-f format  output format (default: smiles). Run jcsearch -H for details" + lineSep +
        "-o file    write output to file" + lineSep +
        "-s SMILES  read input from SMILES string" + lineSep +
        "-v         verbose" + lineSep +
        "-vv        very verbose, stack trace on error" + lineSep +
        "-0         skip coordinate calculation for SMILES input" + lineSep +
        "-d         use Daylight-type aromatization (Huckel-rule) instead of " + lineSep +
        "           the standard one. (This flag overrides flags -S and --standardize!)" + lineSep +
        "-2[:[On][e]]  2D coordinate calculation (useful if the input is SMILES)" + lineSep +
        "      -2      coordinate calculation with default options (O1)" + lineSep +
        "      -2:O0   no optimization    -2:O1  optimize if needed" + lineSep +
        "      -2:O2   optimize           -2:e   make double either (cis/trans) bonds" + lineSep +
        "-n         List non-hits. For using with multiple targets, see options --and" + lineSep +
        "           and --or." + lineSep +
        "--and      If two or more queries are present, all are required to match." + lineSep +
        "           (Default) For DB targets, only the first query is considered." + lineSep +
        "           If used together with option -n , a hit is returned if none of the" + lineSep +
        "           query molecules match." + lineSep +
        "--or       If more than one queries are present, at least one is required to" + lineSep +
        "           match. For DB targets, only the first query is considered." + lineSep +
        "           If used together with option -n , a hit is returned if at least" + lineSep +
        "           one query molecules does not match." + lineSep +
        "--allHits  Instead of checking the existence of matching, all matchings of" + lineSep +
        "           the query molecule(s) are reported." + lineSep +
        "-e \"expression\" | < file>               A Chemical Terms filtering expression" +  lineSep +
        "  or --expression \"expression\"|< file>  for filtering hits. For syntax, see" +  lineSep +
        "               http://docs.example/jchem/doc/user/ChemicalTerms.html" +  lineSep +
        "-c config file          Configuration xml file for Chemical Terms (optional)" + lineSep +
        "  or --config config file" + lineSep +
        "-S, --standardize < file/string>      standardize query and target" + lineSep +
        "                                     according to configuration file/string" +  lineSep +
        "-g, --ignore-error                   continue with next molecule on error" +  lineSep +
        "Examples:" + lineSep +
        "1) Searching chlorobenzol in a SMILES file and sending the results to" + lineSep +
        "   the standard output in SMILES format:" + lineSep +
        "      jcsearch -q \"c1ccccc1Cl\" -f smiles input.smi" + lineSep +
        "2) Searching chlorobenzol in an SDfile file and writing the result" + lineSep +
        " (structures and all other data) into another SDfile:" + lineSep +
        "      jcsearch -q \"c1ccccc1Cl\" -f sdf -o hits.sdf input.sdf" + lineSep +
        "3) Like 2), but reading the query from a molfile and displaying" + lineSep +
        "   the results using mview:" + lineSep +
        "      jcsearch -q clbenz.mol -f sdf input.sdf | mview -f ID -" + lineSep;

    /**
     * Printed by the -H option.
     */
    private static String fmthelp =
        "Some output file formats. (See more in the help of molconvert):"+lineSep +
        "mol  MDL Molfile or RGfile (.mol)  csmol   Compressed Molfile (.csmol)"+lineSep+
        "rgf  MDL RGfile (.mol)             csrgf   Compressed RGfile (.csmol)"+lineSep+
        "sdf  MDL SDfile (.sdf)             cssdf   Compressed SDfile (.cssdf)"+lineSep+
        "cml  CML                           smiles  SMILES (.smiles)"+lineSep+
        "Export options for various formats:" + lineSep +
        "MDL:bXXX  scale molecule in such a way that the C-C bond lengths will be" + lineSep +
        "     XXX instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)" + lineSep +
        "cml:A     use <atomArray> instead of <atom> tags in CML"+lineSep +
        "smiles:0  do not write stereo information in SMILES";

    /**
     * Connection settings read through SettingsHandler when a DB: source is opened.
     */
    private Properties props;
    private ConnectionHandler conh;
    /**
     * Table name taken from the text after "DB:" in the input argument.
     */
    private String tableName;
    private int DBAbsoluteStereo = 0; // set by --DBAbsoluteStereo: T -> 0 (default), C -> 1, A -> 2
    /**
     * Set by --allHits; containsQuery then uses findAll and writes every match instead of only
     * testing for one.
     */
    private boolean allHits = false;

    /**
     * Format options for each input source; an empty string means the format is guessed or derived
     * from the file name.
     */
    private Vector inOptions = new Vector();
    private Vector queryOptions = new Vector();

    private boolean hitColoring = false;
    /**
     * 0 without --align, 1 for --align:r and 2 for --align:p; used as the alignment mode of
     * HitColoringAndAlignmentOptions.
     */
    private int align = 0;
    private boolean daylightAromatization = false;
    /**
     * Chemical Terms filter text, taken from the named file when -e or --expression names a
     * readable file, otherwise the argument itself.
     */
    private String expression = null;
    private String expressionConfigFile = null;
    /**
     * Fingerprints of queryStructures in the same order, built only for similarity search.
     */
    private byte[][] queryFP;
    private int maxResults = Integer.MAX_VALUE;
    /**
     * Compared with maxResults in convert and convert0, and printed by run as the result when
     * searchType is 100.
     */
    private int totalMolIndex = 0; //total index of molecules even if there are many file in->many file out
    private Vector querySources = new Vector(); //store sources of querystructures for errormessages ("file:x y.molecule z" etc)
    /**
     * With a single query, setQuery is called only for the first target and the query then stays
     * set on msearch; with several queries it is set again for every query and target.
     */
    private boolean firstQuery = true;
    /**
     * Built lazily by containsQuery the first time a target is tested with an expression but no
     * queries; jep holds the compiled expression and is reused for every later target.
     */
    private Evaluator evaluator;
    private MolContext context;
    private ChemJEP jep;
    /**
     * Set after a database search so that run skips its file-based summary.
     */
    private boolean hadDB = false;
    
    /**
     * Reads parameters.
     */
    @Override
    public void setParameters( String[] args) throws Exception {
    	// The superclass parses its options first; the loop below still visits every argument, so
    	// arguments consumed elsewhere have to be stepped over here or they would be taken as
    	// input names.
    	super.setParameters(args);
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            // Null and empty arguments are skipped, which keeps s.charAt(0) below in range.
            if (s == null || s.length() == 0) {
                continue;
            }

            // A lone "-" means standard input; the empty option string lets MolInputStream guess
            // the format.
            if (s.equals("-")) {
                inFiles.addElement(System.in);
                inOptions.addElement("");
            } else if (s.startsWith("--")) {
                // Accepted forms are --maxResults:N and --maxResults=N; for --maxResults=5 the
                // character after the flag name is '=', the rest parses to 5, and a non-number
                // stops the program with status 1.
                if (s.startsWith("--maxResults")) {
                    int l = "--maxResults".length();
                    char c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        try {
                            maxResults = Integer.parseInt(s.substring(l + 1));
                        } catch (NumberFormatException e) {
                            maxResults = Integer.MAX_VALUE;
                            System.err.println("error: wrong maxResults flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    } else {
                        System.err.println("error: unknown flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.startsWith("--DBAbsoluteStereo")) {
                    int l = "--DBAbsoluteStereo".length();
                    char c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        if (s.substring(l + 1).equals("T") || s.substring(l + 1).equals("t")) {
                            DBAbsoluteStereo = 0;
                        } else if (s.substring(l + 1).equals("C") || s.substring(l + 1).equals("c")) {
                            DBAbsoluteStereo = 1;
                        } else if (s.substring(l + 1).equals("A") || s.substring(l + 1).equals("a")) {
                            DBAbsoluteStereo = 2;
                        } else {
                            System.err.println("error: unknown DBAbsoluteStereo flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    } else {
                        System.err.println("error: unknown DBAbsoluteStereo matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.startsWith("--align")) {
                    int l = "--align".length();
                    char c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        if (s.substring(l + 1).equals("R") || s.substring(l + 1).equals("r")) {
                            align = 1;
                        } else if (s.substring(l + 1).equals("P") || s.substring(l + 1).equals("p")) {
                            align = 2;
                        } else {
                            System.err.println("error: unknown Align flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    } else {
                        System.err.println("error: unknown Align matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }

                } else if (s.startsWith("--and")) {
                    andMultipleQueries = true;
                } else if (s.startsWith("--or")) {
                    andMultipleQueries = false;
                } else if (s.equals("--allHits")) {
                    allHits = true;
                } else if (s.equals("--hitColoring")) {
                    hitColoring = true;
                } else if (s.equals("--expression")) {
                    if (i >= args.length - 1) {
                        System.err.println("error: No expression is specified!");
                        exit(1);
                    }
                    String filter;
                    filter = args[++i];
                    try {
                        expression = ConfigTools.getContent(new BufferedReader(
                                new FileReader(filter)));
                    } catch (IOException e) {
                        expression = filter;
                    }
                } else if (s.equals("--config")) {
                    if (i >= args.length - 1) {
                        System.err.println("error: No config file is specified!");
                        exit(1);
                    }
                    expressionConfigFile = args[++i];
                } else if (s.equals("--standardize")) {
                   	i++;
                } else {
                    // An unknown long option only prints a message; parsing goes on with the next
                    // argument.
                    System.err.println("error: unknown option:" + s);
                }
            } else if (s.charAt(0) == '-') {
                // One dash may bundle several letters, as in -vn, which sets both verbose and
                // listNonHits; letters that need a value take it from the following argument with
                // ++i.
                for (int j = 1; j < s.length(); j++) {

                    char c = s.charAt(j);

                    switch (c) {


                        case '0': // skip coordinate calculation
                            {
                                cleanDim = 0;
                                break;
                            }

                        case '2': // forced 2D cleaning
                            { // See below at outputting
                                cleanDim = 2;
                                forceCleaning = true;
                                // For -2:O2, s.length() is 5 and j is 1, so 1 < 3 holds, the ':'
                                // at index 2 is found, cleanOpts becomes "O2", and j jumps to the
                                // end so "O2" is not scanned as more option letters.
                                if (j < s.length() - 2) { // there are arguments for the cleaning
                                    c = s.charAt(j + 1);
                                    if (c == ':' || c == '=') {
                                        // cleaning parameters after the -2
                                        cleanOpts = s.substring(j + 2);
                                        j = s.length() - 1;
                                    }
                                }
                                break;
                            }

                        case '3': // same as '2' but for 3 dimensions
                            { // See below at outputting
                                cleanDim = 3;
                                forceCleaning = true;
                                if (j < s.length() - 2) { // there are arguments for the cleaning
                                    c = s.charAt(j + 1);
                                    if (c == ':' || c == '=') {
                                        // cleaning parameters after the -3
                                        cleanOpts = s.substring(j + 2);
                                        j = s.length() - 1;
                                    }
                                }
                                break;
                            }

                        case 'h': // print help
                            {
                                System.out.println(strhelp);
                                exit(0);
                            }

                        case 'H': // Help on file formats
                            {
                                System.out.println(fmthelp);
                                exit(0);
                            }

                        // Each v raises the level: above 0 convert prints per-source totals and
                        // init prints stack traces, above 1 file names are added, and above 2
                        // prepareMolSearch turns on search verbosity.
                        case 'v': // verbose
                            {
                                verbose++;
                                break;
                            }
                        // Consumes the next argument as the standardizer setting so that it is not
                        // taken as an input.
                        case 'S': //-S|--standardize
                            i++;
                        	break;
                        // Names the Chemical Terms configuration file used with the filter
                        // expression in init and searchInDatabase.
                        case 'c': // -c config file
                            if (i >= args.length - 1) {
                                System.err.println("error: No config file is specified!");
                                exit(1);
                            }
                            expressionConfigFile = args[++i];
                            break;

                        case 'd': // Daylight-type aromatization
                            {
                                daylightAromatization = true;
                                break;
                            }
                        // Same handling as --expression.
                        case 'e': // -e expression
                            {
                                if (i >= args.length - 1) {
                                    System.err.println("error: No expression is specified!");
                                    exit(1);
                                }
                                String filter;
                                filter = args[++i];
                                try {
                                    expression = ConfigTools.getContent(new BufferedReader(
                                            new FileReader(filter)));
                                } catch (IOException e) {
                                    expression = filter;
                                }
                                break;
                            }

                        // A missing value makes args[i] throw, which is caught and reported; "-f
                        // smiles:0" sets outfmtWithOpts to "smiles:0" and outfmt to "smiles".
                        case 'f': // output format
                            {
                                try {
                                    i++;
                                    outfmtWithOpts = args[i];
                                    int k = outfmtWithOpts.indexOf(':');
                                    outfmt = outfmtWithOpts.substring(0, k >= 0 ? k : outfmtWithOpts.length());
                                    // Only a value starting with ":T" sets a tag name: ":Tname"
                                    // gives the tag "name", and outfmt is then the empty text
                                    // before the colon.
                                    if (outfmtWithOpts.startsWith(":T")) {
                                        outTagName = outfmtWithOpts.substring(2);
                                    }
                                } catch (Throwable e) {
                                    System.err.println("error: output format not specified");
                                    exit(1);
                                }

                                break;
                            }

                        case 'g': // ignoreError, handled by SearchBase

                            break;
                        case 'n': // listNonHits
                            {
                                listNonHits = true;
                                break;
                            }

                        // Only one output file is allowed; the stream is opened at once, so a file
                        // that cannot be created ends the program during parsing.
                        case 'o':
                            { // out
                                if (ostream != null) {
                                    System.err.println("error: more than one output file specified");
                                    exit(1);
                                    break;
                                }
                                if (i >= args.length - 1) {
                                    System.err.println("error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
                                    exit(1);
                                    break;
                                }
                                // there is an output file given
                                try {
                                    ostream = new FileOutputStream(args[++i]);
                                } catch (IOException ex) {
                                    System.err.println(s.concat(": cannotopen for writing"));
                                    exit(1);
                                }
                                break;
                            }

                        case 'q':
                            { // query
                                String query = null;
                                String source = null;
                                // is the query a SMARTS (which has to be recognized in MolImporter)?
                                boolean isSmartsQuery = true;

                                try {
                                    query = args[++i];
                                } catch (Throwable e) {
                                    System.err.println("error: query not specified");
                                    exit(1);
                                }
                                // Splits the argument into a name or text and its format options;
                                // ss[1] is null when no options were given.
                                String[] ss = MFileFormatUtil.splitFileAndOptions(query);
                                query = ss[0];
                                source = query;
                                // A file or URL name is read line by line into one text that
                                // becomes the query; a format from the file name is used only when
                                // no options were given, and names ending in .smiles, .smi,
                                // .cxsmiles or cxsmi are parsed as SMILES instead of SMARTS.
                                if (MFileFormatUtil.isURLOrFileName(query)) {
                                    // is a file
                                    StringBuffer sb = new StringBuffer();

                                    try {
                                        File f = new File(query);
                                        if (ss[1] == null) {
                                            ss[1] = MFileFormatUtil.getUnguessableFormat(f.getName());
                                        }
                                        LineNumberReader r = new LineNumberReader(new InputStreamReader(new FileInputStream(f)));
                                        String line;

                                        while ((line = r.readLine()) != null) {
                                            sb.append(line + "\n");
                                        }

                                        if (f.getName().endsWith(".smiles") || f.getName().endsWith(".smi")
                                                 || f.getName().endsWith(".cxsmiles") || f.getName().endsWith("cxsmi")) {
                                            isSmartsQuery = false;
                                        }

                                        r.close();
                                    } catch (Exception e) {
                                        System.err.println("error: query file " + query + " is not available");
                                        exit(1);
                                    }

                                    query = sb.toString();
                                } else if (mso.getSearchType() == SearchConstants.DUPLICATE
                                        || mso.getSearchType() == SearchConstants.SUPERSTRUCTURE
                                        || (ss[1] != null
                                            && ss[1].startsWith("smiles")) || mso.isTautomerSearch()) {
                                    // Inline text is read as SMILES instead of SMARTS for
                                    // duplicate, superstructure and tautomer search or when a
                                    // smiles format option is given, using the search type mso
                                    // holds when -q is reached.
                                    isSmartsQuery = false;
                                }

                                // All four query lists grow together here, one entry per -q.
                                smartsQuery.addElement(new Boolean(isSmartsQuery));
                                queries.addElement(query);
                                queryOptions.addElement(ss[1] == null ? "" : ss[1]);
                                querySources.addElement(source);
                                break;
                            }

                        // The SMILES text becomes an in-memory stream; when no options, or a
                        // format without its own options, are given, "cxsmiles:" is stored as its
                        // format.
                        case 's':
                            { // smiles

                                i++;

                                String[] smiopts = MFileFormatUtil.splitFileAndOptions(args[i]);
                                byte[] data = smiopts[0].getBytes();

                                inFiles.addElement(new ByteArrayInputStream(data));

                                if (smiopts[1] == null) {
                                    smiopts[1] = "cxsmiles:";
                                } else {
                                	String [] fmtopts = MFileFormatUtil.splitFormatAndOptions(smiopts[1]);
                                	if (fmtopts[1] == null) {
                                		smiopts[1] = "cxsmiles:";
                                	}
                                }
                                inOptions.addElement(smiopts[1]);

                                break;
                            }

                        // The value returned by handleSearchTypeOption becomes j, so it decides
                        // where letter scanning of this argument goes on.
                        case 't':
                            { // search type
                                j = handleSearchTypeOption(s, args, i, j);
                            	break;
                            }
                        default:
                            System.err.println("Unknown option: -" + c);
                            System.err.println("Use -h for help.");
                            exit(1);
                    } // switch
                } // for
            } else { // else regular (file) name
                // DB: entries stay strings and are handled in convert; any other name is split
                // into file and options.
                if (s.startsWith("DB:")) {
                    inFiles.addElement(s);
                    inOptions.addElement("");
                } else {
                	String[] ss = MFileFormatUtil.splitFileAndOptions(s);
                	inFiles.addElement(ss[0]);
                	inOptions.addElement(ss[1] == null ? "" : ss[1]);
                    // A FileNotFoundException is ignored, so text that is not a file name, such as
                    // SMILES, is kept as an input and handled in convert.
                    try {
                        InputStream is = new FileInputStream(s);
                        is.close();
                    } catch (FileNotFoundException ex) {
                        // ignore
                    } catch (IOException ex) {
                        System.err.println(s.concat(": cannot open"));
                        exit(1);
                    }
                }
            } // else regular file name
        } // for args

        // With -n --and, andMultipleQueries becomes false, containsQuery returns true if any query
        // matches, and convert0 inverts that, so a target is written only when none of the queries
        // match, as the help text says for -n with --and.
        if (listNonHits) {
            andMultipleQueries = !andMultipleQueries; //otherwise logic agrees with descriptions only with multiple queries and targets
        }
        
        if (inFiles.size() == 0) { // use stdin by default
            inFiles.addElement(System.in);
            inOptions.addElement("");
        }

        // Without -o all output goes to standard output.
        if (ostream == null) {
            this.ostream = System.out;
        }
    }

    // -------------------- init() --------------------

    private void init()
            throws IOException {
        // Start state for convert: index -1 means no source is open, so the first convert call
        // opens element 0 of inFiles.
        inFileIndex = -1;
        inMolIndex = -1;
        outMolIndex = 0;
        hasMoreMols = false;
        printwr = new PrintWriter(ostream, true);

        // In tag mode write prints property values through writeObject, so the exporter is built
        // for smiles only.
        String outOpt = outTagName == null ? outfmtWithOpts : "smiles";

        exporter = new MolExporter(ostream, outOpt);

        if (queries.size() == 0) {
            System.err.println("jcsearch: Warning: no query specified.");
        }
        String source = null;
        int molInSource = 1;
        // Each query text is parsed into one or more molecules; the first IOException reports the
        // source and molecule counter and stops the program.
        for (int j = 0; j < queries.size(); j++) {
            try { // set queries from the command line
                MolInputStream qmis;
                String inFormat = (String) queryOptions.elementAt(j);
                ByteArrayInputStream sr = new ByteArrayInputStream(
                        ((String) queries.elementAt(j)).getBytes());
                source = (String) querySources.elementAt(j);
                molInSource = 1;
                if (!inFormat.equals("")) {
                    qmis = new MolInputStream(sr, inFormat);
                } else {
                    qmis = new MolInputStream(sr);
                }
                MolImporter qmolimp = new MolImporter(qmis);

                // SMARTS queries are read in query mode, except in similarity search, where
                // queries are fingerprinted instead.
                if (((Boolean) smartsQuery.elementAt(j)).booleanValue()) {
                    if (searchType != SearchConstants.SIMILARITY) {
                        qmolimp.setQueryMode(true);
                    }
                }
                // Every molecule in the source is read until read returns null; standardize
                // changes them only in similarity search.
                Molecule queryStructure = qmolimp.read();
                while (queryStructure != null) {
                    molInSource++;
                    standardize(queryStructure, true);
                    queryStructures.addElement(queryStructure);
                    queryStructure = qmolimp.read();
                }
                
            } catch (IOException e) {
                String errorMsg = "Error in " + source + " at molecule " + molInSource + ".";
                System.err.println(errorMsg);
                System.err.println(e.getMessage());
                if (verbose > 0) {
                    e.printStackTrace(System.err);
                }
                exit(1);
            }
        }
        // Query fingerprints are built once here with the same parameters containsQuery uses for
        // each target, so the two can be compared by Tanimoto.
        if (searchType == SearchConstants.SIMILARITY) {
            int count = queryStructures.size();
            queryFP = new byte[count][];
            for (int x = 0; x < count; x++) {
                queryFP[x] = new MolHandler((Molecule) queryStructures.get(x))
                .generateFingerprintInBytes(16, 2, 6);
            }
        }
        // One search object serves all targets; the standardizer and Chemical Terms filter set
        // here stay on it for the whole run.
        msearch = new StandardizedMolSearch();
        try {
            if (queryStandardizer != null) {
                msearch.setStandardizer(queryStandardizer, true, true);
            }
            if (expression != null) {
                if (expressionConfigFile != null) {
                    msearch.setFilterConfig(new File(expressionConfigFile));
                }
                msearch.setFilter(expression);
            }
        } catch (SearchException e) {
        	e.printStackTrace();
            exit(1);
        }
    }

    
    /**
     * Acts only in similarity search, choosing the query or target standardizer by the flag; other
     * search types leave m unchanged here.
     */
    private void standardize(Molecule m, boolean query) {
        if (searchType == SearchConstants.SIMILARITY) {
        	TableInfo.standardize(m, query ? queryStandardizer : targetStandardizer, false);
        }
    }
    
    /**
     * Used in verbose messages: names and File paths are returned as they are, streams as "file N"
     * counted from 1, so index 0 gives "file 1"; an index outside inFiles gives an empty string.
     */
    private String currentFileName() {
        if (inFileIndex < 0 || inFileIndex >= inFiles.size()) {
            return "";
        }
        Object o = inFiles.elementAt(inFileIndex);
        if (o instanceof String) {
            return (String) o;
        } else if (o instanceof File) {
            return ((File) o).getPath();
        } else {
            return "file " + (inFileIndex + 1);
        }
    }

    /**
     * Reads the next molecule from input, and writes it to output.
     *
     * @return true if there is at least one more molecule in the
     *         input files.
     * @exception IOException on I/O error
     */
    public synchronized boolean convert()
            throws IOException, SearchException {
        // First finish the source already open: read its next molecule and, when it is used up,
        // print the verbose totals, reset the per-source counters and close the stream.
        if (hasMoreMols == true) {
            inMolIndex++;
            hasMoreMols = convert0();
            if (hasMoreMols == false) {
                if (verbose > 0 && inFileIndex >= 0) {
                    if (verbose > 1) {
                        System.err.print("... " + currentFileName()+": ");
                    }
                    System.err.println("found/processed = " + outMolIndex
                            + "/" + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }

        // Then open sources one after another until one yields a molecule, none are left or
        // maxResults hits have been written; each call reads at most one molecule from a file
        // source.
        while ((hasMoreMols == false) &&
                (inFileIndex < inFiles.size() - 1) && (totalMolIndex < maxResults)) {
            // open the next file
            inFileIndex++;
            Object in = inFiles.elementAt(inFileIndex);
            String format = (String)inOptions.elementAt(inFileIndex);
            // A stream that is already a MolInputStream is used directly; other streams are
            // wrapped, with the stored format when there is one.
            if (in instanceof InputStream) {
                // stream input
                if (in instanceof MolInputStream) {
                    mis = (MolInputStream) in;
                } else {
                    if (!format.equals("")) {
                        mis = new MolInputStream((InputStream) in, format);
                    } else {
                        mis = new MolInputStream((InputStream) in);
                    }

                }
                if (verbose > 1) {
                    System.err.println("Reading file "+ (inFileIndex+1) +
                                        " (" + mis.getFormat() +
                                        " format) ... ");
                }

            } else if (in instanceof File) {
                // in is filename
                File f = (File) in;
                // Without options the format comes from the file name.
                if (format.equals("")) {
                    format = MFileFormatUtil.getUnguessableFormat(f.getName());
                }
                mis = new MolInputStream(new FileInputStream(f), format);
                if (verbose > 1) {
                    System.err.println("Reading file "+(inFileIndex+1)+": "+
                                       f.getPath() +
                                       " (" + mis.getFormat()+ " format) ... ");
                }
            } else if (in instanceof String) {
                // A DB: source runs the complete database search here and then returns false,
                // which ends the loop in run, so sources listed after it are not opened.
                if (((String) in).startsWith("DB:")) {
                    String sin = (String) in;
                    tableName = sin.substring(3, sin.length());

                    SettingsHandler settingsHandler = null;
                    try {
                        settingsHandler = new SettingsHandler();
                        props = settingsHandler.getSettings();
                    } catch (IOException exc) {
                        System.err.println("Cannot read properties file ");
                        exit(1);
                    }

                    conh = new ConnectionHandler();

                    // The connection needs settings stored by other tools; without them the
                    // program stops.
                    if (!conh.loadValuesFromProperties(props)) {
                        System.err.println("More properties needed to make the connection.");
                        exit(1);
                    }
                    try {
                        conh.connect();
                        // When the property table is missing it is created and the user is told to
                        // grant access to it.
                        if (!DatabaseProperties.propertyTableExists(conh)) {
                            DatabaseProperties.createPropertyTable(conh);
                            System.err.println("Table " + conh.getPropertyTable()
                                    + " has been created." + lineSep
                                    + "It will store information on tables containing structures."
                                    + lineSep
                                    + "If necessary, please grant read/write access rights on this table to users."
                                    + lineSep);
                        }
                    } catch (Exception exc) {
                        System.err.println("Cannot connect:");
                        exc.printStackTrace();
                        exit(1);
                    } // catch

                    if (conh != null) {
                        searchInDatabase();
                    }
                    try {
                        conh.close();
                    } catch (Exception e) {
                        System.err.println("Cannot close connection:");
                        e.printStackTrace();
                    } // catch

                    return false;
                } else if (!MFileFormatUtil.isURLOrFileName((String) in)) {
                    // in is a SMILES string
                    String s = (String) in;
                    // Text that is not a file or URL name is read as cxsmiles unless a format was
                    // given.
                    if (format.equals("")) format = "cxsmiles";
                    mis = new MolInputStream(new ByteArrayInputStream(s.getBytes()), format);
                } else {
                    // in is filename
                    String s = (String) in;
                    // A file name without options takes its format from the name; an empty result
                    // lets MolInputStream guess it.
                    if (format.equals("")) format = MFileFormatUtil.getUnguessableFormat(s);
                    if (format != null && format.equals("")) {
                    	mis = new MolInputStream(new FileInputStream(s));
                    } else {
                    	mis = new MolInputStream(new FileInputStream(s), format);
                    }

                    if (verbose > 1) {
                        System.err.println("Reading file "+(inFileIndex+1)+" "+ s +
                                           " (" + mis.getFormat()+ " format) ... ");
                    }
                }
            } else {
                throw new IOException("internal error:bad object type in files vector: "+
                                      in.getClass().getName());
            }

            String infmt = mis.getFormat();

            // A gzip source is unwrapped once and its format is detected again from the
            // decompressed data.
            if (infmt.equals("gzip")) {
                mis = new MolInputStream(new GZIPInputStream(mis));
                infmt = mis.getFormat();
            }
            molimp = null;
            // A MolFormatException is tolerated only when input and output formats match; molimp
            // then stays null and convert0 returns false, so this source yields nothing, while any
            // other IOException is passed on.
            try {
                molimp = new MolImporter(mis);
            } catch (IOException ex) {
                if (!(ex instanceof MolFormatException) || !outfmt.equals(infmt)) {
                    throw ex;
                }
            }
            // Same read-and-finish step as at the top, now for the newly opened source.
            inMolIndex++;
            hasMoreMols = convert0();
            if (hasMoreMols == false) {
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... " + currentFileName()+": ");
                    }
                    System.err.println("found/processed = " + outMolIndex+"/"+inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }
        return hasMoreMols;
    }

    /**
     * Reads and processes the next molecule in the file.
     * @return true if there is at least one more molecule in the file
     */
    private synchronized boolean convert0()
            throws java.io.IOException, SearchException {
        // Reads one molecule and returns true while the source may hold more, also when that
        // molecule was not written.
        if (molimp != null) {
            Molecule m = molbuf;
            if ((m = ConfigTools.readMol(molimp, ignoreError)) != null) {
            	// A molecule that ConfigTools marks as a read error is reported and skipped, and
            	// true keeps the reading going.
            	if(ConfigTools.isReadErrorMol(m)) {
            		printError(ConfigTools.getReadErrorMessage(m));
            		return true;
            	}
                // Without a search object every molecule counts as a hit; -n inverts the result.
                boolean writeIt = msearch == null || containsQuery(m);
                if (listNonHits) {
                    writeIt = !writeIt;
                }
                if (writeIt) {
                    outMolIndex++;
                    totalMolIndex++;
                    // When searchType is 100, convert0 only counts hits through totalMolIndex and
                    // writes nothing.
                    if (searchType != 100) {
	                    // Clean if the input is a Daylight format and the output is not.
	                    String infmt = m.getInputFormat();
	                    // Format options after ':' are dropped before the check, so "smiles:0" is
	                    // tested as "smiles".
	                    int colon = (infmt != null ? infmt.indexOf(':') : -1);
	                    if (infmt != null && colon >= 0) {
	                        infmt = infmt.substring(0, colon);
	                    }
	                    // Coordinates are generated when a Daylight-format input goes to a
	                    // non-Daylight output and -0 was not given; -2 or -3 force cleaning of
	                    // every hit.
	                    boolean cleanNeeded = (cleanDim > 0
	                            && infmt != null && MolHandler.isDaylightFormat(infmt) &&
	                            !MolHandler.isDaylightFormat(outfmt));
	    
	                    if (forceCleaning || cleanNeeded) {
	                        m.clean(cleanDim, cleanOpts);
	                    }
	                    try {
	                    	if(!hitColoring) {
	                            write(m);
	                    	} else {
	                    		printColoredHit(m);
	                    	}
	                    } catch (Exception e) {
	                    	// An export failure stops the run unless ignoreError is set; then a
	                    	// message line is written to the output in place of the molecule and
	                    	// reading goes on.
	                    	if (!ignoreError) {
	                    		throw new SearchException(e.getMessage());
	                    	} else {
	                    		String o = "Export error when writing molecule " + outMolIndex + ": " + e.getMessage();
	                    		writeObject(o);
	                    	}
	                    }
		                // Reaching maxResults ends this source, and the loop in convert then opens
		                // no further ones.
		                if (totalMolIndex >= maxResults) {
		                	return false;
		                }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the molecule for hits of each query and writes the
     * colored hit molecules.
     * @param m the molecule which is tested
     */
	private void printColoredHit(Molecule m) {
    	// This warning is printed again for every written target when the output is not MRV.
    	if (!outfmt.equals("mrv") && (hitColoring || align != 0))
    		System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
    	HitColoringAndAlignmentOptions hco = new HitColoringAndAlignmentOptions();
    	hco.coloring = true;
    	hco.alignmentMode = align;
    	
    	// Each query gets its own HitDisplayTool, so a target that matches several queries is
    	// written once per matching query; a failure for one query is printed and the others still
    	// run.
    	for (int i = 0; i < queryStructures.size(); i++) {
    		Molecule query = (Molecule)queryStructures.get(i);
        	HitDisplayTool hdt = new HitDisplayTool(hco,mso,null,query);
			try {
				Molecule hit = hdt.getHit(m);
				if(hit != null) 
					write(hit);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}

    /**
     * Writes the structure through the exporter, or in tag mode only the value of property
     * outTagName; for the tag "name" in any case the molecule name is used when no such property
     * exists, and a null value writes nothing.
     */
    private void write(Molecule m) throws IOException {
        if (outTagName == null) {
            exporter.write(m);
        } else {
            String tag = m.getProperty(outTagName);
            if (tag == null && "name".equalsIgnoreCase(outTagName)) {
                tag = m.getName();
            }
            writeObject(tag);
        }
    }
    
    
    private void searchInDatabase() {
        if (verbose > 0) {
            System.out.println("Searching in database table " + tableName + "\n");
        }

        // Sets up a JChemSearch on the open connection and table, runs it once and writes every
        // hit; only the first query structure is used, and null is passed when there is none.
        JChemSearch searcher = new JChemSearch();
        searcher.setConnectionHandler(conh);
        searcher.setStructureTable(tableName);
        try {
			// Query-structure tables switch to superstructure search unless a search type was
			// given on the command line.
			DatabaseProperties dbp = new DatabaseProperties(conh);
			// query tables default to superstructure search
			if (dbp.getTableType(tableName) == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES 
					&& !searchTypeSet) {
				mso.setSearchType(SearchConstants.SUPERSTRUCTURE);
				System.out.println("Warning: Superstructure search is the default search type for the query tables.");
			}
		} catch (SQLException e) {
			System.err.println(e);
			exit(1);
		}
        
        searcher.setResultTableMode(JChemSearch.NO_RESULT_TABLE);
        if (verbose > 1) {
            searcher.setInfoToStdError(true);
        }
        // The options in mso are copied into a SearchOptions and from there into the
        // JChemSearchOptions that the searcher receives.
        SearchOptions so = new SearchOptions();
        mso.clonecopy(so);
        JChemSearchOptions jso = new JChemSearchOptions();
        so.clonecopy(jso);
        searcher.setSearchOptions(jso);
        searcher.setDissimilarityThreshold(dissimilarityThreshold);
        searcher.setAbsoluteStereo(DBAbsoluteStereo);
        
        // The filter is set in both branches; the configuration file name is added only when one
        // was given.
        if (expression != null) {
        	if (expressionConfigFile != null) {
        		searcher.setFilter(expression);
				searcher.setFilterConfigFileName(expressionConfigFile);
        	} else {
        		searcher.setFilter(expression);
        	}
        }
        
        Molecule query;
        if (queryStructures.size() > 0) {
        	query = (Molecule) queryStructures.elementAt(0);
        } else {
        	query = null;
        }
        searcher.setQueryStructure(query);
        
        searcher.setReturnsNonHits(listNonHits);
        // A limit is passed to the searcher only when --maxResults was given.
        if (maxResults != Integer.MAX_VALUE) {
            searcher.setMaxResultCount(maxResults);
        }

        try {
        	searcher.run();
        } catch (Exception e1) {
        	e1.printStackTrace();
        	exit(1);
        }
		try {
			// For searchType 100 only the result count is kept, for run to print at the end.
			if (searchType == 100) {
				totalMolIndex = searcher.getResultCount();
			} else {
				if (searcher.getResultCount() != 0) {
					ArrayList dataFieldNames = new ArrayList();
					if (outTagName != null) {
						dataFieldNames.add(outTagName);
					}
	
					HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
					if (!outfmt.equals("mrv") && (hitColoring || align != 0))
						System.err
								.println("Warning: --align and --hitColoring options works with MRV output only.");
					if (hitColoring)
						options.coloring = true;
					options.alignmentMode = align;
	
					// Hits are fetched in batches of up to 100 ids; for 250 hits batchNumber is 3
					// with sizes 100, 100 and 50 from result positions 0 to 99, 100 to 199 and 200
					// to 249, while 200 hits give two full batches.
					int cells = searcher.getResultCount();
					int batchNumber = (cells % 100 == 0) ? (cells / 100)
							: (cells / 100) + 1;
					for (int j = 0; j < batchNumber; j++) {
						int batchSize = (cells % 100 == 0) ? 100
								: ((j + 1 == batchNumber) ? cells % 100 : 100);
						int[] ids = new int[batchSize];
						for (int k = 0; k < batchSize; k++) {
							ids[k] = searcher.getResult(j * 100 + k);
						}
						// dataFieldValues receives one Object[] per molecule holding the values of
						// dataFieldNames; in tag mode its first value becomes the property that
						// write prints.
						ArrayList dataFieldValues = new ArrayList();
						Molecule[] mols = searcher
								.getHitsAsMolecules(ids, options, dataFieldNames,
										dataFieldValues);
						for (int i = 0; i < mols.length; i++) {
							outMolIndex++;
							if (outTagName != null) {
								Object[] dataField = (Object[]) dataFieldValues
										.get(i);
								mols[i].setProperty(outTagName, dataField[0]
										.toString());
							}
							String infmt = mols[i].getInputFormat();
							int colon = (infmt != null ? infmt.indexOf(':') : -1);
							if (infmt != null && colon >= 0) {
								infmt = infmt.substring(0, colon);
							}
							// Database hits are cleaned when they have no coordinates (dimension
							// 0) and the output is not a Daylight format, or when -2 or -3 force
							// it.
							boolean cleanNeeded = (cleanDim > 0
									&& infmt != null && mols[i].getDim() == 0 && 
									!MolHandler.isDaylightFormat(outfmt));
	
							if (forceCleaning || cleanNeeded) {
								mols[i].clean(cleanDim, cleanOpts);
							}
							// As in convert0, an export error stops the search unless ignoreError
							// is set, in which case a message line is written instead.
							try {
								write(mols[i]);
							} catch (Exception e) {
								if (!ignoreError) {
									throw e;
								} else {
									String o = "Export error when writing molecule " + outMolIndex + ": " + e.getMessage();
									writeObject(o);
								}
							}
						}
					}
					if (searcher.isMaxResultCountReached()) {
						System.out.println("(Maximum hits reached)" + "\n");
					}
					if (searcher.isMaxTimeReached()) {
						System.out
								.println("(Maximum searching time reached)" + "\n");
					}
				}
				if (verbose >= 1) {
					System.err.println("Found " + searcher.getResultCount()
							+ " hits in table " + tableName + ".");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			exit(1);
		}
		hadDB = true;
        
    }

    /**
     * Writes text or raw bytes to the output; null and other types write nothing. In text mode a
     * string with one newline gives two println calls, otherwise the string is printed once, a
     * newline is added if missing, and the writer is flushed.
     */
    private void writeObject(Object o) throws IOException {
        if (o == null) {
            return;
        }

        if (o instanceof String) {
            String s = (String) o;

            if (textmode) {
                int index = 0;

                // The do-while prints at least one line, so an empty string still yields one empty
                // line.
                do {
                    int eolindex = s.indexOf('\n', index);

                    if (eolindex == -1) {
                        eolindex = s.length();
                    }
                    printwr.println(s.substring(index, eolindex));
                    index = eolindex + 1;
                } while (index < s.length());
            } else {
                printwr.print(s);
                if (!s.endsWith("\n")) {
                    printwr.print("\n");
                }
                
                printwr.flush();
            }
        } else if (o instanceof byte[]) {
            byte[] d = (byte[]) o;

            ostream.write(d);
            ostream.flush();
        }
    }

    /**
     * Searches the molecule for hits of the provided queries.
     * @param m the molecule which is tested
     */
    private boolean containsQuery(Molecule m)
            throws SearchException {
        // The clone is searched so that standardizing for similarity search does not change the
        // molecule that convert0 may write afterwards.
        Molecule m1 = (Molecule) m.clone();
        prepareMolSearch(m1);

        int qn = queryStructures.size();
        boolean match = false;
        // With no queries but an expression, the expression alone decides; it is compiled on first
        // use and reused for every later target.
        if (qn == 0 && expression != null) {
        	// chemical terms only
        	try {
        		if (evaluator == null) {
        			evaluator = new Evaluator();
        			context = new MolContext();
        			jep = evaluator.compile(expression, MolContext.class);
        		}
        		context.setMolecule(m1);
        		match = jep.evaluate_boolean(context);
				return match;
			} catch (ParseException e) {
				e.printStackTrace();
				throw new SearchException(e.getMessage());
			}
        }
        // With --and the first query that fails returns false and with --or the first that matches
        // returns true; when the loop ends, --and gives true and --or false, so for two queries
        // where only the second matches, --and returns false at i = 0 and --or returns true at i =
        // 1.
        for (int i = 0; i < qn; i++) {
            if (searchType == SearchConstants.SIMILARITY) {
                MolHandler mh = new MolHandler(m1);
                byte[] targetFP = mh.generateFingerprintInBytes(16, 2, 6);
                // Dissimilarity is 1 minus Tanimoto: a Tanimoto value of 0.85 gives 0.15, which
                // matches when the threshold is 0.2.
                double dissim = 1.0 - Similarity.getTanimoto(queryFP[i], targetFP);
                match = (dissim <= dissimilarityThreshold) ? true : false;
            } else {
	            if (qn > 1 || firstQuery) {
		            Molecule query = (Molecule) queryStructures.elementAt(i);
		            msearch.setQuery(query);
		            firstQuery = false;
	            }
	            // --allHits writes a header with the match count and then one line per match
	            // through sprintHits; a null result from findAll counts as no match.
	            if (allHits) {
	                int[][] hit;
	                hit = msearch.findAll();
	                match = hit != null;
	                try {
	                	if (searchType != 100) {
	                    if (match) {
	                        StringBuffer sb = new StringBuffer(200);
	                        int hl = hit.length;
	
	                        writeObject("    Query " +
	                                ((qn > 1) ? (i + 1) + " " : "") + "has " + hl +
	                                (hl == 1 ? " match:" : " matches:"));
	                        sprintHits(hit, sb);
	                    }
	                	} else {
	                		// For searchType 100 every match is counted: hit.length - 1 is added
	                		// here and convert0 adds the last one, so 3 matches raise
	                		// totalMolIndex by 3.
	                		if (match) {
	                			totalMolIndex += (hit.length - 1);
	                			return true;
	                		}
	                	}
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    exit(1);
	                }
	            } else {
	                match = msearch.isMatching();
	            }
            }
            if (andMultipleQueries && !match) {
                return false;
            }
            if (!andMultipleQueries && match) {
                return true;
            }
        }
        if (andMultipleQueries) {
            return true;
        }
        return false;
    }

    /**
     * Reapplies the search parameters, standardizes the target and sets it on msearch;
     * containsQuery calls this for every target before any query is tested.
     */
    private void prepareMolSearch(Molecule m) {
        if (verbose > 2) {
            mso.setVerbose(true);
            System.out.println("verbose");
        }

        setSearchParameters(msearch);
        standardize(m, false);
        msearch.setTarget(m);
    }
    
    /**
     * Writes one line per match, listing the matched target atom indices counted from 1.
     */
    private void sprintHits(int[][] hit, StringBuffer sb)
            throws IOException {
        for (int j = 0; j < hit.length; j++) {
            sb.setLength(0);
            sb.append("        Match " + (j+1) + ":");
            sb.append("[ ");

            for (int k = 0; k < hit[j].length; k++) {
                String si;

                // Integer.MIN_VALUE prints as -1; other values move one step away from zero, so 0
                // prints as 1 and -3 as -4.
                if (hit[j][k] == Integer.MIN_VALUE) {
                    si = "-1";
                } else {
                    si = Integer.toString((hit[j][k] >= 0)
                            ?(hit[j][k] + 1)
                            :(hit[j][k] - 1));
                }

                // Numbers are right-aligned in 4 columns, so "5" gets three leading spaces.
                if (si.length() < 4) {
                    for (int l = 0; l < 4 - si.length(); l++) {
                        sb.append(" ");
                    }
                }
                sb.append(si);
                sb.append(",");
            }
            // The last comma becomes a space, so the match [0, 4] prints as "Match 1:[    1,   5
            // ]" after the indent.
            sb.setCharAt(sb.length() - 1, ' ');
            sb.append("]");
            writeObject(sb.toString());
        }
    }

    /**
     * Returns the current position in the output file if the destination
     * is given by a RandomAccessFile.
     */
    public long otell()
            throws IOException {
        // Only a RandomAccessFile destination has a position to report.
        if (oraf == null) {
            throw new IOException("Search cannot determine output file position");
        }
        return oraf.getFilePointer();
    }

    /**
     * Closes the RandomAccessFile object which is the destination
     * output file.
     */
    public void close()
            throws IOException {
        // Only a RandomAccessFile destination can be closed here.
        if (oraf == null) {
            throw new IOException("Search cannot close file opened by someone else");
        }
        oraf.close();
    }
    
    private void printError(Exception ex) {
        printError(ex, ex.getMessage());
    }

    private void printError(String msg) {
        printError(null, msg);
    }
    
    /**
     * Builds a location prefix: the source name for String or File sources, then the reader's line
     * count and, when inMolIndex is above 0, the molecule number counted from 1; stream sources
     * get no name.
     */
    private void printError(Exception ex, String msg) {
        Object o = inFiles.elementAt(this.inFileIndex);
        String s = "";
        if (o instanceof String) {
            s +=((String) o) +":";
        } else if (o instanceof File) {
            s +=((File) o).getPath() +":";
        }
        if (mis != null) {
            s += (mis.getLineCount() + ": error in molecule");
            if (this.inMolIndex > 0) {
                s += " " + (this.inMolIndex + 1);
            }
            s += ":";
        }
        System.err.println(s + msg);
        if (ex != null) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls convert until it returns false and counts the calls that returned true; the exporter
     * is closed in every case, and an I/O or search error gives status 1.
     */
    private int run() {
        int n = 0;
        hadDB = false;
        
        try {
            while (convert()) {
                n++;
            }
            // When searchType is 100 the total count is the only result written.
            if (searchType == 100) {
            	writeObject(Integer.toString(totalMolIndex));
            }
        } catch (IOException ex) {
            printError(ex);
            return 1;
        } catch (SearchException sex) {
            printError(sex);
            return 1;
        } finally {
            try {
                exporter.close(2);
            } catch (IOException e) {
                printError(e);
            }
        }
        // The summary is printed only for file input, not after a database search.
        if (verbose > 0 && !hadDB) {
            if (n == 0) {
                System.err.println("No structures found.");
            } else {
                System.err.print(n + " molecule");
                if (n > 1) {
                    System.err.print("s");
                }
                System.err.println(" processed.");                
            }
        }
        
        return 0;
    }

    /**
     * Without arguments the help is printed and main returns without calling exit.
     */
    public static void main(String[] args) {
        if (args.length == 0) { // no arguments; show help message and exit
            System.out.println(strhelp);
            return;
        }
        int ecode = 0;
        Search mc = new Search();
        try {

            mc = new Search();
            // Parse the arguments, build queries and the search object, then process the inputs;
            // any exception on the way gives status 1.
            mc.setParameters(args);
            mc.init();
            ecode = mc.run();
        } catch (Exception ex) {
        	ex.printStackTrace();
            ecode = 1;
        } // catch

        exit(ecode);
    } // main()

    /**
     * Calls main() with exiting disabled.
     * @see SearchBase.exit( int).
     */
    public static void mainWithoutExit( String[] args) {
        // Clears the superclass flag isExitAllowed before running main, so exit calls made during
        // this run see exits as not allowed.
        isExitAllowed = false;
        main( args);
    }
}
