package beldetia.reaction;

import beldetia.struc.Molecule;

import java.util.NoSuchElementException;

/**
 * Callers check hasNext() before each next() call.
 */
public interface ReactantSetEnumeration {

    /**
     * Returns true if the reactant set sequence has more elements.
     */
    public boolean hasNext();

    /**
     * Returns the next reactants in the iteration or null if the 
     * iteration has no more elements.
     */
    public Molecule[] next() throws NoSuchElementException;

    /**
     * Estimates the progress of the enumeration progress
     */
    public double getProgress();

}
