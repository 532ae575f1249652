package beldetia.marvin.modelling.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class XtcDumpTest {

    @Test
    public void printsTheCoordinatesOfEachFrame() throws Exception {
        File f = File.createTempFile("two", ".xtc");
        f.deleteOnExit();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        for (int step = 0; step < 2; step++) {
            out.writeInt(1995);
            out.writeInt(2);
            out.writeInt(step);
            out.writeFloat(0.5f * step);
            for (int i = 0; i < 9; i++) {
                out.writeFloat(i % 4 == 0 ? 2 : 0);
            }
            out.writeInt(2);
            out.writeFloat(0);
            out.writeFloat(0);
            out.writeFloat(0);
            out.writeFloat(0.25f);
            out.writeFloat(0);
            out.writeFloat(step);
        }
        out.close();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(buf));
        try {
            XtcDump.main(new String[] {f.getPath()});
        } finally {
            System.setOut(old);
        }
        String s = buf.toString();
        assertTrue(s, s.contains("Lepesszam: 2"));
        assertTrue(s, s.contains("x[1]={0.25, 0.0, 1.0}"));
    }

    @Test
    public void theLastFrameOfABufferIsReadWithItsTime() throws Exception {
        int[] b = new int[40];
        for (int step = 0; step < 2; step++) {
            int f = 20 * step;
            b[f] = 1995;
            b[f + 1] = 2;
            b[f + 2] = step;
            b[f + 3] = Float.floatToIntBits(0.5f * step);
            b[f + 4] = b[f + 8] = b[f + 12] = Float.floatToIntBits(2);
            b[f + 13] = 2;
            b[f + 17] = Float.floatToIntBits(0.25f);
            b[f + 19] = Float.floatToIntBits(step);
        }
        XtcImport x = new XtcImport(b);
        assertTrue(x.XtcNextStep());
        assertTrue(x.XtcNextStep());
        assertEquals(0.5f, x.XtcGetTime(), 0);
        double[] c = new double[6];
        assertTrue(x.XtcGetCoordinates(c));
        assertEquals(1.0, c[5], 0);
    }
}
