/*
 * A TreeHandler whose store, close and auto-commit setter do nothing, and whose
 * getOriginalAutoCommit always reports true.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;

public class MemTree implements TreeHandler {

	public void store(int index, String rid, int[] rids, int[] pids) throws ReactionException {}


	public void close() throws ReactionException {
	}

	public void setOriginalAutoCommit(boolean originalAutoCommit) {
		
	}

	public boolean getOriginalAutoCommit() {
		return true;
	}



}
