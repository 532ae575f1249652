/*
 * Optimizes the parameters of molecular descriptor dissimilarity metrics and reports a hit
 * threshold for each metric, writing the tuned parameters as XML. main resets the static fields,
 * optionally rebuilds the argument list from an XML file, and parses options into the static
 * fields. It then builds an MDSet template, opens readers for the target, test and query files,
 * and builds hypotheses, the similarity object, the evaluator and the optimizer. After a license
 * check, each metric of each descriptor is optimized and evaluated on in-memory copies of the test
 * and target sets. All state is static and shared by every method, so the call order in main
 * matters: option parsing, then the MDSet, then the readers, then the optimizer.
 */
package beldetia.descriptors;

import beldetia.jchem.VersionInfo;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import org.nfunk.jep.ParseException;
import beldetia.pharmacophore.PFParameters;
import beldetia.pharmacophore.PharmacophoreFingerprint;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Contains the main(String args[]) of the OptimizeMetrics application.
 */
public class OptimizeMetrics {
    /**
     * Every message and usage line is joined with the platform line separator rather than a
     * hard-coded newline.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String UserHome = System.getProperty("user.home");
    private static final String FileSep = System.getProperty("file.separator");
    private static final String PrgName = "OptimizeMetrics";
    /**
     * The header starts both the usage text and the first verbose message.
     */
    private static final String PrgHeader = NL + PrgName +
            " - " + "Molecular Descriptor Dissimilarity Metrics Optimizer " +
            VersionInfo.JCHEM_VERSION + "," + NL +
            "(C) 2002-2008 Example Software Inc." + NL;
            
    /**
     * Printed when the command line is empty or has -h; the option lookups in the process* methods
     * decide what is accepted, so keep this text in step with them.
     */
    private static final String UsageInfo = PrgHeader + 
            "Generates parameter values for metrics used in similarity comparisons." + NL +
            "" + NL +
            "Usage: " + PrgName + " <target file> <test file> <query file> [options]" + NL +
            "" + NL +
            "General options: " + NL +
            "  -h, --help               this help message" + NL +
            "  -x, --expert-help        advanced options for expert users" + NL +
            "  -v, --verbose            verbose" + NL +
            "" + NL +
            "Output options:" + NL + 
            "  -e, --precision <prec>   number of decimal places after the decimal point" + NL +
            "" + NL + 
            "Descriptor options: " + NL +
            "  -k, --descriptor <type> <common descriptor options> <type specific flags> " + NL +
            "                           use descriptors of the given type " + NL +
            "                             according to the type specific flags (see below)" + NL +
            "                             Supported types are: ChemicalFingerprint, PharmacophoreFingerprint" + NL +
            "" + NL +
            "Common descriptor options: " + NL +
            "  -c, --config <configfile> " + NL +
            "                           path and name of the XML configuration file" + NL +
            "  -o, --output <filepath>  output xml file path and name" + NL +
            "  -t, --use-tag [<name>]   use existing descriptor data" + NL +
            "  -M, --metric <name> <type-name> <metric specific flags>" + NL +
            "                           configure a parametrized metric with name <name>" + NL +
            "                             as specified in the metric specific flags." + NL +
            "                             Supported type names are: Tanimoto, Euclidean." + NL +
            "                             This option may appear more than once." + NL +
            "" + NL +
            "Descriptor type specific flags: " + NL +
            "" + NL +
            "2D pharmacophore fingerprint options:" + NL +
            "  -z, --fuzzy <smoothing factor> " + NL +
            "                           generate fuzzy fingerprints with the given" + NL +
            "                             fuzzy smoothing factor " + NL +
            "" + NL +
            "Metric specific flags: " + NL +
            "  -w, --weights            metric is weighted, generate optimized weights." + NL +
            "  -W, --cell-weights       weights for Euclidean metric of pharmacophore" + NL +
            "                           fingerprints is optimized separately for each" + NL +
            "                           fingerprint cell. Valid only for descriptor" + NL +
            "                           PharmacophoreFingerprint and metric Euclidean." + NL +
            "  -s, --scale-factor       metric is scaled, generate optimized scale factor." + NL +
            "  -a, --asymmetry-factor   metric is asymmetric, generate optimized" + NL +
            "                             asymmetry factor." + NL +
            "  -n, --normalize          normalize metric to have dissimilarity values" + NL +
            "                             as floats between 0 and 1. " + NL +
            "" + NL +
            "Similarity options:" + NL +
            "  -Q, --compare-queries    compare against query descriptor sets" + NL +
            "  -H, --compare-hypothesis [<name> [C]]" + NL +
            "                           compare against hypothesis <name>" + NL +
            "                             Valid names are: Minimum, Average, Median." + NL +
            "                             Default hypothesis type is Minimum." + NL +
            "                             'C' indicates consensus fingerprint." + NL +
            "                             This flag may occur more than once with different" + NL +
            "                             hypothesis types." + NL +
            "" + NL +
            "Parameter optimization options:" + NL +
            "  -p, --percentage <value> minimal percentage of similar molecules required" + NL +
            "                             to be hits. Default value is 80." + NL +
            "  -f, --evaluator-function <name> <asymmetry-factor>" + NL +
            "                           use the specified evaluator function as the goal" + NL +
            "                             function of optimization. Allowed types are:" + NL +
            "                             Enrichment, SelectivityEffectiveness," + NL +
            "                             ActiveHitDistribution. " + NL +
            "                             Asymmetry-factor should be specified only for" + NL +
            "                             function SelectivityEffectiveness. Its default" + NL +
            "                             value is 0.5 (no asymmetry)." + NL + 
            "                             Default function is Enrichment. Only one goal" + NL +
            "                             can be specified at a time." + NL +
            "" + NL +
            "" + NL;

