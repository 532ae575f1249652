package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.FindAllRings;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;

/**
 * Bridged ring system.
 */
public class CarbonBridgedRingSystem extends SimplePart {
	/** working copy of the molecule */
	private Molecule m;

	CarbonBridgedRingSystem(Molecule m, int[] mask) {
		super(m, mask);
	}

	/////////////////////// Field used by many methods ////////////////////////

	/** If value is not -1 then this atom of m is in the head1 of main bridge. */
	private int head1 = -1;

	/** Similar to head1. */
	private int head2 = -1;

	/**
	 * The last number assigned in the current numbering.
	 */
	private int lastAtom;

	/** Atoms already belonging to the main ring or to a bridge. */
	BitSet border = new BitSet();

	private class Backup {
		/**
		 * A snapshot is taken at construction, so the Backup has to be created before recognize or
		 * findSecondaryBridges removes anything from m. Otherwise backtrack would not restore the
		 * state needed for the next candidate.
		 */
		Molecule m = (Molecule) CarbonBridgedRingSystem.this.m.clone();

		int lastAtom = CarbonBridgedRingSystem.this.lastAtom;

		BitSet border = (BitSet) CarbonBridgedRingSystem.this.border.clone();
	}

	/** Restore the values contained in b. */
	private void backtrack(Backup b) {
		// The Backup's own copies are installed directly. This is why a fresh Backup is made for
		// every iteration instead of reusing one.
		m = b.m;
		lastAtom = b.lastAtom;
		border = b.border;
	}

	///////////////////////////// recognize ///////////////////////////////////////

	/**
	 * @return number of small rings.
	 */
	int getRingCount() {
		int[][] rings = originalMolecule.getSSSR();
		return rings.length;
	}

