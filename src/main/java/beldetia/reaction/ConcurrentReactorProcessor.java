/*
 * Runs a chemical reaction over many reactant sets in parallel and hands the products back one
 * array at a time. A producer pulls reactant sets from a ReactantSetEnumeration. Each work unit
 * holds its own Reactor made from the template, reacts one set, and returns every product array it
 * gets as one list. react() on the calling thread walks those lists in order, skipping empty ones,
 * while getProgress() weighs the enumeration's progress by a counter the workers update and one
 * the caller updates. setReactor and a reactant source must be set before the first react(), which
 * starts the processor lazily; main parses command-line options into a Reactor and run() writes
 * every product to an exporter.
 */
package beldetia.reaction;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

/**
 * Processes reaction with given reactant sets.
 *
 */
public class ConcurrentReactorProcessor {

    /**
     * Processing mode enumerating the reactants in sequential fashion.
     */
    public static final int MODE_SEQUENTIAL = 0;

    /**
     * Processing mode enumerating all reactant combinations.
     */
    public static final int MODE_COMBINATORIAL = 1;

    /**
     * Default cache format handed to the reactant set enumerator by the short setReactantIterators
     * overload and by run().
     */
    private static final String cacheFormat = "mrv";

    /**
     * Default reserved memory size, in MB per the setReactantIterators docs, passed along with the
     * cache format.
     */
    private static final double reservedMemorySize = 32;

    /**
     * Platform line separator, so the help text breaks lines the way the local console expects.
     */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Printed by main when there are no arguments or when -h/--help is given, after which main
     * returns without doing anything else.
     */
    private static final String helptext =
            "Reactor (creact) " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2009 Example Labs." + lineSep +
            "Reaction product generator." + lineSep +
            "Usage:" + lineSep +
            "  react [input file(s)/string(s)] -r <reaction file/string> [options]" + lineSep + lineSep +
            "General options: " + lineSep +
            "  -h, --help                          this help message" + lineSep +
            "  -L, --list-reaction-names <filename>" + lineSep +
            "                                      list reaction names" + lineSep +
            "  -s, --reverse                       reverse reaction" + lineSep +
            "  -z, --transform                     transform mode:" + lineSep +
            "                                      creates 1-reactant 1-product" + lineSep +
            "                                      reaction to process all reaction" + lineSep +
            "                                      centers at the same time" + lineSep +
            "                                      (deprecated, use Standardizer)" + lineSep +
            "  -u, --use-cache                     cache search/plugin results" + lineSep +
            "  -l, --single                        process unambiguous reactions only" + lineSep +
            "                                      (with each reactant having a single" + lineSep +
            "                                      active reaction site)" + lineSep +
            "  -n, --no-rules <type>               ignore reaction rules," + lineSep +
            "                                      depending on type:" + lineSep +
            "                                      r  - ignore reactivity rule" + lineSep +
            "                                      s  - ignore selectivity rule" + lineSep +
            "                                      t  - ignore selectivity tolerance" + lineSep +
            "                                      rs - ignore both reactivity and" + lineSep +
            "                                           selectivity rules" + lineSep +
            "                                      rt - ignore reactivity rule and" + lineSep +
            "                                           selectivity tolerance" + lineSep +
            "  -S, --standardize < file/string>     standardize reactants according to" + lineSep +
            "                                      configuration" + lineSep +
            "  -T, --standardize-products < file/string>" + lineSep +
            "                                      standardize products according to" + lineSep +
            "                                      configuration" + lineSep +
            "  -m, --mode <mode>                   processing mode," + lineSep +
            "                                      valid modes are:" + lineSep +
            "                                      comb for combinatorial," + lineSep +
            "                                      seq for sequential" + lineSep +
            "                                      (default: seq)" + lineSep + lineSep +
            "Input options:" + lineSep +
            "  -N, --reaction-name <name>          reaction name" + lineSep +
            "  -i, --reaction-id <id>              reaction ID" + lineSep +
            "  -I, --reaction-id-tag <id-tag>      RDF/MRV tag storing the reaction ID" + lineSep +
            "  -R, --reactant-id-tag <id-tag(s)>   SDF/MRV tag storing the reactant IDs" + lineSep +
            "                                      a comma-separated list of tags" + lineSep +
            "                                      if it differs for each reactant" + lineSep +
            "  -P, --product-id-tag <id-tag(s)>    SDF/MRV tag storing the product IDs" + lineSep +
            "                                      a comma-separated list of tags" + lineSep +
            "                                      if it differs for each product" + lineSep +
            "  -r, --reaction <filepath/string>    reaction file or SMARTS string" + lineSep +
            "                                      optionally with reaction rules" + lineSep +
            "  -A, --skip-reaction-mapping-check   skip reaction mapping check" + lineSep +
            "                                      (default: check reaction mapping)" + lineSep +
            "  -g, --ignore-error                  continue with next molecule on error" + lineSep + lineSep +
            "Output options:" + lineSep +
            "  -f, --format <format>               output file format (default: smiles)" + lineSep +
            "  -o, --output <filepath>             output file (default: standard output)" + lineSep +
            "  -p, --pieces <pieces>               number of product lists to be returned" + lineSep +
            "                                      (default: all)" + lineSep +
            "  -w, --allow-duplicates              allow product list duplicates for" + lineSep +
            "                                      efficiency (default: no duplicates)" + lineSep +
            "  -t, --type <output-type>            output type" + lineSep +
            "                                      (not available in transform mode):" + lineSep +
            "                                      reaction for reaction molecule output," + lineSep +
            "                                      product for product array output" + lineSep +
            "                                      (default: product)" + lineSep +
            "  -M, --map-result <mapping-style>    output reaction mapping style:" + lineSep +
            "                                      changing for Example Labs style" + lineSep +
            "                                         (map all changing atoms)" + lineSep +
            "                                      matching for Daylight style" + lineSep +
            "                                         (map all matching atoms)" + lineSep +
            "                                      complete for complete mapping" + lineSep +
            "                                         (map all atoms)" + lineSep +
            "                                      (default: none)" + lineSep +
            "  -x, --extract <i1,i2,...>           return only the specified products:" + lineSep +
            "                                      i1,i2,... is the comma-separated" + lineSep +
            "                                      list of 1-based product indexes" + lineSep +
            "                                      according to reaction equation" + lineSep +
            "  -k, --remove-duplicate-refs         remove duplicate product references" + lineSep +
            "                                      within product lists" + lineSep +
            "  -v, --verbose                       verbose output with time results" + lineSep + lineSep +
            "Examples:" + lineSep +
            "  react a.mol b.mol -r r.rxn" + lineSep +
            "  react a.smiles -r \"[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))\"" + lineSep;

