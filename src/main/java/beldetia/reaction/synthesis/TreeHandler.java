/*
 * Declares storage of one synthesis record made of a number, a reaction ID and arrays of reactant
 * and product IDs, plus access to an auto-commit flag and closing.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;

public interface TreeHandler {
        
    public void store(int pid, String rid, int[] rids, int[] pids) throws ReactionException;

    public void setOriginalAutoCommit(boolean originalAutoCommit);

    public boolean getOriginalAutoCommit();
        
    public void close() throws ReactionException;


}
