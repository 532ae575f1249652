package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * The intramolecular distances between the selected atoms of a molecule, with a color (atom type)
 * for each selected atom. The atoms are referred to by their index in the selection.
 */
class DistanceRangeSet {

    int[] atomsToMap;
    int[] colorOfAtoms;
    /**
     * distances between the selected atoms, null if only the colors are stored
     */
    double[][] dist;

    /**
     * @param m the molecule, with 3D coordinates
     * @param selectedAtoms the atom indexes of the selected atoms
     * @param colorOfAtoms the color of each selected atom
     * @param storeColorsOnly if true, no distance is stored
     * @throws AlignmentException if the two arrays differ in length
     */
    public DistanceRangeSet(Molecule m, int[] selectedAtoms, int[] colorOfAtoms, boolean storeColorsOnly)
            throws AlignmentException {
        if (selectedAtoms.length != colorOfAtoms.length) {
            throw new AlignmentException("Each selected atom must have a color.");
        }
        atomsToMap = selectedAtoms;
        this.colorOfAtoms = colorOfAtoms;
        if (!storeColorsOnly) {
            double[][] crd = MolGeom.getCoordniates(m);
            int n = selectedAtoms.length;
            dist = new double[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double[] a = crd[selectedAtoms[i]];
                    double[] b = crd[selectedAtoms[j]];
                    double dx = a[0] - b[0];
                    double dy = a[1] - b[1];
                    double dz = a[2] - b[2];
                    dist[i][j] = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dist[j][i] = dist[i][j];
                }
            }
        }
    }

    public int getAtomCount() {
        return atomsToMap.length;
    }

    public int[] getAtomsToMap() {
        return atomsToMap;
    }

    public int getColorOfAtom(int seq) {
        return colorOfAtoms[seq];
    }

    public boolean isColorsOnly() {
        return dist == null;
    }

    /**
     * @param seq0 index of the first atom in the selection
     * @param seq1 index of the second atom in the selection
     */
    public DistanceRange getDistRangeBetween(int seq0, int seq1, double tolerance) {
        return new DistanceRange(dist[seq0][seq1], tolerance);
    }
}
