package beldetia.clustering;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NearestNeighborsTest {

    @Test
    public void listsNeighboursWithinThreshold() throws Exception {
        // ids with one 32-bit fingerprint word each: 1 and 2 share 3 of 4 bits, 3 shares none
        String input = "11 15\n12 7\n13 240\n";
        NearestNeighbors nn = new NearestNeighbors();
        nn.setInput(new ByteArrayInputStream(input.getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nn.setOutput(new PrintStream(out, true));
        nn.setFpSize(32);
        nn.setDimensions(0);
        nn.setWeights(new float[0]);
        nn.setThreshold(0.3f);
        nn.run();
        String[] lines = out.toString().trim().split("\\r?\\n");
        assertEquals(3, lines.length);
        assertEquals("11\t2", lines[0].trim());
        assertEquals("12\t1", lines[1].trim());
        assertEquals("13", lines[2].trim());
    }

    @Test(expected = ClusteringException.class)
    public void rejectsFingerprintSizeNotMultipleOf32() throws Exception {
        NearestNeighbors nn = new NearestNeighbors();
        nn.setInput(new ByteArrayInputStream("1 1\n".getBytes()));
        nn.setOutput(new PrintStream(new ByteArrayOutputStream()));
        nn.setFpSize(20);
        nn.run();
    }
}
