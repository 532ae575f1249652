package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds a file of the installation outside the jar files: the name is taken
 * relative to the code base directory (where the jar or the classes are),
 * then relative to its parent directory, which is the installation directory
 * when the jars are in its lib directory.
 */
public class ExternalFileLoader {

    private final String filename;

    /**
     * @param filename the path of the file relative to the installation
     */
    public ExternalFileLoader(String filename) {
        this.filename = filename;
    }

    /**
     * Returns the name given to the constructor.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Returns the path of the file if it exists, or null.
     */
    public String getFileOutJar() {
        String codebase = FindCodeBase.getCodeBaseDir();
        if (codebase == null || FindCodeBase.isURL(codebase)) {
            return null;
        }
        File dir = new File(codebase);
        File[] candidates = {new File(dir, filename), new File(dir.getParentFile(), filename)};
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i].isFile()) {
                return candidates[i].getPath();
            }
        }
        return null;
    }

    /**
     * Opens the file if it exists.
     * @return the stream, or null if the file is not found or cannot be opened
     */
    public InputStream openFileOutJar() {
        String path = getFileOutJar();
        if (path == null) {
            return null;
        }
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
