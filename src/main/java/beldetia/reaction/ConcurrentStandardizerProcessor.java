/*
 * Standardizes molecules read from a MoleculeIterator, either on the caller's thread or through a
 * ConcurrentProcessor. The processor's input producer pulls molecules from the iterator, and each
 * of its work units runs its own Standardizer instance. The instance methods form a pull API:
 * standardize() lazily starts the processor, hands back one finished result per call, and returns
 * null once input runs out, after which the next call builds a fresh processor over the same
 * iterator. A shared flag decides whether workers return bare molecules or result records that
 * also keep the input molecule and the applied tasks, which the getters then expose for the last
 * returned molecule. The static main parses command-line options, builds the Standardizer from a
 * config file or action string, and streams results to an exporter.
 */
package beldetia.reaction;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorChain;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

public class ConcurrentStandardizerProcessor {
	/**
	 * Platform line separator, so the help text prints with native line endings.
	 */
	private static final String lineSep = System.getProperty("line.separator");
	/**
	 * Usage text printed for -h/--help or when no arguments are given; the action list documents
	 * the syntax accepted by the -c action string.
	 */
	private static final String helptext = "Standardizer " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2009 Example Chemistry Ltd." + lineSep +
	"Molecule standardizer." + lineSep +
	"Usage:" + lineSep +
	"  standardize [input file(s)/string(s)] -c <config file/string> [options]" + lineSep + lineSep +
	"General options: " + lineSep +
	"  -h, --help                          this help message" + lineSep +
	"  -u, --active-groups <g1,g2,...>     active groups:" + lineSep +
	"                                      process only tasks belonging to" + lineSep +
	"                                      at least one of these groups or" + lineSep +
	"                                      no groups at all" + lineSep + lineSep +
	"Input options:" + lineSep +
	"  -c, --config <filepath|string>      configuration XML file" + lineSep +
	"                                      or action string," + lineSep +
	"                                      actions separated by \"..\"," + lineSep +
	"                                      valid actions are:" + lineSep +
	"                                      - reaction SMARTS" + lineSep +
	"                                      - \"aromatize\" (Daylight, general)" + lineSep +
	"                                      - \"aromatize:b\" (BeldeTia, basic)" + lineSep +
	"                                      - \"aromatize:l\" (loose)" + lineSep +
	"                                      - \"dearomatize\"" + lineSep +
	"                                      - \"addexplicitH\" (\"hydrogenize\")" + lineSep +
	"                                        (converts implicit H-s to explicit)" + lineSep +
	"                                      - \"removeexplicitH[:lonely:isotope:" + lineSep +
	"                                        charged:radical:mapped:wedged]\"" + lineSep +
	"                                        (\"dehydrogenize\")" + lineSep +
	"                                        (converts explicit H-s to implicit," + lineSep +
	"                                        except for lonely, isotope, charged," + lineSep +
	"                                        radical, mapped and wedged H-s;" + lineSep +
	"                                        if some of these are specified in a" + lineSep +
	"                                        ':'-separated list, then the given" + lineSep +
	"                                        H types are also converted)" + lineSep +
	"                                      - \"clearisotopes\"" + lineSep +
	"                                        (converts isotopes to non-isotopic form)" + lineSep +
	"                                      - \"neutralize\" (neutralize molecule)" + lineSep +
	"                                      - \"clean\" (partial clean in 2D)" + lineSep +
	"                                      - \"clean:full\" (full clean in 2D)" + lineSep +
	"                                      - \"clean:<template file>\"" + lineSep +
	"                                        (template based clean in 2D)" + lineSep +
	"                                      - \"clean:3\" (clean in 3D)" + lineSep +
	"                                      - \"aliastogroup\" (converts pseudo" + lineSep +
	"                                        and alias atoms to groups)" + lineSep +
	"                                      - \"aliastoatom\" (converts pseudo and" + lineSep +
	"                                        alias atoms to normal atoms)" + lineSep +
	"                                      - \"keepone\" (largest atom count)" + lineSep +
	"                                      - \"keepone:mass\" (largest mass)" + lineSep +
	"                                      - \"removergroupdefinitions\"" + lineSep +
	"                                        (remove R-group definitions)" + lineSep +
	"                                      - \"sgroups:contract\" (contract Sgroups)" + lineSep +
	"                                      - \"sgroups:expand\" (expand Sgroups)" + lineSep +
	"                                      - \"sgroups:ungroup\" (ungroup Sgroups)" + lineSep +
	"                                      - \"clearstereo\" (chirality, double bond)" + lineSep +
	"                                      - \"clearstereo:chirality\" (chirality)" + lineSep +
	"                                      - \"clearstereo:doublebond\" (double bond)" + lineSep +
	"                                      - \"clearstereo:singleupordownbond\"" + lineSep +
	"                                        (single up or down bond)" + lineSep +
	"                                      - \"absolutestereo:clear\"" + lineSep +
	"                                        (clear absolute stereo flag)" + lineSep +
	"                                      - \"absolutestereo:set\"" + lineSep +
	"                                        (set absolute stereo flag)" + lineSep +
	"                                      - \"converttoenhancedstereo:abs\"" + lineSep +
	"                                        (converts to enhanced stereo, unlabeled" + lineSep +
	"                                         stereo atoms go into a new \"abs\" group)" + lineSep +
	"                                      - \"converttoenhancedstereo:and\"" + lineSep +
	"                                        (converts to enhanced stereo, unlabeled" + lineSep +
	"                                         stereo atoms go into a new \"and\" group)" + lineSep +
	"                                      - \"converttoenhancedstereo:or\"" + lineSep +
	"                                        (converts to enhanced stereo, unlabeled" + lineSep +
	"                                         stereo atoms go into a new \"or\" group)" + lineSep +
	"                                      - \"wedgeclean\"" + lineSep +
	"                                        (rearranges stereo wedges according to" + lineSep +
	"                                        the IUPAC recommendations)" + lineSep +
	"                                      - \"convertwedgeinterpretation\"" + lineSep +
	"                                        (converts each wedge between two stereo" + lineSep +
	"                                        centers into two wedges)" + lineSep +
	"                                      - \"convertdoublebonds:wiggly\"" + lineSep +
	"                                        (converts double bonds with unspecified" + lineSep +
	"                                        CIS/TRANS stereo information to wiggly" + lineSep +
	"                                        representation)" + lineSep +
	"                                      - \"convertdoublebonds:crossed\"" + lineSep +
	"                                        (converts double bonds with unspecified" + lineSep +
	"                                        CIS/TRANS stereo information to crossed" + lineSep +
	"                                        representation)" + lineSep +
	"                                      - \"tautomerize\"" + lineSep +
	"                                        (take canonical tautomer form)" + lineSep +
	"                                      - \"mesomerize\"" + lineSep +
	"                                        (take canonical mesomer form)" + lineSep +
	"                                      - \"mapreaction\"" + lineSep +
	"                                        (add atom maps to reaction)" + lineSep +
	"                                      - \"unmap\"" + lineSep +
	"                                        (remove atom maps)" + lineSep +
	"  -g, --ignore-error                  continue with next molecule on error" + lineSep + lineSep +
	"  For each action, a prefix \"{<groups1>,<groups2>,...}\" adds the task" + lineSep +
	"  to the specified groups." + lineSep + lineSep +
	"Output options:" + lineSep +
	"  -f, --format <format>               output file format (default: smiles)" + lineSep +
	"  -o, --output <filepath>             output file (default: standard output)" + lineSep +
	"  -e, --export-fields-to-smiles       export property fields to SMILES" + lineSep +
	"  -v, --verbose                       verbose output with time results" + lineSep + lineSep +
	"Examples:" + lineSep +
	"  standardize in.sdf -c \"keepone..aromatize..[O-][N+]=O>>O=N=O\"" + lineSep +
	"  standardize in.sdf -c \"aromatize..clean:templates.sdf\"" + lineSep +
	"  standardize in.sdf -c Standardizer.xml -f sdf -o o.sdf" + lineSep +
	"  standardize in.sdf -c Standardizer.xml -u query";
	
