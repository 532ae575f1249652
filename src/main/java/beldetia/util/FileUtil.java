/*
 * Creates a directory, retrying with the base name plus a random int for three attempts in all.
 * Returns the name actually created or throws IOException.
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class FileUtil {

    public static String createWorkDir(String dirname, boolean temporary) throws IOException {
        String basedirname = dirname;
        Random random = null;
        for (int i = 0; i < 3; i++) {
            File dir = new File(dirname);
            boolean created = dir.mkdir();
            if (created) {
                if (temporary) 
                    dir.deleteOnExit();
                return dirname;
            } else {
                if (random == null) 
                    random = new Random();
                int rnd = random.nextInt();
                // The suffix can be negative, e.g. base "work" becomes "work-42".
                dirname = basedirname + rnd;
            }
        }
        throw new IOException("could not create directory: " + basedirname);
    }
}
