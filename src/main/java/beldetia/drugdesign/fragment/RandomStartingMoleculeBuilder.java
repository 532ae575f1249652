package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.StartingMoleculeBuilder;
import beldetia.util.IntVector;

import java.util.Random;
import java.util.Vector;

/**
 * RandomStartingMoleculeBuilder generates random molecules, based on the fragments given in the
 * fragment database.
 */
public class RandomStartingMoleculeBuilder extends StartingMoleculeBuilder implements
		FragmentBasedStrategyObject {
	private static final int DEFAULT_MOLCOUNT = 100;
	private static final int DEFAULT_MAXFRAGMENTCOUNT = 10;

	/**
	 * Number of molecules to generate.
	 */
	private int molCount = DEFAULT_MOLCOUNT;

	/**
	 * Minimum number of fragments used to build a molecule.
	 */
	private int minFragmentCount = 2;

	/**
	 * Maximum number of fragments used to build a molecule.
	 */
	private int maxFragmentCount = DEFAULT_MAXFRAGMENTCOUNT;

	/**
	 * Lowest connection count of the fragments selectable as scaffold.
	 */
	private int lowConnNumber;

	/**
	 * Highest connection count of the fragments selectable as scaffold.
	 */
	private int highConnNumber;

	/**
	 * Low and high end points of the scaffold segment in the fragment database.
	 */
	private int[] segmentBounds;

	private FragmentDB fdb;

	/**
	 * Random source for fragment and attachment selection.
	 */
	private Random random = new Random();

	/**
	 * Upper limit of attempts in generate, so that it cannot loop endlessly.
	 */
	private int maxTrials = 300;

	/**
	 * Creates a new <code>RandomStartingMoleculeBuilder</code> instance.
	 */
	public RandomStartingMoleculeBuilder() {
	}

	//
	// Method from super class StartingMoleculeBuilder
	//

	/**
	 * This is the main method that generates the initial molecules.
	 * 
	 * @param molecules
	 *            A Vector of molecules that will be filled with new generated molecules
	 */
	public void generate(Vector molecules) {
		this.fdb = ((FragmentBasedSearch) this.search).getFragmentdb();

		/*
		 * Initializing the internal needed variables
		 */
		this.highConnNumber = this.maxFragmentCount - 1;
		// this can be more than needed (less in the fdb)
		if (this.highConnNumber > this.fdb.getMaxConnectionPerFragment()) {
			this.highConnNumber = this.fdb.getMaxConnectionPerFragment();
		}

		// scaffolds without connections are only allowed when a single fragment is enough
		if (this.minFragmentCount <= 1) {
			this.lowConnNumber = 0;
		} else {
			this.lowConnNumber = 1;
		}
		this.segmentBounds = this.fdb.getSegmentBoundaries(this.lowConnNumber,
				this.highConnNumber);

		/*
		 * Stop after maxTrials attempts even if not enough molecules were generated.
		 */
		int currTry;
		int i = 0;
		// The loop stops at molCount molecules or after maxTrials attempts, so the vector may end
		// up shorter than molCount.
		for (currTry = 0; (i < this.molCount) && (currTry < this.maxTrials); ++currTry) {
			FragmentedMolecule fm = null;
			try {
				fm = this.generateScaffold();
				fm = this.fillOpenNodes(fm);
			} catch (FragmentationException e) {
				e.printStackTrace();
				// A fragmentation error ends the whole process, including an empty scaffold
				// segment.
				System.exit(1);
			}

			// A null result means a dead end during filling; the attempt counts but adds no
			// molecule.
			if (fm != null) {
				molecules.add(fm);
				i++;
			}
		}
		System.out.println("Generated " + i + " molecules using " + currTry + " attempts.");
	}

	/**
	 * Fills the open attachments of the scaffold. A random attachment is chosen and a compatible
	 * fragment is connected to it, until no open attachments are left. If no compatible fragment
	 * is found for an attachment, null is returned.
	 * 
	 * @param fm
	 *            The FragmentedMolecule in which we should fill out the open nodes
	 * @return The completed molecule, or null.
	 */
	private FragmentedMolecule fillOpenNodes(FragmentedMolecule fm)
			throws FragmentationException {
		while (fm.getAttachmentCount() > 0) {
			/*
			 * We take a random open attachment, look for fragments compatible with it and connect
			 * one of them at a random compatible attachment of the new fragment.
			 */
			int oConn = this.random.nextInt(fm.getAttachmentCount());

			/*
			 * minExtraConn: at least one extra connection is required while the fragment count
			 * would stay below the minimum. maxExtraConn: how many extra connections the new
			 * fragment may bring without exceeding the maximum fragment count.
			 */
			int maxExtraConn = this.maxFragmentCount - fm.getAttachmentCount()
					- fm.getFragmentCount();

			int minExtraConn;
			if (fm.getFragmentCount() + fm.getAttachmentCount() < this.minFragmentCount) {
				minExtraConn = 1;
			} else {
				minExtraConn = 0;
			}

			FragmentConnectionTypes.FCTRecord attachmentType = fm.getAttachmentType(oConn);

			// Bounds are counted in attachments of the new fragment: one is used by this
			// connection, plus the extra ones.
			IntVector possibleFragments = this.fdb.getAllCompatibleFragIndices(
					attachmentType,
					minExtraConn + 1,
					maxExtraConn + 1);
			if ((possibleFragments == null) || (possibleFragments.size() == 0)) {
				return null; // this is in case if no possible attachment found
			}

			int fi = this.random.nextInt(possibleFragments.size());
			FragmentedMolecule newPart = this.fdb.getFragment(possibleFragments
					.elementAt(fi));
			int oConnNewPart = newPart.getRandomCompAttachmentIdx(attachmentType);

			if ((oConn == -1) || (oConnNewPart == -1)) {
				throw new FragmentationException("Incompatible connection!");
			}

			/*
			 * The connect method updates the attachments and connections.
			 */
			fm = FragmentedMolecule.connect(fm, oConn, newPart, oConnNewPart);
		}
		return fm;
	}

	/**
	 * Selects a random fragment from the scaffold segment of the fragment database and returns a
	 * clone of it as the scaffold.
	 */
	private FragmentedMolecule generateScaffold() throws FragmentationException {
		// Equal bounds mean the segment is empty, and nextInt(0) would throw.
		if (this.segmentBounds[1] == this.segmentBounds[0]) {
			throw new FragmentationException(
					"Cannot generate molecule with such constraints.");
		}
		int fIndex = this.random
				.nextInt(this.segmentBounds[1] - this.segmentBounds[0])
				+ this.segmentBounds[0];

		return this.fdb.getFragmentClone(fIndex);
	}

	/**
	 * @return Returns the molCount.
	 */
	public int getMolCount() {
		return this.molCount;
	}

	/**
	 * @param newMolCount
	 *            The molCount to set.
	 */
	public void setMolCount(int newMolCount) {
		this.molCount = newMolCount;
	}

	/**
	 * @return Returns the minFragments.
	 */
	public int getMinFragmentCount() {
		return this.minFragmentCount;
	}

	/**
	 * @param argMinFragmentCount
	 *            The minFragments to set.
	 */
	public void setMinFragmentCount(int argMinFragmentCount) {
		this.minFragmentCount = argMinFragmentCount;
	}

	/**
	 * @return Returns the maxFragmentCount.
	 */
	public int getMaxFragmentCount() {
		return this.maxFragmentCount;
	}

	/**
	 * @param argMaxFragmentCount
	 *            The maxFragments to set.
	 */
	public void setMaxFragmentCount(int argMaxFragmentCount) {
		this.maxFragmentCount = argMaxFragmentCount;
	}
}
