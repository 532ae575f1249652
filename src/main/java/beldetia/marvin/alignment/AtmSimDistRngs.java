/*
 * Averages the similarity over every pair of distance ranges of the two selected atoms, but only
 * when their colors match. A color mismatch, or an empty side, gives 0.
 */
package beldetia.marvin.alignment;

class AtmSimDistRngs extends AtmSim {

	public AtmSimDistRngs(double tolerance) {
            super(tolerance);
	}

        @Override
	public double calc() {

            // A sequence of -1 means no atom has been selected on that side.
            if (getAtomSeq0()==-1 || getAtomSeq1() == -1) {
                throw new UnsupportedOperationException("Atom sequences must be defined beforehand.");
            }

            double avgTanimoto = 0;
            int c;

            if (d0.getColorOfAtom() == d1.getColorOfAtom()) {

                DistanceRange d, d2;

                d0.resetCounter();

                c = 0;

                while (d0.hasNext()) {
                    d = d0.next();

                    d1.resetCounter();

                    while (d1.hasNext()) {
                        d2 = d1.next();

                        avgTanimoto += d.getSimilarity(d2);

                        c++;

                    }
                }

                // With 2 ranges against 3, c is 6, so the result is the sum of six similarities
                // divided by 6.
                if (c > 0) avgTanimoto /= c;
            }

            return avgTanimoto;
    }

}
