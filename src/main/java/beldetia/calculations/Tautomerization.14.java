package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * This class works with the possible tautomeric forms of a molecule
 */
public class Tautomerization {

	/**
	 * NaN means no fixed pH has been set; getpHTauMolecule adds explicit hydrogens only in that
	 * state.
	 */
	double pH = Double.NaN;

	/**
	 * Resolves equal order values in tauDistOrder using the pairwise tautomer ratios.
	 * @param tc tautomer count
	 */
	private void setTauOrder(int tc, int rc) {
		// Breaks ties in tauDistOrder, where 0 is the most abundant tautomer, by comparing the
		// pairwise ratio of each tied pair.
		int c = 0;
		boolean run = true;
		int maxCycle = 10;
		scaleTauIndex(tc);

		// At most 10 passes run, so some ties can remain if they have not settled by then.
		for (c = 0; (c < maxCycle) && run; c++) {
			run = false;
			for (int i = 0; i < tc; i++) {
				int w1 = tauDistOrder[i];
				int s = 0;
				boolean find = false;

				for (int j = 0; j < tc; j++) {
					int w2 = tauDistOrder[j];
					if (j == i)
						continue;
					if (w1 == w2) {
						// A ratio above 1 means tautomer i outweighs j, so j moves to a higher
						// order number or i to a lower one. An unknown pair gives 0.0 and takes
						// the other branch.
						if (getTauRatio(i, j, rc) > 1.0) {
							if (w2 <= tc - 1) {
								if (isPreviousTauOrderExist(w2, tc)) {
									tauDistOrder[j]++;
								} else {
									if (isPreviousTauOrderExist(w2, tc)) {
										tauDistOrder[j]++;
									} else if (w2 != 0) {
										tauDistOrder[i]--;
									} else {
										tauDistOrder[j]++;
									}
								}
							} else {
								tauDistOrder[i]--;
							}
							find = true;
							run = true;
						} else {
							if (w2 <= tc - 1) {
								if (isNextTauOrderExist(w2, tc)) {
									if (isPreviousTauOrderExist(w2, tc)) {
										tauDistOrder[i]++;
									} else if (w2 != 0) {
										tauDistOrder[j]--;
									} else {
										tauDistOrder[i]++;
									}
								} else {
									tauDistOrder[i]++;
								}
							} else {
								tauDistOrder[j]--;
							}
							find = true;
							run = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Shifts each order value down by the number of unused smaller values (holes).
	 * @param tc tautomer count
	 */
	private void scaleTauIndex(int tc) {
		// Closes gaps so the order values become consecutive. For example {0,2,2,5} becomes
		// {0,1,1,2}: 2 has one distinct smaller value, so it drops by 1, and 5 has two, so it
		// drops by 3. Every value must be in 0..tc-1, because the values index the array a.
		if (tc == 1)
			return;
		int[] a = new int[tc];
		int[] h = new int[tc];

		for (int i = 0; i < tc; i++) {
			int b = tauDistOrder[i];
			int c = 0;
			for (int j = 0; j < tc; j++) {
				int n = tauDistOrder[j];
				if (n < b) {
					a[n] = 1;
				}
			}

			for (int j = 0; j < tc; j++) {
				if (a[j] == 1) {
					c++;
				}
			}

			int hole = b - c;
			// reset a
			for (int j = 0; j < tc; j++) {
				a[j] = 0;
			}
			h[i] = hole;
		}
		for (int i = 0; i < tc; i++) {
			tauDistOrder[i] = tauDistOrder[i] - h[i];
		}
	}

	private boolean isPreviousTauOrderExist(int j, int tc) {
		int z = j - 1;
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == z)
				return true;
		}
		return false;
	}

	private boolean isNextTauOrderExist(int j, int tc) {
		int z = j + 1;
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == z)
				return true;
		}
		return false;
	}

	/**
	 * calculates tautomer distribution for tautomerism
	 */
	private void setTauDist(int tc, int rc) {
		// Every tautomer with order 0 gets 100, and maxIndex keeps the last of them.
		int maxIndex = -1;
		// set the tautomer with the highest order
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == 0) {
				tauDist[i] = 100.0;
				maxIndex = i;
			}
		}
		// setting the distribution by first row of ratio
		for (int i = 0; i < rc; i++) {
			// tauRatio[i] is share(tauND[i][0]) / share(tauND[i][1]). Only tautomers paired
			// directly with maxIndex get a nonzero share. Example: a ratio of 3 for (max, t) gives
			// t 33.3, which normalizes to 75% and 25%.
			if (tauND[i][0] == maxIndex) {
				int Ti = tauND[i][1];
				tauDist[Ti] = tauDist[maxIndex] / tauRatio[i];
			}
			if (tauND[i][1] == maxIndex) {
				int Ti = tauND[i][0];
				tauDist[Ti] = tauDist[maxIndex] * tauRatio[i];
			}
		}
		// Normalize to 100%
		double sum = 0;
		// If no tautomer has order 0, every share stays 0 and the sum is 0, so the division gives
		// NaN.
		for (int i = 0; i < tc; i++) {
			sum += tauDist[i];
		}
		for (int i = 0; i < tc; i++) {
			tauDist[i] = 100 * tauDist[i] / sum;
		}
	}

