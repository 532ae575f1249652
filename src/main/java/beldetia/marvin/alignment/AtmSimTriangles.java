/*
 * Scores how alike the surroundings of one selected atom are on each of two sides, using one
 * distance-range set per side. Each set gets two independent iterators, so calc can nest a loop
 * over pairs of neighbours without one cursor disturbing the other. setD0 and setD1 must run
 * before the atom setters, which give the selected atom to both iterators of their side. calc
 * throws unless both atoms are set.
 */
package beldetia.marvin.alignment;

class AtmSimTriangles extends AtmSim {

    DistanceRangeIterator d00, d01;
    DistanceRangeIterator d10, d11;

    public AtmSimTriangles(double tolerance) {
        super(tolerance);
    }

    public void setD0(DistanceRangeSet drs1) {
        d00 = new DistanceRangeIterator(drs1,tolerance);
        d01 = new DistanceRangeIterator(drs1,tolerance);
    }

    public void setD1(DistanceRangeSet drs2) {
        d10 = new DistanceRangeIterator(drs2 ,tolerance) ;
        d11 = new DistanceRangeIterator(drs2 ,tolerance);
    }

    public double calc() {
        if (getAtomSeq0() == -1 || getAtomSeq1() == -1) {
            throw new UnsupportedOperationException("Atom sequences must be defined beforehand.");
        }
        // Stays 0 when the two selected atoms differ in colour, or when no pair of distinct
        // neighbours exists on either side.
        double avgTanimoto=0;
        // here we calculate the Tanimoto coefficient for atom similarity
        // during the calculation two more atoms are needed
        // also the intramolecular distances between all 3 atoms are needed
        if (d00.getColorOfAtom() == d11.getColorOfAtom()) {
        d00.resetCounter();
        int c = 0;
        while (d00.hasNext()) {
            DistanceRange t00 = d00.next();
            int otherAtom00 = d00.getOtherAtomSeq();
            d01.resetCounter();
            while (d01.hasNext()) {
                DistanceRange t01 = d01.next();
                int otherAtom01 = d01.getOtherAtomSeq();

                // Two ranges to the same partner atom cannot form a triangle, so they are skipped;
                // t02 is the third side, between the two neighbours.
                if (otherAtom00 != otherAtom01) {
                    DistanceRange t02 = d00.drs.getDistRangeBetween(otherAtom00, otherAtom01, tolerance);
                    d10.resetCounter();
                    while (d10.hasNext()) {
                        DistanceRange t10 = d10.next();
                        int otherAtom10 = d10.getOtherAtomSeq();
                        d11.resetCounter();
                        while (d11.hasNext()) {
                            DistanceRange t11 = d11.next();
                            int otherAtom11 = d11.getOtherAtomSeq();
                            if (otherAtom10 != otherAtom11) {
                                DistanceRange t12 = d11.drs.getDistRangeBetween(otherAtom10, otherAtom11, tolerance);
                                // Both ways of matching the neighbour pairs are summed, then
                                // weighted by how alike the third sides are. With three ranges to
                                // three distinct atoms on each side, each side gives 3*2=6 ordered
                                // pairs, so c reaches 36.
                                avgTanimoto += (t00.getSimilarity(t10) * t01.getSimilarity(t11) +t00.getSimilarity(t11) * t01.getSimilarity(t10)) * t02.getSimilarity(t12);
                                c++;
                            }
                        }
                    }
                }
            }
        }
        // Guards the division when no term was added.
        if (c > 0) {
            avgTanimoto = avgTanimoto / c;
        }
        }
        return avgTanimoto;
    }

    public int getAtomSeq0() {
        return d00.getSelectedAtomSeq();
    }

    public void setAtomSeq0(int atomSeq) {
        d00.setSelectedAtomSeq(atomSeq);
        d01.setSelectedAtomSeq(atomSeq);
    }

    public int getAtomSeq1() {
        return d11.getSelectedAtomSeq();
    }

    public void setAtomSeq1(int atomSeq) {
        d10.setSelectedAtomSeq(atomSeq);
        d11.setSelectedAtomSeq(atomSeq);
    }
}
