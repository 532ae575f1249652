/*
 * Runs the base calculation on each connected fragment and merges the results into one result for
 * the whole input; a single fragment is passed straight through. Only the largest fragment may
 * return several conformers, and the other fragments are asked for one each. Coordinates are
 * shifted apart on a raster and copied into whole-molecule tables through each fragment's index
 * array, and energies are summed per conformer.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

/** Hozzaadja az input, kimeneti oldalon a tobb fragmentumatrendezeshez szukseges
    logikat */
public class MultifragMoleculeAdapter extends InvokeCalculation {

    InvokeCalculation base;

    public MultifragMoleculeAdapter(InvokeCalculation basecalc) {
	base = basecalc;
    }

    public CalculationResult invoke(CalculationInput input, 
				    boolean reportSingleConformer
				    ) throws CalculationAbortedException, 
					     CalculationFailedException {

	CalculationInput[] frags = input.findFrags();

	// egyetlen fragmentum eseten kozvetlenul tovabbadjuk
	if (frags.length == 1) {
	    return base.invoke(frags[0],reportSingleConformer);
	}
	
	// tobb konformert csak a legnagyobb fragmentumra kerunk
	int keepConfFrag = 0;
	if (reportSingleConformer)
	    keepConfFrag = -1;
	else
	    for (int i = 0; i < frags.length; i++)
		if (frags[i].getAtomCount() > frags[keepConfFrag].getAtomCount())
		    keepConfFrag = i;

	boolean allEnergiesAvailable = true;
	boolean allCoordinatesAvailable = true;
	MultipleConformerResult[] res = new MultipleConformerResult[frags.length];
	for (int i = 0; i < frags.length; i++) {
	    boolean invokeSingle = 
		reportSingleConformer || i != keepConfFrag;
	    res[i] = (MultipleConformerResult)base.invoke(frags[i], invokeSingle);
	    if (!res[i].isEnergyAvailable())
		allEnergiesAvailable = false;
	    if (!res[i].isCoordinatesAvailable())
		allCoordinatesAvailable = false;
	    if (invokeSingle) {
		if (res[i].size()!=1) 
		    throw new UnsupportedOperationException();
	    }
	}

	if (allCoordinatesAvailable) {
	    // After V.moveMCToOrigo, the largest absolute coordinate sets the spacing 2 × separation +
	    // 1.5, so 4.0 gives 9.5; raster row i is added into each conformer of fragment i.
	    double separation = 0;
	    for (int i = 0; i < frags.length; i++) {
		for (int j = 0; j < res[i].size(); j++)
		    V.moveMCToOrigo(res[i].getCoordinates(j));
		double maxCoord = U.maxAbs(res[i].getCoordinates());
		if (maxCoord > separation)
		    separation = maxCoord;
	    }
	    double[][] raster = V.genCubeRaster(2.0*separation + 1.5, frags.length);
	    for (int i = 0; i < frags.length; i++) {
		for (int j = 0; j < res[i].size(); j++)
		    V.plusWriteBackToAllA(res[i].getCoordinates(j), raster[i]);
	    }
	}

	// A merges...

	int size = keepConfFrag < 0 ? 1 : res[keepConfFrag].size();
	// Merged conformer j takes conformer j of the kept fragment and conformer 0 of every other
	// fragment, and en[j] sums the same picks.
	double optl = MultipleConformerResult.collectOptLimits(res);
	double coord[][][] = null;
	if (allCoordinatesAvailable) {
	    coord = new double[size][input.getAtomCount()][];
	    for (int i = 0; i < frags.length; i++)
		for (int j = 0; j < size; j++) {
		    int sc = i == keepConfFrag ? j : 0;
		    int[] ai = frags[i].getFragIndex();
		    double[][] resc = res[i].getCoordinates(sc);
		    for (int k = 0; k < ai.length; k++)
			coord[j][ai[k]] = resc[k];
		}
	}
	double[] en = null;
	if (allEnergiesAvailable) {
	    en = new double[size];
	    for (int i = 0; i < frags.length; i++)
		for (int j = 0; j < size; j++) {
		    int sc = i == keepConfFrag ? j : 0;
		    en[j] += res[i].getEnergy(sc);
		}
	}

	MultipleConformersResultImpl ret;
	// If neither coordinates nor energies come from every fragment, UnsupportedOperationException
	// is thrown.
	if (allCoordinatesAvailable && allEnergiesAvailable) {
	    ret = new MultipleConformersResultImpl(input, coord, en);
	    ret.overrideOptLimit(optl);
	} else if (allCoordinatesAvailable) {
	    ret = new MultipleConformersResultImpl(input, coord);
	    ret.overrideOptLimit(optl);
	} else if (allEnergiesAvailable) {
	    ret = new MultipleConformersResultImpl(input, en);
	} else {
	    throw new UnsupportedOperationException();
	}

	return ret;
    }
}
