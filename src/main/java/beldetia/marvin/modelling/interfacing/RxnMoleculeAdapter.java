/*
 * Runs a base calculation on each fragment of a reaction structure and merges the per-fragment
 * results into one result for the whole input. When every fragment returned coordinates, it
 * assigns fragments to three component groups read from the reaction and packs each group on a
 * cube raster. It then shifts the groups apart around a central arrow on the x axis and sets the
 * reaction arrow. Next it sums conformer-0 energies and copies conformer-0 coordinates back into
 * molecule atom order through each fragment's index map. The input must be a CxnMoleculeInput
 * whose molecule is an RgMolecule rooted at an RxnMolecule, as isRxnMolecule tests.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.BitSet;

public class RxnMoleculeAdapter extends InvokeCalculation {

    InvokeCalculation base;

    public RxnMoleculeAdapter(InvokeCalculation basecalc) {
        // Uses the base calculation's verbose printer, so both print through the same object.
        this.setVerbosePrinter(basecalc.getVerbosePrinter());
        base = basecalc;
    }

    @Override
    public CalculationResult invoke(
            CalculationInput input,
            boolean reportSingleConformer)
            throws CalculationAbortedException, CalculationFailedException {

        if (vp != null) {
            vp.print("Invoked with a structure");
        }

        //cast
        CxnMoleculeInput cxnInput = (CxnMoleculeInput) input;

        CalculationInput[] frags = cxnInput.findFrags();

        //single frag invoke
        MultipleConformerResult[] res =
                new MultipleConformerResult[frags.length];
        for (int i = 0; i < frags.length; i++) {
            // Each fragment is asked for a single conformer, so only conformer 0 is used below.
            res[i] = (MultipleConformerResult) base.invoke(frags[i], true);
        }

        //test collected coords & energies
        boolean allEnergiesAvailable =
                MultipleConformerResult.collectAllEnergyAvailable(res);
        boolean allCoordinatesAvailable =
                MultipleConformerResult.collectAllCoordAvailable(res);

        //group fragments and move them apart
        if (allCoordinatesAvailable) {

            // The layout moves atoms by writing into the arrays returned by getCoordinates(0), so
            // it changes the fragment results directly.
            RxnMolecule rxn = (RxnMolecule) ((RgMolecule) cxnInput.getMol()).getRoot();

            int[] atomToFrag = cxnInput.getAtomToFrag();
            // A fragment joins only the first group in which any of its atoms appears; later atoms
            // of the same fragment are skipped.
            BitSet fragAllocated = new BitSet(frags.length);   //allocation
            final int AGENT = 0;
            final int REACTANT = 1;
            final int PRODUCT = 2;
            final int COMPONENTCOUNT = 3;
            int[][] componentFrags = new int[COMPONENTCOUNT][frags.length];
            int[] componentFragsCount = new int[COMPONENTCOUNT];
            // Group index c queries the reaction with componentCxnType[c] as the component type.
            // Steps 2 to 4 address the groups by the indices AGENT, REACTANT and PRODUCT.
            int[] componentCxnType = new int[]{PRODUCT, AGENT, REACTANT};
            double[] componentMaxAbs = new double[COMPONENTCOUNT];

            if (vp != null) {
                vp.print("Identify components");
            }
            for (int component = 0; component < COMPONENTCOUNT; component++) {
                for (int i = 0; i < rxn.getComponentCount(componentCxnType[component]); i++) {
                    Molecule mol = rxn.getComponent(componentCxnType[component], i);
                    for (int j = 0; j < mol.getAtomCount(); j++) {
                        int molAtomIdx = rxn.indexOf(mol.getAtom(j));
                        int fragIdx = atomToFrag[molAtomIdx];
                        if (!fragAllocated.get(fragIdx)) {
                            fragAllocated.set(fragIdx);
                            componentFrags[component][componentFragsCount[component]++] = fragIdx;
                        }
                    }
                }
                //verbose
                if (vp != null) {
                    vp.print("Component#" + component);
                }
                if (vp != null) {
                    vp.print("componentFragsCount: " + componentFragsCount[component]);
                }
                if (vp != null) {
                    vp.print("compoentFrags: " + U.sel(componentFrags[component]));
                }
                //define max abs
                double maxSize = 0.0;
                // maxSize ends as the largest absolute coordinate over the group's fragments. It
                // is the half-width of a box around the origin that holds any one of them.
                for (int i = 0; i < componentFragsCount[component]; i++) {
                    MultipleConformerResult fragRes = res[componentFrags[component][i]];
                    double[][] coords = fragRes.getCoordinates(0);
                    maxSize = Math.max(maxSize, U.maxAbs(coords));
                }
                //distribute
                //step1. row
                double[][] cubeRaster = V.genCubeRaster(2 * maxSize + 1, componentFragsCount[component]);
                // The raster is requested with size 2*maxSize+1, one more than that box's full
                // width, and one point per fragment. For example, maxSize 3 gives 7.
                for (int i = 0; i < componentFragsCount[component]; i++) {
                    MultipleConformerResult fragRes = res[componentFrags[component][i]];
                    double[][] coords = fragRes.getCoordinates(0);
                    // Shifts the whole fragment by its raster point i.
                    V.plusWriteBackToAllA(coords, cubeRaster[i]);
                    componentMaxAbs[component] = Math.max(componentMaxAbs[component], U.maxAbs(coords));
                }
                //verbose
                if (vp != null) {
                    vp.print("Cube size: " + maxSize);
                }
            }

            //step2. agents
            double arrowLen = 2;
            double s = 0;
            for (int i = 0; i < componentFragsCount[AGENT]; i++) {
                MultipleConformerResult fragRes = res[componentFrags[AGENT][i]];
                double[][] coords = fragRes.getCoordinates(0);
                s = Math.max(s, U.maxAbs(coords));
            }
            // The arrow is at least 2 long and grows with the agent group's extent: s = 3 gives
            // 2*3+2 = 8.
            arrowLen = Math.max(arrowLen, 2 * s + 2);
            for (int i = 0; i < componentFragsCount[AGENT]; i++) {
                MultipleConformerResult fragRes = res[componentFrags[AGENT][i]];
                double[][] coords = fragRes.getCoordinates(0);
                // Agents move along y by s+1, so their extent clears the arrow's axis.
                V.plusWriteBackToAllA(coords, new double[]{0, s + 1, 0});
            }

            //step3. reactants
            s = 0;
            for (int i = 0; i < componentFragsCount[REACTANT]; i++) {
                MultipleConformerResult fragRes = res[componentFrags[REACTANT][i]];
                double[][] coords = fragRes.getCoordinates(0);
                s = Math.max(s, U.maxAbs(coords));
            }
            //component displace
            for (int i = 0; i < componentFragsCount[REACTANT]; i++) {
                MultipleConformerResult fragRes = res[componentFrags[REACTANT][i]];
                double[][] coords = fragRes.getCoordinates(0);
                // Reactants move left so that their extent ends one unit before the arrow's left
                // tip. With s = 4 and arrow length 8, the shift is -(4+1+4) = -9.
                V.plusWriteBackToAllA(coords, new double[]{-s - 1 - arrowLen / 2, 0, 0});
            }

            //step4. products
            s = 0;
            for (int i = 0; i < componentFragsCount[PRODUCT]; i++) {
                MultipleConformerResult fragRes = res[componentFrags[PRODUCT][i]];
                double[][] coords = fragRes.getCoordinates(0);
                s = Math.max(s, U.maxAbs(coords));
            }
            //component displace
            for (int i = 0; i < componentFragsCount[PRODUCT]; i++) {
                MultipleConformerResult fragRes = res[componentFrags[PRODUCT][i]];
                double[][] coords = fragRes.getCoordinates(0);
                // Mirror of the reactant shift: products end one unit past the arrow's right tip.
                V.plusWriteBackToAllA(coords, new double[]{s + 1 + arrowLen / 2, 0, 0});
            }

            //final step
            DPoint3[] arrow = new DPoint3[2];
            // The arrow spans -arrowLen/2 to +arrowLen/2 on the x axis, between the reactant and
            // product groups.
            arrow[0] = new DPoint3(-arrowLen / 2, 0, 0);
            arrow[1] = new DPoint3(arrowLen / 2, 0, 0);
            rxn.setReactionArrow(arrow);
        }

        //collect energies and coordinates

        double[][] coord = null;
        if (allCoordinatesAvailable) {    //monoconf coordinates
            // Sized to the atoms of the whole input; each slot is filled from a fragment through
            // its index map.
            coord = new double[cxnInput.getAtomCount()][];
        }

        double energySum = 0.0;  //monoconf energy
        for (int i = 0; i < frags.length; i++) {
            //->summarize energies
            if (allEnergiesAvailable) {
                // The total energy is the sum of each fragment's conformer-0 energy; for example,
                // -10 and -5 give -15.
                energySum += res[i].getEnergy(0);
            }

            //->fit coordinates
            if (allCoordinatesAvailable) {
                // atomIdx[k] is the molecule atom index of fragment atom k. The rows are placed
                // into coord without copying.
                int[] atomIdx = frags[i].getFragIndex();
                double[][] resCoords = res[i].getCoordinates(0);
                for (int k = 0; k < atomIdx.length; k++) {
                    coord[atomIdx[k]] = resCoords[k];
                }
            }
        }

        //collect optimization limit
        double optLimit = MultipleConformerResult.collectOptLimits(res);

        //export result
        MultipleConformersResultImpl result;
        // The optimization limit is attached only when coordinates exist; an energy-only merge
        // keeps the default. If neither coordinates nor energies came from every fragment, there
        // is nothing to report and the call throws.
        if (allCoordinatesAvailable && allEnergiesAvailable) {
            result = new MultipleConformersResultImpl(input, coord, energySum);
            result.overrideOptLimit(optLimit);
        } else if (allCoordinatesAvailable) {
            result = new MultipleConformersResultImpl(input, coord);
            result.overrideOptLimit(optLimit);
        } else if (allEnergiesAvailable) {
            result = new MultipleConformersResultImpl(input, energySum);
        } else {
            throw new UnsupportedOperationException();
        }
        return result;
    }

    /**
     * True only for an RgMolecule whose root is an RxnMolecule, the shape that invoke casts to.
     */
    public static boolean isRxnMolecule(CalculationInput input) {
        Molecule inMol = ((CxnMoleculeInput) input).getMol();
        if (inMol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) inMol;
            Object root = rgMol.getRoot();
            if (root instanceof RxnMolecule) {
                return true;
            }
        }
        return false;
    }
}
