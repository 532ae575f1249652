package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.VersionInfo;
import org.nfunk.jep.ParseException;
import beldetia.pharmacophore.PFParameters;
import beldetia.pharmacophore.PharmacophoreFingerprint;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>Main class of the molecular dissimilarity evaluation program. 
 * Calculates statistics describing the effectiveness of a set of
 * descriptors in screening purposes on a given set of data. 
 * Screening effectiveness is expressed in terms of the
 * ability of descriptors and their metrics in efficiently selecting
 * potential ligands from compound databases.</p>
 *
 * <p>The evaluation is based on a target file, a test set file and
 * a query file given on the command line or in an XML configuration file.</p>
 *
 * <p>The program&#146;s output is a table of separator statistics for
 * at least 1 query compound or pharmacophore hypothesis for each metric
 * and molecular descriptor depending on the selected options. Each
 * row of the table shows the separator statistics for a given molecular
 * descriptor/metric pair.</p>
 *
 * <p>The output of the program can be directed either into a file, or 
 * onto the standard output. If target hit output is requested, the target
 * hits of each descriptor-metric combination are written into molecule files.</p>
 *
 * <p>The output starts with the following lines:</p>
 * <table border="0" cellpadding="0" cellspacing="0" width="100%">
 * <tr><td>1.  Target file name	target file name</td></tr>
 * <tr><td>2.  Test set file name	test set file name</td></tr>
 * <tr><td>3.  Query file name		query file name</td></tr> 
 * <tr><td>4.  empty line</td></tr> 
 * <tr><td>5.  Number of queries	query number</td></tr>
 * <tr><td>6.  Number of test set elements	test set number</td></tr>
 * <tr><td>7.  Number of targets	 target number</td></tr>
 * <tr><td>8.  empty line</td></tr>
 * </table>
 *
 */

public class HitStatistics {

    /** New line character. */
    private static final String NL = System.getProperty("line.separator");

    /** String to hold the user home directory. */
    private static final String UserHome = System.getProperty("user.home");

    /** File separator character. */
    private static final String FileSep = System.getProperty("file.separator");

    /** The name of the calculator. */
    private static final String PrgName = "HitStatistics";

    /** The header of the printable output. */
    private static final String PrgHeader = NL + PrgName + " - "
        + "Molecular Descriptor Screening Statistics "
        + VersionInfo.JCHEM_VERSION + "," + NL
        + "(C) 2002-2008 Sample Labs." + NL;

    /** General usage information. */
    private static final String UsageInfo = PrgHeader +
        "Calculates performance statistics of a given screen of target "+
        "molecules." + NL + NL +
        "Usage: " + PrgName + " <target file> <test file> <query file> [options]"+
        NL + NL +
        "General options: " + NL +
        "  -h, --help               this help message" + NL +
        "  -x, --expert-help        advanced options for expert users" + NL +
        "  -v, --verbose            verbose" + NL +
        NL + "Output options:" + NL +
        "  -o, --output <filepath>  statistics output file name with full path" +
        NL +
        "  -T, --target-hit-output" + NL +
        "                           output target molecule hits into molecule files" +
        NL +
        "                             separately for each descriptor and metric with" +
        NL +
        "                             automatic file naming." + NL +
        "  -e, --precision <prec>   number of decimal places after the decimal point" +
        NL +
        NL + "Descriptor options: " + NL +
        "  -k, --descriptor <type> <common descriptor options> <type specific flags> " +
        NL +
        "                           use/generate descriptors of the given type " + NL +
        "                             according to the type specific flags (see below)" +
        NL +
        "                             Supported types are: CF, PF" + NL +
        NL + "Common descriptor options: " + NL +
        "  -c, --config <configfile> " + NL +
        "                           path and name of the XML configuration file" +
        NL +
        "  -t, --use-tag [<name>]   use existing descriptor data" + NL +
        "  -M, --metric {<name>}    use the metric <name> as specified in the config file" +
        NL +
        NL + "Descriptor type specific options: " + NL +
        NL + "2D pharmacophore fingerprint options:" + NL +
        "  -z, --fuzzy <smoothing factor> " + NL +
        "                           generate fuzzy fingerprints with the given" + NL +
        "                              fuzzy smoothing factor " + NL +
        NL + "Similarity options:" + NL +
        "  -Q, --compare-queries    compare against query pharmacophores" + NL +
        "  -H, --compare-hypothesis [<name> [C]]" + NL +
        "                           compare against hypothesis <name>" + NL +
        "                             Valid names are: Minimum, Average, Median." + NL +
        "                             Default hypothesis type is Minimum." + NL +
        "                             'C' indicates consensus fingerprint." + NL +
        "                             This flag may occur more than once with different" +
        NL +
        "                             hypothesis types." + NL +
        NL + "Statistics options:" + NL +
        "  -b, --by-metrics         calculate statistics by each descriptor and metric" +
        NL +
        "                             separately" + NL +
        "  -d, --by-descriptors     calculate statistics by each descriptor separately" +
        NL +
        "  -a, --by-all             calculate overall statistics" + NL +
        "  -s, --metric-distribution <lower bound> <upper bound> <histogram count>" +
        NL +
        "                           generate information about the distribution of" +
        NL +
        "                             metric values. Histogram count determines the" +
        NL +
        "                             number of histograms to be generated (resolution)." +
        NL +
        "                             From these histograms two gather the number of" +
        NL +
        "                             dissimilarity values below and above the given" +
        NL +
        "                             lower and upper bounds." + NL +
        "  -f, --memory-safe-mode   for cases when large number of molecules are to be" +
        NL +
        "                             processed, in this case dissimilarity values are" +
        NL +
        "                             not stored, but recalculated, if necessary." +
        NL +
        NL + "";
        
    /**
     * Additional beldetia.cmdline usage help nformation for expert users.   
     */     
    private static final String ExpertOptions =
        "" + NL +
        "Advanced options for expert users:" + NL +
        "" + NL +
        "2D pharmacophore fingerprint options:" + NL +
        "  -P, --PMAP-tag [<name>]  use existing PMAP data" + NL +
        "  -G, --Gaussian-cutoff <value> " + NL +
        "                           not smoothing outside <value>*sigma" + NL +
        "  -B, --smoothing-bound <value> " + NL +
        "                           lower bound for fuzzy smoothing " + NL +
        "  -A, --asymmetrical-smoothing" + NL +
        "                           do not smooth left side" + NL +
        "  -R, --ignore-rotomers   do not take into accound the effect of rotatable" +
        NL +
        "                             bonds" + NL +
        "" + NL +
        "Similarity options:" + NL +
        "  -r, --descriptors-and    thresholds for all descriptors, default is any" +
        NL +
        "  -m, --metrics-and        thresholds for all metrics, default is any" + NL +
        "  -Z, --zero-threshold     percentage threshold for zero limit in median" +
        NL +
        "                             hypothesis" + NL +
        "" + NL +
        "Statistics options:" + NL +
        "  -l, --selectivity-asymmetry <value>" + NL +
        "                           asymmetry factor for evaluator function selectivity" +
        NL +
        "                           effectiveness. Default is 0.5 (no asymmetry)." +
        NL +
        "" + NL + "";

    // ============================= Program variables ===========================

    /** The output stream, to which the detailed information is written - if file*/
    private static PrintStream outFile = System.out;

    /** CmdLine structure for the command line parser. */
    private static CmdLine cmdLine = null;

    /** Verbose flag. Set this flag for running the calculations in
        verbose mode.
    */
    private static boolean verbose = false;

    /** Target file name with full path.  */
    private static String targetFileName = null;

    /** Similars file name with full path.  */
    private static String testSetFileName = null;

