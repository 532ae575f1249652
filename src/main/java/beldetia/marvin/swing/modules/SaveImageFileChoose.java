package beldetia.marvin.swing.modules;

import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.io.File;
import java.util.HashSet;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The file chooser of image saving. Callbacks: {@code setParentComponent},
 * {@code setDefName} (default file name), {@code setFormat} (preselected
 * format) and {@code show} with {Integer image types, String default name},
 * which returns {path, format} or {@code null} if canceled.
 */
public class SaveImageFileChoose implements CallbackIface {

    private Component parent;
    private String defName;
    private String format;
    private File dir;

    public Object callback(String method, Object arg) {
        if (method.equals("setParentComponent")) {
            parent = (Component)arg;
        } else if (method.equals("setDefName")) {
            defName = (String)arg;
        } else if (method.equals("setFormat")) {
            format = (String)arg;
        } else if (method.equals("show")) {
            Object[] args = (Object[])arg;
            if (args[1] != null) {
                defName = (String)args[1];
            }
            return show(((Integer)args[0]).intValue());
        }
        return null;
    }

    private String[] show(int types) {
        JFileChooser fc = new JFileChooser(dir);
        fc.setAcceptAllFileFilterUsed(false);
        ImageFileFilter[] filters = ImageFileFilter.createAll(types, new HashSet());
        for (int i = 0; i < filters.length; i++) {
            fc.addChoosableFileFilter(filters[i]);
            if (filters[i].getFormat().equals(format)) {
                fc.setFileFilter(filters[i]);
            }
        }
        ImageFileFilter ff = (ImageFileFilter)fc.getFileFilter();
        if (defName != null) {
            String base = defName;
            int i = base.lastIndexOf('.');
            if (i > 0) {
                base = base.substring(0, i);
            }
            fc.setSelectedFile(new File(base + "." + ff.getExtension()));
        }
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        dir = fc.getCurrentDirectory();
        File f = fc.getSelectedFile();
        FileFilter chosen = fc.getFileFilter();
        ImageFileFilter iff = chosen instanceof ImageFileFilter ? (ImageFileFilter)chosen : ff;
        if (!iff.accept(f)) {
            f = new File(f.getPath() + "." + iff.getExtension());
        }
        format = iff.getFormat();
        return new String[] {f.getPath(), format};
    }
}