	/**
	 * Fills each zero ratio at index y or above with an estimate built only from the first y
	 * entries.
	 */
	private void setMissingTauRatio(int rc, int y) {
		for (int i = y; i < rc; i++) {
			if (tauRatio[i] == 0) {
				// get one missing ratio K/L, calculate the P, where P=K/L*M/K
				int p = tauND[i][0];
				int c = tauND[i][1];
				// pick up the maximum P
				tauRatio[i] = getMissingTauRatio(p, c, y);
			}
		}
	}

	/**
	 * get one missing ratio K/L, calculate the P, where P=K/L*M/K
	 */
	private double getMissingTauRatio(int p, int c, int y) {
		// pick up the maximum P
		return getLargestTauRatio(p, c, y);
	}

	/**
	 * Estimates p/c as (p/x)*(x/c) over every intermediate x that has known ratios to both p and
	 * c. An entry stored in reverse order is inverted. The largest product wins, and 0 is returned
	 * when no such x exists.
	 */
	private double getLargestTauRatio(int p, int c, int y) {
		int x = -1;
		double r1 = 0;
		double r2 = 0;
		double R = 0;
		double Rmax = 0;
		for (int i = 0; i < y; i++) {
			if (tauND[i][0] == p) {
				x = tauND[i][1];
				r1 = tauRatio[i];
				r2 = -1;
				for (int j = 0; j < y; j++) {
					if (tauND[j][0] == x && tauND[j][1] == c) {
						r2 = tauRatio[j];
						R = r1 * r2;
						if (R > Rmax)
							Rmax = R;
					} else if (tauND[j][0] == c && tauND[j][1] == x) {
						r2 = tauRatio[j];
						// The entry is (c,x), so its ratio is c/x. Example: p/x=2 and c/x=4 give
						// p/c = 2/4 = 0.5.
						R = r1 * (1 / r2);
						if (R > Rmax)
							Rmax = R;
					}
				}

			} else if (tauND[i][1] == p) {
				x = tauND[i][0];
				r1 = tauRatio[i];
				r2 = -1;
				for (int j = 0; j < y; j++) {
					if (tauND[j][0] == x && tauND[j][1] == c) {
						r2 = tauRatio[j];
						R = (1 / r1) * r2;
						if (R > Rmax)
							Rmax = R;
					} else if (tauND[j][0] == c && tauND[j][1] == x) {
						r2 = tauRatio[j];
						R = (1 / r1) * (1 / r2);
						if (R > Rmax)
							Rmax = R;
					}
				}
			}

		}
		return Rmax;
	}

	/**
	 * Looks only at the first rc entries. It returns the stored ratio, or its reciprocal when the
	 * pair is stored reversed, and 0.0 when the pair is absent.
	 */
	private double getTauRatio(int N, int D1, int rc) {
		// First the nominator index is equal with denominator index,
		// then that mean the ratio is 1
		if (N == D1) {
			return 1.0;
		}

		for (int i = 0; i < rc; i++) {
			int N_exist = tauND[i][0];
			int D_exist = tauND[i][1];
			if (N == N_exist && D1 == D_exist) {
				return tauRatio[i];
			}
			if (N == D_exist && D1 == N_exist) {
				return 1.0 / tauRatio[i];
			}

		}
		return 0.0;
	}

