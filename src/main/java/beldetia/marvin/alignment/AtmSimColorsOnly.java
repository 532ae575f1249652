/*
 * Scores 1 when the two selected atoms share a color and 0 otherwise; distance ranges play no
 * part.
 */
package beldetia.marvin.alignment;

class AtmSimColorsOnly extends AtmSim {

    public AtmSimColorsOnly() {
        super(0);
    }

    @Override
	public double calc() {
        if (d0.getColorOfAtom() == d1.getColorOfAtom()) {
            return 1;
        }
        return 0;
    }

}
