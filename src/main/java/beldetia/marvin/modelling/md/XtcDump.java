/*
 * Reads an XTC trajectory named by the first argument and prints each frame's coordinates, one
 * atom per line.
 */
package beldetia.marvin.modelling.md;

import java.io.FileInputStream;
import java.io.IOException;

// Debug executable: prints the coordinates of every step of an Xtc file.

public class XtcDump {
    public static void main(String[] args) {
        try {
            FileInputStream fin = new FileInputStream(args[0].toString());
            XtcImport x = new XtcImport(fin, true);

            int step = 1;
            while (x.XtcNextStep()) {
                // A new array per frame, sized from the atom count the reader reports.
                double[] coords = new double[x.XtcGetAtomNum() * 3];

                // The header prints only when reading succeeds, but the step number advances and
                // coordinates print either way.
                if (x.XtcGetCoordinates(coords)) {
                    System.out.println("Lepesszam: " + step);
                }
                ++step;

                for (int i = 0; i < x.natoms; ++i) {
                    System.out.println("      x[" + i + "]={" + coords[i * 3] + ", " + coords[i * 3 +1] + ", " + coords[i * 3 + 2] + "}");
                }
            }
        } catch (IOException e) {
            System.err.println("File cannot be opened!");
        }
    }
}
