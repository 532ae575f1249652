/*
 * Appends each exported molecule to a list supplied by the caller, so the results are read from
 * that same list.
 */
package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.List;

/**
 * In-memory based implementation of the exporter interface.
 */
public class MetabolizerMemoryExporter implements MetabolizerExporter{
	private List metabolites;

	public MetabolizerMemoryExporter(List target)throws MetabolizerIOException {
		if(target == null){
			throw new MetabolizerIOException("Can not initialized with null");
		}
		metabolites = target;
	}

	public void export(Molecule m) throws MetabolizerIOException {
		if(metabolites == null){
			throw new MetabolizerIOException("Uninitialized or closed exporter");
		}
		metabolites.add(m);
	}

	/**
	 * Only drops the reference, so the list and its molecules stay with the caller, and any later
	 * export call throws.
	 */
	public void close() throws MetabolizerIOException {
		metabolites = null;
	}
}
