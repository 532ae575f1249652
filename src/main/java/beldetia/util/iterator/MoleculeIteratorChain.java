package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Collection;

/**
 * Chain more molecule iterators in a transparent way. 
 *
 */
public class MoleculeIteratorChain implements MoleculeIterator {

    private MoleculeIterator[] iterators;
    private MoleculeIterator currentIterator;
    private int currentIteratorIndex = -1; 
    
    /**
     * Creates a molecule iterator (chain) from a variable number of molecule 
     * iterators.
     * 
     * @param iterators
     */
    public MoleculeIteratorChain(MoleculeIterator[] iterators){
        this.iterators = iterators;
        // A null or empty array leaves the index at -1, which hasNext() reads as an empty chain.
        if (iterators!=null && iterators.length>0){
            this.currentIterator = iterators[0];
            this.currentIteratorIndex = 0;
        }
    }

    /**
     * Creates a molecule iterator (chain) from a variable number of molecule 
     * iterators.
     * 
     * @param iterators
     */
    public MoleculeIteratorChain(Collection<MoleculeIterator> iterators){
        // The collection must not be null; its iterators are copied into an array in iteration
        // order.
        this(iterators.toArray(new MoleculeIterator[iterators.size()]));
    }
    
	/* (non-Javadoc)
	 * @see beldetia.util.iterator.MoleculeIterator#next()
	 */
	public Molecule next() {
        if (hasNext()){
            return currentIterator.next();
        } else {
            return null;
        }
	}

	/**
	 * Returns <code>false</code> if current iterator cannot give back more
	 * molecules and the last iterator has been reached. 
	 * 
	 * @return <code>true</code> or <code>false</code>
	 */
	public boolean hasNext() {
	    //No iterators were given
	    if (currentIteratorIndex<0){
	        return false;
	    }
	    //Current iterator can/has a molecule
	    if (currentIterator!=null && currentIterator.hasNext()){
	        return true;
	    //Current iterator stopped with an error    
	    } else if (currentIterator!=null && !currentIterator.hasNext() && currentIterator.getThrowable()!=null){
	        return false;
	    } else {
	        //Looking for the next iterator that can give back a molecule
	        if (currentIteratorIndex<(iterators.length-1)){
	            // Moves to the next iterator and rechecks, so empty iterators in the middle are
	            // passed over.
	            currentIterator = iterators[++currentIteratorIndex];
	            return hasNext();
	        } else {
	            return false;
	        }
	    }
	}

	/* (non-Javadoc)
	 * @see beldetia.util.iterator.MoleculeIterator#getThrowable()
	 */
	public Throwable getThrowable() {
	    return currentIterator==null?null:currentIterator.getThrowable();
	}

	/* (non-Javadoc)
	 * @see beldetia.util.iterator.MoleculeIterator#estimateProgress()
	 */
	public double estimateProgress() {
	    if (hasNext()){
	        // Each iterator counts as an equal share; e.g. the second of 4 at half done gives 1/4
	        // + 0.5/4 = 0.375.
	        return (double) currentIteratorIndex/iterators.length + currentIterator.estimateProgress()/iterators.length;
	    } else {
	        return 1d;
	    }
	}

}
