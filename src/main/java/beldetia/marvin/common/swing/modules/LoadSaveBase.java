package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

/**
 * Base of the modules that open and save files through a file chooser.
 */
public abstract class LoadSaveBase {

    /**
     * Writes the string to the file in UTF-8, each '\n' as the platform line separator. A null
     * string (an export header or footer that the format has not) writes nothing, but still
     * creates or empties the file when not appending.
     * @return false if writing failed
     */
    protected boolean simpleWrite(File f, String s, boolean append) {
        String eol = System.getProperty("line.separator");
        try {
            OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f, append), "UTF-8");
            try {
                if (s != null) {
                    w.write(s.replace("\n", eol));
                }
            } finally {
                w.close();
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Replaces the file contents from position <code>pos</code> to the end
     * (<code>fSize</code>) with the given bytes, then closes the file.
     */
    protected void replaceFileContents(RandomAccessFile raf, long pos, long fSize, byte[] b)
            throws IOException {
        try {
            raf.seek(pos);
            raf.write(b);
            if (pos + b.length < fSize) {
                raf.setLength(pos + b.length);
            }
        } finally {
            raf.close();
        }
    }
}
