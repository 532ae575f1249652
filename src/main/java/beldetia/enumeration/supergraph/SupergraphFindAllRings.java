package beldetia.enumeration.supergraph;

import beldetia.marvin.modules.FindAllRings;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds all rings of a molecule; on a {@link Supergraph} only the rings whose atoms can occur
 * together in one expansion of the Markush structure are kept, since the alternatives of a
 * supergraph form cycles that are not rings.
 */
public class SupergraphFindAllRings extends FindAllRings {

    public int[][] getRings() {
        return compatible(super.getRings());
    }

    public int[][][] getAromaticAndAliphaticRings() {
        int[][][] r = super.getAromaticAndAliphaticRings();
        return new int[][][] {compatible(r[0]), compatible(r[1])};
    }

    private int[][] compatible(int[][] rings) {
        if (!(mol instanceof Supergraph)) {
            return rings;
        }
        Supergraph sg = (Supergraph) mol;
        List kept = new ArrayList();
        for (int i = 0; i < rings.length; i++) {
            if (isCompatible(sg, rings[i])) {
                kept.add(rings[i]);
            }
        }
        return (int[][]) kept.toArray(new int[kept.size()][]);
    }

    private static boolean isCompatible(Supergraph sg, int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            for (int j = i + 1; j < ring.length; j++) {
                if (!sg.isCompatible(ring[i], ring[j])) {
                    return false;
                }
            }
        }
        return true;
    }
}