    /**
     * Template reactor: init() hands it to the work unit factory, and each work unit keeps the
     * reactor Reactor.newInstance returns for it rather than this object.
     */
    private Reactor reactor;

    /**
     * Source of reactant sets for the producer; getProgress also reads its progress, so it must be
     * set before that is called.
     */
    private ReactantSetEnumeration rse;

    /**
     * Becomes true only once cwup.start() has returned, so init() does its setup on at most one
     * call that gets past start.
     */
    private boolean initialized = false;

    /**
     * Stays -1 until react() sees that the processor is exhausted and the buffer is empty; then
     * 1.0, and getProgress returns it as is.
     */
    private double progress = -1;

    /**
     * Created by init() on the first react() call and null before then; setWorkerThreadCount
     * forwards to it only once it exists.
     */
    private ConcurrentProcessor cwup;

    /**
     * Kept here so init() can apply it to a processor created later.
     */
    private int workerThreadCount;

    /**
     * Product arrays from the reactant set currently being handed out; react() removes from the
     * front and fetches the next list only when this is empty.
     */
    private ArrayList resultList;

    /**
     * Reactant sets that work units have finished reacting; written from worker threads through
     * the work unit's increment method.
     */
    private long processedElementCount;

    /**
     * Result lists fetched by the loop in react(); changed only by the thread calling react(), and
     * the list fetched inside init() is not counted.
     */
    private long returnedElementCount;

    private static Logger logger = Logger.getLogger(ConcurrentReactorProcessor.class.getName());


    /**
     * Creates ConcurrentReactorProcessor.
     */
    public ConcurrentReactorProcessor() {
        workerThreadCount = 0; // default value
    }

    /**
     * Feeds the concurrent processor its inputs: each hasNext/getNext goes straight to the
     * enumeration, and each element is a reactant set that ReactorWorkUnit.setInput casts to
     * Molecule[].
     */
    private class ReactantSetProducer implements InputProducer {
        private ReactantSetEnumeration e;

        private int count = 0;

        public ReactantSetProducer(ReactantSetEnumeration e) {
            this.e = e;
        }

        public boolean hasNext() throws InterruptedException, ExecutionException {
            return e.hasNext();
        }

        public Object getNext() throws InterruptedException, ExecutionException {
            return e.next();
        }
    }

