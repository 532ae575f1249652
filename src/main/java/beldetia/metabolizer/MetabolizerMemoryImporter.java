/*
 * Reads molecules from a list supplied by the caller through a single iterator created at
 * construction, so each importer walks the list once.
 */
package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.List;

/**
 * In-memory based implementation of the importer interface.
 */
public class MetabolizerMemoryImporter implements MetabolizerImporter{

	private List substrates;

	private Iterator substrateIterator;

	public MetabolizerMemoryImporter(List target)throws MetabolizerIOException {
		if(target == null){
			throw new MetabolizerIOException("Can not initialized with null");
		}
		substrates = target;
		substrateIterator = substrates.iterator();
	}

	public long getMoleculeCount() throws MetabolizerIOException {
		return (substrates == null)? 0: substrates.size();
	}

	/**
	 * Elements must be Molecule; past the end the iterator's NoSuchElementException is thrown.
	 */
	public Molecule next() throws MetabolizerIOException {
		return (substrateIterator == null)? null: (Molecule)substrateIterator.next();
	}

	public boolean hasNext() throws MetabolizerIOException {
		return (substrateIterator == null)? false:substrateIterator.hasNext();
	}

	/**
	 * Only the list reference is cleared, so getMoleculeCount then returns 0 while hasNext and
	 * next keep using the iterator.
	 */
	public void close() throws MetabolizerIOException {
		substrates = null;
	}
}
