/*
 * Runs a random synthesis: each step picks an active configured step at random, then one of its
 * graph edges, draws random reactants from that edge's reactant sets, runs the edge's reactor and
 * stores accepted products into the product sets and the synthesis tree. init reads the Step
 * elements and the reactant and product conditions, and step() then dispatches by mode. Mode 0
 * draws reactants through one random iterator, built lazily from every edge's reactant query
 * molecules, and retries up to a fixed number of attempts. The other mode picks a random index in
 * each reactant set and tries once. Counters gathered during steps feed a per-edge store count
 * file, rewritten every MILESTONE steps, and an optional tab-separated interval log appended to
 * name + ".log.stat". Origin codes given to reactants and products come from the positions of sets
 * across the active step list.
 */
package beldetia.reaction.synthesis;

import beldetia.jep.ConditionException;
import beldetia.jep.MolCondition;
import beldetia.license.LicenseHandler;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.reaction.ReactorConfiguration;
import beldetia.reaction.SynthesisAlgorithm;
import beldetia.reaction.SynthesisGraph;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Database mode specific properties:<br>
 * <ul>
 * <li><code>logStatTime</code>: statistics log file interval in milliseconds.
 * </ul>
 */
public class RandomAlgorithm extends SynthesisAlgorithm {

    /**
     * Step interval at which step() rewrites the store count file and flushes the log; database
     * mode also uses it to space milestone log lines about random draws.
     */
    private static int MILESTONE = 100;
    /**
     * Running total of random reactant draws in database mode; it is never reset and only drives
     * the milestone log lines.
     */
    private long N = 0;

    /**
     * Interval counters for the .log.stat line; writeLogStatistics prints and then zeroes them, so
     * each line covers only the time since the previous line. logReactions counts database-mode
     * steps, not individual attempts.
     */
    private long logReactions = 0;
    private long logRandomIterator = 0;
    private long logNoReactant = 0;
    private long logNoProduct = 0;
    private long logGenerated = 0;
    private long logDuplicates = 0;
    private long logStatLines = 0;
    private long logConditionFailed = 0;

    /**
     * Time the last .log.stat line was written; 0 until the first line, so the elapsed-time check
     * compares against the epoch on the first database-mode step.
     */
    private long time = 0;
    private long logStoreTime = 0;
    private long logRandomTime = 0;
    private long logReactorTime = 0;

    /**
     * Cumulative counts shown in the progress line and never reset: reactionCount grows by one for
     * each reactant-draw attempt in database mode, storeCount for each successful store.
     */
    private long reactionCount = 0;
    private long storeCount = 0;

    /**
     * One configured step: its ID and reaction mode, with the graph edges for that ID looked up on
     * the first getEdges call and cached afterwards.
     */
    class Step {

        SynthesisGraph.Edge[] edges = null;
        String id = null;
        int rmode = RMODE_ANY;

        Step(String id, int rmode) {
            this.id = id;
            this.rmode = rmode;
        }

        /**
         * The first lookup throws when the graph returns no edge for this ID.
         */
        SynthesisGraph.Edge[] getEdges() throws ReactionException {
            if (edges == null) {
                edges = getGraph().getEdges(id);
                if (edges.length == 0) {
                    throw new ReactionException("No edge with ID: " + id);
                }
            }
            return edges;
        }
    }

    /**
     * One generator serves step choice, edge choice and the in-memory reactant choice.
     */
    private Random random = new Random();
    /**
     * allSteps holds every configured step; steps is the active subset chosen by setExcludedIDs,
     * and all step, origin-code and statistics indexing uses it.
     */
    private Step[] allSteps = null;
    private Step[] steps = null;

    private PrintWriter logStatWriter = null;
    /**
     * stat[i][j] counts successful stores for edge j of steps[i]. setLogStatTime creates the outer
     * array, and each row is created on its first store, so a null row means zero stores.
     */
    private long[][] stat = null;

    private MolCondition reactantCondition = null;
    private MolCondition productCondition = null;

    private DbSetContent.DbMolIterator randomIterator = null;
    private ReactorConfiguration reactorConfig = null;
    /**
     * screenMolIndex[step][edge][reactant] gives the position of that reactant's query molecule in
     * the flat array passed to the random iterator.
     */
    private int[][][] screenMolIndex = null;
    /**
     * Maximum reactant-draw attempts in one database-mode step before it is logged as producing
     * nothing.
     */
    private static final int MAX_TRY_IN_DB_MODE = 30;


