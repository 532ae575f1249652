package beldetia.marvin.modelling.util;

import beldetia.marvin.util.MProgressMonitor;

/**
 * Progress monitor helper tools.
 *
 */
public class ProgressTools  {

	/**
	 * Splits ProgressMonitor into subjobs. Root ProgressMonitor will receive forwards set
	 * method calls only if all subjobs on their way are called.
	 *
	 * Note that if subjobs are finished, then root terminates last. Close method in fork must be
	 * called BEFORE finishing root ProgressMonitor. Otherwise initial allocation will hppen which
	 * was mentioned in allocPart point.
	 *
	 * @param root root ProgressMonitor which we wanna to divide into forks.
	 * @param weights weights. Sum of weights must not 0. Count of weight number must equal to forks number.
	 * @param initialPart From init to set method call first allocPart*init_max value is sent forward, and complete max value
	 * 		 is divided into allocPart*init_max and (1-allocPart)*init_max and second part
	 * will be allocated for later job. If allocPart is omitted to 0.5
	 * @return array of ProgressMonitors which connects root progress monitor to a child.
	 * count of the array equals to weights array length.
	 *
	 * NOTE experimental
	 */
	public static ProgressMonitor[] forkPM(ProgressMonitor root, final double[] weights, final double[] initialPart) {

		// weights[i] / min is not read after this loop; the root below receives the caller's
		// weights array itself.
		final double[] w_norm = new double[weights.length];
		double min = weights[0];
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] < min) {
				min = weights[i];
			}
		}
		if (min == 0d) {
			min = 1;
		}
		for (int i = 0; i < weights.length; i++) {
			w_norm[i] = weights[i] / min;
		}

		final ForkProgressMonitorRoot froot = new ForkProgressMonitorRoot(root, w_norm.length, weights, initialPart);

		// Each fork copies ibuf.v into selfIndex when it is created, so it keeps its own index. A
		// plain loop counter could not be read inside the anonymous class, because it is not
		// effectively final.
		class IntegerBuffer { public int v; }

		final IntegerBuffer ibuf = new IntegerBuffer();

		ProgressMonitor[] ret = new ProgressMonitor[froot.forks];

		for (ibuf.v = 0; ibuf.v < ret.length; ibuf.v++) {
			ret[ibuf.v] = new ProgressMonitor() {
				int selfIndex = ibuf.v;
				public void init(int max) {
					froot.initCallback(selfIndex, max);
				}
				public void set(int v) {
					froot.setCallback(selfIndex, v);
				}
				public void close() {
					froot.closeCallback(selfIndex);
				}
			};
		}

		return ret;

	}



	/**
	 * Encapsulates ProgressMonitors. Resetable progreessmonitors results data itemwise (i.e. if called with init/ 0....max then init/0
	 * will call pm after first init, and others will be omitted); and sets are sent forward some ony max is sent forward. Most expensive
	 * case is that if a big task is done using resetable progressmonitor divided to subtasks (e.g in atom by atom job) where small job
	 * has no more subtasks, then encapsulation may cause deadlock.
	 *
	 * Another option is that if more subjobs are started through same encapsulator then it may very easily result marshooting/maxovering but for that
	 * case still no deadlock will occur.
	 *
	 * To indicate progression in incrementing grade, use forjPM.
	 *
	 * @param pm resettable ProgressMonitor to encapsulate.
	 * @return encapsulated ProgressMonitor.
	 */
	public static ProgressMonitor encapsulateResetablePM(ProgressMonitor pm) {
		// A single fork with weight 1 and part 0.5. The first init claims half of the root range,
		// and each later init takes half of what remains. Repeated init/set cycles therefore keep
		// moving the root forward and never reset it.
		return ProgressTools.forkPM( pm, new double[] {1}, new double[] {0.5})[0];
	}


	/**
	 * Implements MProgressMonitor-related ProgressMonitor interface to work for MProgressMonitors. Need a canceller instance as MProgressMonitor
	 * does not have aborting by callback.
	 */
	public static class MProgressMonitorHolder implements ProgressMonitor {
		private MProgressMonitor pmon;
		private String initString;
		private int initvalue;
		private boolean inited = false;
		private int lastSetValue;
		private Canceller canceller;
		private boolean printDebugs = false;

		public MProgressMonitorHolder(MProgressMonitor pmon, String initString, Canceller c) {
			this.pmon = pmon;
			this.initString = initString;
			this.canceller = c;
		}

		public void printDebugs() {
			printDebugs = true;
		}

		public void close() {
			// Closing jumps to the init maximum; before init it does nothing.
			if (inited) {
				set(initvalue);
			}
		}

		public void init(int maxValue) {
			// Only the first init reaches the wrapped monitor; later calls keep the first maximum.
			if (! inited) {
				if (printDebugs) {
					System.err.println("MProgressMonitor inited with max=" + maxValue);
				}
				inited = true;
				initvalue = maxValue;
				pmon.initProgressMonitor(initString, 0, maxValue);
			} else {
				if (printDebugs) {
					System.err.println("MProgressMonitor reinit atempted.");
				}
			}
		}

		public void set(int value) {

			// Values below the last accepted one are dropped and values above the maximum are
			// clamped, so the wrapped monitor only sees non-decreasing values. Before init,
			// initvalue is 0, so every value is clamped to 0.
			if (value >= lastSetValue) {
				if (value > initvalue) {
					value = initvalue;
				}
				boolean b = pmon.setProgressValue(value);
				lastSetValue = value;
				if (printDebugs) {
					System.err.println("MProgressMonitor set to " + value);
				}

				// MProgressMonitor reports cancellation only through the return value of
				// setProgressValue. A false result is turned into canceller.set(), and is ignored
				// when there is no canceller.
				if (!b && canceller != null) {
					canceller.set();
					if (printDebugs) {
						System.err.println("MProgressMonitor cancel signed");
					}
				}
			} else {
				if (printDebugs) {
					System.err.println("MProgressMonitor invalid set attempted.");
				}
			}
		}

	};




	/**
	 * Shared state behind the forks. The root range, about MAXFORROOT, is split by weight. Each
	 * fork maps its own 0..max onto a sub-range of its share, and the root value is the sum of
	 * every fork's lastCalc.
	 */
	static class ForkProgressMonitorRoot {
		public static final int MAXFORROOT = 10000000;

		int forks = 0;
		ProgressMonitor rootm = null;
		double[] weights; // forks lenghtu
		double[] allocPart; // forks length
		int rootstate = 0; //  0-BeforeInit 1-Inited 2-closed..
		int rootinitvalue = 0;

		int[] state; // forks lenghtu :  0-BeforeInit 1-Inited 2-closed..
		int[] maxInit; // the quasi MaxInit to every item
		int[] lastZero; // the value where above item locates
		int[] lastMax; // the end of above item (lastZero..lastMax)
		int[] lastCalc;
		int[] lastInit;
		int[] lastSet;

		void printoutState(int index) {
			System.err.println("          index=" + index + "   state=" + state[index] + " wights=" + weights[index] + " allocPart=" + allocPart[index]);
			System.err.println("              last0=" + lastZero[index] + " lastC=" + lastCalc[index] + " lastMax=" + lastMax[index]);
			System.err.println("              lastSet=" + lastSet[index] + " lastInit=" + lastInit[index]);
		}

		boolean rootinited = false;

		boolean printDebug = false;

		public ForkProgressMonitorRoot(ProgressMonitor root, int forks, double[] weights,double[] initialPart) {
			this.forks = forks;
			this.rootm = root;

			// With no initialPart, every part becomes 0.5 because the new array is all zeros.
			// Non-positive weights are then replaced by 1 in the caller's array.
			if (initialPart == null) {
				initialPart = new double[forks];
				for (int i = 0; i < forks; i++) {
					if (weights[i] <= 0) {
						weights[i] = 1;
					}
					if (initialPart[i] <= 0 || initialPart[i] > 1) {
						initialPart[i] = 0.5;
					}
				}
			}

			this.weights = weights == null ? new double[forks] : weights;
			this.allocPart = initialPart == null ? new double[forks] : initialPart;
			this.state = new int[forks];
			this.maxInit = new int[forks];
			this.lastInit = new int[forks];
			this.lastSet = new int[forks];
			this.lastZero = new int[forks];
			this.lastMax = new int[forks];
			this.lastCalc = new int[forks];
		}

		void initCallback(int index, int max) {
			if (printDebug) {
				System.err.println("Init[" + index + "] with max=" + max);
				printoutState(index);
			}
			switch (this.rootstate) {
				case 0: // BeforeInit
					switch (this.state[index]) {
						case 0: // Beforeinit
							this.lastInit[index] = max;
							this.state[index] = 1;  // Inited

							//calculate all add together
							double wsum = 0;
							for (int i = 0; i < this.forks; i++) {
								wsum += this.weights[i];
							}
							int maxInitsSum = 0;
							for (int i = 0; i < this.forks; i++) {
								// Each share is truncated; e.g. weights {1,3} give 2,500,000 and
								// 7,500,000. The root is inited with the sum of the truncated
								// shares, so it reaches exactly its max once every fork is done.
								this.maxInit[i] = (int)(MAXFORROOT * this.weights[i] / wsum);
								maxInitsSum += this.maxInit[i];
							}

							//now invoke deeper...
							this.lastZero[index] = 0;
							this.lastSet[index] = 0;
							this.lastCalc[index] = 0;
							// The first init takes allocPart of the share; e.g. share 2,500,000
							// with part 0.5 gives lastMax 1,250,000.
							this.lastMax[index] = (int) ((((double) maxInit[index]) - this.lastZero[index]) * this.allocPart[index] + this.lastZero[index]);

							this.rootinitvalue = maxInitsSum;
							// Only the first init, from whichever fork, initializes the root.
							this.rootm.init(this.rootinitvalue);
							this.rootstate = 1; // inited (deeper)

						break;

						case 1: // inited
							this.lastInit[index] = max;
						break;
					}
				break;

				case 1: // Some init value readed, deeper called
					switch(this.state[index]) {
						// No break: a fork inited after the root falls through and is handled like
						// a re-init.
						case 0: // Beforeinit, continues as inited
							this.state[index] = 1;
						case 1: // inited
							// A re-init keeps the progress already shown and maps the new 0..max
							// onto allocPart of the rest. E.g. lastCalc 625,000 in share 2,500,000
							// with part 0.5 gives lastMax 1,562,500.
							lastZero[index] = lastCalc[index];
							lastSet[index] = 0;
							this.lastMax[index] = (int) ((((double) maxInit[index]) - this.lastZero[index]) * this.allocPart[index] + this.lastZero[index]);
							this.lastInit[index] = max;
						break;

						case 2: // this tree already closed, reinit is ignored
						break;
					}
				break;

				case 2: // all trees
				break;
			}
		}

		void closeCallback(int index) {
			if (printDebug) {
				System.err.println("Close[" + index + "]");
				printoutState(index);
			}
			// Close reports the fork's last max, which marks it done. A fork never inited has
			// lastInit 0, so closing it also completes its share.
			setCallback(index, lastInit[index]);
		}

		void setCallback(int index, int value) {
			if (printDebug) {
				System.err.println("Set[" + index + "] to=" + value);
				printoutState(index);
			}
			switch (this.rootstate) {
				// Sets before the first init are dropped, because the root has no range yet.
				case 0: // BeforeInit!!!
					if (printDebug) {
						System.err.println("    root not inited");
					}
				break;

				case 1: // Some init value readed, deeper called
					if (this.state[index] == 2) {
						// item already done... not reset
						if (printDebug) {
							System.err.println("    item reached max");
						}
						return;
					}
					if (value < this.lastSet[index]) {
						if (printDebug) {
							System.err.println("    try to set smaller");
						}
						return; //wrong value
					}
					if (value >= this.lastInit[index]) {
						// received the max...
						this.state[index] = 2; // item done...
						// A finished fork contributes its whole share, whatever its lastMax was.
						this.lastCalc[index] = this.maxInit[index];
						// check if all full...
						boolean allmax = true;
						for (int i = 0; i < this.forks; i++) {
							if (this.state[i] != 2) {
								allmax = false;
								break;
							}
						}
						// Once every fork is done, later sets are ignored; the root is not closed
						// here.
						if (allmax) {
							this.rootstate = 2;
						}
						//calculate the interpolation
					} else {
						double li = this.lastInit[index];
						if (li == 0d) {
							li = 1;
						}
						// Linear map of value into lastZero..lastMax; e.g. value 50 of max 100
						// over 0..1,250,000 gives 625,000. Results that would move backwards or
						// past lastMax are not stored.
						int newlc = this.lastZero[index] + (int) ((((double) this.lastMax[index]) - this.lastZero[index]) * value / li);
						if (newlc >= this.lastCalc[index] && newlc <= this.lastMax[index]) {
							this.lastCalc[index] = newlc;
						}
					}

					int newset = 0;
					for (int i = 0; i < this.forks; i++) {
						newset += this.lastCalc[i];
					}
					// The root is set on every accepted call, even when no lastCalc changed.
					this.rootm.set(newset);

				break;

				case 2: // all trees
					// rootm is not terminated here; closing is not required
					if (printDebug) {
						System.err.println("    root reached max");
					}
				break;
			}
		}

	}

}
