package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.StrategyObject;
import beldetia.formats.MolImporter;
import beldetia.reaction.FragmenterConfig;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * The fragments the molecules are built of: a fragment file written by the Fragmenter (with
 * the attachment data in the atom labels) read with the fragmentation configuration that
 * made it. The fragments are ordered by their number of attachments, so the fragments with
 * a given range of attachments form a segment of indices.
 */
public class FragmentDB extends StrategyObject implements FragmentBasedStrategyObject {

	private FragmentedMolecule[] fragments = null;

	/**
	 * Reads the fragments.
	 * @param fragmentFile          the fragment file
	 * @param fragmentationXmlFile  the Fragmenter configuration of the fragments
	 * @param minOccurrence         fragments counted fewer times (in the count tag of the
	 *                              configuration) are left out
	 */
	public FragmentDB(String fragmentFile, String fragmentationXmlFile, int minOccurrence)
			throws IOException, FragmentationException {
		FragmenterConfig fc = new FragmenterConfig(new File(fragmentationXmlFile));
		FragmentConnectionTypes fct = new FragmentConnectionTypes(fc);
		String countTag = fc.getCountTag();
		ArrayList list = new ArrayList();
		MolImporter importer = new MolImporter(fragmentFile);
		try {
			Molecule mol;
			while ((mol = importer.read()) != null) {
				String count = (countTag != null) ? mol.getProperty(countTag) : null;
				if (count != null && Integer.parseInt(count.trim()) < minOccurrence) {
					continue;
				}
				list.add(new FragmentedMolecule(mol, "F" + (list.size() + 1), fc, fct));
			}
		} finally {
			importer.close();
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((FragmentedMolecule)o1).getAttachmentCount() - ((FragmentedMolecule)o2).getAttachmentCount();
			}
		});
		fragments = (FragmentedMolecule[])list.toArray(new FragmentedMolecule[list.size()]);
	}

	/**
	 * Returns the largest number of attachments of a fragment; 0 if there are no fragments.
	 */
	public int getMaxConnectionPerFragment() {
		return (fragments.length == 0) ? 0 : fragments[fragments.length - 1].getAttachmentCount();
	}

	/**
	 * Returns the index range {first, last + 1} of the fragments with low to high attachments.
	 */
	public int[] getSegmentBoundaries(int low, int high) {
		int first = 0;
		while (first < fragments.length && fragments[first].getAttachmentCount() < low) {
			first++;
		}
		int end = first;
		while (end < fragments.length && fragments[end].getAttachmentCount() <= high) {
			end++;
		}
		return new int[]{first, end};
	}

	/**
	 * Returns the indices of the fragments with minConn to maxConn attachments of which one
	 * can be connected to an attachment of the given type.
	 */
	public IntVector getAllCompatibleFragIndices(FragmentConnectionTypes.FCTRecord type, int minConn, int maxConn) {
		int[] bounds = getSegmentBoundaries(minConn, maxConn);
		IntVector indices = new IntVector();
		Vector compTypes = type.getCompatibleConnectionTypes();
		for (int i = bounds[0]; i < bounds[1]; i++) {
			for (int j = 0; j < fragments[i].getAttachmentCount(); j++) {
				if (compTypes.contains(fragments[i].getAttachmentType(j))) {
					indices.add(i);
					break;
				}
			}
		}
		return indices;
	}

	public FragmentedMolecule getFragment(int i) {
		return fragments[i];
	}

	public FragmentedMolecule getFragmentClone(int i) {
		return (FragmentedMolecule)fragments[i].clone();
	}

	/**
	 * Prints the fragments with their numbers of attachments.
	 */
	public void dump() {
		for (int i = 0; i < fragments.length; i++) {
			System.out.println(i + "\t" + fragments[i].getAttachmentCount() + "\t" + fragments[i].toFormat("cxsmiles"));
		}
	}
}