	/**
	 * sorts tautomer ratios
	 * @param ratioCount count of tautomeric ratio
	 */
	private void sortTauRatio(int ratioCount) {
		// Selection sort in descending order. Because the test is >=, the last of several equal
		// maxima is moved forward.
		int w1 = 0;
		int w2 = 0;
		for (int i = 0; i < ratioCount; i++) {
			int kk = i;
			double p = tauRatio[i]; // potential largest ratio value
			for (int jj = i + 1; jj < ratioCount; jj++) {
				if (tauRatio[jj] >= p) { // get the new maximum, if >=
					kk = jj;
					p = tauRatio[jj];
					w1 = tauND[jj][0];
					w2 = tauND[jj][1];
				}
			}
			// w1 and w2 are always set in this pass whenever kk differs from i.
			if (kk != i) {
				tauRatio[kk] = tauRatio[i];
				tauRatio[i] = p;
				tauND[kk][0] = tauND[i][0];
				tauND[kk][1] = tauND[i][1];
				tauND[i][0] = w1;
				tauND[i][1] = w2;
			}
		}
	}

	/**
	 * @return array: acceptor and donor atom of the active pair, and the charge-separation flag;
	 * null if more than two atoms changed or both atoms are carbon
	 */

	private int[] getActADCouple(Molecule p, Molecule c) {
		// AD[0]: acceptor, AD[1]: donor
		// AD[2]: 1 if the pair is charge-separated in p, 2 if charge-separated in c

		int[] AD = { -1, -1, -1 };
		int s = 0;

		// Only donor and acceptor atoms are compared. AD is filled only when exactly two atoms
		// changed their highest bond order; with a single change, {-1,-1,-1} is returned.
		int size = dCount + aCount;
		int k = 0;
		int acc = 0;
		int don = 0;

		for (int i = 0; i < size; i++) {
			int ai = getDonAccAtom(i);
			MolAtom a1 = p.getAtom(ai);
			MolAtom a2 = c.getAtom(ai);

			int pc = getTauBondType(a1);
			int cc = getTauBondType(a2);
			if (pc != cc) {
				if (pc > cc) {
					acc = ai;
				} else {
					don = ai;
				}
				k++;
				if (k == 2) {
					AD[0] = acc;
					AD[1] = don;
				} else if (k > 2) {
					return null;
				}
			}
		}

		// exclude the situation of [C-]...C
		if (AD[0] != -1 && AD[1] != -1) {
			if (protonC[AD[0]] == 6 && protonC[AD[1]] == 6) {
				return null;
			}

			MolAtom a1 = p.getAtom(AD[0]);
			MolAtom a2 = p.getAtom(AD[1]);

			int chg1 = a1.getCharge();
			int chg2 = a2.getCharge();

			// A negative product means the two atoms carry opposite charges. c is checked only
			// when p is not charge-separated.
			if (chg1 * chg2 < 0) {
				AD[2] = 1;
			} else {
				a1 = c.getAtom(AD[0]);
				a2 = c.getAtom(AD[1]);

				chg1 = a1.getCharge();
				chg2 = a2.getCharge();
				if (chg1 * chg2 < 0) {
					AD[2] = 2;
				}
			}
		}
		return AD;
	}

	/**
	 * @param a MolAtom
	 * @return highest bond type between single (1) and quadruple (4) of a MolAtom, 0 if none
	 */

	private int getTauBondType(MolAtom a) {
		int ne = a.getEdgeCount();
		MolBond b;
		int t;
		int max = 0;
		for (int i = 0; i < ne; i++) {
			b = a.getBond(i);
			t = b.getType();
			if (t >= 1 && t <= 4) {
				if (t > max) {
					max = t;
				}
			}
		}
		return max;

	}

