/*
 * Declares the backing store of a molecule set: iterating over all molecules or over those matched
 * against query molecules, adding a molecule on its own or with origin codes, a parent ID and a
 * uniqueness flag, and closing.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

public interface SetHandler {
    
    public MolIterator iterator() throws ReactionException;
        
    public MolIterator iterator(Molecule[] screenMols) throws ReactionException;
        
    public int add(Molecule mol) throws ReactionException;    
    
    public int add(Molecule mol, int[] originCodes, int parentId, boolean uniqueOnly) throws ReactionException;    
    
    public void close() throws ReactionException;
}
