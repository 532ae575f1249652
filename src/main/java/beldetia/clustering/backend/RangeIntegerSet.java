/*
 * Parses a range expression into a membership test: either every value, or a union of an open
 * lower bound, an open upper bound and a set of explicit values. Only construction and contains
 * work; every other IntegerSet method throws UnsupportedOperationException.
 */
package beldetia.clustering.backend;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RangeIntegerSet implements IntegerSet {

	/**
	 * Set by the case-insensitive keyword all; contains then accepts every value and the other
	 * fields stay unused.
	 */
	boolean all = false;

	/**
	 * lo with ll covers every value <= ll, from a specifier like -y; the largest y seen wins.
	 */
	boolean lo = false;
	int ll = 0;

	/**
	 * ho with hl covers every value >= hl, from a specifier like x-; the smallest x seen wins.
	 */
	boolean ho = false;
	int hl = 0;

	/**
	 * Holds explicit values and expanded x-y intervals; stays null until the first one is parsed.
	 */
	IntegerSet singleValues = null;

	public RangeIntegerSet(String range) {
		Log log = LogFactory.getLog(RangeIntegerSet.class);

		if (log.isTraceEnabled()) log.trace("Construct RangeIntegerSet("+range+")");

		if (range.equalsIgnoreCase("all")) {
			if (log.isTraceEnabled()) log.trace("ALL selected");
			this.all = true;
			return;
		}
		// Specifiers are not trimmed, so "1, 2" fails in Integer.parseInt with
		// NumberFormatException.
		String[] specifiers = range.split(","); // separate specifiers
		if (log.isTraceEnabled()) {
			log.trace("Specifiers recognized:");
			for (int i=0; i<specifiers.length; i++) {
				log.trace(specifiers[i]);
			}
		}
		for (int i=0; i<specifiers.length; i++) {
			String s = specifiers[i];
			if (s.indexOf('-') < 0) { // single value
				int v = Integer.parseInt(s);
				if (singleValues==null) singleValues = new SimpleIntegerSet();
				singleValues.add(v);
				if (log.isTraceEnabled()) log.trace("Single value added: "+v);
			} else { // range
				String[] ss = s.split("-");
				if (ss.length==1) { // x-
					if (!s.endsWith("-")) throw new UnsupportedOperationException();
					int n = Integer.parseInt(ss[0]);
					if (!ho || n<hl) {
						this.ho = true;
						this.hl = n;
						if (log.isTraceEnabled()) log.trace("Higher open new limit: "+hl);
					}
				} else if (ss.length==2) {
					// A leading minus is read as an open lower bound, so -5 means all values up to
					// 5, not the number minus five.
					if (s.startsWith("-")) { // -y
						int n = Integer.parseInt(ss[1]);
						if (!lo || n>ll) {
							this.lo = true;
							this.ll = n;
							if (log.isTraceEnabled()) log.trace("Lower open new limit: "+ll);
						}
					} else { // x-y
						int n1 = Integer.parseInt(ss[0]);
						int n2 = Integer.parseInt(ss[1]);
						if (singleValues==null) singleValues = new SimpleIntegerSet();
						// Intervals are inclusive and expanded one value at a time, so the cost
						// grows with their width; an x greater than y adds nothing.
						for (int ii=n1; ii<=n2; ii++) {
							if (!singleValues.contains(ii)) singleValues.add(ii);
						}
						if (log.isTraceEnabled()) log.trace("Interval added: "+n1+"-"+n2);
					}
				} else throw new UnsupportedOperationException();
			}
		}
	}

	/**
	 * Example: for "1,4-6,10-" the set holds 1, 4, 5 and 6 with hl at 10, so 5 and 12 are
	 * contained but 7 is not.
	 */
	public boolean contains(int value) {
		if (all) return true;
		if (lo && value<=ll) return true;
		if (ho && value>=hl) return true;
		if (singleValues!=null && singleValues.contains(value)) return true;
		return false;
	}

	public int size() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void add(int value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int get(int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean remove(int n) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int removeFirst() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int removeLast() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int indexOf(int element) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void removeAll() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void removeElementAt(int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public IntegerIterator iterator() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int[] toIntArray() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int max() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void addInterval(int lowest, int highest) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void ensureCapacity(int itemCount, int itemRange) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
