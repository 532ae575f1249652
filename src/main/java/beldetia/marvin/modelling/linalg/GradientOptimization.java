/*
 * Minimizes a function of many variables that supplies its own value and gradient. It alternates
 * outer steps (conjugate gradient or steepest descent on the last two outer points) with inner
 * searches. Each inner search fits a Hessian in the subspace spanned by recent points and takes a
 * shifted Newton step whose shift is iterated as in rational function optimization. run() drives
 * the loop: it pulls variables, gradient and value from FunctionToMinimize, passes them to doStep,
 * and pushes the returned step back with setVariables until the run converges, is cancelled or
 * runs out of steps. doStep records each point in two HistoryStorage tables, combinedHistory for
 * the search and a two-point outerHistory for outer steps; these tables and the search flags are
 * the state shared between calls. setStepControl adapts a trust radius, stepRMSLimit, from whether
 * the last step lowered the value, and controlStepSize scales proposed steps to fit it.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

public class GradientOptimization {

	/**
	 * Evaluates to 1 + 1.118, about 2.118; increasedLimit multiplies and decreasedLimit divides
	 * the last step's RMS and largest component by it, so the trust radius changes by up to that
	 * factor per step.
	 */
	private final double gold = 1.0 + Math.sqrt(5.0) / 2.0;
	/**
	 * 0 is silent; 1 adds start and final messages, 2 a summary line per outer step, 3 one per
	 * step, and above 3 detailed tracing of every stage.
	 */
	private int verboseLevel = 0;
	private VerbosePrinter verbose = null;
	/**
	 * The steepest descent step is this factor times the negative gradient, added to the cleared
	 * step array.
	 */
	private double steepestDescentScaleFactor = 1.0;

	
	/*
	 * Algorithm selection flags.
	 *  The outer step is a conjugate gradient step if conjugateGradient is set, otherwise a steepest
	 *  descent step; no outer step is made when rationalFunctionOptimization or quasyNewtonBFGS is set.
	 */
	private boolean steepestDescent = true; 
	/**
	 * Chooses between conjugateGradientStep and steepestDescentStep for the outer step in doStep;
	 * it is true by default, so outer steps are conjugate gradient unless cleared with
	 * setConjugateGradient.
	 */
	private boolean conjugateGradient = true; 
	private boolean fullAutomaticAlgorithm = false;
	private boolean quasyNewtonBFGS = false;         
	private boolean rationalFunctionOptimization = false;   
	private boolean linearSearch = true;             
	private boolean multiDimensionalSearch = false;
	
	/**
	 * If set, the storage is reordered so that the point with the lowest function value
	 *  is always the current element of the storage.
	 */
	private boolean forcedMinimization = true;
	
	
	
	/**
	 *  Interface for function and functions property to minimize.
	 */
	private FunctionToMinimize function = null;

	/** 
	 * Limit of the cosine between the gradient and its projection onto the search subspace
	 *  below which a search with negative curvature may be finished.
	 */
	private double searchGradientCosLimit = 0.1;
	/**
	 * Used by finish() after a failed search: if the current gradient RMS is below this, the
	 * history is kept rather than reset to the best point.
	 */
	private double finishGradientRMSLimit = 1.0e-04;
	/**
	 * Hard stop: when the largest absolute gradient component is at or below this and no inner
	 * search is running, doStep declares convergence without checking the step criteria.
	 */
	private double stopAtGradientMax = 1.0e-08;
	
	
	/**
	 * Parameters for control of criteria for convergence.
	 */
	private double gradientRMSLimit = 1.0e-08;
	/**
	 * Ratio between max-component and RMS limits: converged() allows a largest gradient component
	 * of gradientRMSLimit times this, and controlStepSize allows a largest step component of
	 * stepRMSLimit times this. With the defaults 1e-8 and 4 the gradient max limit is 4e-8.
	 */
	private double maxLimitFactor = 4.0;              
	/**
	 * When positive, increasedLimit never raises stepRMSLimit above maxStepComponent /
	 * maxLimitFactor, so the per-component cap in controlStepSize stays at or below this value;
	 * zero leaves the growth uncapped.
	 */
	private double maxStepComponent = 0.0;  // No constraint    

	
	/**
	 *          RMS || MAX
	 *  ^                                            gradient       MaxLimit = RMS * maxLimitFactor
	 *  |                                               |
	 *  |                                            --------     
	 *  | 
	 *  +--------------------------------------------------- time
	 *                                           ========= step
	 *                                                step MaxLimit = gradient MaxLimit * stepLimitFactor               
	 *                                                    
	 */  
	private double stepLimitFactor = 3.0;  // Step convergence limit is stepLimitFactor times the gradient limit
	/**
	 * Adaptive trust radius for steps, rewritten by setStepControl after every step; the step
	 * convergence limit in converged() is a separate local value derived from gradientRMSLimit.
	 */
	private double stepRMSLimit = 0.1;     // Initial step RMS limit in step size control

	/**
	 * Passed to each OrthogonalBasis built for a history; a stored point whose difference from the
	 * front point the basis refuses is dropped from the storage.
	 */
	private double smallOverlapLimit = 1.0e-07;
	/**
	 * Tolerance for comparing function values: reOrderStorage, the best search point,
	 * setStepControl and finish() treat differences below it as no change.
	 */
	private double noEnergyDifference = 1.0e-10;
	/**
	 * Lower bound for shifted subspace Hessian eigenvalues in the search, and the margin added
	 * above a non-positive lowest eigenvalue when computing lambdaLimit.
	 */
	private double eigenValueLimit = 1.0e-4;


	/**
	 * Storage and storage organization properties.
	 */
	private int storageSizeLimit = 8;

	
	/**
	 * Step counters.
	 */
	private int numberOfSteps = 0;
	/**
	 * Counts inner search steps since the last outer step; doStep resets it to zero at every outer
	 * step, and run() keeps looping past maxNumberOfOuterSteps while it is nonzero.
	 */
	private int numberOfInnerSteps = 0;
	private int numberOfOuterSteps = 0;
	
	
	/**
	 * Limits of the main optimization cycle.
	 */
	private int maxNumberOfOuterSteps = 5000;
	private int maxNumberOfInnerSteps = 100;
	/**
	 * After more than this many failed searches since the last converged search (or since run()
	 * reset the counter), doStep returns a zero step, which ends run() unless the gradient already
	 * meets its limits.
	 */
	private int maxNumberOfSearchFails = 5;
	private int numberOfSearchFails = 0;
	/**
	 * Set only inside continueRun(); when true, run() skips resetting histories, counters and
	 * flags so the optimization resumes where it stopped.
	 */
	private boolean continueOptimization = false; 


	/**
	 * Current optimization point and the temporary (search result) point.
	 */
	private double[] gradient = null;
	/**
	 * Last point handed to doStep; finish() and printSummaryLine read gradient and fValue from
	 * here.
	 */
	private double[] variables = null;
	private double fValue = Double.POSITIVE_INFINITY;
	/**
	 * tmpVariables, tmpGradient and tmpValue hold either the best point of a failed search, which
	 * is then stored as the new outer point, or the point combined from the history when a search
	 * converges.
	 */
	private double[] tmpGradient = null;
	private double[] tmpVariables = null;
	private double tmpValue = Double.POSITIVE_INFINITY;
	/**
	 * Step array returned by doStep; doStep reuses it when the caller passes null, and run()
	 * passes it back each cycle.
	 */
	private double[] step = null;

	/**
	 * Histories - these history storages are refreshed in the step routine automatically.
	 */
	private HistoryStorage combinedHistory = null;
	/**
	 * Created with room for two points, so it holds the current and the previous outer point;
	 * conjugateGradientStep, setStepControl and the convergence test use their difference.
	 */
	private HistoryStorage outerHistory = null;

	
	/**
	 * Vectors and matrices for multidimensional search.
	 */
	private double[][] projectedSteps = null;
	/**
	 * Per stored point i, the components of x[i+1]-x[0] and g[i+1]-g[0] on the search subspace
	 * basis, rebuilt on every search step.
	 */
	private double[][] projectedGradientChanges = null;  
	/**
	 * Components of the front gradient on the basis, used both for the gradient cosine and as the
	 * right side of the shifted Newton equation.
	 */
	private double[] projectedGradient = null;
	
	
	
	/**
	 * Parameters of the state of the optimization
	 */
	private Storage bestSearchPoint = null;
	/**
	 * searchActive is true while inner search steps are being taken; doStep turns it on after each
	 * non-converged outer step, and multiDimensionalSearch turns it off when the search converges
	 * or fails.
	 */
	private boolean searchActive = false;
	private boolean searchFailed = false;
	private boolean searchConverged = false;
	/**
	 * Set when the subspace Hessian had a negative lowest eigenvalue in the last search step; it
	 * blocks outer convergence and adds a '!' to the summary line.
	 */
	private boolean negativeEigenvalue = false;
    private boolean doGDIIS = false;
    private boolean optimizationConverged = false;
	/**
	 * When false, converged() checks only the gradient limits and ignores the step size.
	 */
	private boolean useStepCriteria = true;

	
	
	/**
	 * Bundles one point; it holds references to the arrays it is given, so a Storage made by
	 * getStorageItem shares the rows of the history table and sees later writes into them.
	 */
	private class Storage {
		
		/**
		 * Constructor with initialization.
		 */
		Storage(double[] variables, double[] gradient, double fValue) {
			this.variables = variables;
			this.gradient = gradient;
			this.fValue = fValue;
		}
		
		double[] variables = null;
		double[] gradient = null;
		double fValue = Double.POSITIVE_INFINITY;
	}
	
	
	/**
	 * Kind of smart storage which stores the last n step results (with gradients)
	 *  in a single array but also define/builds a subspace spanning matrix in it
	 *  as well.  
	 */
	private class HistoryStorage {

		/**
		 * Number of actual elements in the storage. 
		 */
		private int storageSize = 0;
		/**
		 * Maximum number of elements we may store in the storage.
		 */
		private int storageSizeLimit = 0;

		/**
		 * Kept storage elements. (X values of function, Gradients of function, function values)
		 */
		double[][] xStorage = null;
		/**
		 * Row 0 is the newest point, or the lowest-valued one when forcedMinimization reorders the
		 * table; higher rows are older. The row arrays are allocated once and rotated between
		 * slots, and setStorage copies values into them.
		 */
		double[][] gStorage = null;
		double[] valStorage = null;

		/**
		 * Sub space spanner matrix - it is a simple orthogonal set of vectors spanning the 
		 *  k dimentional subspace covering the vector differences x_istore - x_0store
		 */
		private JLinAlg.OrthogonalBasis subspaceBasis = null;


		/**
		 * The basis holds at most storageLimit - 1 vectors because n points give n - 1 differences
		 * from the front point.
		 */
		public HistoryStorage(int storageLimit, int vectorLength) {
			this.xStorage = new double[storageLimit][vectorLength];
			this.gStorage = new double[storageLimit][vectorLength];
			this.valStorage = new double[storageLimit];
			this.subspaceBasis = new JLinAlg.OrthogonalBasis(storageLimit - 1);
			this.storageSizeLimit = storageLimit;
			this.storageSize = 0;
		}

		/**
		 * Only shrinks the storage: a size equal to or above the current one is ignored. Shrinking
		 * keeps the lowest rows, dropping the highest (oldest) ones, then rebuilds the basis,
		 * which may drop more.
		 */
		public void setStorageSize(int storageSize) {
			if (storageSize < this.storageSize) {
				this.storageSize = storageSize;
				rebuildBasis();
			}
		}

		public int getStorageSize() {
			return this.storageSize;
		}

		/**
		 * Rebuilds the basis from the differences of rows 1..n-1 to row 0, removing any row whose
		 * difference the basis rejects; the index steps back after a removal because the following
		 * rows shift down into slot i. With an empty storage the basis becomes null.
		 */
		public void rebuildBasis() {
			JLinAlg.OrthogonalBasis b = null;
			if (this.storageSize > 0) {
				b = new JLinAlg.OrthogonalBasis(this.storageSize, smallOverlapLimit);
				for (int i = 1; i < this.storageSize; i++) {
					if (!b.addVector(JLinAlg.vectSubtract(this.xStorage[i], this.xStorage[0]))) {
						removeFromStorage(this, i);
						i--;
					}
				}
			}
			this.subspaceBasis = b;
		}
	}


	/**
	 * Prints verbose output to standard error unless setVerbosePrinter replaces it.
	 */
	public GradientOptimization() {
		verbose = new VerbosePrinterImplementation();
	}
	public GradientOptimization(FunctionToMinimize function) {
		verbose = new VerbosePrinterImplementation();
		this.function = function;
	}
	
		
	/**
	 * Resumes a previous run without resetting the histories and counters, raising the outer step
	 * limit for this call and restoring it afterwards.
	 */
	public boolean continueRun() throws GradientOptimizationException {
		// Save original status 
		int origMaxNumberOfOuterSteps = maxNumberOfOuterSteps;
		// Raises the limit in whole multiples of the original (at least 1) until it exceeds the
		// steps already taken; for a limit of 5000 with 5000 outer steps done it becomes 10000.
		// With no outer steps yet, run() starts fresh.
		if (numberOfOuterSteps > 0) {
			maxNumberOfOuterSteps = Math.max(origMaxNumberOfOuterSteps, 1);
			while (maxNumberOfOuterSteps <= numberOfOuterSteps) {
				maxNumberOfOuterSteps += Math.max(origMaxNumberOfOuterSteps, 1);
			}
			if (verboseLevel > 0)	verbose.println("Continue optimization, change limit for number of outer steps to: " + maxNumberOfOuterSteps);
			continueOptimization = true;
		}
		
		// The limit and flag are restored only on a normal return; an exception from run() leaves
		// them as set above.
		boolean ok = run();
		maxNumberOfOuterSteps = origMaxNumberOfOuterSteps;
		continueOptimization = false;
		
		return ok;
	}

	
	/**
	 * Returns true only when doStep reports convergence; returns false on cancellation before an
	 * evaluation, on a NaN function value, or when the loop stops without convergence, and after a
	 * cancellation between searches returns the current convergence flag.
	 */
	public boolean run() throws GradientOptimizationException {
		
		if (verboseLevel > 3)	verbose.println("GradientOptimization.run()");
		
		// Storages and flags for searches
		if (continueOptimization == false) {
			if (verboseLevel > 3)	verbose.println("!continueOptimization");
			if (outerHistory != null)
				outerHistory.setStorageSize(0);
			if (combinedHistory != null)
				combinedHistory.setStorageSize(0);
			bestSearchPoint = null;
			searchActive = false;
			searchConverged = false;
			searchFailed = false;
	
			numberOfInnerSteps = 0;
			numberOfSteps = 0;
			numberOfOuterSteps = 0;
			numberOfSearchFails = 0;
			
			negativeEigenvalue = false;
	        doGDIIS = false;
	        optimizationConverged = false;
	        if (verboseLevel > 0)
				function.print("Method run()");
		}
		
		// Optimization process
		if (function == null) {
			throw new GradientOptimizationException("Function interface has not bee initialized");
		}
		boolean convergenceOK = false;
		boolean loop = true;
		do {	
			if (verboseLevel > 3)	verbose.println("do { ...");
			if (function.isCancelled())	{ // Cancelled by user 
				if (verboseLevel > 3)	verbose.println("function.isCancelled() ... ");
				return false;
			}
			
			// New function value and gradient
			if (verboseLevel > 3)	verbose.println("call getVariables()");
			// Each cycle reads the point, then the gradient, then the value from the function, in
			// that order, after the previous cycle's setVariables.
			variables = function.getVariables();
			
			if (verboseLevel > 3)	verbose.println("variables: " + U.sel(variables));
			if (verboseLevel > 3)	verbose.println("call getFunctionGradient()");
			gradient = function.getFunctionGradient();
			
			if (verboseLevel > 3)	{
				verbose.println("variables: " + U.sel(variables));
				verbose.println("gradient: " + U.sel(gradient));
			}
			if (verboseLevel > 3)	verbose.println("call getFunctionValue()");
			
			
			fValue = function.getFunctionValue();
			if (verboseLevel > 3) {
				verbose.println("variables: " + U.sel(variables));
				verbose.println("gradient:  " + U.sel(gradient));
				verbose.println("fValue:    " + fValue);
			}
			// A NaN value stops the run with false before doStep sees the point, so it is never
			// stored.
			if (Double.isNaN(fValue)) {
				if (verboseLevel	> 0) {
					verbose.println("fValue is NaN");
					function.print("fValue is NaN");
				}
				return false;
			}
			
			if (verboseLevel > 3) {
				System.err.println("Gradient RMS is: " + JLinAlg.VectRMS(gradient));
				function.print("Gradient RMS is: " + JLinAlg.VectRMS(gradient));
			}
			
			// Next step
			step = doStep(variables, gradient, fValue, step);

			// Convergence is the flag doStep set; when converged, no step is applied and the last
			// point stays in place.
			convergenceOK = isOptimizationConverged();
			// Get the variables ready for a next cycle
			if (!convergenceOK) {
				// The new point is variables plus step; the step already includes the shift to the
				// front point of combinedHistory, so after a reordering the move starts from the
				// best point rather than the current one.
				function.setVariables(JLinAlg.VectAdd(variables, step, variables));
			}
			
			// Abort point
			if (numberOfInnerSteps == 0 && function.isCancelled()) {
				if (verboseLevel > 0)	function.print("isOptimizationConverged(): " + isOptimizationConverged());
				return isOptimizationConverged();
			}

			// Loops while outer steps remain or an inner search is running, the point is not
			// converged, and the step is nonzero unless the gradient already meets the gradient
			// limits.
			loop = (numberOfOuterSteps < maxNumberOfOuterSteps || numberOfInnerSteps > 0) && !convergenceOK && (JLinAlg.VectRMS(step) != 0.0 || gradientConverged(gradient));
			// After two outer steps, an outer history reduced to a single point (its second point
			// rejected as too close) also ends the loop.
			if (numberOfOuterSteps > 2)	{
				loop = loop && (outerHistory.storageSize > 1);
			}
		} while (loop);
		
		// At verbose level 1 only this final summary line is printed; levels above 1 print one per
		// outer step inside doStep.
		if (verboseLevel == 1)	printSummaryLine();
		
		if (verboseLevel > 0) {
			verbose.println("Converged: " + convergenceOK);
			function.print("Converged: " + convergenceOK);
		}	

		return convergenceOK;
	}

	
	/**
	 * Convenience form that lets doStep use and return its own step array.
	 */
	public double[] doStep(double[] variables, double[] gradient, double functionValue) {
		return doStep(variables, gradient, functionValue, null);
	}
	
	
	/**
	 * Records one evaluated point and returns the displacement to apply to the given variables.
	 * While a search is active the step comes from multiDimensionalSearch on combinedHistory;
	 * otherwise the point goes into outerHistory and an outer conjugate gradient or steepest
	 * descent step is made, after which a new search is switched on unless converged. The step is
	 * computed from the front point of combinedHistory, so xStorage[0] - variables is added to
	 * make it relative to the given variables.
	 */
	public double[] doStep(double[] variables, double[] gradient, double functionValue, double[] step) {
		
		// A null step reuses this.step, allocating it on the first call; a caller's array replaces
		// this.step so later calls and printSummaryLine see it.
		if (step == null) {
			if (this.step == null)
				this.step = new double[variables.length];
			step = this.step;
		}
		if (this.step != step)
			this.step = step;
		
		// Two things:
		// 1. Initializing storages
		// 2. Collects the current parameter set in the history storage and controls the optimization by it
		
		JLinAlg.VectClear(step);
		
		// Histories are created once, on the first call, sized by the current storageSizeLimit and
		// the first point's length; later changes to the limit or to the number of variables do
		// not resize them.
		if (combinedHistory == null) {
			int len = variables.length;
			combinedHistory = new HistoryStorage(storageSizeLimit, len);
			outerHistory = new HistoryStorage(2, len);
		}
		
		if (!store(combinedHistory, variables, gradient, functionValue))
			return step;

		
		// The hard gradient stop applies only between searches; it empties both histories, so a
		// continued run builds its history afresh.
		if (JLinAlg.VectMaxComponent(gradient, true) <= stopAtGradientMax && (numberOfInnerSteps == 0)) {
			optimizationConverged = true;
			searchActive = false;
			resetStorage();
			JLinAlg.VectClear(step);
			if (verboseLevel > 3)
				function.print();
			if (verboseLevel > 1)
				System.err.println("Convergence because gradient reached hard gradient limit: " + stopAtGradientMax);
			if (verboseLevel > 1)
				printSummaryLine();
			return step;
		}
		
		// Reset here and set again by multiDimensionalSearch, so it reflects only the current
		// search step.
		negativeEigenvalue = false;

		// If store dropped enough near-duplicate points to leave a single point, no subspace
		// remains, so the search ends and an outer step follows.
		if (combinedHistory.storageSize < 2 && searchActive) {	
			if (verboseLevel > 3) {
				verbose.println("Subspace collapsed...");
				numericSecondDerivatives();
				if (function != null)	function.print();
			}
			searchActive = false;
		}
		
		// Kept for finish(), setStepControl and printSummaryLine.
		this.gradient = gradient;
		this.variables = variables;
		this.fValue = functionValue;
		searchFailed = false;
		searchConverged = false;

		
		if (searchActive) {
			// Continue search
			if (searchActive && verboseLevel > 3)	printSummaryLine();  
			multiDimensionalSearch(combinedHistory);
			if (searchActive && verboseLevel > 3)	printSummaryLine();
			// A search fails if multiDimensionalSearch says so, if it has used
			// maxNumberOfInnerSteps inner steps while still active, or if it produced a zero step
			// without converging.
			numberOfInnerSteps++;

			// Detect if search has failed or it really should be finished as well
			searchFailed = searchFailed || searchActive && numberOfInnerSteps >= maxNumberOfInnerSteps || 
							!searchConverged && (JLinAlg.VectRMS(step) == 0.0);
			// 
			if (searchFailed) {
				// Search has failed
				numberOfSearchFails++;
				// Too many failures: return the zero step and leave the search flags as they are.
				if (numberOfSearchFails > this.maxNumberOfSearchFails) {
					// Search has failed too many times zero step
					JLinAlg.VectClear(step);
					return step;
				}

				// Search has failed - use the best point and finish search
				if (verboseLevel > 3)	verbose.println("Search failed, use best point.");
				// The search ends at its best point: the tmp fields carry it into outerHistory
				// below, and the step is zeroed so the next point comes from the outer step.
				searchActive = false;
				tmpVariables = bestSearchPoint.variables;
				tmpGradient = bestSearchPoint.gradient;
				JLinAlg.VectClear(step);
				tmpValue = bestSearchPoint.fValue;
				
				// finish() is true when the gradient is already small and the current value is not
				// above the front of combinedHistory; then the history is kept, otherwise both
				// histories restart from the best point alone.
				if (!finish()) {
					// Not in the final stage: restart the storages from the best point
					if (verboseLevel > 3)	verbose.println("Search failed, not in final stage, reset storage.");
					resetStorage();
					store(combinedHistory, tmpVariables, tmpGradient, tmpValue);

				} 
				
			} else if (searchConverged) {
				// A converged search clears the failure count.
				numberOfSearchFails = 0;
			}
		}
		
		
		// Collects current parameter set in the outerHistory storage - it control optimization by these
		//  set of parameters.
		if (!searchActive) {
			

			boolean storeOK = false;
			// After a failed search the outer history receives the best search point instead of
			// the point just evaluated.
			if (searchFailed) {
				storeOK = store(outerHistory, tmpVariables, tmpGradient, tmpValue);
			} else {
				storeOK = store(outerHistory, variables, gradient, functionValue);
			}
			if (!storeOK)
				return step;
			
			//
			// Here we are using the outer decision path
			//
			if (!rationalFunctionOptimization && !quasyNewtonBFGS) {
				// Steepest descent or conjugate gradient (default)
				if (conjugateGradient) {
					// The front of the outer history is the new outer point, so the step is built
					// from its gradient; with only one outer point the conjugate gradient step
					// reduces to steepest descent.
					conjugateGradientStep(outerHistory, step);
				} else {
					// Steepest descent 
					steepestDescentStep(outerHistory.gStorage[0], step);
					controlStepSize(step);
				}
			} 
		}

		
		// Step is taken relative to the current storage point, not to the given variables
		JLinAlg.VectAdd(JLinAlg.vectSubtract(combinedHistory.xStorage[0], variables), step, step);

		
		// Counts every call that reaches this point, inner and outer alike; setStepControl then
		// uses this step's outcome to resize stepRMSLimit for the next step.
		numberOfSteps++;
		// Adjust step size limit according to the current step progress
		setStepControl();

		if (verboseLevel > 2 && numberOfSteps > 0 && !searchFailed && !searchConverged)
			printSummaryLine();

		if (!searchActive) {
			// An outer step is counted whenever the call ends outside a search, including the call
			// that ends a failed search.
			numberOfOuterSteps++;
			
			// The optimization should have at least 2 steps to decide about termination
			if (outerHistory.storageSize > 1) {
				// Convergence needs two outer points, because the step criterion uses the distance
				// between them; a failed search or a negative eigenvalue in this call also blocks
				// it.
				optimizationConverged = converged(gradient, JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]))
						&& (!searchFailed) && !negativeEigenvalue;
				if (verboseLevel > 3)	verbose.println("Convergence: " + converged(gradient, JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1])) + " " + searchFailed);
			} 

			if (verboseLevel > 1)
				printSummaryLine();

			numberOfInnerSteps = 0;
			// Every outer step that has not converged starts a new inner search on the next call.
			searchActive = !optimizationConverged;

		}
		
		// Keeps this.step and the returned array holding the same values when they have become
		// different arrays.
		if (this.step != step)  // may not happen
			JLinAlg.VectCopy(step, this.step);
		
		return step;
	}

	
	/**
	 * Takes one inner step in the subspace spanned by the differences between the stored points
	 * and the front point. It fits a subspace Hessian from the stored step and gradient
	 * differences, shrinks the history and retries if that Hessian is too asymmetric or, with more
	 * than two points, not positive. It then solves a Newton equation shifted by lambda, iterated
	 * to self-consistency, writes the result into this.step scaled by controlStepSize, and sets
	 * searchConverged, searchFailed and searchActive for doStep.
	 */
	private void multiDimensionalSearch(HistoryStorage hS) {
		
		doGDIIS = false;
		double lambdaLimit = 0.0;

		// The best point is first taken from row 0; on the very first step of a run it is taken
		// from row 1.
		if (bestSearchPoint == null)
			bestSearchPoint = getStorageItem(hS, 0);
		if (numberOfSteps == 0)
			bestSearchPoint = getStorageItem(hS, 1);
		
		// With forced minimization the best point moves only when the front value is below the
		// best plus the tolerance; the stored value is the minimum of the two, so it never rises.
		if (!forcedMinimization || (hS.valStorage[0] < (bestSearchPoint.fValue + noEnergyDifference))) {
			// Set new best only if new energy point is lower
			Storage s = getStorageItem(hS, 0);
			s.fValue = Math.min(bestSearchPoint.fValue, s.fValue);
			bestSearchPoint = s;
		

		} else {
			// The current point is not better than the best point of the search
			if (numberOfInnerSteps > 13 &&
					stepRMSLimit < 1e-6 * JLinAlg.VectRMS(bestSearchPoint.gradient)) {
				// After 13 inner steps without improvement, a trust radius below a millionth of
				// the best point's gradient RMS leaves the search unable to move, so it fails.
				searchConverged = false;
				searchFailed = true;
				if (verboseLevel > 3)	verbose.println(" Too small step limit, search failed.");
				return;
			}
		}


		//
		// Recalculate projected gradient and step changes onto this storage 
		//
		int nStoredSteps = hS.storageSize - 1;
		// One row per stored point after the front: with n points there are n - 1 differences,
		// each reduced to its components on the basis.
		projectedSteps = new double[nStoredSteps][]; 
		projectedGradientChanges = new double[nStoredSteps][];
		for (int i = 0; i < nStoredSteps; i++) {
			projectedSteps[i] = hS.subspaceBasis.getComponents(
					JLinAlg.vectSubtract(hS.xStorage[i+1], hS.xStorage[0]), projectedSteps[i]);
			projectedGradientChanges[i] = hS.subspaceBasis.getComponents(
					JLinAlg.vectSubtract(hS.gStorage[i+1], hS.gStorage[0]), projectedGradientChanges[i]);
		}

		// Normalize projected steps by the length of the first projected step
		double sScale = 1.0 / Math.sqrt(JLinAlg.VLength(projectedSteps[0]));
		// Steps and gradient changes are scaled by one common factor; the Hessian below uses their
		// product matrix once and the inverse step matrix twice, so the factor cancels in the
		// Hessian.
		for (int i = 0; i < nStoredSteps; i++) {
			JLinAlg.VectScale(projectedSteps[i], sScale, projectedSteps[i]);
			JLinAlg.VectScale(projectedGradientChanges[i], sScale, projectedGradientChanges[i]);
		}
		
		// Just a measure of agreement between current gradient and projected current gradient
		//  i.e. between current gradient and the gradient resides in the current search vector subspace
		projectedGradient = hS.subspaceBasis.getComponents(hS.gStorage[0], null);
		// gCos is the length of the gradient's projection on the subspace over its full length;
		// for an orthonormal basis it lies between 0 and 1, and values near 1 mean the gradient
		// lies in the searched subspace.
		double pLen = Math.sqrt(JLinAlg.VDot(projectedGradient, projectedGradient));
		double gLen = Math.sqrt(JLinAlg.VDot(hS.gStorage[0], hS.gStorage[0]));
		double gCos = pLen / gLen;

		if (verboseLevel > 3)	verbose.println("multidimensionalSearch gradient cosine:" + gCos);

		
		//
		// Convergence test II.
		//
		
		if (verboseLevel > 3)	verbose.println("Curviture check: " + hS.valStorage[0] + " best: " + bestSearchPoint.fValue);

		if (fValue == bestSearchPoint.fValue || !forcedMinimization) {
			searchConverged = true;  // current point is the best point of the search
		}
		//
		// End of Convergence test II.
		//
		
		// Dimension reduced arrays per elements, or used as inner products   
		JLinAlg.Matrix dGtdX = new JLinAlg.Matrix(nStoredSteps, nStoredSteps);
		// Element (i, j) is the dot product of the i-th gradient change with the j-th step, both
		// in subspace components.
		for (int i = 0; i < nStoredSteps; i++) {
			for (int j = 0; j < nStoredSteps; j++) {
				dGtdX.setElement(i, j, JLinAlg.VDot(projectedGradientChanges[i], projectedSteps[j]));
			}
		}
		
		// Subspace Hessian approximation from the projected step and gradient changes
		JLinAlg.Matrix dXt = new JLinAlg.Matrix(projectedSteps);  

		// The Hessian estimate puts the inverse of the step matrix on both sides of dGtdX, so the
		// projected steps must be linearly independent.
		JLinAlg.Matrix dXti = dXt.getInverse();

		JLinAlg.Matrix dGtdXdXi = JLinAlg.mMtMultiply(dGtdX, dXti);
		
		JLinAlg.Matrix subSpaceHessian = JLinAlg.mMMultiply(dXti, dGtdXdXi);
		
		// Check symmetry
		subSpaceHessian.diagonalize(0.0, java.lang.Double.MIN_VALUE);
		
		if (verboseLevel > 3) {
			verbose.println("Check Hessian symmetry:");
		}
		// For a symmetric matrix the left and right eigenvectors coincide, so their overlap is 1;
		// an overlap below 0.98 for any pair marks the fitted Hessian as too asymmetric to use.
		for (int i = 0; i < subSpaceHessian.nRank; i++) {
			double o = JLinAlg.VDot(subSpaceHessian.aLEV, i, subSpaceHessian.aREV, i);
			if (verboseLevel > 3)	verbose.print(" " + o);
			if (o < 0.98) {
				// With more than two points the highest row is dropped and the search step is
				// recomputed in the smaller subspace; with two points nothing is left to drop and
				// the search fails.
				if (hS.storageSize > 2) {
					if (verboseLevel > 3)	verbose.println(" Too large assymetric deviation, reduce storage.");
					hS.setStorageSize(hS.storageSize - 1);
					multiDimensionalSearch(hS);
					return;
				} else {
					searchConverged = false;
					searchFailed = true;
					if (verboseLevel > 3)	verbose.println(" Too large assymetric deviation, search failed.");
					return;
				}
			}
		}
		if (verboseLevel > 3)	verbose.println();

		if (verboseLevel > 3)	ErrPrint.errPrint("EigenValues:", subSpaceHessian.aEVa.aVec);
		
		// Element 0 of the eigenvalue vector is taken as the lowest eigenvalue.
		double lowestEigenValue = subSpaceHessian.aEVa.getElement(0, 0);
		if (lowestEigenValue <= 0.0) {
			if (verboseLevel > 3)	verbose.println(" Negative eigenvalue...");
			// Non-positive curvature is first handled by shrinking the subspace, as for asymmetry;
			// only a one-dimensional subspace keeps it and is shifted instead.
			if (hS.storageSize > 2) {
				if (verboseLevel > 3)	verbose.println(" Too low eigenvalue, reduce storage.");
				hS.setStorageSize(hS.storageSize - 1);
				multiDimensionalSearch(hS);
				return;
			}
			// lambdaLimit lifts the lowest eigenvalue to eigenValueLimit: for a lowest eigenvalue
			// of -0.5 and the default limit 1e-4 it is 0.5001, and shifting by it turns -0.5 into
			// 1e-4.
			lambdaLimit = Math.max(-lowestEigenValue + eigenValueLimit, lambdaLimit);
		}
		// A zero eigenvalue is shifted like a negative one but does not count as negative.
		negativeEigenvalue = (lowestEigenValue < 0.0);
		
		
		//
		// Convergence test I.
		//
		searchConverged = searchConverged && (!negativeEigenvalue || gCos <= searchGradientCosLimit);
		// End of Convergence test I.
		//
		
		if (doGDIIS) {
	        
			//
	        // Put together GDIIS or GDIIS like step
	        //
	        double[][] dG = new double[hS.storageSize - 1][];
	        double[] spVec = new double[dG.length];

	        // The gradient differences to the front point and their dot products with the front
	        // gradient form the normal equations of a least-squares fit of the front gradient by
	        // those differences.
	        for (int i = 1; i < hS.storageSize; i++) {
	            dG[i - 1] = JLinAlg.vectSubtract(hS.gStorage[i], hS.gStorage[0]);
	            spVec[i - 1] = JLinAlg.VDot(dG[i - 1], hS.gStorage[0]);
	        }

	        BitSet mType = new BitSet();
	        mType.set(2);
	        mType.set(1);
	        JLinAlg.Matrix o = new JLinAlg.Matrix(spVec.length, spVec.length, mType);
	        for (int i = 0; i < spVec.length; i++) {
	            for (int j = i; j < spVec.length; j++) {
	                o.setElement(i, j, JLinAlg.VDot(dG[i], dG[j]));
	            }
	        }
	        double[] c0 = JLinAlg.mVMultiply(o.getInverse(), spVec);
	        double[] c = new double[hS.storageSize];
	        c[0] = 1.0;

	        // c[0] = 1 + sum of c0 and c[i] = -c0[i-1], so the coefficients sum to 1 and the
	        // combined gradient equals the front gradient minus its fitted part.
	        for (int i = 1; i < c.length; i++) {
	            c[i] = - c0[i - 1];
	            c[0] += c0[i - 1];
	        }

	        if (verboseLevel > 3)	ErrPrint.errPrint("GDIIS coefficients:", c);
	        tmpGradient = JLinAlg.VLinComb(c, hS.gStorage, null);
	        tmpVariables = JLinAlg.VLinComb(c, hS.xStorage, null);
	        tmpValue = hS.valStorage[0];
	   
	        step = JLinAlg.VectAdd(JLinAlg.vectSubtract(tmpVariables, hS.xStorage[0]), step);
	        controlStepSize(step);
	        
	        // This branch skips the shifted Newton iteration and leaves searchActive on until the
	        // search converges or fails.
	        searchActive = !searchConverged && !searchFailed; 
			return;
		}
		
		
		/*
		 * Iterative RFO minimization to solve equations in subspace.
		 */
		double[] originalEigenValues = JLinAlg.VectCopy(subSpaceHessian.aEVa.aVec);
		boolean lambdaConverged = false;

		// lambda starts at the squared gradient length, or at lambdaLimit if that is larger.
		double lambda = Math.max(gLen * gLen, lambdaLimit);
		double oldLambda = lambda;
		double[] projectedStep = null;
		int cycRFO = 0;
		double[] tmpStep = new double[step.length];
		boolean badCurviture = (originalEigenValues[0] <= 0.0);
		// Iterates lambda, at most 100 times, until it changes by less than 10% of its previous
		// value. For a one-dimensional subspace with eigenvalue 2 and projected gradient 1,
		// starting at lambda 1: the shifted eigenvalue 3 gives step 1/3 and lambda 0.333 (67%
		// change); then 2.333 gives 0.429 (29%); then 2.429 gives 0.412 (4%), which converges.
		while (!lambdaConverged && cycRFO < 100) {
			cycRFO++;
			// Every eigenvalue is shifted by lambda and floored at eigenValueLimit, so the shifted
			// Hessian is positive definite and the negated step below points downhill.
			for (int i = 0; i < originalEigenValues.length; i++) {
				subSpaceHessian.aEVa.aVec[i] = originalEigenValues[i] + lambda;
				subSpaceHessian.aEVa.aVec[i] = Math.max(subSpaceHessian.aEVa.aVec[i], eigenValueLimit);
			}

			if (verboseLevel > 3) {
				ErrPrint.errPrint("EigenValues:", subSpaceHessian.aEVa.aVec);
				
				for (int i = 0; i < subSpaceHessian.nRank; i++) {
					double o = JLinAlg.VDot(subSpaceHessian.aLEV, i, subSpaceHessian.aREV, i);
					verbose.print(" " + debugPrintout.formatNumber(5, 2, o));
				}
				verbose.println();
			}

			// Solves the shifted Newton equation in the subspace, after the eigenvalues were
			// overwritten with their shifted values.
			projectedStep = JLinAlg.mVMultiply(subSpaceHessian.getInverse(), projectedGradient);

			oldLambda = lambda;

			// lambdaLimit is nonzero only when the subspace Hessian had to be shifted to positive definite
			lambda = JLinAlg.VDot(projectedStep, projectedGradient) + lambdaLimit;
			
			// For a non-positive starting curvature, or after 13 cycles, the new lambda is
			// averaged with the old one to damp oscillation.
			if (badCurviture || cycRFO > 13)
				lambda = (lambda + oldLambda) / 2.0;
			
			// If lambda falls below the limit, the limit is raised by twice |lambda| and lambda
			// restarts there; for lambda 0.2 under a limit of 0.5 the limit becomes 0.9.
			if (lambda < lambdaLimit) {
				lambdaLimit = lambdaLimit + 2.0 * Math.abs(lambda);
				lambda = lambdaLimit;
			}
		
			lambdaConverged = (Math.abs(lambda - oldLambda) / oldLambda < 0.1);

			if (verboseLevel > 3)	verbose.println("Lambda: " + cycRFO + " " + oldLambda + " " + lambda + " " + lambdaLimit + " " + lambdaConverged);

			// Maps the subspace step back to full coordinates as a combination of the basis
			// vectors, reusing tmpStep.
			tmpStep = JLinAlg.VLinComb(projectedStep, hS.subspaceBasis.getBasis(), tmpStep);
		}
		// The step is the negated mapped Newton step; since doStep cleared step, this leaves
		// exactly -tmpStep.
		step = JLinAlg.VectScaleAndAdd(step, -1.0, tmpStep, step);

		//
		// Put together GDIIS like step in case of  searchConverged
		//
		if (searchConverged) {
		
			// On convergence the subspace step is re-expressed as coefficients on the original
			// difference vectors, turning it into weights on the stored points.
			double[] stepDiffCoefficients = hS.subspaceBasis.getComponentsOnOriginalVectors(projectedStep, null);
			double[] gDIISCoefficients = new double[hS.storageSize];
			gDIISCoefficients[0] = 1.0;
			if (verboseLevel > 3)	ErrPrint.errPrint("Step coefficients on subspace-spanning original vectors:", stepDiffCoefficients);
			// Weight 0 is 1 plus the sum of the coefficients and weight i is minus coefficient
			// i-1, so the weights sum to 1 and the combined point equals the front point plus the
			// unscaled search step.
			for (int i = 1; i < gDIISCoefficients.length; i++) {
				gDIISCoefficients[0] = gDIISCoefficients[0] + stepDiffCoefficients[i - 1];
				gDIISCoefficients[i] = - stepDiffCoefficients[i - 1];
			}
			if (verboseLevel > 3)	ErrPrint.errPrint("MDS (GDIIS-like) coefficients:", gDIISCoefficients);
			tmpGradient = JLinAlg.VLinComb(gDIISCoefficients, hS.gStorage, null);
			tmpVariables = JLinAlg.VLinComb(gDIISCoefficients, hS.xStorage, null);
			tmpValue = hS.valStorage[0];			
	
			// Throws an unchecked RuntimeException if the eigenvalue vector length disagrees with
			// the rank the matrix reports.
			if (subSpaceHessian.aEVa.aVec.length != subSpaceHessian.nRank) {
				throw new RuntimeException("Rank mismatch");
			}
		}

		// Called while searchActive is still true, so the step is always scaled to at most 0.99 of
		// its size as well as fitted to the trust radius.
		controlStepSize(step);
		
		searchActive = !searchConverged && !searchFailed;
	}

	
	/**
	 * Adds minus steepestDescentScaleFactor times the gradient to step, so on a cleared array it
	 * yields the scaled negative gradient.
	 */
	private void steepestDescentStep(double[] gradient, double[] step) {
		if (verboseLevel > 3)	verbose.println("Do SD step...");
		JLinAlg.VectScaleAndAdd(step, - steepestDescentScaleFactor, gradient, step);
	}
	
	
	/**
	 * Outer step from the two-point outer history: the steepest descent step plus gamma times the
	 * last outer displacement x0 - x1, then fitted to the trust radius.
	 */
	private void conjugateGradientStep(HistoryStorage hS, double[] step) {
		steepestDescentStep(hS.gStorage[0], step);
		if (hS.storageSize > 1 && !doGDIIS) {
			// gamma = (g0 - g1) . g0 / (g1 . g1), the Polak–Ribière ratio, capped at 2 but not
			// floored; for g1 = (1, 0) and g0 = (0.5, 0), gamma = (-0.5 * 0.5) / 1 = -0.25, which
			// reverses the added displacement.
			double gamma = JLinAlg.VDot(JLinAlg.vectSubtract(hS.gStorage[0], hS.gStorage[1]), hS.gStorage[0]) / JLinAlg.VDot(hS.gStorage[1], hS.gStorage[1]);
			gamma = Math.min(2.0, gamma);
			JLinAlg.VectScaleAndAdd(step, gamma, JLinAlg.vectSubtract(hS.xStorage[0], hS.xStorage[1]), step);
			if (verboseLevel > 3)	verbose.println("CG gamma is: " + gamma);
		} else {
			if (verboseLevel > 3)	verbose.println("Do SD step in CG...");
			// Steepest descent step was done at the beginning of the routine.
			// Nothing to do here. 
		}
		controlStepSize(step);
	}

	
	/**
	 * Scales the step down uniformly so its RMS is at most stepRMSLimit and its largest absolute
	 * component at most stepRMSLimit * maxLimitFactor, returning true if it scaled. With limit 0.1
	 * and factor 4, a step with RMS 0.2 and largest component 0.5 gives factors 0.5 and 0.8, so it
	 * is scaled by 0.5.
	 */
	private boolean controlStepSize(double[] step) {
		
		double scRMS = 1.0;
		double sizeRMS = JLinAlg.VectRMS(step);
		if (sizeRMS > stepRMSLimit) {
			scRMS = stepRMSLimit / sizeRMS;
		}
		double stepMax = JLinAlg.VectMaxComponent(step.length, step, 0, true);
		
		double scMax = 1.0;
		if (stepMax > stepRMSLimit * maxLimitFactor) {
			scMax = stepRMSLimit * maxLimitFactor
					/ stepMax;
		}
		double sc = Math.min(scRMS, scMax);
		// During a search the factor is cut by a further 1%, so an inner step is scaled even when
		// it is within the limits.
		if (searchActive)
			sc = sc * 0.99;

		if (sc < 1.0) {
			if (verboseLevel > 3)	verbose.println("Scaling step by: " + sc);
			JLinAlg.VectScale(step.length, step, 0, sc, step, 0);
			return true;	
		}
		return false;
	}
	
	
	/**
	 * Returns a new trust radius not below the current one unless the maxStepComponent cap
	 * applies: the larger of the RMS and largest-component ratios of the last step, each times
	 * gold and over its limit, times stepRMSLimit. With limit 0.1 and a last step of RMS 0.1 and
	 * largest component 0.4, both ratios are 2.118, giving 0.2118.
	 */
	private double increasedLimit(double[] step) {
		double sRMS = Math.sqrt(JLinAlg.VDot(step, step) / step.length) * gold;
		double sMax = JLinAlg.VectMaxComponent(step.length, step, 0, true) * gold;
		double sMaxLimit = stepRMSLimit * maxLimitFactor;
		double scMax = Math.max(sRMS / stepRMSLimit, sMax / sMaxLimit);
		sMaxLimit = Math.max(1.0, scMax) * stepRMSLimit; 
		if (getMaxStepComponent() > 0.0 && getMaxLimitFactor() > 0.0) {
			sMaxLimit = Math.min(sMaxLimit, getMaxStepComponent() / getMaxLimitFactor());
		}
		return sMaxLimit;
	}
	
	
	/**
	 * Returns a trust radius no larger than the current one: the smaller of the two ratios, each
	 * divided by gold, times stepRMSLimit. With limit 0.1 and a last step of RMS 0.1 and largest
	 * component 0.4, both ratios are 0.472, giving 0.0472.
	 */
	private double decreasedLimit(double[] step) {
		double sRMS = Math.sqrt(JLinAlg.VDot(step, step) / step.length) / gold;
		double sMax = JLinAlg.VectMaxComponent(step.length, step, 0, true) / gold;
		double sMaxLimit = stepRMSLimit * maxLimitFactor;
		double scMin = Math.min(sRMS / stepRMSLimit, sMax / sMaxLimit);
		
		return Math.min(1.0, scMin) * stepRMSLimit;
	}
	
	
	/**
	 * This function adjusts the internal step control parameters.
	 */
	private void setStepControl() {
		if (verboseLevel > 3)	verbose.println("setStepControl called.");
		
		// A NaN current value counts as a worse point and always shrinks the radius.
		boolean valFail = Double.isNaN(fValue);
		// Inside a search the last move is between rows 0 and 1 of combinedHistory; the radius
		// grows if the current value is at or below row 0 (the best stored point under forced
		// minimization), shrinks if above it by more than the tolerance, and otherwise stays.
		if (searchActive && numberOfInnerSteps > 0) {

			double[] step = JLinAlg.vectSubtract(combinedHistory.xStorage[0], combinedHistory.xStorage[1]);

			if (!valFail && fValue <= combinedHistory.valStorage[0]) {
				// We have improvement, increase the step size limit

				stepRMSLimit = increasedLimit(step);

				if (verboseLevel > 3)	verbose.println("Increase step limit to: " + stepRMSLimit);

			} else if (valFail || fValue > combinedHistory.valStorage[0] + noEnergyDifference) {
				stepRMSLimit = decreasedLimit(step);

				if (verboseLevel > 3)	verbose.println("Decrease step limit to: " + stepRMSLimit);

			}

		} else if (!searchActive && outerHistory.storageSize > 1) {	

			
			double[] step = JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]);
			// Between searches the two outer points are compared; equal values leave the radius
			// unchanged.
			if (!valFail && outerHistory.valStorage[0] < outerHistory.valStorage[1]) {	
				// We have improvement, increase the step size limit

				stepRMSLimit = increasedLimit(step);
				if (verboseLevel > 3)	verbose.println("Increase step limit to: " + stepRMSLimit);

			} else if (valFail || outerHistory.valStorage[0] > outerHistory.valStorage[1]) {
				// We have a negative response, set smaller step size limit
				//  Using either the smaller rms or maximum component

				stepRMSLimit = decreasedLimit(step);
				if (verboseLevel > 3)	verbose.println("Decrease step limit to: " + stepRMSLimit);
			}
		}


	}
	
	
	/**
	 * Full convergence test: gradient RMS and maximum against gradientRMSLimit and that times
	 * maxLimitFactor, and unless step criteria are off, step RMS and maximum against
	 * stepLimitFactor and maxLimitFactor multiples of it. With the defaults 1e-8, 3 and 4 the
	 * limits are 1e-8, 4e-8, 3e-8 and 1.2e-7.
	 */
	public boolean converged(double[] gradient, double[] step) {
		double gRMS = JLinAlg.VectRMS(gradient);
		double gMax = JLinAlg.VectMaxComponent(gradient, true);
		double sRMS = JLinAlg.VectRMS(step);
		double sMax = JLinAlg.VectMaxComponent(step, true);
		
		double gradientMaxLimit = gradientRMSLimit * maxLimitFactor;
		
		// This local stepRMSLimit shadows the trust-radius field of the same name; the step
		// criteria scale with the gradient limit, not with the trust radius.
		double stepRMSLimit = gradientRMSLimit * stepLimitFactor;
		double stepMaxLimit = stepRMSLimit * maxLimitFactor;
		
		boolean gRMSConverged = (gRMS <= gradientRMSLimit);
		boolean gMaxConverged = (gMax <= gradientMaxLimit);
		boolean sRMSConverged = (sRMS <= stepRMSLimit);
		boolean sMaxConverged = (sMax <= stepMaxLimit);
		
		return gRMSConverged && gMaxConverged &&
				(!isUseStepCriteria() || (sRMSConverged && sMaxConverged));
	}

		
	/**
	 * Gradient-only part of converged(); run() uses it to keep looping on a zero step when the
	 * gradient already meets its limits.
	 */
	public boolean gradientConverged(double[] gradient) {

		double gRMS = JLinAlg.VectRMS(gradient);
		double gMax = JLinAlg.VectMaxComponent(gradient, true);
		double gradientMaxLimit = gradientRMSLimit * maxLimitFactor;

		boolean gRMSConverged = (gRMS <= gradientRMSLimit);
		boolean gMaxConverged = (gMax <= gradientMaxLimit);

		return gRMSConverged && gMaxConverged;
	}

	
	/**
	 * Decides after a failed search whether to keep the history: true when the current gradient
	 * RMS is below finishGradientRMSLimit, combinedHistory has at least two points, and the
	 * current value is below row 0 plus the tolerance.
	 */
	public boolean finish() {
		double gRMS = JLinAlg.VectRMS(gradient);
		return gRMS < finishGradientRMSLimit && combinedHistory.storageSize > 1 && 
			fValue < combinedHistory.valStorage[0] + noEnergyDifference;
	}

	
	/**
	 * Prints one status line: outer, inner and total step counts, history size, gradient and step
	 * RMS and maximum, the value, and between searches a '+' or '-' for each convergence criterion
	 * and for overall convergence.
	 */
	public void printSummaryLine() {
		if (this.step == null)
			return;
		
		double gRMS = JLinAlg.VectRMS(gradient);
		double gMax = JLinAlg.VectMaxComponent(gradient, true);
		double sRMS = 0.0;
		double sMax = 0.0;
		// Between searches the reported step is the last outer displacement; during a search it is
		// the pending step.
		if (!searchActive && outerHistory.storageSize >= 2) {

			double[] step = JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]);
			sRMS = JLinAlg.VectRMS(step);
			sMax = JLinAlg.VectMaxComponent(step, true);
		} else {
			sRMS = JLinAlg.VectRMS(this.step);
			sMax = JLinAlg.VectMaxComponent(this.step, true);
		}
		
		double gradientMaxLimit = gradientRMSLimit * maxLimitFactor;

		double stepRMSLimit = gradientRMSLimit * stepLimitFactor;
		double stepMaxLimit = stepRMSLimit * maxLimitFactor;

		boolean gRMSConverged = (gRMS <= gradientRMSLimit);
		boolean gMaxConverged = (gMax <= gradientMaxLimit);
		boolean sRMSConverged = (sRMS <= stepRMSLimit);
		boolean sMaxConverged = (sMax <= stepMaxLimit);

		
		String line = "";
		line = line + TextUtils.formatNumber(numberOfOuterSteps, 5);
		// The inner count is printed negated when no search is running and the last one did not
		// converge, except before the first step.
		if (searchActive || searchConverged || numberOfSteps == 0)
			line = line + TextUtils.formatNumber(numberOfInnerSteps, 5);
		else
			line = line + TextUtils.formatNumber(-numberOfInnerSteps, 5);

		line = line + TextUtils.formatNumber(numberOfSteps, 5);
		line = line + TextUtils.formatNumber(combinedHistory.storageSize, 3);
		line = line + debugPrintout.formatNumber(12, 9, gRMS);
		line = line + debugPrintout.formatNumber(12, 9, gMax);
		line = line + debugPrintout.formatNumber(12, 9, sRMS);
		line = line + debugPrintout.formatNumber(12, 9, sMax);
		line = line + debugPrintout.formatNumber(14, 9, fValue) + " ";

		if (!searchActive) {
			line = line + booleanChr(gRMSConverged);
			line = line + booleanChr(gMaxConverged);
			line = line + booleanChr(sRMSConverged);
			line = line + booleanChr(sMaxConverged);
			
			line = line + booleanChr(isOptimizationConverged());
		}
		// Marks a negative subspace eigenvalue in the last search step.
		if (negativeEigenvalue)	line = line + "!";
		
		verbose.println(line);
	}

	
	private String booleanChr(boolean c) {
		if (c)	return "+";
		return "-";
	}
	
	
	/**
	 * Inserts a point at row 0 and rebuilds the subspace basis; a full table first drops its
	 * highest row. The new basis gets capacity equal to the size before insertion, which is the
	 * number of differences in the grown table. Rows whose difference from the front is rejected
	 * are removed. Any exception from addToStorage is printed and the method still returns true.
	 */
	private boolean store(HistoryStorage hS, double[] variables, double[] gradient, 
			double functionValue) {
		// The basis is cleared first and replaced only at the end, so it never describes rows that
		// have since moved.
		hS.subspaceBasis = null;
		JLinAlg.OrthogonalBasis b = null;
		if (hS.storageSize > 0)
			b = new JLinAlg.OrthogonalBasis(hS.storageSize, smallOverlapLimit);
		
		try {
			addToStorage(hS, 0, new Storage(variables, gradient, functionValue));
		} catch (GradientOptimizationException ex) {
			ex.printStackTrace();
		}
		
		// Reordering happens before the basis is built so that differences are taken from the best
		// point.
		if (forcedMinimization)	
			reOrderStorage(hS);
		
		// With a single stored point this loop does not run, so the null basis made for an empty
		// table is never used.
		for (int i = 1; i < hS.storageSize; i++) {
			// if vector is very close to the other
			if (!b.addVector(JLinAlg.vectSubtract(hS.xStorage[i], hS.xStorage[0]))) {
				removeFromStorage(hS, i);
				i--;
			}
		}
		hS.subspaceBasis = b;
		return true;
	}
		
	
	/**
	 * Reorders storage elements according to the functional values so that the best point will
	 *  always be the current element of the storage.
	 */
	private void reOrderStorage(HistoryStorage hS) {
		
		// Rotates the lowest-valued row to the front only if it beats row 0 by more than
		// noEnergyDifference, keeping the others in order; for values [5, 3, 4] the result is [3,
		// 5, 4].
		if (hS.storageSize < 2)
			return;

		//
		// Check if we have better point in the history stored including current point as well.
		//
		int iBest = JLinAlg.VectMinIndex(hS.storageSize, hS.valStorage, 0, false);	
		if (iBest > 0 && hS.valStorage[0]  > hS.valStorage[iBest] + noEnergyDifference) {
			// Move the lowest energy point to the front
			int iFrom = iBest;
			int iTo = 0;
			// The row arrays themselves are moved, not copied, so the table keeps each of its
			// arrays.
			double[] sX = hS.xStorage[iFrom];
			double[] sG = hS.gStorage[iFrom];
			double sV = hS.valStorage[iFrom];
			// Replace
			for (int i = iFrom; i > iTo; i--) {
				hS.xStorage[i] = hS.xStorage[i-1];
				hS.gStorage[i] = hS.gStorage[i-1];
				hS.valStorage[i] = hS.valStorage[i-1];
			}
			hS.xStorage[iTo] = sX;
			hS.gStorage[iTo] = sG;
			hS.valStorage[iTo] = sV;
		}
	}
		
	
	/**
	 * Empties both histories; the row arrays stay allocated for reuse.
	 */
	private void resetStorage() {
		combinedHistory.setStorageSize(0);
		outerHistory.setStorageSize(0);
	}
	
	
	/**
	 * Copies a point's values into the existing row arrays at index i, an occupied row or the
	 * first free one; writing the first free row grows storageSize. An index past the limit or one
	 * that leaves a gap throws.
	 */
	private void setStorage(HistoryStorage hS, int i, Storage s) throws GradientOptimizationException {
		if (i > hS.storageSizeLimit - 1)
			throw new GradientOptimizationException("Storage overflow error in setStorage");
		if (i > hS.storageSize)
			throw new GradientOptimizationException("Storage continuity error in setStorage");
		
		// Copying keeps the caller's arrays out of the table, so later changes to them do not
		// alter the history.
		for (int j = 0; j < s.variables.length; j++) {
			hS.xStorage[i][j] = s.variables[j];
			hS.gStorage[i][j] = s.gradient[j];
		}
		hS.valStorage[i] = s.fValue;

		if (i == hS.storageSize)
			hS.storageSize++;

	}
	
	
	/**
	 * Opens row i by shifting rows i and above up by one and writes the point there; i must not
	 * exceed storageSize or the limit minus 1.
	 */
	private void addToStorage(HistoryStorage hS, int i, Storage s) throws GradientOptimizationException {
		if (i > hS.storageSizeLimit - 1)
			throw new GradientOptimizationException("Storage overflow error in setStorage");
		if (i > hS.storageSize)
			throw new GradientOptimizationException("Storage continuity error in setStorage");
		
		// When full, the highest row is dropped, which is the oldest point unless reordering moved
		// it.
		if (hS.storageSize == hS.storageSizeLimit) {
			removeFromStorage(hS, hS.storageSize - 1);
		}
		double[] xSave = null; 
		double[] gSave = null;
		/*
		 * Move up the items above
		 */

		if (hS.storageSize > 0) {
			/*
			 * Hold last item
			 */
			xSave = hS.xStorage[hS.storageSize];
			// The spare row arrays just above the used rows are held so that, after the shift,
			// they can be placed at row i and filled, keeping each array in exactly one slot.
			gSave = hS.gStorage[hS.storageSize];
		}
		for (int j = hS.storageSize; j >= (i + 1); j--) {
			/*
			 * Move to upper position
			 */
			hS.xStorage[j] = hS.xStorage[j-1];
			hS.gStorage[j] = hS.gStorage[j-1];
			hS.valStorage[j] = hS.valStorage[j-1];
			
		}
		/*
		 * Move last item to new position and set elements
		 */ 
		if (hS.storageSize > 0) {
			hS.xStorage[i] = xSave;
			hS.gStorage[i] = gSave;
		}
		
		// storageSize is raised before setStorage so that i lies inside the used range and
		// setStorage does not count the row again.
		hS.storageSize++;
		setStorage(hS, i, s);
	}
	
	/**
	 * Wraps row i without copying; see Storage.
	 */
	private Storage getStorageItem(HistoryStorage hS, int i) {
		return new Storage(hS.xStorage[i], hS.gStorage[i], hS.valStorage[i]);
	}
	
	
	/**
	 * Removes row i by shifting later rows down and parking its arrays in the last used slot
	 * before shrinking, so no row array is lost.
	 */
	private void removeFromStorage(HistoryStorage hS, int i) {
		
		double[] xSave = hS.xStorage[i];
		double[] gSave = hS.gStorage[i];
		
		for (int j = i; j < hS.storageSize - 1; j++) {
			hS.xStorage[j] = hS.xStorage[j+1];
			hS.gStorage[j] = hS.gStorage[j+1];
			hS.valStorage[j] = hS.valStorage[j+1];
		}
		// The parked arrays become the spare slot that addToStorage reuses.
		hS.xStorage[hS.storageSize - 1] = xSave;
		hS.gStorage[hS.storageSize - 1] = gSave;
		hS.storageSize--;
	}
	
	
	/**
	 * Estimates the Hessian by central differences of the gradient: row i is (g(x + dX e_i) - g(x
	 * - dX e_i)) / (2 dX) with dX = 1e-6. It moves the function's variables through setVariables
	 * while doing so.
	 */
	public double[][] numericSecondDerivatives() {
		if (function == null)	return null;

		double[][] h = new double[function.getVariables().length][function.getVariables().length];
		double dX = 1.0e-06;
		double[] g0 = new double[function.getVariables().length];
		double[] dG = new double[function.getVariables().length];
		double[] x = JLinAlg.VectCopy(function.getVariables());
		for (int i = 0; i < h.length; i++) {
			x[i] = x[i] + dX;
			function.setVariables(x);
			// g0 is a fresh zero array, so this copies the forward gradient into dG.
			JLinAlg.vectSubtract(function.getFunctionGradient(), g0, dG);
			x[i] = x[i] - 2.0 * dX;
			function.setVariables(x);
			JLinAlg.vectSubtract(dG, function.getFunctionGradient(), dG);
			dG = JLinAlg.VectScale(dG, 0.5, dG);
			
			for (int j = 0; j < x.length; j++) {
				h[i][j] = dG[j] / dX;
			}
			
			// Restores x[i] so the next column starts from the original point.
			x[i] = x[i] + dX;
		}
		
		if (verboseLevel > 3) {
			JLinAlg.Matrix hM = new JLinAlg.Matrix(h);  	
			hM.Print("Numeric Hessian: ");
		}
		
		return h;
	}
	
	
	public double getGradientRMSLimit() {
		return gradientRMSLimit;
	}
	
	public void setGradientRMSLimit(double gradientRMSLimit) {
		this.gradientRMSLimit = gradientRMSLimit;
	}
	
	public double getMaxLimitFactor() {
		return maxLimitFactor;
	}
	
	public void setMaxLimitFactor(double maxLimitFactor) {
		this.maxLimitFactor = maxLimitFactor;
	}
	
	public double getStepLimitFactor() {
		return stepLimitFactor;
	}
	
	public void setStepLimitFactor(double stepLimitFactor) {
		this.stepLimitFactor = stepLimitFactor;
	}

	public int getStorageSizeLimit() {
		return storageSizeLimit;
	}
	
	public void setStorageSizeLimit(int storageSizeLimit) {
		// At least 2, so a search subspace has at least one dimension; it only matters if set
		// before the first doStep call, which creates the histories once.
		storageSizeLimit = Math.max(storageSizeLimit, 2);
		this.storageSizeLimit = storageSizeLimit;
	}

		
	
	/**
	 * Returns the number of all (inner+outer) optimization steps done so far.
	 */
	public int getNumberOfSteps() {
		return numberOfSteps;
	}
	

	/**
	 * Returns the number of outer optimization steps done.
	 */
	public int getNumberOfOuterSteps() {
		return numberOfOuterSteps;
	}
	
	public boolean isForcedMinimization() {
		return forcedMinimization;
	}

	
	public boolean isConjugateGradient() {
		return conjugateGradient;
	}

	
	public boolean isFullAutomaticAlgorithm() {
		return fullAutomaticAlgorithm;
	}

	
	public boolean isLinearSearch() {
		return linearSearch;
	}

	
	public boolean isMultiDimensionalSearch() {
		return multiDimensionalSearch;
	}

	
	public boolean isQuasyNewtonBFGS() {
		return quasyNewtonBFGS;
	}

	
	public boolean isRationalFunctionOptimization() {
		return rationalFunctionOptimization;
	}

	
	public boolean isSteepestDescent() {
		return steepestDescent;
	}

	
	public void setConjugateGradient(boolean conjugateGradient) {
		this.conjugateGradient = conjugateGradient;
	}
	

	public void setFullAutomaticAlgorithm(boolean fullAutomaticAlgorithm) {
		this.fullAutomaticAlgorithm = fullAutomaticAlgorithm;
	}
	
	
	public void setLinearSearch(boolean linearSearch) {
		this.linearSearch = linearSearch;
	}
	
	
	public void setMultiDimensionalSearch(boolean multiDimensionalSearch) {
		this.multiDimensionalSearch = multiDimensionalSearch;
	}

	
	public void setForcedMinimization(boolean forcedMinimization) {
		this.forcedMinimization = forcedMinimization;
	}
	
	
	private int getStorageSize(HistoryStorage hS) {
		return hS.storageSize;
	}
	
	
	public int getStorageSize() {
		return getStorageSize(combinedHistory);
	}

	
	public int getVerboseLevel() {
		return verboseLevel;
	}
	
	
	public void setVerboseLevel(int verboseLevel) {
		this.verboseLevel = verboseLevel;
	}
	
	
	public void setVerbosePrinter(VerbosePrinter v) {
		verbose = v;
	}
	
	
	public boolean isVerbosePrinterNotNull() {
		return verbose != null;
	}
	
	
	public boolean isOptimizationConverged() {
		return optimizationConverged;
	}
	
	
	public int getMaxNumberOfInnerSteps() {
		return maxNumberOfInnerSteps;
	}
	
	
	public int getMaxNumberOfOuterSteps() {
		return maxNumberOfOuterSteps;
	}
	
	
	public double getEigenValueLimit() {
		return eigenValueLimit;
	}
	
	
	public double getFinishGradientRMSLimit() {
		return finishGradientRMSLimit;
	}
	
	
	public int getNumberOfInnerSteps() {
		return numberOfInnerSteps;
	}
	
	
	public double getSearchGradientCosLimit() {
		return searchGradientCosLimit;
	}
	
	
	private boolean isSearchActive() {
		return searchActive;
	}
	
	
	public boolean isSearchConverged() {
		return searchConverged;
	}
	
	
	public boolean isSearchFailed() {
		return searchFailed;
	}
	
	
	public void setEigenValueLimit(double eigenValueLimit) {
		this.eigenValueLimit = eigenValueLimit;
	}
	
	
	public void setFinishGradientRMSLimit(double finishGradientRMSLimit) {
		this.finishGradientRMSLimit = finishGradientRMSLimit;
	}
	
	
	public void setMaxNumberOfInnerSteps(int maxNumberOfInnerSteps) {
		this.maxNumberOfInnerSteps = maxNumberOfInnerSteps;
	}
	
	
	public void setMaxNumberOfOuterSteps(int maxNumberOfOuterSteps) {
		this.maxNumberOfOuterSteps = maxNumberOfOuterSteps;
	}
	
	
	public void setSearchGradientCosLimit(double searchGradientCosLimit) {
		this.searchGradientCosLimit = searchGradientCosLimit;
	}

	
	public void setSmallOverlapLimit(double smallOverlapLimit) {
		this.smallOverlapLimit = smallOverlapLimit;
	}

	
	public double getNoEnergyDifference() {
		return noEnergyDifference;
	}
	
	
	public double getStopAtGradientMax() {
		return stopAtGradientMax;
	}
	
	
	public void setStopAtGradientMax(double stopAtGradientMax) {
		this.stopAtGradientMax = stopAtGradientMax;
	}

	
	public void setNoEnergyDifference(double noEnergyDifference) {
		this.noEnergyDifference = noEnergyDifference;
	}

	
	/**
	 * Adapts this class's VerbosePrinter to the modelling debug printer; calls are dropped when no
	 * base printer was given, and println variants forward to the base printer's print, with an
	 * empty string for a bare println.
	 */
	public static class VerbosePrinterAdapter implements VerbosePrinter {
		
		private beldetia.marvin.modelling.debug.VerbosePrinter mvp = null;

		
		public VerbosePrinterAdapter(beldetia.marvin.modelling.debug.VerbosePrinter baseprinter) {
			mvp = baseprinter;
		}
		
		
		@Override
		public void print(String s) {
			if (mvp == null)
				return;
			mvp.print(s);
		}

		
		@Override
		public void print(int i) {
			if (mvp == null)
				return;
			mvp.print("" + i);
		}

		
		@Override
		public void print(double d) {
			if (mvp == null)
				return;
			mvp.print("" + d);
			
		}

		
		@Override
		public void print(boolean b) {
			if (mvp == null)
				return;
			mvp.print("" + b);
			
		}

		
		@Override
		public void println() {
			if (mvp == null)
				return;
			mvp.print("");
			
		}

		
		@Override
		public void println(String s) {
			if (mvp == null)
				return;
			mvp.print(s);
		}

		
		@Override
		public void println(int i) {
			if (mvp == null)
				return;
			mvp.print("" + i);
		}

		
		@Override
		public void println(double d) {
			if (mvp == null)
				return;
			mvp.print("" + d);

		}

		
		@Override
		public void println(boolean b) {
			if (mvp == null)
				return;
			mvp.print("" + b);
		}
	}
	
	
	/**
	 * Writes every call to System.err.
	 */
	public static class VerbosePrinterImplementation implements VerbosePrinter {

		
		@Override
		public void print(String s) {
			System.err.print(s);
		}

		
		@Override
		public void print(int i) {
			System.err.print(i);
		}

		
		@Override
		public void print(double d) {
			System.err.print(d);
			
		}

		
		@Override
		public void print(boolean b) {
			System.err.print(b);
			
		}

		
		@Override
		public void println() {
			System.err.println();
			
		}

		
		@Override
		public void println(String s) {
			System.err.println(s);
			
		}

		
		@Override
		public void println(int i) {
			System.err.println(i);
			
		}

		
		@Override
		public void println(double d) {
			System.err.println(d);
		}

		
		@Override
		public void println(boolean b) {
			System.err.println(b);

		}
		
	}
	
	public FunctionToMinimize getFunction() {
		return function;
	}
	
	
	/**
	 * The update kinds are distinct bits (1, 2 and 4), so they can be combined in one int.
	 */
	public static class HessianUpdater {
		
		public final static int SR1_UPDATE = 1;
		public final static int BFGS_UPDATE = 1 << 1;
		public final static int UNCONDITIONAL_BFGS_UPDATE = 1 << 2;
		
		private int updateMethod = 0;

		
		public HessianUpdater(int updateMethod) {
			this.updateMethod = updateMethod;
		}

		
		public JLinAlg.Matrix update(JLinAlg.Matrix initialHessian, double[] x, double[] y, 
				JLinAlg.Matrix updatedHessian) {
			return null;
		}
	}

	
	public double getMaxStepComponent() {
		return maxStepComponent;
	}


	
	/**
	 * Negative values are clamped to 0, which disables the cap in increasedLimit.
	 */
	public void setMaxStepComponent(double maxStepComponent) {
		this.maxStepComponent = Math.max(0.0, maxStepComponent);
	}

	
	public boolean isUseStepCriteria() {
		return useStepCriteria;
	}


	public void setUseStepCriteria(boolean useStepCriteria) {
		this.useStepCriteria = useStepCriteria;
	}
	
	
	/**
	 * Contract used by run(): getVariables, getFunctionGradient and getFunctionValue describe the
	 * current point, setVariables moves it, isCancelled is polled before each evaluation and
	 * between searches, and print receives progress messages at positive verbose levels. A NaN
	 * from getFunctionValue stops the run.
	 */
	public static interface FunctionToMinimize {
		public boolean isCancelled();

		public double[] getVariables();
		
		public double getFunctionValue();
		
		public double[] getFunctionGradient();
		
		public boolean setVariables(double[] variables);
		
		public void print();
		
		public void print(String message);
	} 
	
	
	public static interface VerbosePrinter {
		public void print(String s);
		public void print(int i);
		public void print(double d);
		public void print(boolean b);
		public void println();
		public void println(String s);
		public void println(int i);
		public void println(double d);
		public void println(boolean b);
	}

	
	/**
	 * An inner, non-static class, so each instance is tied to an optimizer instance.
	 */
	public class GradientOptimizationException extends Exception {
		
		private static final long serialVersionUID = -8973876294111029202L;

		public GradientOptimizationException() {
			super();
		}
		
		
		public GradientOptimizationException(String message) {
			super(message);
		}
	}


}
