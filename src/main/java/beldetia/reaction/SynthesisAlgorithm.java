package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.ConditionException;
import beldetia.jep.Evaluator;
import beldetia.jep.MolCondition;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import org.nfunk.jep.ParseException;
import beldetia.reaction.synthesis.DbTree;
import beldetia.reaction.synthesis.JEPMolCondition;
import beldetia.reaction.synthesis.MemTree;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.reaction.synthesis.TrashSet;
import beldetia.reaction.synthesis.TreeHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import org.dom4j.Element;

public abstract class SynthesisAlgorithm implements Licensable {


    /**
     * Milliseconds per minute.
     */
    private static final long MIN = 60 * 1000;

    public static final int RMODE_ANY = 0;
    public static final int RMODE_SINGLE = 1;
    public static final int RMODE_ALL = 2;


    // Configuration data
    protected String name = "syn";
    protected int mode = -1;
    protected Element algorithmElement = null;
    protected Evaluator evaluator = null;

    private SynthesisGraph graph = null;
    private TreeHandler tree = null;

    private ArrayList setList = new ArrayList();
    private ArrayList setListUnique = new ArrayList();

    // Cumulated data
    protected int rcount = 0;
    protected int scount = 0;

    /**
     * Both limits default to Integer.MAX_VALUE, which is effectively unlimited.
     */
    protected int stepCount = Integer.MAX_VALUE;
    protected int phaseCount = Integer.MAX_VALUE;

    // Log data for statistics
    private PrintWriter logWriter = null;
    protected long logStatTime = -1;

    private boolean progressDisplay = false;

    private boolean inited = false;

    protected String licenseEnvironment = "";


    /**
     * Creates the algorithm according to its xml configuration.
     */
    public static SynthesisAlgorithm create(Element element,
                                            ReactorConfiguration reactorConfig,
                                            ConnectionHandler conn,
                                            String name)
                                            throws ReactionException {
        String clname = element.attributeValue("Class");
        try {
            // The named class needs an accessible no-argument constructor. A class that is not a
            // SynthesisAlgorithm fails with a ClassCastException, which this method does not
            // catch.
            Class cl = Class.forName(clname);
            SynthesisAlgorithm algorithm = (SynthesisAlgorithm)cl.newInstance();
            algorithm.init(element, reactorConfig, conn, name);
            return algorithm;
        } catch (ClassNotFoundException e) {
            throw new ReactionException("Algorithm class " + clname +
                                        " is not found.\n" +
                                        "Check configuration file.");
        } catch (InstantiationException e) {
            throw new ReactionException("Algorithm class " + clname +
                                        " could not be instantiated,", e);
        } catch (IllegalAccessException e) {
            throw new ReactionException("Algorithm class " + clname +
                                        " could not be accessed.", e);
        }
    }


    public SynthesisAlgorithm() {
        restart();
    }


    public void restart() {
        setListUnique.clear();
        setList.clear();
        // Slot 0 holds null, so IDs added by addSets start at index 1 and getSet(0) returns null.
        setList.add(null);
        scount = 0;
    }


    protected void init(Element algorithmElement,
                        ReactorConfiguration reactorConfig,
                        ConnectionHandler conn,
                        String name)
                        throws ReactionException {
        this.name = name;
        this.algorithmElement = algorithmElement;

        // With a connection the result tree is kept in the database; without one it is kept in
        // memory.
        if (conn != null) {
            tree = new DbTree(conn, name);
        } else {
            tree = new MemTree();
        }
    }


    /**
     * Initializes the algorithm to enable stepping.
     * Must be called before the first step. This method
     * is automatically called when calling <code>step()</code>
     * for the first time.
     */
    protected void postInit() throws ReactionException {
        inited = true;
    }