	/**
	 * Template standardizer; init passes it to the work unit factory, and each unit derives its
	 * own instance from it.
	 */
	private Standardizer standardizer;
	private MoleculeIterator molIterator;
	/**
	 * Built by init and reused across standardize calls until a setter or exhausted input clears
	 * initialized.
	 */
	private ConcurrentProcessor cwup;
	/**
	 * Stored so that processors built later by init pick it up; setWorkerThreadCount also pushes
	 * it to an existing processor.
	 */
	private int workerThreadCount = 0;
	/**
	 * False means the next standardize call must build and start a new processor.
	 */
	private boolean initialized = false;
	/**
	 * Result record of the most recently returned molecule; stays null until standardize returns a
	 * molecule with storing enabled.
	 */
	private StandardizerResultData standardizerResultData = null;
	/**
	 * Read by workers inside call and by standardize when it casts the result, so it should be set
	 * before the first standardize call and left unchanged while results are pending.
	 */
	private boolean storeAppliedTaskData = false;
	/**
	 * Incremented by worker threads under the enclosing instance's lock.
	 */
	private long processedElementCount;
	/**
	 * Touched only by the thread calling standardize, so it needs no lock.
	 */
	private long returnedElementCount;

	/**
	 * Adapts the molecule iterator to the processor's input side; the processor calls hasNext and
	 * getNext to feed work units.
	 */
	private class MolInputProducer implements InputProducer{
		private MoleculeIterator it;
		MolInputProducer(MoleculeIterator it){
			this.it=it;
		}
		public boolean hasNext() throws InterruptedException, ExecutionException {
			return this.it.hasNext();
		}
		public Object getNext() throws InterruptedException, ExecutionException {
			return this.it.next();
		}
	}

