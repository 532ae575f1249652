package beldetia.clustering.backend;

import beldetia.marvin.modelling.util.U;

/**
 * Array based one-to-one mapping between non-negative int values.
 *
 */
public class IntPermutationImpl implements IntPermutation {

	/**
	 * from2to[i] == -1 means i has no mapping. Both arrays always have the same length, so a key
	 * and a value share one range.
	 */
	private int[] from2to = null;
	private int[] to2from = null;

	/**
	 * @param maxKeyValue is the largest value initially reserved for keys or values of {@link #add(int, int)} or {@link #add(int[], int[])}.
	 */
	public IntPermutationImpl(int maxKeyValue) {
		from2to = new int[maxKeyValue + 1];
		to2from = new int[maxKeyValue + 1];
		// Fills with -1 because 0 is a valid mapped value.
		U.fill(from2to, -1);
		U.fill(to2from, -1);
	}

	/**
	 * Fills up according to the given arrays, mapping fromValues[i] to toValues[i].
	 * @param fromValues
	 * @param toValues
	 */
	public IntPermutationImpl(int[] fromValues, int[] toValues) {
		// Sized to the largest value on either side, e.g. from={0,5}, to={2,1} gives arrays of
		// length 6.
		this(Math.max(U.max(fromValues), U.max(toValues)));
		if (fromValues.length != toValues.length) {
			throw new UnsupportedOperationException();
		}
		for (int i = 0; i < fromValues.length; i++) {
			this.add(fromValues[i], toValues[i]);
		}
	}

	/**
	 * Fills up as the new values are coming in, but will be initialized with room for values up to 10
	 */
	public IntPermutationImpl() {
		this(10);
	}

	/**
	 * Grows the array to length and marks the new slots -1 as unmapped, while keeping the existing
	 * mappings.
	 */
	private int[] realloc(int[] arr, int length) {
		int[] ret = new int[length];
		System.arraycopy(arr, 0, ret, 0, arr.length);
		for (int i = arr.length; i < ret.length; i++) {
			ret[i] = -1;
		}
		return ret;
	}

	private void ensureKeyValue(int value) {
		// Grows both arrays together to exactly value+1 slots, so a large key costs one array of
		// that size on each side.
		if (from2to.length <= value) {
			from2to = realloc(from2to, value + 1);
			to2from = realloc(to2from, value + 1);
		}
	}

	@Override
	public boolean canAdd(int from, int to) {
		//this works because to & from must match,
		//it also works when they already match to and/or from
		//but when they already fit into the from2to mapping, to2from will also match
		if (getFrom(to) != -1 && getFrom(to) != from) {
			// The value to is already taken by a different from.
			return false;
		}
		if (getTo(from) != -1 && getTo(from) != to) {
			return false;
		}
		return true;
	}

	@Override
	public void add(int from, int to) {
		ensureKeyValue(Math.max(to, from));
		// Accepts what canAdd accepts: a new pair, or one that is already mapped. Remapping from or
		// to to another value throws IndexOutOfBoundsException.
		if (canAdd(from, to)) {
			to2from[to] = from;
			from2to[from] = to;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public int getTo(int from) {
		// A value beyond the arrays was never added, so it reads as unmapped rather than throwing.
		if (from >= from2to.length) {
			return -1;
		}
		return from2to[from];
	}

	@Override
	public int getFrom(int to) {
		if (to >= to2from.length) {
			return -1;
		}
		return to2from[to];
	}

	@Override
	public void add(int[] from, int[] to) {
		if (from.length != to.length) {
			throw new IndexOutOfBoundsException();
		}
		// Grows the arrays once up front instead of once per pair.
		ensureKeyValue(Math.max(U.max(from), U.max(to)));
		// A failing pair throws part way through, and the pairs before it stay added.
		for (int i = 0; i < from.length; i++) {
			this.add(from[i], to[i]);
		}
	}

	@Override
	public boolean canAdd(int[] from, int[] to) {
		if (from.length != to.length) {
			throw new IndexOutOfBoundsException();
		}
		for (int i = 0; i < from.length; i++) {
			if (!this.canAdd(from[i], to[i])) {
				return false;
			}
		}
		// Duplicates inside one batch, e.g. from={3,3}, pass the per-pair check but would break
		// the one-to-one rule, so they are rejected here.
		if (U.hasCommon(from) || U.hasCommon(to)) {
			return false;
		}
		return true;
	}
	/**
	 * Lazily created without synchronization, so concurrent first calls may each build their own
	 * instance; these are stateless and interchangeable.
	 */
	private static IntPermutation identityMapping = null;

	/**
	 * Shared identity mapping object to save some memory
	 * @return a shared identity mapping
	 */
	public static IntPermutation getUniversalIdentityMapping() {
		if (identityMapping == null) {
			identityMapping = new IntPermutation() {

				@Override
				public void add(int from, int to) {
					// Only pairs that already hold under identity are accepted; nothing is ever
					// stored.
					if (from != to) {
						throw new UnsupportedOperationException();
					}
				}

				@Override
				public int getTo(int from) {
					return from;
				}

				@Override
				public int getFrom(int to) {
					return to;
				}

				@Override
				public boolean canAdd(int from, int to) {
					if (from != to) {
						return false;
					}
					return true;
				}

				@Override
				public void add(int[] from, int[] to) {
					if (!U.equals(from, to)) {
						throw new UnsupportedOperationException();
					}
				}

				@Override
				public boolean canAdd(int[] from, int[] to) {
					if (from.length != to.length) {
						throw new UnsupportedOperationException();
					}
					return U.equals(from, to);
				}
			};
		}
		return identityMapping;
	}

	/**
	 * If the two arrays contain the exact same values in the same order,
	 * then this returns the shared identity mapping.
	 * @param from
	 * @param to
	 * @return an IntPermutation based on the given 2 arrays or an identity mapping
	 */
	public static IntPermutation checkIdentityMapping(int[] from, int[] to) {
		// Equal arrays map every value to itself, so the shared stateless object replaces two
		// arrays.
		if (U.equals(from, to)) {
			return getUniversalIdentityMapping();
		} else {
			return new IntPermutationImpl(from, to);
		}
	}
}