    /**
     * Returns null for a null element. A "Class" attribute instantiates that class and passes
     * "Params" to it, which may be null. Otherwise the element text is compiled as an expression
     * over MolContext.
     */
    protected final MolCondition createCondition(Element element)
                                            throws ReactionException {

        if (element == null) {
            return null;
        }

        MolCondition condition = null;
        String cl = element.attributeValue("Class");

        if (cl != null) {
            String params = element.attributeValue("Params");
            try {
                condition = (MolCondition)Class.forName(cl).newInstance();
            } catch (ClassCastException e) {
                throw new ReactionException(e);
            } catch (ClassNotFoundException e) {
                throw new ReactionException(e);
            } catch (IllegalAccessException e) {
                throw new ReactionException(e);
            } catch (InstantiationException e) {
                throw new ReactionException(e);
            }
            try {
                condition.setParameters(params);
            } catch (ConditionException e) {
                throw new ReactionException(e);
            }
        } else {
            try {
                String condstr = element.getText();
                // One evaluator is created lazily and shared by every condition built from text.
                if (evaluator == null) {
                    evaluator = new Evaluator();
                }
                ChemJEP jep = evaluator.compile(
                                                 condstr, MolContext.class);
                condition = new JEPMolCondition(jep);
            } catch (ParseException e) {
                throw new ReactionException(e);
            }
        }
        return condition;
    }


    /**
     * Set whether the current status should be displayed.
     * @param progressDisplay <code>true</code> to enable status display (default is <code>false</code>)
     */
    public void setProgressDisplay(boolean progressDisplay) {
        this.progressDisplay = progressDisplay;
    }


    /**
     * Sets the maximum allowed number of execution steps for <code>step()</code>.
     */
    public void setStepCount(int count) {
        stepCount = count;
    }


    /**
     * Sets the maximum allowed number of execution phases at one <code>step()</code> call.
     * @see SynthesisAlgorithm#step()
     */
    public void setPhaseCount(int count) {
        phaseCount = count;
    }


    protected static final void setOriginCode(MolAtom atom, int code)
                                throws ReactionException {
        // Origin codes live in the atom map and must stay at or below 1023.
        if (code >= 1024) {
            throw new ReactionException("Origin code (" + code + ") exceeds " +
                                        "max. allowed origin code (" +
                                        1023 + ").");
        }
        atom.setAtomMap(code);
    }


    protected static final int getOriginCode(MolAtom atom) {
        return atom.getAtomMap();
    }


    protected static final void clearOriginCode(MolAtom atom) {
        // 0 in the atom map means no origin code.
        atom.setAtomMap(0);
    }


    protected static void setOriginCodes(Molecule mol,
                                         int[] codes,
                                         int code)
                                throws ReactionException {
        // Walks codes.length atoms, so codes must not be longer than the atom count. Zero entries
        // take the default code; for example, codes {3,0,5} with code 7 give 3,7,5.
        for (int i = 0; i < codes.length; i++) {
            MolAtom atom = mol.getAtom(i);
            int ocode = codes[i] != 0 ? codes[i] : code;
            setOriginCode(atom, ocode);
        }
    }


    protected static void setOriginCodes(Molecule mol, int code)
                                throws ReactionException {
        // Only atoms without an origin code (0) receive the code, so existing codes are kept.
        for (int i = mol.getAtomCount()-1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (getOriginCode(atom) == 0) {
                setOriginCode(atom, code);
            }
        }
    }


    protected static int[] getOriginCodes(Molecule mol, boolean clear) {
        int[] codes = new int[mol.getAtomCount()];
        for (int i = 0; i < codes.length; i++) {
            MolAtom atom = mol.getAtom(i);
            codes[i] = getOriginCode(atom);
            // When clear is set, each atom is reset to 0 right after its code is read.
            if (clear) {
                clearOriginCode(atom);
            }
        }
        return codes;
    }


    /**
     * Reaction sets are recorded before product sets, which fixes their indices in setList.
     */
    protected final void addSets(MoleculeSet[] rsets, MoleculeSet[] psets) {
        addSets(rsets);
        addSets(psets);
    }