	@Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase,
			boolean omitSuffix) {
		StringBuffer res = new StringBuffer();

		res.append(Chem.multiplier(getRingCount()));
		res.append("cyclo[");
		res.append(descriptor[0]).append('.').append(descriptor[1]).append('.').append(
				descriptor[2]);
		for (int i = 3; i < descriptor.length; i += 3) {
			res.append('.').append(descriptor[i]);
			if (Options.unicode) {
				res.append(Util.unicodeSuperscriptNumber(descriptor[i + 1])).append(',').append(
						Util.unicodeSuperscriptNumber(descriptor[i + 2]));
			} else {
				res.append("^{").append(descriptor[i + 1]).append(',').append(descriptor[i + 2])
						.append('}');
			}
		}
		res.append(']');

		if (!omitSuffix) {
			res.append(Chem.carbonChainName(originalMolecule.getNodeCount()));
		}
		return res.toString();
	}

	@Override
	int[][][] recognize() {
		int[][] mainRings = getMainRings();
		ArrayList results = new ArrayList();
		for (int i = 0; i < mainRings.length; i++) {
			int[] mainRing = mainRings[i];
			recognize(mainRing, results);
		}
		return Util.intArrayArrayArray(results);
	}

	/** Candidates for main ring are found. */
	int[][] getMainRings() {
		FindAllRings far = new FindAllRings(originalMolecule);
		// The 600 limits the ring search. Rings beyond that limit are not considered as main ring
		// candidates.
		far.startRingSearch(0, false, 600);
		int[][] res = far.getRings();
		return findLongestRings(res);
	}

	/**
	 * @param all all the rings found
	 * @return the rings which are the longest (on equal number of atoms)
	 */
	private int[][] findLongestRings(int[][] all) {
		if (all == null) {
			return null;
		} else {
			ArrayList res = new ArrayList();
			int longestRingLength = -1;
			// The loop scans from the end, so among equal-length rings the result holds them in
			// reverse of their found order.
			for (int i = all.length; --i >= 0;) {
				int[] ring = all[i];
				if (ring.length < longestRingLength) {
					continue;
				} else {
					if (ring.length > longestRingLength) {
						res.clear();
						longestRingLength = ring.length;
					}
					res.add(ring);
				}
			}
			return Util.intArrayArray(res);
		}
	}

	/**
	 * Compare results.
	 * 
	 * @param d1 the first descriptor
	 * @param d2 the second descriptor
	 * @return -1 if d1 smaller d2
	 */
	int compareResults(int[] d1, int[] d2) {
		// A null descriptor ranks worst. When both are null, the result is 1.
		if (d1 == null) {
			return 1;
		} else if (d2 == null) {
			return -1;
		} else {
			// A smaller d1[0] - d1[1] ranks better. This is the difference between the two
			// main-ring arcs, so the more evenly divided main ring wins. After that comes fewer
			// dependent bridges, then an element-wise comparison.
			int balance1 = (d1[0] - d1[1]);
			int balance2 = (d2[0] - d2[1]);
			if (balance1 < balance2) {
				return -1;
			} else if (balance2 < balance1) {
				return 1;
			} else {
				int deps1 = numberOfDependentBridges(d1);
				int deps2 = numberOfDependentBridges(d2);

				if (deps1 < deps2) {
					return -1;
				} else if (deps2 < deps1) {
					return 1;
				} else {
					int diff = Util.orderedComparison(d1, d2);
					if (diff != 0) {
						return diff;
					}
					diff = Util.pointToPointComparison(d1, d2);
					if (diff != 0) {
						return diff;
					}
					return 0;
				}
			}
		}
	}

	/**
	 * Count the bridges which are below the main diameter.
	 * 
	 * @param descriptor
	 * @return the number
	 */
	int numberOfDependentBridges(int[] descriptor) {
		// The main ring plus main bridge has arcs d[0], d[1], d[2] plus the two heads. For [4.3.2]
		// that is 4 + 3 + 2 + 2 = 11 atoms. A secondary bridge whose higher locant exceeds this
		// ends on an atom of another secondary bridge.
		int mainAtoms = descriptor[0] + descriptor[1] + descriptor[2] + 2;
		int res = 0;
		for (int i = 3; i < descriptor.length; i += 3) {
			if (descriptor[i + 2] > mainAtoms) {
				res++;
			}
		}
		return res;
	}

	/**
	 * Add to results only if it is not worse than the kept results according to
	 * compareResults; worse kept results are dropped.
	 * 
	 * @param newResult << descriptor, numbering >>
	 * @param results
	 */
	void addResult(int[][] newResult, ArrayList results) {
		if (results.size() == 0) {
			results.add(newResult);
		} else {
			final int[][] best = (int[][]) results.get(0);
			if (debug) {
				System.out.println("Comparing " + Util.print(newResult[0]) + " to "
						+ Util.print(best[0]));
			}
			// Here diff > 0 means the new result is better. Equal results are kept side by side,
			// and worse ones are dropped.
			int diff = compareResults(best[0], newResult[0]);
			if (diff == 0) {
				results.add(newResult);
			} else if (diff > 0) {
				results.clear();
				results.add(newResult);
			}
		}
	}

	/**
	 * Generate all the rings in the configuration.
	 * 
	 * @param mainRing assuming sorted
	 * @param results
	 */
	void recognize(int[] mainRing, ArrayList results) {
		m = (Molecule) originalMolecule.clone();
		border = new BitSet();
		extendBorder(mainRing, true);

		int[][] mainBridgeCandidates = getMainBridgeCandidates(mainRing);
		if (mainBridgeCandidates == null) {
			// no main bridge only number the main ring
            results.add(new int[][]{{mainRing.length}, null});
		} else {
			for (int i = 0; i < mainBridgeCandidates.length; i++) {
				Backup bk = new Backup();
				recognize(mainRing, mainBridgeCandidates[i], results);
				backtrack(bk);
			}
		}
	}

	/**
	 * Generate all the bridges in the configuration.
	 * 
	 * @param mainRing assumed to be sorted
	 * @param mainBridge assumed to be sorted
	 * @param results list of results
	 */
	void recognize(int[] mainRing, int[] mainBridge, ArrayList results) {
		head1 = mainBridge[0];
		head2 = mainBridge[mainBridge.length - 1];
		// l1 is always made the longer arc and head1 the head it starts from, which is what
		// generateMainNumberings requires.
		int l1 = Util.distance(head1, head2, mainRing);
		int l2 = Util.distance(head2, head1, mainRing);
		if (l2 > l1) {
			int tmp = l1;
			l1 = l2;
			l2 = tmp;
			tmp = head1;
			head1 = head2;
			head2 = tmp;
		}
		extendBorder(mainBridge, false);
		// get all possible numberings
		int[][] numbering = generateMainNumberings(mainRing, mainBridge, m.getNodeCount(), l1, l2);
		if (debug) {
			System.out.println("Main bridge: " + Util.print(mainBridge));
			System.out.println("Heads: " + head1 + "-" + head2);
		}
		for (int n = 0; n < numbering.length; n++) {
			Backup bk = new Backup();
			IntVector candidate = new IntVector();
			candidate.add(l1);
			candidate.add(l2);
			// The main bridge's interior atom count is its length minus the two heads.
			candidate.add(mainBridge.length - 2);

			findSecondaryBridges(candidate, numbering[n]);

			if (debug) {
				System.out.println("Candidate for numbering " + n + ": "
						+ Util.print(candidate.toArray()));
			}
			addResult(new int[][] { candidate.toArray(), numbering[n] }, results);
			backtrack(bk);
		}
	}

	/**
	 * Collect the independent and then the dependent secondary bridges one by one,
	 * add them to res and number their atoms.
	 * 
	 * @param res to be filled
	 * @param numbering
	 */
	private void findSecondaryBridges(IntVector res, int[] numbering) {
		final boolean[] independent = new boolean[] { true };
		Comparator secondaryBridgeComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				int[] bridge1 = (int[]) o1;
				int[] bridge2 = (int[]) o2;
				if (independent[0]) {
					// only when we are generating independent bridges
					long diff = bridge2.length - bridge1.length;
					if (diff != 0) {
						return (int) diff;
					}
				}
				// get locant set for bridge1
				long locants1 = locantsLowHigh(bridge1, numbering);
				long locants2 = locantsLowHigh(bridge2, numbering);
				long diff = locants1 - locants2;
				if (debug) {
				}
				if (diff < 0) {
					return -1;
				} else if (diff > 0) {
					return 1;
				} else {
					// Ties fall back to a random order, so two equally ranked bridges can be
					// chosen in either order between runs.
					return (Util.randomBoolean() ? -1 : 1);
				}
			}
		};

		BitSet mainBorder = (BitSet) border.clone();
		int[][] bridges;
		ArrayList secondaryBridges = new ArrayList();
		// mainBorder is frozen before the loop while border grows with each added bridge. The
		// first loop is therefore limited to independent bridges tied to the main ring and main
		// bridge, and the loop ends once GraphUtil.bridges returns an empty array.
		while ((bridges = GraphUtil.bridges(m, mainBorder, border)).length != 0) {
			Arrays.sort(bridges, secondaryBridgeComparator);
			if (debug) {
				System.out.println("Independent secondary bridges:" + Util.print(bridges));
			}
			int[] bridge = bridges[0];
			secondaryBridges.add(bridge);
			addBridge(bridge, res, numbering);
		}

		// Each group of secondary bridges is numbered only after the whole group has been
		// collected. Dependent bridges still see the heads numbered by the independent group.
		performNumberingOfSecondaryBridges(secondaryBridges, numbering);

		// The flag is cleared here, so dependent bridges are ordered by their locants only.
		independent[0] = false;
		secondaryBridges.clear();
		while ((bridges = GraphUtil.bridges(m, border, null)).length != 0) {
			if (debug) {
				System.out.println("Dependent secondary bridges:" + Util.print(bridges));
			}
			Arrays.sort(bridges, secondaryBridgeComparator);
			int[] bridge = bridges[0];
			secondaryBridges.add(bridge);
			addBridge(bridge, res, numbering);
		}
		performNumberingOfSecondaryBridges(secondaryBridges, numbering);
	}

	/**
	 * Find all the possible numbering of main bridge. Also assign numbering to some of
	 * the main ring.
	 * 
	 * @param mainRing the main ring
	 * @param mainBridge the main bridge
	 * @param numberOfAtoms number of atoms in m
	 * @param l1 max(dist(h1,h2),dist(h2,h1))
	 * @param l2 min(dist(h1,h2),dist(h2,h1))
	 * @return all the possible numbering
	 * @pre l1>=l2
	 * @ret numbering two dimensional array numbering[n][i]
	 */
	private int[][] generateMainNumberings(int[] mainRing, int[] mainBridge, int numberOfAtoms,
			int l1, int l2) {
		// When the two arcs between the heads have equal length, the mirror directions give two
		// more distinct numberings. For example, with l1 = l2 = 3 there are 4 numberings instead
		// of 2.
		int[][] res = new int[(l1 == l2 ? 4 : 2)][numberOfAtoms];
		for (int i = 0; i < res.length; i++) {
			for (int j = 0; j < numberOfAtoms; j++) {
				res[i][j] = 0;
			}
		}
		int idxHead1 = Util.indexOf(head1, mainRing);
		int idxHead2 = Util.indexOf(head2, mainRing);
		int len = mainRing.length;

		lastAtom = 0;
		for (int i = 0; i < mainRing.length; i++) {
			// Numbering 0 starts at head1 and walks forward through mainRing, so head1 gets 1 and
			// the longer arc l1 is numbered first.
			res[0][mainRing[(idxHead1 + i) % len]] = ++lastAtom;
		}
		lastAtom = 0;
		for (int i = 0; i < mainRing.length; i++) {
			// Numbering 1 starts at head2 and walks backward, which covers the mirror image.
			res[1][mainRing[(idxHead2 + len - i) % len]] = ++lastAtom;
		}
		if (l1 == l2) {
			lastAtom = 0;
			for (int i = 0; i < mainRing.length; i++) {
				res[2][mainRing[(idxHead1 + len - i) % len]] = ++lastAtom;
			}
			lastAtom = 0;
			for (int i = 0; i < mainRing.length; i++) {
				res[3][mainRing[(idxHead2 + i) % len]] = ++lastAtom;
			}
		}
		// the main bridge atoms are numbered after the main ring, starting from the
		// bridge head numbered 1
		int lastAtom = this.lastAtom;
		for (int n = 0; n < res.length; n++) {
			lastAtom = this.lastAtom;
			// The main bridge is numbered starting from the end next to the head that got locant
			// 1. All numberings share the same count, so lastAtom ends up as ring length plus
			// interior bridge atoms.
			boolean startsWithFirst = res[n][mainBridge[0]] == 1;
			if (startsWithFirst) {
				for (int i = 1; i < mainBridge.length - 1; i++) {
					res[n][mainBridge[i]] = ++lastAtom;
				}
			} else {
				for (int i = mainBridge.length - 1; --i >= 1;) {
					res[n][mainBridge[i]] = ++lastAtom;
				}
			}
		}

		this.lastAtom = lastAtom;
		if (debug) {
			System.out.println("Main Numberings: " + Util.print(res));
		}
		return res;
	}

	/**
	 * Add path to border and removePath from m.
	 * 
	 * @param path can be a path or a ring
	 * @param ring the second argument means that the edge between path[0] and
	 *        path[path.length-1] must be removed too.
	 */
	private void extendBorder(int[] path, boolean ring) {
		Util.addAll(path, border);
		Util.removePath(m, path);
		if (ring) {
			// For a ring, the closing bond between the last and first atom is not part of the
			// path, so it is removed separately.
			Util.removeEdge(m, path[0], path[path.length - 1]);
		}
	}

	/**
	 * Numbering of all secondary bridges.
	 * 
	 * @param secondaryBridges
	 * @param numbering
	 */
	private void performNumberingOfSecondaryBridges(ArrayList secondaryBridges, int[] numbering) {
		int[][] bridges = (int[][]) secondaryBridges.toArray(new int[secondaryBridges.size()][]);
		Comparator numberingComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				int[] bridge1 = (int[]) o1;
				int[] bridge2 = (int[]) o2;
				// Bridges are sorted by descending high-low locant pairs, so the bridge whose
				// highest head is largest is numbered first. Equal pairs fall back to the longer
				// bridge, then to a random order.
				long diff = locantsHighLow(bridge2, numbering) - locantsHighLow(bridge1, numbering);
				if (diff != 0) {
					return (diff < 0) ? -1 : 1;
				} else {
					diff = bridge2.length - bridge1.length;
					if (diff != 0) {
						return (int) diff;
					} else {
						return (Util.randomBoolean() ? -1 : 1);
					}
				}
			}
		};
		Arrays.sort(bridges, numberingComparator);
		for (int b = 0; b < bridges.length; b++) {
			int[] bridge = bridges[b];
			// Interior atoms are numbered starting from the end nearer the higher-numbered bridge
			// head.
			boolean startsWithFirst = numbering[bridge[0]] > numbering[bridge[bridge.length - 1]];
			if (startsWithFirst) {
				for (int i = 1; i < bridge.length - 1; i++) {
					addNumber(bridge[i], numbering);
				}
			} else {
				for (int i = bridge.length - 1; --i >= 1;) {
					addNumber(bridge[i], numbering);
				}
			}
		}
	}

	/**
	 * Add next bridge atomIdx.
	 * 
	 * @param index
	 * @param numbering
	 */
	private void addNumber(int index, int[] numbering) {
		numbering[index] = ++lastAtom;
	}

	/**
	 * Add the length and the locants of the bridge to res. Remove the bridge from m.
	 * 
	 * @param bridge
	 * @param res
	 * @param numbering
	 */
	private void addBridge(int[] bridge, IntVector res, int[] numbering) {
		int locant1 = numbering[bridge[0]];
		int locant2 = numbering[bridge[bridge.length - 1]];
		if (locant2 < locant1) {
			int tmp = locant1;
			locant1 = locant2;
			locant2 = tmp;
		}
		int len = bridge.length - 2;
		res.add(len);
		res.add(locant1);
		res.add(locant2);
		if (debug) {
			System.out.println("Numbering: " + Util.print(numbering));
		}
		extendBorder(bridge, false);
	}

	private int[][] getMainBridgeCandidates(int[] mainRing) {
		int[][] bridgeCandidates = GraphUtil.bridges(m, border, null);
		Comparator mainBridgeComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				int[] bridge1 = (int[]) o1;
				int[] bridge2 = (int[]) o2;
				int lenDiff = bridge2.length - bridge1.length;
				if (lenDiff != 0) {
					return lenDiff;
				}
				// two bridges could have same length
				int balanceDiff = balance(bridge1) - balance(bridge2);
				if (balanceDiff != 0) {
					return balanceDiff;
				}
				// now two bridges must be same length and same balance
				return 0;
			}

			private int balance(int[] bridge) {
				int head1 = bridge[0];
				int head2 = bridge[bridge.length - 1];
				int l1 = Util.distance(head1, head2, mainRing);
				int l2 = Util.distance(head2, head1, mainRing);
				return Math.abs(l2 - l1);
			}
		};
		return Util.smallestMembers(bridgeCandidates, mainBridgeComparator);

	}

	/**
	 * Compute the locant set for the bridge b. It considers the numbers of the two bridge
	 * heads a two digit number. Lower locants are preferred.
	 * 
	 * @param bridge a path having atoms belonging to a bridge.
	 * @param numbering the numbering system for the whole molecule
	 * @return the set of locants
	 * @pre All atoms of bridge are already numbered.
	 */
	private long locantsLowHigh(int[] bridge, int[] numbering) {
		long head1 = numbering[bridge[0]];
		long head2 = numbering[bridge[bridge.length - 1]];
		if (head2 < head1) {
			long tmp = head2;
			head2 = head1;
			head1 = tmp;
		}
		// Packs the lower head locant into the high 32 bits and the higher into the low 32 bits,
		// so comparing the longs compares the lower locants first and breaks ties on the higher
		// one. For heads numbered 9 and 2 this gives (2 << 32) | 9. Locants are non-negative, so
		// the OR cannot disturb the high part.
		return (head1 << 32) | head2;
	}

	private long locantsHighLow(int[] bridge, int[] numbering) {
		long head1 = numbering[bridge[0]];
		long head2 = numbering[bridge[bridge.length - 1]];
		if (head2 > head1) {
			long tmp = head2;
			head2 = head1;
			head1 = tmp;
		}
		// Same packing as locantsLowHigh, but the higher locant goes into the high bits, so
		// comparing the longs compares the higher locants first.
		return (head1 << 32) | head2;
	}

	/**
	 * Format the locants of the bridge heads.
	 * 
	 * @param bridge
	 * @param numbering
	 * @return the locants of the two bridge heads separated by '-'
	 */
	String printBridge(int[] bridge, int[] numbering) {
		return "" + numbering[bridge[0]] + "-" + numbering[bridge[bridge.length - 1]];
	}

	/** {@inheritDoc} */
	@Override
	int parentSeniority() {
		return 1342177280;
	}

	/** {@inheritDoc} */
	@Override
	boolean cyclic() {
		return true;
	}

	/**
	 * Compare descriptors.
	 * 
	 * @param other
	 * @return the result of the point to point comparison of the descriptors
	 */
	int compareSeniority(Part other) {
		// Only the first best descriptor of each system is compared.
		int[] d1 = recognize()[0][0];
		int[] d2 = ((CarbonBridgedRingSystem) other).recognize()[0][0];
		return Util.pointToPointComparison(d1, d2);
	}

	private static boolean debug = false;
}
