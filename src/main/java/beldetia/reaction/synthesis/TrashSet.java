package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.PrintStream;

/**
 * TrashSet discards the molecules added to it:
 * they are not stored, every <code>add</code> returns -2
 * and printing writes nothing.
 */
public class TrashSet extends MoleculeSet {

    public TrashSet(SetHandler sh) {
        super(sh);
    }
        
    public TrashSet(SetHandler sh, String id) {
        super(sh, id);
    }

    /**
     * -2 marks a discarded molecule. All three add overloads return it without storing anything,
     * whatever they are given.
     */
    public int add(Molecule mol) throws ReactionException {
        return -2;
    }

    public int add(Molecule mol, int[] codes, int defcode, boolean doNotStoreDuplicates)
            throws ReactionException {
        return -2;
    }

    public int add(Molecule mol, Standardizer standardizer) throws ReactionException {
        return -2;
    }

    public void print(PrintStream out, String fmt, String stag) throws ReactionException {
    }
}
