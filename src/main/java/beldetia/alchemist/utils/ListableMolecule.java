package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

/**
 * A wrapper to handle beldetia structure objects in JLists.
 */
public class ListableMolecule {

    
    private static final long serialVersionUID = -941137332420023590L;
    private Molecule mol = null;

    /**
     * constructor sets the molecule to handle.
     *
     * @param m
     *            molecule to handle
     */
    public ListableMolecule(final Molecule m) {
        // The molecule is stored as given; toString and setName dereference it, so a null molecule
        // fails there.
        mol = m;
    }

    /**
     * returns with the molecule this object contains.
     *
     * @return molecule the molecule
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * returns with the name of the molecule (found in its properties). Returns
     * "Unnamed" if no name found.
     *
     * @return molecule name or "Unnamed" if no name was found
     */
    @Override
    public String toString() {
    	// The label shown in a JList is taken from the "NAME" property each time, so renaming
    	// through setName changes what the list displays on its next repaint.
    	String molName = mol.getProperty("NAME");
        return (molName != null) ? molName : "Unnamed";
    }
    
    /**
     * Sets the name for the molecule in question.
     */
    public void setName(String name) {
    	// Writes the same "NAME" property that toString reads.
    	mol.setProperty("NAME", name);
    }
}