	/**
	 * Returns the bond count along the first stored path whose ends are ac and don, in either
	 * order; for example, path [3,5,7] gives 2. A null path is skipped through the caught
	 * exception, and 0 means no path was found.
	 */
	private int getDist(int ac, int don, int tc) {
		int Lmin = 1000;
		boolean find = false;
		for (int i = 0; (!find) && i < tc; i++) {
			int ti = i;
			try {
				int L = tPath[ti].length;

				int a = tPath[ti][0];
				int d = tPath[ti][L - 1];

				if (((a == ac && d == don) || (d == ac && a == don))
						&& L < Lmin) {
					Lmin = L;
					find = true;
				}
			} catch (NullPointerException e) {
			}

		}
		if (!find)
			return 0;
		int dist = Lmin - 1;
		return dist;
	}
	/** Stores the max tautomers to be generated.
	 * The default value is 5000.
	 */
	int Tmax = 5000;
	/** The tautomer pathes.
	 */
	protected int[][] tPath;
	Interaction HBDA;
	Ionizer ionizer;
	int dCount;
	int aCount;
	int tautomerCount;
	int[] protonC;

	private void calcpKa(Molecule m, boolean micpKa, boolean onlyMsp,
			double acutoff, double bcutoff) {

		// The molecule is dearomatized, then re-aromatized, before Ionizer gets it.
		m.dearomatize();
		m.aromatize(1);

		ionizer = new Ionizer();
		ionizer.setpKaPrefixType(1);
		ionizer.setBasicpKaLowerLimit(bcutoff);
		ionizer.setAcidicpKaUpperLimit(acutoff);

		ionizer.setMolecule(m);
		ionizer.micropKaCalc = micpKa;
		ionizer.setTautomerCalculationFlag(true);

		if (onlyMsp)
			ionizer.calcMicroSpecies();
		else
			ionizer.calculatepKa(0);
		// To exclude the problem of symmetrical degeneration
		if (ionizer.isSymmetric()) {
			molSymmetry = true;
		} else {
			molSymmetry = false;
		}
		// propagate the ionizer's critical error
		if (ionizer.getCriticalErrorFlag()) {
			// HBDA must be non-null whenever the ionizer reports a critical error.
			HBDA.charge.criticalError = true;
		}

	}

	boolean falseTautomer; // true if the molecule cannot be tautomer
	boolean radicalExist;
	int tautomerType;
	double[] tauRatio, tauDist;
	/**
	 * [0] is the numerator tautomer and [1] the denominator; see tauRatio.
	 */
	int[][] tauND;// tautomeric denominator (D) and nominator (N) indices

	int[] tauDistOrder;

	boolean pHTauDistAvailable;
	double tauMinValue = 0.00001; // to delete

	double pHLower = 0, pHUpper = 14.00, pHStepSize = 1.00;
	double[] pHPoints = null;
	int pHStepCount;

	double[][][] pHTauDistVal;//dominant tautomer index, microspecies index, distribution value
	Molecule[][] pHTauDistMol;
	int[][] pHTauDistInfo; //dominant tautomer index: microspecies index start, microspecies index end, reference microspecies index
	int[] shortTauIndex;

	int sumMspCount; //sum of microspecies count
	int sumTauRatioCount;
	int domTauCount;
	protected boolean protectExpH = true;
	boolean molSymmetry;

	private void calTaupHDistribution(double pH) {
		// A step size of 0 gives a single pH point. The range is reset to 0..14 with step 1
		// afterwards, not to the values it had before.
		pHStepSize = 0.0;
		pHLower = pH;
		pHUpper = pH;
		this.calTaupHDistribution();
		pHStepSize = 1.0;
		pHLower = 0.0;
		pHUpper = 14.0;
	}

