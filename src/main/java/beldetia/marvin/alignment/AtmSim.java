/*
 * Base for scores of similarity between two atoms. Each side wraps a DistanceRangeSet in a
 * DistanceRangeIterator built with the shared tolerance and selects one atom, and calc compares
 * the two selected atoms.
 */
package beldetia.marvin.alignment;

abstract class AtmSim {

	DistanceRangeIterator d0;
	DistanceRangeIterator d1;
	double tolerance = 0.1;

	public AtmSim(double tolerance) {
		this.tolerance = tolerance;
	}

	public DistanceRangeIterator getD0() {
		return d0;
	}

	public DistanceRangeIterator getD1() {
		return d1;
	}

	/**
	 * The iterators must be set before the atom-sequence accessors are used; tolerance is read
	 * only here, so changing it later leaves existing iterators unchanged.
	 */
	public void setD0(DistanceRangeSet drs1) {
		d0 = new DistanceRangeIterator(drs1, tolerance);
	}

	public void setD1(DistanceRangeSet drs2) {
		d1 = new DistanceRangeIterator(drs2, tolerance);
	}

	public abstract double calc();

	public int getAtomSeq0() {
		return d0.getSelectedAtomSeq();
	}

	public void setAtomSeq0(int atomSeq0) {
		d0.setSelectedAtomSeq(atomSeq0);
	}

	public int getAtomSeq1() {
		return d1.getSelectedAtomSeq();
	}

	public void setAtomSeq1(int atomSeq1) {
		d1.setSelectedAtomSeq(atomSeq1);
	}

}