	/**
	 * Standardizes one molecule per call with a Standardizer of its own, so the applied task lists
	 * read after standardize belong to this unit's molecule.
	 */
	private class StandardizerWorkUnit implements WorkUnit{
		private Standardizer standardizer;
		private Molecule mol;
		private StandardizerResultData standardizerResultData;

		/**
		 * Called once per unit by the factory, so every unit gets a separate instance derived from
		 * the shared template.
		 */
		StandardizerWorkUnit(Standardizer standardizer){
			this.standardizer = Standardizer.newInstance(standardizer);
		}

		// the counter is shared by all work units, so lock on the enclosing processor
		private void incrementProcessedElementCount(){
			// getProcessedElementCount is synchronized on the same monitor, so the caller reads a
			// value consistent with these increments.
			synchronized (ConcurrentStandardizerProcessor.this) {
				processedElementCount++;
			}
		}

		public void setInput(Object obj) throws ExecutionException {
			// The object comes from MolInputProducer, so the cast matches what the molecule
			// iterator yields.
			this.mol=(Molecule)obj;
		}
		public Object call() throws Exception {
			// This branch decides the result type, and the outer standardize() casts according to
			// the same flag.
			if(storeAppliedTaskData){
				this.standardizerResultData = new StandardizerResultData();
				// The input is cloned and stored before standardize runs on mol, so the record
				// keeps the molecule as it was received.
				this.standardizerResultData.setInputMolecule(mol.cloneMolecule());
				this.standardizerResultData.setStandardizedMolecule(standardizer.standardize(mol));
				// Read right after standardize on this unit's own standardizer, so the indexes and
				// IDs describe this molecule's run.
				this.standardizerResultData.setAppliedTaskIndexes(standardizer.getAppliedTaskIndexes());
				this.standardizerResultData.setAppliedTaskIDs(standardizer.getAppliedTaskIDs());
				// Counted only after standardize returns; a thrown exception leaves the counter
				// unchanged.
				incrementProcessedElementCount();
				return this.standardizerResultData;
			} else{
				this.mol=standardizer.standardize(mol);
				incrementProcessedElementCount();
				return this.mol;
			}
		}
	}

	/**
	 * Handed to the processor in init; each createWorkUnit call yields a unit with its own
	 * standardizer instance.
	 */
	private class StandardizerWorkUnitFactory implements WorkUnitFactory{
		Standardizer standardizer;
		StandardizerWorkUnitFactory(Standardizer standardizer){
			this.standardizer=standardizer;
		}
		public WorkUnit createWorkUnit() throws Exception {
			return new StandardizerWorkUnit(this.standardizer);
		}
	}

	/**
	 * Holder carried from a worker back to standardize(); the outer getters read from the last one
	 * received.
	 */
	private class StandardizerResultData{
		private Molecule standardizedMolecule;
		private Molecule inputMolecule;
		private int[] appliedTaskIndexes;
		private String[] appliedTaskIDs;

		Molecule getStandardizedMolecule(){
			return this.standardizedMolecule;
		}
		void setStandardizedMolecule(Molecule standardizedMolecule){
			this.standardizedMolecule = standardizedMolecule;
		}
		Molecule getInputMolecule(){
			return this.inputMolecule;
		}
		void setInputMolecule(Molecule inputMolecule){
			this.inputMolecule = inputMolecule;
		}
		int[] getAppliedTaskIndexes(){
			return this.appliedTaskIndexes;
		}
		void setAppliedTaskIndexes(int[] appliedTaskIndexes){
			this.appliedTaskIndexes = appliedTaskIndexes;
		}
		String[] getAppliedTaskIDs(){
			return this.appliedTaskIDs;
		}
		void setAppliedTaskIDs(String[] appliedTaskIDs){
			this.appliedTaskIDs = appliedTaskIDs;
		}
	}

