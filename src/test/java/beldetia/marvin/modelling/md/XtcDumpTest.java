package beldetia.marvin.modelling.md;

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
}
