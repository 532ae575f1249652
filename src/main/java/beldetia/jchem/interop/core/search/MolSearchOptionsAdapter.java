/*
 * Applies option strings to MolSearchOptions through the shared parser, but takes absoluteStereo
 * out before the base filter sees it.
 */
package beldetia.jchem.interop.core.search;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.util.CxOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MolSearchOptionsAdapter extends SearchOptionsAdapter {
	
	private static Logger logger = Logger.getLogger(MolSearchOptionsAdapter.class.getName());
	
	public CxOptions setOptions(MolSearchOptions searchOptions, String options) {
		return super.setOptions(searchOptions, options);
	}
	
	@Override
	protected boolean optionFilter(SearchOptions searchOptions, String optionName, String value) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("optionsName=" + optionName + ", value=" + value);
		}
		// Returning true marks the option as handled, so setOptions never passes absoluteStereo on
		// to searchOptions.setOption.
		if (optionName.equalsIgnoreCase("absoluteStereo")) {
			// ignored here
			return true;
		}
		return super.optionFilter(searchOptions, optionName, value);
	}
}