	/**
	 * Sets the standardizer.
	 * @param standardizer The standardizer.
	 */
	public void setStandardizer(Standardizer standardizer){
		this.standardizer=standardizer;
		this.initialized=false;
	}

	/**
	 * Sets the molecule iterator containing the input molecules.
	 * @param iterator The molecule iterator.
	 */
	public void setMoleculeIterator(MoleculeIterator iterator){
		this.molIterator=iterator;
		this.initialized=false;
	}

	/**
	 * Builds and starts the processor on first use, after a setter call, or after exhausted input;
	 * while initialized holds, it returns at once.
	 */
	private void init() throws StandardizerException{
		if (!this.initialized){
			if (this.standardizer == null) throw new StandardizerException("Standardizer is not set.");
			if (this.molIterator == null) throw new StandardizerException("Molecule iterator is not set.");
			// The producer wraps the current iterator and the factory wraps the current
			// standardizer, so both must be set first, as the checks above enforce.
			this.cwup = ConcurrentProcessors.create(1, new MolInputProducer(this.molIterator), new StandardizerWorkUnitFactory(this.standardizer));
			// Set before start, using the value last stored by setWorkerThreadCount.
			this.cwup.setWorkerThreadCount(this.workerThreadCount);
			try {
				this.cwup.start();
			} catch (ExecutionException e) {
				throw new StandardizerException("Starting concurrent executor threads failed or concurrent processing error.", e);
			}
			// Set only after start succeeds; if start throws, initialized stays false and the next
			// call tries again with a new processor.
			this.initialized = true;
		}
	}
	
	/**
	 * Standardizes the next molecule in the molecule iterator. This is a lengthy task,
	 * because it waits until another thread has actually finished its processing and
	 * retrieves the molecule.
	 * @return The standardized molecule, or null if there are no more molecules.
	 * @throws StandardizerException If the standardization fails.
	 */
	public Molecule standardize() throws StandardizerException{
		this.init();
		try {
			// When no result remains, initialized is cleared so that a later call builds a new
			// processor over the same iterator.
			if (cwup.hasNext()){
				if(this.storeAppliedTaskData){
					// Kept in standardizerResultData so that getInputMolecule and the task getters
					// describe exactly this returned molecule.
					this.standardizerResultData = (StandardizerResultData)this.cwup.getNext();
					incrementReturnedElementCount();
					return this.standardizerResultData.getStandardizedMolecule();
				}else{
					Molecule mol = (Molecule)this.cwup.getNext();
					incrementReturnedElementCount();
					return mol;
				}
			} else{
				this.initialized=false;
				return null;
			}
		} catch (InterruptedException e) {
			// An interruption while waiting and a failure reported by the processor are both
			// wrapped as StandardizerException, with the cause kept.
			throw new StandardizerException("Concurrent processing error.", e);
		} catch (ExecutionException e) {
			throw new StandardizerException("Concurrent processing error.", e);
		}
	}

	/**
	 * Stores the count for processors built later and, if one already exists, passes it on at
	 * once.
	 */
	public void setWorkerThreadCount(int workerThreadCount){
		this.workerThreadCount = workerThreadCount;
		if (this.cwup!=null) this.cwup.setWorkerThreadCount(workerThreadCount);
	}

	/**
	 * Called only from standardize on the caller's thread, hence the absence of synchronization.
	 */
	private void incrementReturnedElementCount(){
		this.returnedElementCount++;
	}

	private long getReturnedElementCount(){
		return returnedElementCount;
	}

	/**
	 * Synchronized on this, the same monitor the workers lock when incrementing.
	 */
	private synchronized long getProcessedElementCount(){
		return processedElementCount;
	}
	
	/**
	 * Scales the iterator's own progress estimate by the ratio of returned to processed results,
	 * so molecules finished by workers but not yet returned count as not done. For example, an
	 * estimate of 0.5 with 100 processed and 80 returned gives 0.5 * 80 / 100 = 0.4.
	 */
	public double getProgress(){
		return this.molIterator.estimateProgress() * this.getReturnedElementCount() / this.getProcessedElementCount();
	}