    /**
     * Appended to UsageInfo only for -x; these options are parsed the same way as the basic ones.
     */
    private static final String ExpertOptions = "" + NL +
            "Advanced options for expert users:" + NL +
            "" + NL +
            "2D pharmacophore fingerprint options:" + NL +
            "  -P, --PMAP-tag [<name>]  use existing PMAP data" + NL +
            "" + NL +
            "Similarity options:" + NL +
            "  -Z, --zero-threshold    percentage threshold for zero limit in median" + NL +
            "                             hypothesis" + NL +
            "" + NL +
            "Output options:" + NL + 
            "  -l, --split-output       split output configuration file by metrics" + NL +
            "" + NL;
    //----- Option management
    private static String licenseEnvironment = "";
    /**
     * Parsed arguments; every process* method reads from it, so it must exist before
     * processCmdLineOptions runs.
     */
    private static CmdLine cmdLine = null;
    private static boolean verbose = false;

    /**
     * The three positional arguments, in order: target (dissimilar) set, test (similar) set and
     * query set.
     */
    private static String targetFileName = null;
    private static String similarFileName = null;
    private static String queryFileName = null;
    /**
     * When true, initFileReader builds the target reader from descrNames and ignores the file
     * name.
     */
    private static boolean descrInput = false;    // defined descriptors on input or on command line

    /**
     * The arrays below are indexed by descriptor position, in the order the -k blocks appear, and
     * are sized by alloc.
     */
    private static int descriptorCount = 0;
    private static MolecularDescriptor[] descriptors = null;
    private static String[] tagNames = null;
    private static String[] descrNames = null;

    private static boolean splitOutput = false;
    private static int precision = 2;
    /**
     * Hypothesis type names from -H, in command-line order; scalingHypoIndex is a position in this
     * list.
     */
    private static ArrayList hypoNames = new ArrayList();
    /**
     * A negative value means -Z was not given; initOptimizer applies it only when it is zero or
     * more.
     */
    private static float zeroThreshold = -1;

    private static MDReader queryReader = null;
    private static MDReader similarReader = null;
    private static MDReader targetReader = null;
    /**
     * In-memory copies of the test (similar) and target sets, so that they can be reset and read
     * again for every metric.
     */
    private static MDArrayReader sReader = null;
    private static MDArrayReader dReader = null;
    /**
     * One output stream per descriptor; standard output unless -o opened a file.
     */
    private static PrintStream[] outFiles = null;

    /**
     * Position in hypoNames of the hypothesis whose components become scaling hypotheses; -1 makes
     * initOptimizer build a Minimum hypothesis for scaling.
     */
    private static int scalingHypoIndex = -1;

    /**
     * Range (0, 100], checked in processOptimizerOptions.
     */
    private static float percentage = 80.f;	// target similarity percentage/similar sample
    private static float alpha = 0.5f;		// alpha parameter of selectivity effectiveness
    /**
     * metricIndices[d][m] is the index that addParametrizedMetric returned for the m-th -M of
     * descriptor d; main uses it to select each metric in turn.
     */
    private static int[][] metricIndices = null;

    private static boolean compareQueries = false;

    private static String evaluatorFunctionName = "Enrichment";

    /**
     * Collects the queries, hypotheses and metrics to compare against; the evaluator is built on
     * it.
     */
    private static MDSimilarity similarity = new MDSimilarity();

    private static MDHitEvaluator evaluator = null;
    private static MDMetricOptimizer optimizer = null;

    /**
     * Template set holding one descriptor per -k block; readers take it as the layout for what
     * they read.
     */
    private static MDSet mdSet = null;
    
