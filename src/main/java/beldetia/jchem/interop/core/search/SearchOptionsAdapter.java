/*
 * Parses an option string with CxOptions and moves each option onto a SearchOptions instance.
 * Every option goes through optionFilter first. A true result means the option was used there,
 * either turned into a typed setter call or dropped. A false result makes setOptions pass the raw
 * name and value to searchOptions.setOption. The parsed options, minus "t", go back to the caller.
 */
package beldetia.jchem.interop.core.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.util.CxOptions;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchOptionsAdapter {

	private static final Logger logger = Logger.getLogger(SearchOptionsAdapter.class.getName());

	public CxOptions setOptions(SearchOptions searchOptions, String options) {
		CxOptions optsForGeneric = new CxOptions(options);
		String searchType = optsForGeneric.getStringValue("t");
		// The search type is applied before any other option.
		if (searchType != null && !optionFilter(searchOptions, "t", searchType)) {
			searchOptions.setOption("t", searchType);
		}
		// Removed so the loop below does not apply it a second time. The returned CxOptions
		// therefore lacks it as well.
		optsForGeneric.removeOption("t");
		Iterator iterator = optsForGeneric.optionNames();
		while (iterator.hasNext()) {
			String optionName = (String) iterator.next();
			String value = optsForGeneric.getStringValue(optionName);
			if (!optionFilter(searchOptions, optionName, value)) {
				searchOptions.setOption(optionName, value);
			}
		}
		// A similarity search needs at least one threshold option, and any other search type must
		// have none. This check runs after every option has been applied, so searchOptions may
		// already be changed when it throws.
		if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
			if (optsForGeneric.getStringValue("simThreshold") == null && optsForGeneric.getStringValue("dissimilarityThreshold") == null) {
				throw new IllegalArgumentException("With similarity search either the option dissimilarityThreshold or simThreshold must be specified.");
			}
		} else {
			if (optsForGeneric.getStringValue("simThreshold") != null || optsForGeneric.getStringValue("dissimilarityThreshold") != null) {
				throw new IllegalArgumentException("Search the option dissimilarityThreshold or simThreshold can be specified only with similarity search.");
			}
		}
		return optsForGeneric;
	}
	

	/**
	 * 
	 * @param searchOptions
	 * @param optionName
	 * @param value
	 * @return false = the search options instance shall set the option.
	 */
	protected boolean optionFilter(SearchOptions searchOptions, String optionName, String value) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("optionsName=" + optionName + ", value=" + value);
		}
		// A null value returns false, so setOption receives the option unchanged.
		if (optionName == null) {
			throw new IllegalArgumentException("optionName must not be null");
		}
		if (value == null) {
			return false;
		}
		// Names and values are compared ignoring case throughout. Only three type values are
		// translated here. Any other value falls through to false, and "t" reaches setOption with
		// its raw value.
		if (optionName.equalsIgnoreCase("t")) {
			// search type
			if (value.equalsIgnoreCase("na")) {
				searchOptions.setSearchType(SearchConstants.NO_ABAS);
				return true;
			}
			if (value.equalsIgnoreCase("t")) {
				searchOptions.setSearchType(SearchConstants.SIMILARITY);
				return true;
			}
			if (value.equalsIgnoreCase("r")) {
				searchOptions.setSearchType(SearchConstants.SUPERSTRUCTURE);
				return true;
			}
		} else {
			// These options are used up with no effect on searchOptions.
			if (optionName.equalsIgnoreCase("earlyResults")) {
				return true;
			}
			if (optionName.equalsIgnoreCase("requireCommit")) {
				return true;
			}
			if (optionName.equalsIgnoreCase("transport")) {
				return true;
			}
			if (optionName.equalsIgnoreCase("indexCost")) {
				return true;
			}
			if (optionName.equalsIgnoreCase("funcCost")) {
				return true;
			}
			// Only y or n is accepted. Anything else throws.
			if (optionName.equalsIgnoreCase("tautomerSearch")) {
				if (value.equalsIgnoreCase("y")) {
					searchOptions.setTautomerSearch(true);
				} else if (value.equalsIgnoreCase("n")) {
					searchOptions.setTautomerSearch(false);
				} else {
					throw new IllegalArgumentException("Illegal value for tautomerSearch option: " + value); 
				}
				return true;
			}
			if (optionName.equalsIgnoreCase("ignoreMixtureBrackets")) {
				boolean b = CxOptions.getBooleanValue(optionName, value, false);
				// For example, ignoreMixtureBrackets true leads to setMixSgroupMatching(false).
				searchOptions.setMixSgroupMatching(!b); // ignoring the brackets means no mixture S-group matching
				return true;
			}
			// matching types
			if (optionName.equalsIgnoreCase("exactRadicalMatchingOption")) {
				// d, e and i map to 0, 1 and 2. The isotope and charge options below use the same
				// mapping, and any other letter goes to throwBadOptionValueException.
				int exactRadicalMatchingOption = 0;
				if (value.equalsIgnoreCase("d")) {
					exactRadicalMatchingOption = 0;
				} else if (value.equalsIgnoreCase("e")) {
					exactRadicalMatchingOption = 1;
				} else if (value.equalsIgnoreCase("i")) {
					exactRadicalMatchingOption = 2;
				} else {
					CxOptions.throwBadOptionValueException(value.toCharArray(), optionName);
				}
				searchOptions.setRadicalMatching(exactRadicalMatchingOption);
				return true;
			}
			if (optionName.equalsIgnoreCase("exactIsotopeMatchingOption")) {
				int exactIsotopeMatchingOption = 0;
				if (value.equalsIgnoreCase("d")) {
					exactIsotopeMatchingOption = 0;
				} else if (value.equalsIgnoreCase("e")) {
					exactIsotopeMatchingOption = 1;
				} else if (value.equalsIgnoreCase("i")) {
					exactIsotopeMatchingOption = 2;
				} else {
					CxOptions.throwBadOptionValueException(value.toCharArray(), optionName);
				}
				searchOptions.setIsotopeMatching(exactIsotopeMatchingOption);
				return true;
			}
			if (optionName.equalsIgnoreCase("exactChargeMatchingOption")) {
				int exactChargeMatchingOption = 0;
				if (value.equalsIgnoreCase("d")) {
					exactChargeMatchingOption = 0;
				} else if (value.equalsIgnoreCase("e")) {
					exactChargeMatchingOption = 1;
				} else if (value.equalsIgnoreCase("i")) {
					exactChargeMatchingOption = 2;
				} else {
					CxOptions.throwBadOptionValueException(value.toCharArray(), optionName);
				}
				searchOptions.setChargeMatching(exactChargeMatchingOption);
				return true;
			}
			// The options below apply only to JChemSearchOptions. For any other options object
			// they return false and go to setOption.
			if (!(searchOptions instanceof JChemSearchOptions)) {
				return false;
			}
			JChemSearchOptions jso = (JChemSearchOptions)searchOptions;
			if (optionName.equalsIgnoreCase("ctFilter")) {
				jso.setChemTermsFilter(value);
				return true;
			}
			if (optionName.equalsIgnoreCase("filterQuery")) {
				jso.setFilterQuery(value);
				return true;
			}
			if (optionName.equalsIgnoreCase("simThreshold")) {
				// The similarity threshold is stored as its complement. For example, 0.8 becomes a
				// dissimilarity threshold of about 0.2 in float arithmetic.
				jso.setDissimilarityThreshold(1.0f-Float.parseFloat(value));
				return true;
			}
		}
		// Anything not matched above returns false and is left to setOption.
		return false;
	}

}
