/*
 * Limits the shared option parsing to JChemSearchOptions, so the JChem-only branches of the base
 * filter can apply.
 */
package beldetia.jchem.interop.core.search;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.CxOptions;

public class JChemSearchOptionsAdapter extends SearchOptionsAdapter {

	public CxOptions setOptions(JChemSearchOptions searchOptions, String options) {
		return super.setOptions(searchOptions, options);
	}

}
