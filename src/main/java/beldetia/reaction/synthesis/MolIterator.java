/*
 * A cursor over a set's molecules: next returns them in order until null, get jumps to an index,
 * and reset rewinds. getID and getOriginCodes refer to the molecule most recently returned, and
 * close ends the cursor.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

public interface MolIterator {
	public int size() throws ReactionException;
	public Molecule get(int index) throws ReactionException;
	public Molecule getRandom(int nOfHandler) throws ReactionException;
	public Molecule next() throws ReactionException;
	public int getID();
	public int[] getOriginCodes();
	public void reset() throws ReactionException;
	public void close() throws ReactionException;
}
