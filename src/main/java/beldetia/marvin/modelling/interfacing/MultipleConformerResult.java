package beldetia.marvin.modelling.interfacing;

/**
 * A tobbfragmentumos calculation eredmenye. Mindig index
 * szerint adja vissza a konformereket.
 */

public abstract class MultipleConformerResult 
	implements CalculationResult,CalculationInput {

    /** 
     * Hany konformer van tarolva?
     */
    public abstract int size();

    // ---------------------------------------------------------------- Koordiantak
    
    /** 
     * Atom-koordinata tabla
     * @param idx Melyik konformer
     * @return Atom-koordinata tabla, X Y Z szerint
     */     public abstract double[][] getCoordinates(int idx);
     public abstract double[][][] getCoordinates();

     // ---------------------------------------------------------------- Energiak

     /** Hany kcal a kivalasztott gerinc szerint */
     public abstract double getEnergy(int idx);

     /** Hany kcal a kivalasztott gerinc szerint, size() hosszusagu */
     public abstract double[] getEnergy();

     public abstract boolean isEnergyAvailable();

     public abstract boolean isCoordinatesAvailable();

     /** Az adott konformer energiajanak felulirasa */
     public abstract void overrideEnergy(int idx, double val);

     // ---------------------------------------------------------------- Tolerancia ertekek

     public abstract void overrideOptLimit(double val);
     /** Negativ, ha ilyen nem hasznalatos */
     public abstract double getOptLimit();

    // ---------------------------------------------------------------- Kollektorok

	/** A legnagyobb optimalizalasi limit; -1, ha barmelyik negativ. */
    public static double collectOptLimits(MultipleConformerResult[] res) {
	// The starting value is taken from element 0, so an empty array throws. A negative limit
	// anywhere makes the combined result -1.
	double ret = res[0].getOptLimit();
	for (int i = 0; i < res.length; i++) {
	    double limit = res[i].getOptLimit();
	    if (limit < 0)
		return -1;
	    if (limit > ret)
		ret = limit;
	}
	return ret;
    }

    /**
     * This returns true for an empty array.
     */
    public static boolean collectAllEnergyAvailable(MultipleConformerResult[] res) {
	for (int i = 0; i < res.length; i++) {
	    if (!res[i].isEnergyAvailable())
		return false;
	}
	return true;
    }

    public static boolean collectAllCoordAvailable(MultipleConformerResult[] res) {
	for (int i = 0; i < res.length; i++) {
	    if (!res[i].isCoordinatesAvailable())
		return false;
	}
	return true;
    }

}