    /**
     * Every ID is appended to setList, duplicates and trash sets included. setListUnique keeps
     * only the first occurrence of each non-trash ID, in arrival order.
     */
    private void addSets(MoleculeSet[] sets) {
        for (int i = 0; i < sets.length; i++) {
            String setid = sets[i].getID();
            setList.add(setid);
            if (!(sets[i] instanceof TrashSet) &&
                    !setListUnique.contains(setid)) {
                setListUnique.add(setid);
            }
        }
    }


    /**
     * Returns the ID of the set of the specified step number
     */
    public String getSet(int i) {
        // Indices beyond the list return null; i must not be negative.
        return i < setList.size() ? (String)setList.get(i) : null;
    }


    /**
     * Returns an array with all distinct set IDs collected so far,
     * excluding trash sets.
     */
    public String[] getSetIds() {
        String[] setids = new String[setListUnique.size()];
        setListUnique.toArray(setids);
        return setids;
    }


    public void setGraph(SynthesisGraph graph) {
        this.graph = graph;
    }


    public final SynthesisGraph getGraph() {
        return graph;
    }


    public final TreeHandler getTree() {
        return tree;
    }


    /**
     * Closes the graph, the result tree and the log file.
     */
    public void close() throws ReactionException {
        // Needs the graph set through setGraph and the tree created by init, or this throws.
        graph.close();
        tree.close();

        if (logWriter != null) {
            logWriter.flush();
            logWriter.close();
        }
    }


    /**
     * Enables or disables logging.
     * In the log file each event is recorded in a non-empty line.
     * The file is opened for <code>append</code>.
     */
    public void setLogging(boolean log) throws IOException {
        if (log) {
            // The log file is named after the run, and existing content is kept because it opens
            // in append mode.
            logWriter = new PrintWriter(new BufferedWriter(
                                             new FileWriter(name + ".log", true)));
        } else {
            if (logWriter != null) {
                logWriter.flush();
                logWriter.close();
            }
            logWriter = null;
        }
    }


    /**
     * Turns on statistics logging with the specified time interval (in min).
     * Statistics is written to the log file set by setLogging.
     * @see #setLogging(boolean)
     */
    public void setLogStatTime(long logStatTime) throws IOException {
        // Converts minutes to milliseconds, so 5 becomes 300000. A negative value stores -1, which
        // turns statistics off.
        this.logStatTime = logStatTime >= 0 ? logStatTime * MIN : -1;
    }


    /**
     * Writes a line to the log file, if logging is enabled.
     * @see #setLogging(boolean)
     */
    protected void writeLog(String msg) {
        if (logWriter != null) {
            logWriter.println(new Date() + "\t" + msg);
        }
    }


    /**
     * Writes a line to the log file, if logging is enabled.
     * @see #setLogging(boolean)
     */
    protected void writeLog(String msg, Molecule mol) {
        if (logWriter != null) {
            try {
                // A SMILES export failure is reported on stderr and does not stop the run.
                logWriter.println(new Date() + "\t" + msg + "\t" + mol.toFormat("smiles"));
            } catch (Exception e) {
                System.err.println("SMILES export failed: ");
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes an exception to the log file, if logging is enabled.
     * @see #setLogging(boolean)
     */
    protected void writeLog(Throwable e) {
        if (logWriter != null) {
            logWriter.println(new Date());
            e.printStackTrace(logWriter);
        }
    }


    /**
     * Displays the intermediate progress message, if progress display is enabled.
     */
    protected void writeProgress(String msg) {
        if (progressDisplay) {
            Synthesizer.writeStatusLine(msg);
        }
    }


    protected void flushLog() {
        if (logWriter != null) {
            logWriter.flush();
        }
    }


    public abstract void setExcludedIDs(String[] excludedIDs);

    /**
     * This method must be called for every (even the first) step.
     * Be sure to call <code>super.step()</code> as it performs the
     * <code>postInit</code> initialization method call.
     */
    public boolean step() throws ReactionException {
        // postInit runs only on the first call, which is why overrides must call super.step().
        if (!inited) {
            postInit();
        }

        return true;
    }


    protected abstract void fillSetList()
                                throws ReactionException;


    /**
     * Sets the product license environment.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Synthesizer", licenseEnvironment);
    }
}
