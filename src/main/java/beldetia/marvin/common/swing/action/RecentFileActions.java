/*
 * Supplies menu actions for the recent file list kept in the panel's user settings. Delegate
 * actions are created lazily on the first getActions call, with their count fixed by the list size
 * setting at that moment. Each later call binds the first delegates to the current file names and
 * returns them, so the same Action objects are reused. Each delegate shows a numbered, possibly
 * shortened path and opens its file through the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RecentFileActions {

    protected final MolPanel panel;

    protected Delegate[] delegates;

    
    public RecentFileActions(MolPanel panel) {
        this.panel = panel;
    }
    
    
    public Action[] getActions() {
        // The delegate count is read only once, so a later change to the list size setting does
        // not resize the array.
        if (delegates == null) {
            delegates = createDelegates();
        }
        return updateDelegates();
    }


    private Action[] updateDelegates() {
        List files = panel.getUserSettings().getSketchRecentFileList();
        // Example: with 7 files and 5 delegates, 5 actions are returned; with 2 files, 2 are
        // returned.
        Action[] result = new Action[Math.min(files.size(), delegates.length)];
        for (int i = 0; i < result.length; i++) {
            Delegate delegate = delegates[i];
            // Delegates are shared across calls, so actions returned earlier also pick up these
            // new names.
            delegate.setFileName(files.get(i).toString());
            result[i] = delegate;
        }
        return result;
    }

    
    private Delegate[] createDelegates() {
        Delegate[] result = new Delegate[panel.getUserSettings().getSketchRecentFileListSize()];
        for (int i = 0; i < result.length; i++) {
            // Numbering starts at 1 for the menu label and mnemonic.
            result[i] = new Delegate(panel, i + 1);
        }
        return result;
    }

    
    protected static class Delegate extends AbstractAction {
        
        /**
         * Marks the omitted part of a shortened path, as in "/.../" on systems that use "/".
         */
        private static final String SEPARATOR =
            File.separator + "..." + File.separator;

        private static final int MAX_PATH_LENGTH = 50;

        private int index;

        private String fileName;

        private MolPanel panel;

        // ---------------------------------------------------------------------
        // Public interface
        // ---------------------------------------------------------------------

        public Delegate(MolPanel panel, int index) {
            this.index = index;
            this.panel = panel;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
            // A null name disables the action and is stored as an empty string.
            if (this.fileName == null) {
                setEnabled(false);
                this.fileName = "";
            }

            String name = this.fileName;
            // Example: a 60-character path ending in "mol.mrv" (7 characters), with a 5-character
            // separator, leaves 38 characters for the directory part.
            if (name.length() > MAX_PATH_LENGTH) {
                File file = new File(name);
                name = findDirectory(
                    file.getParentFile(),
                    MAX_PATH_LENGTH - file.getName().length() - SEPARATOR.length()
                ) + SEPARATOR + file.getName();
            }
            
            putValue(Action.NAME, index + " " + name);
            // The tooltip shows the full stored name, while the label may be shortened.
            putValue(Action.SHORT_DESCRIPTION, fileName);
            // Indexes 1 to 9 get the digit keys 1 to 9, and index 10 gets 0; the digit character
            // codes match the key codes.
            if (index <= 10) {
                putValue(Action.MNEMONIC_KEY, new Integer('0' + (index % 10)));
            }
        }


        /** Opens the file defined by the property fileName. */
        public void actionPerformed(ActionEvent e) {
            // The file is opened from the full stored name, not from the shortened label.
            File f = new File(fileName);
            panel.openMolfile(f, null);
        }


        // ----------------------------------------------------------------------
        // Private methods
        // ----------------------------------------------------------------------
        
        private static String findDirectory(File directory, int maxLength) {
            // Walks up from directory and returns the first ancestor whose absolute path is
            // shorter than maxLength; if none is short enough, it returns the root, and a null
            // directory gives "".
            File currentDirectory = directory;
            while (currentDirectory != null) {
                if (currentDirectory.getAbsolutePath().length() < maxLength) {
                    return currentDirectory.getAbsolutePath();
                }
                if (currentDirectory.getParentFile() == null) {
                    return currentDirectory.getAbsolutePath();
                }
                currentDirectory = currentDirectory.getParentFile();
            }
            return "";
        }

    }


}
