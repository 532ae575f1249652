package beldetia.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.util.ProgressMonitor;
import org.nfunk.jep.ParseException;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Metabolizer implements Licensable {
    
    private static final String LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE = "MetabolizerLicenseEnvironmentForInternalUsages";

    /**
     * The number of the steps of generating metabolites.
     */
    private int levelCount;

    /**
     * The metabolic reactions.
     */
    private Reactor[] reactors;

    /**
     * The rxnmolecules which describe the used reactions. These are clones of the given reactions.
     */
    private RxnMolecule[] reactions;

    /**
     * The chem terms expression which describes when to stop generating metabolites.
     */
    private String termCondition = "";

    /**
     * The number of the current levels' pass through (if we are at 1st level, it's 1).
     */
    private int levelIterator;

    /**
     * The number of processed substrates.
     */
    private int substrateIterator;

    /**
     * Temporary storage for generated substrates and metabols.
     */
    private MetabolizerTemporaryStorage temporaryStorage;

    /**
     * Storing the generated metabols.
     */
    private MetabolizerExporter metabolitExporter;

    /**
     * Importer for input substrates.
     */
    private MetabolizerImporter substrateImporter;

    /**
     * Whether temporaryStorage is metabolizerTemporaryMemoryStorage or metabolizerTemporaryFileStorage.
     */
    private boolean runInMemory;

    /**
     * Chem terms expression describing when to stop metabolite generation.
     */
    private ChemJEP chemJEP;

    /**
     * MolContext used for compiled terms expression.
     */
    private MolContext molContext;

    /**
     * Indicates that substrates should be included in final output.
     */
    private boolean generatingSubstrates = true;

    /**
     * The current molecule to be metabolized defined by temporaryStorage importer.
     */
    private Molecule substrate;

    /**
     * The current molecule to be metabolized as RxnMolecule.
     */
    private Molecule substrateReaction;

    /**
     * Monitor for reporting the progress.
     */
    private ProgressMonitor progressMonitor;

    /**
     * Whether the progress monitor has been initialized for the calculation.
     */
    private boolean isProgressMonitorSetForCalculation = false;

    /**
     * Progres length for whole process.
     */
    private static final int progressLength = 100;

    /**
     * Progres part length for one level.
     */
    private int progressLevelLength;

    /**
     * Whether calculate dominance indices or not.
     */
    private boolean calculateDominance = true;

    /**
     * Tolerance value for step to step production difference of the metabolic products.
     */
    private float metabolicPathwayTolerance = 0;

    private boolean isValidating = false;

	private boolean fastValidating = false;

	private int reactionCount = 0;

	private Set<String> excludedMetaboliteSmiles = new HashSet<String>();

	private Set<String> neededReactionSmiles = new HashSet<String>();

	private Set<String> neededMetaboliteSmiles = new HashSet<String>();

	private boolean isExcludeNeeded = false;

	private String licenseEnviroment = "";
	
    /**
     * new lineSeparator.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * column separator.
     */
    private static final String columnSeparator = "\t\t\t\t";

    /**
     * The help text of the main method.
     */
    private static final String HELP_TEXT =
            "Metabolizer" + lineSeparator + "Usage:" + lineSeparator
                    + "metabolize [<substratefile>/<smiles>] -r <reactionlibrary> [-x <terminationCondition>]"
                    + "[-m <tolerance>] [-M <true/false runInMemory>] [-o <outputFile>] [-t <reaction/product>]"
                    + " [-f <smiles/sdf/rdf/mrv>] [-n <levelcount>] [-g] [-G <tolerance>] [-l <logfile>]"
                    + lineSeparator + lineSeparator
                    + "General Options:" + lineSeparator
                    + "-h, --help" + columnSeparator + "this help message" + lineSeparator
                    + "-r," + columnSeparator + "reaction library file" + lineSeparator
                    + "-x," + columnSeparator + "chemical terms expression (termination condition)" + lineSeparator
                    + "-X" + columnSeparator + "only generate metabolites/reaction (no tree dependent data generated)."
                    + " for large input files" + lineSeparator
                    + "-m," + columnSeparator + "major metabolite tolerance" + lineSeparator
                    + "-M," + columnSeparator + "run in memory true or false. default is true "
                    + "(in case of false temporary files will be used)" + lineSeparator
                    + "-o," + columnSeparator + "output file path (if not set, standard output will be used)"
                    + lineSeparator
                    + "-t," + columnSeparator + "output type. reaction or product" + lineSeparator
                    + "-f," + columnSeparator + "output format (default is smiles)" + lineSeparator
                    + "-n," + columnSeparator + "levelcount, default is 1" + lineSeparator
                    + "-g" + columnSeparator + "don't generate substrates" + lineSeparator
                    + "-G" + columnSeparator + "metabolic pathway generation with the given tolerance" + lineSeparator
                    + "-l" + columnSeparator + "log file path" + lineSeparator
                    + lineSeparator
                    + "Examples: " + lineSeparator
                    + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3" + lineSeparator
                    + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3 "
                    + "-x \"(logD(7.4) < 1.5) || (atomCount < 6)\"" + lineSeparator
                    + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3 -m 0.1" + lineSeparator
                    + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3 -G 0.1"
                    + lineSeparator;


    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param termCondition The CXN expression describing when to stop generating metabols.
     * @param temporaryStorage Algorithm uses it to store steps.
     * @param generatingSubstrates Whether just metabolites should be generated or also the parents
     * @param progressMonitor a ProgressMonitor for watching the calculation process.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
                       MetabolizerTemporaryStorage temporaryStorage, boolean generatingSubstrates,
                       ProgressMonitor progressMonitor)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        this.generatingSubstrates = generatingSubstrates;
        this.progressMonitor = progressMonitor;
        setReactions(reactions);

        // Reactions are set before initialize, so a library rejection throws before the storage
        // and condition are set up.
        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param termCondition The CXN expression describing when to stop generating metabols.
     * @param temporaryStorage Algorithm uses it to store steps.
     * @param generatingSubstrates Whether just metabolites should be generated or also the parents
     * @throws MetabolizerException
     */

    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
                       MetabolizerTemporaryStorage temporaryStorage, boolean generatingSubstrates)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        this.generatingSubstrates = generatingSubstrates;
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage or not.
     * @param generatingSubstrates Whether just metabolites should be generated or also the parents
     * @param progressMonitor a ProgressMonitor for watching the generation.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory, boolean generatingSubstrates,
                       ProgressMonitor progressMonitor)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.generatingSubstrates = generatingSubstrates;
        this.progressMonitor = progressMonitor;
        this.setRunInMemory(runInMemory);
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage or not.
     * @param generatingSubstrates Whether just metabolites should be generated or also the parents
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory,
                       boolean generatingSubstrates)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.generatingSubstrates = generatingSubstrates;
        this.setRunInMemory(runInMemory);
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param termCondition The CXN expression describing when to stop generating metabols.
     * @param temporaryStorage Algorithm uses it to store steps and generated metabols. Should be a new instance.
     * @param progressMonitor a ProgressMonitor for watching the generation.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
                       MetabolizerTemporaryStorage temporaryStorage, ProgressMonitor progressMonitor)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        this.progressMonitor = progressMonitor;
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param termCondition The CXN expression describing when to stop generating metabols.
     * @param temporaryStorage Algorithm uses it to store steps and generated metabols. Should be a new instance.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
                       MetabolizerTemporaryStorage temporaryStorage) throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth. Without any CXN expression to stop generating.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param temporaryStorage Algorithm uses it to store steps and generated metabols. Should be a new instance.
     * @param progressMonitor a ProgressMonitor for watching the generation.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, MetabolizerTemporaryStorage temporaryStorage,
                       ProgressMonitor progressMonitor)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.temporaryStorage = temporaryStorage;
        this.progressMonitor = progressMonitor;
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth. Without any CXN expression to stop generating.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param temporaryStorage Algorithm uses it to store steps and generated metabols. Should be a new instance.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, MetabolizerTemporaryStorage temporaryStorage)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.temporaryStorage = temporaryStorage;
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param termCondition The CXN expression describing when to stop generating metabols.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage or not.
     * @param progressMonitor a ProgressMonitor for watching the generation.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
                       boolean runInMemory, ProgressMonitor progressMonitor)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.progressMonitor = progressMonitor;
        this.setReactions(reactions);
        this.setRunInMemory(runInMemory);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param termCondition The CXN expression describing when to stop generating metabols.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage or not.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
                       boolean runInMemory)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.setRunInMemory(runInMemory);
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth. Without any CXN expression to stop
     * generating.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage or not.
     * @param progressMonitor a ProgressMonitor for watching the generation.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory,
                       ProgressMonitor progressMonitor)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.progressMonitor = progressMonitor;
        this.setRunInMemory(runInMemory);
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth. Without any CXN expression to stop generating.
     * @param levelCount The number of the levels
     * @param reactions RxnMolecules describing the metabolic reactions.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage or not.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.setRunInMemory(runInMemory);
        this.setReactions(reactions);

        this.initialize();
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth. Without any CXN expression to stop
     * generating, and without any reactions.
     * @param levelCount The number of the levels
     * @param progressMonitor a ProgressMonitor for watching the generation.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage
     */
    public Metabolizer(int levelCount, boolean runInMemory, ProgressMonitor progressMonitor) {
        // Constructors without reactions leave reactors unset. setReactions must be called before
        // next() or setNeededMetabolitesAndReactions.
        this.levelCount = levelCount;
        this.progressMonitor = progressMonitor;
        this.setRunInMemory(runInMemory);
    }

    /**
     * Metabolizes the given substrates with the given reactorLevel depth. Without any CXN expression to stop
     * generating, and without any reactions.
     * @param levelCount The number of the levels
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage
     */
    public Metabolizer(int levelCount, boolean runInMemory) {
        this.levelCount = levelCount;
        this.setRunInMemory(runInMemory);
    }

    /**
     * Metabolizes the given substrates. Without any CXN expression to stop
     * generating, and without any reactions.
     * @param progressMonitor a ProgressMonitor for watching the generation.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage
     */
    public Metabolizer(boolean runInMemory, ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
        this.setRunInMemory(runInMemory);
    }

    /**
     * Metabolizes the given substrates. Without any CXN expression to stop
     * generating, and without any reactions.
     * @param runInMemory Indicates that we use MetabolizerTemporaryMemoryStorage
     */
    public Metabolizer(boolean runInMemory) {
        this.setRunInMemory(runInMemory);
    }

    /**
     * Checks parameters and sets temporaryStorage and cxnChem expression if needed.
     *
     * @throws MetabolizerException
     */
    private void initialize() throws MetabolizerException {
        if (temporaryStorage != null) {
            this.initializeTemporaryStorage();
        }

        // init of chemJEP expression and MolContext.
        if (termCondition != null && !termCondition.equalsIgnoreCase("")) {
            try {
                // The evaluator gets the internal license environment, so compiling the condition
                // does not need its own license.
                Evaluator evaluator = new Evaluator();
                evaluator.setLicenseEnvironment(LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE);
				chemJEP = evaluator.compile(termCondition, MolContext.class);
            } catch (ParseException e) {
                throw new MetabolizerException(e);
            }
            molContext = new MolContext();
        }
    }

    /**
     * Initializes the substrate importer and metabolite exporter from the temporary storage.
     *
     * @throws MetabolizerException
     */
    private void initializeTemporaryStorage() throws MetabolizerException {
        try {
            substrateImporter = temporaryStorage.getImporter();
            metabolitExporter = temporaryStorage.getExporter();
        } catch (MetabolizerIOException e) {
            throw new MetabolizerException(e);
        }
    }


    /**
     * Sets a {@link ProgressMonitor} instance to get information about the progress of the calculation.
     * @param progressMonitor The progress monitor to be set.
     */
    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        // Clearing the flag makes the next calculate() call init() the new monitor.
        this.isProgressMonitorSetForCalculation = false;
        this.progressMonitor = progressMonitor;
    }

    /**
     * If current level is n+1 where n will stop.
     * @return Whether to be exist an other levels or not.
     */
    public boolean hasMoreLevel() {
        // Levels are numbered from 0, and level 0 is the substrate level, so there are levelCount
        // + 1 passes in all. With levelCount 3, levels 0, 1, 2 and 3 are run, and this returns
        // false once nextLevel has moved levelIterator to 4.
        return this.levelIterator != levelCount + 1;
    }

    /**
     * If we reached the end of the level.
     * @return Whether the current level has been metabolized or not.
     */
    public boolean isCurrentLevelEnded() {
    	
    	// In validation mode the level ends early in three cases: every needed reaction has been
    	// seen, every needed metabolite has been seen, or more than 10000 reactions have fired
    	// since setSubstrates. The last case stops an unbounded search.
    	if (isValidating && (this.neededReactionSmiles.isEmpty() || this.neededMetaboliteSmiles.isEmpty() || this.reactionCount > 10000)) {
			return true;
		}
    	
    	
        boolean currentLevelEnded;
        try {
            // A read error on the importer is treated as the end of the level, not as a failure,
            // so next() stops returning molecules instead of throwing.
            currentLevelEnded = !substrateImporter.hasNext();
        } catch (MetabolizerIOException e) {
            // if an error occurs, then the task is end
            currentLevelEnded = true;
        }
        return currentLevelEnded;
    }

    /**
     * Gets the next substrate(s) and calculates metabolites from them.
     *
     * @return One next substrate molecule and the generated ones.
     * @throws MetabolizerException MetabolizerException
     */
    public Molecule[] next() throws MetabolizerException {
        verifyTemporaryStorage();
        return calculate();
    }

    /**
     * Verifies storage.
     *
     * @throws MetabolizerException
     */
    private void verifyTemporaryStorage() throws MetabolizerException {
        if (substrateImporter == null || metabolitExporter == null || temporaryStorage == null) {
            throw new MetabolizerException("No MetabolizerTemporaryStorage has been set, or storage is incorrect");
        }
    }

    /**
     * Calculates metabolites from the seed one molecule.
     *
     * @return Seed molecule.
     * @throws MetabolizerException MetabolizerException.
     */
    private Molecule[] calculate() throws MetabolizerException {

    	// check Metabolizer license
        try {
			// The license is checked on every call to next(), so losing the license stops a run
			// partway through.
			checkLicense();
		} catch (LicenseException e) {
			throw new MetabolizerException(e);
		}
        
        // progress init
        if (progressMonitor != null && !isProgressMonitorSetForCalculation) {
            isProgressMonitorSetForCalculation = true;
            progressMonitor.init(progressLength);
            // it guarantees that size of the progress doesn't grow longer than maximum
            progressLevelLength =
                    (int) (((float) progressLength) / (generatingSubstrates
                            ? ((float) levelCount + 1) : (float) levelCount));
        }

        Molecule[] results = null;
        ArrayList<Molecule> resultList = new ArrayList<Molecule>();
        try {
            // skipping if we don't need substrates in first level
            if (levelIterator == 0 && !generatingSubstrates) {
                skipLevel();
            }

            while (results == null && (!isCurrentLevelEnded())) {
                substrateReaction = readSubstrate();
                
                if (isValidating) {
                	substrateReaction.dearomatize();
                	this.neededReactionSmiles.remove(substrateReaction.toFormat("smiles:q"));
                	if (substrateReaction instanceof RxnMolecule) {
                		
                		for (int i = 0; i<((RxnMolecule) substrateReaction).getProductCount(); i++) {
                			this.neededMetaboliteSmiles.remove(((RxnMolecule) substrateReaction).getProduct(i).toFormat("smiles:q"));
                		}
                		
                		for (int i = 0; i<((RxnMolecule) substrateReaction).getReactantCount(); i++) {
                			this.neededMetaboliteSmiles.remove(((RxnMolecule) substrateReaction).getReactant(i).toFormat("smiles:q"));
                		}
					} else {
						this.neededMetaboliteSmiles.remove(substrateReaction.toFormat("smiles:q"));
					}
				}
                
                // we are at the last level, skipping calculation of metabolites
                if (levelIterator == levelCount) {
                    results = new Molecule[]{substrateReaction};
                } else {
                    calculateMetabolites(resultList);
                    results = new Molecule[]{substrateReaction};
                }

                // Set the value of the progress bar.
                if (progressMonitor != null) setProgressValue();
            }

            // if we are at the last level, this will close the progress monitor.
            if (!hasMoreLevel() && isCurrentLevelEnded()) {
                if (progressMonitor != null) {
                    progressMonitor.close();
                }
            }

            return results;
        } catch (MetabolizerIOException e) {
            results = null;
            throw new MetabolizerException(e);
        }
    }


    /**
     * Reads next substrate(s).
     *
     * @return substrate rxnMolecule
     * @throws MetabolizerIOException MetabolizerIOException
     */
    private Molecule readSubstrate() throws MetabolizerIOException {
        // reading the substrate to be calculated in the importer
        substrateReaction = substrateImporter.next();

        if (substrateReaction instanceof RxnMolecule) {
            // For a reaction record, product 0 is what gets metabolized next. The reaction's
            // properties (SYNTHESIS_CODE, PARENTS, METABOLIZER_SYNTHESISLEVEL and so on) are
            // copied onto it because calculateMetabolites reads them from the substrate.
            substrate = ((RxnMolecule) substrateReaction).getProduct(0);

            // copy all properties to substrate
            String[] keys = substrateReaction.properties().getKeys();
            for (int i = 0; i < keys.length; i++) {
                substrate.setProperty(keys[i], substrateReaction.getProperty(keys[i]));
            }
        } else {
            substrate = substrateReaction;
        }

        substrateIterator++;
        return substrateReaction;
    }

    /**
     * Skipping level when user dont need substrates in the result.
     *
     * @throws MetabolizerException   MetabolizerException
     * @throws MetabolizerIOException MetabolizerIOException
     */
    private void skipLevel() throws MetabolizerException, MetabolizerIOException {
        List<Molecule> resultList = new ArrayList<Molecule>();
        while (substrateImporter.hasNext()) {
            readSubstrate();
            calculateMetabolites(resultList);
        }

        this.nextLevel();
    }

    /**
     * Calculates metabolites from the current input molecue.
     *
     * @param resultList resultList
     * @throws MetabolizerException   MetabolizerException
     * @throws MetabolizerIOException MetabolizerIOException
     */
    private void calculateMetabolites(List<Molecule> resultList)
            throws MetabolizerException, MetabolizerIOException {
        boolean excluded = false;
        // The IGNORED mark is only honoured when a pathway tolerance is set. With tolerance 0,
        // every molecule is expanded even if it was marked earlier.
        if (this.metabolicPathwayTolerance == 0 || substrate.getProperty("IGNORED") == null) {

            int reactorIterator;
            int izomerCount;
            boolean newIzomer;

            // keeping steps in the substrate molecule
            String parents = substrate.getProperty("PARENTS");
            String substrateSmiles = substrate.toFormat("smiles:q");
            List parentList =
                    parents == null ? new ArrayList() : Arrays.asList(parents.split("\\|"));
            for (reactorIterator = 0; reactorIterator < reactors.length; reactorIterator++) {
                try {
                    reactors[reactorIterator].setReactant(substrate);
                    // The isomer counter is per reactor and starts at 1. It only advances after a
                    // react() call that yielded at least one kept product, so the numbers in the
                    // synthesis codes have no gaps.
                    izomerCount = 1;
                    Molecule[] products;
                    // react() is called repeatedly until it returns null. Each call is one match
                    // of the reaction on the substrate, and each match may give several products.
                    while ((products = reactors[reactorIterator].react()) != null) {
                     
                    	reactionCount++;
                    	newIzomer = false;
                        for (int i = 0; i < products.length; i++) {
                            excluded = false;
                            // filter out from middle of tree is needed
                            if (molContext != null) {
                                // When a termination condition is set, a product that satisfies it
                                // is excluded. It is neither returned nor stored as a metabolite.
                                molContext.setMolecule(products[i]);
                                try {
                                    excluded = chemJEP.evaluate_boolean(molContext);
                                } catch (ParseException e) {
                                    throw new MetabolizerException(e);
                                }
                            }
                            // Hydrogens are made implicit before the SMILES is built. The SMILES
                            // is compared with PARENTS and the excluded set, so every side must be
                            // written the same way.
                            products[i].implicitizeHydrogens(255);
                            String productSmiles = products[i].toFormat("smiles:q");
                        	if(isExcludeNeeded) {
                        		// The excluded set only adds exclusions here; it never lifts one
                        		// made by the termination condition.
                        		excluded = excluded || this.excludedMetaboliteSmiles.contains(productSmiles);
                        	}

                            // to avoid A+B->C-A ->B
                            if (!excluded && !parentList.contains(productSmiles)) {
                                // generating metabol in product
                                newIzomer = true;
                                RxnMolecule reactionResult = new RxnMolecule();
                                reactionResult.addComponent(substrate, 0);
                                reactionResult.addComponent(products[i], 1);

                                // generating synthesis code
                                String synthesisCodeParent = substrate.getProperty("SYNTHESIS_CODE");
                                String synthesisCode = reactions[reactorIterator].getProperty("SYNTHESIS_CODE");
                                if (synthesisCode != null && !synthesisCode.equalsIgnoreCase("")) {
                                    // Example: a reaction with SYNTHESIS_CODE "oxid" applied to
                                    // parent "substrate1", at its second productive match and
                                    // first product, gives "oxid(substrate1):2/1". Without a code
                                    // of its own, the reaction at index 1 gives
                                    // "rxn2(substrate1):2/1", because the index is 1-based here.
                                    synthesisCode =
                                            synthesisCode + "(" + synthesisCodeParent + ")" + ":" + izomerCount + "/"
                                                    + (i + 1);
                                } else {
                                    synthesisCode = "rxn" + (reactorIterator + 1) + "(" + synthesisCodeParent + ")"
                                            + ":" + izomerCount + "/" + (i + 1);
                                }
                                reactionResult.setProperty("SYNTHESIS_CODE", synthesisCode);
                                reactionResult.setProperty("METABOLIZER_PARENTSYNTHESISCODE", synthesisCodeParent);
                                // The product level is the parent level + 1. If the parent carries
                                // no level, the current levelIterator is used instead.
                                reactionResult.setProperty("METABOLIZER_SYNTHESISLEVEL",
                                        substrate.getProperty("METABOLIZER_SYNTHESISLEVEL") == null
                                                ? String.valueOf(levelIterator)
                                                : String.valueOf(Integer.valueOf(
                                                        substrate.getProperty("METABOLIZER_SYNTHESISLEVEL"))
                                                .intValue() + 1));
                                // Reactions without a SPEED_CATEGORY are given "0", so the
                                // property is always present on results.
                                reactionResult.setProperty("SPEED_CATEGORY",
                                        reactions[reactorIterator].getProperty("SPEED_CATEGORY") == null
                                                ? "0"
                                        : reactions[reactorIterator].getProperty("SPEED_CATEGORY"));
                                reactionResult.setProperty("METABOLIC_TREE_COUNT", substrate.getProperty("METABOLIC_TREE_COUNT"));

                                // storing all steps in the results metabol molecule
                                String newParentList;
                                // Example: a parent with PARENTS "A|" and SMILES "B" gives the
                                // product PARENTS "A|B|". A first-level substrate without PARENTS
                                // gives "B|".
                                if (parents == null) {
                                    newParentList = substrateSmiles + "|";
                                } else {
                                    newParentList = parents.concat(substrateSmiles + "|");
                                }
                                reactionResult.setProperty("PARENTS", newParentList);
                                reactionResult.clean(2, null);
                                resultList.add(reactionResult);
                            }
                        }
                        if (newIzomer) {
                            izomerCount++;
                        }
                    }
                } catch (ReactionException e) {
                    throw new MetabolizerException("Error while executing reaction #"
                            + reactorIterator + (reactions[reactorIterator].getProperty("NAME") == null ? "" : " name: " + (reactions[reactorIterator].getProperty("NAME"))), e);
                } catch (LicenseException e) {
                	throw new MetabolizerException("Error while executing reaction #"
                            + reactorIterator + (reactions[reactorIterator].getProperty("NAME") == null ? "" : " name: " + (reactions[reactorIterator].getProperty("NAME"))), e);
				}
            }
            // Dominance is only computed when the library test allowed it (report 0 in
            // setReactions) and at least one product was kept.
            if (resultList.size() > 0 && calculateDominance) {
                MetabolizerCalculator.getInstance().calculateDominance(substrateReaction,
                        resultList.toArray(new Molecule[resultList.size()]));
                if (metabolicPathwayTolerance > 0) {

                    //get maximum production
                    float maxProduction = 0;
                    for (Molecule molecule : resultList) {
                        final String prod = molecule.getProperty("PRODUCTION");
                        float currentProduction = prod == null ? 0f : Float.parseFloat(prod);

                        if (maxProduction < currentProduction) {
                            maxProduction = currentProduction;
                        }
                    }

                    // markup below tolerance
                    float tolerance = maxProduction * metabolicPathwayTolerance;
                    for (Molecule molecule : resultList) {
                        final String prod = molecule.getProperty("PRODUCTION");
                        float currentProduction = prod == null ? 0f : Float.parseFloat(prod);

                        if (maxProduction - currentProduction > tolerance) {
                            molecule.setProperty("IGNORED", "TRUE");
                        }
                    }

                    // recalculating dominance after marking the ignored compounds
                    MetabolizerCalculator.getInstance().calculateDominance(substrateReaction,
                            resultList.toArray(new Molecule[resultList.size()]));
                    }
                }
            for (Iterator iterator2 = resultList.iterator(); iterator2.hasNext(); ) {
            	// In fast validation only products whose SMILES is a needed reaction are exported.
            	// This prunes every branch that leads nowhere needed.
            	if (isValidating && fastValidating) {
            		Molecule nextMol = (Molecule) iterator2.next();
            		if (neededReactionSmiles.contains(nextMol.toFormat("smiles:q"))) {
            			metabolitExporter.export(nextMol);
            		}
				} else {
					Molecule nextMol = (Molecule) iterator2.next();
					// Exported molecules are what the next level reads after nextLevel.
					metabolitExporter.export(nextMol);
				}
                
            }
        }
    }


    /**
     * Sets the progress value according to the current level and the processed substrates.
     * @throws MetabolizerException MetabolizerException
     */
    private void setProgressValue() throws MetabolizerException {
        try {
            // Without substrates, level 1 is the first visible level, so it starts the bar at 0.
            int currentMutiple =
                    generatingSubstrates ? levelIterator : (levelIterator - 1);

            int lastMultiple = progressLevelLength * currentMutiple;
            // the normalized version of calculating the progress value
            int actualSerial = (int) (((float)substrateIterator * reactions.length)/((float)substrateImporter.getMoleculeCount() * reactions.length)
                    * progressLevelLength);
            progressMonitor.set(lastMultiple + actualSerial);
        } catch (MetabolizerIOException e) {
            throw new MetabolizerException(e);
        }
    }

    /**
     * Step to next level.
     * @throws MetabolizerException MetabolizerException
     */
    public void nextLevel() throws MetabolizerException {
        // reset comes before the increment. The stored metabolites of the finished level are
        // reopened as the input of the new level before the level number changes.
        reset();
        levelIterator++;
    }

    /**
     * Resets data iterators.
     * @throws MetabolizerException MetabolizerException
     */
    private void reset() throws MetabolizerException {
        verifyTemporaryStorage();

        // Importer and exporter are closed before newIteration and fetched again afterwards. Old
        // handles must not be used after this point.
        try {
            substrateImporter.close();
            metabolitExporter.close();
            temporaryStorage.newIteration();

            substrateImporter = temporaryStorage.getImporter();
            metabolitExporter = temporaryStorage.getExporter();

            substrate = null;
            substrateIterator = 0;
        } catch (MetabolizerIOException e) {
            throw new MetabolizerException(e);
        }
    }

    /**
     * Sets reactions to the metabolizer process and tests the reaction library.
     * @param reactions rxnMolecules.
     * @throws MetabolizerException MetabolizerException.
     */
    public void setReactions(RxnMolecule[] reactions)
            throws MetabolizerException {

        // The monitor is used here to show reaction setup and is then closed. The flag is cleared
        // so that calculate() initializes it again for the metabolite run.
        if (progressMonitor != null) {
            isProgressMonitorSetForCalculation = false;
            progressMonitor.init(reactions.length);
        }

        reactors = new Reactor[reactions.length];
        this.reactions = new RxnMolecule[reactions.length];

        for (int i = 0; i < reactions.length; i++) {
            // The reactions are cloned, so later changes to the caller's RxnMolecules do not reach
            // the reactors, and the reactors do not change them.
            this.reactions[i] = (RxnMolecule) reactions[i].cloneMolecule();
            reactors[i] = new Reactor();
            reactors[i].setLicenseEnvironment(LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE);
            try {
                reactors[i].setReaction(this.reactions[i]);
            } catch (ReactionException e) {
                // On failure reactors is left null. Any later next() call then fails until
                // setReactions succeeds.
                reactors = null;
                throw new MetabolizerException("Error while initilaize reaction #" + i + (reactions[i].getProperty("NAME") == null ? "" : " name: " + (reactions[i].getProperty("NAME"))), e);
            }
            if (progressMonitor != null) progressMonitor.set(i);
        }
        if (progressMonitor != null) progressMonitor.close();

        LibraryTester libraryTester = new LibraryTester();
        // The library test decides the mode: 2 rejects the library, 1 turns dominance off, 0 turns
        // it on. Any other value leaves the previous setting in place.
        int report = libraryTester.testLibrary(reactions);

        // 2: unusable library, 1: no dominance calculation, 0: full calculation
        if (report == 2) {
            reactors = null;
            throw new MetabolizerException("Error while initialize reactions.\n" + libraryTester.getMessage());
        } else if (report == 1) {
            calculateDominance = false;
        } else if (report == 0) {
            calculateDominance = true;
        }
    }

    /**
     * Sets substrates and resets the iterators.
     * @param substrates substrates.
     * @throws MetabolizerException MetabolizerException.
     */
    public void setSubstrates(Molecule[] substrates)
            throws MetabolizerException {

        if (progressMonitor != null) {
            isProgressMonitorSetForCalculation = false;
            progressMonitor.init(substrates.length);
        }
        // The reaction counter and the level number start again for every new set of substrates.
        // The validation limit of 10000 is counted per set.
        this.reactionCount = 0;
        levelIterator = 0;
        // The first reset clears what is left from an earlier run. The substrates are then
        // exported, and the second reset makes them readable as the input of level 0.
        reset();

        try {
            for (int i = 0; i < substrates.length; i++) {
                if (substrates[i].getProperty("SYNTHESIS_CODE") == null) {
                    // Missing codes get "substrate" plus the next sequencer index. The substrate's
                    // code also becomes its METABOLIC_TREE_COUNT unless one is already set.
                    substrates[i].setProperty("SYNTHESIS_CODE", "substrate"
                            + SynthesisIdSequencer.getInstance().getNextIndex(1));
                }
                if (substrates[i].getProperty("METABOLIZER_SYNTHESISLEVEL") == null) {
                    substrates[i].setProperty("METABOLIZER_SYNTHESISLEVEL", String.valueOf(0));
                }
                if (substrates[i].getProperty("METABOLIC_TREE_COUNT") == null) {
                    substrates[i].setProperty("METABOLIC_TREE_COUNT", substrates[i].getProperty("SYNTHESIS_CODE"));
                }
                // Substrates are normalized the same way as products, so their SMILES in PARENTS
                // match products built from them.
                substrates[i].implicitizeHydrogens(255);
                substrates[i].clean(2, null);

                metabolitExporter.export(substrates[i]);
                if (progressMonitor != null) progressMonitor.set(i);
            }
            if (progressMonitor != null) progressMonitor.close();
        } catch (MetabolizerIOException e) {
            throw new MetabolizerException("Error while setting substrates.", e);
        }

        reset();
    }


    /**
     * Gets the count of the levels.
     * @return The count of the levels.
     */
    public int getLevelCount() {
        return levelCount;
    }

    /**
     * Gets the number of the passed levels.
     * @return The number of the passed levels.
     */
    public int getLevelCounter() {
        return levelIterator;
    }

    /**
     * Returns the value of the substrateIterator. This is the number of the molecules passed from the input of the
     * current level.
     * @return the value of the substrateIterator.
     */
    public int getSubstrateCounter() {
        return substrateIterator;
    }

    /**
     * Sets the level limit counter.
     * @param levelCount The level limit counter. Reset levelIterator to zero.
     */
    public void setLevelCount(int levelCount) {
        // Changing the level count restarts level numbering but does not reset the storage. Call
        // setSubstrates to restart a run.
        this.levelCount = levelCount;
        levelIterator = 0;
    }

    /**
     * Gets the term codition chem termsExpression expression describing when to stop generate metabols.
     * @return The expression.
     */
    public String getTermCondition() {
        return this.termCondition;
    }

    /**
     * Sets the term codition chem termsExpression expression describing when to stop generate metabols.
     * @param termCondition the chem termsExpression
     * @throws MetabolizerException MetabolizerException
     */
    public void setTermCondition(String termCondition) throws MetabolizerException {
        // A null or empty expression removes the condition, and no product is excluded by it any
        // more.
        if (termCondition != null && !termCondition.equals("")) {
            try {
                Evaluator evaluator = new Evaluator();
                evaluator.setLicenseEnvironment(LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE);
				chemJEP = evaluator.compile(termCondition, MolContext.class);
            } catch (ParseException e) {
                throw new MetabolizerException(e);
            }
            molContext = new MolContext();
        } else {
            molContext = null;
            chemJEP = null;
        }
        this.termCondition = termCondition;
    }

    /**
     * Sets the temporari storage type.
     * @param runInMemory True, if we work in MetabolizerTemporaryMemoryStorage. False, if
     *                    MetabolizerTemporaryFileStorage is used.
     */
    public void setRunInMemory(boolean runInMemory) {
        // The storage only changes when the flag changes. The field starts false, so passing false
        // never creates a file storage. Callers must then set a storage themselves, or next()
        // throws.
        if (this.runInMemory != runInMemory) {
            this.runInMemory = runInMemory;

            // reinitializing temporaryStorage if needed
            if (runInMemory) {
                try {
                    temporaryStorage = new MetabolizerTemporaryMemoryStorage();
                    substrateImporter = temporaryStorage.getImporter();
                    metabolitExporter = temporaryStorage.getExporter();
                } catch (MetabolizerIOException e) {
                    // If the memory storage cannot open, the handles are cleared. The failure
                    // shows later as the "No MetabolizerTemporaryStorage" exception.
                    substrateImporter = null;
                    metabolitExporter = null;
                }
            }
        }
    }

    /**
     * Returns whether substrates should be included in final output.
     * @return true if substrates should be included
     */
    public boolean isGeneratingSubstrates() {
        return this.generatingSubstrates;
    }

    /**
     * Sets whether substrates should be included in final output.
     * @param generatingSubstrates true if substrates should be included
     */
    public void setGeneratingSubstrates(boolean generatingSubstrates) {
        this.generatingSubstrates = generatingSubstrates;

    }

    /**
     * Sets the MetabolizerTemporaryStorage.It is generally advised to use a fresh new instance. If one is recycled,
     * please clear the stored elements.
     * @param temporaryStorage the MetabolizerTemporaryStorage
     */
    public void setTemporaryStorage(MetabolizerTemporaryStorage temporaryStorage) throws MetabolizerException {
        // The importer and exporter are taken from the new storage at once. A recycled storage
        // keeps whatever it already holds.
        this.temporaryStorage = temporaryStorage;
        this.initializeTemporaryStorage();
    }

    /**
     * Close, delete tempStorage.
     * @throws MetabolizerException
     */
    public void closeTemporaryStorage() throws MetabolizerException {
        if (temporaryStorage != null) {
            try {
                temporaryStorage.close();
            } catch (MetabolizerIOException e) {
                throw new MetabolizerException(e);
            }
        }
    }

    /**
     * Get the number of substrate at current level.
     * @return the number of substrate at current level
     */
    public long getCurrentLevelLength() throws MetabolizerException {
        verifyTemporaryStorage();

        try {
            return substrateImporter.getMoleculeCount();
        } catch (MetabolizerIOException e) {
            throw new MetabolizerException(e);
        }
    }


    /**
     * Returns the quantity of the allowed production difference.
     * @return the quantity of the allowed production difference.
     */
    public float getMetabolicPathwayTolerance() {
        return metabolicPathwayTolerance;
    }

    /**
     * Sets the quantity of the allowed production difference.<br>
     * If tolerance is zero, compound won't be ignored, otherwise metabolites whit minor value in production than
     * maximum - maximum *tolerance will be marked as ignored.
     * @param metabolicPathwayTolerance the quantity of the allowed production difference.
     */
    public void setMetabolicPathwayTolerance(float metabolicPathwayTolerance) {
        this.metabolicPathwayTolerance = metabolicPathwayTolerance;
    }
    
    public void setExcludedMetabolites(final Molecule[] excludedMetaboliteMolecules) {
    	// The set is always cleared first, so a null or empty array turns exclusion off entirely.
    	this.excludedMetaboliteSmiles.clear();
    	if (excludedMetaboliteMolecules == null || excludedMetaboliteMolecules.length == 0) {
    		this.isExcludeNeeded = false;
    		return;
    	}
    	// Excluded molecules are compared by their "smiles:q" form, so they must be written the
    	// way products are after hydrogen implicitization.
    	isExcludeNeeded = true;
    	for (int i=0; i<excludedMetaboliteMolecules.length; i++) {
    		this.excludedMetaboliteSmiles.add(excludedMetaboliteMolecules[i].toFormat("smiles:q"));
    	}
    }
    
    public void setNeededMetabolitesAndReactions(Molecule[] neededMetabolitesAndReactions) {
    	this.neededReactionSmiles.clear();
    	this.neededMetaboliteSmiles.clear();
    	if (neededMetabolitesAndReactions == null || neededMetabolitesAndReactions.length == 0) {
    		// A null or empty array turns validation off, and the sets stay empty.
    		this.isValidating = false;
    		return;
    	}
    	isValidating = true;
    	for (int i=0; i<neededMetabolitesAndReactions.length; i++) {
    		
    		// Molecules are dearomatized before the SMILES is built because calculate()
    		// dearomatizes each record before removing it from these sets. Non-reaction entries
    		// switch validation on but add nothing.
    		neededMetabolitesAndReactions[i].dearomatize();
    		if (neededMetabolitesAndReactions[i] instanceof RxnMolecule) {
        		RxnMolecule rxn = (RxnMolecule)neededMetabolitesAndReactions[i];
        		for (int j=0; j < rxn.getReactantCount(); j++) {
        			this.neededMetaboliteSmiles.add(rxn.getReactant(j).toFormat("smiles:q"));
        		}
        		for (int j=0; j < rxn.getProductCount(); j++) {
        			this.neededMetaboliteSmiles.add(rxn.getProduct(j).toFormat("smiles:q"));
        		}
        		this.neededReactionSmiles.add(neededMetabolitesAndReactions[i].toFormat("smiles:q"));
        	}
		}
    	// Rule handling is changed on every reactor. setReactions must have run before, otherwise
    	// reactors is null.
    	for (int i=0; i < reactors.length; i++) {
    		reactors[i].setIgnoreRules(Reactor.IGNORE_SELECTIVITY);
		}
    }
    
    /**
     * These are the live sets that calculate() shrinks. After a run they hold the reactions and
     * metabolites that were never produced.
     */
    public Set<String> getNeededReactionSmiles() {
    	return this.neededReactionSmiles;
    }
    
    public Set<String> getNeededMetaboliteSmiles() {
    	return this.neededMetaboliteSmiles;
    }
    
    public void setFastValidating(boolean fastValidating) {
		this.fastValidating = fastValidating;
	}

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            printHelp();
            return;
        }

        Set<String> switches = new HashSet<String>();
        for (int i = 0; i < args.length; i++) {
            // Only arguments starting with '-' are checked. A value that starts with '-' is
            // rejected as an unknown switch.
            if (args[i].startsWith("-")) {
                if (!isSwitchCorrect(args[i])) {
                    printHelp();
                    return;
                }
                switches.add(args[i]);
            }
        }

        // The reaction library is the only required switch.
        if (args.length > 0 && !containsAllNeededSwitch(switches)) {
            printHelp();
            return;
        }

        // reading switches
        int levelCount = 1;
        RxnMolecule[] reactions = null;
        OutputStream outputStream = System.out;
        InputStream inputStream = System.in;
        String outputType = "reaction";
        String outputFormat = "smiles:qTSYNTHESIS_CODE:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT";
        OutputStream logStream = System.err;
        boolean generatingSubstrates = true;
        boolean runInMemory = true;
        boolean generateMajorMetabolites = false;
        // by default it will be always set to true.
        boolean generateChildDepth = true;
        float metabolicPathTolerance = 0;
        float tolerance = 0;
        String terminationCondition = null;
        
        String excludedMoleculesFilePath = null;
        String neededMoleculesFilePath = null;
        boolean fastValidating = false;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-r")) { // reaction files
                // Each value-taking switch reads args[i + 1] and skips it with i++. A switch given
                // last without its value goes past the end of the array.
                File reactionsFile = new File(args[i + 1]);
                if (!reactionsFile.exists()) {
                    System.err.println("Error: reaction library file does not exists");
                    return;
                }
                try {
                    List<Molecule> reactionList =
                            Arrays.asList(readMoleculesToArray(new FileInputStream(args[i + 1])));
                    reactions =
                            reactionList.toArray(new RxnMolecule[reactionList.size()]);
                    i++;
                } catch (IOException e) {
                    System.err.println("Error: can't read reaction library file");
                    e.printStackTrace(System.err);
                    return;
                }
            } else if (args[i].equals("-n")) { // level count
                levelCount = Integer.parseInt(args[i + 1]);
                i++;
            } else if (args[i].equals("-o")) { // output file
                try {
                    outputStream = new FileOutputStream(args[i + 1]);
                } catch (FileNotFoundException e) {
                    System.err.println("Error: can't open output file");
                    // Exits with status 0 even on this error.
                    System.exit(0);
                }
                i++;
            } else if (args[i].equals("-t")) { // output type
                outputType = args[i + 1].equals("product") ? "product" : "reaction";
                i++;
            } else if (args[i].equals("-f")) { // output format
                if (args[i + 1].equals("smiles")) {
                    outputFormat =
                            "smiles:qTSYNTHESIS_CODE:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT";
                } else {
                    outputFormat = args[i + 1];
                }
                i++;
            } else if (args[i].equals("-l")) {
                try {
                    logStream = new FileOutputStream(args[i + 1]);
                } catch (FileNotFoundException e) {
                    System.err.println("Warning: Could not write log file.");
                    logStream = System.err;
                }
                i++;
            } else if (args[i].equals("-g")) {
                generatingSubstrates = false;
            } else if (args[i].equals("-G")) {
                metabolicPathTolerance = Float.parseFloat(args[i + 1]);
                i++;
            } else if (args[i].equals("-M")) {
                runInMemory = Boolean.valueOf(args[i + 1]);
                i++;
            } else if (args[i].equals("-m")) {
                generateMajorMetabolites = true;
                tolerance = Float.parseFloat(args[i + 1]);
                i++;
            } else if (args[i].equals("-x")) { // termination condition
                terminationCondition = args[i + 1];
                i++;
            } else if (args[i].equals("-X")) {
                generateChildDepth = false;
            } else if (args[i].equals("-E")) {
                i++;
                excludedMoleculesFilePath = args[i];
            } else if (args[i].equals("-N")) {
                i++;
                neededMoleculesFilePath = args[i];
            } else if (args[i].equals("-F")) {
                fastValidating = true;
            } else { //input file
                File inputFile = new File(args[i]);
                if (inputFile.exists()) {
                    try {
                        inputStream = new FileInputStream(inputFile);
                    } catch (FileNotFoundException e) {
                        System.err.println("Error: can't read input file");
                        e.printStackTrace(System.err);
                        return;
                    }
                } else {
                    inputStream = new ByteArrayInputStream(args[i].getBytes());
                }
            }
        }

        // init log stream
        PrintWriter logWriter = new PrintWriter(logStream);

        MolImporter importer = null;
        MolExporter exporter = null;
        try {
            Metabolizer metabolizer;
            // In-memory mode goes through setRunInMemory. Otherwise a file storage is passed in
            // directly.
            if (runInMemory) {
                     metabolizer = new Metabolizer(levelCount, reactions, runInMemory);
            } else {
                metabolizer = new Metabolizer(levelCount, reactions, new MetabolizerTemporaryFileStorage());
            }

            metabolizer.setGeneratingSubstrates(generatingSubstrates);
            metabolizer.setMetabolicPathwayTolerance(metabolicPathTolerance);

            if (terminationCondition != null) { // termination condition
                metabolizer.setTermCondition(terminationCondition);
            }

            // init utility class for generating
            MetabolizerUtilities metabolizerUtilities = new MetabolizerUtilities();
            
            if (excludedMoleculesFilePath != null) {
            	metabolizer.setExcludedMetabolites(readMoleculesToArray(new FileInputStream(excludedMoleculesFilePath)));
            }
            
            // In validation mode, each file (or each file of a directory) must start with a
            // reaction. Its first reactant is the only substrate. Files that do not start with a
            // reaction still get the two missing-output files, filled from the previous state of
            // the sets.
            if (neededMoleculesFilePath != null) {
            	File neededMoleculesFile = new File(neededMoleculesFilePath);
            	metabolizer.setFastValidating(fastValidating);
            	File[] neededMoleculeFiles = null;
            	if (neededMoleculesFile.isDirectory()) {
            		neededMoleculeFiles = neededMoleculesFile.listFiles();
            	} else {
					neededMoleculeFiles = new File[] {neededMoleculesFile};
				}
            	for (int i = 0; i < neededMoleculeFiles.length; i++) {
            		Molecule[] moleculesFromInputStream = readMoleculesToArray(new FileInputStream(neededMoleculeFiles[i]));
            		if (moleculesFromInputStream[0] instanceof RxnMolecule) {
            			metabolizer.setNeededMetabolitesAndReactions(moleculesFromInputStream);
						Molecule substrate = ((RxnMolecule)moleculesFromInputStream[0]).getComponent(0, 0);
						metabolizer.setSubstrates(new Molecule[] {substrate});
						// Calculator state is cleared for each substrate, so dominance values do
						// not mix between trees.
						MetabolizerCalculator.getInstance().clear();
						metabolizerUtilities.generateMetabolites(metabolizer, new File(neededMoleculeFiles[i].getAbsoluteFile() + ".tree.smiles"), outputFormat, outputType);
					}
            		// The missing-reaction and missing-metabolite lists are written next to each
            		// input file, with the suffixes appended to the full path.
            		OutputStream remainingReactionsOutputStream = new FileOutputStream(neededMoleculeFiles[i].getAbsoluteFile() + "missing.reactions.output.smiles");
            		OutputStream remainingMetabolitesOutputStream = new FileOutputStream(neededMoleculeFiles[i].getAbsoluteFile() + "missing.metabolites.output.smiles");
            		
            		PrintWriter remainingReactionWriter =  new PrintWriter(remainingReactionsOutputStream);
            		for (String remainingReactionSmiles : metabolizer.getNeededReactionSmiles()) {
						remainingReactionWriter.write(remainingReactionSmiles + "\n");
					}
            		remainingReactionWriter.flush();
            		remainingReactionsOutputStream.close();
            		
            		PrintWriter remainingMetaboliteWriter =  new PrintWriter(remainingMetabolitesOutputStream);
            		for (String remainingMetabolitesSmiles : metabolizer.getNeededMetaboliteSmiles()) {
            			remainingMetaboliteWriter.write(remainingMetabolitesSmiles + "\n");
            		}
            		remainingMetaboliteWriter.flush();
            		remainingMetabolitesOutputStream.close();
				}
			} else {
				Molecule substrate = null;
	            Molecule tempMol = null;
	            boolean hasNext = true;
	            try {
	                importer = new MolImporter(inputStream);
	            } catch (IOException e) {
	                System.err.println("Error: can't read input molecules");
	                e.printStackTrace(logWriter);
	                return;
	            }
	            try {
	                // The exporter is only created for the modes that use it. Plain generation
	                // writes straight to outputStream.
	                if (generateMajorMetabolites || generateChildDepth) {
	                    exporter = new MolExporter(outputStream, outputFormat);
	                }
	            } catch (IOException e) {
	                System.err.println("Error: can't write output");
	                e.printStackTrace(logWriter);
	                return;
	            }

	            // initializing substrate
	            // it is needed to be a first level iteration over import stream
	            while (substrate == null && hasNext) {
	                try {
	                    tempMol = importer.read();
	                    hasNext = tempMol != null;
	                } catch (IOException e) {
	                    e.printStackTrace(logWriter);
	                    tempMol = null;
	                }
	                substrate = tempMol;
	            }
	            // generate as we have more then one input.
	            while (substrate != null) {
	                // Each input molecule is run as its own tree, starting again from level 0.
	                metabolizer.setSubstrates(new Molecule[]{substrate});
	                MetabolizerCalculator.getInstance().clear();
	                if (!generateMajorMetabolites) {
	                    if (generateChildDepth) {
	                        metabolizerUtilities.generateMetabolitesWithChildDepth(metabolizer, exporter, outputFormat, outputType);
	                    } else {
	                        metabolizerUtilities.generateMetabolites(metabolizer, outputStream, outputFormat, outputType);
	                    }
	                } else {
	                    metabolizerUtilities.generateMajorMetabolites(metabolizer, exporter, outputFormat, outputType, tolerance);
	                }

	                try {
	                    substrate = importer.read();
	                } catch (IOException e) {
	                    e.printStackTrace(logWriter);
	                    substrate = null;
	                }
	            }
			}
            metabolizer.closeTemporaryStorage();
        } catch (MetabolizerException e) {
            // MetabolizerException thrown
            e.printStackTrace(logWriter);
        }

        // close log writer. It is used in under exception handling blocks, so it have to be closed after them.
        logWriter.close();

        // closing all sources
        try {
            if (importer != null) {
                importer.close();
            }
            if (exporter != null) {
                exporter.close();
            }
            // Close errors are ignored, so a failed flush of the output is not reported.
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            // ignoring
        }
    }

    /**
     * Reads molecules into the array.
     * @param inputStream inputStream.
     * @return molecules as array.
     * @throws IOException if can't read inputStream.
     */
    private static Molecule[] readMoleculesToArray(InputStream inputStream) throws IOException {

        List<Molecule> tempList = new LinkedList<Molecule>();

        // Reads everything up to the end of the stream, so a large file is held in memory in full.
        MolImporter importer = new MolImporter(inputStream);
        Molecule tempMol;
        while ((tempMol = importer.read()) != null) {
            tempList.add(tempMol);
        }

        Molecule[] molecules = tempList.toArray(new Molecule[tempList.size()]);
        return molecules;
    }

    /**
     * Prints the help.
     */
    private static void printHelp() {
        System.out.println(HELP_TEXT);
    }

    /**
     * Returns whether the given switch is correct or not.
     * @param switchString Switch which is checked for correctness.
     * @return Whether the given switch is correct or not
     */
    private static boolean isSwitchCorrect(String switchString) {
        return (switchString.equals("-r") || switchString.equals("-n") || switchString.equals("-o")
                        || switchString.equals("-t") || switchString.equals("-f") || switchString.equals("-l")
                        || switchString.equals("-g") || switchString.equals("-G") || switchString.equals("-M")
                        || switchString.equals("-m") || switchString.equals("-x") || switchString.equals("-X") 
                        || switchString.equals("-E") || switchString.equals("-N") || switchString.equals("-F"));
    }

    /**
     * Tests this switch set correctness.
     * @param switches setm.
     * @return whether contains needed swtches or not.
     */
    private static boolean containsAllNeededSwitch(Set switches) {
        // Only "-r" is required. Input defaults to standard input.
        return switches.contains("-r");
    }

	/* (non-Javadoc)
	 * @see beldetia.license.Licensable#isLicensed()
	 */
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Metabolizer", licenseEnviroment);
	}
	

	/* (non-Javadoc)
	 * @see beldetia.license.Licensable#setLicenseEnvironment(java.lang.String)
	 */
	public void setLicenseEnvironment(String env) {
		this.licenseEnviroment = env;
	}

	/**
	 * Checks whether the needed Metabolizer functionality is covered by the license or not.
	 * 
	 * @throws LicenseException if given functionality is not covered by license.
	 */
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Metabolizer", licenseEnviroment);
	}

   
}
