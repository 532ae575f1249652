/*
 * Produces a placeholder single-conformer result for a one-fragment input. Each atom coordinate is
 * uniform within a cube whose random half-width lies between 1 and 11, and the energy is random
 * between -400 and -200. Inputs with several fragments are rejected with
 * UnsupportedOperationException.
 */
package beldetia.marvin.modelling.interfacing;

public class RandomCoordinatesCalculation extends InvokeCalculation {

    @Override
    public CalculationResult invoke(CalculationInput input, boolean singleconf) {
        CxnMoleculeInput cxnInput = (CxnMoleculeInput) input;
        if (!cxnInput.isSingleFrag()) {
            throw new UnsupportedOperationException("Not single fragment.");
        }
        double[][] coords =
                new double[cxnInput.getSelMol().getAtomCount()][3];

        //random radius and energy
        double radius = 1 + 10 * Math.random();
        double energy = Math.random() * 200 - 400;

        //random coordinates
        for (int i = 0; i < coords.length; i++) {
            for (int j = 0; j < 3; j++) {
                coords[i][j] =
                        (-1 + 2 * Math.random()) * radius;
            }
        }
        return new MultipleConformersResultImpl(cxnInput, coords, energy);
    }
}