    /** Query file name with full path. */
    private static String queryFileName = null;

    /** Flags input descriptors in descriptor data file.  */
    private static boolean descrInput = false;

    /**
     * Indicates whether target hit molecules will be written into files
     * or not.
     * Molecule files are automatically created for target hits for each
     * screening option.
     */
    private static boolean targetHitOutput = false;

    /** Number of molecular descriptors defined. */
    private static int descriptorCount = 0;

    /** Array to hold the defined molecular descriptors. */
    private static MolecularDescriptor[] descriptors = null;

    /**
     * Optional tag names to be used when loading descriptor DATA form file.
     * <br>The selected tags for the MDReader are stored in this array.
     */
    private static String[] tagNames = null;

    /**
     * Array to hold the type name for every defined descriptor, neccessery
     * for reading descriptors from a descriptor file.
     */
    private static String[] descrNames = null;

    /**
     * Bidimensional array to hold the metric indices for each descriptors.
     * The first index contains the index of the descriptor, as it
     * appears in the defined descriptors array, the second index
     * contains the index of the metric.
     */
    private static int[][] metricIndices = null;

    /** Output precision (decimal places). */
    private static int precision = 2;

    /** Holds the chosen hypothesis names. */
    private static ArrayList hypoNames = new ArrayList();

    /** Zero threshold percentage for median hypothesis generator. */
    private static float zeroThreshold = -1.0f;

    /**
     * Contains all the query and homolog elements.
     */
    private static MDReader queryReader = null;

    /**
     * Test set, which is supposed to contain homologs of the query elements.
     */
    private static MDReader testSetReader = null;

    /**
     * Target set, which is supposed to contain molecules heterogenous
     * to the query elements.
     */
    private static MDReader targetReader = null;

    /** Indicates which hypothesis is a consensus fingerprint
        for the minimum hypothesis in scaling. */
    private static int scalingHypoIndex = -1;

    /** Specifies whether memory safe mode is on or not.
        In memory safe mode dissimilarity values are not stored,
        but recalculated, if necessary.
    */
    private static boolean memorySafeMode = false;

    /**
     * Asymmetry factor of the selectivity evaluator function.
     * Default value is 0.5, no asymmetry.
     */
    private static float alpha = 0.5f;

    /**
     * Flag indicating that queries will be compared directly.
     */
    private static boolean compareQueries = false;

    /** Logical AND was specified for the descriptors or no. */
    private static boolean andDescriptors = false;

    /** Logical AND was specified for the metrics or no. */
    private static boolean andMetrics = false;

    /** Metric based statistics were selected. */
    private static boolean byMetrics = false;

    /** Descriptor based statistics were selected. */
    private static boolean byDescriptors = false;

    /** Overall statistics were selected. */
    private static boolean byAll = false;

    /** Metric value distribution was selected. */
    private static boolean metricDistribution = false;

    /** Metric distribution lower bound. */
    private static float lowerBound = 0.0f;

    /** Metric distribution upper bound. */
    private static float upperBound = 1.0f;

    /** Number of histograms for metric distribution. */
    private static int nHistograms = 100;

    /**
     * General similarity object
     * containing queries and 
     * definition of the compare conditions.
     */
    private static MDSimilarity similarity = new MDSimilarity();

    /**
     * Evaluates the quality of different pairs of separator sets.
     */
    private static MDHitEvaluator evaluator = null;

    /**
     * This set contains only simple descriptors,
     * those information units,
     * by which we compare molecules.
     */
    private static MDSet mdSet = null;

    /** 
     * Maximum number of molecules allowed.
     */
    private static int maxAllowed = Integer.MAX_VALUE;

	// ========================== Public methods =================================