    /**
     * Entry point; exceptions are printed rather than rethrown, so a bad option ends the run with
     * a message and a stack trace on standard error.
     */
    public static void main(String args[]) {
        // All fields are static, so a second call in the same JVM would otherwise start with the
        // previous run's options and readers.
        clearAllVariables();

        try {
            // With "config" as the first argument, args[1] names an XML file whose contents are
            // turned into the equivalent flags before parsing.
            if (args.length > 0 && args[0].equals("config")) {
                args = getArgsFromXML(args);
            }

            cmdLine = new CmdLine(args);

            // A false result means only help text was printed, and nothing else runs.
            if (processCmdLineOptions()) {
                mdSet = new MDSet(descriptorCount);    // this will be the template
                                                       // for optimization
                                                       
                // set descriptors in the MDSet
                mdSet.setDescriptors(descriptors);
                // set parametrizers
                MDSetParameters mdSetPar = new MDSetParameters(descriptorCount);
                // MDSet and parameters must be in place before initSources, because the readers
                // are built with mdSet as their template.
                mdSet.setParameters(mdSetPar);
                
                // initSources must come before initOptimizer, which copies and closes the readers
                // it opens.
                initSources();
                initOptimizer();
                
                // The license is checked only after all options and inputs have been read, so
                // option errors are reported even without a license.
                checkLicense();

                verboseMsg(NL + "Processing started at " + new GregorianCalendar().getTime() + NL);
                String messageHeader;
                String message;
                // Descriptors are handled in -k order; d indexes descriptors, descrNames,
                // metricIndices and outFiles alike.
                for (int d = 0; d < descriptorCount; d++) {
                    MolecularDescriptor descr = descriptors[d];
                    MDParameters params = descr.getParameters();
                    // set output options
                    params.setOutputPrecision(precision);
                    
                    // Generate parameters for each metric (and each descriptor)
                    for (int m = 0; m < metricIndices[d].length; m++) {
                        int index = metricIndices[d][m];
                        // Selects which metric the following getMetricName and is* flag calls, the
                        // optimizer and the threshold refer to.
                        params.setCurrentParametrizedMetric(index);
                        String metricName = params.getMetricName();
                        if (verbose) {
                            messageHeader = NL + "Optimizing parameters for descriptor " +
                                    descrNames[d] + ", metric " + metricName;    
                            // The parameterMessage calls build a suffix such as " (weighted,
                            // normalized)": the first set flag opens the parenthesis, later ones
                            // add ", name", and the closing ")" is added only when a flag was set.
                            message = "";
                            message += parameterMessage(message, params.isWeighted(), "weighted");
                            message += parameterMessage(message, params.isScaled(), "scaled");
                            message += parameterMessage(message, params.isAsymmetric(), "asymmetric");
                            message += parameterMessage(message, params.isNormalized(), "normalized");
                            message += (message.length() == 0) ? ("") : (")");
                            verboseMsg(messageHeader + message + NL);
                        }
                        // Both optimization and evaluation read the readers to the end, so each is
                        // followed by a reset; without them the next pass would see an empty set.
                        optimizer.optimizeParameters(d, index, sReader, dReader);
                        sReader.reset();
                        dReader.reset();
                        evaluateOptimization(d, index, sReader, dReader);
                        sReader.reset();
                        dReader.reset();

                        // With -l, each metric also gets its own file in the working directory, in
                        // addition to the per-descriptor XML written below.
                        if (splitOutput) {
                            writeSplitOutput(descr, metricName);
                        }
                    }
                    // The XML for a descriptor is written once, after all of its metrics are
                    // optimized, because the parameters object holds every metric. Standard
                    // output, used when no -o flag was given, is only flushed so that it stays
                    // open for later output.
                    String xmlString = descr.getParameters().toString();
                    outFiles[d].println(xmlString);
                    if (outFiles[d] == System.out) {
                        outFiles[d].flush();
                    }
                    else {
                        outFiles[d].close();
                    }
                }

                // The file readers for the test and target sets were already closed in
                // initOptimizer after being copied, so only the query reader and the two array
                // readers are closed here.
                queryReader.close();
                sReader.close();
                dReader.close();

                verboseMsg(NL + "Processing finished at " + new GregorianCalendar().getTime() + NL);
            }
        }
        catch (Exception ex) {
            // Covers argument errors too; the message alone may be null for some exceptions, hence
            // the stack trace as well.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Restores every option field to the same default as its declaration; licenseEnvironment and
     * zeroThreshold are not reset here.
     */
    private static void clearAllVariables() {
        cmdLine = null;
        verbose = false;

        targetFileName = null;
        similarFileName = null;
        queryFileName = null;
        descrInput = false;    // defined descriptors on input or on command line

        descriptorCount = 0;
        descriptors = null;
        tagNames = null;
        descrNames = null;

        splitOutput = false;
        precision = 2;
        hypoNames = new ArrayList();

        queryReader = null;
        similarReader = null;
        targetReader = null;
        sReader = null;
        dReader = null;
        outFiles = null;

        scalingHypoIndex = -1;

        percentage = 80.f;	// target similarity percentage/similar sample
        alpha = 0.5f;		// alpha parameter of selectivity effectiveness
        metricIndices = null;

        compareQueries = false;
        evaluatorFunctionName = "Enrichment";

        similarity = new MDSimilarity();

        evaluator = null;
        optimizer = null;
        mdSet = null;
    }

    /**
     * Returns the text that adds one flag name to the verbose suffix, or "" when the flag is not
     * set; message is the suffix so far and only decides between " (" and ", ".
     */
    private static String parameterMessage(String message, boolean isParameterSet,    String messageToAdd) {
        if (isParameterSet) {
            if (message.length() == 0) {
                return  " (" + messageToAdd;
            }
            else {
                return ", " + messageToAdd;
            }
        }
        else {
            return "";
        }
    }

    /**
     * Runs the evaluator with the freshly optimized parameters of one metric, reports the goal
     * value and hit counts, and stores the resulting threshold; both readers must be at their
     * start.
     */
    private static void evaluateOptimization(int descrIndex,
            int metricIndex,
            MDReader sReader,
            MDReader dReader) throws MDReaderException {
        int nSim = evaluator.getNumberOfSimilars();
        // The percentage from -p is the share of test molecules that must be hits when the
        // evaluation is made.
        float maxEvaluation = evaluator.evaluateByMetric(descrIndex, metricIndex, percentage, sReader, dReader);

        verboseMsg("Maximal " + evaluatorFunctionName + " reached " + maxEvaluation + NL);
        verboseMsg("Number of similar hits        " + evaluator.getNumberOfSimilarHits() + NL);
        verboseMsg("Number of target hits         " + evaluator.getNumberOfDissimilarHits() + NL);
        float threshold = evaluator.getThreshold(descrIndex, metricIndex);
        verboseMsg("Threshold                     " + threshold + NL);
        // Stored in the descriptor's parameters so that the XML written in main carries the
        // threshold of each metric.
        descriptors[descrIndex].getParameters().setThreshold(threshold);
    }

    /**
     * Builds the comparison side: in-memory copies of the test and target sets, the query list and
     * hypotheses, the scaling hypotheses, the metric list, the evaluator and the optimizer. It
     * needs mdSet, the readers and the parsed options.
     */
    private static void initOptimizer() throws MDReaderException {
        // Read target, similar and query descriptors
        sReader = new MDArrayReader(similarReader);
        similarReader.close();
        dReader = new MDArrayReader(targetReader);
        targetReader.close();
        // Queries are read once into memory because they are walked several times: for -Q and once
        // per hypothesis.
        MDArrayReader qReader = new MDArrayReader(queryReader);    // generate hypotheses from queries

        // Set similarity object
        if (compareQueries) {
            // addQueries reads qReader to its end, so it is reset before the hypothesis loops read
            // it again.
            similarity.addQueries(qReader);
            qReader.reset();
        }

        for (int h = 0; h < hypoNames.size(); h++) {
            // One generator per requested hypothesis type, created from its name.
            MDHypothesisGenerator hypoGen = MDHypothesisCreator.create((String)hypoNames.get(h));
            // The zero threshold from -Z applies only to the median generator and only when it was
            // given.
            if (hypoGen instanceof MDMedHypothesisGenerator && zeroThreshold >= 0) {
                ((MDMedHypothesisGenerator)hypoGen).setZeroPercentageThreshold(zeroThreshold);
            }

            // Every query goes into the same generator, so each hypothesis name yields a single
            // combined set.
            for (MDSet query = qReader.next(); query != null; query = qReader.next()) {    // generate hypothesis from all queries
                hypoGen.add(query);                                                        // together
            }
            qReader.reset();
            MDSet hypothesis = hypoGen.generate();
            similarity.addQuery(hypothesis);

            // The hypothesis at scalingHypoIndex gives each descriptor its scaling hypothesis:
            // each component becomes the scaling reference for its own parameters.
            if (h == scalingHypoIndex) {
                // Construct scaling hypotheses for all descriptors.
                for (int d = 0; d < hypothesis.size(); d++) {
                    MolecularDescriptor component = hypothesis.getDescriptor(d);
                    component.getParameters().setScalingHypothesis(component);
                }
            }
        }

        // No hypothesis was marked for scaling (no -H given), so a Minimum hypothesis is built
        // from all queries only for this purpose.
        if (scalingHypoIndex == -1) {
            // Set scaling hypothesis with a Minimum prepared from the queries
            MDMinHypothesisGenerator hypoGen = new MDMinHypothesisGenerator();
            for (MDSet query = qReader.next(); query != null; query = qReader.next()) {    // generate hypothesis from all queries
                hypoGen.add(query);                                                        // together
            }
            qReader.reset();
            MDSet hypothesis = hypoGen.generate();

            // Loops over mdSet.size(), so the generated hypothesis must hold as many descriptors
            // as the template.
            for (int d = 0; d < mdSet.size(); d++) {
                MolecularDescriptor component = hypothesis.getDescriptor(d);
                component.getParameters().setScalingHypothesis(component);
            }
        }

        for (int d = 0; d < descriptorCount; d++) {
            for (int m = 0; m <    metricIndices[d].length; m++) {
                // Every configured (descriptor, metric) pair is registered, so the similarity
                // object covers each metric that main later optimizes.
                similarity.useMetric(d, metricIndices[d][m], Float.MAX_VALUE);    // use every descriptor
            }
        }
        similarity.passWithOneMetric();
        similarity.passWithOneDescriptor();
        similarity.setComponentWise(true);

        // to create the optimizer, we need some additional objects
        evaluator = new MDHitEvaluator(similarity);
        int evaluatorIndex = evaluator.getEvaluatorFunctionIndex(evaluatorFunctionName);
        evaluator.setCurrentEvaluatorFunction(evaluatorIndex);
        evaluator.setSelectivityAsymmetryFactor(alpha);
        optimizer = new MDMetricOptimizer(evaluator);

        // Set optimizer parameters
        optimizer.percentage = percentage;
    }

    /**
     * Parses every option into the static fields and returns true, or prints help and returns
     * false. Help is checked before alloc, which would otherwise throw when no -k is given.
     */
    private static boolean processCmdLineOptions() throws ArgumentException,
                                                          FileNotFoundException, IOException,
                                                          ParseException, MDReaderException,
                                                          SQLException, MDParametersException {
        if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
            System.out.println(UsageInfo);
            return false;
        }
        
        if (cmdLine.find('x', "expert-help") != -1) {
            System.out.println(UsageInfo + ExpertOptions);
            return false;
        }
        
        // alloc must run first because every later step indexes the per-descriptor arrays it
        // creates.
        alloc();
        getInputFileNames();

        // verboseMsg prints nothing before this line, so the file-name checks above produce no
        // verbose output.
        verbose = (cmdLine.find('v', "verbose") != -1);

        verboseMsg(PrgHeader + NL);

        processSDFileOptions();
        processOutputOptions();
        processDescriptorOptions();
        processSimilarityOptions();
        processOptimizerOptions();
        // Runs last so that it reports only what none of the earlier steps consumed.
        processRemaining();

        return true;
    }

    /**
     * Reads the three positional names; the error names everything from the first missing one on,
     * e.g. with only a target file given it reports the similar and query file names as missing.
     */
    private static void getInputFileNames() throws ArgumentException {
        targetFileName = cmdLine.getFileName(0);
        if (targetFileName == null) {
            throw new ArgumentException("Missing target, similar and query file names");
        }
        similarFileName = cmdLine.getFileName(1);
        if (similarFileName == null) {
            throw new ArgumentException("Missing similar and query file names");
        }
        queryFileName = cmdLine.getFileName(2);
        if (queryFileName == null) {
            throw new ArgumentException("Missing query file name");
        }
    }

    /**
     * The number of -k flags fixes descriptorCount and the size of every per-descriptor array;
     * zero -k flags is an error.
     */
    private static void alloc() throws ArgumentException {
        descriptorCount = cmdLine.countFlag('k', "descriptor");
        if (descriptorCount == 0) {
            throw new ArgumentException("At least one molecular descriptor should be specified");
        }

        descriptors = new MolecularDescriptor[descriptorCount];
        tagNames = new String[descriptorCount];
        descrNames = new String[descriptorCount];
        metricIndices = new int[descriptorCount][];
        outFiles = new PrintStream[descriptorCount];
    }

    private static void processSDFileOptions() throws ArgumentException {
    }

    /**
     * The precision value is the token right after -e; it defaults to 2 decimal places.
     */
    private static void processOutputOptions() throws ArgumentException, FileNotFoundException {
        int precPos = cmdLine.find('e', "precision", 1);
        if (precPos != -1) {
            precision = cmdLine.getInt(precPos + 1);
        }
        splitOutput = cmdLine.find('l', "split-output") != -1;

    }

    /**
     *
     * Processes the information relevant to one kind of descriptor. There are two ways.
     * If the given descriptor is defined by an XML file containing all statistics, configuration
     * and parameterization. If the descriptor details are defined on the command line like in
     * the case of pharmacophore or chemical fingerprints it is processed accordingly.
     *
    */
    private static void processDescriptorOptions() throws ArgumentException,
                                                          IOException, ParseException,
                                                          SQLException, MDParametersException {
        // Each iteration is bracketed by lockDynamicBlock and unlockDynamicBlock on the -k flag,
        // and the lookups inside run between those calls.
        for (int i = 0; i < descriptorCount; i++) {
            cmdLine.lockDynamicBlock('k', "descriptor");
            String descrType = cmdLine.getParamString('k', "descriptor");
            if (descrType == null) {
                throw new ArgumentException("Missing descriptor type or descriptor name");
            }
            
            descrNames[i] = descrType;    // Assume at the moment the descrName = type (but type may be custom too)

            // Common options run before the type branch, so -t and -o are handled the same for
            // built-in and custom types.
            processCommonDescriptorOptions(i, descrType);

            // Both the full type name and its two-letter alias are accepted.
            if (descrType.equals("PharmacophoreFingerprint") ||
                descrType.equals("PF")) {
                processPharmacophoreFingerprintOptions(i);    // 1. initialize MolecularDescriptor object
                processCommonMetricOptions(i);                // 2. metric
                processPharmacophoreFingerprintMetricOptions(i);
            }
            else if (descrType.equals("ChemicalFingerprint") ||
                     descrType.equals("CF")) {
                processChemicalFingerprintOptions(i);    // 1. initialize MolecularDescriptor object
                processCommonMetricOptions(i);           // 2. metric
            }
            else {
                // Any other type name is taken as a custom descriptor created from its name; -c is
                // required only if that descriptor reports needing a configuration.
                MolecularDescriptor md = MolecularDescriptor.newInstance(descrType);
                int cPos = cmdLine.find('c', "config", 1);
                if (cPos == -1 && md.needsConfig()) {
                    throw new ArgumentException("Missing -c flag. A valid XML configuration file has to be provided.");
                }
                
                // The descriptor names its parameter class, which is instantiated by reflection;
                // any failure, including a failed config read, becomes an ArgumentException naming
                // that class.
                String paramName = md.getParametersClassName();
                try {
                    Class p = Class.forName(paramName);
                    MDParameters params = (MDParameters)p.newInstance();
                    if (md.needsConfig()) {
                        params.fromFile(new File(cmdLine.getString(cPos+1)));
                    }
                    md.setParameters(params);
                    descriptors[i] = md;
                    processCommonMetricOptions(i);
                }
                catch (Exception cnfe) {
                    cnfe.printStackTrace();
                    throw new ArgumentException("Wrong name: custom MolecularDescriptor " +
                                                descrType + " is not available. " +
                                                "Failed to access MDParameters" +
                                                " subclass " + paramName + ".");
                }
            }
            cmdLine.unlockDynamicBlock();
        }
    }

    /**
     * Handles -t and -o for one descriptor. -t takes zero or one value: "-k PF -t" uses the tag
     * "PF", while "-t MYTAG" uses "MYTAG".
     */
    private static void processCommonDescriptorOptions(int descrId, String defaultTagName) throws ArgumentException {
        int tPos = cmdLine.find('t', "use-tag", 0, 1);
        if (tPos != -1) {
            tagNames[descrId] = cmdLine.getParamCount(tPos) == 0 ?
                defaultTagName : cmdLine.getString(tPos + 1);
        }

        // Defaults to standard output; if the -o file cannot be created, only an error is printed
        // and output stays on standard output.
        outFiles[descrId] = System.out;
        int outPos = cmdLine.find('o', "output", 1);
        if (outPos != -1) {
            String fn = cmdLine.getString(outPos + 1);
            try {
                outFiles[descrId] = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
            }
            catch (IOException ioe) {
                System.err.println("Failed to create file " + fn);
            }
        }
    }

    /**
     * Registers every -M of the current descriptor in its parameters, records the returned
     * indices, and applies the weight, scale, asymmetry and normalize flags to each metric in
     * turn. descriptors[descrId] must already be set.
     */
    private static void processCommonMetricOptions(int descrId) throws ArgumentException,
                                                                       IllegalArgumentException,
                                                                       MDParametersException {
        MolecularDescriptor md = descriptors[descrId];
        MDParameters params = md.getParameters();
        int nMetrics = cmdLine.countFlag('M', "metric");
        if (nMetrics == 0) {
            throw new ArgumentException("At least one metric should be specified for descriptor " +
                                        descrNames[descrId]);
        }

        metricIndices[descrId] = new int[nMetrics];
        int metrPos;
        for (int m = 0; m < nMetrics; m ++) {
            cmdLine.lockDynamicBlock('M', "metric");
            // -M takes one or two values: "-M Tanimoto" gives an unnamed metric of type Tanimoto,
            // while "-M myTan Tanimoto" names it myTan.
            metrPos = cmdLine.find('M', "metric", 1, 2);
            if (metrPos == -1) {
                throw new ArgumentException("Incorrect number of parameters in metric " +
                                            "specification of descriptor " + descrNames[descrId]);
            }
            String metricName = null;
            String metricType = null;
            int mp = cmdLine.getParamCount(metrPos);
            if (mp == 1) {
                metricType = cmdLine.getString(metrPos+1);
            }
            else {
                metricName = cmdLine.getString(metrPos+1);
                metricType = cmdLine.getString(metrPos+2);
            }

            // The query file name is passed with the metric definition; the index returned is what
            // main and initOptimizer use to select this metric.
            metricIndices[descrId][m] = params.addParametrizedMetric(metricName, metricType,    queryFileName);
            params.setCurrentParametrizedMetric(metricIndices[descrId][m]);

            // -w takes precedence over -W. For a pharmacophore fingerprint with the Euclidean type
            // there are separate feature and distance weight arrays, all starting at 1.0, with
            // cellwise weights switched off.
            if (cmdLine.find('w', "weights") != -1) {
                if (md instanceof PharmacophoreFingerprint && metricType.equals("Euclidean")) {
                    // For Pharmacophore Fingerprints there are feature and distance weights
                    params.setCellwiseWeights(false);
                    int nFeatures = ((PFParameters)params).getNumberOfFeatures();
                    int nDistances = ((PFParameters)params).getNDists();
                    float featureWeights[] = new float[nFeatures];
                    float distanceWeights[] = new float[nDistances];
                    for (int f = 0; f < nFeatures; f ++) {
                        featureWeights[f] = 1.0f;
                    }
                    for (int d = 0; d < nDistances; d ++) {
                        distanceWeights[d] = 1.0f;
                    }
                    ((PFParameters)params).setWeights(featureWeights, distanceWeights);
                }
                else {
                    // Set featurewise weights
                    int nWeights = params.getNumberOfWeights();
                    float weights[] = new float[nWeights];
                    for (int w = 0; w < weights.length; w ++) {
                        weights[w] = 1.0f;
                    }
                    params.setWeights(weights);
                    // The FBPA type also gets a fuzziness factor of 22.0; the cast requires its
                    // parameters to be PFParameters.
                    if (metricType.equals("FBPA")) {
                        ((PFParameters)params).setFuzzinessFactor(22.0f);
                    }
                }
            }
            else if (cmdLine.find('W', "cell-weights") != -1) {
                if (md instanceof PharmacophoreFingerprint && metricType.equals("Euclidean")) {
                    // Set cellwise weights
                    params.setCellwiseWeights(true);
                    int nWeights = params.getNumberOfWeights();
                    float weights[] = new float[nWeights];
                    for (int w = 0; w < weights.length; w ++) {
                        weights[w] = 1.0f;
                    }
                    params.setWeights(weights);
                }
                else {
                    throw new ArgumentException("Option '-W' ('--cell-weights') is not available " +
                                                "for metric " + metricType + " and descriptor " +
                                                descrNames[descrId]);
                }
            }
            // These flags set the value each parameter holds before optimization: scale factor 1.0
            // and asymmetry factor 0.0.
            if (cmdLine.find('s', "scale-factor") != -1) {
                params.setScaleFactor(1.0f);
            }
            if (cmdLine.find('a', "asymmetry-factor") != -1) {
                params.setAsymmetryFactor(0.0f);
            }
            if (cmdLine.find('n', "normalize") != -1) {
                params.setNormalized(true);
            }
            cmdLine.unlockDynamicBlock();
        }
    }

    /**
     * A pharmacophore fingerprint requires -c with its configuration file; -P, with zero or one
     * value, passes a PMAP tag to the parameters.
     */
    private static void processPharmacophoreFingerprintOptions(int descrId) throws ArgumentException,
                                                                                   IOException,
                                                                                   ParseException,
                                                                                   SQLException,
                                                                                   MDParametersException {
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing PharmacophoreFingerprint configuration");
        }
        PFParameters params = new PFParameters(new File(cmdLine.getString(cPos+1)));
        int pPos = cmdLine.find('P', "PMAP-tag", 0, 1);
        if (pPos != -1) {
            params.setUsePMAP(cmdLine.getString(pPos + 1));
        }
        // The descriptor is created from the string form of the configured parameters.
        descriptors[descrId] = new PharmacophoreFingerprint(params.toString());
    }
    
