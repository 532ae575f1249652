package beldetia.marvin.swing.modules;

import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * Base of the image export modules. {@link #modfunc(Object)} takes the
 * arguments of {@link SaveImageTool#exportImage(Object[])} ("saveImageTool",
 * "format", "file") and returns the path to save to, asking the user with
 * the image file chooser if no file is given. {@link #saveImage(String)} then
 * runs the export for that path in a new thread. The images are written to
 * files, or posted to the image save URL of the tool if it has one.
 */
public abstract class ExportImage extends MarvinModule {
    private static final long serialVersionUID = 1L;

    /** Writes the images to files. */
    private static final int TASK_WRITE = 0;
    /** Posts the images to the image save URL. */
    private static final int TASK_POST = 1;

    /** The path of the image to save. */
    protected String imageFile;

    private transient SaveImageTool saveImageTool;
    private transient ImageFileFilter fileFilter;
    private int task = TASK_WRITE;

    protected ExportImage() {
    }

    /**
     * Creates an export of the same tool and format to a path.
     * @param source the export to copy
     * @param path the path
     */
    protected ExportImage(ExportImage source, String path) {
        saveImageTool = source.saveImageTool;
        fileFilter = source.fileFilter;
        task = source.task;
        imageFile = path;
    }

    /**
     * Takes the arguments of the export.
     * @param arg a Hashtable of "saveImageTool", "format" and optionally "file"
     * @return the path to save to, or {@code null} if the user canceled
     */
    public Object modfunc(Object arg) {
        Hashtable args = (Hashtable)arg;
        saveImageTool = (SaveImageTool)args.get("saveImageTool");
        fileFilter = new ImageFileFilter((String)args.get("format"));
        task = saveImageTool.getImageSaveURL() != null ? TASK_POST : TASK_WRITE;
        String file = (String)args.get("file");
        if (file == null && task == TASK_WRITE) {
            file = chooseFile();
        }
        return file;
    }

    private String chooseFile() {
        if (!saveImageTool.showFileChooser(ImageFileFilter.T_ALL, null)) {
            return null;
        }
        fileFilter = new ImageFileFilter(saveImageTool.getFormat());
        return saveImageTool.getImageFile().getPath();
    }

    /**
     * Saves the images to a path in a new thread; if the export of that path
     * is refused, the user is asked for another path.
     * @param file the path, or {@code null} to do nothing
     */
    protected void saveImage(String file) {
        while (file != null) {
            ExportImage e = createExportImage(file);
            if (e.isExportPossible()) {
                if (e instanceof Runnable) {
                    new Thread((Runnable)e, "ExportImage").start();
                }
                return;
            }
            file = chooseFile();
        }
    }

    /**
     * The filter of the image format.
     * @return the filter
     */
    protected ImageFileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * What to do with the images: 0 write files, 1 post them.
     * @return the task
     */
    protected int getTask() {
        return task;
    }

    protected SaveImageTool getSaveImageTool() {
        return saveImageTool;
    }

    /**
     * Posts an image to the image save URL of the tool.
     * @param path the name of the image
     * @param b the image bytes
     * @param format the image format
     * @throws IOException if the post fails
     */
    protected void postData(String path, byte[] b, String format) throws IOException {
        HttpURLConnection c = (HttpURLConnection)saveImageTool.getImageSaveURL().openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "image/" + format);
        OutputStream os = c.getOutputStream();
        try {
            os.write(b);
        } finally {
            os.close();
        }
        int code = c.getResponseCode();
        c.disconnect();
        if (code >= 400) {
            throw new IOException("Cannot post " + path + ": HTTP " + code);
        }
    }

    /**
     * Creates the export of the images to a path.
     * @param f the path
     * @return the export
     */
    protected abstract ExportImage createExportImage(String f);

    /**
     * Tells whether the export can go on (the user did not refuse it).
     * @return {@code true} if possible
     */
    protected abstract boolean isExportPossible();
}