    /**
     * Calculates similarity statistics from the command line.
     *
     * @param args Command line arguments.
     */
    public static void main(String [] args) {

        // Static state is reset so that calling main repeatedly in one JVM starts from defaults
        // each time.
        clearAllVariables();

        try {
            // load from xml
            if (args != null && args.length > 0 && args[0].equals("config")) {
                // get args from xml config file
                args = getArgsFromXML(args);
            }

            cmdLine = new CmdLine(args);

            // A false return means help was printed and nothing else runs.
            if (processCmdLineOptions()) {
                // Initialize MDSet as well
                mdSet = new MDSet(descriptorCount); // to store a single molecule each.
                mdSet.setDescriptors(descriptors);
                MDSetParameters mdSetPar = new MDSetParameters(descriptorCount); // to set weights
                mdSet.setParameters(mdSetPar);

                // Open molecule input files.
                initSources();
                // Initilaize the evaluator object
                initEvaluator();

                // Calculate and print statistics
                verboseMsg(NL + "Processing started at " +
                               new GregorianCalendar().getTime() + NL);
                calcStatistics();

                // After the molecule generations are completed,
                // close all readers.
                queryReader.close();
                targetReader.close();
                testSetReader.close();

                verboseMsg("Processing finished at " +
                               new GregorianCalendar().getTime() + NL);
            }

        } catch (Exception ex) {
            // All failures, including bad arguments, end here after being printed, and main
            // returns normally.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Set static fields to their default values (null, 0, or false).
     * Called at the start of each run.
     */
    private static void clearAllVariables() {
        // Program variables.
        // The output stream, to which the detailed information is written - if file.
        outFile = System.out;
        // CmdLine structure for the command line parser.
        cmdLine = null;
        // Verbose flag.
        verbose = false;
        // Target file name with full path. 
        targetFileName = null;
        // Similars file name with full path. 
        testSetFileName = null;
        // Query file name with full path.
        queryFileName = null;
        // Flags input descriptors in descriptor data file. 
        descrInput = false;
        // Flags that target hit molecules will be written into files
        // or not.
        targetHitOutput = false;
        // Number of molecular descriptors defined.
        descriptorCount = 0;
        // Array to hold the defined molecular descriptors.
        descriptors = null;
        // Optional tag names to be used when loading descriptor DATA form file.
        // The selected tags for the MDReader are stored in this array.
        tagNames = null;
        // Array to hold the type name for every defined descriptor.
        descrNames = null;
        // Bidimensional array to hold the metric indices for each descriptors.
        metricIndices = null;
        // Output precision (decimal places).
        precision = 2;
        // Holds the chosen hypothesis names.
        hypoNames = new ArrayList();
        // Contains all the query and substituent elements.
        queryReader = null;
        // Test set, which is supposed to contain substituents of the query elements.
        testSetReader = null;
        // Target set, which is supposed to contain molecules heterogenous
        // to the query elements.
        targetReader = null;
        // Indicates which hypothesis is a consensus fingerprint
        // for the minimum hypothesis in scaling.
        scalingHypoIndex = -1;
        // Specifies whether memory safe mode is on or not.
        memorySafeMode = false;
        // Asymmetry factor of the selectivity evaluator function.
        // Default value is 0.5, no asymmetry.
        alpha = 0.5f;
        // If there are no hypotheses, queries are compared directly.
        compareQueries = false;
        // Logical AND was specified for the descriptors.
        andDescriptors = false;
        // Logical AND was specified for the metrics.
        andMetrics = false;
        // Metric based statistics were selected.
        byMetrics = false;
        // Descriptor based statistics were selected.
        byDescriptors = false;
        // Overall statistics were selected.
        byAll = false;
        // Metric value distribution was selected.
        metricDistribution = false;
        // Metric distribution lower bound.
        lowerBound = 0.0f;
        // Metric distribution upper bound.
        upperBound = 1.0f;
        // Number of histogramsfor metric distribution.
        nHistograms = 100;
        // General similarity object
        // containing queries and 
        // definition of the compare conditions.
        similarity = new MDSimilarity();
        // Evaluates the quality of different compare methods.
        evaluator = null;
        // This set contains only simple descriptors,
        // those information units,
        // by which we compare molecules.
        mdSet = null;
        // Maximum number of molecules allowed.
	maxAllowed = Integer.MAX_VALUE;
    }

    /**
    * Calculates the selected statistics and prints them on the standard
    * output or into the selected output file.
    * @see #initOutFile
    * @see #writeDescrToOutFile
    * @see #writeHeaderToOutFile()
    * @see #writeMoleculeNumbersToOutFile
    * @see #writeEvaluatorValuesToOutFile
    * @see #writeDistributionHeaderToOutFile
    * @see #writeDistributionToOutFile
    */
    private static void calcStatistics() throws MDReaderException {
        MDReader tReader = targetReader;
        MDReader tsReader = testSetReader;

        if (!memorySafeMode) {
            // Dissimilarities are computed once up front here; screen and calcMetricDistribution
            // then work from the stored values.
            evaluator.calcDissimilarity(tsReader, tReader);
        } else {
            // In memory safe mode the readers are wrapped in array readers that can be rewound,
            // because every descriptor-metric pair rescans both sets instead of using stored
            // dissimilarities.
            tsReader = new MDArrayReader(testSetReader);
            tReader = new MDArrayReader(targetReader);
            // Component-wise comparison is needed in memory safe mode, where values are
            // recalculated for each descriptor and metric.
            similarity.setComponentWise(true);
        }

        // Called after calcDissimilarity so that molecule counts are known; in memory safe mode
        // they are still unknown and initOutFile leaves them out.
        initOutFile();

        // In memory safe mode molecule numbers are known only after the
        // first screening, so they are written only once at that point.
        boolean firstTime = true;
        
        // Statistics are calculated and printed
        // for each specified descriptor and metric separately.
        if (byMetrics) {
            // In memory safe mode the header must wait until the molecule counts are written after
            // the first screen, keeping the line order of the output.
            if (!memorySafeMode) {
                writeHeaderToOutFile();
            }

            for (int d = 0; d < descriptorCount; d++) {
                String descrName = descrNames[d];
                MolecularDescriptor descr = descriptors[d];
                MDParameters params = descr.getParameters();
                params.setOutputPrecision(precision);
                for (int m = 0; m < metricIndices[d].length; m++) {
                    int index = metricIndices[d][m];
                    // Selects the metric on the shared parameters object; the threshold and metric
                    // name read next depend on this selection.
                    params.setCurrentParametrizedMetric(index);
                    // Statistics are calculated.
                    // If the number of homologs or decoys is too high,
                    // memory base is preferred, because only small number
                    // of descriptors need to be stored simultaneously.
                    float[] E;
                    if (!memorySafeMode) {
                        E = evaluator.screen(d, index, params.getThreshold());
                    } else {
                        E = evaluator.screen(d, index, params.getThreshold(), tsReader, tReader);
                        // firstTime is shared with the distribution pass, so molecule counts are
                        // printed only once, whichever pass screens first.
                        if (firstTime) {
                            writeMoleculeNumbersToOutFile();
                            writeHeaderToOutFile();
                            firstTime = false;
                        }
                    }
                    // Results are printed into the output stream.
                    writeEvaluatorValuesToOutFile(d, index, E);
                }
            }
        }
        
        // Descriptor statistics, those in which separator values
        // are generated by compensation of metric values
        // are not implemented yet.
        
        if (byDescriptors) {
            // not implemented yet.
        }
 
        if (byAll) {
            // not implemented yet
        }
        
        // Metric distibutions are gathered if needed.
        if (metricDistribution) {
            writeDistributionHeaderToOutFile();
            for (int d = 0; d < descriptorCount; d++) {
                // Descriptor name is printed.
                String descrName = descrNames[d];
                MolecularDescriptor descr = descriptors[d];
                MDParameters params = descr.getParameters();
                params.setOutputPrecision(precision);
                writeDescrToOutFile(descrName);
                for (int m = 0; m < metricIndices[d].length; m++) {
                    int index = metricIndices[d][m];
                    params.setCurrentParametrizedMetric(index);
                    // Statistics are calculated.
                    // If the number of homologs or decoys is too high,
                    // memory base is preferred, because only small number
                    // of descriptors need to be stored simultaneously.
                    float[] values = new float[nHistograms + 1];
                    int[] distr;
                    if (!memorySafeMode) {
                        distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound, nHistograms, values);
                    } else {
                        distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound, nHistograms, values, tsReader, tReader);
                        if (firstTime) {
                            writeMoleculeNumbersToOutFile();
                            firstTime = false;
                        }
                    }
                    // Results are printed into the output stream.
                    writeDistributionToOutFile(d, values, distr);
                }
            }
        }

        // Closes the output only if it is a file; standard output is flushed and stays open.
        if (outFile != System.out) {
            outFile.close();
        } else {
            outFile.flush();
        }
    }

    /**
     * Writes general information about the input files and the similarity
     * evaluation conditions into the output.
     */
    private static void initOutFile() {
        // Information about the generation is printed.
        outFile.println("Target file name\t" + targetFileName);
        outFile.println("Test set file name\t" + testSetFileName);
        outFile.println("Query file name\t" + queryFileName);
        outFile.println();

        outFile.println("Number of queries\t" + similarity.getNrOfQueries());
        if (!memorySafeMode) {
            outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
            outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
            outFile.println();
        }
    }

    /**
     * Writes the heading of the statistics for each descriptor-metric pair
     * when calculating <i>by metrics</i> statistics.
     * @see #calcStatistics
     */
    private static void writeHeaderToOutFile() {
        outFile.print("Descr\tMetric\t");
        for (int i = 0; i < evaluator.evaluatorFunctions.length; i++) {
            outFile.print(evaluator.evaluatorFunctions[i] + "\t");
        }
        outFile.println("Threshold\tTest Hits\tTarget Hits\tBefore actives");
    }

    /**
     * Writes the name of a descriptor to the output.
     * @param descrName Name of the descriptor.
     * @see #calcStatistics
     */
    private static void writeDescrToOutFile(String descrName) {
        outFile.println(descrName);
    }

    /**
     * Writes the number of test set molecules and the number of target molecules
     * to the output. In case of memory safe mode, these values are printed
     * after the first calculation.
     * @see #calcStatistics
     */
    private static void writeMoleculeNumbersToOutFile() {
        outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
        outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
        outFile.println();
    }

