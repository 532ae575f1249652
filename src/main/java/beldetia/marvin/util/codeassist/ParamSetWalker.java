package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Generates all of the possible parameter sets for a signature of a function.
 * Assumes that only the parameter types are specified by the user parameters,
 * but the name and the other specifications are given.
 */
class ParamSetWalker implements Iterator<UserParam[]> {
	/** 
	 * The parameters defining the signature.<br>
	 * Parameter type is specified as a string of concatenated base types with the '/' sign like this:
	 * <pre>String/int[]/boolean</pre>
	 * for any of the above types.
	 */
	private final List<List<String>> params;
	/** The default user params; all but the type are copied into each generated set */
	private final UserParam[] userParams;
	/** The indexes of the actual signature */
	private int[] indexes;
	/** Flag to signal no more signatures */
	private boolean endReached;
	
	/**
	 * Creates a parameter set iterator using the given user parameters.
	 * @param userParams the default parameters.
	 */
	public ParamSetWalker(UserParam[] userParams) {
		this.userParams = userParams;
		this.params = new ArrayList<List<String>>();
		indexes = new int[userParams.length];
		for (int i=0; i < userParams.length; ++i) {
			String[] p = userParams[i].getType().split("/");
			params.add(new ArrayList<String>());
			for (int j=0; j<p.length;++j) {
				params.get(i).add(p[j]);
			}
			indexes[i] = 0;
		}
		
		// The first combination, all indexes at 0, always exists, including when there are no
		// parameters. In that case a single empty set is returned.
		endReached = false;
	}
	
	/**
	 * Not supported.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Signals whether there are more parameter signatures available.
	 */
	public boolean hasNext() {
		return !endReached;
	}
	
	/** Increments the index given by <code>index</code> */
	private void inc(int index) {
		// Carry: when the index at this position wraps to 0, the next position advances. A carry
		// past the last position means every combination has been produced.
		if (index < indexes.length) {
			if (indexes[index] + 1 < params.get(index).size()) {
				indexes[index]++;
			} else {
				indexes[index] = 0;
				inc(index + 1);
			}
		} else {
			endReached = true;
		}
	}

	/**
	 * Returns the next parameter signature.
	 * @return next parameter signature
	 */
	public UserParam[] next() {
		if (endReached) {
			throw new NoSuchElementException();
		}
		UserParam[] paramSet = new UserParam[params.size()];
		for (int i = 0; i < paramSet.length; ++i) {
			paramSet[i] = new UserParam(
					userParams[i].getName(),
					params.get(i).get(indexes[i]),
					userParams[i].isMandatory(),
					userParams[i].isMultiple(),
					userParams[i].getDefaultValue());
		}
		// The index is advanced after the set is built, so the final combination is still returned
		// before endReached becomes true.
		inc(0);
		return paramSet;
	}
}
