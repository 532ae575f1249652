package beldetia.marvin.io.formats.name.nameexport;

import java.util.ArrayList;

/**
 * Compares numberings of a part: the lower locants win. A numbering is an array of locants
 * indexed by atom.
 */
abstract class NumberingComparator {

    /**
     * @return negative if the first numbering gives the lower locants, positive if the second,
     *         0 if they are equal
     */
    abstract int compare(int[] numbering1, int[] numbering2);

    /**
     * @param candidates {descriptor, numbering} pairs; null entries are skipped
     * @return the candidates whose numberings compare best, all of them if they tie
     */
    int[][][] bestNumberings(int[][][] candidates) {
        ArrayList best = new ArrayList();
        for (int i = 0; i < candidates.length; i++) {
            int[][] c = candidates[i];
            if (c == null) {
                continue;
            }
            if (best.isEmpty()) {
                best.add(c);
                continue;
            }
            int[] current = ((int[][]) best.get(0))[1];
            int diff = c[1] == null || current == null ? 0 : compare(c[1], current);
            if (diff < 0) {
                best.clear();
                best.add(c);
            } else if (diff == 0) {
                best.add(c);
            }
        }
        return Util.intArrayArrayArray(best);
    }
}
