package beldetia.marvin.space.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GraphPartitionsTest {

    @Test
    public void chainBondSplitsTheGraph() {
        // 0-1-2-3 with 4 on 2
        GraphPartitions gp = new GraphPartitions();
        gp.setGraph(new int[][] {{1}, {0, 2}, {1, 3, 4}, {2}, {2}});
        assertTrue(gp.partition(1, 2));
        assertArrayEquals(new int[] {1, 0}, gp.getFirstPartition());
        assertArrayEquals(new int[] {2, 3, 4}, gp.getSecondPartition());
    }

    @Test
    public void ringBondCannotTurn() {
        GraphPartitions gp = new GraphPartitions();
        gp.setGraph(new int[][] {{1, 2}, {0, 2}, {0, 1}});
        assertFalse(gp.partition(0, 1));
        assertArrayEquals(new int[0], gp.getFirstPartition());
    }
}