    /**
     * Reacts one reactant set at a time: the processor gives it a set through setInput, then
     * call() collects every product array for that set.
     */
    private class ReactorWorkUnit implements WorkUnit {
        private Reactor reactor;

        public ReactorWorkUnit(Reactor reactor) {
            // Keeps the Reactor returned by Reactor.newInstance for the template, so setReactants
            // on this unit never touches the template field of the outer class.
            this.reactor = Reactor.newInstance(reactor);
        }

        /**
         * Bumps the outer processedElementCount, which getProgress divides by.
         */
        private synchronized void incrementProcessedElementCount() {
            processedElementCount++;
        }

        /**
         * The interface only allows ExecutionException, so a ReactionException is wrapped; react()
         * on the outer class turns it back into a ReactionException.
         */
        public void setInput(Object obj) throws ExecutionException {
            try {
                reactor.setReactants((Molecule[]) obj);
            } catch (ReactionException e) {
                throw new ExecutionException(e);
            }
        }

        /**
         * Calls react() on this unit's reactor until it returns null, so one reactant set yields
         * one list holding all its product arrays, possibly empty when nothing matches.
         */
        public Object call() throws Exception {
            Object reactResult;
            ArrayList resultList = new ArrayList();
            while ((reactResult = reactor.react()) != null) {
                resultList.add(reactResult);
            }
            // Reached only when every react() call returned normally, so a set that throws is not
            // counted as processed.
            incrementProcessedElementCount();
            return resultList;
        }

    }

    /**
     * Gives the processor a fresh ReactorWorkUnit built from the same template reactor each time
     * it asks.
     */
    private class ReactorWorkUnitFactory implements WorkUnitFactory {
        Reactor reactor;

        public ReactorWorkUnitFactory(Reactor reactor) {
            this.reactor = reactor;
        }

        /**
         * Synchronized on the factory so units asked for by several threads build their reactors
         * from the template one at a time.
         */
        public synchronized WorkUnit createWorkUnit() throws Exception {
            return new ReactorWorkUnit(reactor);
        }
    }

    /**
     * Sets reactor to process.
     *
     * @param reactor the reactor to be processed.
     */
    public void setReactor(Reactor reactor) {
        // Read by init() on the first react() call; the factory it builds keeps this reference, so
        // a later call does not change what running work units use.
        this.reactor = reactor;
    }

