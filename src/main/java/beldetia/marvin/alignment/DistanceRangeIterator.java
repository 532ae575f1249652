package beldetia.marvin.alignment;

/**
 * Walks the distance ranges from a selected atom of a DistanceRangeSet to each other atom of the
 * set. With a set that stores colors only there is no range to walk.
 */
class DistanceRangeIterator {

    DistanceRangeSet drs;
    double tolerance;
    int selectedAtomSeq = -1;
    /**
     * index of the other atom of the last range given by next, -1 before the first
     */
    int otherAtomSeq = -1;

    public DistanceRangeIterator(DistanceRangeSet drs, double tolerance) {
        this.drs = drs;
        this.tolerance = tolerance;
    }

    public int getSelectedAtomSeq() {
        return selectedAtomSeq;
    }

    public void setSelectedAtomSeq(int atomSeq) {
        selectedAtomSeq = atomSeq;
        resetCounter();
    }

    public int getColorOfAtom() {
        return drs.getColorOfAtom(selectedAtomSeq);
    }

    public void resetCounter() {
        otherAtomSeq = -1;
    }

    /**
     * @return the number of ranges: one to each other atom of the set
     */
    public int getCount() {
        if (drs.isColorsOnly()) {
            return 0;
        }
        return drs.getAtomCount() - 1;
    }

    private int nextOther() {
        int o = otherAtomSeq + 1;
        if (o == selectedAtomSeq) {
            o++;
        }
        return o;
    }

    public boolean hasNext() {
        return !drs.isColorsOnly() && nextOther() < drs.getAtomCount();
    }

    public DistanceRange next() {
        otherAtomSeq = nextOther();
        return drs.getDistRangeBetween(selectedAtomSeq, otherAtomSeq, tolerance);
    }

    public int getOtherAtomSeq() {
        return otherAtomSeq;
    }
}
