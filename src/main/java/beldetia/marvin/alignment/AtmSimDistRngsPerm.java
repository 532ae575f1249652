/*
 * Scores two selected atoms by the best one-to-one pairing of their distance ranges. A similarity
 * table is built with the side having fewer ranges as its rows. Every choice of as many columns as
 * there are rows, in every order, is tried, the highest sum is kept, and it is divided by the row
 * count. Colors are not checked here.
 */
package beldetia.marvin.alignment;

class AtmSimDistRngsPerm extends AtmSim {

	public AtmSimDistRngsPerm(double tolerance) {
            super(tolerance);
	}

        @Override
	public double calc() {

            if (getAtomSeq0()==-1 || getAtomSeq1() == -1) {
                throw new UnsupportedOperationException("Atom sequences must be defined beforehand.");
            }

            int row, col;
            double tanimotoCurr, tanimotoMax = -1;
            DistanceRange d1, d2;
            // Rows come from the side with fewer ranges, so each row can get a distinct column.
            DistanceRangeIterator smaller, larger;//used for permutation generator

            // Whichever iterator ends up as "smaller" is reset before its use as an outer
            // iterator.
            d0.resetCounter();
            smaller = d0;
            larger = this.d1;
            if (smaller.getCount() > larger.getCount()) {
                smaller = this.d1;
                larger = d0;
            }
            smaller.resetCounter();

            double[][] tantable = new double[smaller.getCount()][larger.getCount()];

            row = 0;
            while (smaller.hasNext()) {

                d1 = smaller.next();

                larger.resetCounter();

                col = 0;

                while (larger.hasNext()) {
                    d2 = larger.next();
                    tantable[row][col++] = d1.getSimilarity(d2);
                }

                row++;
            }

            CombinationGenerator cg = new CombinationGenerator(larger.getCount(),smaller.getCount());
            PermutationGenerator pg = new PermutationGenerator(smaller.getCount());
            int[] indexC;
            int[] indexP;
            while (cg.hasNext()) {
                indexC = cg.next();
                pg.reset();
                while (pg.hasNext()) {
                    tanimotoCurr = 0;
                    indexP = pg.next();
                    for (int i = 0 ; i < indexC.length ; i++) {
                        // Row i is paired with column indexC[indexP[i]]. With 2 rows and 3 columns
                        // there are 3 column choices times 2 orders, giving 6 pairings.
                        tanimotoCurr += tantable[i][indexC[indexP[i]]];
                    }
                    // The -1 sentinel ensures that the first pairing tried is always kept.
                    if (tanimotoMax == -1 || tanimotoCurr > tanimotoMax) {
                        tanimotoMax = tanimotoCurr;
                    }
                }
            }

            // For example, a best sum of 1.6 over 2 rows gives 0.8.
            tanimotoMax /= (double) smaller.getCount();

            return tanimotoMax;
	}

}