	/**<li>if calculation is successfully executed, <code>pHTauDistAvailable=true</code>
	 */
	private void calTaupHDistribution() {
		int tauCount = getTCount();
		domTauCount = 0;
		sumMspCount = 0;
		for (int i = 0; i < tauCount; i++) {
			domTauCount++;
		}

		setpH();

		pHTauDistVal = new double[domTauCount][][];
		pHTauDistMol = new Molecule[domTauCount][];
		pHTauDistInfo = new int[domTauCount][3];

		int k = 0; //count of dominant tautomer
		int actDomy = 0;

		// Tmax is checked once per dominant tautomer, so one set can push sumMspCount past it.
		// Sets that are never reached keep null rows.
		while (actDomy < domTauCount && sumMspCount < Tmax) {
			Molecule m = getTauDistMolecule(actDomy);
			this.getTauDistribution(actDomy);
			this.calcpKa(m, false, true, pHLower + 4.0, pHLower - 4.0);
			this.setSymmetryInfo();
			int ionCount = ionizer.getIonizableAtomCount();

			if (ionCount != 0) {
				ionizer.calcMsDistribution(pHLower);
				m.dearomatize();
				this.setMolpHVaule(k, m);
				k++;
			} else {
				m.dearomatize();
				setSingleMolpHValue(k, m);
				k++;
			}
			actDomy++;
		}

		if (tautomerCount != 0) {
			// scale microspecies distributions by the tautomer distribution
			double sum = 0;
			for (int i = 0; i < actDomy; i++) {
				double f = tauDist[i];
				int g = pHTauDistInfo[i][2];

				double d = pHTauDistVal[i][g][0];
				// Scales each set so that its reference microspecies equals its tautomer's share.
				// Example: a share of 60 and a reference value of 80 give c=0.75, so 80 and 20
				// become 60 and 15.
				double c = f / d;
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
				// The start and end values in pHTauDistInfo are inclusive, so N+1 entries are
				// visited.
				for (int j = 0; j <= N; j++) {
					pHTauDistVal[i][j][0] = c * pHTauDistVal[i][j][0];
					sum += pHTauDistVal[i][j][0];
				}
			}
			//Normalize to 100%
			for (int i = 0; i < actDomy; i++) {
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
				for (int j = 0; j <= N; j++) {
					pHTauDistVal[i][j][0] = 100 * pHTauDistVal[i][j][0] / sum;
				}
			}
		}

		if (sumMspCount == 0) {
			tautomerCount = sumMspCount;
			pHTauDistAvailable = true;
			return;
		}

		// From here tauDist is indexed by microspecies, flattened in set order to match the start
		// indices.
		tauDist = new double[sumMspCount];

		int z = 0;
		for (int i = 0; i < actDomy; i++) {
			int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
			for (int j = 0; j <= N; j++) {
				tauDist[z] = pHTauDistVal[i][j][0];
				z++;
			}
		}

		tautomerCount = sumMspCount;
		setShortIndex(tautomerCount);

		pHTauDistAvailable = true;
	}

	private void setSingleMolpHValue(int domTauInd, Molecule dTau) {

		// With no ionizable atom, the tautomer is its own single microspecies at 100%.
		int maxDomMspCount = 1;
		pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
		pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];
		pHTauDistInfo[domTauInd][0] = sumMspCount;
		pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;
		// one element value for degIndex=1
		pHTauDistMol[domTauInd][0] = dTau;
		pHTauDistVal[domTauInd][0][0] = 100;

		pHTauDistInfo[domTauInd][2] = 0;

