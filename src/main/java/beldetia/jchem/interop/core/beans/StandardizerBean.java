/*
 * Holds one Standardizer borrowed from a shared cache under a configuration string, and
 * standardizes molecules with it. setConfig must run before standardize. It hands any previous
 * standardizer back to the cache before borrowing a new one, and release returns it and clears
 * both fields. Search errors come back as runtime exceptions.
 */
package beldetia.jchem.interop.core.beans;

import beldetia.jchem.interop.core.InteropCoreUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.cache.StandardizerCache;

public class StandardizerBean {

	private String config;
	private Standardizer standardizer;
	
	public StandardizerBean() {
		
	}
	
	public String getConfig() {
		return config;
	}
	
	public void setConfig(String config) {
		if (config == null) {
			throw new RuntimeException("Configuration must not be null");
		}
		// The same config again keeps the current standardizer, with no trip to the cache.
		if (this.config != null && config.equals(this.config)) {
			return;
		}
		try {
			// Release runs before config is overwritten, so the old standardizer goes back under
			// its own key.
			release();
			this.config = config;
			standardizer = StandardizerCache.getCreateStandardizer(config);
		} catch (Exception exc) {
			InteropCoreUtil.throwRtWithStackTrace(exc);
		}
		
	}
	
	public void release() {
		// A null config means nothing is borrowed, so calling release again does nothing.
		if (config == null) {
			return;
		}
		StandardizerCache.recycleStandardizer(config, standardizer);
		standardizer = null;
		config = null;
	}
	
	public void standardize(Molecule mol) {
		try {
			standardizer.standardize(mol);
		} catch (SearchException se) {
			InteropCoreUtil.throwRtWithStackTrace(se);
		}
	}
}