	/**
	 * Signals the instance to store information about the input molecule and the 
	 * applied tasks, so that the desired data can be queried later on.
	 * @param store signals that the standardize() method should store the molecule and the task data,
	 * getInputMolecule(), getAppliedTaskIndexes() or getAppliedTaskIDs() should be used to retrieve
	 * information on the last standardized molecule
	 */
	public void setStoreAppliedTaskData(boolean store){
		// Takes effect for results computed after the call, because workers read the flag when
		// they run.
		this.storeAppliedTaskData = store;
	}

	/**
	 * Returns the original molecule i.e. the molecule before standardization.
	 * Note that setStoreAppliedTaskData(true) has to be called before standardize,
	 * otherwise no data is available.
	 * @return The original molecule, if stored.
	 */
	public Molecule getInputMolecule(){
		// Reads the record of the last returned molecule; before any result arrives with storing
		// enabled, the record is null.
		return this.standardizerResultData.getInputMolecule(); 
	}

	/**
	 * Returns the indexes of the really applied tasks on the last molecule, if stored.
	 * Note that setStoreAppliedTaskData(true) has to be called before standardize,
	 * otherwise no data is available.
	 * @return Integer array of the indexes of the really applied tasks if stored.
	 */
	public int[] getAppliedTaskIndexes(){
		// Comes from the same record as getInputMolecule, so these getters all describe the same
		// molecule.
		return this.standardizerResultData.getAppliedTaskIndexes(); 
	}

	/**
	 * Returns the IDs of the really applied tasks on the last molecule, if stored.
	 * Note that setStoreAppliedTaskData(true) has to be called before standardize,
	 * otherwise no data is available.
	 * @return String array of the IDs of the really applied tasks if stored.
	 */
	public String[] getAppliedTaskIDs(){
		return this.standardizerResultData.getAppliedTaskIDs(); 
	}

	protected void finalize() throws Throwable {
		// Hands the processor its cleanup call when this instance is finalized.
		cwup.cleanup();
	}

	/**
	 * Gathers the property field names of every importer that reads from a named file, scanning at
	 * most maxRecords records per file. It merges them in first-seen order without duplicates, so
	 * files with fields A,B and B,C give A,B,C. Importers without a file name contribute nothing.
	 */
	private static String[] collectFields(MolImporter[] in, int maxRecords, 
													  boolean ignoreError) throws IOException, MRecordParseException {

		ArrayList fieldsList = new ArrayList();

		for (int i = 0; i < in.length; i++) {
			MolImporter importer = in[i];
			String filename = importer.getFileName();
				if (filename != null) {
					Vector fieldsVector = new Vector();
					try {
						// The file is opened again by name rather than read through the importer.
						MolFileHandler.collectFileInfo(new FileInputStream(filename), maxRecords, fieldsVector);
					}
					catch (IOException e) {
						// With ignoreError set, an unreadable file is skipped and the remaining
						// importers are still scanned; otherwise the exception ends collection.
						if (ignoreError == true) {
							continue;
						}
						else {
							throw e;
						}
					}
					for (int j = 0; j < fieldsVector.size(); j++) {
						// Checking the list before adding keeps each name once, at the position
						// where it first appeared.
						if (!fieldsList.contains(fieldsVector.elementAt(j))) {
							fieldsList.add(fieldsVector.elementAt(j));
						}
					}
				}
			}

			// An empty array, not null, results when no fields were found.
			String[] fields = new String[fieldsList.size()];
			fieldsList.toArray(fields);

			return fields;
	}