    public RandomAlgorithm() {
    }

    
    /**
     * Must run before any step: it reads both conditions and the Step children in document order,
     * and keeps reactorConfig for later iterator setup.
     */
    protected void init(Element algorithmElement, ReactorConfiguration reactorConfig, ConnectionHandler conn, String name) throws ReactionException {

        super.init(algorithmElement, reactorConfig, conn, name);

        Element condelement = (Element) algorithmElement.selectSingleNode("ReactantCondition");
        reactantCondition = createCondition(condelement);

        condelement = (Element) algorithmElement.selectSingleNode("ProductCondition");
        productCondition = createCondition(condelement);
        
        ArrayList steplist = new ArrayList();
        XPath path = DocumentHelper.createXPath("Step");
        List list = path.selectNodes(algorithmElement);
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Element stepelement = (Element) it.next();
            String id = stepelement.attributeValue("ID");
            // Type defaults to "any"; any value other than "all" or "single" (ignoring case) also
            // gives RMODE_ANY.
            String rmodestr = stepelement.attributeValue("Type", "any");
            // 0: any, 1: single, 2: all
            int rmode = RMODE_ANY;
            if (rmodestr.equalsIgnoreCase("all")) {
                rmode = RMODE_ALL;
            } else if (rmodestr.equalsIgnoreCase("single")) {
                rmode = RMODE_SINGLE;
            }
            steplist.add(new Step(id, rmode));
        }

