/*
 * Builds 3D coordinates, possibly for several conformers, for a molecule by running a cached
 * FuseCommandSequence one command at a time. The first command seeds two atoms; each fragment-atom
 * command adds one atom to a growing fragment. For each added atom, WishList and
 * FragmentAtomFuseStore produce candidate placements through triangulation, in-space placement and
 * RICT. Candidates are then scored by Dreiding energy, stereo and a ring-close look-ahead, sorted,
 * spread across target conformers, optionally optimized, filtered and merged into the shared
 * FragmentStore. Cancellation is checked between phases; each exit records a MAKECOORDS code in
 * lastResult, and success fills lastCoords and lastEnergy and writes conformer 0 back into the
 * molecule. CleanPreferences supplies growing conformer limits for repeated attempts.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;

/**
 * Holds one molecule and its stereo criteria for its whole life; makeCoords2 may be called
 * repeatedly, and the getters report the latest run.
 */
public class FuseBuilder
{
	/**
	 * Molecule being built: its atom count mol.a selects the trivial cases, and on success
	 * conformer 0 of the fragment store is copied into mol.coord.
	 */
	myMolecule mol = null;
	/**
	 * Stereo criteria handed to the command sequence and later used to build the phantom-atom list
	 * for optimization.
	 */
	StereoCriteriaList stereo = null;

	/**
	 * Stays 0 until a run ends; the empty and one-atom cases store 1, which equals MAKECOORDS_OK.
	 */
	int lastResult = 0;	
	/**
	 * Result codes returned by makeCoords2 and stored in lastResult; cancellation is reported as 3
	 * even when it happens deep inside a fuse step.
	 */
	public static final int MAKECOORDS_OK = 1;
	public static final int MAKECOORDS_FAILED = 2;
	public static final int MAKECOORDS_CANCELLED = 3;

	/**
	 * Indexed as [conformer][atom][x,y,z]; null after an empty molecule, and a single zero-filled
	 * 1x1x3 block after a one-atom molecule.
	 */
	double[][][] lastCoords = null;
	/**
	 * One energy value per conformer, taken from the fragment store together with lastCoords.
	 */
	double[] lastEnergy = null;

	/**
	 * Cleared at the start of makeCoords2_0 and set when, in some fuse step, more candidates fell
	 * inside the energy window than that step's maximum conformer count.
	 */
	private boolean maxConfCountReached = false;

	/**
	 * Once set, the override applies to every later optimization of this builder, because no shown
	 * code clears it.
	 */
	private boolean overrideOptimizationLimit = false;
	/**
	 * Used instead of the CleanArgs.OPT_LIMITS_VALUES entry whenever overrideOptimizationLimit is
	 * true.
	 */
	private double overridenOptimizationLimit = -1;
	
	/**
	 * Turns on the override and stores the limit; the value is used as given, with no range check.
	 */
	public void setOverridenOptimizationLimit(double limit) {
		overrideOptimizationLimit = true;
		overridenOptimizationLimit = limit;
	}
	
	/**
	 * Returns the shared array of the last run, not a copy; null before any run or after an empty
	 * molecule.
	 */
	public double[] getEnergies()
	{
		return lastEnergy;
	}
	
	/**
	 * Same array that the per-conformer getter indexes into; callers see later runs' arrays only
	 * after calling again.
	 */
	public double[][][] getCoordinates()
	{
		return lastCoords;
	}
	
	/**
	 * Throws NullPointerException when lastCoords is null, for example after an empty molecule,
	 * and ArrayIndexOutOfBoundsException for confid outside 0..getConfCount()-1.
	 */
	public double[][] getCoordinates(final int confid)
	{
		return lastCoords[confid];
	}
	
	/**
	 * Reads the molecule directly, so it is valid even before makeCoords2 has run.
	 */
	public int getAtomCount()
	{
		return mol.a;
	}
	
	/**
	 * Throws NullPointerException when the last run was an empty molecule or no run has happened,
	 * since lastCoords is then null.
	 */
	public int getConfCount()
	{
		return lastCoords.length;
	}
	
	/**
	 * Schedule of conformer limits for repeated build attempts: the first call seeds a
	 * CleanParams, and each later call grows it until maxConfCount is reached.
	 */
	public static class CleanPreferences
	{		
		int initialConformersCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT;
		/**
		 * Growth factor applied to the previous maximum on each retry.
		 */
		int conformerMultiplication = 3;
		int maxConfCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;
		
		/**
		 * With null it starts from initialConformersCount, raised to expectedConformerCount and
		 * capped at maxConfCount. Otherwise it multiplies the previous maximum by 3, applies the
		 * same floor and cap, and returns null once the previous maximum had already reached the
		 * cap. Example with maxConfCount 100: a previous maximum of 10 gives 30, 40 gives 120
		 * capped to 100, and 100 gives null. Because the cap is applied last, it wins over a
		 * larger expectedConformerCount.
		 */
		public CleanParams iterateActualParam(CleanParams param, int expectedConformerCount)
		{
			// A fresh CleanParams is always returned, so ACCEPT_STEREO_NOK from the previous
			// parameters is not carried over and starts false.
			CleanParams newp = null;
			if (param == null) {
				newp = new CleanParams();
				int ct = initialConformersCount;
				if (ct < expectedConformerCount)
					ct = expectedConformerCount;
				if (ct >= maxConfCount)
					ct = maxConfCount;
				newp.setAllConfCount(ct);
			} else {
				int ct = param.getMaxConfCount();
				if (ct >= maxConfCount)
					return null;
				ct = ct * conformerMultiplication;
				if (ct < expectedConformerCount)
					ct = expectedConformerCount;
				if (ct >= maxConfCount)
					ct = maxConfCount;
				newp = new CleanParams();
				newp.setAllConfCount(ct);
			}
			return newp;
		}
	}
	
	/**
	 * Per-step conformer caps: MAX sizes the FragmentStore, CHAIN applies to chain and inter-ring
	 * steps, RING and RINGBEFORECLOSE to ring steps. ACCEPT_STEREO_NOK keeps builds with failed
	 * stereo and skips the proximity and final bond-length checks.
	 */
	public static class CleanParams implements Cloneable
	{
		public int OPT_CP_FRAGMULTI_MAX = 50;
		public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;
		public int OPT_CP_FRAGMULTI_RING = 50;
		public int OPT_CP_FRAGMULTI_CHAIN = 20;
		public boolean ACCEPT_STEREO_NOK = false;
		
		/**
		 * Sets every multiplicity cap to the same value; ACCEPT_STEREO_NOK is left as it is.
		 */
		public void setAllConfCount(int c)
		{
			OPT_CP_FRAGMULTI_CHAIN = c;
			OPT_CP_FRAGMULTI_MAX = c;
			OPT_CP_FRAGMULTI_RING = c;
			OPT_CP_FRAGMULTI_RINGBEFORECLOSE = c;
		}
		
		/**
		 * The MAX cap doubles as the maximum conformer count that CleanPreferences compares
		 * against.
		 */
		public int getMaxConfCount()
		{
			return OPT_CP_FRAGMULTI_MAX;
		}
		
		/**
		 * All fields are primitives, so the shallow copy from Object.clone is fully independent;
		 * the class implements Cloneable, so the null branch is not reached through
		 * CloneNotSupportedException.
		 */
		public Object clone()
		{
			try
			{
				return super.clone();
			}
			catch (final Exception e)
			{
				return null;
			}
		}
		
		/**
		 * Writes the caps to the debug printout; OPT_CP_FRAGMULTI_MAX is not among the printed
		 * values.
		 */
		public void printout(final debugPrintout debug)
		{
			debug.printB("CleanParams:");
			debug.println("FRAGMULTI CHAIN: " + OPT_CP_FRAGMULTI_CHAIN);
			debug.println("FRAGMULTI RING: " + OPT_CP_FRAGMULTI_RING);
			debug.println("FRAGMULTI RING before close: " + OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
			debug.println("Accept stereo NOK: " + ACCEPT_STEREO_NOK);
		}
	}
	
	/**
	 * Only stores references; no coordinates are computed until makeCoords2 is called.
	 */
	public FuseBuilder(final myMolecule mol, final StereoCriteriaList stereo)
	{
		this.mol = mol;
		this.stereo = stereo;
	}
	
	public int getLastResult()
	{
		return lastResult;
	}
	
	/**
	 * Brackets the build with the optional stopper. makeCoords2_0 reports every outcome by
	 * returning, so the stopper is stopped on success, failure and cancellation alike. An
	 * exception thrown below would skip the stop.
	 */
	public int makeCoords2(final CleanParams cparams, final ProgressMonitor pmon,
			final CleanSettings settings, final boolean doConfAnal)
	{
		if (settings.OPT_stopper_Fusebuilder_makecoords != null)
		{
			settings.OPT_stopper_Fusebuilder_makecoords.start();
		}
		
		// Clears the previous result so that a failure thrown from inside the build leaves 0
		// rather than a stale code.
		lastResult = 0;
		int ret = 0;
		
		// An empty molecule counts as success with no coordinates; getConfCount and
		// getCoordinates(int) then throw, because lastCoords is null.
		if (mol.a == 0)
		{
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Empty structure");
			lastResult = 1;
			lastCoords = null;
			lastEnergy = null;
			ret = 1;
		}
		else if (mol.a == 1)
		{
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("One-atom structure");
			// A single atom is placed at the origin; the new lastCoords block is zero-filled by
			// Java, so it agrees with mol.coord.
			mol.coord[0][0] = 0;
			mol.coord[0][1] = 0;
			mol.coord[0][2] = 0;
			lastResult = 1;
			lastCoords = new double[1][1][3];
			lastEnergy = new double[1];
			ret = 1;
		}
		else
		{
			if (CleanArgs.doVerbose())
				CleanArgs.verboseInc("Entering method makeCoords2_0()");
			// Only molecules with two or more atoms reach the fuse sequence; its return code
			// becomes lastResult.
			ret = makeCoords2_0(cparams, pmon, settings, doConfAnal);
			if (CleanArgs.doVerbose())
				CleanArgs.verboseDec("Method makeCoords2_0() returned with " + ret);
			lastResult = ret;
		}
		
		if (settings.OPT_stopper_Fusebuilder_makecoords != null)
		{
			settings.OPT_stopper_Fusebuilder_makecoords.stop();
		}
		
		return ret;
	}
	