    /**
     * Writes evaluation functions, e.g. Selectivity, ENR values and hit numbers.
     * @param descrIndex Index of the descriptor.
     * @param metricIndex Index of the metric.
     * @param E the values of the evaluation functions
     * @see #calcStatistics
     * @throws beldetia.descriptors.MDReaderException
     */
    private static void writeEvaluatorValuesToOutFile(int descrIndex, int metricIndex, float[] E) throws MDReaderException {

        DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm();
        outFile.print(descrNames[descrIndex] + "\t" +
                      descriptors[descrIndex].getMetricName() + "\t");
        for (int i = 0; i < E.length; i++) {
            // NaN is printed as Java's raw float text, since the DecimalFormat would not give a
            // readable value for it.
            if (Float.isNaN(E[i])) {
                outFile.print(E[i] + "\t");
            } else {
                outFile.print(decFormat.format(E[i]) + "\t");
            }
        }
        
        int nDissimilarHits = evaluator.getNumberOfDissimilarHits();
        
        // Number of inserted dissimilars are counted.
        ArrayList[] dissimilars = evaluator.getInsertedDissimilars();
        // Sums inserted dissimilars over all hypotheses/queries; the per-list sizes are printed
        // afterward.
        int nInsertedDissimilars = 0;
        for (int i = 0; i < dissimilars.length; i++) {
            nInsertedDissimilars += dissimilars[i].size();
        }
        
        outFile.print(decFormat.format(evaluator.getThreshold(descrIndex, metricIndex)) + "\t" +
                evaluator.getNumberOfSimilarHits() + "\t" +
                nDissimilarHits + "\t" +
                nInsertedDissimilars);

        // Number of inserted dissimilars are printed for each hypothesis.
        outFile.print("\t" + dissimilars[0].size());
        for (int i = 1; i < dissimilars.length; i++) {
            outFile.print(", " + dissimilars[i].size());
        }

        outFile.println();
        
        // If the user requested to output target hit molecules, this is done here.
        if (targetHitOutput) {

            // Target hit indices are stored into an array,
            // simplifying the searching
            int[] targetHitIds = new int[nDissimilarHits];
            for (int i = 0; i < nDissimilarHits; i++) {
                targetHitIds[i] = evaluator.getNextDissimilarHit();
            }

            int nDissimilars = evaluator.getNumberOfDissimilars();
            int hitCounter = 0;

            // Prepare file name
            String fn = targetFileName + "-" + new File(queryFileName).getName() + "-" + descrNames[descrIndex] + "-" + descriptors[descrIndex].getMetricName();

            // If hypothesis names were used with, they are added to the file name.
            for (int i = 0; i < hypoNames.size(); i++) {
                // Every chosen hypothesis name is added, so runs with different -H selections
                // write different files.
                fn = fn + "-" + (String) hypoNames.get(i);
            }

            try {
                BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(targetFileName));
                MolImporter molImp = new MolImporter(new MolInputStream(inFile));
                String inFormat = molImp.getFormat();

                // Determine output format and file extension.
                String outFormat = inFormat.equals("mol") ? "sdf" : inFormat;
                String outExtension = inFormat.equals("mol") ? ".sdf" :
                        (MolHandler.isDaylightFormat(inFormat) ? ".smiles" : "." + inFormat);

                // In case of daylight format, molecules are separated by new line character.
                String sep = (MolHandler.isDaylightFormat(inFormat) ? "\n" : "");
                fn = fn + outExtension;
                // An existing file with the same name is overwritten on each descriptor-metric
                // pair.
                PrintStream targetHitFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));

                Molecule molecule = molImp.read();

