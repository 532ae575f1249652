package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GraphTest {

    @Test
    public void layeredSequenceOfAPlainRing() {
        // the ring 0-1-2-3-0 has no degree-one node
        Graph g = new Graph(new int[][] {{1, 3}, {0, 2}, {1, 3}, {0, 2}});
        assertArrayEquals(new int[] {0, 1, 3, 2}, g.findLayeredSequence());
    }
}