		sumMspCount += maxDomMspCount;
	}

	private void setMolpHVaule(int domTauInd, Molecule dTau) {
		int msCount = ionizer.getMicroSpeciesCount();

		int maxDomMspCount = 0;
		int[] mspInd = new int[msCount];
		for (int i = 0; i < msCount; i++) {
			mspInd[i] = -1;
			// Microspecies 0 is never dropped for being scarce, but any microspecies with a
			// degeneracy index of 0 is dropped.
			if (getMspDegIndex(i) != 0 && (!isDeletAbleMsp(i))) {
				mspInd[i] = i;
				maxDomMspCount++;
			}
		}

		pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
		pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];

		int k = 0;
		pHTauDistInfo[domTauInd][0] = sumMspCount;
		pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;
		pHTauDistInfo[domTauInd][2] = 0;//the first LM

		for (int i = 0; i < msCount; i++) {
			if (mspInd[i] != -1) {
				double d = ionizer.getMsDist(i);
				int deg = getMspDegIndex(i);
				if (deg != 0) {
					Molecule m = ionizer.getMicroSpecies(i);
					m.dearomatize();
					pHTauDistMol[domTauInd][k] = m;
					//avoid the duplication of molecules due to symmetry
					pHTauDistVal[domTauInd][k][0] = d * deg;
					k++;
				}
			}
		}
		sumMspCount += maxDomMspCount;
	}

	private boolean isDeletAbleMsp(int mspInd) {
		if (mspInd == 0) {
			return false;
		}
		double d = ionizer.getMsDist(mspInd);
		if (d >= tauMinValue) {
			return false;
		}
		return true;
	}

	private void setpH() {
		double dpH = pHUpper - pHLower;

		if (pHStepSize > dpH || pHStepSize == 0) {
			pHStepCount = 0;
		} else {
			// Example: the range 0..14 with step 1 gives 14 steps and 15 points. The step count is
			// rounded, so the last point can pass pHUpper; 0..14 with step 3 reaches 15.
			pHStepCount = (int) Math.round(dpH / (double) pHStepSize);
		}

		pHPoints = new double[pHStepCount + 1];

		for (int i = 0; i <= pHStepCount; i++) {
			pHPoints[i] = pHLower + i * pHStepSize;
		}

	}

	/**
	 * <li>tautomeric ratios K/L of two specific tautomeric microspecies must be calculable even if
	 * the direct tautomerism between them are NOT allowed.
	 */

	private void setpHTauRatio(int domRc) {
		// sumTauRatioCount must be at least n(n-1)/2 for n = sumMspCount, because every pair i<j
		// is stored.
		double[] mspRatio = new double[sumTauRatioCount];
		int[][] mspTauRND = new int[sumTauRatioCount][2];

		int k = 0;
		for (int i = 0; i < sumMspCount; i++) {
			int parentDTauInd1 = getMainMspSet(i);
			//index of i in its main dominant tautomer set
			int indA = getMspIndex(parentDTauInd1, i);
			int indT0 = pHTauDistInfo[parentDTauInd1][2];

			double X = getMspRatio(parentDTauInd1, indA, indT0);
			for (int j = i + 1; j < sumMspCount; j++) {
				int parentDTauInd2 = getMainMspSet(j);

				int indB = getMspIndex(parentDTauInd2, j);
				int indTn = pHTauDistInfo[parentDTauInd2][2];

				double Y = getMspRatio(parentDTauInd2, indB, indTn);

				double tR = getParentTauRatio(parentDTauInd1, parentDTauInd2,
						domRc);

				// Each value is first divided by its own set's reference. Example: tR=2, X=0.5 and
				// Y=0.25 give 4. Two microspecies from the same set get tR = 1.
				mspRatio[k] = tR * (X / Y);
				mspTauRND[k][0] = i;
				mspTauRND[k][1] = j;

				k++;
			}
		}

		// The dominant-tautomer ratios are read by getParentTauRatio above, so they may be
		// replaced only after every pair has been computed.
		tauRatio = new double[sumTauRatioCount];
		tauND = new int[sumTauRatioCount][2];
		for (int i = 0; i < sumTauRatioCount; i++) {
			tauRatio[i] = mspRatio[i];
			tauND[i][0] = mspTauRND[i][0];
			tauND[i][1] = mspTauRND[i][1];
		}

		// set tauDist and tauDistOrder
		tauDist = new double[sumMspCount];
		tauDistOrder = new int[sumMspCount];
		for (int i = 0; i < sumMspCount; i++) {
			tauDistOrder[i] = getTauOrder(i, sumTauRatioCount);
		}

		setTauOrder(sumMspCount, sumTauRatioCount);
		setTauDist(sumMspCount, sumTauRatioCount);

		tautomerCount = sumMspCount;
		setShortIndex(tautomerCount);

		return;

	}

	private Molecule getpHTauMolecule(int ti) {
		int p = this.getMainMspSet(ti);
		int ind = this.getMspIndex(p, ti);
		if (protectExpH && Double.isNaN(pH)) {
			setExplicitHydrogens(pHTauDistMol[p][ind], ti);
		}
		return pHTauDistMol[p][ind];
	}

	private double getParentTauRatio(int t1, int t2, int domRc) {
		return this.getTauRatio(t1, t2, domRc);
	}

	private double getMspRatio(int parentDomT, int N, int D1) {
		double s1 = pHTauDistVal[parentDomT][N][0];
		double s2 = pHTauDistVal[parentDomT][D1][0];
		return s1 / s2;
	}

	private int getMainMspSet(int ind) {
		for (int i = 0; i < domTauCount; i++) {
			int begin = pHTauDistInfo[i][0];
			int end = pHTauDistInfo[i][1];
			if (ind <= end && ind >= begin) {
				return i;
			}
		}
		// -1 means the index lies in no set's inclusive range.
		return -1;
	}

	private int getMspIndex(int dTauInd, int ind) {
		return ind - pHTauDistInfo[dTauInd][0];
	}

	private void setShortIndex(int t) {
		shortTauIndex = new int[t];
		for (int i = 0; i < t; i++) {
			shortTauIndex[i] = i;
		}
		double[] x = new double[t];
		for (int i = 0; i < t; i++) {
			x[i] = tauDist[i];
		}

		boolean changed = true;
		// Exchange sort until no swap occurs. shortTauIndex[0] ends up as the index with the
		// largest tauDist.
		while (changed) {
			changed = false;
			for (int i = 0; i < t; i++) {
				for (int j = i + 1; j < t; j++) {
					if (x[j] > x[i]) {
						int a = shortTauIndex[i];
						shortTauIndex[i] = shortTauIndex[j];
						shortTauIndex[j] = a;
						double b = x[i];
						x[i] = x[j];
						x[j] = b;
						changed = true;
					}
				}
			}
		}
	}

	/**
	 * When the molSymmetry is true, <code>degIndex</code> are set by Ionizer.setDegIndex().
	 */
	private void setSymmetryInfo() {
		if (molSymmetry) {
			ionizer.setDegIndex();
		}
	}

	/**
	 * Get symmetry index for non-tautomeric microspecies
	 */
	private int getMspDegIndex(int mspInd) {
		if (molSymmetry) {
			return ionizer.getDegIndex(mspInd);
		} else {
			return 1;
		}
	}

	/**
	 * true if neutralization found an invalid structure
	 */
	boolean structError;

	private void neutralize(Molecule m) {

		int atomCount = m.getAtomCount();
		structError = false;

		for (int atom = 0; atom < atomCount; atom++) {
			MolAtom a = m.getAtom(atom);
			int charge = a.getCharge();
			int pc = a.getAtno();

			if (pc == 8 || pc == 7 || pc == 16 || pc == 15
					|| (pc == 6 && charge == -1)) {
				if (charge != 0) {

					int implicitHCount = a.getImplicitHcount();

					if (charge < 0) {

						int absChg = -1 * charge;

						// A nitrogen whose bonds, hydrogens and added protons exceed 3 stops the
						// method. Atoms earlier in the loop stay neutralized.
						int v = a.getBondCount() + implicitHCount + absChg;
						if (pc == 7 && v > 3) {
							structError = true; // wrong file structure
							return;
						}

						a.setImplicitHcount(implicitHCount + absChg);
						a.setCharge(0);
					} else {
						// A cation is neutralized only when it has enough implicit hydrogens to
						// lose; otherwise it keeps its charge.
						if (implicitHCount > 0 && implicitHCount - charge >= 0) {

							a.setImplicitHcount(implicitHCount - charge);
							a.setCharge(0);

						}
					}
				}
			}
		}
	}

	/**
	 * Marks the tautomer as false if the radical count along its path differs from the parent.
	 * @param ti tautomer index
	 */
	private void isRadicalCountChanged(int ti) {
		if (!radicalExist) {
			return;
		}

		int c = 0; //the number of radicals in current molecule
		int p = 0; //the number of radicals in parent molecule

		int cr = 0;
		int pr = 0;

		// Only types 1 and 3 are checked. cr and pr are running totals along the path, and only
		// their final values are compared.
		if (tautomerType == 1
				|| tautomerType == 3) {
			for (int i = 0; i < tPath[ti].length; i++) {
				int ai = tPath[ti][i];
				cr += getResonantRCount(ai, ti);
				if (cr != 0) {
					c++;
				}
				pr += getParentRCount(ai);
				if (pr != 0) {
					p++;
				}
			}

			// This only ever sets falseTautomer to true and never clears it.
			if (cr != pr) {
				falseTautomer = true; // set to falseTautomer: the molecule cannot be tautomer
			}
		}
	}

}