	/**
	 * Standardizes every molecule from iterator and writes each through one exporter, on this
	 * thread when single is set and through a new ConcurrentStandardizerProcessor otherwise.
	 */
	private static void run(Standardizer standardizer, MoleculeIterator iterator, PrintStream out, String format, String[] fields,
                            boolean ignoreError, boolean verbose, boolean single)
			throws MolExportException, IllegalArgumentException, IOException, SearchException {
		long t0 = System.currentTimeMillis();

		MolExporter exporter = new MolExporter(out, format, false, fields);
		// For formats whose output can be cleaned, a final clean task is added unless the last
		// configured task already is one; this happens before any molecule is processed, so both
		// paths below run it.
		boolean cleanable = MFileFormatUtil.isOutputCleanable(format);
		if(cleanable && !standardizer.isLastTaskClean()){
			standardizer.setFinalClean();
		}
		if(!single){
        	ConcurrentStandardizerProcessor csp = new ConcurrentStandardizerProcessor();
        	csp.setStandardizer(standardizer);
			csp.setMoleculeIterator(iterator);
            try{
                Molecule mol;
                // standardize returns null only when the input is exhausted, which ends the loop.
                while ((mol = csp.standardize()) != null) {
                    ConfigTools.writeMol(mol, exporter, ignoreError);
                }
            } catch(LicenseException e){
                System.err.println(e);
            } finally{
                exporter.close();
            }
		} else{
			try {
				Molecule mol = null;
				// The loop ends when next returns null.
				while((mol = iterator.next()) != null){
					standardizer.standardize(mol);
					ConfigTools.writeMol(mol, exporter, ignoreError);
				}
			} catch(LicenseException e){
				System.err.println(e);
			} finally {
				exporter.close();
			}
		}
		// Any stream other than System.out itself is closed here; main always passes a new
		// PrintStream, so this covers standard output as well and flushes its buffer.
		if (out != System.out) {
			out.close();
		}

		long t1 = System.currentTimeMillis();
		// The time printed covers everything from before exporter creation to after close, in
		// milliseconds, on standard error.
		if (verbose == true) {
			System.err.println("Total running time (ms): " + (t1-t0));
		}
	}

	public static void main(String[] args) throws Exception {
		CLQ clq = new CLQ(args, null);

		// Without arguments only the help text is printed.
		if (args.length != 0) {

			// Checked before any other option, so help exits before input or output is opened.
			if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(helptext);
				return;
			}

			CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
			boolean verbose = pVerbose != null;

            // -s selects the single-thread path in run.
            CLQ.Parameter pSingle = clq.lookup("-s", "--single-thread", "", 1, false, false);
            boolean single = pSingle != null;

			CLQ.Parameter pGroups = clq.lookup("-u", "--active-groups", "", 2, false, false);
			String groupsStr = pGroups != null ? pGroups.getString() : null;
			String[] groups = null;
			if (groupsStr != null) {
				// Group names may be separated by commas, spaces or tabs and are lowercased, so
				// "Query, MAIN" gives {"query","main"}; a string with no tokens leaves groups
				// null.
				StringTokenizer st = new StringTokenizer(groupsStr, ", \t");
				int count = st.countTokens();
				if (count > 0) {
					groups = new String[count];
					for (int i = 0; i < groups.length; ++i) {
						groups[i] = st.nextToken().toLowerCase();
					}
				}
			}

            CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, true, false);
			String config = pConfig.getString();

			// the mapping style option is accepted but its value is not used
			clq.lookup("-a", "--mapping-style", "", 2, false, false);

			boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

			CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
			// SMILES is used when -f is absent.
			String format = pFormat == null ? "smiles" : pFormat.getString();

			CLQ.Parameter pExportFieldsToSmiles = clq.lookup("-e", "--export-fields-to-smiles", "", 1, false, false);
			boolean exportFieldsToSmiles = pExportFieldsToSmiles != null;

			CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
			// Output is buffered whether it goes to the named file or to standard output; run
			// closes it at the end, which flushes the buffer.
			PrintStream out = (pOutput == null) ? new PrintStream(new BufferedOutputStream(System.out)) :
                new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));

			MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);

			String[] fields = null;
			// Field names are gathered only when -e is given and the format is a Daylight one,
			// sampling up to 500 records per input file.
			if (exportFieldsToSmiles == true && MolHandler.isDaylightFormat(format) == true) {
				fields = collectFields(importers, 500, ignoreError);
			}

			try {
				Standardizer standardizer = null;
				// An existing path is read as a configuration file; anything else is parsed as an
				// action string such as "keepone..aromatize".
				File file = new File(config);
				if(file.exists()){
					standardizer = new Standardizer(file);
				} else{
					standardizer = new Standardizer(config);
				}
				// A null groups array, from a missing -u or an empty list, is passed on unchanged.
				standardizer.setActiveGroups(groups);
				// All importers are chained into one iterator, so several inputs are processed as
				// a single stream.
				run(standardizer, new MoleculeIteratorChain(MoleculeIteratorFactory.getMoleculeIterators(importers)),
                        out, format, fields, ignoreError, verbose, single);
			} catch (RxnException e) {
				System.err.println(e);
				e.printStackTrace();
			}
		} else {
			System.out.println(helptext);
		}
	}
}