        steps = new Step[steplist.size()];
        steplist.toArray(steps);
        // allSteps and steps share the same array until setExcludedIDs builds a subset.
        allSteps = steps;
        this.reactorConfig = reactorConfig;
    }

    
    /**
     * Does nothing outside database mode or once the iterator exists. First it counts every
     * reactant of every edge of the active steps, then it assigns each one a slot in a flat query
     * array.
     */
    private void initIterator(ReactorConfiguration reactorConfig) throws ReactionException {
        if (mode != 0 || randomIterator != null) {
            return;
        }

        try {
            
            int nScreenMols = 0;
            int nReactions = 0;
            for (int i = 0; i < steps.length; i++) {
                SynthesisGraph.Edge[] edges = steps[i].getEdges();
                for (int j = 0; j < edges.length; j++) {
                    nScreenMols += edges[j].reactor.getReactantCount();
                    nReactions++;
                }
            }

            // Example: step 0 has one edge with 2 reactants, and step 1 has edges with 1 and 3
            // reactants; nScreenMols is 6 and screenMolIndex becomes [[[0,1]],[[2],[3,4,5]]].
            screenMolIndex = new int[steps.length][][];
            Molecule[] screenMols = new Molecule[nScreenMols];
            int currentScreenMolIndex = 0;
            for (int i = 0; i < steps.length; i++) {
                SynthesisGraph.Edge[] edges = steps[i].getEdges();
                screenMolIndex[i] = new int[edges.length][];
                for (int j = 0; j < edges.length; j++) {
                    int r = edges[j].reactor.getReactantCount();
                    screenMolIndex[i][j] = new int[r];
                    for (int k = 0; k < r; k++) {
                        screenMolIndex[i][j][k] = currentScreenMolIndex;
                        screenMols[currentScreenMolIndex++] = edges[j].reactor.getReactionReactant(k);
                    }
                }
            }

            // The input set's iterator must be a DbSetContent.DbMolIterator; any failure here,
            // including a failed cast, is wrapped in ReactionException.
            randomIterator = (DbSetContent.DbMolIterator) getGraph().getInputSet().iterator(screenMols);
        
        } catch (Exception e) {
            throw new ReactionException(e);
        }
    }


    /**
     * Sets frequency of statistics record.
     * @param logStatTime interval of statistics log lines in milliseconds.
     * If it is negative, no file and no statistics.
     * @exception IOException if <code>name + ".log.stat"</code> file can not be opened for statistics.
     * @see RandomAlgorithm
     */
    public void setLogStatTime(long logStatTime) throws IOException {
        super.setLogStatTime(logStatTime);
        // A zero or positive interval opens the file in append mode, writes the column header and
        // sizes stat to the number of currently active steps.
        if (logStatTime >= 0) {
            logStatWriter = new PrintWriter(new BufferedWriter(new FileWriter(name + ".log.stat", true)));
            logStatWriter.println("Time" +
                    "\tReactions\tReactorTime/Reactions" +
                    "\tGenerated\t(%)\tDuplicates\t(%)" +
                    "\tNoReactant\t(%)\tNoProduct\t(%)" +
                    "\tRandom\t(%)\tRandomTime\tRandomTime/Random" +
                    "\tStoreTime\tStoreTime/Generated" +
                    "\tConditionFailed\tConditionFailed/Reactions");
            logStatWriter.flush();
            stat = new long[steps.length][];
        } else {
            // A negative interval closes any open writer and turns the interval log off; stat is
            // left as it was.
            if (logStatWriter != null) {
            	logStatWriter.flush();
            	logStatWriter.close();
            }
            logStatWriter = null;
        }
    }
    

    /**
     * Sets input and working sets according to defined reactions.
     */
    protected void fillSetList() throws ReactionException {

        // Registers the reactant and product sets of every edge of the active steps.
        for (int i = 0; i < steps.length; i++) {
            SynthesisGraph.Edge[] edges = steps[i].getEdges();
            for (int j = 0; j < edges.length; j++) {
                addSets(edges[j].rnode.sets, edges[j].pnode.sets);
            }
        }
    }


    /**
     * Excludes steps with the given IDs from the synthesis.
     * If <code>ids</code> is <code>null</code>
     * or has zero length, no step will be excluded.
     * @param ids excluded step IDs
     */
    public void setExcludedIDs(String[] ids) {
        // Otherwise IDs match step IDs ignoring case, and the kept steps stay in their original
        // order. If every step is excluded, steps is empty and random.nextInt(0) throws
        // IllegalArgumentException on the next step.
        if (ids == null || ids.length == 0) {
            this.steps = allSteps;
        } else {
            ArrayList steplist = new ArrayList(allSteps.length);
            for (int i = 0; i < allSteps.length; i++) {
                Step step = allSteps[i];
                boolean exclude = false;
                for (int j = 0; j < ids.length; j++) {
                    if (ids[j].equalsIgnoreCase(step.id)) {
                        exclude = true;
                        break;
                    }
                }
                if (!exclude) {
                    steplist.add(step);
                }
            }
            this.steps = new Step[steplist.size()];
            steplist.toArray(this.steps);
        }
    }

    /**
     * Executes one step of randomization: random step choice,
     * random reactant choice, running reaction and storing reaction products.
     * At each milestone is called {@link #writeStatistics} and {@link #flushLog}.
     * At the end of the reaction is called {@link #writeStatistics} and {@link #flushLog}.
     * 
     * @return true if synthesis does not finished, else false
     */
    public boolean step() throws ReactionException {
        super.step();
        // scount has not yet been incremented for this step, so the check fires at 0, 100, 200 and
        // so on, and once scount reaches stepCount. With stepCount 250 it fires at 0, 100 and 200,
        // then at 250 it returns false without running another reaction.
        if (scount % MILESTONE == 0 || scount >= stepCount) {
            if (stat != null) {
                writeStatistics();
            }
            flushLog();
            if (scount >= stepCount) {
                return false;
            }
        }
        // Mode 0 is the database mode; its random iterator is built on the first step.
        if (mode == 0) {
            initIterator(reactorConfig);
            return stepInDbMode();
        } else {
            return stepInMemAndFileMode();
        }
    }
    
    private boolean stepInDbMode() throws ReactionException {

        // Writes an interval line once at least logStatTime milliseconds have passed since the
        // last one.
        if (logStatWriter != null && System.currentTimeMillis() - time >= logStatTime) {
            writeLogStatistics();
            time = System.currentTimeMillis();
        }

        int allowedTry = MAX_TRY_IN_DB_MODE;

        // Choose random step.
        int index = random.nextInt(steps.length);
        SynthesisGraph.Edge[] edges = steps[index].getEdges();
        int edgeIndex = random.nextInt(edges.length);
        SynthesisGraph.Edge edge = edges[edgeIndex];

        // Set reaction parameters.
        Reactor reactor = edge.reactor;
        String rid = reactor.getReactionID();
        MoleculeSet[] rsets = edge.rnode.sets;
        MoleculeSet[] psets = edge.pnode.sets;
        int rmode = steps[index].rmode;
        int[] rids = new int[rsets.length];
        int[] pids = new int[psets.length];
        // Only RMODE_SINGLE switches the reactor to single mode.
        reactor.setSingle(rmode == RMODE_SINGLE);

        // Log
        ++scount;
        ++logReactions;
        writeLog("PROCESSING REACTION: " + rid);
        writeProgress("Step: " + scount +
                "      Reaction: " + reactionCount +
                "      Store: " + storeCount);

        // Calculate originCode
        int originCode = 0;
        for (int i = 0; i < index; i++) {
            SynthesisGraph.Edge[] e = steps[i].getEdges();
            for (int j = 0; j < e.length; j++) {
                originCode += e[j].rnode.sets.length + e[j].pnode.sets.length;
            }
        }

        // Choose reactants.
        Molecule reactants[] = new Molecule[rsets.length];

        int[] lastIndex = new int[reactants.length];
        // Each pass is one attempt. A failed reactant condition or a null product array uses up an
        // attempt and redraws all reactants; a missing reactant, a completed reaction or an
        // exception ends the step.
        while (allowedTry-- > 0) {
            ++reactionCount;
            // Reset on each attempt so that the reactants get the same codes on every try.
            int acode = originCode;
            for (int i = 0; i < reactants.length; i++) {
                long t0 = System.currentTimeMillis();
                // Draws a random molecule for this reactant's query slot from screenMolIndex.
                reactants[i] = randomIterator.getRandom(screenMolIndex[index][edgeIndex][i]);
                logRandomTime += (System.currentTimeMillis() - t0);
                logRandomIterator++;
                if (++N % MILESTONE == 0) {
                    writeLog("-M- MileStone-" + N);
                }
                // With no candidate molecule the step ends at once, without retrying.
                if (reactants[i] == null) {
                    writeLog("NO REACTANT " + i + " for reaction " + rid);
                    logNoReactant++;
                    return true;
                }

                lastIndex[i] = randomIterator.getLastIndex();
                rids[i] = randomIterator.getID();
                setOriginCodes(reactants[i], randomIterator.getOriginCodes(), ++acode);
            }

            if (!globalConditionSatisfied(reactantCondition, reactants)) {
                writeLog("REACTANT CONDITION CHECK FAILED");
                for (int i = 0; i < reactants.length; i++) {
                    writeLog("reactant " + i + ": " + rids[i]);
                }
                logConditionFailed++;
                continue;
            }

            writeLog("Trying reactants: " + getDebugStr(rids));

            // Reaction begins.
            int scode = acode;
            // scode is the last reactant's code; product codes continue from it.
            reactor.setReactants(reactants);

            try {
                long t0;
                t0 = System.currentTimeMillis();
                Molecule[] products = reactor.react();
                logReactorTime += (System.currentTimeMillis() - t0);
                if (products == null) {
                    writeLog("No products.");
                    continue;
                }

                // The first product batch is always handled. In RMODE_ALL further batches come
                // from reactor.react() until it returns null or scount reaches stepCount; in the
                // other modes only one batch is handled.
                do {
                    // The license is checked before each batch; an Exception from the check ends
                    // the step through the catch below.
                    LicenseHandler.getInstance().checkLicense("Synthesizer", licenseEnvironment);
                    if (globalConditionSatisfied(productCondition, products)) {
                        acode = scode;
                        for (int i = 0; i < products.length; i++) {
                            setOriginCodes(products[i], ++acode);
                        }
                        t0 = System.currentTimeMillis();
                        // store fills pids; a false return is counted as a duplicate.
                        if (getGraph().store(products, psets, scode, pids)) {
                            // Storing successful.
                            getTree().store(++rcount, rid, rids, pids);
                            ++storeCount;
                            writeProgress("Step: " + scount +
                                    "      Reaction: " + reactionCount +
                                    "      Store: " + storeCount);
                            // Store time is added only for successful stores, matching the
                            // StoreTime/Generated column.
                            logStoreTime += (System.currentTimeMillis() - t0);
                            if (stat != null) {
                                if (stat[index] == null) {
                                    stat[index] = new long[edges.length];
                                }
                                stat[index][edgeIndex]++;
                            }
                            writeLog("STORING: " + "\t" + "R-" + rcount + "\t" +
                                    rid + ":\t" + getDebugStr(rids) +
                                    ">> " + getDebugStr(pids));
                            // Counts products, not reactions, so the Generated percentage can
                            // exceed 100.
                            logGenerated += products.length;
                        } else {
                            writeLog("PRODUCT DUPLICATES");
                            logDuplicates++;
                        }
                    } else {
                        writeLog("PRODUCT CONDITION CHECK FAILED");
                        for (int i = 0; i < products.length; i++) {
                            writeLog("product " + i, products[i]);
                        }
                        logConditionFailed++;
                    }
                    t0 = System.currentTimeMillis();
                    products = (rmode == RMODE_ALL && (scount < stepCount)) ? reactor.react() : null;
                    logReactorTime += (System.currentTimeMillis() - t0);
                } while (products != null);
                return true;

            } catch (Exception e) {
                System.err.println("ERROR in reaction: " + rid + "\n" + e.getMessage());
                e.printStackTrace(System.err);
                writeLog("ERROR in reaction: " + rid + "\n" + e.getMessage());
                writeLog(e);
                return true;
            }
        }

        // Reached only when all attempts fail the reactant condition or yield no products.
        writeLog("NO PRODUCTS for reaction: " + rid);
        logNoProduct++;
        return true;
    }


    /**
     * A null condition passes. Otherwise every molecule must pass, so an empty array passes too,
     * and a ConditionException is wrapped in ReactionException.
     */
    private boolean globalConditionSatisfied(MolCondition condition, Molecule[] mols)
            throws ReactionException {
        if (condition == null) {
            return true;
        }
        try {
            for (int i = 0; i < mols.length; i++) {
                if (!condition.check(mols[i])) {
                    return false;
                }
            }
            return true;
        } catch (ConditionException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Joins the IDs with a space after each one, so {3,7} gives "3 7 " and an empty array gives
     * "".
     */
    private String getDebugStr(int[] rids) {
        String debugstr = "";
        for (int i = 0; i < rids.length; i++) {
            debugstr += (rids[i] + " ");
        }
        return debugstr;
    }

    
    /**
     * Makes a single attempt per step, with no logging and no interval counters; origin codes and
     * stat are handled as in database mode.
     */
    private boolean stepInMemAndFileMode() throws ReactionException {

        // Choose random step.
        int index = random.nextInt(steps.length);
        SynthesisGraph.Edge[] edges = steps[index].getEdges();
        int edgeIndex = random.nextInt(edges.length);
        SynthesisGraph.Edge edge = edges[edgeIndex];

        // Set reaction parameters.
        Reactor reactor = edge.reactor;
        String rid = reactor.getReactionID();
        MoleculeSet[] rsets = edge.rnode.sets;
        MoleculeSet[] psets = edge.pnode.sets;
        int rmode = steps[index].rmode;
        int[] rids = new int[rsets.length];
        int[] pids = new int[psets.length];
        reactor.setSingle(rmode == RMODE_SINGLE);
        ++scount;

        // Calculate originCode
        int originCode = 0;
        for (int i = 0; i < index; i++) {
            SynthesisGraph.Edge[] e = steps[i].getEdges();
            for (int j = 0; j < e.length; j++) {
                originCode += e[j].rnode.sets.length + e[j].pnode.sets.length;
            }
        }
        int acode = originCode;

        // Choose reactants.
        Molecule[] reactants = new Molecule[rsets.length];

        for (int i = 0; i < reactants.length; i++) {
            MolIterator iterator = rsets[i].iterator();
            int n = iterator.size();
            // An empty reactant set ends the step without a reaction, but the step still counts
            // toward stepCount.
            if (n == 0) {
                return true;
            }
            int t = random.nextInt(n);
            reactants[i] = iterator.get(t);

            rids[i] = iterator.getID();
            setOriginCodes(reactants[i], iterator.getOriginCodes(), ++acode);
        }

        // A failed reactant condition ends the step; unlike database mode there is no retry.
        if (!globalConditionSatisfied(reactantCondition, reactants)) {
            return true;
        }

        // Reaction begins.
        int scode = acode;
        reactor.setReactants(reactants);

        try {
            Molecule[] products = reactor.react();

            while (products != null) {
                LicenseHandler.getInstance().checkLicense("Synthesizer", licenseEnvironment);
                if (globalConditionSatisfied(productCondition, products)) {
                    acode = scode;
                    for (int i = 0; i < products.length; i++) {
                        setOriginCodes(products[i], ++acode);
                    }
                    if (getGraph().store(products, psets, scode, pids)) {
                        // Storing successful.
                        getTree().store(++rcount, rid, rids, pids);
                        if (stat != null) {
                            if (stat[index] == null) {
                                stat[index] = new long[edges.length];
                            }
                            stat[index][edgeIndex]++;
                        }
                    }
                }
                products = (rmode == RMODE_ALL && (scount < stepCount)) ? reactor.react() : null;
            }
            return true;

        } catch (Exception e) {
            // Every failure, including a license check failure, is rethrown with the reaction ID
            // in the message.
            throw new ReactionException("Error in reaction definition: ID = " + rid + "\n" + e.getMessage(), e);
        }
    }

    /**
     * Writes out statistics of synthesis. To file <code>name + ".stat"</code>.
     * File syntax: <code>rid&lt;TAB&gt;cnt</code>
     */
    private void writeStatistics() throws ReactionException {
        // FileWriter without append overwrites the file on each call, so it always holds the
        // current totals, one line per edge of the active steps.
        try {
            FileWriter writer = new FileWriter(name + ".stat");
            for (int i = 0; i < steps.length; i++) {
                SynthesisGraph.Edge[] edges = steps[i].getEdges();
                for (int j = 0; j < edges.length; j++) {
                    Reactor reactor = edges[j].reactor;
                    String rid = reactor.getReactionID();
                    // A null row means no store has happened for this step yet.
                    long count = (stat[i] == null) ? 0 : stat[i][j];
                    writer.write(rid + "\t" + count + "\n");
                }
            }
            writer.close();
        } catch (IOException e) {
            throw new ReactionException(e);
        }
    }
    
    
    private void writeLogStatistics() {
        // The percentage columns are whole numbers from getPercent, and the per-unit columns are
        // floats. The Random percentage counts draws per reaction, so 10 reactions with 2
        // reactants each give 200.
        logStatWriter.println(new Date() + "\t" + logReactions + "\t" + (logReactions == 0 ? 0 : (float) logReactorTime / logReactions) +
                "\t" + logGenerated + "\t" + getPercent(logGenerated, logReactions) +
                "\t" + logDuplicates + "\t" + getPercent(logDuplicates, logReactions) +
                "\t" + logNoReactant + "\t" + getPercent(logNoReactant, logReactions) +
                "\t" + logNoProduct + "\t" + getPercent(logNoProduct, logReactions) +
                "\t" + logRandomIterator + "\t" + getPercent(logRandomIterator, logReactions) +
                "\t" + logRandomTime + "\t" + (logRandomIterator == 0 ? 0 : (float) logRandomTime / logRandomIterator) +
                "\t" + logStoreTime + "\t" + (logGenerated == 0 ? 0 : (float) logStoreTime / logGenerated) +
                "\t" + logConditionFailed + "\t" + (logReactions == 0 ? 0 : (float) logConditionFailed / logReactions));
        logStatWriter.flush();
        // Zeroing the counters makes the next line cover a fresh interval.
        logReactions = 0;
        logRandomIterator = 0;
        logNoReactant = 0;
        logNoProduct = 0;
        logGenerated = 0;
        logDuplicates = 0;
        logStoreTime = 0;
        logRandomTime = 0;
        logReactorTime = 0;
        logConditionFailed = 0;
    }
    

    /**
     * Integer percentage, truncated, so getPercent(1, 3) is 33; a zero total gives 0 instead of
     * dividing by zero.
     */
    private static long getPercent(long item, long all) {
        return all == 0 ? 0 : 100 * item / all;
    }

    /**
     * Closes output streams and releases other resources.
     */
    public void close() throws ReactionException {
        // Flushes and closes the interval log after the superclass has closed its own resources.
        super.close();
        if (logStatWriter != null) {
            logStatWriter.flush();
            logStatWriter.close();
        }
    }

    
}