    /**
     * Sets reactant iterators.
     *
     * @param reactantIterators reactant iterators.
     * @param mode              processing mode. See MODE_XXX constants.
     * @throws java.io.IOException        IO error
     * @see #MODE_SEQUENTIAL
     * @see #MODE_COMBINATORIAL
     */
    public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode)
            throws ReactionException, IOException {
        // Passes 0 as the reactant count, the default cache format and memory size, and does not
        // ignore errors.
        setReactantIterators(reactantIterators, 0, mode, cacheFormat, reservedMemorySize, false);
    }

    /**
     * Sets reactant iterators.
     *
     * @param reactantIterators reactant iterators.
     * @param mode              processing mode. See MODE_XXX constants.
     * @param cachefmt          cache file format for caching reactant sets
     * @param reserve           reserved memory size in MB
     * @param ignore            ignore exceptions and continue processing reactants. Reactant sets related to the
     *                          error are skipped.
     * @throws java.io.IOException        IO error
     * @see #MODE_SEQUENTIAL
     * @see #MODE_COMBINATORIAL
     */
    public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode, String cachefmt,
                                     double reserve, boolean ignore)
            throws ReactionException, IOException {
        // Also passes 0 as the reactant count; only run() passes the reaction's real reactant
        // count.
        setReactantIterators(reactantIterators, 0, mode, cachefmt, reserve, ignore);
    }

    /**
     * Builds a ReactantSetEnumerator from the iterators and installs it as the reactant set
     * source.
     */
    private void setReactantIterators(MoleculeIterator[] reactantIterators, int n, int mode, String cachefmt,
                                      double reserve, boolean ignore)
            throws ReactionException, IOException {
        setReactantSetEnumerator(new ReactantSetEnumerator(reactantIterators, n, mode, cachefmt, reserve, ignore));
    }

    /**
     * Sets the reactant set enumeration object.
     *
     * @param e the reactant set enumeration object
     */
    public void setReactantSetEnumerator(ReactantSetEnumeration e) {
        // Like setReactor, this only matters before the first react(); init() wraps the
        // enumeration in the producer once.
        this.rse = e;
    }

    /**
     * Checks that a reactor and a reactant source are set, builds and starts the processor, and
     * pre-fetches the first result list into resultList.
     */
    private void init() throws ReactionException {
        if (!initialized) {
            if (reactor == null) {
                throw new ReactionException("Reactor is not set.");
            }
            if (rse == null) {
                throw new ReactionException("Reactant iterators are not set.");
            }
            // Wires a producer over the enumeration and a work unit factory over the template
            // reactor into a new processor.
            cwup = ConcurrentProcessors.create(1, new ReactantSetProducer(rse), new ReactorWorkUnitFactory(reactor));
            // Applied before start() so the stored thread count is in place when the workers
            // begin.
            cwup.setWorkerThreadCount(workerThreadCount);
            try {
                cwup.start();
                // Set after a successful start. If start throws, the next react() call builds a
                // new processor; if the first fetch throws, the next call goes on with this one.
                initialized = true;
                // Takes the first result right away, so resultList is never null once init() has
                // finished. If the producer is empty, resultList stays an empty list.
                resultList = new ArrayList();
                if (cwup.hasNext()) {
                    resultList = (ArrayList) cwup.getNext();
                }
            } catch (ExecutionException e) {
                // Both a failed start and an error in the first fetch arrive here as
                // ExecutionException and leave as ReactionException.
                throw new ReactionException("Starting concurrent executor threads failed or concurrent processing error.", e);
            } catch (InterruptedException e) {
                throw new ReactionException("Concurrent processing error.", e);
            }
        }
    }

    /**
     * Returns the products of the next reactant set of the reaction. If the
     * iteration has no more elements, it returns null.
     *
     * @throws ReactionException  if the input molecules can not be read or the
     *                            input molecules do not match the reaction pattern.
     * @throws java.io.IOException IO problems
     * @return the next product set of the reaction,
     *         or null if there are no more product set
     */
    public Molecule[] react() throws ReactionException, IOException {
        // Does real work on the first call only; later calls return at once because initialized is
        // true.
        init();

        try {
            // Skips reactant sets that gave no products. For example, if init fetched [] and the
            // next lists are [] and [A, B], this loop fetches twice (returnedElementCount grows by
            // 2), react() returns A, and the next call returns B without fetching.
            while (cwup.hasNext() && resultList.isEmpty()) {
                resultList = (ArrayList) cwup.getNext();
                incrementReturnedElementCount();
                // Marks completion when an empty list was the last one the processor had.
                if (!cwup.hasNext() && resultList.isEmpty()) {
                    progress = 1.0;
                }
            }
        } catch (InterruptedException e) {
            throw new ReactionException("Concurrent processing error.", e);
        } catch (ExecutionException e) {
            throw new ReactionException("Concurrent processing error.", e);
        }
        if (!resultList.isEmpty()) {
            // Cast is safe as far as call() goes: each list entry is whatever the unit's
            // reactor.react() returned.
            Molecule[] reactResult = (Molecule[]) resultList.remove(0);
            try {
                // Sets progress to 1.0 as soon as the last array is handed out, so getProgress
                // reports completion before the call that returns null.
                if (!cwup.hasNext() && resultList.isEmpty()) {
                    progress = 1.0;
                }
            } catch (InterruptedException e) {
                throw new ReactionException("Concurrent processing error.", e);
            } catch (ExecutionException e) {
                throw new ReactionException("Concurrent processing error.", e);
            }
            return reactResult;
        }
        // Reached only when the processor has no more lists and the last fetched one was empty.
        return null;
    }

    /**
     * Sets the number of worker threads to compute reactions. The default value is 0.
     *
     * @param workerThreadCount the number of worker threads.
     */
    public void setWorkerThreadCount(int workerThreadCount) {
        // Before the first react() the value is only stored for init(); afterwards it is also
        // passed to the running processor.
        this.workerThreadCount = workerThreadCount;
        if (cwup != null) {
            cwup.setWorkerThreadCount(workerThreadCount);
        }
    }

    /**
     * Not synchronized because only the thread calling react() changes this counter.
     */
    private void incrementReturnedElementCount() {
        returnedElementCount++;
    }

    private long getReturnedElementCount() {
        return returnedElementCount;
    }

    /**
     * Synchronized because worker threads write the value it reads.
     */
    private synchronized long getProcessedElementCount() {
        return processedElementCount;
    }

    /**
     * Returns the reaction's estimated progress.
     *
     * @return the progress from 0 to 1.
     */
    public double getProgress() {
        // Scales the enumeration's progress by returned over processed results. For example, with
        // enumeration progress 0.5, 8 lists returned and 10 processed, the estimate is 0.5 * 8 /
        // 10 = 0.4. Once react() has set progress to 1.0 that value is returned unchanged.
        return progress == 1.0 ? progress :
                (rse.getProgress() * getReturnedElementCount() / getProcessedElementCount());
    }

    protected void finalize() throws Throwable {
        // Releases the processor's resources when the object is collected.
        cwup.cleanup();
    }

    /**
     * Command-line driver: builds a processor around the configured reactor, calls react() until
     * it returns null and writes each product in the given format.
     */
    private static void run(Reactor reactor, MolImporter[] in, int mode, PrintStream out, String format,
                            boolean ignoreError, boolean verbose)
            throws IOException, SearchException, ReactionException {
        ConcurrentReactorProcessor crp = new ConcurrentReactorProcessor();
        crp.setReactor(reactor);
        // Passes the reaction's reactant count and the ignoreError flag on to the enumerator, so
        // reactant sets tied to input errors can be skipped.
        crp.setReactantIterators(MoleculeIteratorFactory.getMoleculeIterators(in),
                reactor.getReactantCount(), mode, cacheFormat, reservedMemorySize, ignoreError);
        MolExporter exporter = new MolExporter(out, format);
        // Decided once per format; when true, each product is cleaned before it is written.
        boolean cleanable = MFileFormatUtil.isOutputCleanable(format);
        try {
            Molecule[] result = new Molecule[0];
            // The loop runs until react() returns null. When an ignored error makes the continue
            // jump to the condition, result still holds the previous set (an empty one before the
            // first), so the loop goes on rather than ending.
            do {
                try {
                    result = crp.react();
                } catch (ReactionException e) {
                    // With ignoreError the message is logged (plus the stack trace when verbose)
                    // and the loop carries on with the next react() call; otherwise the exception
                    // is rethrown wrapped.
                    if (ignoreError) {
                        logger.severe(e.getMessage());
                        if (verbose) {
                            logger.severe(LogUtil.stackTrace(e));
                        }
                        continue;
                    } else {
                        throw new ReactionException(e);
                    }
                }
                if (result != null) {
                    for (int i = 0; i < result.length; i++) {
                        if (cleanable) {
                            result[i].clean(2, null);
                        }
                        // ignoreError is passed on so the writer can also deal with a single
                        // product that fails to write.
                        ConfigTools.writeMol(result[i], exporter, ignoreError);
                    }
                }
            } while (result != null);
        } finally {
            // The exporter is closed even when an exception ends the loop.
            exporter.close();
        }
        // Only a stream that is not the System.out object itself is closed.
        if (out != System.out) {
            out.close();
        }
    }

    /**
     * Splits on commas and spaces and parses each token as an int, e.g. "1, 3" gives {1, 3}. Null
     * gives null, an empty string gives an empty array, and a non-numeric token throws
     * NumberFormatException.
     */
    private static int[] getIntArray(String list) throws NumberFormatException {
        if (list == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(list, ", ");
        int[] inds = new int[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            inds[i++] = Integer.parseInt(st.nextToken());
        }
        return inds;
    }

    /**
     * Same splitting as getIntArray but keeps the tokens, e.g. "id1,id2" gives {"id1", "id2"};
     * runs of separators produce no empty tokens.
     */
    private static String[] getStringArray(String list) throws NumberFormatException
    {
        if (list == null) return null;
        StringTokenizer st = new StringTokenizer(list, ", ");
        String[] strs = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            strs[i++] = st.nextToken();
        }
        return strs;
    }

    /**
     * Reads a reaction from a file or URL. With a name, it returns the first record whose "name"
     * property equals it ignoring case; without one, it returns the first record, or null if the
     * file is empty.
     */
    private static Molecule getReactionFromLibrary(String filename, String reactionName)
            throws IOException, ReactionException {
        MolImporter importer = new MolImporter(filename);
        // Set before any read, so every record is imported in query mode.
        importer.setQueryMode(true);
        Molecule rxmol = null;
        if (reactionName != null) {
            // stops at the matching reaction; reactions without a name are skipped
            while (((rxmol = importer.read()) != null) &&
                    ((rxmol.getProperty("name") == null) ||
                            !rxmol.getProperty("name").equalsIgnoreCase(reactionName))) {
            }
            // This is also reached when the whole file is read without a match.
            if (rxmol == null) {
                throw new ReactionException("reaction not found: " + (reactionName));
            }
            // A matching record must also be a reaction; a plain molecule with that name is
            // rejected.
            if (!rxmol.isReaction()) {
                throw new ReactionException("reaction is not in rxn format.");
            }
        } else {
            // Only the first record is checked; any later records are never read.
            if (((rxmol = importer.read()) != null) &&
                    !rxmol.isReaction()) {
                throw new ReactionException("reaction is not in rxn format.");
            }
        }
        importer.close();
        return rxmol;
    }

    /**
     * Prints the 1-based position and name of each named record. Unnamed records still advance the
     * count, so records 1 (named A), 2 (unnamed), 3 (named B) print "1 A" and "3 B".
     */
    private static void listNames(String filename) throws IOException {
        MolImporter importer = new MolImporter(filename);
        Molecule rxmol = null;
        String name = null;
        int count = 0;
        while ((rxmol = importer.read()) != null) {
            name = rxmol.getProperty("name");
            ++count;
            if (name != null) {
                System.out.println(count + "\t" + name);
            }
        }
    }

    /**
     * Main method of stand-alone reaction processor.
     *
     * @param args command line parameters. Type <code>-h</code> to get help message.
     * @throws Exception any kind of exception
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);

        // No arguments or -h prints the help and returns before any other option is read.
        if ((args.length == 0) || (clq.lookup("-h", "--help", "", 1, false, false) != null)) {
            System.out.println(helptext);
            return;
        }
        CLQ.Parameter p;

        // LIST REACTION NAMES
        String reactionFileName = null;
        if ((p = clq.lookup("-L", "--list-reaction-names", "", 2, false, false)) != null) {
            reactionFileName = p.getString();
        }

        // -L only lists reaction names; every other option is then ignored.
        if (reactionFileName != null) {
            listNames(reactionFileName);
            return;
        } else {
            // CONFIGURATION FILE
            ReactorConfiguration config = null;
            // The configuration supplies defaults: it can switch off duplicate filtering or switch
            // on caching, but -w and -u can only move those settings one way.
            if ((p = clq.lookup("-c", "--config", "", 2, false, false)) != null) {
                config = new ReactorConfiguration(new File(p.getString()));
            }

            // FILTER OUT DUPLICATES
            boolean unique = ((p = clq.lookup("-w", "--allow-duplicates", "", 1, false, false)) == null) &&
                        ((config == null) || config.isUnique());
            // 1 when duplicates should be filtered, else 0; it is used only when more than one
            // product set is requested.
            int duplicateFilteringMethod = unique?1:0;
            // USE-CACHE
            boolean cached = ((p = clq.lookup("-u", "--use-cache", "", 1, false, false)) != null) ||
                        ((config != null) && config.isCached());
            // FRAGMENT DATA TAG (accepted but ignored)
            clq.lookup("-d", "--fragment-data-tag", "", 2, false, false);
            // FRAGMENT STORAGE MODE (accepted but ignored)
            clq.lookup("-e", "--file-storage", "", 1, false, false);
            // REVERSE
            boolean reverse = (p = clq.lookup("-s", "--reverse", "", 1, false, false)) != null;
            // TRANSFORM MODE
            boolean transform = (p = clq.lookup("-z", "--transform", "", 1, false, false)) != null;
            // SINGLE MODE
            boolean single = (p = clq.lookup("-l", "--single", "", 1, false, false)) != null;
            // IGNORE RULES
            int norules = 0;
            // Each letter is checked anywhere in the lowercased value, so "RT" sets the reactivity
            // and tolerance flags and unknown letters are ignored.
            if ((p = clq.lookup("-n", "--no-rules", "", 2, false, false)) != null) {
                String str = p.getString().toLowerCase();
                if (str.indexOf("r") != -1) {
                    norules |= Reactor.IGNORE_REACTIVITY; // ignore reactivity rule
                }
                if (str.indexOf("s") != -1) {
                    norules |= Reactor.IGNORE_SELECTIVITY; // ignore selectivity rule
                }
                if (str.indexOf("t") != -1) {
                    norules |= Reactor.IGNORE_TOLERANCE; // ignore selectivity tolerance
                }
            }
            // IGNORE ERROR
            boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
            // VERBOSE
            boolean verbose = (p = clq.lookup("-v", "--verbose", "", 1, false, false)) != null;
            // REACTION NAME
            String rname = ((p = clq.lookup("-N", "--reaction-name", "", 2, false, false)) == null)?null:p.getString();
            // REACTION ID
            String rid = ((p = clq.lookup("-i", "--reaction-id", "", 2, false, false)) == null)?null:p.getString();
            // REACTION ID TAG
            String ridtag = ((p = clq.lookup("-I", "--reaction-id-tag", "", 2, false, false)) == null)?null:p.getString();
            // REACTANT ID TAGs
            String rtagstr = ((p = clq.lookup("-R", "--reactant-id-tag", "", 2, false, false)) == null)?null:p.getString();
            // Both tag lists may be separated by commas or spaces; null when the option is absent.
            String[] rtags = getStringArray(rtagstr);
            // PRODUCT ID TAGs
            String ptagstr = ((p = clq.lookup("-P", "--product-id-tag", "", 2, false, false)) == null)?null:p.getString();
            String[] ptags = getStringArray(ptagstr);

            // With both reactant and product ID tags, a reaction ID or ID tag is required; main
            // prints a message and returns.
            if ((rtags != null) && (ptags != null) && (rid == null) && (ridtag == null)) {
                System.out.println("Reaction ID (--reaction-id or --reaction-id-tag) not specified.");
                return;
            }

            // FRAGMENTATION ID (accepted but ignored)
            clq.lookup("-j", "--fragmentation-id", "", 2, false, false);

            // REACTION STR/FILE
            String re = ((p = clq.lookup("-r", "--reaction", "", 2, false, false)) == null)?null:p.getString();
            // MAPPING STYLE (accepted but ignored)
            clq.lookup("-a", "--mapping-style", "", 2, false, false);
            // SKIP REACTION MAPPING CHECK
            boolean skipReactionMappingCheck = clq.lookup("-A", "--skip-reaction-mapping-check", "", 1, false, false) != null;
            // MAX. NUMBER OF PRODUCT SETS
            int pieces = (p = clq.lookup("-p", "--pieces", "", 2, false, false)) != null ? p.getInt() : Integer.MAX_VALUE;
            // OUTPUT FORMAT
            String format = ((p = clq.lookup("-f", "--format", "", 2, false, false)) == null)?"smiles":p.getString();
            // OUTPUT TYPE
            String sType =  (p = clq.lookup("-t", "--type", "", 2, false, false)) == null ? "product" : p.getString().toLowerCase();
            // The output type is matched by prefix after lowercasing, so "Reactions" is accepted
            // but "prod" is not.
            int type = -1;
            if (sType.startsWith("reaction")) {
                type = Reactor.REACTION_OUTPUT;
            } else if (sType.startsWith("product")) {
                type = Reactor.PRODUCT_OUTPUT;
            } else {
                System.out.println("Invalid output type: " + sType + " - should be \'reaction\' or \'product\'.");
                return;
            }
            // PROCESSING MODE
            String sMode = (p = clq.lookup("-m", "--mode", "", 2, false, false)) == null ? "seq" : p.getString();
            int mode = -1;
            // Processing mode must match "seq" or "comb" exactly, ignoring case.
            if (sMode.equalsIgnoreCase("seq")) {
                mode = ConcurrentReactorProcessor.MODE_SEQUENTIAL;
            } else if (sMode.equalsIgnoreCase("comb")) {
                mode = ConcurrentReactorProcessor.MODE_COMBINATORIAL;
            } else {
                System.out.println("Invalid processing mode: " + sMode + " - should be \'seq\' or \'comb\'.");
                return;
            }
            // STANDARDIZATION

            // STANDARDIZE
            String stconfig = (p = clq.lookup("-S", "--standardize", "", 2, false, false)) == null ? null : p.getString();

            Standardizer standardizer = null;
            if (stconfig != null) {
                File file = new File(stconfig);
                // The value is treated as a configuration file when a file by that name exists,
                // otherwise as a configuration string.
                if (file.exists()) {
                    standardizer = new Standardizer(file);
                } else {
                    standardizer = new Standardizer(stconfig);
                }
            }

            // STANDARDIZE PRODUCTS
            String prodstconfig = (p = clq.lookup("-T", "--standardize-products", "", 2, false, false)) == null ? null : p.getString();

            Standardizer productStandardizer = null;
            if (prodstconfig != null) {
                File file = new File(prodstconfig);
                // Same file-or-string rule as the reactant standardizer.
                if (file.exists()) {
                    productStandardizer = new Standardizer(file);
                } else {
                    productStandardizer = new Standardizer(prodstconfig);
                }
            }

            // EXTRACT
            String extract = ((p = clq.lookup("-x", "--extract", "", 2, false, false)) != null) ? p.getString() : null;
            // Null when -x is absent; the indexes are 1-based per the help text.
            int[] inds = getIntArray(extract);
            // REMOVE DUPLICATE REFERENCES
            boolean rmduprefs = (p = clq.lookup("-k", "--remove-duplicate-refs", "", 1, false, false)) != null;

            // OUTPUT REACTION MAPPING
            // map result style
            String sOutputReactionMappingStyle =
                    (p = clq.lookup("-M", "--map-result", "", 2, false, false)) != null ? p.getString() : null;
            // Stays at no mapping unless -M names one of the three styles exactly, ignoring case;
            // any other value prints a message and returns.
            int outputReactionMappingStyle = Reactor.MAPPING_STYLE_NONE;
            if (sOutputReactionMappingStyle != null) {
                if (sOutputReactionMappingStyle.equalsIgnoreCase("changing")) {
                    outputReactionMappingStyle = Reactor.MAPPING_STYLE_CHANGING;
                } else if (sOutputReactionMappingStyle.equalsIgnoreCase("complete")) {
                    outputReactionMappingStyle = Reactor.MAPPING_STYLE_COMPLETE;
                } else if (sOutputReactionMappingStyle.equalsIgnoreCase("matching")) {
                    outputReactionMappingStyle = Reactor.MAPPING_STYLE_MATCHING;
                } else {
                    System.out.println("Invalid mapping style: " + sOutputReactionMappingStyle +
                            " - should be \'changing\', \'complete\' or \'matching\'.");
                    return;
                }
            } //otherwise use default

            // OUTPUT
            PrintStream out = (p = clq.lookup("-o", "--output", "", 2, false, false)) == null ?
                    new PrintStream(new BufferedOutputStream(System.out)) :
                    new PrintStream(new BufferedOutputStream(new FileOutputStream(p.getString())));

            // INPUT TARGETS
            MolImporter[] in = ConfigTools.getTargetMolImporters(clq);

            // With -c the reactor is built from the configuration file; the options set below are
            // applied after that.
            Reactor reactor = (config != null) ? new Reactor(config) : new Reactor();
            // t0 to t1 covers reaction setup and t1 to t2 the processing; both are printed only in
            // verbose mode.
            long t0 = System.currentTimeMillis();
            long t1, t2;

            reactor.setSkipReactionMappingCheck(skipReactionMappingCheck);

            // A file or URL is loaded through getReactionFromLibrary with the optional name; any
            // other -r value is parsed as a reaction string. Without -r, a reaction ID alone
            // selects the reaction.
            if (re != null) {
                if (MFileFormatUtil.isURLOrFileName(re)) {
                    reactor.setReaction(getReactionFromLibrary(re, rname), rid, false);
                } else {
                    reactor.setReactionString(re, rid);
                }
            } else if (rid != null) {
                reactor.setReaction(rid);
            } else {
                throw new ReactionException("no reaction is given");
            }

            reactor.setIgnoreRules(norules);
            reactor.setSingle(single);
            // Filtering only applies when more than one product set may be returned; with -p 1 it
            // is always off.
            reactor.setDuplicateFiltering(pieces > 1 ? duplicateFilteringMethod : Reactor.NO_DUPLICATE_FILTERING);
            reactor.setRemoveDuplicateProductReferences(rmduprefs);

            reactor.setCached(cached);
            reactor.setReverse(reverse);
            reactor.setTransform(transform);

            reactor.setReactionIDPropertyName(ridtag);
            reactor.setComponentIDPropertyNames(rtags, ptags);

            // Integer.MAX_VALUE when -p is absent, which the help text describes as returning all
            // product lists.
            reactor.setMaxNumberOfProductSets(pieces);
            reactor.setProductIndexes(inds);
            reactor.setResultType(type);

            reactor.setOutputReactionMappingStyle(outputReactionMappingStyle);

            if (standardizer != null) {
                reactor.setStandardizer(standardizer);
            }
            if (productStandardizer != null) {
                reactor.setProductStandardizer(productStandardizer);
            }

            t1 = System.currentTimeMillis();
            // All options must be on the reactor before this call, since run() starts processing
            // immediately.
            run(reactor, in, mode, out, format, ignoreError, verbose);
            t2 = System.currentTimeMillis();
            if (verbose) {
                System.err.println("Total running time (ms) : " + (t2 - t0));
                System.err.println("Reaction setting (ms)   : " + (t1 - t0));
                System.err.println("Reaction processing (ms): " + (t2 - t1));
            }
        }
    }
}