	/**
	 * Built on the first makeCoords2_0 call and reused by every later call on this builder, so it
	 * always reflects the mol and stereo given to the constructor.
	 */
	FuseCommandSequence seq = null;
	
	/**
	 * Runs every command of the sequence against a fresh FragmentStore. Atom-atom steps seed
	 * coordinates, and fragment-atom steps generate, score, select, optionally optimize and merge
	 * candidates. At the end the bond lengths of conformer 0 are checked and the results are
	 * copied out. Each failure or cancellation exit writes lastResult itself before returning.
	 */
	int makeCoords2_0(final CleanParams cparams, final ProgressMonitor pmon, final CleanSettings settings,
			final boolean doConfAnal)
	{
		// The debug printout can be swapped by the tracer during a step, so this local is
		// reassigned after tracer calls.
		debugPrintout debug = CleanArgs.getDebug();
		
		// Reset per run, so isMaxConfCountReached reports only the latest multi-atom build.
		maxConfCountReached = false;
		
		// Canceller check		
		final SimpleCanceller canceller = settings.getCanceller();
		
		// Cancellation is polled at phase boundaries and inside long loops; each exit stores
		// MAKECOORDS_CANCELLED before returning, and partial fragment-store state is discarded
		// with the local store.
		if ((canceller != null) && canceller.isCancelled())
		{
			lastResult = MAKECOORDS_CANCELLED;
			return MAKECOORDS_CANCELLED;
		}
		
		// Prints
		if ((debug != null) && debug.getWillPrint())
		{
			debug.incLevel("Parameters");
			cparams.printout(debug);
			debug.decLevel();
			debug.println("doConfAnal=" + doConfAnal);
			if (stereo != null)
				stereo.printout(debug, mol);
			else
				debug.println("Stereo = null");
		}
		
		// Generate fusecommandsequence if does not cached
		if (seq == null)
		{
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Construct FuseCommandSequence");
			seq = new FuseCommandSequence(mol, stereo, debug, 3);
		}
		
		if ((debug != null) && debug.getWillPrint())
		{
			debug.incLevel("Given molecule");
			mol.printout(debug);
			debug.decLevel();
			debug.incLevel("Generated sequence:");
			seq.printout(debug);
			debug.decLevel();
		}
		
		// Canceller check
		if ((canceller != null) && canceller.isCancelled())
		{
			lastResult = MAKECOORDS_CANCELLED;
			return MAKECOORDS_CANCELLED;
		}
		
		// Construct the FragmentStore
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Construct FragmentStore for " + cparams.OPT_CP_FRAGMULTI_MAX);
		// The store holds up to OPT_CP_FRAGMULTI_MAX conformers, so the parameters' MAX cap bounds
		// how many conformers every fuse step can keep.
		FragmentStore frags = new FragmentStore(seq, cparams.OPT_CP_FRAGMULTI_MAX);
		
		if ((debug != null) && debug.getWillPrint())
		{
			debug.printBC("Start fusing");
		}
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Start fusing");
		
		if (pmon != null)
		{
			// Progress is counted in commands: it starts at 0 and is set to step+1 after each
			// command.
			pmon.init(seq.cmds);
			pmon.set(0);
		}
		
		// Iterate over the sequence of commands
		if (!Clean3D.OPT_DEBUG_SKIPBUILD)
			for (int currentFuseStep = 0; (currentFuseStep < seq.cmds); currentFuseStep++)
			{
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Fuse step " + currentFuseStep);
				String summaryString = "";
				long timeBeforeStep = System.currentTimeMillis();
				
				// Canceller check
				if ((canceller != null) && canceller.isCancelled())
				{
					lastResult = MAKECOORDS_CANCELLED;
					return MAKECOORDS_CANCELLED;
				}
				
				if ((debug != null) && debug.getWillPrint())
				{
					debug.printHR();
				}
				
				// Step type: atom-atom fusing step
				if (seq.OP_Type[currentFuseStep] == -1)
				{
					doAtomAtomFusingStep(seq, frags, debug, currentFuseStep);
				}

				// Step type: fragment-atom fusing step
				if (seq.OP_Type[currentFuseStep] == -2)
				{
					// OP1_Ref is the atom being added and OP2_Ref the command whose fragment it
					// joins, as getAtomsForCommand(f1) below shows.
					int a1 = seq.OP1_Ref[currentFuseStep];
					int f1 = seq.OP2_Ref[currentFuseStep];
					
					// Set the correct task ID in CLTX
					int fuseStepClassification = 0;
					int tmp_trace_fusestep = 0;
					// The tracer's current node is remembered so that every exit from this step,
					// success or failure, can return to it with decDetail.
					if (CleanArgs.cltracer != null)
					{
						tmp_trace_fusestep = CleanArgs.cltracer
								.getNodeID();
						CleanArgs.cltracer.incDetail(Tracer.TIDS.FUSESTEP, Tracer
								.getNewIntID());
						debug = CleanArgs.getDebug();
					}
					
					// Print out the properties of the fusing step
					if ((debug != null) && debug.getWillPrint())
					{
						debug.println("Fuse atom " + a1);
						debug.println("To fragment " + f1);
					}
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.printHR();
						debug.println("<CENTER><B>Initialization</B></CENTER>");
					}
					
					// Generate the wishlist
					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Generate wishlists info");
					// saveParticipants is called right after construction, before the store is
					// built from the wish list.
					WishList wishl = new WishList(mol, a1, f1, frags, debug);
					wishl.saveParticipants();
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();
					
					// Summary counters for the debug output; only RICT and OPT are incremented in
					// this method.
					int SUMMARY_RICT = 0;
					int SUMMARY_NEWD = 0;
					int SUMMARY_OPT = 0;
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("Whistlist generated:");
						wishl.printout();
						debug.decLevel();
					}
					
					// Canceller Check
					if ((canceller != null) && canceller.isCancelled())
					{
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					// Generate FragmentAtomFuseStore
					FragmentAtomFuseStore store = new FragmentAtomFuseStore(frags, seq, wishl, a1, f1, frags.multi * 12);
					// This fragment evaluates Dreiding energy and stereo for every candidate
					// coordinate set of the step.
					Fragment currentFuseStepFrag = store.getFragment(stereo, settings);
					
					// Construct FuseStep object
					int[] fragatoms = seq.getAtomsForCommand(f1);
					// The FuseStep is used only for debug display in the shown code.
					FuseStep fuseStep = new FuseStep(mol, fragatoms, a1);
					fuseStep.setBaseFragmentCoordinates(frags.getCoordinateArray(fragatoms));
					
					if ((debug != null) && debug.getWillPrint())
					{
						fuseStep.getBaseFrag(settings).placeApplet("Base fragment 2D");
						
						fuseStep.getBaseFrag(settings).getFragMol().place3DApplets("Base Fragment 3D",
								fuseStep.getBaseFragmentCoordinates(), null);
					}
					
					// Hin2 / Hin3 special treatment
					boolean Hin2 = false;
					boolean Hin3 = false;
					
					if (debug != null) debug.incLevel("Look for Hin2/3 hack");
					// Applies when a1 is a hydrogen with exactly one neighbour. Hcount counts the
					// base atom's neighbours that are single-neighbour hydrogens joined by a bond
					// whose bdesc bit 1 is set, so a1 itself can be counted. Example: a carbon
					// with three such hydrogens and four neighbours gives Hcount 3 and sets Hin3;
					// exactly two such hydrogens set Hin2.
					if ((mol.anum[a1] == 1) && (mol.ctab[a1].length == 1))
					{
						if (debug != null) debug.println("This is an H atom with 1 neighbor");
						// We have a terminal H
						int Hcount = 0;
						final int base = mol.ctab[a1][0];
						
						for (int i = 0; (i < mol.ctab[base].length); i++)
						{
							if ((mol.anum[mol.ctab[base][i]] == 1)
									&& (mol.ctab[mol.ctab[base][i]].length == 1) && ((mol.bdesc[mol.blist[base][i]] & 1) != 0))
							{
								Hcount++;
							}
						}
						if (debug != null) debug.println("Hcount=" + Hcount);
						if (Hcount == 2)
							Hin2 = true;
						if ((Hcount == 3) && (mol.ctab[base].length == 4))
							Hin3 = true;
					}
					if (debug != null) debug.decLevel();
					
					// Init the structures in FragmentAtomFuseStore
					store.initStore(Hin2, Hin3);
					
					//Wishlist grouping hack!
					if (seq.OP_Flags[currentFuseStep] == FuseCommandSequence.OPF_RINGCAF) // ring close
					{
						boolean in3_4_ring = false;
						for (int i=0;i<seq.mol.atomToRing[a1].length;i++) {
							if (seq.mol.SSSR[seq.mol.atomToRing[a1][i]].length<5) in3_4_ring = true;
						}
						if (!in3_4_ring) {
							if ((debug != null) && debug.getWillPrint())
								debug.incLevel("Make wish group:");
							wishl.groupByTarget(debug, store);
							if ((debug != null) && debug.getWillPrint())
							{
								debug.decLevel();
								debug.incLevel("Wishlist after");
								wishl.printout();
								debug.decLevel();
							}
						}
					}
					
					// Switch tracer to doing triangulation
					if (CleanArgs.cltracer != null)
					{
						CleanArgs.cltracer.changeTaskID(Tracer.TIDS.FUSE_STARTPLACE);
						debug = CleanArgs.cltracer.getDebug();
					}
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.printHR();
						debug.println("<CENTER><B>Start atom placement</B></CENTER>");
						debug.printBC("ROUND I: triangulations (and in-space place)");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("#");
						debug.TprintBC("Conf");
						debug.TprintBC("Ready");
						debug.TprintBC("Optreq");
						debug.TprintBC("Fin.");
					}
					
					// ROUND I: Triangulate the atoms
					int atomToPlace;
					// Round I: every store item is triangulated and then placed in space. An item
					// that becomes ready has produced a final entry, which is read back with
					// getLastFinal for the debug table.
					for (atomToPlace = 0; (atomToPlace < store.getSize()); atomToPlace++)
					{
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if ((debug != null) && debug.getWillPrint())
							debug.Trow();
						
						// Get FragmentAtomFuseItem to place
						FragmentAtomFuseItem atom = store.get(atomToPlace);
						if ((debug != null) && debug.getWillPrint())
						{
							debug.TprintBC("" + atomToPlace);
							debug.print("<TD><CENTER>");
							debug.incLevel("" + atom.confNo);
							debug.print("</CENTER></TD>");
						}
						
						// Do the actual triangulation
						if ((debug != null) && debug.getWillPrint())
							debug.println("<CENTER><B>Start triangulation</B></CENTER>");
						atom.doTriangulation(wishl, store, debug);
						atom.doInSpacePlacement(store, wishl, debug);
						
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						if ((debug != null) && debug.getWillPrint())
							debug.TprintC("" + atom.getReady());
						if (atom.getReady()) {
							if ((debug != null) && debug.getWillPrint())
								debug.TprintBC("" + store.getLastFinal().isOptRequired());
							FragmentAtomFinalItem fin = store.getLastFinal();
							if ((debug != null) && debug.getWillPrint())
								debug.print("<TD><CENTER>");
							if ((debug != null) && debug.getWillPrint())
								debug.incLevel("" + (store.getFinalSize() - 1));
							if ((debug != null) && debug.getWillPrint())
								fin.printout(debug);
							if ((debug != null) && debug.getWillPrint())
								debug.decLevel();
							if ((debug != null) && debug.getWillPrint())
								debug.print("</CENTER></TD>");
						}
						else
						{
							if ((debug != null) && debug.getWillPrint())
								debug.TprintBC("");
							if ((debug != null) && debug.getWillPrint())
								debug.TprintBC("");
						}
					}
					
					if ((debug != null) && debug.getWillPrint())
						debug.Tstop();
					
					// Second-round: try to put more MRES in space to help RC
					// and try te finalize the +/- metrices
					if ((debug != null) && debug.getWillPrint())
						debug.printBC("ROUND II: Place +/- mres in space");
					for (atomToPlace = 0; (atomToPlace < store.getSize()); atomToPlace++)
					{
						FragmentAtomFuseItem atom = store.get(atomToPlace);
						if (!atom.getReady())
						{
							if ((debug != null) && debug.getWillPrint())
								debug.incLevel("Step: " + atomToPlace);
							atom.placeMresInSpace(store, debug);
							if ((debug != null) && debug.getWillPrint())
								debug.decLevel();
						}
					}
					
					// Third round: try to make RICT
					if ((debug != null) && debug.getWillPrint())
						debug.printBC("ROUND II-2: try RICT finalization");
					
					// Create the fragment atom list
					if ((debug != null) && debug.getWillPrint())
						debug.printB("Create list");
					// RICT candidates are ranked by RMSD against the wish list and fragments, and
					// attempts follow that sorted order; only the first rdl.valids entries are
					// tried.
					final FragmentAtomFuseItem.RICTdescList rdl = new FragmentAtomFuseItem.RICTdescList(store);
					rdl.fillRMSDs(store, wishl, frags);
					
					rdl.sortByRMSD();
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("RICT list");
						rdl.printout(debug);
						debug.decLevel();
					}
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("RICT list after clip");
						rdl.printout(debug);
						debug.decLevel();
					}
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.printBC("ROUND II-2: try RICT finalization");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("A#");
						debug.TprintBC("Conf");
						debug.TprintBC("Success");
					}
					int i;
					for (i = 0; (i < rdl.valids); i++)
					{
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						// Do all the RICTS
						atomToPlace = rdl.it[i].a;
						// Get the FragmentAtomFuseItem to place
						FragmentAtomFuseItem atom = store.get(atomToPlace);
						// if not already done the final
						if (!atom.getReady())
						{
							if ((debug != null) && debug.getWillPrint())
							{
								debug.Trow();
								debug.TprintBC("" + atomToPlace);
								debug.TprintBC("" + atom.confNo);
								debug.print("<TD><CENTER>");
								debug.incLevel("xxxx");
							}
							int steps = atom.doRICT(seq, frags, store, wishl, debug);
							rdl.it[i].steps = steps;
							if ((debug != null) && debug.getWillPrint())
							{
								debug.decLevel("" + (atom.getReady() ? "in " + steps : "-"));
								debug.print("</CENTER></TD>");
							}
							if (atom.getReady())
								SUMMARY_RICT++;
						}
					}
					
					if ((debug != null) && debug.getWillPrint())
						debug.Tstop();
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("RICT list after RICTS");
						rdl.printout(debug);
						debug.decLevel();
					}
										
					// With no final entry there is no placement of a1 at all, so the whole build
					// fails here; the tracer detail is popped before returning.
					if (store.getFinalSize() == 0)
					{
						if (CleanArgs.cltracer != null)
						{
							CleanArgs.cltracer.reportError(5, "Makecoords failed");
							CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
							debug = CleanArgs.getDebug();
						}
						lastResult = MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					} else
					{
						if ((debug != null) && debug.getWillPrint())
							debug.println("Atom candidates placed.");
					}
					
					if (CleanArgs.cltracer != null)
					{
						CleanArgs.cltracer.changeTaskID(Tracer.TIDS.FUSE_START_SELECTION);
						debug = CleanArgs.getDebug();
					}
					
					if ((debug != null) && (debug.getWillPrint()))
						debug.printHR();
					
					// Check conformers for all the final entries
					if ((debug != null) && debug.getWillPrint())
						debug.printBC("Selection");
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("Merged candidates");
						for (i = 0; (i < store.getFinalSize()); i++)
						{
							debug.incLevel(i + "Merged candidate");
							store.getFinal(i).printout(debug);
							debug.decLevel();
						}
						debug.decLevel();
						
						frags.writeConformersApplet(null, "State of fragment store");
						store.writeFinalConformersApplet(debug, "" + a1, "All merged final items");
					}
					
					// Set maximal conformer count
					int maxConfNo = 1;
					boolean doRing = false;
					
					if ((debug != null) && debug.getWillPrint())
						debug.printB("OP flag: " + seq.OP_Flags[currentFuseStep]);
					
					switch (seq.OP_Flags[currentFuseStep])
					{
					case FuseCommandSequence.OPF_CHAINAF:
					case FuseCommandSequence.OPF_IRBBAF:
						maxConfNo = cparams.OPT_CP_FRAGMULTI_CHAIN;
						if ((debug != null) && debug.getWillPrint())
							debug.println("Chain multiplicity:" + maxConfNo);
						break;
					case FuseCommandSequence.OPF_RINGSETCAF:
					case FuseCommandSequence.OPF_RINGCAF:
					case FuseCommandSequence.OPF_RINGAF:
						doRing = true;
						// Look ahead what to do
						int nextRingClose = -1;
						for (int i0 = currentFuseStep + 1; (i0 < seq.cmds); i0++)
							if (seq.OP_Flags[i0] == FuseCommandSequence.OPF_RINGCAF)
							{
								nextRingClose = i0 - currentFuseStep;
								break;
							}
						if ((nextRingClose > 0) && (nextRingClose < 5))
						{
							maxConfNo = cparams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE;
						} else
						{
							maxConfNo = cparams.OPT_CP_FRAGMULTI_RING;
						}
						if ((debug != null) && debug.getWillPrint())
							debug.println("Ring multiplicity:" + maxConfNo + " Next ring close: " + nextRingClose);
						break;
					}

					
					/*
					 *  
					 * RING-CLOSE LOOK-AHEAD HEURISTIC
					 * 
					 */
					
					boolean useRingCloseHeuristic = false;
					
					// Smallest ring closed:
					// Xc---X---X---Xa---...
					//  `-----------'
					// Long ring closed:
					// Xa1--X---...---X---Xa2
					// `--------.--------'
					//           `-- Xc1
					
					// Look-ahead data:
					int rn = 0;                          // Ring number
					int[] a2 = null;                    // First placed atom along the ring
					int[] npb = null;                    // Non-placed bonds
					int[] plb = null;                    // Placed bonds
					int[] rca = null;                    // Ring core atom
					int[] rcafc = null;                  // Ring core atom metric nr.
					double[] bestd = null;               // Best length
					double[] mind = null;                // Min length
					double[] maxd = null;                // Max length
					
					// The look-ahead runs for the same three ring flags that set doRing, and is
					// switched off again below when no ring yields a distance preference.
					if ((seq.OP_Flags[currentFuseStep] == FuseCommandSequence.OPF_RINGAF)
							|| (seq.OP_Flags[currentFuseStep] == FuseCommandSequence.OPF_RINGCAF)
							|| (seq.OP_Flags[currentFuseStep] == FuseCommandSequence.OPF_RINGSETCAF))
					{
						useRingCloseHeuristic = true;
						if ((debug != null) && debug.getWillPrint())
						{
							debug.printHR();
							debug.printBC("Ring close look ahead");
						}
						
						// Ring table data
						double bnd = -1;
						
						// Init data table
						rn = mol.rings[a1];
						
						if ((debug != null) && debug.getWillPrint()) debug.println("Rings: " + rn);
						
						a2 = new int[rn];
						npb = new int[rn];
						plb = new int[rn];
						rca = new int[rn];
						rcafc = new int[rn];
						bestd = new double[rn];
						mind = new double[rn];
						maxd = new double[rn];
						
						// Iterate over rings
						if ((debug != null) && debug.getWillPrint()) debug.printB("Run through rings");
						int cr; // Current ring
						for (cr = 0; cr < rn; cr++)
						{
							int cri = mol.atomToRing[a1][cr];
							if ((debug != null) && debug.getWillPrint())
								debug.println("Ring: " + cr + " (SSSR #:" + cri + ")");
							
							// The walk goes in the ring direction whose next atom is not yet in
							// the store (atomToFragmentA is -1), so it first crosses the unplaced
							// part of the ring.
							boolean a2fw = store.atomToFragmentA[mol.atomToRingNextP[a1][cr]] == -1;
							
							rca[cr] = a1;
							rcafc[cr] = seq.ATOM_Ref[rca[cr]];
							int[] nexta = new int[4];
							int nextap = 0;
							
							int ar;
							i = a1;
							// From a1 it steps along ring cri, counting unplaced bonds in npb and
							// recording the first four atoms visited (a1 first) in nexta. rca
							// tracks the visited atom with the largest ATOM_Ref. The walk stops at
							// the first placed atom or on returning to a1. Example: a1, then
							// unplaced x and y, then placed z gives npb 3, nexta a1,x,y and a2 z.
							do
							{
								if (nextap < nexta.length)
									nexta[nextap++] = i;
								
								// Finds the slot of ring cri in atom i's ring list; each atom
								// reached by following that ring's next/prev links belongs to the
								// ring, so the scan ends.
								for (ar = 0; (mol.atomToRing[i][ar] != cri); ar++);
								i = a2fw ? mol.atomToRingNextP[i][ar] : mol.atomToRingPrevP[i][ar];
								npb[cr]++;
								if (rcafc[cr] < seq.ATOM_Ref[i])
								{
									rca[cr] = i;
									rcafc[cr] = seq.ATOM_Ref[rca[cr]];
								}
							} while ((store.atomToFragmentA[i] == -1) && (i != a1));
							
							a2[cr] = i;
							// Continues from a2 around to a1, counting the placed bonds in plb, so
							// npb + plb equals the ring size.
							while (i != a1)
							{
								for (ar = 0; (mol.atomToRing[i][ar] != cri); ar++);
								i = a2fw ? mol.atomToRingNextP[i][ar] : mol.atomToRingPrevP[i][ar];
								plb[cr]++;
							}
							// plb 0 means the walk came back to a1 without meeting a placed atom.
							// The do-while makes npb at least 1. The value -1 marks no preference
							// and is excluded later by the bestd > 0 test.
							if ((plb[cr] == 0) || (npb[cr] == 0))
							{
								if ((debug != null) && debug.getWillPrint())
									debug.println("No metrid preference");
								bestd[cr] = -1.0;
								mind[cr] = -1.0;
								maxd[cr] = -1.0;
							} else if (npb[cr] == 1)
							{
								if ((debug != null) && debug.getWillPrint())
									debug.println("Ring closed, no metrid preference");
								bestd[cr] = -1.0;
								mind[cr] = -1.0;
								maxd[cr] = -1.0;
							} else if (npb[cr] == 2)
							{
								if ((debug != null) && debug.getWillPrint())
									debug.println("Bond angle preference");
								
								int a_0 = a1;
								int a_1 = rca[cr];
								int a_2 = a2[cr];
								
								if ((debug != null) && debug.getWillPrint())
									debug.println("   angle: " + a_0 + " " + a_1 + " " + a_2);
								
								double bl1 = seq.mol.getBlen(a_0, a_1);
								double bl2 = seq.mol.getBlen(a_1, a_2);
								double fi = seq.mol.getBangl(a_0, a_1, a_2);
								
								bestd[cr] = Math.sqrt(M.sqr(bl1) + M.sqr(bl2) - 2 * bl1 * bl2 * Math.cos(M.deg2rad(fi)));
								mind[cr] = 0.7 * bestd[cr];
								maxd[cr] = 1.3 * bestd[cr];
								
								if ((debug != null) && debug.getWillPrint())
								{
									debug.println("   params: a0-a1-a2:" + a_0 + "-" + a_1 + "-" + a_2 + " bl1,bl2:" + bl1 + "," + bl2 + " fi:" + fi);
									debug.println("   result: " + mind[cr] + ":" + bestd[cr] + ":" + maxd[cr]);
								}
							} else if (npb[cr] == 3)
							{
								if ((debug != null) && debug.getWillPrint())
									debug.println("Torsion preference");
								int a_0 = nexta[0];
								int a_1 = nexta[1];
								int a_2 = nexta[2];
								int a_3 = a2[cr];
								double bl1 = seq.mol.getBlen(a_0, a_1);
								double bl2 = seq.mol.getBlen(a_1, a_2);
								double bl3 = seq.mol.getBlen(a_2, a_3);
								double fi1 = seq.mol.getBangl(a_0, a_1, a_2);
								double fi2 = seq.mol.getBangl(a_1, a_2, a_3);
								// Min:
								mind[cr] = WishListItem.calcTorsion14MD(bl1 * 0.9, bl2 * 0.9, bl3 * 0.9, fi1 * 0.9,
										fi2 * 0.9, 0);
								// Best:
								double fi_opt = 60;
								if ((seq.mol.ringflags[cri] & myMoleculeConstants.R_AROMATIC) != 0)
								{
									if ((debug != null) && debug.getWillPrint())
									{
										debug.println("Aromatic!");
									}
									fi_opt = 0;
								}
								bestd[cr] = WishListItem.calcTorsion14MD(bl1, bl2, bl3, fi1, fi2, fi_opt);
								// Max:
								maxd[cr] = WishListItem.calcTorsion14MD(bl1 * 1.1, bl2 * 1.1, bl3 * 1.1, fi1 > 165 ? 180 : fi1 * 1.1,
										fi2 > 165 ? 180 : fi2 * 1.1, 180.0);
							} else
							{
								if ((debug != null) && debug.getWillPrint())
									debug.println("General chord estimation preference");
								
								mind[cr] = 1.0;
								bestd[cr] = 1.0
										* (plb[cr] + npb[cr])
										* Math.sin((Math.PI * npb[cr]) / (npb[cr] + plb[cr]))
										/ Math.PI;
								maxd[cr] = npb[cr] * 1.3 + 2;
							}
						}
						
						// Check is 'weak' metric.
						useRingCloseHeuristic = false;
						
						// The heuristic stays on only if at least one ring produced a distance
						// preference.
						for (i = 0; (i < rn); i++)
						{
							if (bestd[i] != -1)
								useRingCloseHeuristic = true;
						}
						
						if ((debug != null) && debug.getWillPrint())
						{
							debug.Tstart();
							debug.Trow();
							debug.TprintBC(5, "Ring close heuristic");
							debug.Trow();
							debug.TprintBC("#");
							debug.TprintBC("a2");
							debug.TprintBC("npb");
							debug.TprintBC("plb");
							debug.TprintBC("rca");
							debug.TprintBC("rcafc");
							debug.TprintBC("mind");
							debug.TprintBC("bestd");
							debug.TprintBC("maxd");
							for (i = 0; (i < rn); i++)
							{
								debug.Trow();
								debug.Tprint("" + i);
								debug.Tprint("" + a2[i]);
								debug.Tprint("" + npb[i]);
								debug.Tprint("" + plb[i]);
								debug.Tprint("" + rca[i]);
								debug.Tprint("" + rcafc[i]);
								debug.Tprint(debugPrintout.formatNumber(mind[i]));
								debug.Tprint(debugPrintout.formatNumber(bestd[i]));
								debug.Tprint(debugPrintout.formatNumber(maxd[i]));
							}
							debug.Tstop();
							debug.printHR();
						}
					}
					
					if ((debug != null) && debug.getWillPrint()) debug.printHR();
					
					if ((debug != null) && debug.getWillPrint())
						debug.printB("Init Dreiding energy calculations");
					
					if ((debug != null) && debug.getWillPrint()) debug.incLevel("Create molecule fragment");
					// Convert final coordinate array to coordinate array for myMolecule
					final myMolecule molf = new myMolecule(store.getFinalCoordArrayAtoms(), null, seq.mol, debug); // will store the coordinates for energy evaluation
					if ((debug != null) && debug.getWillPrint()) debug.decLevel();
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("Molecule fragment");
						molf.printout(debug);
						debug.decLevel();
					}
					if ((debug != null) && debug.getWillPrint()) debug.incLevel("Invoke Dreiding constructor");
					
					if ((debug != null) && debug.getWillPrint()) debug.decLevel();
					
					// Canceller check
					if ((canceller != null) && canceller.isCancelled())
					{
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					if ((debug != null) && debug.getWillPrint())
						debug.printHR();
					if ((debug != null) && debug.getWillPrint())
						debug.printB("Build selection tables");
					
					// Used only in the debug summary below.
					int confs = store.getSize();
					
					// The MDP structure
					FragmentAtomFuseStore.FinalDescriptorArray tmpDArray = new FragmentAtomFuseStore.FinalDescriptorArray(store);
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("Created final descriptors");
						tmpDArray.printout(debug);
						debug.decLevel();
					}
					
					/////////////////////////////
					// CREATE SELECTION TABLE  //
					/////////////////////////////
					
					int finalSelectionSum = 0;
					int n = 0;
					
					// The parallel selection arrays below are all sized by this row count.
					finalSelectionSum += tmpDArray.valids;
					
					if ((debug != null) && debug.getWillPrint())
						debug.println("Total items: " + finalSelectionSum);
					
					// Generate final selection table
					int[] tmpA = tmpDArray.getSelA();
					int[] tmpC = tmpDArray.getSelC();
					int[] tmpD = new int[finalSelectionSum];
					boolean[] tmpCfault = new boolean[finalSelectionSum];
					int[] tmpTC = new int[finalSelectionSum];
					double[] tmpM = new double[finalSelectionSum];
					boolean ricted[] = new boolean[finalSelectionSum];
					double[] denergy = new double[finalSelectionSum];
					boolean[] stereoOK = new boolean[finalSelectionSum];
					boolean[] optreq = new boolean[finalSelectionSum];
					
					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Fill selection table");
					
					int finalIdx = 0;
					n = 0;
					final FragmentAtomFuseStore f_store = store;
					
					// For each row it records Dreiding energy, stereo status (checkStereo result
					// 1, with tolerance 0.1), the atom's dimension, target conformer, RICT state
					// and optimization flag. A ring-close score or negative energy goes into tmpM.
					for (n = 0; (n < finalSelectionSum); n++)
					{
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						finalIdx = tmpA[n];
						i = tmpC[n];
						// Set up final idx and filled array
							final FragmentAtomFinalItem fin = store.getFinal(finalIdx);
							final int f_i = i;
							
							if ((debug != null) && debug.getWillPrint())
								debug.printB("n: fin=" + finalIdx + " sel=" + i);
							
							// Convert final coordinate array to coordinate array for myMolecule							
							store.fillMoleculeFragmentCoordinates(fin, i, molf);
							
							if ((debug != null) && debug.getWillPrint())
							{
								debug.incLevel("molf for Dreiding");
								molf.printout(debug);
								debug.decLevel();
							}
							double[][] coord = f_store.getFinalCoordArray(fin, i);
							
							if ((debug != null) && debug.getWillPrint()) debug.incLevel("Invoke Dreiding energy");
							denergy[n] = currentFuseStepFrag.calcDreiding(coord);
							if ((debug != null) && debug.getWillPrint()) debug.decLevel();
							
							if ((debug != null) && debug.getWillPrint()) debug.incLevel("Check stereo");
							boolean str = (currentFuseStepFrag.checkStereo(coord, false, 0.1, debug) == 1);
							if ((debug != null) && debug.getWillPrint()) debug.decLevel("Stereo OK:"+str);
							stereoOK[n] = str;
							
							// Dimension, have to be in the next iteration
							tmpD[n] = f_store.getFinalAtomDim(fin);
							
							// Get target conf.
							tmpTC[n] = f_store.get(fin.no).confNo;
							
							// Get RICT flag for the item
							ricted[n] = (f_store.get(fin.no).state == FragmentAtomFuseItem.S_RICTED);
							
							// Set Fin Opt required flag if this iteration(lastiteration)
							if (currentFuseStep == seq.cmds-1)
								fin.setOptRequired(i);
							
							// Opt required?
							optreq[n] = fin.isOptRequired(i);
							
							// Ring-close score: tmpM = -Σ (dist − bestd²)², where dist is the
							// metric-weighted squared distance from the new atom to the ring's
							// first placed atom a2[j]. A dist outside [mind², maxd²] is a close
							// fault. Example: bestd 2.52 gives a target of 6.33; dist 7.0 adds
							// −0.45, and its bounds of about 3.10 to 10.69 report no fault.
							if (useRingCloseHeuristic)
							{
								tmpM[n] = 0.0;
								for (int j = 0; (j < rn); j++)
								{
									if (bestd[j] > 0)
									{
										double[] v = V.minus(store.getFinalAtomCoord(fin, i),
												store.getFinalFragmentCoord(fin, i, store.atomToFragmentA[a2[j]]));
										// Dot product using metric
										double dist = V.dotUsingMetric(v, store.getFinalMetric(fin));
										tmpM[n] -= M.sqr(dist - M.sqr(bestd[j]));
										if ((dist > M.sqr(maxd[j])) || (dist < M.sqr(mind[j])))
											tmpCfault[n] = true;
									}
								}
							}
							
							// Rows without a close fault are ranked by negative Dreiding energy
							// instead, so the ring-close score survives only on faulted rows and
							// orders them among themselves.
							if (!tmpCfault[n])
							{
								tmpM[n] = -denergy[n]; 
							}							
						}
					
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();
					
					// DEBUG: write out temporary table
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("Selection table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("RICTED");
						debug.TprintBC("Dreiding E");
						debug.TprintBC("Stereo OK");
						debug.TprintBC("Opt req");
						for (i = 0; (i < tmpA.length); i++)
						{
							debug.Trow();
							debug.Tprint("" + i);
							debug.Tprint("" + tmpA[i]);
							debug.Tprint("" + tmpC[i]);
							debug.Tprint("" + tmpTC[i]);
							debug.Tprint("" + tmpD[i]);
							debug.Tprint("" + tmpCfault[i]);
							debug.Tprint(TextUtils.formatNumber(tmpM[i]));
							debug.Tprint("" + ricted[i]);
							debug.Tprint(TextUtils.formatNumber(denergy[i]));
							debug.Tprint("" + stereoOK[i]);
							debug.Tprint("" + optreq[i]);
						}
						debug.Tstop();
						debug.decLevel();
					}
					
					/////////////////////////
					// SORT SELECTION TABLE //
					/////////////////////////
					
					// Bubble sort
					if ((debug != null) && debug.getWillPrint()) debug.printB("Sort selection table");
					// Full passes repeat until one pass makes no swap, so the order among rows
					// with equal keys is kept. Example: dimensions 5 then 3 swap, while 3 then 2
					// stay because only dimensions above 3 sink and, with different dimensions, no
					// lower-priority key applies.
					boolean swap = true;
					int swap_end = tmpA.length - 1;
					
					while (swap)
					{
						swap = false;
						
						for (i = 0; (i < swap_end); i++)
						{
							// Canceller check
							if ((canceller != null) && canceller.isCancelled())
							{
								lastResult = MAKECOORDS_CANCELLED;
								return MAKECOORDS_CANCELLED;
							}
							// The ordering key, in priority, is: dimension, where a higher
							// dimension only sinks if it is above 3; then stereo OK first; then no
							// close fault first; then higher tmpM first. Every parallel array is
							// swapped together so that rows stay aligned, including tmpTC, so
							// later reads by row index see each row's own target conformer.
							boolean swap_dimension = (tmpD[i] > tmpD[i+1]) && (tmpD[i] > 3);
							boolean same_D = (tmpD[i] == tmpD[i+1]);
							boolean swap_stereo = same_D && !stereoOK[i] && stereoOK[i+1];
							boolean same_stereo = stereoOK[i] == stereoOK[i+1];
							boolean swap_closefault = same_D && same_stereo && tmpCfault[i] && !tmpCfault[i+1];
							boolean same_closeOK = tmpCfault[i] == tmpCfault[i+1];
							boolean swap_energy = same_D && same_closeOK && same_stereo && (tmpM[i] < tmpM[i+1]);
							if (swap_dimension || swap_closefault || swap_stereo || swap_energy)
							{
								swap = true;
								int tmp;
								tmp = tmpD[i];
								tmpD[i] = tmpD[i + 1];
								tmpD[i + 1] = tmp;
								tmp = tmpA[i];
								tmpA[i] = tmpA[i + 1];
								tmpA[i + 1] = tmp;
								tmp = tmpC[i];
								tmpC[i] = tmpC[i + 1];
								tmpC[i + 1] = tmp;
								tmp = tmpTC[i];
								tmpTC[i] = tmpTC[i + 1];
								tmpTC[i + 1] = tmp;
								double tmp2 = tmpM[i];
								tmpM[i] = tmpM[i + 1];
								tmpM[i + 1] = tmp2;
								tmp2 = denergy[i];
								denergy[i] = denergy[i + 1];
								denergy[i + 1] = tmp2;
								boolean tmp3 = tmpCfault[i];
								tmpCfault[i] = tmpCfault[i + 1];
								tmpCfault[i + 1] = tmp3;
								tmp3 = ricted[i];
								ricted[i] = ricted[i + 1];
								ricted[i + 1] = tmp3;
								tmp3 = stereoOK[i];
								stereoOK[i] = stereoOK[i + 1];
								stereoOK[i + 1] = tmp3;
								tmp3 = optreq[i];
								optreq[i] = optreq[i + 1];
								optreq[i + 1] = tmp3;
							}
						}
					}
					
					// Canceller check
					if ((canceller != null) && canceller.isCancelled())
					{
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					// Scanning upward from the last row, the first row found that is not RICTed,
					// is stereo OK and has no close fault clears the RICT flag on every row above
					// it. Example: if row 3 of five qualifies, rows 0–2 lose the flag and row 4
					// keeps it.
					boolean setnonricted = false;
					for (i = tmpA.length - 1; (i >= 0); i--)
					{
						if (setnonricted)
							ricted[i] = false;
						else if (!ricted[i] && stereoOK[i] && !tmpCfault[i])
							setnonricted = true;
					}
					
					// The first four counters measure leading runs, since each grows only while it
					// equals i. Example: dimensions 3,3,4,3 give conf3Dno 2. energyOK instead
					// counts all rows meeting its test.
					int conf3Dno = 0, noclosefault = 0, nonricted3D = 0, stereoOKs = 0, energyOK = 0;
					for (i = 0; (i < tmpA.length); i++)
					{
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						if ((tmpD[i] <= 3) && (conf3Dno == i))
							conf3Dno++;
						if (!tmpCfault[i] && stereoOK[i] && (noclosefault == i))
							noclosefault++;
						if ((!ricted[i] || !optreq[i]) && (tmpD[i] <= 3) && stereoOK[i] && (nonricted3D == i))
							nonricted3D++;
						if (stereoOK[i] && (i == stereoOKs))
							stereoOKs++;
						
						// The first four rows always count. Later rows count when within 2000 of
						// row 3's energy while the count is at most maxConfNo, and only within 500
						// after that. Example with maxConfNo 5: rows 4 and 5 count under the wide
						// window, and row 6 switches to the narrow one and sets
						// maxConfCountReached.
						if (i<4) {
							energyOK++;
						} else {
							if (energyOK <= maxConfNo) {
								if ((denergy[i] - denergy[3] < 2000.0))
								energyOK++;
							} else {
								maxConfCountReached = true;
								if ((denergy[i] - denergy[3] < 500.0))
									energyOK++;
							}
						}
						
					}
					
					// stereoOKs is 0 exactly when the top sorted row is not stereo OK; unless
					// stereo failures are accepted, the build stops here.
					if ((stereoOKs == 0) && !cparams.ACCEPT_STEREO_NOK)
					{
						if (CleanArgs.cltracer != null)
						{
							CleanArgs.cltracer.reportError(5,
									"Makecoords failed - no stereo ok");
							CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
							debug = CleanArgs.cltracer.getDebug();
						}
						lastResult = MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					}
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.printB("Counts:");
						debug.println("conf3Dno=" + conf3Dno);
						debug.println("noclosefault=" + noclosefault);
						debug.println("nonricted3D=" + nonricted3D);
						debug.println("stereoOKs=" + stereoOKs);
						debug.println("energyOK=" + energyOK);
						
						debug.incLevel("Sorted selection table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("RICTED");
						debug.TprintBC("StereoOK");
						debug.TprintBC("opt req");
						for (i = 0; (i < tmpA.length); i++)
						{
							debug.Trow();
							debug.Tprint("" + i);
							debug.Tprint("" + tmpA[i]);
							debug.Tprint("" + tmpC[i]);
							debug.Tprint("" + tmpTC[i]);
							debug.Tprint("" + tmpD[i]);
							debug.Tprint("" + tmpCfault[i]);
							debug.Tprint(TextUtils.formatNumber(tmpM[i]));
							debug.Tprint("" + ricted[i]);
							debug.Tprint("" + stereoOK[i]);
							debug.Tprint("" + optreq[i]);
						}
						debug.Tstop();
						debug.decLevel();
					}
					
					//////////////////////////////////////////////////////////////////////////
					//       TARGET DIAGONAL SORT TEST
					//////////////////////////////////////////////////////////////////////////
					// Find list length to do a diagonal sort on full rows
					int valids = 0;
					// valids is the smallest nonzero value among conf3Dno, nonricted3D, stereoOKs
					// and energyOK, or tmpA.length if all are zero. Example: counts 6, 4, 6 and 8
					// give 4.
					for (valids = 0; (valids < tmpA.length); valids++)
					{
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if (((conf3Dno > 0) && (valids == conf3Dno)) || ((nonricted3D > 0) && (valids == nonricted3D))
								|| ((stereoOKs > 0) && (valids == stereoOKs)) || ((energyOK > 0) && (valids == energyOK)))
							break;
					}
					
					// Diagonal sort array
					if ((debug != null) && debug.getWillPrint())
						debug.printHR();
					
					if ((debug != null) && debug.getWillPrint())
						debug.printB("Diagonal sort");
					
					// slp[c] starts at c, so the k-th row aimed at conformer c gets slc c+k.
					// Sorting by slc and then by target conformer interleaves conformers instead
					// of taking all rows of one. Example: target conformers 1,1,0 give slc 1,2,0
					// and the order rows 2,0,1.
					final int[] slp = new int[store.conformers];
					for (i = 0; (i < slp.length); i++)
						slp[i] = i;
					final int[] slc = new int[valids];
					for (i = 0; (i < valids); i++)
						slc[i] = slp[tmpTC[i]]++;
					final int[] dpt = new int[valids];
					for (i = 0; (i < valids); i++)
						dpt[i] = i;
					
					// D: DISPLAY PERMUTATION TABLE
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("Initial diagonal permution");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("dpt");
						debug.TprintBC("slc");
						for (int ii = 0; (ii < valids); ii++)
						{
							i = ii;
							debug.Trow();
							debug.Tprint("" + i);
							debug.Tprint("" + tmpA[i]);
							debug.Tprint("" + tmpC[i]);
							debug.Tprint("" + tmpTC[i]);
							debug.Tprint("" + tmpD[i]);
							debug.Tprint("" + tmpCfault[i]);
							debug.Tprint(TextUtils.formatNumber(tmpM[i]));
							debug.Tprint("" + dpt[i]);
							debug.Tprint("" + slc[i]);
						}
						debug.Tstop();
						debug.decLevel();
					}
					
					// Swap the diagoals
					swap = true;
					// The end shrinks after each pass because the largest slc has bubbled to the
					// end; slc and dpt are swapped together, so tmpTC[dpt[i]] reads the right row.
					swap_end = valids - 1;
					while (swap)
					{
						swap = false;
						for (i = 0; (i < swap_end); i++)
							// Normal test case
							if ((slc[i] > slc[i + 1]) || ((slc[i] == slc[i + 1]) && (tmpTC[dpt[i]] > tmpTC[dpt[i + 1]])))
							{
								int j;
								j = slc[i];
								slc[i] = slc[i + 1];
								slc[i + 1] = j;
								j = dpt[i];
								dpt[i] = dpt[i + 1];
								dpt[i + 1] = j;
								swap = true;
							}
						swap_end--;
					}
					
					// D: DISPLAY SORTED SELECTION TABLE
					if ((debug != null) && debug.getWillPrint())
					{
						debug.incLevel("Permutated table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("Selection table row");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("slc");
						for (int ii = 0; (ii < valids); ii++)
						{
							i = dpt[ii];
							debug.Trow();
							debug.Tprint("" + ii);
							debug.Tprint("" + i);
							debug.Tprint("" + tmpA[i]);
							debug.Tprint("" + tmpC[i]);
							debug.Tprint("" + tmpTC[i]);
							debug.Tprint("" + tmpD[i]);
							debug.Tprint("" + tmpCfault[i]);
							debug.Tprint(TextUtils.formatNumber(tmpM[i]));
							debug.Tprint("" + slc[ii]);
						}
						debug.Tstop();
						debug.decLevel();
					}
					
					// Copy the elements from tmp* to sel*
					int[] selA = new int[maxConfNo];
					int[] selC = new int[maxConfNo];
					
					for (n = 0; ((n < selA.length) && (n < tmpA.length) && (n < valids)); n++)
					{
						selA[n] = tmpA[dpt[n]];
						selC[n] = tmpC[dpt[n]];
					}
					
					//////////////////////////////
					// DISPLAY EACH SELECTED    //
					// FRAGMENT                 //
					//////////////////////////////
					
					if ((debug != null) && debug.getWillPrint())
					{
						debug.printHR();
						debug.printB("State:");
						frags.printOut(debug);
						frags.printInnerCoordinates(debug);
						debug.println("Max conf: " + maxConfNo);
						debug.println("Final candidates: " + confs);
						debug.println("Valid conformers: " + valids);
						debug.println("Conformer storage: " + tmpA.length);
						debug.println("Selected conformers: " + n);
						
						debug.printHR();
						debug.println("Check for optimization");
					}
					
					//////////////////////////////
					// CHECK OPTIMIZATION       //
					//////////////////////////////
					
					int norig = n;
					if (currentFuseStep == seq.cmds-1 && !doConfAnal) {
						if (n > 1)
							n = 1;
						if ((debug != null) && debug.getWillPrint())
							debug.printB("Set conformer count to 1.");
					}
					
					// -- noOptimize means that there is no item that requires optimization!
					boolean noOptimize = true;
					
					// Check non-optimized / non-ricted entries
					for (i = 0; (i < norig); i++)
					{
						if (store.getFinal(selA[i]).opt_required)
							noOptimize = false;
					}
					
					// Putative Dreiding
					double[] de = null;
					
					if (!noOptimize)
					{
						// These descriptors are filled and printed but do not feed the later
						// filtering, which builds its own table.
						FragmentAtomFuseStore.FinalDescriptorArray poda = new FragmentAtomFuseStore.FinalDescriptorArray(norig, selA, selC, null);
						poda.fillStereoOk(store, molf, currentFuseStepFrag, debug, settings);
						
						if ((debug != null) && debug.getWillPrint())
						{
							debug.printB("Opt. required!");
							debug.incLevel("Init final descriptors");
							poda.printout(debug);
							debug.decLevel();
						}
						
						double e0 = denergy[dpt[0]];
						int on = 0;
						
						boolean ready = false;
						int cp = 0; // Current position;
						
						// This is for the optimization visualisations
						CleanDebug.MolAppletRecorder optrec = null;
						if ((debug != null) && debug.getWillPrint())
							optrec = new CleanDebug.MolAppletRecorder("Optimization states", "Optimization states");
						
						//////////////////////////////
						// MAIN OPTIMIZE LOOP 	    //
						//////////////////////////////
						
						if ((debug != null) && debug.getWillPrint())
						{
						}
						// Return if cancelled
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						// Handle phantom atoms
						final StereoCriteriaList.PhantomAtomList pal = this.stereo.constructPhantomAtomList(currentFuseStepFrag.getAtomList());
						Fragment currentFuseStepFragWithPhantoms = new Fragment(pal
								.extendMol(currentFuseStepFrag.getFragMol().getOriginalMolCopy()), settings);
						
						double[][] coordsWithPhantoms = null;
						
						if ((debug != null) && debug.getWillPrint())
						{
							debug.println("Phantom atom list constructed");
							pal.printout(debug);
							
							currentFuseStepFragWithPhantoms.placeApplet("Frgament with phantoms");
							
							debug.println("Optimization loop for " + n);
						}
						
						// An entry stays -1 when its candidate was delayed or never reached; the
						// array has norig slots, and n can grow only up to norig.
						final int[] optsteps = new int[norig];
						final int[] edgeno = new int[norig];
						
						for (cp = 0; (cp < n); cp++)
						{
							optsteps[cp] = -1;
							if ((debug != null) && debug.getWillPrint())
								debug.println("Optimization for " + cp);
							final FragmentAtomFinalItem fin = store.getFinal(selA[cp]);
							// Parsed as (ring-atom step without the HOPLAYERFINAL bit) or
							// (selection not needing optimization); either condition keeps the
							// candidate unoptimized.
							if ((seq.OP_Flags[currentFuseStep] == FuseCommandSequence.OPF_RINGAF)
									&& ((seq.OP_Desc[currentFuseStep] & FuseCommandSequence.OPD_HOPLAYERFINAL) == 0)
									|| (!fin.isOptRequired(selC[cp])))
							{
								if ((debug != null) && debug.getWillPrint())
									debug.println(" Optimization delayed...");
							} else
							{
								ready = false;
								
								i = cp;
								
								// Set up metric tensor and coordinates
								if ((debug != null) && debug.getWillPrint())
									debug.printB("Optimize selection " + i);
								
								if ((debug != null) && debug.getWillPrint())
									debug.println("Get coordinates");
								store.getFinalMetric(fin);
								final double[][] c = store.getFinalCoordArray(fin, selC[i]);
								
								// Construct the coordinates
								if (coordsWithPhantoms == null)
									coordsWithPhantoms = pal.getExtendedCoordinates(c);
								else
									pal.fillExtendedCoordinates(c, coordsWithPhantoms);
													
								if ((debug != null) && debug.getWillPrint())
								{
									// Display coordinates
									currentFuseStepFrag.getFragMol().place3DApplet("Coordinates", c);
									currentFuseStepFragWithPhantoms.getFragMol().place3DApplet("With phantoms", coordsWithPhantoms);
								}
								
								// Call the optimizer
								int lastOptimizeSteps;
								{
									
									// Intermediate commands use the pre-optimization limit; the
									// last command uses the conformer-analysis or final limit
									// depending on doConfAnal; a set override replaces both.
									int limitToUse = CleanArgs.OPT_LIMITS_PREOPT;
									if (currentFuseStep ==  seq.cmds-1) {
										if (doConfAnal)
											limitToUse = CleanArgs.OPT_LIMITS_LASTOPTCA;
										else
											limitToUse = CleanArgs.OPT_LIMITS_LASTOPT;
									}										
									
									double optLimit = CleanArgs.OPT_LIMITS_VALUES[limitToUse];
									if (overrideOptimizationLimit) optLimit = this.overridenOptimizationLimit;
									
									// Quick coordinate separation of coinciding atoms
									for (int ii=1;ii<coordsWithPhantoms.length;ii++) {
										for (int jj=0;jj<ii;jj++) {
											if (V.vectLenSquare(coordsWithPhantoms[ii], coordsWithPhantoms[jj])<0.001) {
												coordsWithPhantoms[ii][0]+=0.1;
											}
										}
									}
										
									currentFuseStepFragWithPhantoms.optimizeDreiding(coordsWithPhantoms, optLimit);
									
									if ((debug != null) && debug.getWillPrint())
									{
										// Display coordinates
										currentFuseStepFragWithPhantoms.getFragMol().place3DApplet("After opt with phantoms", coordsWithPhantoms);
									}
									
									// Create the optimized coordinates, do not use old metric tensor
									final double[] newM = new double[] { 1, 1, 1 };
									double[][] newC = new double[c.length][3];
									
									U.copyToFirstItems(coordsWithPhantoms, newC);
														
									lastOptimizeSteps = 1;
									
									// Canceller check
									if ((canceller != null) && canceller.isCancelled())
									{
										lastResult = MAKECOORDS_CANCELLED;
										return MAKECOORDS_CANCELLED;
									}
									
									// Fallback check: a candidate fails on bad stereo or when an
									// unbonded pair has squared distance below 2 (1.0 for two
									// hydrogens), that is, closer than about 1.41 or 1.0. A
									// failure raises n so that the next selected candidate is
									// optimized too.
									if (norig > n)
									{
										if ((debug != null) && debug.getWillPrint())
											debug.incLevel("Stereo check");
										boolean str = (currentFuseStepFrag.checkStereo(newC, false, 0.1, debug) == 1);
										if ((debug != null) && debug.getWillPrint())
											debug.decLevel();
										if ((debug != null) && debug.getWillPrint())
											debug.println("Stereo OK:"+str);
																				
										// Check for ok geometry metrices
										boolean proxfailed = false;
										for (int j=0;j<molf.a;j++)
											for (int k=j+1;k<molf.a;k++) {
												if (molf.bonds[j][k] == -1)
												{
													double Me = V.dot(V.minus(newC[j], newC[k]));
													double mlimit = 2;
													if ((molf.anum[j] == 1) && (molf.anum[k] == 1))
														mlimit = 1.0;
													if (Me < mlimit) {
														proxfailed = true;
													}
												}
											}
										
										if ((debug != null) && debug.getWillPrint())
											debug.println("Proximity failed: "+proxfailed);
										
										if ((!str) || proxfailed)
											n++;
									}
									
									// Create final items, all merged!
									final FragmentAtomFinalItem newfin = new FragmentAtomFinalItem(fin.no, newC, newM);
									store.finals.add(newfin);
									
									SUMMARY_OPT++;
									
									// Set the new selections
									selA[i] = store.finals.size() - 1;
									// The new final entry holds exactly one coordinate set, so
									// selection 0 addresses it.
									selC[i] = 0;
									optsteps[i] = lastOptimizeSteps;
								}
							}
						}
						
						if (optrec != null)
							optrec.placeButtonApplet(debug);						
						
						//////////////////////////////
						// RE-BUILD FINAL STATE TBL //
						//////////////////////////////						
						
						// Put the ok entries again to pst
						if ((debug != null) && debug.getWillPrint())
							debug.printBC("Stereo backcheck");
						
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("Init final descriptors");
						
						// Built from the possibly grown n, so candidates added by the fallback are
						// filtered too.
						FragmentAtomFuseStore.FinalDescriptorArray da = new FragmentAtomFuseStore.FinalDescriptorArray(n, selA, selC, optsteps);
						if ((debug != null) && debug.getWillPrint())	
							da.printout(debug);
						
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("Stereo check");
						
						// Filtering order: stereo and energy are filled, proximity is filled on
						// the last command in strict mode, rows are sorted by stereo status,
						// stereo and proximity failures are clipped, NaN rows and duplicates are
						// removed, and the surviving selections replace n, selA, selC and the
						// energies.
						da.fillStereoOk(store, molf, currentFuseStepFrag, debug, settings);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						// Proximity checks during the last fuseStep
						if (!cparams.ACCEPT_STEREO_NOK && currentFuseStep == seq.cmds-1) {
							if ((debug != null) && debug.getWillPrint())
								debug.incLevel("Proximity check");
							da.fillProxOK(store, molf, debug);
							if ((debug != null) && debug.getWillPrint())
								debug.decLevel();
						}
						
						if ((debug != null) && debug.getWillPrint())
						{
							debug.incLevel("After stereo and proximity check");
							da.printout(debug);
							debug.decLevel();
						}
						
						// Sort again the da table by stereo
						da.SortByStereoOK();
						
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("After stereook sort");
						if ((debug != null) && debug.getWillPrint())
							da.printout(debug);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						// This will clip NOK entries
						da.ClipStereoNOK(cparams.ACCEPT_STEREO_NOK);
						if (!cparams.ACCEPT_STEREO_NOK && currentFuseStep == seq.cmds-1)
							da.ClipProxNOK();
						
						if ((debug != null) && debug.getWillPrint())
						{
							debug.incLevel("After clipping stereo (and proximity) NOK");
							da.printout(debug);
							debug.decLevel();
						}
						
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("Remove NANs");
						da.removeNANs(store, molf, debug);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("Remove duplicates");
						da.removeDuplicates(store, molf, debug, null, false, settings);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if ((debug != null) && debug.getWillPrint())
						{
							debug.incLevel("After removed duplicates");
							da.printout(debug);
							debug.decLevel();
						}
						
						// New n
						n = da.getn();
						selA = da.getSelA();
						selC = da.getSelC();
						de = da.getDreidingE();
												
						// The selection failed!!!
						if (n == 0)
						{
							if (CleanArgs.cltracer != null)
							{
								CleanArgs.cltracer.reportError(5, "Makecoords failed");
								CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
								debug = CleanArgs.getDebug();
							}
							lastResult = MAKECOORDS_FAILED;
							return MAKECOORDS_FAILED;
						}				
						
					} else
					{
						if ((debug != null) && debug.getWillPrint())
							debug.printBC("No optimization");
						if ((debug != null) && debug.getWillPrint())
							debug.println("Remove duplicateds");
						
						// Without optimization only duplicates are removed after stereo and energy
						// are filled; no stereo, proximity or NaN clipping is applied here.
						FragmentAtomFuseStore.FinalDescriptorArray da = new FragmentAtomFuseStore.FinalDescriptorArray(n, selA, selC, null);
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("Fill stereoOK and energy");
						da.fillStereoOk(store, molf, currentFuseStepFrag, debug, settings);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("Filled table");
						if ((debug != null) && debug.getWillPrint())
							da.printout(debug);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("Remove duplicates");
						da.removeDuplicates(store, molf, debug, null, true, settings);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						// Canceller check
						if ((canceller != null) && canceller.isCancelled())
						{
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if ((debug != null) && debug.getWillPrint())
							debug.incLevel("After remove");
						if ((debug != null) && debug.getWillPrint())
							da.printout(debug);
						if ((debug != null) && debug.getWillPrint())
							debug.decLevel();						
						if ((debug != null) && debug.getWillPrint())
							debug.println("New n: " + n);
						
						// New n
						n = da.getn();
						selA = da.getSelA();
						selC = da.getSelC();
						de = da.getDreidingE();
						
						// All entries failed!
						if (n == 0)
						{
							if (CleanArgs.cltracer != null)
							{
								CleanArgs.cltracer.reportError(5, "Makecoords failed");
								CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
								debug = CleanArgs.getDebug();
							}
							lastResult = MAKECOORDS_FAILED;
							return MAKECOORDS_FAILED;
						}						
						
					}
					
					// Do the merge!
					if ((debug != null) && debug.getWillPrint())
						debug.printHR();
					if ((debug != null) && debug.getWillPrint())
						debug.printB("Do merge");
					
					// The surviving selections become the conformers of the fragment store, and
					// updateFcmd then records this command; later steps read the merged state.
					store.mergeFinalAtoms(n, selA, selC, de, debug);
					frags.updateFcmd(currentFuseStep);
					
					if ((debug != null) && debug.getWillPrint())
					{
						frags.printOut(debug);
						frags.printInnerCoordinates(debug);
					}
					
					if (CleanArgs.cltracer != null)
					{
						CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
						debug = CleanArgs.getDebug();
					}
					
					if ((debug != null) && debug.getWillPrint())
						debug.println("Confs: <B>" + store.conformers + "</B>");
					if ((debug != null) && debug.getWillPrint())
						debug.println("Finals: <B>" + store.getFinalSize() + "</B>");
					if ((debug != null) && debug.getWillPrint())
						debug.println("Mergeds: <B>" + frags.confs[a1] + "</B>");
					switch (seq.OP_Flags[currentFuseStep])
					{
					case FuseCommandSequence.OPF_CHAINAF:
						if ((debug != null) && debug.getWillPrint())
							debug.println("<B>Chain</B>");
						break;
					case FuseCommandSequence.OPF_RINGAF:
						if ((debug != null) && debug.getWillPrint())
							debug.println("<B>Ring</B>");
						break;
					case FuseCommandSequence.OPF_RINGCAF:
						if ((debug != null) && debug.getWillPrint())
							debug.println("<B>Ring close</B>");
						break;
					case FuseCommandSequence.OPF_IRBBAF:
						if ((debug != null) && debug.getWillPrint())
							debug.println("<B>Interring BB</B>");
						break;
					case FuseCommandSequence.OPF_RINGSETCAF:
						if ((debug != null) && debug.getWillPrint())
							debug.println("<B>Ringset center</B>");
						break;
					}
					// The counters only feed the debug summary.
					if (SUMMARY_RICT != 0)
					{
						if ((debug != null) && debug.getWillPrint())
							debug.println("RICTs: " + SUMMARY_RICT);
					}
					if (SUMMARY_NEWD != 0)
					{
						if ((debug != null) && debug.getWillPrint())
							debug.println("NEWDs: " + SUMMARY_NEWD);
					}
					if (SUMMARY_OPT != 0)
					{
						if ((debug != null) && debug.getWillPrint())
							debug.println("OPTs: " + SUMMARY_OPT);
					}
					
					// Canceller check
					if ((canceller != null) && canceller.isCancelled())
					{
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
				}
				
				if (seq.OP_Type[currentFuseStep] == -3)
				{
					
					int f1 = seq.OP1_Ref[currentFuseStep];
					int f2 = seq.OP2_Ref[currentFuseStep];
					
					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("FUSE step " + currentFuseStep + " F " + f1 + " - F " + f2);
					if ((debug != null) && debug.getWillPrint())
						debug.println("NOT IMPLEMENTED.");
					if ((debug != null) && debug.getWillPrint())
					{
						frags.printInnerCoordinates(debug);
					}
					if ((debug != null) && debug.getWillPrint())
					{
						frags.printOut(debug);
					}
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();
				}
				
				// Labels the visualisation with the atom added in a fragment-atom step; other step
				// types pass null.
				String sel = null;
				if (seq.OP_Type[currentFuseStep] == -2)
					sel = "" + seq.OP1_Ref[currentFuseStep];
				
				if (CleanArgs.cltracer != null)
				{
					CleanArgs.cltracer.changeTaskID(Tracer.TIDS.MAKECOORDS_STEPDONE, currentFuseStep);
					CleanArgs.getDebug();
				}
				
				if ((CleanArgs.cltracer != null) && CleanArgs.cltracer.getVisualisationState() && (debug != null)
						&& (debug.getWillPrint())) // fusestep level visualisation
					frags.writeConformersApplet(sel, "State of fragment store after fuseStep <B>" + currentFuseStep + "</B>:");
				
				long timeNow = System.currentTimeMillis();
				if ((debug != null) && debug.getWillPrint())
					debug.println("Last step time: " + (timeNow - timeBeforeStep));
				
				if (pmon != null)
					pmon.set(currentFuseStep+1);
				
			}
		
		
		if ((debug != null) && debug.getWillPrint())
		{
			debug.printHR();
			debug.println("Fuse sequence processed");
			frags.printOut(debug);
			frags.printInnerCoordinates(debug);
		}
		
		// Retrieve the result
		// check bonds
		if (!cparams.ACCEPT_STEREO_NOK) {
			boolean blerror = false;
			for (int i=0;i<seq.mol.b;i++) {
				int a1 = seq.mol.bat[0][i];
				int a2 = seq.mol.bat[1][i];
				double desBLen = seq.mol.blen[i];
				double sqDist = V.dot(V.minus(frags.getCoordinate(0, a1),frags.getCoordinate(0, a2) ));
				if (sqDist>(desBLen*desBLen*4)) {
					System.err.println("Metrid (bond) mismatch: "+a1+" "+a2);
					if (CleanArgs.cltracer != null)
					{
						CleanArgs.cltracer.reportError(5, "Makecoords failed - bond length error");
					}
					lastResult = MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;
				}
			}
		}
		
		// The arrays come from the fragment store; mol.coord then receives conformer 0, so callers
		// reading the molecule see the first conformer.
		lastCoords = frags.getCoordArray();
		lastEnergy = frags.getEnergyArray();
		
		for (int i = 0; (i < mol.a); i++)
		{
			mol.coord[i][0] = frags.coords[0].getV(i, 0);
			mol.coord[i][1] = frags.coords[0].getV(i, 1);
			mol.coord[i][2] = frags.coords[0].getV(i, 2);
		}
		
		lastResult = MAKECOORDS_OK;
		return MAKECOORDS_OK;
	}
	
		
	/**
	 * Seeds the first pair in conformer 0: a1 at the origin and a2 on the +x axis at the bond
	 * length, or 1.5 when bonds gives a negative index. Both atoms get one conformer, dimension 3
	 * and a unit metric. Any other step type is rejected with UnsupportedOperationException.
	 */
	private void doAtomAtomFusingStep(FuseCommandSequence seq, FragmentStore frags, debugPrintout debug, int step) {
		if (seq.OP_Type[step]!=-1) throw new UnsupportedOperationException("Not an atom-atom fuse step");
		
		// Handle atom-atom fusing step
		int a1 = seq.OP1_Ref[step];
		int a2 = seq.OP2_Ref[step];
		int bond = seq.mol.bonds[a1][a2];
		double bondLength = 1.5;
		if (bond>=0) bondLength = seq.mol.blen[bond];
	  
		// Put down the confs and coordinates/metrics
		frags.confs[a1] = 1; frags.confs[a2] = 1;
		frags.dims[0][a1] = 3; frags.dims[0][a2] = 3;
		
		frags.updateFcmd(step);
		frags.coords[0].putV(a1, 0, 0.0); frags.coords[0].putV(a1, 1, 0.0); frags.coords[0].putV(a1, 2, 0.0);
		frags.coords[0].putV(a2, 0, bondLength); frags.coords[0].putV(a2, 1, 0.0); frags.coords[0].putV(a2, 2, 0.0);
		frags.setMetric(0,a1,0,1.0); frags.setMetric(0,a1,1,1.0); frags.setMetric(0,a1,2,1.0);
		frags.setMetric(0,a2,0,1.0); frags.setMetric(0,a2,1,1.0); frags.setMetric(0,a2,2,1.0);

	    if ((debug != null) && debug.getWillPrint()) {
	    	debug.incLevel("FUSE step "+step+" A "+ a1+" - A "+a2);
	    	debug.println("Bond number: "+bond);
	    	debug.println("Bond length: "+bondLength);
	    	debug.println("A "+ a1+" - A "+a2);
            frags.printOut(debug);
            frags.printInnerCoordinates(debug);
            debug.decLevel();
         }
	}

	/**
	 * makeCoords2 resets the flag only when it reaches makeCoords2_0, so after an empty or
	 * one-atom call it still holds the value from an earlier run.
	 */
	public boolean isMaxConfCountReached() {
		return this.maxConfCountReached;
	}

	
}