    /**
     * A chemical fingerprint also requires -c; its parameters are read from that file and passed
     * straight to the descriptor.
     */
    private static void processChemicalFingerprintOptions(int descrId) throws ArgumentException,
                                                                              MDParametersException,
                                                                              SQLException {
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing ChemicalFingerprint configuration");
        }
        CFParameters params = new CFParameters(new File(cmdLine.getString(cPos+1)));
        descriptors[descrId] = new ChemicalFingerprint(params);
    }

    private static void processPharmacophoreFingerprintMetricOptions(int descrId) throws ArgumentException {
        PharmacophoreFingerprint md = (PharmacophoreFingerprint)descriptors[descrId];
    }

    /**
     * Reads each -H into hypoNames and chooses scalingHypoIndex, then reads -Z and -Q. The while
     * loop relies on each find call returning the next unprocessed -H and -1 once none is left.
     */
    private static void processSimilarityOptions() throws ArgumentException {
        MDHypothesisGenerator hypoGen = null;
        int hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
        while (hypoPos != -1) {
            // A bare -H adds Minimum and makes position 0 the scaling hypothesis.
            if (cmdLine.getParamCount(hypoPos) == 0) {
                verboseMsg("Using Minimum hypothesis" + NL);
                hypoNames.add("Minimum");
                scalingHypoIndex = 0;
            }
            else {
                // The name must match one of the creator's type names exactly. For "-H Average -H
                // Median C", hypoNames becomes [Average, Median]: the first -H sets
                // scalingHypoIndex to 0 and the C on the second sets it to 1.
                for (int h = 0; h < MDHypothesisCreator.typeNames.length; h ++) {
                    if (cmdLine.getString(hypoPos + 1).equals(MDHypothesisCreator.typeNames[h])) {
                        hypoNames.add(MDHypothesisCreator.typeNames[h]);
                        if (cmdLine.getParamCount(hypoPos) == 2) {
                            if (cmdLine.getString(hypoPos + 2).equals("C")) {
                                scalingHypoIndex = hypoNames.size() - 1;
                            }                            
                            else {
                                System.err.println("Invalid option " + cmdLine.getString(hypoPos + 2));
                            }
                        }
                    }
                }
                // Falls back to Minimum only when the list is still empty; an unknown name after a
                // valid one is dropped without a message.
                if (hypoNames.size() == 0) {
                    System.err.println("Missing or bad hypothesis name, using Minimum");
                    hypoNames.add("Minimum");
                }
                if (scalingHypoIndex == -1) {    // no consensus hypothesis yet, use the first one
                    scalingHypoIndex = 0;
                }
            }
            hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
        }

        // -Z needs exactly one value, a percentage in (0, 100].
        int zeroThreshPos = cmdLine.find('Z', "zero-threshold", 1, 1);
        if (zeroThreshPos != -1) {
            zeroThreshold = cmdLine.getFloat(zeroThreshPos + 1);
            if (zeroThreshold <= 0.0f || zeroThreshold > 100.0f) {
                throw new ArgumentException("Zero threshold percentage should be a value in (0.0, 100.0]");
            }
        }

        // With neither -H nor -Q, the individual queries are compared, so the similarity object
        // always has something to compare against.
        compareQueries = (cmdLine.find('Q', "compare-queries") != -1);
        if (hypoNames.size() == 0 && !compareQueries) {
            verboseMsg("Comparing against all individual queries");
            compareQueries = true;
        }
    }

    /**
     * -p must lie in (0, 100]. -f takes a name and, for SelectivityEffectiveness only, an
     * asymmetry factor read into alpha; the name check here ignores case.
     */
    private static void processOptimizerOptions() throws ArgumentException {
        int percentPos = cmdLine.find('p', "percentage", 1);
        if (percentPos != -1) {
            percentage = cmdLine.getFloat(percentPos + 1);
            if (percentage <= 0.0f || percentage > 100.0f) {
                throw new ArgumentException("Hit percentage should be a value in (0.0, 100.0]");
            }
        }

        int evaluatorPos = cmdLine.find('f', "evaluator-function", 1, 2);
        if (evaluatorPos != -1) {
            evaluatorFunctionName = cmdLine.getString(evaluatorPos + 1);
            if (evaluatorFunctionName.equalsIgnoreCase("SelectivityEffectiveness") &&
                (cmdLine.getParamCount(evaluatorPos) == 2)) {
                alpha = cmdLine.getFloat(evaluatorPos + 2);
            }
        }
    }

    /**
     * Every argument no earlier step consumed is printed on standard error, one per line; they do
     * not stop the run.
     */
    private static void processRemaining() {
        String unprocessed = cmdLine.getUnused();
        while (unprocessed != null) {
            System.err.println(unprocessed);
            unprocessed = cmdLine.getUnused();
        }
    }

    /**
     * Opens one reader per input file; only the target reader may read descriptor input, and all
     * three get the same id and result settings.
     */
    private static void initSources() throws MDReaderException {
        targetReader = initFileReader(targetFileName, descrInput);
        similarReader = initFileReader(similarFileName, false);
        queryReader = initFileReader(queryFileName, false);

        targetReader.setGenerateId(true);
        targetReader.setCloneResult(false);
        similarReader.setGenerateId(true);
        similarReader.setCloneResult(false);
        queryReader.setGenerateId(true);
        queryReader.setCloneResult(false);
    }

    /**
     * With descriptor input the reader is built from the descriptor names and fn is not used.
     * Otherwise it reads fn using mdSet as template and takes existing data from the tag of every
     * descriptor that had -t.
     */
    private static MDReader initFileReader(String fn, boolean descrInput) throws MDReaderException {
        if (descrInput) {
            return new MDFileReader(descrNames);
        }
        else {
            MDFileReader r = new MDFileReader(fn, mdSet);
            for (int i = 0; i < descriptorCount; i ++) {
                if (tagNames[i] != null) {
                    r.setTakeTag(i, tagNames[i]);
                }
            }
            return r;
        }
    }

    private static void notYetImplemented(char shortForm, String longForm) {
        System.err.println("Option -" + shortForm + ", --" + longForm + " is not yet implemented, ignored");
    }

    /**
     * Prints without adding a line separator, so callers append NL themselves.
     */
    private static void verboseMsg(String msg) {
        if (verbose) {
            System.out.print(msg);
        }
    }

    private static void verboseDone() {
        if (verbose) {
            System.out.println(" done");
        }
    }

    /**
     * Writes the screening configuration of one metric to a file in the working directory, named
     * simple class name, then "fuzzy" plus the smoothing factor for fuzzy pharmacophore
     * fingerprints, then the metric name. A ChemicalFingerprint metric named Tanimoto goes to
     * ChemicalFingerprintTanimoto.xml, and an existing file of that name is replaced.
     */
    private static void writeSplitOutput(MolecularDescriptor descr, String metricName)
                                         throws FileNotFoundException {
        MDParameters params = descr.getParameters();
        String fn = descr.getClass().getName();
        // Keeps the text after the last dot; lastIndexOf returns -1 for a name without a dot, so
        // the whole name is kept.
        fn = fn.substring(fn.lastIndexOf('.') + 1);
        if (descr instanceof PharmacophoreFingerprint) {
            PFParameters p = (PFParameters)params;
            if (p.isFuzzyFingerprint()) {
                fn += "fuzzy" + p.getFuzzySmoothingFactor();
            }
        }
        PrintStream f = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn + metricName + ".xml")));
        f.println(params.getScreeningConfigurationString("ParametrizedMetric", "Name", metricName));
        f.close();
    }

    /**
     * Turns the XML file named by args[1] into flags, tokenized on whitespace, so an attribute
     * value with spaces becomes several arguments. With args [config, c.xml, t.sdf, s.sdf, q.sdf,
     * -v] and 10 tokens, the array has 10 + 6 - 2 = 14 slots: the three file names, the 10 tokens,
     * then -v.
     */
    private static String[] getArgsFromXML(String[] args)
                                          throws org.dom4j.DocumentException, IOException {
        String xmlFileName = args[1];
        org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader();
        org.dom4j.Document doc = reader.read(new File(xmlFileName));
        StringBuffer sb = new StringBuffer();

        boolean inputInXml = transformInput(sb, doc);    // This will return whether we
                                                         // have source data in xml
        transformDescriptors(sb, doc);

        transformSimilarityOptions(sb, doc);

        transformParameterOptimizationOptions(sb, doc);

        StringTokenizer stk = new StringTokenizer(sb.toString());
        // Without an Input element, args[2] to args[4] must be the three file names, so at least
        // five arguments are needed.
        String[] newArgs = new String[stk.countTokens() + args.length - 2];
        int i = 0;
        if (!inputInXml) {    // Keep 2..4 elements of args which are the source
                              // datafile names
            for (int j = 2; j < 5; j ++) {
                newArgs[i ++] = args[j];
            }
        }
        while (stk.hasMoreTokens()) {
             newArgs[i ++] = stk.nextToken();
        }
        // insert remaining arguments
        for (int j = inputInXml ? 2 : 5; j < args.length; j ++) {
            newArgs[i ++] = args[j];
        }
        return newArgs;
    }

    /**
     * Appends the three file names from an Input element found anywhere below the root and reports
     * whether it was there; a missing attribute appends the text "null".
     */
    private static boolean transformInput(StringBuffer sb, org.dom4j.Document doc) {
        org.dom4j.Element inp = (org.dom4j.Element)doc.selectSingleNode("//*/Input");
        if (inp == null) {
            return false;
        }
        sb.append(inp.attributeValue("TargetFile")).append(' ');
                        // target file
        sb.append(inp.attributeValue("TestFile")).append(' ');
                        // similar file
        sb.append(inp.attributeValue("QueryFile")).append(' ');
                        // query file
        return true;
    }

    /**
     * Each Descriptor element becomes "-k Type -c ConfigFile -o OutputFile", followed by any
     * optional flags present and then its metrics, matching the order processDescriptorOptions
     * reads.
     */
    private static void transformDescriptors(StringBuffer sb, org.dom4j.Document doc) {
        List l = doc.selectNodes("//*/Descriptors/Descriptor");
        Iterator it = l.iterator();
        while (it.hasNext()) {
            org.dom4j.Element e = (org.dom4j.Element)it.next();
            String type = e.attributeValue("Type");
            sb.append(" -k ").append(type).append(" -c ").append(e.attributeValue("ConfigFile"));
                           
            sb.append(" -o ").append(e.attributeValue("OutputFile"));
            // Both fuzzy smoothing attributes map to -z; each optional attribute is appended only
            // when present.
            appendOptional(sb, e, "FuzzySmoothingFactor", "-z");
            appendOptional(sb, e, "FuzzySmoothingVector", "-z");
            appendOptional(sb, e, "GaussianCutoff", "-G");
            appendOptional(sb, e, "SmoothingBound", "-B");
            appendOptional(sb, e, "AsymmetricalSmoothing", "-A");
            appendOptional(sb, e, "IgnoreRotatableBonds", "-R");
            transformMetrics(sb, e.selectNodes("Metrics/Metric"));
        }
    }

    /**
     * Each Metric element becomes "-M Name BaseMetric" plus flags. As on the command line,
     * Weighted wins over WeightedCellwise, and only the exact value "true" switches a flag on.
     */
    private static void transformMetrics(StringBuffer sb, List metrics) {
        Iterator it = metrics.iterator();
        while (it.hasNext()) {
            org.dom4j.Element e = (org.dom4j.Element)it.next();
            sb.append(" -M ").append(e.attributeValue("Name")).append(' ').append(e.attributeValue("BaseMetric"));
            if (e.attributeValue("Weighted") != null && e.attributeValue("Weighted").equals("true")) {
                sb.append(" -w ");
            }
            else if (e.attributeValue("WeightedCellwise") != null &&
                     e.attributeValue("WeightedCellwise").equals("true")) {
                sb.append(" -W ");
            }
            if (e.attributeValue("Scaled") != null && e.attributeValue("Scaled").equals("true")) {
                sb.append(" -s ");
            }
            if (e.attributeValue("Asymmetric") != null && e.attributeValue("Asymmetric").equals("true")) {
                sb.append(" -a ");
            }
            if (e.attributeValue("Normalized") != null && e.attributeValue("Normalized").equals("true")) {
                sb.append(" -n ");
            }
        }
    }

    /**
     * CompareQueries becomes -Q, each Hypothesis becomes -H with its type and a trailing C for
     * consensus, and ZeroThreshold becomes -Z; all of this is skipped without a SimilarityOptions
     * element.
     */
    private static void transformSimilarityOptions(StringBuffer sb, org.dom4j.Document doc) {
        org.dom4j.Element inp = (org.dom4j.Element)doc.selectSingleNode("//*/SimilarityOptions");
        if (inp != null) {
            if (inp.attributeValue("CompareQueries") != null &&
                inp.attributeValue("CompareQueries").equals("true")) {
                sb.append(" -Q ");
            }
            List l = inp.selectNodes("Hypotheses/Hypothesis");
            Iterator it = l.iterator();
            while (it.hasNext()) {
                org.dom4j.Element e = (org.dom4j.Element)it.next();
                sb.append(" -H ").append(e.attributeValue("Type"));
                if (e.attributeValue("Consensus") != null && e.attributeValue("Consensus").equals("true")) {
                    sb.append(" C ");
                }
            }
            if (inp.attributeValue("ZeroThreshold") != null) {
                sb.append(" -Z ").append(inp.attributeValue("ZeroThreshold"));
            }
        }
    }

    /**
     * Percentage becomes -p; each EvaluatorFunction becomes -f with its name and optional
     * asymmetry factor.
     */
    private static void transformParameterOptimizationOptions(StringBuffer sb, org.dom4j.Document doc) {
        org.dom4j.Element inp =
            (org.dom4j.Element)doc.selectSingleNode("//*/ParameterOptimizationOptions");
        if (inp != null) {
            if (inp.attributeValue("Percentage") != null) {
                sb.append(" -p ").append(inp.attributeValue("Percentage"));
            }
            List l = inp.selectNodes("EvaluatorFunction");
            Iterator it = l.iterator();
            while (it.hasNext()) {
                org.dom4j.Element e = (org.dom4j.Element)it.next();
                sb.append(" -f ").append(e.attributeValue("Name"));
                if (e.attributeValue("AsymmetryFactor") != null) {
                    sb.append(' ').append(e.attributeValue("AsymmetryFactor"));
                }
            }
        }
    }
    
    /**
     * Appends the flag and the attribute value whether or not the attribute exists.
     */
    private static void append(StringBuffer sb, org.dom4j.Element n, String attr, String flag) {
        sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
    }

    /**
     * Appends the flag and value only when the attribute exists.
     */
    private static void appendOptional(StringBuffer sb, org.dom4j.Element n, String attr, String flag) {
        if (n.attributeValue(attr) != null) {
            sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
        }
    }
    
    /**
     * @return whether the application is licensed in the current license environment
     */
    public static boolean isLicensed() {
        // Asks the license handler about this product name in the current environment without
        // throwing.
        return LicenseHandler.getInstance().isLicensed("Optimize Metrics", licenseEnvironment);
    }

    /**
     * Throws LicenseException when the check fails, which main reports like any other error before
     * processing starts.
     */
    private static void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Optimize Metrics", licenseEnvironment);
    }
    
    /**
     * An instance method that writes the static environment shared by every call;
     * clearAllVariables does not reset it, so a value set before main is still in effect during
     * the license check.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
