package beldetia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates every choice of one element from each of the given arrays: the
 * elements are int arrays of indexes, the i-th index pointing into the i-th
 * array. The last index changes fastest.
 */
public class BackTrack implements Enumeration {

    private final int[][] choices;
    private int[] next;

    public BackTrack(int[][] choices) {
        this.choices = choices;
        next = new int[choices.length];
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == null || choices[i].length == 0) {
                next = null;
                break;
            }
        }
    }

    public boolean hasMoreElements() {
        return next != null;
    }

    /**
     * Returns the next choice in a new int array.
     */
    public Object nextElement() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        int[] result = next.clone();
        int i = next.length - 1;
        while (i >= 0 && ++next[i] == choices[i].length) {
            next[i] = 0;
            i--;
        }
        if (i < 0) {
            next = null;
        }
        return result;
    }
}
