package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The per-user settings folder (dot directory) and its files: ".beldetia" in the user's home
 * where the file separator is "/", "beldetia" elsewhere.
 */
public class DotfileUtil {

    /**
     * @return the dot directory; it may not exist yet
     */
    public static File getDotDir() {
        String sep = File.separator;
        return new File(System.getProperty("user.home") + sep + (sep.equals("/") ? ".beldetia" : "beldetia"));
    }

    /**
     * @param name path relative to the dot directory
     * @return the file in the dot directory; it may not exist
     */
    public static File getDotFile(String name) {
        return new File(getDotDir(), name);
    }

    /**
     * @param name path relative to the dot directory
     * @return the stream of the file
     * @throws IOException if the file cannot be opened, e.g. it does not exist
     */
    public static InputStream open(String name) throws IOException {
        return new FileInputStream(getDotFile(name));
    }

    /**
     * Creates or overwrites a file in the dot directory, making its folders first.
     *
     * @param name path relative to the dot directory
     * @return the stream of the new file
     * @throws IOException if the file cannot be created
     */
    public static OutputStream create(String name) throws IOException {
        File f = getDotFile(name);
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        return new FileOutputStream(f);
    }

    /**
     * @param name path relative to the dot directory
     * @return the modification time of the file, 0 if it does not exist
     */
    public static long lastModified(String name) {
        return getDotFile(name).lastModified();
    }
}
