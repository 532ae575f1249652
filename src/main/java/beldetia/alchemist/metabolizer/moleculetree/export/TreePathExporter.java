/*
 * Writes, for each selected node, the reactions of the nodes on its tree path from the third path
 * element down to the node itself, in root-to-node order, into one file. getSelectedPaths builds
 * one array per selection path, and export writes them all into a single MolExporter stream.
 * Reaction save filters are offered rather than the default ones. Failures are shown to the user
 * through AlchemistError.
 */
package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Exports the reactions along the path of the selected molecule to a file in 
 * the passed format.
 */
public class TreePathExporter extends MoleculeTreeExporter {

    public TreePathExporter() {
        super();
    }
    
    @Override
    public boolean canExportMultipleSelection() {
        // path exporter only exports one path (=selection)
        return false;
    }

    /**
     * Each element from index 2 on is cast to AlchemistMoleculeTreeNode without a check, so those
     * path elements must be of that type. For a path root, a, b, c, the inner array holds the
     * reactions of b and c, so a path of n elements gives n - 2 entries.
     */
    private Molecule[][] getSelectedPaths(AlchemistTreeView treeView) {
        TreePath[] selectionPaths = treeView.getSelectionPaths();
        Molecule[][] result = new Molecule[selectionPaths.length][];
        for (int i = 0; i < selectionPaths.length; i++) {
            Object[] path = selectionPaths[i].getPath();
            // the first two nodes of the path are not exported
            result[i] = new Molecule[path.length - 2];
            for (int j = 2; j < path.length; j++) {
                AlchemistMoleculeTreeNode pathPart = (AlchemistMoleculeTreeNode)path[j];
                result[i][j-2] = pathPart.getReaction();
            }
            
        }
        return result;
    }
    
    @Override
    public void export(AlchemistTreeView treeView, File fileToSave, String formatExpand) {
        FileOutputStream fos = null;
        MolExporter exporter = null;
        try {
            fos = new FileOutputStream(fileToSave);
            // The comparison ignores case, and only the "smiles" format gets the appended property
            // names; any other string goes to MolExporter unchanged.
            if (formatExpand.equalsIgnoreCase("smiles")) {
                exporter = new MolExporter(fos, "smiles" + ":qTSYNTHESIS_CODE:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT");
            } else {
                exporter = new MolExporter(fos, formatExpand);
            }
            // Paths are written one after another with nothing between them, so the file holds all
            // selected paths in selection order, each from its upper node down to the selected
            // one.
            Molecule[][] selectedPaths = getSelectedPaths(treeView);
            for (int i = 0; i < selectedPaths.length; i++) {
                for (int j = 0;j < selectedPaths[i].length; j++) {
                    exporter.write(selectedPaths[i][j]);
                }
            }
        } catch (Exception ex) {
            // The error is shown and swallowed, so the caller cannot tell a failed export from a
            // finished one.
            AlchemistError.showError("Export failed", ex);
        } finally {
            // The exporter is closed before the stream, each in its own try so one failing close
            // does not skip the other; close errors are not reported.
            try {
                if (exporter != null) {
                    exporter.close();
                }
            } catch (Exception ex) {

            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public String getExporterDescription() {
        return "Exports the path of selected molecule(s).";
    }

    @Override
    public String getExporterName() {
        return "Export path";
    }

    @Override
    public FileFilter[] getSupportedFileFilters() {
        return AlchemistFileChooser.getReactionSaveFileFilters();
    }

}
