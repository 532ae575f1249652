package beldetia.util.iterator;

import beldetia.struc.Molecule;

/**
 * The interface a molecule iterator should implement.
 */
public interface MoleculeIterator {

    /**
	 * Returns the next molecule. 
	 * 
	 * @return the next molecule
	 */
	public Molecule next();
	
	/**
	 * Returns whether the iteration has more molecules.
	 * 
	 * @return <code>true</code>, if the iteration has more molecules, <code>false</code> otherwise
	 */
	public boolean hasNext();

    /**
     * Returns an exception caught during reading a certain input file.
     *
     * @return a {@link Throwable}
     */
    public Throwable getThrowable();


    /**
     * Returns the estimated percent done by iteration from 0 to 1 by
     * investigating the current position in the source stream or other
     * information sources.
     *
     * @return the estimated progress of the iteration.
     */
    public double estimateProgress();

}
