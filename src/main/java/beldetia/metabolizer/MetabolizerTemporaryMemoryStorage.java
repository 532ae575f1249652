package beldetia.metabolizer;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory implementation of the {@link MetabolizerTemporaryStorage} interface.
 * If a huge amount of metabolites is calculated, it can easily exceed the java memory limit.
 */
public class MetabolizerTemporaryMemoryStorage implements MetabolizerTemporaryStorage{

    /**
     * The molecules to be processed at step i.
     */
	private List substrates;
	/**
     * The result, which is the input for the step i+1.
     */
	private List metabolites;

	/**
	 * Kept so that close can close the most recent importer and exporter.
	 */
	private MetabolizerImporter substrateImporter;
	private MetabolizerExporter metabolitExporter;
    
	/**
     * Creates the storage with empty input and output buffers.
     */
	public MetabolizerTemporaryMemoryStorage(){
		super();
		substrates = new ArrayList();
		metabolites = new ArrayList();
	}

	/**
     * The exporter where to write the molecule at the reaction step of metabolizer.
     * @return the exporter object.
     * @throws MetabolizerIOException
     */
	public MetabolizerExporter getExporter() throws MetabolizerIOException{
		metabolitExporter = new MetabolizerMemoryExporter(metabolites);
		return metabolitExporter;
	}

	/**
     * The importer where to read the molecule at the reaction step of metabolizer.
     * @return the importer object.
     * @throws MetabolizerIOException
     */
	public MetabolizerImporter getImporter() throws MetabolizerIOException{
		substrateImporter = new MetabolizerMemoryImporter(substrates);
		return substrateImporter;
	}

	/**
     * This function will called after every iteration step.
     * The metabolites of the step become the substrates of the next one.
     */
	public void newIteration() {
		// Only lists this object made are cleared; the metabolites list becomes the new substrates
		// without copying.
		substrates.clear();
		substrates = metabolites;
		// Exporters taken before this call still write into the list that is now the substrates.
		metabolites = new ArrayList();
	}

    /**
     * Clears the in-memory buffer for input and output.
     * @throws MetabolizerIOException
     */
	public void close() throws MetabolizerIOException {
		if(substrateImporter != null){
			substrateImporter.close();
		}
		if(metabolitExporter != null){
			metabolitExporter.close();
		}
		// Clears the shared lists, so molecules handed out through them are gone after close.
		substrates.clear();
		metabolites.clear();
	}
}
