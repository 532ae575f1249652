/*
 * Extends a copied TableOpInfo with rebuild-only options: a tablespace, storage text and whether
 * recalculation is skipped.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * Contains information regarding index rebuild operation. 
 */
public class IndexRebuildInfo extends IndexingInfo {

	private String tableSpace;
	private String storage;
	private boolean skipRecalculation;

	public IndexRebuildInfo(TableOpInfo tableOpInfo, String indexedColumnName, String tablePartition, 
			boolean haltOnBadFormat, String subtype,
			String tableSpace, String storage, boolean skipRecalculation, boolean skipAutoCalcCt) {
		// The IndexingInfo copy constructor sets no duplicate filtering, so it stays 0,
		// DUPLICATE_FILTERING_NONE.
		super(tableOpInfo, indexedColumnName, tablePartition, haltOnBadFormat, subtype);
		this.tableSpace = tableSpace;
		this.storage = storage;
		this.skipRecalculation = skipRecalculation;
		// Set directly on the inherited protected field, since IndexingInfo offers no setter for
		// it.
		this.skipAutoCalcCt = skipAutoCalcCt;
	}

	public String getTableSpace() {
		return tableSpace;
	}

	public String getStorage() {
		return storage;
	}

	public boolean isSkipRecalculation() {
		return skipRecalculation;
	}
	
}
