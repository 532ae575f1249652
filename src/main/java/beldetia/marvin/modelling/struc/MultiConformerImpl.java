/*
 * Holds a set of conformers as a three-level array of per-conformer atom coordinates, plus an
 * optional energy array whose entries match conformers by index. The methods keep the two arrays
 * in step as conformers are removed, reordered, sorted or appended. sortByEnergy builds an index
 * permutation, sorts it by energy through Optimization.quickSort, and passes it to applyConfPerm,
 * which rebuilds both arrays in that order. Arrays are stored and handed out by reference, so
 * callers share them with this object.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Optimization;

import java.util.Vector;

public class MultiConformerImpl implements Multiconformer {
    private double coordinates[][][] = null;
    private double[] energies = null;

    public double[][] getCoordinates(int confid) {
        return coordinates[confid];
    }

    public double[][][] getCoordinates() {
        return coordinates;
    }

    public double[] getEnergies() {
        return energies;
    }

    /**
     * Removing the only conformer sets both arrays to null, so getConfCount then returns 0.
     * Otherwise the other conformers keep their order: with three conformers and confid 1, the new
     * arrays hold old entries 0 and 2.
     */
    public void removeConformer(int confid) {
        if (getConfCount() == 1) {
            coordinates = null;
            energies = null;
            return;
        }
        double[][][] newc = new double[getConfCount() - 1][][];
        double[] newe = null;
        if (energies != null) {
            newe = new double[newc.length];
        }
        for (int i = 0, j = 0; i < getConfCount(); i++) {
            if (i == confid) {
                continue;
            }
            newc[j] = getCoordinates(i);
            if (energies != null) {
                newe[j] = energies[i];
            }
            j++;
        }
        coordinates = newc;
        energies = newe;
    }

    /**
     * A null permutation clears everything. Slot i of the result takes old conformer confperm[i],
     * so {2,0,1} moves the old third conformer to the front. The permutation's length sets the new
     * count.
     */
    public void applyConfPerm(int confperm[]) {
        if (confperm == null) {
            coordinates = null;
            energies = null;
            return;
        }
        double[][][] newc = new double[confperm.length][][];
        for (int i = 0; i < confperm.length; i++) {
            newc[i] = coordinates[confperm[i]];
        }
        coordinates = newc;
        if (energies != null) {
            double[] newe = new double[confperm.length];
            for (int i = 0; i < confperm.length; i++) {
                newe[i] = energies[confperm[i]];
            }
            energies = newe;
        }
    }

    public void sortByEnergy() {
        if (coordinates == null) {
            return;
        }
        // Sorting needs one energy per conformer, because the comparator indexes energies with
        // conformer indexes.
        if (energies == null || coordinates.length != energies.length) {
            String s = null;
            if (energies == null) {
                s = "Energies==null";
            } else {
                s = "Coordinate (" + coordinates.length + ") and energies (" + energies.length + ") count mismatch.";
            }
            throw new IndexOutOfBoundsException(s);
        }

        // Only the index array is sorted, and swap touches nothing else. isGreater compares the
        // energies the indexes point to, so perm ends in ascending energy order.
        final int[] perm = U.gen(getConfCount());
        final double[] e = getEnergies();

        Optimization.quickSort(0, perm.length - 1, new Optimization.Sortable() {
            public boolean isGreater(int i, int j) {
                return e[perm[i]] > e[perm[j]];
            }

            public void swap(int i, int j) {
                int tmp = perm[i];
                perm[i] = perm[j];
                perm[j] = tmp;
            }
        });
        applyConfPerm(perm);
    }

    public void concatConformers(Vector v) {
        if (v == null) {
            return;
        }
        int i, j;
        int newconfct = v.size();
        if (coordinates != null) {
            newconfct += coordinates.length;
        }
        double[][][] newc = new double[newconfct][][];
        for (i = 0, j = 0; coordinates != null && i < coordinates.length; i++) {
            newc[j++] = coordinates[i];
        }
        for (i = 0; i < v.size(); i++) {
            newc[j++] = (double[][]) v.get(i);
        }
        coordinates = newc;
        // Appended conformers carry no energies, so the energy array is dropped instead of being
        // left shorter than the coordinates.
        energies = null;
    }

    public void setCoordinates(double[][][] coordinates) {
        this.coordinates = coordinates;
    }

    public void setEnergies(double[] energies) {
        this.energies = energies;
    }

    /**
     * Reads the first conformer, so at least one conformer must be stored.
     */
    public int getAtomCount() {
        return coordinates[0].length;
    }

    public int getConfCount() {
        if(coordinates == null) return 0;
        return coordinates.length;
    }
}
