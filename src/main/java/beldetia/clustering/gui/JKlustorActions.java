/*
 * Creates one instance of each GUI action, all bound to the same JKlustor. Invoke methods let code
 * outside the menus fire the import, export, graph import/export and exit actions directly, and
 * the window-closing listener uses one of them. Every invoke call passes the same synthetic event.
 * The class also shows errors in a dialog and offers a helper that adds extension-based file
 * filters to a chooser.
 */
package beldetia.clustering.gui;

import beldetia.clustering.gui.action.ClusterAction;
import beldetia.clustering.gui.action.ExitAction;
import beldetia.clustering.gui.action.ExportAction;
import beldetia.clustering.gui.action.ExportGraphAction;
import beldetia.clustering.gui.action.ImportAction;
import beldetia.clustering.gui.action.ImportGraphAction;
import beldetia.clustering.gui.action.LevelClusteringAction;
import beldetia.clustering.gui.action.LicenseAction;
import beldetia.clustering.gui.action.MViewAction;
import beldetia.clustering.gui.action.OptionsAction;
import beldetia.clustering.gui.action.RGroupAction;
import beldetia.clustering.gui.action.ReportAction;
import beldetia.clustering.gui.action.TreeTableAction;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class JKlustorActions {

    JKlustor jKlustor;

    Action importAction;
    Action exportAction;
    Action importGraphAction;
    Action exportGraphAction;
    Action exitAction;

    Action reportAction;
    Action optionsAction;
    Action clusterAction;
    Action levelClusteringAction;
    Action mviewAction;
    Action rtableAction;
    Action treeTableAction;

    Action licenseAction;

    /**
     * Built once in the constructor and reused for every invoke call, so the actions always see
     * the JKlustor as the source, id 0 and an empty command.
     */
    ActionEvent event;


    public JKlustorActions(JKlustor jklustor) {
        jKlustor = jklustor;
        event = new ActionEvent(jklustor, 0, "");
        // Runs after jKlustor is assigned because every action is constructed with it.
        createActions();
    }

    // methods to invoke actions from other places

    public void invokeImportAction() {
        importAction.actionPerformed(event);
    }

    public void invokeExportAction() {
        exportAction.actionPerformed(event);
    }

    public void invokeImportGraphAction() {
        importGraphAction.actionPerformed(event);
    }

    public void invokeExportGraphAction() {
        exportGraphAction.actionPerformed(event);
    }

    public void invokeExitAction() {
        exitAction.actionPerformed(event);
    }


    // create phase

    private void createActions() {
        // Only the first five actions have invoke methods here; the rest are kept in fields for
        // the menus and toolbar.
        exitAction = new ExitAction(jKlustor);

        importAction = new ImportAction(jKlustor);

        exportAction = new ExportAction(jKlustor);
        
        importGraphAction = new ImportGraphAction(jKlustor);

        exportGraphAction = new ExportGraphAction(jKlustor);

        reportAction = new ReportAction(jKlustor);
        optionsAction = new OptionsAction(jKlustor);
        clusterAction = new ClusterAction(jKlustor);
        levelClusteringAction = new LevelClusteringAction(jKlustor);
        mviewAction = new MViewAction(jKlustor);
        rtableAction = new RGroupAction(jKlustor);
        treeTableAction = new TreeTableAction(jKlustor);

        licenseAction = new LicenseAction(jKlustor);
    }


    // error handlers

    public void handleErrors(Throwable t) {
        // Prints the stack trace, then shows only the message text in a dialog placed over the
        // cluster viewer.
        t.printStackTrace();
        JOptionPane.showMessageDialog(jKlustor.getClusterViewer(), t.getMessage());
    }


    public static void addFileFilter(JFileChooser chooser, final String ext, final String desc) {
        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                // A null file is rejected, and directories are always accepted so the user can
                // still move between folders.
                if (f != null) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    // The name is lowercased before the suffix test, so ext must be lowercase to
                    // match. For example, ".sdf" accepts "A.SDF", but ".SDF" accepts nothing.
                    String fileName = f.getName().toLowerCase();
                    if (fileName.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }

            public String getDescription() {
                return desc;
            }
        });
    }


}
