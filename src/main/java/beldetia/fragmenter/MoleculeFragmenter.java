/*
 * Breaks a molecule into SMILES fragments by cutting carbon–carbon single bonds, and aromatic ones
 * when enabled, where one carbon is also bonded to a non-carbon atom. It then rebuilds every chain
 * of adjacent cut bonds, up to maxBondCount bonds long. calculateFragments clones the molecule
 * once per processor and derives the cut bonds, the primitive pieces left after removing them, and
 * a graph of which cut bonds touch a shared piece. createSequences walks that graph into
 * bond-index paths, deduplicated as sets, and MoleculeCreator threads rejoin the pieces along each
 * path. setMolecule must be called before calculateFragments, and main wraps the same steps for
 * command-line use.
 */
package beldetia.fragmenter;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoleculeFragmenter implements Licensable {

    /**
     * molecule structure to fragment
     */
    private Molecule molecule;

    /**
     * maximal number of CCQ bonds in defined fragments
     */
    private int maxBondCount = Integer.MAX_VALUE;

    /**
     * if true, output fragments will be explicitized
     */
    private boolean explicitizedOutput = false;

    /**
     * if true, aromatic bonds can be broken
     */
    private boolean cleaveAromaticBonds = false;

    /**
     * Passed with the fixed name "Fragmenter" to the license handler by isLicensed and
     * checkLicense; set through setLicenseEnvironment.
     */
    private String licenseEnviroment = "";

    /**
     * Opened once in the constructor and used by calculateFragments for the whole molecule and the
     * primitive pieces; each MoleculeCreator opens its own exporter for the rejoined pieces.
     */
    private SmilesExport smilesExport = new SmilesExport();

    /**
     * available number of processors
     */
    private static final int processorCount = Runtime.getRuntime().availableProcessors();

    /**
     * memory size of an integer
     */
    private static final int integerMemorySize = 22;

    /**
     * number of maximal elements which can be stored in a collection
     */
    private static final int maxCollectionSize = (int) Math.floor((Runtime.getRuntime().maxMemory() / integerMemorySize) / 2);
    
    
    /**
     * Sum of the lengths of all stored paths, not their count. createSequences stops draining once
     * it reaches maxCollectionSize, which is the JVM maximum memory divided by integerMemorySize
     * and then halved: 1073741824 bytes gives 48806446, then 24403223.
     */
    private int sequencesSize = 0;

	/**
	 * Sum of the lengths of the paths waiting in the queue; during a walk it changes only inside a
	 * lock on the queue, and reaching maxCollectionSize sets queueSizeLimitExceed.
	 */
	private int queueSize = 0;

	/**
	 * Bond-index path whose hash() gives an order-free key, so createSequences keeps one path per
	 * set of bonds.
	 */
	private static class HashedArrayList extends ArrayList {
    	
		/**
		 * Length of every hash() list. It is static, so it is shared by all instances and all
		 * fragmenters, and calculateFragments sets it to the number of cut bonds before any path
		 * is hashed. Every element must be an Integer below it.
		 */
		private static int maxElementCount = 0;

		public HashedArrayList() {
			super();
		}
		
		public HashedArrayList(Collection col) {
			super(col);
		}
		
		public HashedArrayList(int size) {
			super(size);
		}
		
		/**
		 * Hashes this list into a fixed-size list of maxElementCount flags,
		 * where the index of each contained element is set to TRUE
		 */
		public List hash() {
			// Indices not present stay null, so two lists are equal exactly when they hold the
			// same bond numbers: with 3 cut bonds, [0, 2] and [2, 0] both become [TRUE, null,
			// TRUE].
			Boolean[] hash = new Boolean[maxElementCount];
			int n = size();			
			for (int i = 0; i < n; i++) {
				// Integer.hashCode is the value itself, so each bond number selects its own slot.
				hash[this.get(i).hashCode()] = Boolean.TRUE;
			}
			return Arrays.asList(hash);
		}
		
		public static void setMaxElementCount(int count) {
			maxElementCount = count;
		}
		
		private static final long serialVersionUID = 4428159751996597847L;
    	
    }
    
	/**
	 * Once set, no walk queues new paths, but queued paths are still drained and stored; it also
	 * makes createSequences print the partial-result warning.
	 */
	private boolean queueSizeLimitExceed = false;

	/**
	 * system dependent new line character 
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * system dependent column separator for help
	 */
	private static final String columnSeparator = "\t\t\t\t";

	/**
	 * Printed by printHelp to standard output.
	 */
	private static final String HELP_TEXT =
		"MoleculeFragmenter" + lineSeparator +
		"Usage:" + lineSeparator +
		"molfragment <moleculefile>/<smiles> " +
			"[-o <outputFile>] " +
			"[-f <smiles/sdf/rdf/mrv>] " +
			"[-m <maxBondCount>] " +
			"[-e] " +
			"[-l <logfile>]"
			+ lineSeparator
			+ lineSeparator
			+ "General Options:" + lineSeparator
			+ "-h,--help" + columnSeparator + "this help message" + lineSeparator
			+ "-o,"  + columnSeparator + "output file path (if not set standard output will be used)" + lineSeparator
			+ "-f,"  + columnSeparator + "output format (default is smiles)" + lineSeparator
			+ "-m,"  + columnSeparator + "maximum count of the CCQ bonds in the generated fragments (default is unlimited)" + lineSeparator
			+ "-e,"  + columnSeparator + "add explicit hydrogens to the fragments" + lineSeparator
			+ "-l,"  + columnSeparator + "log file path" + lineSeparator
			+ lineSeparator
			+ "Examples: " + lineSeparator
			+ "molfragment NC(CSC(Cl)=CCl)C(O)=O" + lineSeparator
			+ "molfragment NC(CSC(Cl)=CCl)C(O)=O -f mrv" + lineSeparator
			+ "molfragment NC(CSC(Cl)=CCl)C(O)=O -f mrv -e";


	/**
	 * Turns one share of bond-index paths into SMILES strings, using the cut-bond array and maps
	 * built from its own molecule clone rather than shared ones.
	 */
	private static class MoleculeCreator implements Runnable {

		/**
		 * Result set shared by all creators; every add is done under a lock on it.
		 */
		private final Collection fragments;
		private final Collection sequences;
		/**
		 * Cut bonds, indexed by the numbers stored in the paths.
		 */
		private final MolBond[] neededBonds;
		private final Map fragmentNumFragmentMap;
		private final Map atomFragmentNumMap;
		private final SmilesExport smilesExport = new SmilesExport();

		public MoleculeCreator(Collection fragments, Collection sequences, MolBond[] neededBonds,
				Map fragmentNumFragmentMap, Map atomFragmentNumMap) {
			this.fragments = fragments;
			this.sequences = sequences;
			this.neededBonds = neededBonds;
			this.fragmentNumFragmentMap = fragmentNumFragmentMap;
			this.atomFragmentNumMap = atomFragmentNumMap;
			// If opening fails, the trace is printed and the creator is still built.
			try {
				smilesExport.open("smiles:u");
			} catch (MolExportException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			for (Iterator it = sequences.iterator(); it.hasNext();) {
				List seq = (List)it.next();
				// One new molecule per path, assembled from the primitive pieces on both sides of
				// each cut bond plus the bond itself.
				Molecule fragment = new Molecule();
				int n = seq.size();
				for (int i = 0; i < n; i++) {
					Integer bondNum = (Integer)seq.get(i);
					MolBond bond = neededBonds[bondNum.intValue()];
					Molecule frag1 = (Molecule)fragmentNumFragmentMap.get(atomFragmentNumMap.get(bond.getAtom1()));
					Molecule frag2 = (Molecule)fragmentNumFragmentMap.get(atomFragmentNumMap.get(bond.getAtom2()));
					MolAtom[] atoms1 = frag1.getAtomArray();
					MolAtom[] atoms2 = frag2.getAtomArray();
					MolAtom[] atoms = new MolAtom[atoms1.length + atoms2.length];
					System.arraycopy(atoms1, 0, atoms, 0, atoms1.length);
					System.arraycopy(atoms2, 0, atoms, atoms1.length, atoms2.length);
					for (int j = 0; j < atoms.length; j++) {
						// A piece can be reached from several bonds of one path, and both ends of
						// a bond can lie in one piece, so contains keeps each atom and bond from
						// being added twice.
						if (!fragment.contains(atoms[j])) {
							fragment.add(atoms[j]);
						}
					}
					MolBond[] bonds1 = frag1.getBondArray();
					MolBond[] bonds2 = frag2.getBondArray();
					MolBond[] bonds = new MolBond[bonds1.length + bonds2.length];
					System.arraycopy(bonds1, 0, bonds, 0, bonds1.length);
					System.arraycopy(bonds2, 0, bonds, bonds1.length, bonds2.length);
					for (int j = 0; j < bonds.length; j++) {
						if (!fragment.contains(bonds[j])) {
							fragment.add(bonds[j]);
						}
					}
					// Paths never repeat a bond, so the cut bond itself is added without a check.
					fragment.add(bond);
				}
				try {
					// Identical strings from different paths or threads collapse in the set. An
					// export failure becomes a RuntimeException that ends only this thread;
					// calculateFragments still joins it and returns what the other threads added.
					String frag = smilesExport.toSMILES(fragment);
					synchronized (fragments) {
						fragments.add(frag);
					}
				} catch (Exception exception) {
					throw new RuntimeException(exception);
				}
			}
		}

	}

	public MoleculeFragmenter() {
		try {
			// A failure to open the exporter is only printed.
			smilesExport.open("smiles:u");
		} catch (MolExportException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calculates the fragments of the molecule
	 *
	 * @return calculated fragments in SMILES format as a unique collection object
	 */
	public Collection calculateFragments() throws LicenseException {
		// The license is checked before any work; the counters and the limit flag are reset
		// because they persist across calls on the same instance.
		checkLicense();
		queueSize = 0;
		sequencesSize = 0;
		queueSizeLimitExceed = false;

		// Synchronized because MoleculeCreator threads add to it concurrently; equal SMILES
		// strings are stored once.
		Collection fragments = Collections.synchronizedCollection(new HashSet());

		try {
			// The whole molecule is always the first result. When explicit output is requested,
			// hydrogens are added to a clone, so the stored molecule keeps them implicit.
			if (!explicitizedOutput) {
				fragments.add(smilesExport.toSMILES(molecule));
			} else {
				Molecule m = this.molecule.cloneMolecule();
				m.addExplicitHydrogens(255);
				fragments.add(smilesExport.toSMILES(m));
			}
		} catch (MolExportException exception) {
			exception.printStackTrace();
		}

		Map[] atomFragmentNumMaps = new Map[processorCount];
		Map[] fragmentNumFragmentMaps = new Map[processorCount];
		MolBond[][] neededBondsArray = new MolBond[processorCount][];
		Map[] neighbourMaps = new Map[processorCount];
		Molecule[] primitiveFragments = null;
		// Each processor gets a separate clone and separate structures. The paths are built from
		// index 0 only but are used with every copy, which relies on each clone producing its cut
		// bonds in the same order.
		for (int i = 0; i < processorCount; i++) {
			Molecule mol = molecule.cloneMolecule();
            // Aromatizing first lets ring bonds carry the AROMATIC type that collectNeededBonds
            // cuts only when cleaveAromaticBonds is set.
            mol.aromatize();
			neededBondsArray[i] = collectNeededBonds(mol);
			// Must run before any hash() call in createSequences.
			HashedArrayList.setMaxElementCount(neededBondsArray[i].length);
			primitiveFragments = createPrimitiveFragments(neededBondsArray[i], mol);
			fragmentNumFragmentMaps[i] = createFragmentMap(primitiveFragments);
			atomFragmentNumMaps[i] = createAtomFragmentNumMap(primitiveFragments);
			Map atomBondNumsMap = createAtomBondNumsMap(neededBondsArray[i]);
			neighbourMaps[i] = createNeighbourMap(neededBondsArray[i], atomFragmentNumMaps[i], fragmentNumFragmentMaps[i], atomBondNumsMap);
		}

		try {
			// Uses the pieces of the last clone built. Only pieces passing isFragmentNeeded are
			// output; rejoined pieces from MoleculeCreator are not filtered.
			for (int i = 0; i < primitiveFragments.length; i++) {
				if (isFragmentNeeded(primitiveFragments[i])) {
					String frag = smilesExport.toSMILES(primitiveFragments[i]);
					fragments.add(frag);
				}
			}
		} catch (MolExportException e) {
			e.printStackTrace();
		}

		// The paths are split into one share per thread. Clearing the map afterwards leaves the
		// shares intact, because splitSequences copies them into new arrays.
		Collection sequences = createSequences(neighbourMaps[0]);
		Collection[] subsequences = splitSequences(sequences);
		sequences.clear();
		Thread[] threads = new Thread[processorCount];
		for (int i = 0; i < processorCount; i++) {
			threads[i] = new Thread(new MoleculeCreator(fragments, subsequences[i],
					neededBondsArray[i], fragmentNumFragmentMaps[i], atomFragmentNumMaps[i]));
			threads[i].start();
		}
		// An interrupt during a join is swallowed and the loop moves on to the next thread.
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException exception) {
			}
		}

		return fragments;
	}

	/**
	 * Calculates the fragments of the molecule and returns a String array which is build from the collection object
	 * @see #calculateFragments()
	 */
	public String[] calculateFragmentsArray() throws LicenseException {
		Collection fragments = calculateFragments();
		// The array order follows the HashSet's iteration order.
		return (String[]) fragments.toArray(new String[fragments.size()]);
	}

	/**
	 * Calculates the fragments of the given molecule
	 * Equivalent to {@link #setMolecule(Molecule)} and {@link #calculateFragments()}
	 *
	 * @param molecule to fragment
	 */
	public String[] calculateFragments(Molecule molecule) throws LicenseException {
		setMolecule(molecule);
		return calculateFragmentsArray();
	}
	
	public void setMolecule(Molecule molecule) {
		// Hydrogens are made implicit so that hydrogens bonded to carbon are not taken as the
		// non-carbon partner in collectNeededBonds.
		this.molecule = molecule.cloneMolecule();
		this.molecule.implicitizeHydrogens(255);
	}

	/**
	 * Sets a new threshold for the number of allowed CCQ bonds in a fragment
	 */
	public void setMaxBondCount(int maxBondCount) {
		// Limits path length in queueNewPaths. A value of 0 or 1 still yields single-bond paths,
		// since those are stored before any extension.
		this.maxBondCount = maxBondCount;
	}

	/**
	 * Calculate explicit Hydrogen atom count for the output fragments
	 *
	 * @return true if explicit Hydrogen count is added to the output fragments
	 */
	public boolean isExplicitizedOutput() {
		return explicitizedOutput;
	}

	/**
	 * Switch on/off calculation of explicit Hydrogen in the output fragments
	 */
	public void setExplicitizedOutput(boolean explicitizedOutput) {
		this.explicitizedOutput = explicitizedOutput;
	}

	/**
	 * Returns if the fragmentation program allows breaking aromatic bonds
	 */
	public boolean isCleaveAromaticBonds() {
		return cleaveAromaticBonds;
	}

	/**
	 * Allows or denies to build new fragments using broken aromatic bonds
	 */
	public void setCleaveAromaticBonds(boolean cleaveAromaticBonds) {
		this.cleaveAromaticBonds = cleaveAromaticBonds;
	}

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Fragmenter", licenseEnviroment);
	}

	public void setLicenseEnvironment(String env) {
		licenseEnviroment = env;
	}

	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Fragmenter", licenseEnviroment);
	}
	
	/**
	 * Gives each thread floor(n / processorCount) paths and the last thread the remainder as well:
	 * 10 paths on 4 processors give 2, 2, 2 and 4, and 3 paths on 4 give 0, 0, 0 and 3.
	 */
	private Collection[] splitSequences(Collection sequences) {
		Collection[] subSequences = new Collection[processorCount];
		Object[] seqs = sequences.toArray();
		int subsequenceSize = (int)Math.floor(((float)seqs.length)/processorCount);
		for (int i = 0; i < subSequences.length; i++) {
			// For the last share the max term equals n, since processorCount times the share size
			// never exceeds n, so the length is whatever is left.
			int sequenceLength = (i == subSequences.length-1)?Math.max((i+1)*subsequenceSize, seqs.length)-i*subsequenceSize:subsequenceSize;
			Object[] objects = new Object[sequenceLength];
			System.arraycopy(seqs, i*subsequenceSize, objects, 0, sequenceLength);
			subSequences[i] = Arrays.asList(objects);
		}
		return subSequences;
	}

	/**
	 * Enumerates paths through the cut-bond graph, one starting bond at a time. The single-bond
	 * path is stored and its extensions queued, then processorCount threads drain the queue,
	 * storing each path and queuing its one-bond extensions from its last bond. Paths are keyed by
	 * hash(), so a set of bonds reached in several orders is stored once.
	 */
	private Collection createSequences(final Map neighbourMap) {
		final Map sequences = Collections.synchronizedMap(new LinkedHashMap());
		final LinkedList queue = new LinkedList();
		for (Iterator it = neighbourMap.keySet().iterator(); it.hasNext();) {
			Integer startingNode = (Integer) it.next();
			final HashedArrayList startingSequence = new HashedArrayList();
			startingSequence.add(startingNode);
			List hash = startingSequence.hash();
			if (!sequences.containsKey(hash)) {
				sequences.put(hash, startingSequence);
				sequencesSize += startingSequence.size();
			}
			List neighbours = (List)neighbourMap.get(startingNode);
			if (!queueSizeLimitExceed) {				
				queueNewPaths(startingSequence, neighbours, queue);
			}
			// Threads are started fresh for each starting bond and joined before the next starting
			// bond is taken.
			Thread[] threads = new Thread[processorCount];
			for (int i = 0; i < processorCount; i++) {
				threads[i] = new Thread(new Runnable() {
					public void run() {
						boolean done = false;
						while (!done) {
							HashedArrayList nextSequence = null;
							synchronized (queue) {
								// A thread stops when it sees an empty queue or when the stored
								// total reaches the cap; reaching the queue cap only blocks
								// further queuing.
								done = queue.isEmpty() || sequencesSize >= maxCollectionSize;
								if (queueSize >= maxCollectionSize) {
									queueSizeLimitExceed = true;
								}
								if (!done) {
									nextSequence = (HashedArrayList)queue.removeFirst();
									queueSize -= nextSequence.size(); 
								}
							}
							if (nextSequence != null) {
								List hash = nextSequence.hash();
								if (!sequences.containsKey(hash)) {
									sequences.put(hash, nextSequence);
									sequencesSize += nextSequence.size();
								}
								// Extension always continues from the last bond, so each new bond
								// touches one of the two pieces joined by the previous bond.
								List neighbours = (List)neighbourMap.get(nextSequence.get(nextSequence.size()-1));
                                if (!queueSizeLimitExceed) {
                                    queueNewPaths(nextSequence, neighbours, queue);
                                }
							}
						}
					}
				});
				threads[i].start();
			}
			for (int i = 0; i < threads.length; i++) {
				try {
					threads[i].join();
				} catch (InterruptedException exception) {
				}
			}
		}
		// Drops any paths left when the stored-total cap stopped the threads.
		queue.clear();

		if (queueSizeLimitExceed || sequencesSize >= maxCollectionSize) {
			System.err.println("WARNING: Memory size limit exceed. Only partial result will be available!");
		}
		// Values view of the map; calculateFragments clears it after splitting.
		return sequences.values();
	}

    /**
     * Queues a copy of the path extended by each neighbour and keeps queueSize in step under the
     * queue lock; the passed path itself is not changed.
     */
    private void queueNewPaths(List nextSequence, List neighbours, LinkedList queue) {
        for (Iterator nn = neighbours.iterator(); nn.hasNext();) {
            Integer nextFragNum = (Integer)nn.next();
            // A path takes one more bond only while it is shorter than maxBondCount, so sequences
            // reach at most maxBondCount bonds. Repeated bonds are rejected, so the paths never cycle.
            if (nextSequence.size() < maxBondCount && !nextSequence.contains(nextFragNum)) {
                List sequence = new HashedArrayList(nextSequence);
                sequence.add(nextFragNum);
                synchronized (queue) {
                    queue.add(sequence);
                    queueSize += sequence.size();
                }
            }
        }
    }

	/**
	 * Mutates the given clone by removing every cut bond, then splits what remains into connected
	 * pieces. The removed bond objects are still read later for their end atoms by
	 * createNeighbourMap and MoleculeCreator.
	 */
	private Molecule[] createPrimitiveFragments(MolBond[] neededBonds, Molecule molecule) {
		Molecule[] primitiveFragments = null;
		for (int i = 0; i < neededBonds.length; i++) {
			molecule.removeEdge(neededBonds[i]);
		}

		primitiveFragments = molecule.convertToFrags();
		// Explicit hydrogens are added per piece, so rejoined pieces carry them too, and
		// isFragmentNeeded counts them toward its three-atom minimum.
		if (explicitizedOutput) {
			for (int i = 0; i < primitiveFragments.length; i++) {
				primitiveFragments[i].addExplicitHydrogens(255);
			}
		}
		return primitiveFragments;
	}

	/**
	 * Maps each atom to its piece's array index; createFragmentMap uses the same indices, so
	 * together the two maps lead from an atom to its piece.
	 */
	private Map createAtomFragmentNumMap(Molecule[] fragments) {
		Map atomFragmentNumMap = new HashMap();
		for (int i = 0; i < fragments.length; i++) {
			MolAtom[] atoms = fragments[i].getAtomArray();
			for (int j = 0; j < atoms.length; j++) {
				atomFragmentNumMap.put(atoms[j], new Integer(i));
			}
		}
		return atomFragmentNumMap;
	}

	/**
	 * Maps each end atom of a cut bond to the set of cut-bond indices touching it: bonds 0 = a–b
	 * and 1 = b–c give a {0}, b {0, 1} and c {1}.
	 */
	private Map createAtomBondNumsMap(MolBond[] bonds) {
		Map atomBondNumMap = new HashMap();
		for (int i = 0; i < bonds.length; i++) {
			MolAtom atom1 = bonds[i].getAtom1();
			MolAtom atom2 = bonds[i].getAtom2();
			if (!atomBondNumMap.containsKey(atom1)) {
				Collection bondNums = new HashSet();
				bondNums.add(new Integer(i));
				atomBondNumMap.put(atom1, bondNums);
			} else {
				((Collection)atomBondNumMap.get(atom1)).add(new Integer(i));
			}
			if (!atomBondNumMap.containsKey(atom2)) {
				Collection bondNums = new HashSet();
				bondNums.add(new Integer(i));
				atomBondNumMap.put(atom2, bondNums);
			} else {
				((Collection)atomBondNumMap.get(atom2)).add(new Integer(i));
			}
		}
		return atomBondNumMap;
	}

	private Map createFragmentMap(Molecule[] fragments) {
		Map fragmentMap = new HashMap();
		for (int i = 0; i < fragments.length; i++) {
			fragmentMap.put(new Integer(i), fragments[i]);
		}
		return fragmentMap;
	}

	/**
	 * For each cut bond i, lists every other cut bond with an end in either piece that i joins;
	 * these are the bonds that can follow i in a path while the rejoined molecule stays connected.
	 * Keys run from 0 upward in order, so createSequences starts from the lowest index.
	 */
	private Map createNeighbourMap(MolBond[] neededBonds, Map atomFragmentNumMap, Map fragmentNumFragmentMap, Map atomBondNumsMap) {
		Map neighbourMap = new LinkedHashMap();
		List[] neighbourLists = new ArrayList[neededBonds.length];
		for (int i = 0; i < neededBonds.length; i++) {
			neighbourLists[i] = new ArrayList();
			Integer firstFragKey = (Integer)atomFragmentNumMap.get(neededBonds[i].getAtom1());
			Integer secondFragKey = (Integer)atomFragmentNumMap.get(neededBonds[i].getAtom2());
			Molecule firstFrag = (Molecule)fragmentNumFragmentMap.get(firstFragKey);
			Molecule secondFrag = (Molecule)fragmentNumFragmentMap.get(secondFragKey);
			MolAtom[] firstFragAtoms = firstFrag.getAtomArray();
			MolAtom[] secondFragAtoms = secondFrag.getAtomArray();
			MolAtom[] atoms = new MolAtom[firstFragAtoms.length + secondFragAtoms.length];
			System.arraycopy(firstFragAtoms, 0, atoms, 0, firstFragAtoms.length);
			System.arraycopy(secondFragAtoms, 0, atoms, firstFragAtoms.length, secondFragAtoms.length);
			// When both ends of a bond lie in one piece, its atoms appear twice here; the contains
			// check keeps each neighbour once.
			for (int j = 0; j < atoms.length; j++) {
				if (atomBondNumsMap.containsKey(atoms[j])) {
					Collection bondNums = (Collection)atomBondNumsMap.get(atoms[j]);
					for (Iterator it = bondNums.iterator(); it.hasNext();) {
						Integer bondNumKey = (Integer)it.next();
						int bondNum = bondNumKey.intValue();
						if (i != bondNum) {
							if (!neighbourLists[i].contains(bondNumKey)) {
								neighbourLists[i].add(bondNumKey);
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < neighbourLists.length; i++) {
			neighbourMap.put(new Integer(i), neighbourLists[i]);
		}
		return neighbourMap;
	}

	/**
	 * Collects the cut bonds: for each bond joining exactly one carbon to a non-carbon atom, every
	 * single bond, or aromatic bond when cleaveAromaticBonds is set, from that carbon to a
	 * neighbouring carbon. In C1–C2–O, the C2–O bond selects C2, whose carbon neighbour C1 yields
	 * C1–C2; C2–O itself is never cut.
	 */
	private MolBond[] collectNeededBonds(Molecule molecule) {
		MolBond[] bonds = molecule.getBondArray();
		List neededEdges = new ArrayList();
		// Needed because neighbour lookups on the molecule take atom indices.
		HashMap atomMap = new LinkedHashMap();
		MolAtom[] atoms = molecule.getAtomArray();
		atomMap.clear();
		for (int i = 0; i < atoms.length; i++) {
			atomMap.put(atoms[i], new Integer(i));
		}
		for (int i = 0; i < bonds.length; i++) {
			MolAtom atom1 = bonds[i].getAtom1();
			MolAtom atom2 = bonds[i].getAtom2();
			// XOR keeps bonds with exactly one carbon end, skipping carbon–carbon bonds and bonds
			// between two non-carbon atoms.
			if ((atom1.getAtno() != 6) ^ (atom2.getAtno() != 6)) {
				MolAtom carbon = atom1.getAtno() == 6 ? atom1 : atom2;
				MolAtom hetero = atom2 == carbon ? atom1 : atom2;
				int atomNum = ((Integer)atomMap.get(carbon)).intValue();
				int neighbourCount = molecule.getNeighborCount(atomNum);
				for (int j = 0; j < neighbourCount; j++) {
					MolAtom neighbour = molecule.getAtom(molecule.getNeighbor(atomNum, j));
					if (neighbour != hetero) {
						if (neighbour.getAtno() == 6) {
							int neighbourBondCount = neighbour.getBondCount();
							for (int k = 0; k < neighbourBondCount; k++) {
								MolBond neighbourBond = neighbour.getBond(k);
								if ((neighbourBond.getType() == MolBond.SINGLE) ||
										((neighbourBond.getType() == MolBond.AROMATIC) && this.cleaveAromaticBonds)) {
									// Only the neighbour's bond back to the selected carbon
									// qualifies, that is, the bond between the two carbons.
									if (neighbourBond.getOtherAtom(neighbour) == carbon) {
										// A carbon bonded to several non-carbon atoms selects the
										// same bond again; contains stores it once.
										if (!neededEdges.contains(neighbourBond)) {
											neededEdges.add(neighbourBond);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return (MolBond[])neededEdges.toArray(new MolBond[neededEdges.size()]);
	}

	/**
	 * Keeps a piece only if it has at least three atoms and at least one atom that is neither
	 * carbon nor hydrogen; the loop stops at the first such atom.
	 */
	private boolean isFragmentNeeded(Molecule molecule) {
		boolean needed = false;
		if (molecule.getAtomCount() < 3) {
			return false;
		}
		MolAtom[] atoms = molecule.getAtomArray();
		int i = 0;
		for (; i < atoms.length && !needed; i++) {
			needed = atoms[i].getAtno() != 6 && atoms[i].getAtno() != 1;
		}
		return needed;
	}

	/**
	 * Reads molecules from a file, a literal argument or standard input, and writes every fragment
	 * of each molecule either as a SMILES line or through an exporter in the chosen format.
	 */
	public static void main(String[] argv) {
		Set switches = new HashSet();
		// Switches are checked only when there are two or more arguments, so a lone unknown switch
		// is taken as molecule input.
		if (argv.length > 1) {
			for (int i = 0; i < argv.length; i++) {
				if (argv[i].startsWith("-")) {
					if (isSwitchCorrect(argv[i])) {
						switches.add(argv[i]);
					} else {
						printHelp();
						return;
					}
				}
			}
		}
		// containsAllNeededSwitch always returns true, so help is printed here only for -h or
		// --help as the first argument.
		if (argv.length > 0 && (argv[0].equals("--help") || argv[0].equals("-h") || !containsAllNeededSwitch(switches))) {
			printHelp();
			return;
		}
		InputStream in  = System.in;
		OutputStream out = System.out;
		OutputStream err = System.err;
		String outFormat = "smiles:u";
		MoleculeFragmenter moleculeFragmenter = new MoleculeFragmenter();
		PrintWriter printerr = new PrintWriter(err);
		// Options with a value consume the next argument. Any other argument is the input, read as
		// a file when that path exists and as molecule text otherwise; the last such argument
		// wins.
		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals("-o")) {
				try {
					out = new FileOutputStream(argv[i+1]);
					i++;
				} catch (FileNotFoundException fnfex) {
					printerr.println("Error: could not open output file, exiting.");
					fnfex.printStackTrace(printerr);
					printerr.flush();
					return;
				}
			} else if (argv[i].equals("-f")) {
				outFormat = argv[i+1];
				i++;
			} else if (argv[i].equals("-m")) {
				moleculeFragmenter.setMaxBondCount(Integer.parseInt(argv[i+1]));
				i++;
			} else if (argv[i].equals("-e")) {
				moleculeFragmenter.setExplicitizedOutput(true);
			} else if (argv[i].equals("-l")) {
				try {
					err = new FileOutputStream(argv[i+1]);
					printerr = new PrintWriter(err);
					i++;
				} catch (IOException exception) {
					err = System.err;
					printerr = new PrintWriter(err);
					printerr.println("Warning: could not open log file, System.err is logStream.");
				}
			} else {
				File file = new File(argv[i]);
				if (file.exists()) {
					try {
						in = new FileInputStream(argv[i]);
					} catch (IOException ioex) {
						printerr.println("Error: could not read input molecule file, exiting.");
						ioex.printStackTrace(printerr);
						printerr.flush();
						return;
					}
				} else {
					in = new ByteArrayInputStream(argv[i].getBytes());
				}
			}
		}
		int fragmentCount = 0;
		try {
			MolImporter molImporter = new MolImporter(in);
			MolExporter molExporter = null;
			PrintWriter smilesWriter = null;
			// Only the exact default "smiles:u" writes strings directly; any other format,
			// including plain "smiles", re-imports each SMILES string and passes it to the
			// exporter.
			if (outFormat.equals("smiles:u")) {
				smilesWriter = new PrintWriter(out);
			} else {
				molExporter = new MolExporter(out, outFormat);
			}
			Molecule mol;
			// Each molecule's fragments are written before the next molecule is read; duplicates
			// are removed within one molecule but not across molecules.
			while ((mol = molImporter.read()) != null) {
				moleculeFragmenter.setMolecule(mol);
				String[] fragments = moleculeFragmenter.calculateFragmentsArray();
				fragmentCount += fragments.length;
				for (int i = 0; i < fragments.length; i++) {
					if (molExporter != null) {
						molExporter.write(MolImporter.importMol(fragments[i]));
					} else {
						smilesWriter.println(fragments[i]);
					}
				}
				out.flush();				
			}
			if (molExporter != null) {
				molExporter.close();
			}
			if (smilesWriter != null) {
				smilesWriter.close();
			}
			out.close();
			molImporter.close();
			in.close();
		} catch (IOException ioex) {
			printerr.println("Error: some error has occured during fragmenting process, exiting.");
			ioex.printStackTrace(printerr);
			printerr.flush();
		} catch (LicenseException licEx) {
			printerr.println("Error: license problem has been found, exiting.");
			licEx.printStackTrace(printerr);
			printerr.flush();
		} finally {
			try {
				out.flush();
				out.close();
				in.close();
 			} catch (IOException exception) {
			}
		}
	}

	private static void printHelp() {
		System.out.println(HELP_TEXT);
	}

	/**
	 * Lists the switches accepted by validation; -h and --help are handled separately in main.
	 */
	private static boolean isSwitchCorrect(String switchString) {
		return switchString.equals("-e") || switchString.equals("-o") ||
			switchString.equals("-m") || switchString.equals("-f") || switchString.equals("-l");
	}

	/**
	 * Always true, so no switch is required.
	 */
	private static boolean containsAllNeededSwitch(Set switches) {
		return true;
	}
}
