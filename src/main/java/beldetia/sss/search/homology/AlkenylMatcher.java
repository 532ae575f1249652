/*
 * Starts matching only from a carbon or hydrogen with no ring bonds and no aromatic bond, follows
 * bond types 1 and 6 freely, and accepts types 2, 5 and 7 only through checkEssentialBond. During
 * expandCritical those checks fill critBondA1 and critBondA2 with the two atoms of each essential
 * bond. For a complete group, no recorded bond clears the first critical atom's map, and one
 * recorded bond limits that atom's path to it. clearHGMap then clears the critical atom once no
 * recorded bond has both ends mappable.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.util.IntVector;

public class AlkenylMatcher extends HomologyMatcher {
	protected IntVector critBondA1 = null;
	
	protected IntVector critBondA2 = null;
	
	protected int lastToProcLen = 0;

	public AlkenylMatcher(int hgIdx, HomologySGSearch structureSearch) {
		super(hgIdx, structureSearch);
		
		lazyInit = true;
		multiOptional = false;
		neighbouringCritical = false;
		ligandOnOptional = true;
	}
	
	/**
	 * @return true if can be initial according to rules on the atom node
	 */
	@Override
	public boolean isInitialAtom(int atomNum, int atomIdx) {
		if (searcher.countRingBonds(atomIdx) > 0)
			return false;
		if (atomNum != 6 && atomNum != 1)
			return false;
		if (hasAromaticBond(atomIdx))
			return false;
		return true;
	}
	
	@Override
	protected void expandCritical(int atomFr) {
		// MAX_VALUE makes the first essential bond count as recordable, because any queue size is
		// below it.
		lastToProcLen = Integer.MAX_VALUE;
		critBondA1 = new IntVector();
		critBondA2 = new IntVector();
			
		super.expandCritical(atomFr);
		
		if (completeHG)
			switch (critBondA1.size()) {
			case 0:
				clearHGMap(criticalParts[0][0]);
				break;
			case 1:
				// Each atom on the path except its end is limited by allowOnlyHGMap, and the lists
				// are emptied so clearHGMap no longer cascades.
				int[] path = getPathToCrit(0, critBondA2.lastElement());
				for (int j = 0; j < path.length - 1; j++)
					allowOnlyHGMap(path[j]);
				critBondA1.clear();
				critBondA2.clear();
				break;
			default:
				break;
			}
	}
	
	@Override
	protected boolean isExpansionBond(int parent, int currAtom) {
		// A queue shorter than the last recorded length, or a negative parent, resets the
		// threshold so the next essential bond is recorded.
		if (toProcessExp.size() < lastToProcLen || parent < 0)
			lastToProcLen = Integer.MAX_VALUE;
		// a negative parent is encoded as -index - 1
		parent = parent < 0 ? -parent - 1 : parent;

		int bondType = getBondType(parent, currAtom);
		
		if (bondType == 1 || bondType == 6)
			return true;
		else
			return checkEssentialBond(parent, currAtom, bondType);
	}
	
	protected boolean checkEssentialBond(int parent, int currAtom, int bondType) {
		if (bondType != 2 && bondType != 5 && bondType != 7)
			return false;
		else {
			// A bond is recorded only while the queue keeps shrinking. For example, with
			// lastToProcLen 5 and a queue size of 3, the bond is recorded and the threshold
			// becomes 3.
			if (completeHG && toProcessExp.size() < lastToProcLen) {
				lastToProcLen = toProcessExp.size();
				critBondA1.add(parent);
				critBondA2.add(currAtom);
			}
			return true;
		}
	}
	
	@Override
	protected void clearHGMap(int atom) {
		super.clearHGMap(atom);
		if (critBondA1 != null && critBondA1.size() > 0)
			if (critBondA1.contains(atom) || critBondA2.contains(atom)) {
				int num = 0;
				for (int i = 0; i < critBondA1.size(); i++)
					if (isMappable(critBondA1.get(i)) && isMappable(critBondA2.get(i)))
						num++;
				// The guard on criticalParts[0][0] stops the recursive call from clearing the same
				// atom again.
				if (num == 0 && atom != criticalParts[0][0])
					clearHGMap(criticalParts[0][0]);
			}
		
	}
	
	@Override
	protected void clearStructures() {
		super.clearStructures();
		critBondA1.clear();
		critBondA2.clear();			
	}
}