                // The loop stops once all hits are written, so the rest of the target file is not
                // read.
                for (int i = 0; i < nDissimilars && hitCounter < nDissimilarHits; i++) {
                    // Relies on the hit indices from getNextDissimilarHit arriving in ascending
                    // order and counting records of the target file from zero; an out-of-order
                    // index would never match and stops later hits from being written.
                    if (i == targetHitIds[hitCounter]) {
                        targetHitFile.print(molecule.toFormat(outFormat) + sep);
                        hitCounter++;
                    }
                    // Reading advances in step with i so that molecule is always the i-th record
                    // of the target file.
                    molecule = molImp.read();
                }
                // Output files are closed after the generation of each hit
                // and each hit file can be saved immediately.
                targetHitFile.close();
            } catch (IOException ioe) {
                System.err.println("Failed to create file " + fn);
            }
        }
    }
    
    /** 
     * Writes descriptor metric distribution values into the output.
     * @param descrIndex Index of the descriptor.
     * @param values Metric values at interval boundaries, such as
     *               histogram[i] contains elements between values[i]
     *               and values[i+1].
     * @param distr Histograms at each descriptor-metric pair and metric value.
     * @see #calcStatistics
     */
    private static void writeDistributionToOutFile(int descrIndex, float[] values, int[] distr) {
        DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm();
        outFile.println("\t" + descriptors[descrIndex].getMetricName());
        for (int i = 0; i < nHistograms; i++) {
            outFile.println("\t\t\t[" + decFormat.format(values[i]) + ", " +
                    decFormat.format(values[i+1]) + "]" + "\t" + distr[i]);
        }
    }

    /**
     * Writes the heading of the distribution statistics.
     * @see #calcStatistics
     */
    private static void writeDistributionHeaderToOutFile() {
        outFile.println("\nMetric Distributions\n");
    }

    /**
     * Generates the selected hypotheses from the query set and loads them
     * into the MDSimilarity object containing the compare parameters
     * between different separator sets, then creates the evaluator.
     * @throws beldetia.descriptors.MDReaderException
     */
    private static void initEvaluator() throws MDReaderException {

        // Read in query molecules.
        MDArrayReader qar = new MDArrayReader(queryReader);

        // Here similarities of individual queries are calculated.
        if (compareQueries) {
            similarity.addQueries(qar);
            // Rewinds after adding individual queries so the hypothesis loop can read them again.
            qar.reset();
        }

        // Fill each query hypothesis with compounds.
        for (int h = 0; h < hypoNames.size(); h++) {
            MDHypothesisGenerator hypoGen = MDHypothesisCreator.create((String) hypoNames.get(h));

            // Zero percentage threshold must be set separately for
            // median hypothesis generator.
            if (hypoGen instanceof MDMedHypothesisGenerator && zeroThreshold >= 0.0f) {
                ((MDMedHypothesisGenerator) hypoGen).setZeroPercentageThreshold(zeroThreshold);
            }

            // Each query is added to the hypothesis generation process.
            for (MDSet query = qar.next(); query != null; query = qar.next()) {
                hypoGen.add(query);
            }
            // The reader is rewound after each pass because every hypothesis, and the fallback,
            // reads all queries again.
            qar.reset();
            MDSet hypothesis = hypoGen.generate();

            // Generated hypothesis is added to the set of query fingerprints.
            similarity.addQuery(hypothesis);

            // If this hypothesis is used later to scale other descriptors,
            // its metric scaling hypnoses are set to itself for all descriptors.
            if (h == scalingHypoIndex) {
                for (int d = 0; d < hypothesis.size(); d++) {
                    MolecularDescriptor component = hypothesis.getDescriptor(d);
                    component.getParameters().setScalingHypothesis(component);
                }
            }
        }

        // To compare with minimum hypothesis, that should be scaled
        // on itself at this point.
        if (scalingHypoIndex == -1) {
            // Without a chosen consensus hypothesis, a minimum hypothesis is built only so each
            // descriptor has a scaling hypothesis; it is not added to the queries.
            MDMinHypothesisGenerator hypoGen  = new MDMinHypothesisGenerator();

            // Each query is added to the hypothesis generation process.
            for (MDSet query = qar.next(); query != null; query = qar.next()) {
                hypoGen.add(query);
            }
            qar.reset();
            
            MDSet hypothesis = hypoGen.generate();
            // Scaling hypnoses are set to itself for all descriptors.
            for (int d = 0; d < mdSet.size(); d++) {
                MolecularDescriptor component = hypothesis.getDescriptor(d);
                component.getParameters().setScalingHypothesis(component);
            }
        }

        // Metrics are selected for the similarity evaluation.
        for (int d = 0; d < descriptorCount; d++) {
            for (int m = 0; m < metricIndices[d].length; m++) {
                // Float.MAX_VALUE is given as the initial threshold for every chosen metric, so no
                // pair is excluded before screening sets the threshold.
                similarity.useMetric(d, metricIndices[d][m], Float.MAX_VALUE);
            }
        }

        // Compare method is set to AND for descriptors and metrics, if selected.
        if (andMetrics) {
            similarity.passWithAllMetrics();
        } else {
            similarity.passWithOneMetric();
        }
        if (andDescriptors) {
            similarity.passWithAllDescriptors();
        } else {
            similarity.passWithOneDescriptor();
        }

        // Similarity evaluation object is initialized.
        evaluator = new MDHitEvaluator(similarity);
        // Set asymmetry factor for evaluator functions.
        evaluator.setSelectivityAsymmetryFactor(alpha);
    }

    /**
     * Process the command line options specified by the user.
     *
     * @return Returns whether the program should continue running
     *
     * @throws ArgumentException Wrong argument construction.
     * @throws FileNotFoundException Failure to create output file.
     * @throws IOException I/O error in processing options.
     * @throws ParseException Wrong parameter.
     * @throws MDParametersException Failed to process similarity options.
     * @throws MDReaderException  Reading input file failed.
     * @see #getInputFileNames
     * @see #alloc
     * @see #processOutputOptions
     * @see #processDescriptorOptions
     * @see #processSimilarityOptions
     * @see #processStatisticsOptions
     * @see #processRemaining
     */
    private static boolean processCmdLineOptions()
        throws ArgumentException, FileNotFoundException, IOException, ParseException, MDReaderException, MDParametersException {

        // Any option is needed to process the request.
        if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
            System.out.println(UsageInfo);
            return false;
        } else if (cmdLine.find('x', "expert-help") != -1) {
            // Advanced help for expert users
            System.out.println(UsageInfo + ExpertOptions);
            return false;
        }

        // Get file names.
        getInputFileNames();

        // Alloc memory depending on the number of descriptors, etc.
        alloc();

        // Is verbose mode?
        verbose = cmdLine.find('v', "verbose") != -1;
        verboseMsg(PrgHeader + NL);

        // Process output options (-e, -o, -T).
        processOutputOptions();

        // Process descriptors (-k).
        processDescriptorOptions();

        // Process similarity options (-H, -Z, -Q, -r, -m).
        processSimilarityOptions();

        // Process statistics option (-b, -d, -a, -s, -f, -l).
        processStatisticsOptions();

        // Process remaining flags, print unknown switches.
        processRemaining();

        return true;
    }

    /**
     * Get input target, test set, and query file name strings.
     *
     * @throws ArgumentException If any of the three files is missing.
     */
    private static void getInputFileNames() throws ArgumentException {
        // The first three non-option arguments are, in order, target, test set and query file.
        targetFileName = cmdLine.getFileName(0);
        if (targetFileName == null) {
            throw new ArgumentException("Missing target, " +
                                        "similar and query file names");
        }

        testSetFileName = cmdLine.getFileName(1);
        if (testSetFileName == null) {
            throw new ArgumentException("Missing similar and query file names");
        }

        queryFileName = cmdLine.getFileName(2);
        if (queryFileName == null) {
            throw new ArgumentException("Missing query file name");
        }
    }

    /**
     * Allocate memory for the separator, description and output file
     * handling.
     *
     * @throws ArgumentException Not enough or wrong parameters are provided. 
     */
    private static void alloc() throws ArgumentException {
        // Every -k occurrence defines one descriptor; at least one is required.
        descriptorCount = cmdLine.countFlag('k', "descriptor");
        if (descriptorCount == 0) {
            throw new ArgumentException("At least one molecular descriptor should be specified");
        }

        descriptors = new MolecularDescriptor[descriptorCount];
        metricIndices = new int[descriptorCount][];
        tagNames = new String[descriptorCount];
        descrNames = new String[descriptorCount];
    }

    /**
     * Process output options specified by the user.
     *
     * @throws ArgumentException Parameter error.
     * @throws FileNotFoundException Wrong file name specified.
     */
    private static void processOutputOptions()
        throws ArgumentException, FileNotFoundException {
        // Set number of decimal places.
        int precPos = cmdLine.find('e', "precision", 1);
        if (precPos != -1) {
            // precision is applied later to each descriptor's parameters as the number of decimal
            // places.
            precision = cmdLine.getInt(precPos + 1);
        }

        // Open output-file for writing.
        int outPos = cmdLine.find('o', "output", 1);
        if (outPos != -1) {
            String fn = cmdLine.getString(outPos + 1);
            try {
                // A new output file replaces standard output for the statistics; if it cannot be
                // opened, output stays on standard output.
                outFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
            } catch (IOException ioe) {
                System.err.println("Failed to create file " + fn);
            }
        }
        
        // target output molecule files?
        targetHitOutput = cmdLine.find('T', "target-hit-output") != -1;
    }

    /**
     * Process options related to molecular descriptor calculations.
     *
     * @throws ArgumentException Not enough or wrong parameters are provided. 
     * @throws IOException File not found, etc.
     * @throws ParseException Wrong parameter.
     * @throws MDParametersException Unrecognized parameter.
     *
     * @see #processCommonDescriptorOptions
     * @see #processPFOptions
     * @see #processCFOptions
     * @see #processCommonMetricOptions
     */
    private static void processDescriptorOptions()
        throws ArgumentException, IOException, ParseException, MDParametersException {

        for (int i = 0; i < descriptorCount; i++) {

            // All options (like -c, -t, -M, ...) following
            // this descriptor type (-k) belogs to this descriptor. Lock them.
            cmdLine.lockDynamicBlock('k', "descriptor");

            // Process descriptor type and name.
            String descrType = cmdLine.getParamString('k', "descriptor");
            if (descrType == null) {
                throw new ArgumentException("Missing descriptor type name");
            }
            descrNames[i] = descrType;

            // Process options: -t.
            processCommonDescriptorOptions(i, descrType);

            // Process descriptor type especific options.
            if (descrType.equals("PF") || descrType.equals("PharmacophoreFingerprint")) {
                processPFOptions(i);    // -z, ...
                processCommonMetricOptions(i);    // -M
            } else if (descrType.equals("CF") || descrType.equals("ChemicalFingerprint")) {
                processCFOptions(i);    // -c
                processCommonMetricOptions(i);    // -M
            } else {
                // Any other type name is loaded as a custom descriptor whose parameters class is
                // found by name.
                MolecularDescriptor md = MolecularDescriptor.newInstance(descrType);
                int cPos = cmdLine.find('c', "config", 1);
                // A missing -c is an error only for descriptors that need a config; otherwise cPos
                // stays -1 and is never read.
                if (cPos == -1) {
                    if (md.needsConfig()) {
                        throw new ArgumentException("Missing -c flag. A valid XML configuration file has to be provided.");
                    }
                }
                // Finds the name of MDParameters belonging to the user-defined moleculardescriptor,
                // and instantiates it.
                String paramName = md.getParametersClassName();
                try {
                    Class p = Class.forName(paramName);
                    MDParameters params = (MDParameters) p.newInstance();
                    if (md.needsConfig()) {
                        params.fromFile(new File(cmdLine.getString(cPos + 1)));
                    }
                    md.setParameters(params);
                    descriptors[i] = md;
                    processCommonMetricOptions(i);    // -M
                } catch (Exception cnfe) {
                    cnfe.printStackTrace();
                    throw new ArgumentException("Wrong name: custom MolecularDescriptor " + descrType +
                                                " is not available. Failed to access MDParameters" +
                                                " subclass " + paramName + ".");
                }
            }
            cmdLine.unlockDynamicBlock();
        }
    }

    /**
     * Processing options common for any kind of descriptors.
     *
     * @throws ArgumentException Not enough or wrong parameters are provided.
     *
     * @param descrId Descriptor index.
     * @param defaultTagName Tag of the descriptor to be used if no tag name is specified.
     */
    private static void processCommonDescriptorOptions(int descrId, String defaultTagName)
        throws ArgumentException {
        int tPos = cmdLine.find('t', "use-tag", 0, 1);
        if (tPos != -1) {
            // A bare -t uses the descriptor type as tag name.
            tagNames[descrId] = (cmdLine.getParamCount(tPos) == 0) ? defaultTagName : cmdLine.getString(tPos + 1);
        }
    }

    /**
     * Processing options for the metrics of the descriptor defined by the
     * given index.
     *
     * @param descrId Index of the descriptor whose metric options are processed.
     * @throws ArgumentException Not enough or wrong parameters are provided.
     */
    private static void processCommonMetricOptions(final int descrId)
        throws ArgumentException {

        MolecularDescriptor md = descriptors[descrId];
        md.getParameters();

        // -M may take from zero up to as many names as the descriptor has metrics; zero names is
        // rejected below.
        int metrPos = cmdLine.find('M', "metric", 0, md.getNumberOfMetrics());
        if (metrPos != -1) {
            int mp = cmdLine.getParamCount(metrPos);
            if (mp == 0) {
                throw new ArgumentException("Missing metric name after the --metric option");
            } else {
                metricIndices[descrId] = new int[mp];
                for (int i = 1; i <= mp; i++) {
                    // Names are translated to indices in the given order; duplicates are kept and
                    // produce repeated rows.
                    metricIndices[descrId][i - 1] = md.getMetricIndex(cmdLine.getString(metrPos + i));
                }
            }
        } else {
            // On default all available metrics are used.
            verboseMsg("No metric selected for descriptor " + descrNames[descrId] +
                    ", using all available metrics." + NL);
            // Without -M every metric index from 0 to the count minus one is used.
            metricIndices[descrId] = new int[md.getNumberOfMetrics()];
            for (int mi = 0; mi < md.getNumberOfMetrics(); mi++) {
                metricIndices[descrId][mi] = mi;
            }
        }
    }

    /**
     * Processing PF-specific options.
     *
     * @param descrId Index of the PF descriptor to be processed.
     * @throws ArgumentException   Settings are not sufficient to work properly
     *                             or invalid options are present.
     * @throws IOException Failed to open config file.
     * @throws ParseException Wrong parameter.
     * @throws MDParametersException  Bad PF configuration.
     *
     */
    private static void processPFOptions(final int descrId)
        throws ArgumentException, IOException, ParseException, MDParametersException {

        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing PF configuration");
        }
        // A PF descriptor always needs -c; the flags below override values read from that file.
        PFParameters params = new PFParameters(new File(cmdLine.getString(cPos + 1)));

        int zPos = cmdLine.find('z', "fuzzy", 1);
        if (zPos != -1) {
            cmdLine.getParamCount(zPos);
            params.setFuzzySmoothingFactor(cmdLine.getFloat(zPos + 1));
        }

        int gPos = cmdLine.find('G', "Gaussian-cutoff", 1);
        if (gPos != -1) {
            params.setFuzzyCutOff(cmdLine.getFloat(gPos + 1));
        }

        int bPos = cmdLine.find('B', "smoothing-bound", 1);
        if (bPos != -1) {
            params.setFuzzyLowerBound(cmdLine.getInt(bPos + 1));
        }

        int aPos = cmdLine.find('A', "asymmetrical-smoothing");
        if (aPos != -1) {
            params.setSymmetricalFuzzy(false);
        }

        int rPos = cmdLine.find('R', "ignore-rotomers");
        if (rPos != -1) {
            params.setIgnoreRotatableBonds(true);
        }

        int pPos = cmdLine.find('P', "PMAP-tag", 0, 1);
        if (pPos != -1) {
            params.setUsePMAP(cmdLine.getString(pPos + 1));
        }

        // The descriptor is created from the string form of the parameters.
        descriptors[descrId] = new PharmacophoreFingerprint(params.toString());
    }

    /**
     * Processing CF-specific options.
     *
     * @param descrId Index of the CF descriptor to be processed.
     * @throws ArgumentException Required switch is missing.
     * @throws MDParametersException  Bad CF configuration.
     *
     */
    private static void processCFOptions(final int descrId) throws ArgumentException, MDParametersException {

        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing CF configuration");
        }
        CFParameters params = null;
        params = new CFParameters(new File(cmdLine.getString(cPos + 1)));
        descriptors[descrId] = new ChemicalFingerprint(params);
    }

    /**
     * Process options connected with molecular similarity and test molecules.
     *
     * @throws ArgumentException Similarity methods are not selected or they
     *                           are specified with wrong arguments.
     *
     * @see MDSimilarity
     */
    private static void processSimilarityOptions() throws ArgumentException {

        // Preapre all selected hypotheses.
        MDHypothesisGenerator hypoGen = null;
        int hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
        // -H may appear several times; each find consumes one occurrence until none remain.
        while (hypoPos != -1) {
            if (cmdLine.getParamCount(hypoPos) == 0) {
                verboseMsg("Using Minimum hypothesis" + NL);
                hypoNames.add("Minimum");
                // A bare -H adds Minimum and makes it the scaling hypothesis.
                scalingHypoIndex = hypoNames.size() - 1;
            } else {
                // Names are matched exactly; an unknown name adds nothing here.
                for (int h = 0; h < MDHypothesisCreator.typeNames.length; h++) {
                    if (cmdLine.getString(hypoPos + 1).equals(MDHypothesisCreator.typeNames[h])) {
                        hypoNames.add(MDHypothesisCreator.typeNames[h]);
                        if (cmdLine.getParamCount(hypoPos) == 2) {
                            if (cmdLine.getString(hypoPos + 2).equals("C")) {
                                // Only the last -H marked "C" remains the scaling hypothesis.
                                scalingHypoIndex = hypoNames.size() - 1;
                            } else {
                                System.err.println("Invalid option " + cmdLine.getString(hypoPos + 2));
                            }
                        }
                    }
                }
                // The fallback runs only when no hypothesis has been added at all, so an unknown
                // name after a valid -H is ignored silently.
                if (hypoNames.size() == 0) {
                    System.err.println("Missing or bad hypothesis name, using Minimum");
                    hypoNames.add("Minimum");
                    scalingHypoIndex = 0;
                }
            }
            hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
        }
        // Zero percentage threshold for median hypothesis calculator
        int zeroThreshPos = cmdLine.find('Z', "zero-threshold", 1, 1);
        if (zeroThreshPos != -1) {
            zeroThreshold = cmdLine.getFloat(zeroThreshPos + 1);
            // The threshold must lie in (0, 100]; 0 is rejected although the default -1 means
            // unset.
            if (zeroThreshold <= 0.0f || zeroThreshold > 100.0f) {
                throw new ArgumentException("Zero threshold percentage should be a value in (0.0, 100.0]");
            }
        }

        // Compare individual queries.
        compareQueries = (cmdLine.find('Q', "compare-queries") != -1);
        // If there are no hypotheses, queries are compared directly.
        if (hypoNames.size() == 0 && !compareQueries) {
            System.err.println("Comparing against all individual queries");
            compareQueries = true;
        }

        // Set AND mode for descriptors and metrics.
        andDescriptors = (cmdLine.find('r', "descriptors-and") != -1);
        andMetrics = (cmdLine.find('m', "metrics-and") != -1);
    }

    /**
     * Process options connected with calculation and print template of
     * similar and heterogenous statistics.
     *
     * @throws ArgumentException Statistics are not selected or specified
     *                           with wrong arguments.
     */
    private static void processStatisticsOptions() throws ArgumentException {

        // Calculate statistics for query compounds/hypotheses, molecular descriptors
        // and metrics - separately.
        byDescriptors = cmdLine.find('d', "by-descriptors") != -1;
        byAll = cmdLine.find('a', "by-all") != -1;
        byMetrics = cmdLine.find('b', "by-metrics") != -1;
        // -s requires exactly three parameters: lower bound, upper bound and histogram count.
        int metricDistPos = cmdLine.find('s', "metric-distribution", 3);
        if (metricDistPos != -1) {
            metricDistribution = true;
            lowerBound = cmdLine.getFloat(metricDistPos + 1);
            upperBound = cmdLine.getFloat(metricDistPos + 2);
            nHistograms = cmdLine.getInt(metricDistPos + 3);
        }

        // -d and -a are accepted but switched off with a warning, so they never trigger output.
        if (byDescriptors) {
            notYetImplemented('d', "by-descriptors"); // not implemented yet.
            byDescriptors = false;
        }
        if (byAll) {
            notYetImplemented('a', "by-all"); // not implemented yet.
            byAll = false;
        }
        memorySafeMode = cmdLine.find('f', "memory-safe-mode") != -1;

        // Statistics flags are checked here, before the seprator preparation.
        if (!byDescriptors && !byMetrics && !byAll && !metricDistribution) {
            // byMetrics is on default.
            byMetrics = true;
        }
        
        int selectivityPos = cmdLine.find('l', "selectivity-asymmetry", 1);
        if (selectivityPos != -1) {
            alpha = cmdLine.getFloat(selectivityPos + 1);
        }
    }

    /**
     * Print unrecognized parameters that remained after all processing,
     * just for the sake of making the user aware of these wrong arguments.
     */
    private static void processRemaining() {

        String unprocessed = cmdLine.getUnused();
        while (unprocessed != null) {
            System.err.println(unprocessed);
            unprocessed = cmdLine.getUnused();
        }
    }

    /**
     * Initialize MDReaders that contain the molecule information from the
     * input files.
     *
     * @throws MDReaderException Error reading from file.
     *
     * @see #initFileReader
     */
    private static void initSources() throws MDReaderException {

        // Only the target reader may take precomputed descriptors; test set and query files are
        // always read as molecules.
        targetReader = initFileReader(targetFileName, descrInput);
        testSetReader = initFileReader(testSetFileName, false);
        queryReader = initFileReader(queryFileName, false);

        targetReader.setGenerateId(true);
        // Results are not cloned, so callers must not keep a returned set past the next read.
        targetReader.setCloneResult(false);
        testSetReader.setGenerateId(true);
        testSetReader.setCloneResult(false);
        queryReader.setGenerateId(true);
        queryReader.setCloneResult(false);
    }

    /**
     * Initialize a <tt>MDReader</tt>-object based on the given file.
     *
     * @param fn Filename.
     * @param descrInput This file contains precalculated descriptors.
     *
     * @return MDReader object.
     *
     * @throws MDReaderException Reading error.
     */
    private static MDReader initFileReader(String fn, boolean descrInput)
        throws MDReaderException {

        if (descrInput) {
            // In this mode the reader is built from the descriptor type names only and does not
            // take the file name.
            return new MDFileReader(descrNames);
        }

        MDFileReader r = new MDFileReader(fn, mdSet);
        for (int i = 0; i < descriptorCount; i++) {
            // Tags are set per descriptor index, so tagNames must line up with the order of -k
            // flags.
            if (tagNames[i] != null) {
                r.setTakeTag(i, tagNames[i]);
            }
        }

        return r;
    }

    /**
     * Print warning about not yet implemented option.
     *
     * @param shortForm Short form of option, e.g. <tt>s</tt>.
     * @param longForm Long form of option, e.g. <tt>output</tt>.
     */
    private static void notYetImplemented(char shortForm, String longForm) {
        System.err.println("Option -" + shortForm + ", --" + longForm + " is not yet implemented, ignored");
    }

    /**
     * Prints time consuming message to <tt>stdout</tt> without moving to
     * the new line, so that "<tt>done</tt>" can be printed later.
     *
     * @param msg Message to print.
     *
     * @see #verboseDone
     */
    private static void verboseMsg(String msg) {
        // Prints without a line break, so the caller supplies NL where needed.
        if (verbose) {
            System.out.print(msg);
        }
    }

    /**
     * Completes verbose output by printing "<tt>done</tt>" in a new line.
     *
     * @see #verboseMsg
     */
    private static void verboseDone() {
        if (verbose) {
            System.out.println(" done");
        }
    }

    /**
     * Creates a corresponding command line parameter list from the XML
     * config file.
     * @param args Command line parameters
     * @return String array of converted command line parameters
     * @throws DocumentException Invalid xml document
     * @throws IOException Invalid xml file
     * @see #transformInput
     * @see #transformOutput
     * @see #transformDescriptors
     * @see #transformSimilarityOptions
     * @see #transformStatisticsOptions
     */
    private static String[] getArgsFromXML(String[] args) throws DocumentException, IOException {
        
        // Assumes args[0] is "config" and args[1] names the XML file; with only "config" given
        // this index is out of range.
        String xmlFileName = args[1];
        
        SAXReader reader = new SAXReader();
        Document doc = reader.read(new File(xmlFileName));
        
        StringBuffer sb = new StringBuffer();

        boolean inputInXml = transformInput(sb, doc);
        transformOutput(sb, doc);
        transformDescriptors(sb, doc);
        transformSimilarityOptions(sb, doc);
        transformStatisticsOptions(sb, doc);
        
        // Tokens are split on whitespace, so an attribute value containing spaces becomes several
        // arguments.
        StringTokenizer stk = new StringTokenizer(sb.toString());
        // The array is sized as all XML-derived tokens plus the command-line arguments after
        // "config <xmlfile>"; those two leading arguments are dropped. Example: args "config a.xml
        // -v" with 10 XML tokens gives 10 + 3 - 2 = 11 slots.
        String[] newArgs = new String[stk.countTokens() + args.length - 2];
        int i = 0;
        // When the XML has no Input element, the remaining command-line arguments go first so that
        // the three file names given there are positional arguments 0, 1 and 2 for
        // getInputFileNames.
        if (!inputInXml) {
            for (int j = 2; j < args.length; j++) {
                newArgs[i++] = args[j];
            }
        }
        while (stk.hasMoreTokens()) {
            newArgs[i++] = stk.nextToken();
        }
        // When the XML supplies the file names, they were appended first, so the remaining
        // command-line arguments follow them.
        if (inputInXml) {
            for (int j = 2; j < args.length; j++) {
                newArgs[i++] = args[j];
            }
        }
        
        return newArgs;
    }

    /**
     * Transforms input files(s) from dom4j document into the string-buffer.
     * <p/>
     * &lt;Input TargetFile="values.sdf" TestFile="values.sdf" QueryFile="values.sdf"/&gt;
     *
     * @param sb   string buffer for storing Arguments.
     * @param doc  dom4j document
     * @return whether the input is inside the XML document or not.
     */
    private static boolean transformInput(StringBuffer sb, Document doc) {

        Element inp = (Element) doc.selectSingleNode("//*/Input");
        if (inp != null) {
            // A missing attribute is appended as the text "null" and later treated as a file name.
            sb.append(inp.attributeValue("TargetFile")).append(' ').
                    append(inp.attributeValue("TestFile")).append(' ').
                    append(inp.attributeValue("QueryFile")).append(' ');
            return true;
        }
        return false;
    }

    /**
     * Transforms general output information from dom4j document into the string-buffer.
     * <p/>
     * &lt;Output FileName="fn" Precision="1" TargetHitOutput="true"/&gt;
     *
     * @param sb   string buffer for storing Arguments.
     * @param doc  dom4j document
     */
    private static void transformOutput(StringBuffer sb, Document doc) {
        Element out = (Element) doc.selectSingleNode("//*/Output");
        if (out == null) {
            return;
        }
        String fn = out.attributeValue("FileName");
        if (fn != null) {
            sb.append(" -o ").append(fn).append(' ');
        }
        String prec = out.attributeValue("Precision");
        if (prec != null) {
            sb.append(" -e ").append(prec).append(' ');
        }
        String targetHitOut = out.attributeValue("TargetHitOutput");
        if (targetHitOut != null) {
            // Only the exact value "true" enables the flag; any other value is ignored.
            if (targetHitOut.equals("true")) {
                sb.append(" -T ");
            }
        }
    }

    /**
     * Transforms molecular descriptors from dom4j document into the string-buffer.
     * <p/>
     * &lt;Descriptor Type="BurdenWeightedPartCharges"
     *   ConfigFile="configF" UseTag="tagName"
     *   FuzzySmoothingFactor="4.66"/&gt;
     *
     * @param sb   string buffer for storing Arguments.
     * @param doc  dom4j document
     *
     */
    private static void transformDescriptors(StringBuffer sb, Document doc) {
        List l = doc.selectNodes("//*/Descriptors/Descriptor");
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            String type = e.attributeValue("Type");

            // The -c flag is always emitted, so a descriptor without ConfigFile gets the literal
            // argument "null".
            sb.append(" -k ").append(type).append(" -c ").append(e.attributeValue("ConfigFile"));
            String tag = e.attributeValue("UseTag");
            if (tag != null) {
                sb.append(" -t ").append(tag);
            }

            // Both FuzzySmoothingFactor and FuzzySmoothingVector map to -z; if both are present,
            // two -z flags are emitted.
            appendOptional(sb, e, "FuzzySmoothingFactor", "-z");
            appendOptional(sb, e, "FuzzySmoothingVector", "-z");
            appendOptional(sb, e, "GaussianCutoff", "-G");
            appendOptional(sb, e, "SmoothingBound", "-B");
            // Only the attribute's presence matters to the parsed flag, but its value is appended
            // after -A as well and may surface as an unused argument.
            appendOptional(sb, e, "AsymmetricalSmoothing", "-A");
            appendOptional(sb, e, "IgnoreRotatableBonds", "-R");
            transformMetrics(sb, e.selectNodes("Metrics/Metric"));
        }
    }

    /**
     * Transforms metrics from dom4j document into the string-buffer.
     * <p/>
     *   &lt;Metric Name="Pearson"/&gt;
     *
     * @param sb   string buffer for storing Arguments.
     * @param metrics  list to dom4j metrics
     */
    private static void transformMetrics(StringBuffer sb, List metrics) {
        boolean first = true;

        Iterator it = metrics.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();

            // -M is written once, and every metric name follows it as its parameters; with no
            // Metric element nothing is written and all metrics are used by default.
            if (first) {
                sb.append(" -M ");
                first = false;
            }
            sb.append(e.attributeValue("Name")).append(' ');
        }
    }

    /**
     * Transforms similarity options from dom4j document into the string-buffer.
     * <p/>
     * &lt;SimilarityOptions CompareQueries="true" DescriptorsAnd="true"&gt;
     *   &lt;Hypotheses&gt;
     *     &lt;Hypothesis Type="Average" Consensus="true"/&gt;
     *   &lt;/Hypotheses&gt;
     * &lt;/SimilarityOptions&gt;
     *
     * @param sb   string buffer for storing Arguments.
     * @param doc  dom4j document
     */
    private static void transformSimilarityOptions(StringBuffer sb, Document doc) {
        Element inp = (Element) doc.selectSingleNode("//*/SimilarityOptions");
        if (inp != null) {
            if (inp.attributeValue("CompareQueries") != null) {
                if (inp.attributeValue("CompareQueries").equals("true")) {
                    sb.append(" -Q ");
                }
            }
            if (inp.attributeValue("MetricsAnd") != null) {
                if (inp.attributeValue("MetricsAnd").equals("true")) {
                    sb.append(" -m ");
                }
            }
            if (inp.attributeValue("DescriptorsAnd") != null) {
                if (inp.attributeValue("DescriptorsAnd").equals("true")) {
                    sb.append(" -r ");
                }
            }
            List l = inp.selectNodes("Hypotheses/Hypothesis");
            Iterator it = l.iterator();
            while (it.hasNext()) {
                Element e = (Element) it.next();
                // "C" is appended after the type only for Consensus="true", matching the optional
                // second -H parameter read in processSimilarityOptions.
                sb.append(" -H ").append(e.attributeValue("Type"));
                if (e.attributeValue("Consensus") != null) {
                    if (e.attributeValue("Consensus").equals("true")) {
                        sb.append(" C ");
                    }
                }
            }
            if (inp.attributeValue("ZeroThreshold") != null) {
                sb.append(" -Z ").append(inp.attributeValue("ZeroThreshold"));
            }
        }
    }

    /**
     * Transforms statistics options from dom4j document into the string-buffer.
     * <p/>
     * &lt;StatisticsOptions ByMetrics="true" MemorySafeMode="true"&gt;
     *   &lt;MetricDistribution LowerBound="0.0" UpperBound="1.0" HistogramCount="100"/&gt;
     *   &lt;SelectivityAsymmetry AsymmeteryRatio="0.5"/&gt;
     * &lt;/StatisticsOptions&gt;
     *
     * @param sb   string buffer for storing Arguments.
     * @param doc  dom4j document
     */
    private static void transformStatisticsOptions(StringBuffer sb, Document doc) {
        Element inp = (Element) doc.selectSingleNode("//*/StatisticsOptions");
        if (inp == null) {
            return;
        }
        if (inp.attributeValue("ByMetrics") != null) {
            if (inp.attributeValue("ByMetrics").equals("true")) {
                sb.append(" -b ");
            }
        }
        if (inp.attributeValue("ByDescriptors") != null) {
            if (inp.attributeValue("ByDescriptors").equals("true")) {
                sb.append(" -d ");
            }
        }
        if (inp.attributeValue("ByAll") != null) {
            if (inp.attributeValue("ByAll").equals("true")) {
                sb.append(" -a ");
            }
        }
        if (inp.attributeValue("MemorySafeMode") != null) {
            if (inp.attributeValue("MemorySafeMode").equals("true")) {
                sb.append(" -f ");
            }
        }
        List l = inp.selectNodes("MetricDistribution");
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            // Each MetricDistribution element yields a -s flag with three parameters, matching
            // find('s', ..., 3).
            sb.append(" -s ").append(e.attributeValue("LowerBound")).append(' ').
                append(e.attributeValue("UpperBound")).append(' ').append(e.attributeValue("HistogramCount"));
        }
        l = inp.selectNodes("SelectivityAsymmetry");
        it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            // The attribute name is read as spelled here; a correctly spelled attribute is not
            // recognized.
            sb.append(" -l ").append(e.attributeValue("AsymmeteryRatio"));
        }
    }

    /**
     * Appends attribute-values with the corresponding flag to the StringBuffer.
     * @param sb the StringBuffer the infomation is appended to
     * @param n the xml element
     * @param attr the name of the attribute
     * @param flag the beldetia.cmdline flag
     */
    private static void append(StringBuffer sb, Element n, String attr, String flag) {
        // Unlike appendOptional, a missing attribute is written as "null".
        sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
    }
    
    /**
     * Appends optional attribute-values with the corresponding flag to the StringBuffer.
     * @param sb the StringBuffer the infomation is appended to
     * @param n the xml element
     * @param attr the name of the attribute
     * @param flag the beldetia.cmdline flag
     */
    private static void appendOptional(StringBuffer sb, Element n, String attr, String flag) {
        if (n.attributeValue(attr) != null) {
            sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
        }        
    }
}
